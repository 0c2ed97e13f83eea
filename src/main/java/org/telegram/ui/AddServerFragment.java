/*
 * Screen with name, host and port fields for adding a server or editing one passed in. The Save
 * button and the Done action on the port field both run save, which validates through
 * checkAddress, writes a copy with OwpengramServers.saveCustomServer, closes the screen and only
 * then hands the result to the caller's callback. field and checkAddress are static and use no
 * state of the screen.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Adds a server by its address, or edits one the user added before: a name, a host and a port,
 * saved to the server registry.
 */
public class AddServerFragment extends BaseFragment {
    /**
     * null when adding, which also selects the title; otherwise its values prefill the fields.
     */
    private final OwpengramServer existing;
    /**
     * Called with the saved server after the screen closes; may be null.
     */
    private final Consumer<OwpengramServer> saved;
    private EditTextBoldCursor nameField;
    private EditTextBoldCursor hostField;
    private EditTextBoldCursor portField;
    private TextView error;

    public AddServerFragment(OwpengramServer existing, Consumer<OwpengramServer> saved) {
        this.existing = existing;
        this.saved = saved;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(existing == null ? R.string.ServerAddByAddress : R.string.Edit));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id of the back button.
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        scroll.addView(box);

        nameField = field(context, R.string.ServerName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setTag("server_name");
        box.addView(nameField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        hostField = field(context, R.string.ServerHost, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        hostField.setTag("server_host");
        box.addView(hostField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 0, 8, 0, 0));
        portField = field(context, R.string.ServerPort, InputType.TYPE_CLASS_NUMBER);
        portField.setTag("server_port");
        portField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the last field saves directly, without a tap on the button.
        portField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            return false;
        });
        box.addView(portField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 0, 8, 0, 0));
        if (existing != null) {
            nameField.setText(existing.name);
            hostField.setText(existing.host);
            // The port is shown as decimal text so a save parses it like typed input.
            portField.setText(String.valueOf(existing.port));
        }

        // Stays empty until checkAddress writes a reason; a successful save closes the screen
        // rather than clearing it.
        error = new TextView(context);
        error.setTag("server_error");
        error.setTextSize(14);
        error.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        box.addView(error, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

        TextView save = new TextView(context);
        save.setTag("server_save");
        save.setText(LocaleController.getString(R.string.Save));
        save.setTextSize(16);
        save.setGravity(Gravity.CENTER);
        save.setTypeface(AndroidUtilities.bold());
        save.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        save.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        save.setOnClickListener(v -> save());
        box.addView(save, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 0, 16, 0, 0));
        return fragmentView = scroll;
    }

    /** A one-line text field with the hint, in the look of the screen's other fields. */
    static EditTextBoldCursor field(Context context, int hint, int inputType) {
        // Each field is single-line with Next as its keyboard action, moving to the following
        // field; the port field replaces this with Done.
        EditTextBoldCursor view = new EditTextBoldCursor(context);
        view.setTextSize(18);
        view.setSingleLine(true);
        view.setHint(LocaleController.getString(hint));
        view.setInputType(inputType);
        view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        view.setBackground(Theme.createEditTextDrawable(context, false));
        return view;
    }

    /** Checks the fields, saves the server and hands it to the caller; the name defaults to the host. */
    private void save() {
        String host = hostField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        // A negative result means the error view already shows why; nothing is saved.
        int port = checkAddress(host, portField.getText().toString(), error);
        if (port < 0) return;
        // An edit works on a copy, so the registry's object changes only through saveCustomServer.
        OwpengramServer server = existing != null ? OwpengramServer.fromJson(existing.toJson()) : new OwpengramServer();
        // An empty name falls back to the host, so the server always has a visible name.
        server.name = name.isEmpty() ? host : name;
        server.host = host;
        server.port = port;
        OwpengramServers.saveCustomServer(server);
        AndroidUtilities.hideKeyboard(portField);
        finishFragment();
        // The callback gets the saved server, not existing, and runs after finishFragment.
        if (saved != null) saved.accept(server);
    }

    /** The port when host and port text form an address, else -1 with the reason shown in error. */
    static int checkAddress(String host, String portText, TextView error) {
        int port;
        try {
            // Surrounding spaces are trimmed; non-numeric text, including empty, becomes -1 and
            // fails the range test below.
            port = Integer.parseInt(portText.trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
        // The host is checked first, so when both are invalid only the host error shows; it must
        // be non-empty with no space or slash, e.g. "h/1" fails.
        if (host.isEmpty() || host.contains(" ") || host.contains("/")) {
            error.setText(LocaleController.getString(R.string.ServerHostInvalid));
            return -1;
        }
        // Valid ports are 1 to 65535; e.g. 0 or 70000 give the port error.
        if (port < 1 || port > 65535) {
            error.setText(LocaleController.getString(R.string.ServerPortInvalid));
            return -1;
        }
        return port;
    }
}
