/*
 * Edits the public card used nearby through three modes kept in NearbyProfile. rebuild clears the
 * content box and reads the card and mode again: a preview, three mode radios, then the rows of
 * the current mode. Every change ends in applyChanges, which tells a running session's mesh and
 * rebuilds. Account choice goes through the static accounts picker and a certificate preparation
 * before the account is selected. A picked photo returns through onActivityResultFragment and is
 * processed on a background queue, then rows are refreshed on the UI thread.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyIdentityCertificates;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.RadioColorCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Editor of the public card shown nearby: anonymous (a generated or chosen daily name), custom
 * (own name and photo) or an activated account with its identity certificate.
 */
public final class NearbyProfileActivity extends BaseFragment {
    /**
     * REGENERATE is the menu item id; PICK_PHOTO is the request code that onActivityResultFragment
     * matches.
     */
    private static final int REGENERATE = 1;
    private static final int PICK_PHOTO = 4120;
    /**
     * Null until createView runs; rebuild returns while it is null.
     */
    private LinearLayout content;

    /**
     * Lets the user pick one activated account, labelled by server and name, and hands it on.
     * With a single account the choice is skipped; with none nothing happens.
     */
    public static void accounts(BaseFragment fragment, Consumer<Integer> picked) {
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        // Every account slot is scanned; slots that are not activated or have no current user are
        // skipped.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            UserConfig config = UserConfig.getInstance(a);
            if (!config.isClientActivated() || config.getCurrentUser() == null) continue;
            accounts.add(a);
            labels.add(OwpengramServers.serverNameForAccount(a) + " · " + UserObject.getUserName(config.getCurrentUser()));
        }
        // No dialog and no callback without a usable account or an attached activity, even when
        // exactly one account exists.
        if (accounts.isEmpty() || fragment.getParentActivity() == null) return;
        if (accounts.size() == 1) {
            picked.accept(accounts.get(0));
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgNearbyChooseAccount))
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> picked.accept(accounts.get(which)))
                .create());
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.TgNearbyPublicProfile));
        actionBar.createMenu().addItem(REGENERATE, R.drawable.msg_retry);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == REGENERATE) {
                    // A new seed gives a new anonymous name and avatar.
                    NearbyProfile.regenerate();
                    // Regenerating in a mode other than anonymous still rebuilds, which changes
                    // the generated name shown as the anonymous row's detail.
                    applyChanges();
                }
            }
        });
        ScrollView scroll = new ScrollView(context);
        // Lets the grey background fill the screen when the content is shorter than the viewport.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        fragmentView = scroll;
        rebuild();
        return scroll;
    }

    private void rebuild() {
        if (content == null || getParentActivity() == null) return;
        Context context = getParentActivity();
        content.removeAllViews();
        // The card and mode are read once per rebuild and shared by the preview and all rows
        // below.
        JSONObject card = NearbyProfile.publicCard();
        int mode = NearbyProfile.mode();

        LinearLayout preview = new LinearLayout(context);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setGravity(Gravity.CENTER_HORIZONTAL);
        preview.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        ImageView avatar = new ImageView(context);
        avatar.setImageDrawable(new NearbyAvatar(card.optString("avatar")));
        preview.addView(avatar, LayoutHelper.createLinear(84, 84, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 10));
        TextView name = new TextView(context);
        name.setText(card.optString("name"));
        name.setTextSize(20);
        name.setTypeface(AndroidUtilities.bold());
        name.setGravity(Gravity.CENTER);
        name.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        preview.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 0, 20, 16));
        content.addView(preview, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        TextInfoPrivacyCell info = new TextInfoPrivacyCell(context, getResourceProvider());
        info.setText(LocaleController.getString(R.string.TgNearbySharePreview));
        content.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        header(R.string.TgNearbyMode);
        // In anonymous mode the detail is the card's own name; otherwise it is the name generated
        // from the seed for the current time, which previews the name this mode would use.
        String anonymous = mode == 0 ? card.optString("name") : NearbyProfile.generatedName(NearbyProfile.anonymousSeed(System.currentTimeMillis()));
        radio(R.string.TgNearbyNotShared, anonymous, mode == 0, () -> { NearbyProfile.setMode(0); applyChanges(); });
        radio(R.string.TgNearbyShareCustom, NearbyProfile.custom().optString("name"), mode == 1, () -> { NearbyProfile.setMode(1); applyChanges(); });
        // The account row shows a name only in mode 2; "" makes radio use the one-line cell.
        // Tapping it goes through account selection instead of setting the mode directly.
        radio(R.string.TgNearbyShareAccount, mode == 2 ? card.optString("name") : "", mode == 2, this::chooseAccount);
        section();

        if (mode == 0) {
            // Each setter is chosen by mode: anonymous mode stores an anonymous name, custom mode
            // stores the new name with the avatar read again at save time, so the photo is kept.
            setting(R.string.LinkedContactName, card.optString("name"), () -> editName(card.optString("name"), value -> NearbyProfile.anonymousName(value)));
        } else if (mode == 1) {
            JSONObject custom = NearbyProfile.custom();
            setting(R.string.LinkedContactName, custom.optString("name"), () -> editName(custom.optString("name"), value -> NearbyProfile.setCustom(value, NearbyProfile.custom().optString("avatar"))));
            // Empty value: the photo row shows only its title.
            setting(R.string.LinkedContactPhoto, "", this::pickPhoto);
        } else {
            setting(R.string.Account, card.optString("name"), this::chooseAccount);
        }
        section();
    }

    private void chooseAccount() {
        // The certificate is prepared first and the selection runs on the UI thread afterwards;
        // cancelling the picker leaves the mode unchanged.
        accounts(this, account -> NearbyIdentityCertificates.prepare(account, () -> AndroidUtilities.runOnUIThread(() -> {
            try {
                NearbyProfile.selectAccount(account);
            } catch (IllegalStateException e) {
                // The account signed out while its certificate was being prepared.
                return;
            }
            applyChanges();
        })));
    }

    /**
     * Unlike Consumer, set may throw checked exceptions, so a setter's rejection reaches the catch
     * in editName.
     */
    private interface NameSetter {
        void set(String value) throws Exception;
    }

    private void editName(String current, NameSetter setter) {
        EditTextBoldCursor input = new EditTextBoldCursor(getParentActivity());
        input.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        input.setTextSize(16);
        input.setSingleLine();
        input.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(12), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
        // The length filter caps typing at 48 characters; the value is trimmed before it reaches
        // the setter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        input.setText(current);
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.LinkedContactName))
                .setView(input)
                .setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> {
                    try {
                        // Trimmed first: "  Fox " is stored as "Fox", and a name of only spaces
                        // reaches the setter as "".
                        setter.set(input.getText().toString().trim());
                        applyChanges();
                    } catch (Exception e) {
                        // Empty names, names over 48 characters or with control characters.
                        Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LoginFirstNameInvalid), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // If starting the picker throws, nothing happens and no message is shown.
            startActivityForResult(intent, PICK_PHOTO);
        } catch (Exception ignored) {
            // No picker on the device.
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled pick or a result without a uri are ignored.
        if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        Context context = getParentActivity();
        if (context == null) return;
        // The background task reads the image through the application context.
        Context app = context.getApplicationContext();
        // Decoding and compressing the image runs off the UI thread.
        Utilities.globalQueue.postRunnable(() -> {
            boolean ok;
            try {
                // The stored name is kept and only the avatar is replaced by the processed image.
                NearbyProfile.setCustom(NearbyProfile.custom().optString("name"), NearbyProfile.image(app, uri));
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // ok is assigned on two paths and so is not effectively final; the lambda below needs
            // this final copy.
            boolean saved = ok;
            AndroidUtilities.runOnUIThread(() -> {
                if (saved) applyChanges();
                else if (fragmentView != null) AndroidUtilities.shakeView(fragmentView);
            });
        });
    }

    /** The running mesh announces the new card, and the rows show it. */
    private void applyChanges() {
        // With no running session there is nothing to announce and only the rows are rebuilt.
        NearbySession session = NearbySession.existing();
        if (session != null) session.mesh.settingsChanged();
        rebuild();
    }

    private void header(int title) {
        HeaderCell header = new HeaderCell(getParentActivity(), getResourceProvider());
        header.setText(LocaleController.getString(title));
        header.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        content.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void radio(int title, String detail, boolean checked, Runnable action) {
        RadioColorCell cell = new RadioColorCell(getParentActivity(), getResourceProvider());
        // An empty detail gives a one-line radio; otherwise the detail appears as a second line.
        if (detail.isEmpty()) cell.setTextAndValue(LocaleController.getString(title), checked);
        else cell.setTextAndText2AndValue(LocaleController.getString(title), detail, checked);
        row(cell, action);
    }

    private void setting(int title, String value, Runnable action) {
        TextSettingsCell cell = new TextSettingsCell(getParentActivity(), 21, getResourceProvider());
        cell.setTextAndValue(LocaleController.getString(title), value, true);
        row(cell, action);
    }

    private void row(View cell, Runnable action) {
        cell.setBackground(Theme.getSelectorDrawable(true, getResourceProvider()));
        // Every row built through here is tappable and runs its action.
        cell.setOnClickListener(v -> action.run());
        content.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void section() {
        content.addView(new ShadowSectionCell(getParentActivity(), getResourceProvider()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the rows follow the stored profile after other screens change
        // it; the first resume repeats the build made in createView.
        rebuild();
    }
}
