/*
 * Shows one server's details and lets the user join it. createView builds a header (logo, name and
 * hint), a white group of rows and the join button, then bind() fills them. With a server, the
 * rows hold its address and a proxy row; non-official servers also get Edit and Delete. With a
 * null server there is only a row that hides MAX by writing a preference flag. Edit, delete and
 * hide all report through onChanged. The join button follows joiningServer from
 * ServerLoginFragment and is refreshed through the setJoining override.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ServerProxyChooser;

/**
 * The details of one server before signing in to it: its address, how it signs in and the login
 * proxy, with the button that joins it. Own servers can be edited or removed. A null server stands
 * for MAX, which shows its details, signs in on {@link MaxLoginActivity} and can be hidden from the
 * server list.
 */
public class ServerInfoFragment extends ServerLoginFragment {
    /**
     * Not final, because a saved edit replaces it with the edited server.
     */
    private OwpengramServer server;
    /**
     * May be null; changed() checks before running it.
     */
    private final Runnable onChanged;
    private ImageView logo;
    private TextView name;
    private TextView hint;
    /**
     * Created only when a server is given; bind() returns before touching it in the null case.
     */
    private TextDetailCell address;
    /**
     * Created only when a server is given; tapping it opens the proxy chooser.
     */
    private TextDetailCell proxy;
    /**
     * Its enabled state, alpha and text are all set by updateJoin().
     */
    private TextView join;

    public ServerInfoFragment(OwpengramServer server, int loginAccount, Runnable onChanged) {
        super(loginAccount);
        this.server = server;
        this.onChanged = onChanged;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ServerInfoTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    // Any connect request under way is cancelled before the screen goes.
                    cancelConnectRequest();
                    finishFragment();
                }
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        header.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(24), AndroidUtilities.dp(21), AndroidUtilities.dp(20));
        logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, LayoutHelper.createLinear(72, 72));
        name = text(context, 20, Theme.key_windowBackgroundWhiteBlackText);
        name.setTypeface(AndroidUtilities.bold());
        header.addView(name, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        hint = text(context, 14, Theme.key_windowBackgroundWhiteGrayText);
        header.addView(hint, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
        box.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box.addView(rows, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        join = new TextView(context);
        join.setTag("server_join");
        join.setTextSize(16);
        join.setGravity(Gravity.CENTER);
        join.setTypeface(AndroidUtilities.bold());
        join.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        join.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        // MAX signs in on its own screen, over its own link rather than an account slot.
        join.setOnClickListener(v -> {
            if (server == null) presentFragment(new MaxLoginActivity());
            else joinServer(server);
        });
        box.addView(join, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 16, 20, 16, 0));
        // A real server gets the address and proxy rows; the null case gets only the hide row.
        if (server != null) {
            address = new TextDetailCell(context);
            rows.addView(address, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            proxy = new TextDetailCell(context);
            proxy.setBackground(Theme.getSelectorDrawable(false));
            // bind is the chooser's callback, so the proxy summary refreshes after a choice.
            proxy.setOnClickListener(v -> ServerProxyChooser.show(this, server, this::bind));
            rows.addView(proxy, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            // Official servers show no Edit or Delete.
            if (!server.isOfficial) {
                LinearLayout own = new LinearLayout(context);
                own.setOrientation(LinearLayout.VERTICAL);
                own.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                TextSettingsCell edit = new TextSettingsCell(context);
                edit.setText(LocaleController.getString(R.string.Edit), true);
                edit.setBackground(Theme.getSelectorDrawable(false));
                // The editor opens filled with this server; the saved copy replaces the field,
                // refreshes the views and is reported.
                edit.setOnClickListener(v -> presentFragment(new AddServerFragment(server, saved -> {
                    server = saved;
                    bind();
                    changed();
                })));
                own.addView(edit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                TextSettingsCell delete = new TextSettingsCell(context);
                delete.setText(LocaleController.getString(R.string.ServerDelete), false);
                delete.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
                delete.setBackground(Theme.getSelectorDrawable(false));
                delete.setOnClickListener(v -> {
                    // A pending join is cancelled before the server is removed by id. The caller
                    // is told before the screen closes.
                    cancelConnectRequest();
                    OwpengramServers.removeCustomServer(server.id);
                    changed();
                    finishFragment();
                });
                own.addView(delete, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                box.addView(own, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 20, 0, 0));
            }
        } else {
            TextSettingsCell hide = new TextSettingsCell(context);
            hide.setText(LocaleController.getString(R.string.ServerHideMax), false);
            hide.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
            hide.setBackground(Theme.getSelectorDrawable(false));
            hide.setOnClickListener(v -> {
                // The server list then offers the row that brings MAX back.
                MessagesController.getGlobalMainSettings().edit().putBoolean("max_connector_hidden", true).apply();
                // The caller hears of the hidden flag before this screen closes.
                changed();
                finishFragment();
            });
            rows.addView(hide, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // fragmentView and the views exist before bind(), so bind() passes its null check.
        fragmentView = scroll;
        bind();
        return fragmentView;
    }

    /**
     * Builds the centred header texts at a given size and theme colour.
     */
    private static TextView text(Context context, int sizeSp, int colorKey) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Theme.getColor(colorKey));
        return view;
    }

    /** Fills the views from the server; also runs after an edit and after a proxy choice. */
    private void bind() {
        // A name of null means createView has not built the views yet, so there is nothing to
        // fill.
        if (name == null) return;
        if (server == null) {
            logo.setImageResource(R.drawable.server_max);
            name.setText("MAX");
            // The null server always gets the fixed logo and name, plus the sign-in hint for null.
            hint.setText(ServerSelectFragment.signInHint(null));
            updateJoin();
            return;
        }
        Bitmap bitmap = ServerSelectFragment.serverLogo(getContext(), server);
        // With no logo bitmap the image is hidden, so it takes no space.
        logo.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        logo.setImageBitmap(bitmap);
        name.setText(server.name);
        // The description is shown only when it adds something: if it is empty or equal to the
        // name, the hint is the sign-in line alone.
        boolean described = !TextUtils.isEmpty(server.description) && !server.description.equals(server.name);
        hint.setText(described ? server.description + "\n" + ServerSelectFragment.signInHint(server) : ServerSelectFragment.signInHint(server));
        // Shown as host:port, for example host h with port 443 reads h:443.
        address.setTextAndValue(server.host + ":" + server.port, LocaleController.getString(R.string.ServerAddress), true);
        proxy.setTextAndValue(ServerProxyChooser.summary(server), LocaleController.getString(R.string.ServerProxyTitle), false);
        updateJoin();
    }

    private void changed() {
        if (onChanged != null) onChanged.run();
    }

    private void updateJoin() {
        if (join == null) return;
        // A non-null joiningServer means a join is under way. The button is then disabled, dimmed
        // to 0.6 and labelled as connecting.
        join.setEnabled(joiningServer == null);
        join.setAlpha(joiningServer == null ? 1f : 0.6f);
        join.setText(LocaleController.getString(joiningServer == null ? R.string.ServerSignIn : R.string.ServerConnecting));
    }

    @Override
    protected void setJoining(OwpengramServer server) {
        // super runs first so joiningServer is already updated when updateJoin reads it.
        super.setJoining(server);
        updateJoin();
    }
}
