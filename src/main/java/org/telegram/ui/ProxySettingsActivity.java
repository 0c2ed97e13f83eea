/*
 * Collects a new proxy on a form of text fields in a scroll view, with an error line and a Save
 * button. On Save the address and port are checked by AddServerFragment.checkAddress, and the
 * entered values are built into a ProxyInfo. That proxy is appended to SharedConfig's proxy list,
 * which is loaded and then saved around the append. It is passed to the callback, and the screen
 * closes. When socksOnly is set the secret field is never created, so the proxy is stored with an
 * empty secret.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Adds a proxy to the saved list: address, port, and a login for SOCKS5 or a secret for MTProto.
 * The new proxy is handed to the caller as a {@link SharedConfig.ProxyInfo}.
 */
public class ProxySettingsActivity extends BaseFragment {
    /**
     * When true, secret stays null, and save() treats that as an empty secret.
     */
    private final boolean socksOnly;
    /**
     * May be null; it gets the new ProxyInfo just before the screen closes.
     */
    private final Consumer<Object> saved;
    /**
     * Set in createView, so save() can only run once the form exists.
     */
    private EditTextBoldCursor address, port, username, password, secret;
    /**
     * Passed to checkAddress along with the raw texts when the user saves.
     */
    private TextView error;

    /** socksOnly hides the secret, for servers that take SOCKS5 proxies only. */
    public ProxySettingsActivity(boolean socksOnly, Consumer<Object> saved) {
        this.socksOnly = socksOnly;
        this.saved = saved;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.AddProxy));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only the back button's id, -1, closes the screen; any other id is ignored.
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(16), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        scroll.addView(box);
        // The order of these calls is the order of the fields on screen.
        address = field(context, box, R.string.ProxyAddress, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        port = field(context, box, R.string.ServerPort, InputType.TYPE_CLASS_NUMBER);
        username = field(context, box, R.string.ProxyUsername, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        password = field(context, box, R.string.LoginPassword, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The secret field exists only for proxies that may be MTProto.
        if (!socksOnly) secret = field(context, box, R.string.ProxySecret, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        error = new TextView(context);
        error.setTextSize(14);
        error.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        box.addView(error, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        TextView save = new TextView(context);
        save.setText(LocaleController.getString(R.string.Save));
        save.setTextSize(16);
        save.setGravity(Gravity.CENTER);
        save.setTypeface(AndroidUtilities.bold());
        save.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        save.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        save.setOnClickListener(v -> save());
        box.addView(save, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 0, 16, 0, 0));
        // The base fragment keeps the root view through fragmentView.
        return fragmentView = scroll;
    }

    /**
     * The field's look comes from AddServerFragment.field; here it is appended 56dp tall with an
     * 8dp gap above.
     */
    private static EditTextBoldCursor field(Context context, LinearLayout box, int hint, int inputType) {
        EditTextBoldCursor view = AddServerFragment.field(context, hint, inputType);
        box.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 0, 8, 0, 0));
        return view;
    }

    private void save() {
        // The host is trimmed, but the port text goes to the check as typed.
        String host = address.getText().toString().trim();
        // A negative result means the address or port was rejected; anything else is the port to
        // store.
        int portValue = AddServerFragment.checkAddress(host, port.getText().toString(), error);
        // On rejection the form stays open so the input can be corrected.
        if (portValue < 0) return;
        // The username and password are kept as typed, while the secret is trimmed; with no secret
        // field the secret is empty.
        SharedConfig.ProxyInfo proxy = new SharedConfig.ProxyInfo(host, portValue, username.getText().toString(),
                password.getText().toString(), secret == null ? "" : secret.getText().toString().trim());
        // Loading first means the append and save below work on the current stored list.
        SharedConfig.loadProxyList();
        SharedConfig.proxyList.add(proxy);
        SharedConfig.saveProxyList();
        // The keyboard is hidden before the fragment closes.
        AndroidUtilities.hideKeyboard(address);
        // Handed over before closing: the screen beneath rebuilds on resume, with the proxy in place.
        if (saved != null) saved.accept(proxy);
        finishFragment();
    }
}
