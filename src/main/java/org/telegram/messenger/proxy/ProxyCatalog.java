package org.telegram.messenger.proxy;

import android.util.Base64;

import java.net.IDN;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class ProxyCatalog {
	public static final class Entry {
		public final String host;
		public final int port;
		public final String user;
		public final String password;
		public final String secret;

		public Entry(String host, int port, String user, String password, String secret) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
			var normalized = normalizeSecret(secret);
			this.secret = normalized == null ? secret : normalized;
		}

		public String key() {
			return host.toLowerCase(Locale.ROOT) + "\n" + port + "\n" + user + "\n"
					+ password + "\n" + secret;
		}
	}

	private static final Pattern LINKS = Pattern.compile(
			"(?i)(?:tg://(?:proxy|socks)\\?|https://(?:t\\.me|telegram\\.me)/(?:proxy|socks)\\?)[^\\s<>\\\"']+");
	private static final Pattern HREF = Pattern.compile("(?is)<a\\b[^>]*?\\bhref\\s*=\\s*([\\\"'])(.*?)\\1");

	public static List<Entry> parse(String body, boolean html) {
		var result = new LinkedHashMap<String, Entry>();
		if (body == null || body.length() > 1048576) {
			return new ArrayList<>();
		}
		if (html) {
			body = body.replaceAll("(?s)<!--.*?(?:-->|$)", "");
			body = body.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", "");
			var matcher = HREF.matcher(body);
			while (matcher.find() && result.size() < 128) {
				add(result, entities(matcher.group(2)));
			}
		} else {
			var matcher = LINKS.matcher(entities(body));
			while (matcher.find() && result.size() < 128) {
				add(result, matcher.group());
			}
		}
		return new ArrayList<>(result.values());
	}

	private static String entities(String value) {
		return value.replace("&amp;", "&").replace("&#38;", "&").replace("&#x26;", "&")
				.replace("&quot;", "\"");
	}

	private static void add(Map<String, Entry> result, String link) {
		var entry = parseLink(link);
		if (entry != null) {
			result.putIfAbsent(entry.key(), entry);
		}
	}

	public static Entry parseLink(String link) {
		try {
			if (link.length() > 4096) {
				return null;
			}
			var uri = new URI(link);
			if (uri.getRawUserInfo() != null || uri.getFragment() != null) {
				return null;
			}
			String type;
			if ("tg".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1 && (uri.getPath() == null || uri.getPath().isEmpty())) {
				type = uri.getHost();
			} else if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1 && ("t.me".equalsIgnoreCase(uri.getHost()) || "telegram.me".equalsIgnoreCase(uri.getHost()))) {
				type = uri.getPath().substring(1);
			} else {
				return null;
			}
			if (!"proxy".equals(type) && !"socks".equals(type)) {
				return null;
			}
			var values = new LinkedHashMap<String, String>();
			for (var pair : uri.getRawQuery().split("&")) {
				var item = pair.split("=", 2);
				if (item.length != 2) {
					return null;
				}
				var key = URLDecoder.decode(item[0], "UTF-8");
				var value = URLDecoder.decode(item[1], "UTF-8");
				if (values.put(key, value) != null || value.indexOf('\n') >= 0
						|| value.indexOf('\r') >= 0 || value.indexOf('\u0000') >= 0) {
					return null;
				}
			}
			var host = values.getOrDefault("server", "").toLowerCase(Locale.ROOT);
			if (host.startsWith("[") && host.endsWith("]")) {
				host = host.substring(1, host.length() - 1);
			}
			if (host.contains(":")) {
				if (!host.matches("[0-9a-f:]+") || !new URI("http://[" + host + "]").isAbsolute()) {
					return null;
				}
			} else {
				host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
				if (host.isEmpty() || host.length() > 253 || host.startsWith(".") || host.endsWith(".")) {
					return null;
				}
			}
			var port = Integer.parseInt(values.getOrDefault("port", "0"));
			if (port < 1 || port > 65535) {
				return null;
			}
			var user = values.getOrDefault("user", "");
			var password = values.getOrDefault("pass", "");
			var secret = values.getOrDefault("secret", "");
			if (user.length() > 255 || password.length() > 255) {
				return null;
			}
			if ("proxy".equals(type)) {
				if ((secret = normalizeSecret(secret)) == null) {
					return null;
				}
				user = "";
				password = "";
			} else if (!secret.isEmpty()) {
				return null;
			}
			return new Entry(host, port, user, password, secret);
		} catch (Exception ignore) {
			return null;
		}
	}

	private static String normalizeSecret(String value) {
		if (value == null || value.isEmpty() || value.length() > 544) {
			return null;
		}
		String normalized;
		if (value.matches("[0-9a-fA-F]+")) {
			normalized = value.toLowerCase(Locale.ROOT);
		} else {
			if (value.length() > 364 || !value.matches("[A-Za-z0-9_-]+={0,2}")) {
				return null;
			}
			try {
				var padding = value.indexOf('=');
				if (padding >= 0 && value.length() % 4 != 0) {
					return null;
				}
				var bytes = Base64.decode(value.replace('-', '+').replace('_', '/'), Base64.NO_WRAP);
				var encoded = Base64.encodeToString(bytes, Base64.NO_WRAP).replace('+', '-')
						.replace('/', '_');
				var encodedPadding = encoded.indexOf('=');
				var stripped = encodedPadding >= 0 ? encoded.substring(0, encodedPadding) : encoded;
				var expected = padding >= 0 ? value.substring(0, padding) : value;
				if (!stripped.equals(expected)) {
					return null;
				}
				var hex = new char[bytes.length * 2];
				for (var i = 0; i < bytes.length; i++) {
					var b = bytes[i] & 0xFF;
					hex[i * 2] = "0123456789abcdef".charAt(b >>> 4);
					hex[i * 2 + 1] = "0123456789abcdef".charAt(b & 15);
				}
				normalized = new String(hex);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		if (normalized.length() == 32 || normalized.length() == 34 && normalized.startsWith("dd")
				|| normalized.length() > 34 && normalized.length() <= 544 && normalized.startsWith("ee")) {
			return normalized;
		}
		return null;
	}
}
