/*
 * Runs proxy checks on the UI thread through a borrowed account. That is the account from
 * ConnectionsManager.telegramProxyCheckAccount when there is one; otherwise a spare account is
 * switched to the "telegram" server and put into proxy probe context. The delegate is called once:
 * with the measured time, with -1 after 25 seconds, or with -2 when a check is already running or
 * no account is free. Releasing the last lease can clear the spare account's server assignment.
 */
package org.telegram.tgnet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;

abstract class TelegramProxyChecks {
    private static int probeAccount = -1;
    private static int leases;

    static void check(int callerAccount, String address, int port, String username, String password, String secret, RequestTimeDelegate delegate) {
        AndroidUtilities.runOnUIThread(() -> {
            // leases grows only in acquire, which runs only past this check on the UI thread, so
            // it stays at most 1 and an overlapping check gets -2.
            if (leases > 0) {
                delegate.run(-2);
                return;
            }
            int account = acquire(callerAccount);
            if (account < 0) {
                delegate.run(-2);
                return;
            }
            // make sure the account's connection manager exists
            ConnectionsManager.getInstance(account);
            // Proxy settings and a network resume are applied only to the spare probe account; an
            // account from telegramProxyCheckAccount is used as it is.
            if (account == probeAccount) {
                ConnectionsManager.native_setProxySettings(account, address, port, username, password, secret);
                ConnectionsManager.native_resumeNetwork(account, false);
            }
            // A plain array flag is enough because the timeout and the native callback both run on
            // the UI thread; whichever comes first reports and releases.
            boolean[] done = new boolean[1];
            Runnable timeout = () -> {
                if (done[0]) return;
                done[0] = true;
                release(account);
                delegate.run(-1);
            };
            AndroidUtilities.runOnUIThread(timeout, 25000);
            ConnectionsManager.native_checkProxy(account, address, port, username, password, secret, time -> {
                AndroidUtilities.runOnUIThread(() -> {
                    if (done[0]) return;
                    done[0] = true;
                    AndroidUtilities.cancelRunOnUIThread(timeout);
                    release(account);
                    delegate.run(time);
                });
            });
        });
    }

    private static int acquire(int callerAccount) {
        int userAccount = ConnectionsManager.telegramProxyCheckAccount();
        if (userAccount >= 0) return userAccount;
        // Forget a probe account whose manager is gone, has left probe mode and been given a
        // server, or has been activated; its leases go with it.
        if (probeAccount >= 0) {
            ConnectionsManager probe = ConnectionsManager.getInstanceIfCreated(probeAccount);
            if (probe == null || (!probe.isProxyProbeContext() && OwpengramServers.hasServerForAccount(probeAccount)) || UserConfig.getInstance(probeAccount).isClientActivated()) {
                probeAccount = -1;
                leases = 0;
            }
        }
        if (probeAccount < 0) {
            // Scans accounts 4 down to 0 and takes the first that is not the caller's, has no live
            // manager, is not activated and has no server assigned.
            for (int account = Math.min(5, 50) - 1; account >= 0; account--) {
                UserConfig config = UserConfig.getInstance(account);
                config.loadConfig();
                if (account == callerAccount || ConnectionsManager.getInstanceIfCreated(account) != null || config.isClientActivated() || OwpengramServers.hasServerForAccount(account)) {
                    continue;
                }
                OwpengramServers.setServerForAccount("telegram", account);
                ConnectionsManager manager = ConnectionsManager.getInstance(account);
                OwpengramServers.applyServerToAccount(OwpengramServers.getServerById("telegram"), account, true);
                manager.beginProxyProbeContext();
                probeAccount = account;
                break;
            }
        } else {
            OwpengramServers.setServerForAccount("telegram", probeAccount);
            ConnectionsManager.getInstance(probeAccount).beginProxyProbeContext();
        }
        if (probeAccount >= 0) leases++;
        return probeAccount;
    }

    private static void release(int account) {
        if (account != probeAccount || leases <= 0) return;
        // Only the last lease tears down. The server assignment is cleared only if the account is
        // still not activated and endProxyProbeContext returns true.
        if (--leases != 0) return;
        ConnectionsManager manager = ConnectionsManager.getInstance(account);
        if (!UserConfig.getInstance(account).isClientActivated() && manager.endProxyProbeContext()) {
            OwpengramServers.clearServerForAccount(account);
        }
    }
}
