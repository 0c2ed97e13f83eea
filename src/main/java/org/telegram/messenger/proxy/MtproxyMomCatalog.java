package org.telegram.messenger.proxy;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MtproxyMomCatalog {
	// 64 hex characters encoding the 256-bit AES key
	private static final String KEY = "YOUR_CATALOG_KEY_HEX";

	public static List<ProxyCatalog.Entry> parse(String body) throws
			UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		if (body == null || body.length() > 1048576) {
			throw new IllegalArgumentException("Catalog size");
		}
		var envelope = new JSONObject(body);
		// The version must be the JSON integer 1; a string or a decimal fails this equality.
		if (!Integer.valueOf(1).equals(envelope.opt("v"))
				|| !"A256GCM".equals(envelope.opt("alg"))) {
			throw new IllegalArgumentException("Unsupported catalog envelope");
		}
		var iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
		var ciphertext = Base64.decode(envelope.getString("ct"), Base64.NO_WRAP);
		// GCM needs a 12-byte nonce here, and the ciphertext must be long enough to hold at least
		// the 16-byte tag.
		if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 1048576) {
			throw new IllegalArgumentException("Invalid catalog envelope");
		}
		// Each pair of hex characters in KEY becomes one key byte, so 64 characters give 32 bytes.
		var key = new byte[32];
		for (var i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(KEY.substring(i * 2, i * 2 + 2), 16);
		}
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(128, iv));
		// doFinal throws a BadPaddingException subclass on a tag mismatch, so altered data never
		// reaches the JSON parser.
		var values = new JSONArray(new String(cipher.doFinal(ciphertext),
				StandardCharsets.UTF_8));
		var entries = new LinkedHashMap<String, ProxyCatalog.Entry>();
		for (var i = 0; i < values.length() && entries.size() < 128; i++) {
			var object = values.optJSONObject(i);
			if (object == null) {
				continue;
			}
			var server = object.opt("server");
			// An empty or non-string server falls back to host.
			if (!(server instanceof String value) || value.isEmpty()) {
				server = object.opt("host");
			}
			var secret = object.opt("secret");
			var port = object.opt("port");
			if (!(server instanceof String) || !(secret instanceof String)
					|| !(port instanceof Number || port instanceof String)) {
				continue;
			}
			// Values are URL-encoded so that characters such as & in a secret cannot split the
			// query.
			var entry = ProxyCatalog.parseLink("tg://proxy?server=" + encode((String) server)
					+ "&port=" + encode(port.toString()) + "&secret=" + encode((String) secret));
			if (entry != null) {
				entries.putIfAbsent(entry.key(), entry);
			}
		}
		return new ArrayList<>(entries.values());
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
