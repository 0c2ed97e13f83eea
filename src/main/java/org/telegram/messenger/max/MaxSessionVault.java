/*
 * Persists a JSON object as a single AES-GCM encrypted file in the no-backup directory, with the
 * key held in the Android Keystore under the alias KEY. write encrypts and replaces the file
 * through AtomicFile; read reverses it, and both obtain the key through key, which creates it on
 * first use. The alias string is also fed in as additional authenticated data, so read and write
 * must use the same value. Calls are serialized per instance only.
 */
package org.telegram.messenger.max;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class MaxSessionVault {
	private static final String KEY = "tg.max.sessions.v1";
	private final AtomicFile file;

	MaxSessionVault(Context context) {
		this(context, "max-accounts-v1.enc");
	}

	MaxSessionVault(Context context, String fileName) {
		file = new AtomicFile(new File(context.getNoBackupFilesDir(), fileName));
	}
	synchronized JSONObject read() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
			CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// A missing file reads as an empty object, so first use needs no setup.
		if (!file.getBaseFile().exists()) return new JSONObject();
		if (file.getBaseFile().length() > 32L << 20) throw new IllegalStateException("Vault too large");
		byte[] encoded = file.readFully();
		// 28 is the 12-byte IV plus the 16-byte tag implied by the 128-bit tag length; anything
		// shorter cannot hold a message.
		if (encoded.length < 28) throw new IllegalStateException("Invalid vault");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The file starts with the 12-byte IV, followed by ciphertext and tag
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, encoded, 0, 12));
		cipher.updateAAD(KEY.getBytes(StandardCharsets.UTF_8));
		// doFinal checks the tag, so a modified file or a different key ends in an exception
		// instead of JSON.
		String value = new String(cipher.doFinal(encoded, 12, encoded.length - 12), StandardCharsets.UTF_8);
		return new JSONObject(value);
	}
	synchronized void write(JSONObject root) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
		// The limit leaves room for IV and tag so the written file stays within the 32 MiB cap
		// that read enforces.
		if (plain.length > (32 << 20) - 28) throw new IllegalStateException("Vault too large");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is passed; the cipher chooses one, which is read back with getIV and written ahead
		// of the ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		cipher.updateAAD(KEY.getBytes(StandardCharsets.UTF_8));
		byte[] encoded = cipher.doFinal(plain);
		FileOutputStream output = null;
		try {
			output = file.startWrite();
			output.write(cipher.getIV());
			output.write(encoded);
			file.finishWrite(output);
		} catch (Exception e) {
			// failWrite discards the partial output, leaving the previous file for read to find.
			if (output != null) file.failWrite(output);
			throw e;
		} finally {
			// Zeroes the plaintext bytes whether or not the write succeeded.
			Arrays.fill(plain, (byte) 0);
		}
	}
	private SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		if (Build.VERSION.SDK_INT < 23) throw new IllegalStateException("Android 6 required");
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		// Reuses the existing key; generating a new one would leave any file encrypted earlier
		// unreadable.
		if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.build());
		return generator.generateKey();
	}
}
