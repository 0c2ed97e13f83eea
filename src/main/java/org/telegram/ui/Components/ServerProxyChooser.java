/*
 * Describes and edits the proxy route stored for each server through LoginProxySettings. A null
 * route means "default": summary() then shows the global proxy, but only for Telegram servers with
 * a proxy enabled, and shows direct otherwise. A route whose proxy is null means direct. show()
 * builds a bottom sheet with a default entry, a direct entry, one entry per saved proxy the server
 * supports, and an add entry. Picking any entry except add saves the route, closes the sheet and
 * runs done. The add entry opens the proxy editor and saves the result only when the editor's
 * callback fires.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.proxy.LoginProxySettings;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.RadioColorCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.ProxySettingsActivity;

public abstract class ServerProxyChooser {
    public static String summary(OwpengramServer server) {
        LoginProxySettings.Route route = LoginProxySettings.forServer(server);
        if (route == null) {
            // The saved proxy list is loaded before SharedConfig.isProxyEnabled() and currentProxy
            // are read.
            SharedConfig.loadProxyList();
            return LocaleController.getString(R.string.ServerProxyDefault) + " · " + (server.isTelegram && SharedConfig.isProxyEnabled() ? endpoint(SharedConfig.currentProxy) : LocaleController.getString(R.string.ServerProxyDirect));
        }
        return route.proxy == null ? LocaleController.getString(R.string.ServerProxyDirect) : endpoint(route.proxy);
    }

    private static String endpoint(SharedConfig.ProxyInfo proxy) {
        // An address that contains a colon is put in brackets so the port stays separate. For
        // example, "::1" on port 1080 with an empty secret becomes "SOCKS5 · [::1]:1080".
        String host = proxy.address.contains(":") ? "[" + proxy.address + "]" : proxy.address;
        return (proxy.secret.isEmpty() ? "SOCKS5 · " : "MTProto · ") + host + ":" + proxy.port;
    }

    public static void show(BaseFragment fragment, OwpengramServer server, Runnable done) {
        Activity activity = fragment.getParentActivity();
        // Without an activity nothing is shown and done is not run.
        if (activity == null) return;
        SharedConfig.loadProxyList();
        LoginProxySettings.Route current = LoginProxySettings.forServer(server);
        // The single-element array lets the click lambdas refer to the sheet that is created
        // further down. The sheet is shown only after it has been assigned, so a click cannot
        // reach a null entry.
        BottomSheet[] sheet = new BottomSheet[1];
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        Consumer<LoginProxySettings.Route> save = route -> {
            LoginProxySettings.saveServer(server, route);
            sheet[0].dismiss();
            done.run();
        };
        add(activity, container, LocaleController.getString(R.string.ServerProxyDefault),
                LocaleController.getString(R.string.ServerProxyDefaultInfo), current == null, () -> save.accept(null));
        add(activity, container, LocaleController.getString(R.string.ServerProxyDirect), "",
                current != null && current.proxy == null, () -> save.accept(new LoginProxySettings.Route(null)));
        // A copy of the shared proxy list is iterated, so changes to that list while the rows are
        // built do not affect the loop.
        for (SharedConfig.ProxyInfo item : new ArrayList<>(SharedConfig.proxyList)) {
            if (!LoginProxySettings.supports(server, item)) continue;
            // Routes are compared by their encoded form, so a stored route matches a list entry
            // that encodes the same way even if it is a different object.
            boolean checked = current != null && current.proxy != null && current.encode().equals(new LoginProxySettings.Route(item).encode());
            add(activity, container, endpoint(item), "", checked, () -> save.accept(new LoginProxySettings.Route(item)));
        }
        TextSettingsCell add = new TextSettingsCell(activity);
        add.setTag("server_proxy_add");
        add.setText(LocaleController.getString(R.string.AddProxy), false);
        add.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        add.setBackground(Theme.getSelectorDrawable(false));
        add.setOnClickListener(view -> {
            // The sheet is closed before the editor opens. done runs only from the editor's
            // callback, so leaving the editor without saving changes nothing.
            sheet[0].dismiss();
            fragment.presentFragment(new ProxySettingsActivity(!server.isTelegram, proxy -> {
                LoginProxySettings.saveServer(server, new LoginProxySettings.Route((SharedConfig.ProxyInfo) proxy));
                done.run();
            }));
        });
        container.addView(add, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The height is limited to 65% of the display height; on a 2000 px tall display
                // that is at most 1300 px, and a longer list scrolls inside that space.
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec((int) (AndroidUtilities.displaySize.y * 0.65f), View.MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(container);
        scroll.setFillViewport(false);
        sheet[0] = new BottomSheet.Builder(activity)
                .setTitle(LocaleController.getString(R.string.ServerProxyTitle))
                .setCustomView(scroll)
                .create();
        fragment.showDialog(sheet[0]);
    }

    private static void add(Context context, LinearLayout container, String title, String subtitle, boolean checked, Runnable click) {
        RadioColorCell cell = new RadioColorCell(context);
        // Only the default entry has a subtitle, so it gets the fixed tag; every other entry is
        // tagged with its title.
        cell.setTag(subtitle.isEmpty() ? "server_proxy_choice:" + title : "server_proxy_default");
        if (subtitle.isEmpty()) cell.setTextAndValue(title, checked);
        else cell.setTextAndText2AndValue(title, subtitle, checked);
        cell.setBackground(Theme.getSelectorDrawable(false));
        cell.setOnClickListener(view -> click.run());
        container.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }
}
