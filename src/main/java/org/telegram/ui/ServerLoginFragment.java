/*
 * Takes the user from choosing a server to a login screen. joinServer checks account slots and
 * limits. startServerLogin binds the server and its proxy to an account and resumes networking. A
 * poll then waits for the transport before the app config is requested, and the reply picks either
 * CorporateLoginActivity or LoginActivity, along with its email signup and auth settings. A
 * generation counter shared by the 20-second timeout, the transport poll and the request callback
 * lets cancelConnectRequest make every pending callback of an earlier attempt return without
 * effect; it runs on pause, on destroy and before each new attempt.
 */
package org.telegram.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.proxy.LoginProxySettings;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.Premium.LimitReachedBottomSheet;

public abstract class ServerLoginFragment extends BaseFragment {

    /**
     * Both polls and the timeout are posted here, and the request callback is moved to the UI
     * thread, so all attempt state is touched only on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final int loginAccount;
    /**
     * Incremented by every cancelConnectRequest; each attempt captures the value it started with,
     * and any callback that finds a different value belongs to a dropped attempt and returns.
     */
    private int connectGeneration;
    /**
     * Id of the pending app-config request on connectingAccount, 0 when none is pending;
     * cancelConnectRequest cancels it only when both are set.
     */
    private int connectRequestId;
    private int connectingAccount = -1;
    /**
     * Slot chosen by the last startServerLogin; goToLogin prefers it, so the failure dialog's
     * login button opens the same slot the server was bound to.
     */
    private int activeLoginAccount = -1;
    private Runnable connectPoll;
    private Runnable transportReadyPoll;
    /**
     * True while goToLogin is called after the app config has already decided against corporate
     * login, so the stored auth mode is not checked again.
     */
    private boolean loginRoutedByConfig;
    protected OwpengramServer joiningServer;
    protected boolean destroyed;

    /**
     * A negative loginAccount leaves the fragment on its current account, and resolveLoginAccount
     * then starts from currentAccount.
     */
    protected ServerLoginFragment(int loginAccount) {
        this.loginAccount = loginAccount;
        if (loginAccount >= 0) {
            setCurrentAccount(loginAccount);
        }
    }

    /**
     * Returns the starting account while it has no activated client; otherwise it asks for the
     * first free slot, and callers treat a negative result as no slot left and show the
     * account-limit sheet.
     */
    private int resolveLoginAccount() {
        int account = loginAccount >= 0 ? loginAccount : currentAccount;
        if (!UserConfig.getInstance(account).isClientActivated()) {
            return account;
        }
        return OwpengramServers.firstFreeAccountSlot();
    }

    private void showAccountLimit() {
        if (getParentActivity() != null) {
            showDialog(new LimitReachedBottomSheet(this, getContext(),
                    LimitReachedBottomSheet.TYPE_ACCOUNTS, currentAccount, null));
        }
    }

    @Override
    public void onPause() {
        cancelConnectRequest();
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        cancelConnectRequest();
        super.onFragmentDestroy();
    }

    /**
     * A non-null joiningServer means an attempt is still running, so repeated taps are ignored
     * until cancelConnectRequest or the config reply clears it. A Telegram server on a fresh slot
     * is refused when canAddTelegramAccount is false.
     */
    protected void joinServer(OwpengramServer server) {
        if (server == null || destroyed || joiningServer != null) {
            return;
        }
        int account = resolveLoginAccount();
        if (account < 0) {
            showAccountLimit();
            return;
        }
        if (server.isTelegram && !UserConfig.getInstance(account).isClientActivated()
                && !OwpengramServers.canAddTelegramAccount() && getParentActivity() != null) {
            showDialog(new LimitReachedBottomSheet(this, getContext(),
                    LimitReachedBottomSheet.TYPE_ACCOUNTS, currentAccount, null));
            return;
        }
        startServerLogin(server);
    }

    /**
     * The earlier attempt is cancelled first, so its timeout and reply are invalidated before this
     * attempt captures a new generation.
     */
    protected final void startServerLogin(OwpengramServer server) {
        if (getParentActivity() == null || destroyed) {
            return;
        }
        cancelConnectRequest();
        int account = resolveLoginAccount();
        if (account < 0) {
            showAccountLimit();
            return;
        }
        activeLoginAccount = account;
        setJoining(server);
        // Computed before the account is rebound to the server; when it is true,
        // applyServerForLogin is skipped and the existing transport is kept.
        boolean sameEndpoint = OwpengramServers.canReuseTransportForLogin(server, account);
        OwpengramServers.setServerForAccount(server.id, account);
        LoginProxySettings.bind(server, account);
        // Only a manager that already exists is told to reload proxy settings, so the binding made
        // on the previous line takes effect on it.
        ConnectionsManager existing = ConnectionsManager.getInstanceIfCreated(account);
        if (existing != null) {
            existing.refreshStoredProxySettings();
        }
        if (!sameEndpoint) {
            OwpengramServers.applyServerForLogin(server, account);
        }
        ConnectionsManager.getInstance(account).resumeNetworkMaybe();
        checkEmailSignupAndGoToLogin(account, server, null);
    }

    protected void setJoining(OwpengramServer server) {
        joiningServer = server;
    }

    /**
     * Increments the generation, removes both posted runnables, cancels any pending request and
     * clears joiningServer, so joinServer accepts a new call afterwards.
     */
    protected final void cancelConnectRequest() {
        connectGeneration++;
        if (connectPoll != null) {
            uiHandler.removeCallbacks(connectPoll);
        }
        if (transportReadyPoll != null) {
            uiHandler.removeCallbacks(transportReadyPoll);
            transportReadyPoll = null;
        }
        if (connectRequestId != 0 && connectingAccount >= 0) {
            ConnectionsManager.getInstance(connectingAccount).cancelRequest(connectRequestId, false);
        }
        connectRequestId = 0;
        connectingAccount = -1;
        setJoining(null);
    }

    /**
     * progress is null when called from startServerLogin; dismissDialog accepts null. After 20000
     * ms without a reply the timeout cancels the attempt, which also stops the transport poll, and
     * shows the failure dialog.
     */
    private void checkEmailSignupAndGoToLogin(final int account, final OwpengramServer server,
                                              final AlertDialog progress) {
        final int generation = connectGeneration;
        connectingAccount = account;
        connectPoll = () -> {
            if (destroyed || generation != connectGeneration) {
                return;
            }
            cancelConnectRequest();
            dismissDialog(progress);
            showConnectFailed(server);
        };
        uiHandler.postDelayed(connectPoll, 20000);
        // Poll until the account's transport is configured for the server, then request the app config.
        transportReadyPoll = new Runnable() {
            @Override
            public void run() {
                if (destroyed || generation != connectGeneration) {
                    return;
                }
                if (!OwpengramServers.isTransportConfigured(server, account)) {
                    // Re-posts itself every 50 ms with no limit of its own; the 20-second timeout
                    // ends it by removing it through cancelConnectRequest.
                    uiHandler.postDelayed(this, 50);
                    return;
                }
                transportReadyPoll = null;
                requestLoginConfig(account, server, progress, generation);
            }
        };
        // The first check runs at once, so a transport that is already configured sends the
        // request with no delay.
        transportReadyPoll.run();
    }

    private void requestLoginConfig(int account, OwpengramServer server, AlertDialog progress, int generation) {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        req.hash = 0;
        connectRequestId = ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // The reply arrives on a network thread and is moved to the UI thread; a reply for a
            // cancelled attempt fails the generation check and is ignored.
            if (destroyed || generation != connectGeneration) {
                return;
            }
            connectRequestId = 0;
            connectingAccount = -1;
            // A reply stops the timeout and clears joiningServer, so the user can join again.
            uiHandler.removeCallbacks(connectPoll);
            dismissDialog(progress);
            setJoining(null);
            if (error == null && response instanceof TLRPC.TL_help_appConfig) {
                String authMode = server.authMode;
                String telegramBotLogin = null;
                // Starts from the server's stored mode; only a non-Telegram server stored as
                // "ldap" begins with ldap set.
                boolean ldap = !server.isTelegram && "ldap".equals(server.authMode);
                boolean hasAuthMode = false;
                boolean emailSignup = false;
                if (Objects.nonNull(response)) {
                    TLRPC.JSONValue config = ((TLRPC.TL_help_appConfig) response).config;
                    if (config instanceof TLRPC.TL_jsonObject) {
                        ArrayList<TLRPC.TL_jsonObjectValue> values = ((TLRPC.TL_jsonObject) config).value;
                        // Once the config is a JSON object, a missing bot-login key stores an
                        // empty string; with any other config shape the value stays null and
                        // nothing is stored.
                        telegramBotLogin = "";
                        for (TLRPC.TL_jsonObjectValue entry : values) {
                            // For Telegram servers every branch but email_signup_enabled is
                            // skipped, so only that key is read.
                            if (!server.isTelegram && "auth_mode".equals(entry.key)
                                    && entry.value instanceof TLRPC.TL_jsonString) {
                                authMode = OwpengramServer.normalizeAuthMode(((TLRPC.TL_jsonString) entry.value).value);
                                hasAuthMode = true;
                            } else if (!server.isTelegram && "telegram_bot_login_username".equals(entry.key)
                                    && entry.value instanceof TLRPC.TL_jsonString) {
                                telegramBotLogin = ((TLRPC.TL_jsonString) entry.value).value;
                            } else if ("email_signup_enabled".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonBool) {
                                emailSignup = ((TLRPC.TL_jsonBool) entry.value).value;
                            } else if (!server.isTelegram && "corporate_ldap".equals(entry.key)
                                    && entry.value instanceof TLRPC.TL_jsonBool) {
                                ldap = ((TLRPC.TL_jsonBool) entry.value).value;
                            }
                        }
                    }
                }
                if (destroyed) {
                    return;
                }
                OwpengramServers.storeAuthMode(server, authMode);
                if (telegramBotLogin != null) {
                    OwpengramServers.storeTelegramBotLogin(server, telegramBotLogin);
                }
                // An auth_mode key overrides corporate_ldap: a mode that normalizes to something
                // other than "ldap" goes to LoginActivity even with corporate_ldap true, while
                // with no auth_mode key corporate_ldap alone decides.
                if (hasAuthMode ? "ldap".equals(authMode) : ldap) {
                    presentFragment(new CorporateLoginActivity(account, server.name), true);
                    return;
                }
                loginRoutedByConfig = true;
                // The finally block resets the flag even if goToLogin throws, so later calls from
                // the failure dialog check the stored auth mode again.
                try {
                    goToLogin(server, emailSignup);
                } finally {
                    loginRoutedByConfig = false;
                }
            } else {
                showConnectFailed(server);
            }
        }), ConnectionsManager.RequestFlagEnableUnauthorized | ConnectionsManager.RequestFlagFailOnServerErrors
                | ConnectionsManager.RequestFlagWithoutLogin);
    }

    private void dismissDialog(AlertDialog progress) {
        // Errors from dismissing, for example on a dialog whose window is gone, are ignored so the
        // reply can still be handled.
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void showConnectFailed(OwpengramServer server) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString(R.string.ServerConnectionFailed));
        builder.setMessage(LocaleController.formatString(R.string.ServerConnectionFailedDetails, server.name));
        // Retry goes through joinServer with all its checks; the neutral button skips the config
        // request and opens login with email signup off.
        builder.setPositiveButton(LocaleController.getString(R.string.ServerRetryConnection), (dialog, which) -> joinServer(server));
        builder.setNeutralButton(LocaleController.getString(R.string.ServerOpenLogin), (dialog, which) -> goToLogin(server, false));
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }

    private void goToLogin(OwpengramServer server, boolean emailSignup) {
        if (destroyed) {
            return;
        }
        // Falls back to a newly resolved slot only when no attempt has chosen one yet.
        int account = activeLoginAccount >= 0 ? activeLoginAccount : resolveLoginAccount();
        if (account < 0) {
            showAccountLimit();
            return;
        }
        LoginActivity activity = account != UserConfig.selectedAccount ? new LoginActivity(account) : new LoginActivity();
        activity.setCurrentAccount(account);
        // On this path the LoginActivity built above is discarded, and a stored "ldap" mode opens
        // the corporate screen instead.
        if (!loginRoutedByConfig && !server.isTelegram && "ldap".equals(server.authMode)) {
            presentFragment(new CorporateLoginActivity(account, server.name), true);
            return;
        }
        // Email signup and email identity login apply only to non-Telegram servers.
        activity.setEmailSignupEnabled(!server.isTelegram && emailSignup);
        activity.setEmailIdentityLogin(!server.isTelegram
                && "email".equals(server.authMode));
        activity.setBotLogin(server.telegramBotLoginUsername);
        presentFragment(activity, true);
    }
}
