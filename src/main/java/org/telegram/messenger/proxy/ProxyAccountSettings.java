/*
 * Decides whether each account should use the global proxy, keyed by an identity string that pairs
 * the server family with the logged-in user id. A login-time route takes precedence over the saved
 * per-account flag, and refreshConnections pushes a change out to every live connection.
 */
package org.telegram.messenger.proxy;

import android.text.TextUtils;

import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxProxy;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;

public abstract class ProxyAccountSettings {
	public static String identity(int account) {
		OwpengramServer server = OwpengramServers.getServerForAccount(account);
		// For example, an official Telegram account with user id 42 gives "telegram:42"; without a
		// server the family is empty.
		var family = server == null ? "" : server.isTelegram ? "telegram"
				: !TextUtils.isEmpty(server.serverIdentity) ? server.serverIdentity : server.id;
		return family + ":" + UserConfig.getInstance(account).getClientUserId();
	}

	public static boolean isSelected(int account) {
		var route = LoginProxySettings.forAccount(account);
		if (route != null) {
			return route.proxy != null;
		}
		var preferences = UserConfig.getInstance(account).getPreferences();
		var identity = identity(account);
		// A flag saved under a different identity is ignored, falling back to on for official
		// Telegram and off elsewhere.
		return identity.equals(preferences.getString("proxy_account_identity", null))
				? preferences.getBoolean("proxy_account_enabled", false)
				: OwpengramServers.serverIsOfficialTelegram(account);
	}

	public static boolean supportsProxy(int account, String secret) {
		return TextUtils.isEmpty(secret) || OwpengramServers.serverIsOfficialTelegram(account);
	}

	public static boolean shouldUseProxy(int account, String secret) {
		return isSelected(account) && supportsProxy(account, secret);
	}

	public static void save(int account, String identity, boolean enabled) {
		if (!identity(account).equals(identity)) {
			return;
		}
		// The login route is cleared first, since isSelected would otherwise keep preferring it
		// over this flag.
		LoginProxySettings.clear(account);
		UserConfig.getInstance(account).getPreferences().edit()
				.putString("proxy_account_identity", identity)
				.putBoolean("proxy_account_enabled", enabled).apply();
	}

	public static void refreshConnections() {
		MaxProxy.invalidate();
		for (var account : MaxAccounts.get().accounts()) {
			// Only accounts that have a proxy selected reconnect.
			if (MaxProxy.selected(account.uuid)) {
				MaxAccounts.get().reconnect(account.uuid);
			}
		}
		for (var account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
			var connections = ConnectionsManager.getInstanceIfCreated(account);
			if (connections != null) {
				connections.refreshStoredProxySettings();
			}
		}
		NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
	}
}
