/*
 * Stores the proxy choice made at login, first per server in global settings and then copied into
 * an account's preferences by bind. Each account copy is tagged with the account's identity, so
 * forAccount ignores a route that was written under a different identity. A Route with a null
 * proxy means a direct connection, while a null Route means nothing is stored.
 */
package org.telegram.messenger.proxy;

import android.text.TextUtils;

import org.json.JSONObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServer;

public abstract class LoginProxySettings {
	public static final class Route {
		public final SharedConfig.ProxyInfo proxy;

		public Route(SharedConfig.ProxyInfo proxy) {
			this.proxy = proxy;
		}

		/**
		 * A direct route encodes as an empty JSON object, which decode turns back into a direct
		 * Route.
		 */
		public String encode() {
			var value = new JSONObject();
			try {
				if (proxy != null) {
					value.put("host", proxy.address).put("port", proxy.port)
							.put("user", proxy.username).put("password", proxy.password)
							.put("secret", proxy.secret);
				}
				return value.toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Null input returns null; a missing or empty host, a port outside 1 to 65535, or any parse
	 * error yields a direct Route instead.
	 */
	private static Route decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			var value = new JSONObject(encoded);
			if (!value.has("host")) {
				return new Route(null);
			}
			var host = value.getString("host");
			var port = value.getInt("port");
			return !TextUtils.isEmpty(host) && port >= 1 && port <= 65535
					? new Route(new SharedConfig.ProxyInfo(host, port, value.optString("user"),
							value.optString("password"), value.optString("secret")))
					: new Route(null);
		} catch (Exception fallbackToDirect) {
			return new Route(null);
		}
	}

	public static boolean supports(OwpengramServer server, SharedConfig.ProxyInfo proxy) {
		// A proxy with a secret is only allowed for Telegram servers.
		return server != null && (proxy == null || TextUtils.isEmpty(proxy.secret) || server.isTelegram);
	}

	public static Route forServer(OwpengramServer server) {
		return decode(MessagesController.getGlobalMainSettings()
				.getString("login_proxy_route:" + server.id, null));
	}

	public static void saveServer(OwpengramServer server, Route route) {
		var editor = MessagesController.getGlobalMainSettings().edit();
		if (route == null) {
			editor.remove("login_proxy_route:" + server.id);
		} else {
			editor.putString("login_proxy_route:" + server.id, route.encode());
		}
		editor.apply();
	}

	public static Route forAccount(int account) {
		var preferences = UserConfig.getInstance(account).getPreferences();
		return ProxyAccountSettings.identity(account)
				.equals(preferences.getString("login_proxy_owner", null))
				? decode(preferences.getString("login_proxy_route", null))
				: null;
	}

	public static void bind(OwpengramServer server, int account) {
		var route = forServer(server);
		// An unsupported stored proxy falls back to a direct route rather than leaving the account
		// unbound.
		if (route != null && !supports(server, route.proxy)) {
			route = new Route(null);
		}
		restore(account, route);
	}

	/**
	 * A null route removes both keys, so forAccount then returns null.
	 */
	public static void restore(int account, Route route) {
		var editor = UserConfig.getInstance(account).getPreferences().edit();
		if (route == null) {
			editor.remove("login_proxy_owner").remove("login_proxy_route");
		} else {
			editor.putString("login_proxy_owner", ProxyAccountSettings.identity(account))
					.putString("login_proxy_route", route.encode());
		}
		editor.apply();
	}

	public static void clear(int account) {
		restore(account, null);
	}
}
