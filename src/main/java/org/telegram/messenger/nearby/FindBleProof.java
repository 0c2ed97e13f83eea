/*
 * Builds and checks short HMAC-SHA256 tags keyed by the lifecycle string. A proof is 20 bytes: an
 * 8-byte nonce followed by 12 bytes of tag over it. A beacon is 10 bytes: sequence and RSSI
 * followed by a 7-byte tag. Validation recomputes from the received cleartext part and compares in
 * constant time with MessageDigest.isEqual. service and rssiMetres need no key material beyond the
 * lifecycle string.
 */
package org.telegram.messenger.nearby;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// BLE proofs derived by HMAC from a shared lifecycle secret, so only devices that
// know the secret can produce or recognise them.
public abstract class FindBleProof {
	public static UUID service(String lifecycle) {
		// A name-based UUID, so each device with the same lifecycle derives the same service UUID.
		return UUID.nameUUIDFromBytes(("tg.find.ble.service.v1:" + lifecycle).getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] packet(String lifecycle, byte[] nonce, boolean response) {
		if (nonce == null || nonce.length != 8) throw new IllegalArgumentException("nonce");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(lifecycle.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// Separate labels stop a request proof from validating as a response and vice versa.
			mac.update((response ? "tg.find.ble.response.v1" : "tg.find.ble.request.v1").getBytes(StandardCharsets.UTF_8));
			byte[] proof = new byte[20];
			System.arraycopy(nonce, 0, proof, 0, 8);
			System.arraycopy(mac.doFinal(nonce), 0, proof, 8, 12);
			return proof;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean valid(String lifecycle, byte[] proof, boolean response) {
		// The length check comes first because packet throws on a nonce that is not 8 bytes.
		return proof != null && proof.length == 20 && MessageDigest.isEqual(proof, packet(lifecycle, Arrays.copyOf(proof, 8), response));
	}

	// Cleartext sequence and RSSI followed by a truncated HMAC tag over them.
	public static byte[] beacon(String lifecycle, int sequence, int rssi) {
		if (sequence < 0 || sequence > 0xffff || rssi < -127 || rssi > 20) throw new IllegalArgumentException("beacon");
		try {
			byte[] bytes = new byte[10];
			// Big-endian: sequence 300 becomes 0x01, 0x2C, and beaconSequence gives 1*256 + 44 =
			// 300.
			bytes[0] = (byte) (sequence >>> 8);
			bytes[1] = (byte) sequence;
			bytes[2] = (byte) rssi;
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(lifecycle.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			mac.update("tg.find.ble.beacon.v2".getBytes(StandardCharsets.UTF_8));
			mac.update(bytes, 0, 3);
			System.arraycopy(mac.doFinal(), 0, bytes, 3, 7);
			return bytes;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean validBeacon(String lifecycle, byte[] bytes) {
		// RSSI is range-checked first because beacon throws outside -127 to 20, e.g. for a stored
		// byte of 100.
		return bytes != null && bytes.length == 10 && bytes[2] >= -127 && bytes[2] <= 20 &&
			MessageDigest.isEqual(bytes, beacon(lifecycle, beaconSequence(bytes), bytes[2]));
	}

	public static int beaconSequence(byte[] bytes) {
		return (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
	}

	// Log-distance estimate with exponent 2 and a 41 dB loss at one metre.
	public static double rssiMetres(int txPower, int rssi) {
		if (txPower < -127 || txPower > 20 || rssi < -127 || rssi >= 0) return Double.NaN;
		// Example: txPower -20 and rssi -61 give (-20 + 61 - 41) / 20 = 0, so 10^0 = 1 m.
		return Math.pow(10, (txPower - rssi - 41) / (10 * 2.0));
	}
}
