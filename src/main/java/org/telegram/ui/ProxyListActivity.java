/*
 * Lists and edits proxy settings by rebuilding its whole view tree from SharedConfig, the global
 * settings and the Max accounts. That rebuild happens on creation, on resume, after every row tap,
 * and on each discovery progress or result. Each checkable row runs its toggle and then rebuild(),
 * so checks always reflect stored state rather than the cell's own toggling. Only one
 * ProxyDiscovery run exists at a time. Its status text takes over the Find row label, and closing
 * the screen cancels it. Selecting a proxy stores it as current and persists its fields in the
 * global preferences, then refreshes connections.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxProxy;
import org.telegram.messenger.proxy.ProxyAccountSettings;
import org.telegram.messenger.proxy.ProxyDiscovery;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The saved proxies: the global proxy switch, whether this account uses it, the list with pings
 * and the current proxy checked (a tap makes a proxy current), adding a proxy, finding working
 * proxies in the public catalogs and checking the saved ones, and for each Max account whether its
 * links use the proxy.
 */
public class ProxyListActivity extends BaseFragment {
    /**
     * This is rebuilt completely by rebuild(), and rebuild() does nothing while it is null.
     */
    private LinearLayout box;
    /**
     * This is non-null only while a find or check run is in progress; it blocks a second run.
     */
    private ProxyDiscovery discovery;
    /**
     * When set, this text replaces the Find label, whether showing progress or the last result.
     */
    private String discoveryStatus;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ProxySettings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        scroll.addView(box);
        fragmentView = scroll;
        rebuild();
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up proxies added or changed on screens opened from this one.
        rebuild();
    }

    private void rebuild() {
        if (box == null) return;
        box.removeAllViews();
        // The list is reloaded from storage before each rebuild, so rows show the stored proxies
        // and their last check results.
        SharedConfig.loadProxyList();
        // The flag defaults to false, so a fresh install shows the switch off.
        boolean enabled = MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled", false);
        check(LocaleController.getString(R.string.ServerProxyTitle), enabled, () -> {
            // The lambda captures the value read at build time and writes its negation; the
            // rebuild after the tap then reads the new stored value.
            MessagesController.getGlobalMainSettings().edit().putBoolean("proxy_enabled", !enabled).apply();
            ProxyAccountSettings.refreshConnections();
        });
        // The per-account row appears only for an activated account, because it stores a choice
        // keyed to that account's identity.
        if (UserConfig.getInstance(currentAccount).isClientActivated()) {
            boolean selected = ProxyAccountSettings.isSelected(currentAccount);
            check(LocaleController.getString(R.string.ProxyThisAccount), selected, () -> {
                ProxyAccountSettings.save(currentAccount, ProxyAccountSettings.identity(currentAccount), !selected);
                ProxyAccountSettings.refreshConnections();
            });
        }
        MaxUi.section(box, LocaleController.getString(R.string.ProxySettings));
        for (SharedConfig.ProxyInfo proxy : SharedConfig.proxyList) {
            // A proxy that has never been checked (check time 0) gets no suffix; a reachable one
            // gets its ping; otherwise it gets the unavailable text.
            String state = proxy.availableCheckTime == 0 ? "" : proxy.available ? "  " + LocaleController.formatString(R.string.ProxyPing, proxy.ping) : "  " + LocaleController.getString(R.string.ProxyUnavailable);
            // The check mark depends on the same object being SharedConfig.currentProxy; a proxy
            // with equal fields but a different object is not marked.
            check(proxy.address + ":" + proxy.port + state, proxy == SharedConfig.currentProxy, () -> select(proxy));
        }
        MaxUi.row(box, LocaleController.getString(R.string.AddProxy), 0, false,
                () -> presentFragment(new ProxySettingsActivity(false, added -> select((SharedConfig.ProxyInfo) added))));
        // While a run is active, or after one finishes, this row shows the discovery status
        // instead of the Find label.
        MaxUi.row(box, discoveryStatus != null ? discoveryStatus : LocaleController.getString(R.string.ProxyFind), 0, false, () -> discover(true));
        MaxUi.row(box, LocaleController.getString(R.string.ProxyCheck), 0, false, () -> discover(false));
        java.util.List<MaxModels.Account> accounts = MaxAccounts.get().accounts();
        if (!accounts.isEmpty()) MaxUi.section(box, LocaleController.getString(R.string.MaxLinkedAccounts));
        for (MaxModels.Account account : accounts) {
            // Each Max account's choice is stored by its uuid, independent of the global switch
            // above.
            boolean selected = MaxProxy.selected(account.uuid);
            check(account.name, selected, () -> {
                MaxProxy.select(account.uuid, !selected);
            });
        }
    }

    /**
     * Find loads the catalogs and probes them with the saved proxies; Check probes the saved ones.
     * Working proxies join the list, and a failed current proxy gives way to the fastest one.
     */
    private void discover(boolean find) {
        // Taps while a run is active are ignored, not queued.
        if (discovery != null) return;
        // The local copy lets done() tell whether the finishing run is still the current one.
        ProxyDiscovery running = discovery = new ProxyDiscovery();
        discoveryStatus = LocaleController.getString(R.string.ProxyChecking);
        ProxyDiscovery.Listener listener = new ProxyDiscovery.Listener() {
            @Override
            public void progress(int checked, int total) {
                // Each progress callback rebuilds the screen; with 10 of 40 proxies checked, the
                // Find row shows the progress text for 10 and 40.
                discoveryStatus = LocaleController.formatString(R.string.ProxyCheckingProgress, checked, total);
                rebuild();
            }

            @Override
            public void complete(int working, int added, int skipped) {
                // Only the counts of working and added proxies are shown; the skipped count is not
                // displayed.
                done(LocaleController.formatString(R.string.ProxyFound, working, added));
            }

            @Override
            public void failed() {
                done(LocaleController.getString(R.string.ProxyFindFailed));
            }

            private void done(String status) {
                // A run that was cancelled or replaced does not overwrite the status or clear the
                // newer run.
                if (discovery != running) return;
                discovery = null;
                discoveryStatus = status;
                rebuild();
            }
        };
        if (find) running.find(currentAccount, listener);
        else running.check(currentAccount, new ArrayList<>(), listener);
        // This rebuild shows the checking text at once, before the first progress callback
        // arrives.
        rebuild();
    }

    @Override
    public void onFragmentDestroy() {
        // Clearing the field after cancelling makes any late done() from the cancelled run fail
        // the check in done().
        if (discovery != null) discovery.cancel();
        discovery = null;
        super.onFragmentDestroy();
    }

    /** Makes the proxy current and stores it as such; links using the proxy reconnect. */
    private void select(SharedConfig.ProxyInfo proxy) {
        // The in-memory current proxy is set first, then its address, port, credentials and secret
        // are persisted so the choice survives a restart.
        SharedConfig.currentProxy = proxy;
        MessagesController.getGlobalMainSettings().edit()
                .putString("proxy_ip", proxy.address)
                .putInt("proxy_port", proxy.port)
                .putString("proxy_user", proxy.username)
                .putString("proxy_pass", proxy.password)
                .putString("proxy_secret", proxy.secret)
                .apply();
        ProxyAccountSettings.refreshConnections();
    }

    private void check(String text, boolean checked, Runnable toggle) {
        TextCheckCell cell = new TextCheckCell(box.getContext());
        cell.setTextAndCheck(text, checked, false);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The cell does not toggle itself; the toggle changes stored state, and the rebuild
        // redraws every row from it.
        cell.setOnClickListener(view -> {
            toggle.run();
            rebuild();
        });
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }
}
