/*
 * Chooses among the account slots. existingLogin finds another slot already signed in as the given
 * user on the same server and backend. primaryAccount collects each slot's activation flag and
 * server id and passes them to choosePrimary. That method prefers slots whose id passes
 * OwpengramServer.isTgRuId, and within each tier it prefers the current slot.
 * restorePrimaryAccount applies the choice to UserConfig.selectedAccount.
 */
package org.telegram.messenger;

import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;

public final class AccountNavigation {
    private AccountNavigation() {
    }

    /**
     * Returns the lowest other slot that is activated, has the same user id, passes
     * sameAccountServer and has the same test-backend flag. A userId of 0 or no match gives -1.
     */
    public static int existingLogin(int currentAccount, long userId) {
        if (userId == 0) {
            return -1;
        }
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            UserConfig config = UserConfig.getInstance(account);
            if (account != currentAccount && config.isClientActivated() &&
                    config.getClientUserId() == userId &&
                    OwpengramServers.sameAccountServer(account, currentAccount) &&
                    ConnectionsManager.getInstance(account).isTestBackend() ==
                            ConnectionsManager.getInstance(currentAccount).isTestBackend()) {
                return account;
            }
        }
        return -1;
    }

    public static int primaryAccount(int currentAccount) {
        boolean[] activated = new boolean[UserConfig.MAX_ACCOUNT_COUNT];
        String[] servers = new String[UserConfig.MAX_ACCOUNT_COUNT];
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            activated[account] = UserConfig.getInstance(account).isClientActivated();
            OwpengramServer server = OwpengramServers.getServerForAccount(account);
            // Uses the server's serverIdentity when it is non-null and non-empty, otherwise the
            // stored server id for the slot.
            servers[account] = server != null && !server.serverIdentity.isEmpty()
                    ? server.serverIdentity
                    : OwpengramServers.getServerIdForAccount(account);
        }
        return choosePrimary(currentAccount, activated, servers);
    }

    /**
     * Checks four tiers in order: the current slot if activated and isTgRuId, the lowest activated
     * isTgRuId slot, the current slot if activated, then the lowest activated slot; otherwise it
     * returns -1. With activated {true, true}, only slot 1 isTgRuId and current 0, the result is
     * 1. serverIds must be at least as long as activated.
     */
    public static int choosePrimary(int currentAccount, boolean[] activated, String[] serverIds) {
        if (currentAccount >= 0 && currentAccount < activated.length && activated[currentAccount] &&
                OwpengramServer.isTgRuId(serverIds[currentAccount])) {
            return currentAccount;
        }
        for (int account = 0; account < activated.length; account++) {
            if (activated[account] && OwpengramServer.isTgRuId(serverIds[account])) {
                return account;
            }
        }
        if (currentAccount >= 0 && currentAccount < activated.length && activated[currentAccount]) {
            return currentAccount;
        }
        for (int account = 0; account < activated.length; account++) {
            if (activated[account]) {
                return account;
            }
        }
        return -1;
    }

    public static void restorePrimaryAccount() {
        int account = primaryAccount(UserConfig.selectedAccount);
        // Writes only when a valid slot differs from the current selection, so an unchanged choice
        // saves nothing.
        if (account >= 0 && account != UserConfig.selectedAccount) {
            UserConfig.selectedAccount = account;
            UserConfig.getInstance(0).saveConfig(false);
        }
    }
}
