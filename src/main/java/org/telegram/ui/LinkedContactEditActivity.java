/*
 * Edits one linked contact (a person grouped from several account routes): its local name, photo,
 * primary route and the accounts it holds. onFragmentCreate loads the person by id from the
 * LinkedContacts snapshot and sets up an ImageUpdater, and createView then lays out the sections
 * in order. Name, primary and photo edits stay in fields until save or addAccount passes them to
 * LinkedContacts.update, and the saving flag keeps a second request from starting while one is
 * pending. Removal goes through confirmRemove and LinkedContacts.remove; after a successful save
 * or remove the screen closes and the fragment beneath it shows an undo notice.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;
import static org.telegram.messenger.LocaleController.isRTL;
import static org.telegram.ui.Components.LinkedContactUI.button;
import static org.telegram.ui.Components.LinkedContactUI.changed;
import static org.telegram.ui.Components.LinkedContactUI.error;
import static org.telegram.ui.Components.LinkedContactUI.owner;
import static org.telegram.ui.Components.LinkedContactUI.pick;
import static org.telegram.ui.Components.LinkedContactUI.profile;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ContactFolderAvatar;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkedContactUI;

/**
 * Implements the ImageUpdater delegate so that a picked photo arrives in didUploadPhoto.
 */
public final class LinkedContactEditActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate {
    /**
     * Key into the snapshot's people map; fixed for the life of the fragment.
     */
    private final String id;
    /**
     * Loaded in onFragmentCreate and replaced by the updated person after addAccount succeeds, so
     * later edits start from the stored state.
     */
    private LinkedContacts.Person person;
    /**
     * Undo handed in by the opener; it is shown once, on the first resume that has a view, and
     * then cleared.
     */
    private LinkedContacts.Undo pendingUndo;
    private LinearLayout content;
    private EditTextBoldCursor name;
    private TextDetailSettingsCell primaryText;
    private ContactFolderAvatar avatar;
    private ImageUpdater images;
    /**
     * Local file of a newly picked photo; null together with photoChanged set means the photo was
     * removed.
     */
    private File photo;
    /**
     * Tells update whether photo should be applied, because a null photo alone cannot tell
     * "unchanged" from "removed".
     */
    private boolean photoChanged;
    /**
     * True while an update request is pending; back, account actions, save and addAccount do
     * nothing while it is set.
     */
    private boolean saving;
    private String primary;

    public LinkedContactEditActivity(String id, LinkedContacts.Undo undo) {
        this.id = id;
        pendingUndo = undo;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (images != null) images.onResume();
        // The field is cleared before posting, so a later resume cannot show the same undo twice;
        // posting delays the notice until this resume has finished.
        if (pendingUndo != null && fragmentView != null) {
            var undo = pendingUndo;
            pendingUndo = null;
            fragmentView.post(() -> changed(this, undo, R.string.LinkedContactChanged));
        }
    }

    @Override
    public boolean onFragmentCreate() {
        person = LinkedContacts.get().snapshot().people.get(id);
        // Returning false refuses to open the screen when the id is not in the current snapshot.
        if (person == null) return false;
        primary = person.primary;
        // Uploading after a pick and search are both turned off, so the picked image reaches
        // didUploadPhoto and is kept as a local file until save.
        images = new ImageUpdater(false, 0, false);
        images.setUploadAfterSelect(false);
        images.setSearchAvailable(false);
        images.parentFragment = this;
        images.setDelegate(this);
        return super.onFragmentCreate();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (images != null) images.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        // The ImageUpdater is released with the fragment; the two overrides below forward camera,
        // gallery and permission results to it, because its picker depends on them.
        if (images != null) images.clear();
        super.onFragmentDestroy();
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (images != null) images.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (images != null) images.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(getString(R.string.LinkedContactEdit));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Back (-1) is ignored while a save is pending; item 1 is the done button added
                // below.
                if (id == -1 && !saving) finishFragment();
                else if (id == 1) save();
            }
        });
        actionBar.createMenu().addItem(1, R.drawable.ic_ab_done).setContentDescription(getString(R.string.Save));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(24));
        scroll.addView(content);
        fragmentView = scroll;

        FrameLayout head = new FrameLayout(context);
        head.setClipChildren(false);
        head.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        content.addView(head, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 156));
        avatar = new ContactFolderAvatar(context);
        avatar.bind(person, person.routes);
        // A 52dp frame scaled by 1.6923077 draws an 88dp circle (52 × 1.6923077 = 88). Layout
        // still uses 52dp, and scaling about the centre pivot places the circle from about 10dp to
        // 98dp in the 156dp header; clipChildren is off so the circle is not cut.
        avatar.setScaleX(1.6923077f);
        avatar.setScaleY(1.6923077f);
        head.addView(avatar, LayoutHelper.createFrame(52, 52, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 28, 0, 0));
        avatar.setContentDescription(getString(R.string.LinkedContactPhoto));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        View set = button(context, getString(R.string.LinkedContactPhoto));
        head.addView(set, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));
        // The first argument tells the menu whether a photo exists, so it can offer deletion. The
        // delete callback marks a removal and rebinds the avatar from the routes alone, without
        // the person.
        View.OnClickListener open = v -> images.openMenu(photo != null || !person.photo.isEmpty(), () -> {
            photo = null;
            photoChanged = true;
            avatar.reset();
            avatar.bind(null, person.routes);
        }, null, 0);
        avatar.setOnClickListener(open);
        set.setOnClickListener(open);

        LinearLayout fields = section(context, getString(R.string.LinkedContactName));
        name = new EditTextBoldCursor(context);
        name.setSingleLine(true);
        name.setText(person.name);
        name.setHint(getString(R.string.LinkedContactName));
        name.setTextSize(18);
        name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        name.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        name.setBackground(null);
        name.setPadding(0, 0, 0, 0);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            return false;
        });
        // Names are capped at 128 characters, and the keyboard's Done action saves just like the
        // toolbar button.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        fields.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 21, 0, 21, 4));
        information(context, getString(R.string.LinkedContactLocal));

        LinearLayout navigation = section(context, getString(R.string.LinkedContactNavigation));
        primaryText = new TextDetailSettingsCell(context);
        primaryText.setMultilineDetail(true);
        primaryText.setBackground(Theme.getSelectorDrawable(false));
        navigation.addView(primaryText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Called only after primaryText exists, because updatePrimary writes into it.
        updatePrimary();
        primaryText.setOnClickListener(v -> choosePrimary());
        information(context, getString(R.string.LinkedContactPrimaryInfo));

        LinearLayout accounts = section(context, LocaleController.formatString("LinkedContactAccounts", R.string.LinkedContactAccounts, person.routes.size()));
        // Sorting a copy keeps the order of person.routes itself unchanged.
        var routes = new ArrayList<>(person.routes);
        routes.sort(LinkedContactUI::contactOrder);
        for (var route : routes) {
            FrameLayout row = new FrameLayout(context);
            ContactFolderCell cell = new ContactFolderCell(context);
            cell.setListContactStyle();
            // The 40dp end padding leaves room for the 48dp actions button laid over the row end,
            // and it is mirrored for right-to-left layouts.
            cell.setPadding(isRTL ? dp(40) : 0, 0, isRTL ? 0 : dp(40), 0);
            cell.bind(null, Collections.singletonList(route), route.name(), owner(route), 0, false);
            row.addView(cell, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 64));
            cell.setOnClickListener(v -> accountActions(route));
            ImageView actions = new ImageView(context);
            actions.setImageResource(R.drawable.ic_ab_other);
            actions.setScaleType(ImageView.ScaleType.CENTER);
            actions.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
            actions.setBackground(Theme.getSelectorDrawable(false));
            actions.setContentDescription(getString(R.string.LinkedContactAccountActions));
            row.addView(actions, LayoutHelper.createFrame(48, 48, (isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
            actions.setOnClickListener(v -> accountActions(route));
            accounts.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64));
        }
        TextSettingsCell add = new TextSettingsCell(context);
        add.setTextAndIcon(getString(R.string.LinkedContactAdd), R.drawable.msg_add, false);
        add.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        add.setBackground(Theme.getSelectorDrawable(false));
        accounts.addView(add, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));
        add.setOnClickListener(v -> addAccount());
        information(context, getString(R.string.LinkedContactAccountActionsInfo));

        TextSettingsCell ungroup = new TextSettingsCell(context);
        ungroup.setText(getString(R.string.LinkedContactUngroup), false);
        ungroup.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        ungroup.setBackground(Theme.getSelectorDrawable(true));
        content.addView(ungroup, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));
        // A null key means ungroup the whole person, not remove one account.
        ungroup.setOnClickListener(v -> confirmRemove(null));
        information(context, getString(R.string.LinkedContactUngroupInfo));
        return fragmentView;
    }

    /**
     * Adds a white block with a header to content and returns it so the caller can fill it; call
     * order decides the order on screen.
     */
    private LinearLayout section(Context context, String title) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        HeaderCell header = new HeaderCell(context);
        header.setText(title);
        view.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        content.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return view;
    }

    /**
     * Footer text is added straight to content, so it sits below the section created just before
     * it.
     */
    private void information(Context context, String text) {
        TextInfoPrivacyCell info = new TextInfoPrivacyCell(context);
        info.setText(text);
        content.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void updatePrimary() {
        var route = LinkedContactUI.preferred(primary, person.routes);
        String value = "@auto".equals(primary) ? getString(R.string.LinkedContactPrimaryAuto) + (route == null ? "" : "\n" + owner(route)) :
                route == null ? getString(R.string.LinkedContactPrimaryNone) : route.name() + " \u00B7 " + owner(route);
        primaryText.setTextAndValue(getString(R.string.LinkedContactPrimary), value, false);
    }

    /**
     * Item 0 sets the primary, allowed only for active routes; item 1 opens the profile; item 2
     * removes the account. The primary is stored by route.key(), but removal uses
     * route.endpointKey().
     */
    private void accountActions(LinkedContacts.Route route) {
        if (saving) return;
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(route.name())
                .setItems(new CharSequence[]{getString(R.string.LinkedContactSetPrimary), getString(R.string.LinkedContactProfile), getString(R.string.LinkedContactRemove)}, (dialog, which) -> {
                    if (which == 0) {
                        if (!route.active()) error(this, R.string.LinkedContactNoActive);
                        else {
                            primary = route.key();
                            updatePrimary();
                        }
                    } else if (which == 1) profile(this, route);
                    else confirmRemove(route.endpointKey());
                })
                .create());
    }

    /**
     * Only active routes are offered, sorted like the account list. Dialog rows 0 and 1 are Auto
     * and None, so row n maps to routes.get(n - 2): with three active routes, tapping the fourth
     * row (which = 3) picks routes.get(1).
     */
    private void choosePrimary() {
        var items = new ArrayList<String>();
        var routes = new ArrayList<LinkedContacts.Route>();
        for (var route : person.routes) if (route.active()) routes.add(route);
        routes.sort(LinkedContactUI::contactOrder);
        items.add(getString(R.string.LinkedContactPrimaryAuto));
        items.add(getString(R.string.LinkedContactPrimaryNone));
        for (var route : routes) items.add(route.name() + " \u00B7 " + owner(route));
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(getString(R.string.LinkedContactPrimary))
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    primary = which == 0 ? "@auto" : which == 1 ? "" : routes.get(which - 2).key();
                    updatePrimary();
                })
                .create());
    }

    /**
     * Saves the pending edits first so the account picker works on stored data, and stays open
     * afterward. An empty trimmed name moves focus to the field instead of saving.
     */
    private void addAccount() {
        if (saving) return;
        String text = name.getText().toString().trim();
        if (text.isEmpty()) {
            name.requestFocus();
            return;
        }
        saving = true;
        LinkedContacts.get().update(id, text, primary, photoChanged, photo, (updated, undo, error) -> {
            // Cleared before the result is handled, so a failed request can be retried.
            saving = false;
            if (error != null) error(this, R.string.LinkedContactFailed);
            else {
                person = updated;
                // The photo is now stored, so later saves do not send it again unless it changes.
                photoChanged = false;
                var route = LinkedContactUI.available(updated);
                // When LinkedContactUI.available finds no route, nothing further happens.
                if (route != null) pick(this, route);
            }
        });
    }

    /**
     * Same name check as addAccount; on success the screen closes and the undo is shown on the
     * screen beneath.
     */
    private void save() {
        if (saving) return;
        String text = name.getText().toString().trim();
        if (text.isEmpty()) {
            name.requestFocus();
            return;
        }
        saving = true;
        LinkedContacts.get().update(id, text, primary, photoChanged, photo, (updated, undo, error) -> {
            saving = false;
            if (error != null) error(this, R.string.LinkedContactFailed);
            else {
                // Looked up before finishFragment, while this fragment is still on top, so it
                // names the screen this one returns to.
                BaseFragment list = getParentLayout() == null ? null : getParentLayout().getBackgroundFragment();
                finishFragment();
                if (list != null) changed(list, undo, R.string.LinkedContactChanged);
            }
        });
    }

    /**
     * Asks for confirmation, then removes either the whole group (null key) or one account by its
     * endpoint key. The message is the same in both cases, and the saving flag is not used here.
     */
    private void confirmRemove(String accountKey) {
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(getString(accountKey == null ? R.string.LinkedContactUngroup : R.string.LinkedContactRemove))
                .setMessage(getString(R.string.LinkedContactUngroupInfo))
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> LinkedContacts.get().remove(id, accountKey, (updated, undo, error) -> {
                    if (error != null) error(this, R.string.LinkedContactFailed);
                    else {
                        BaseFragment list = getParentLayout() == null ? null : getParentLayout().getBackgroundFragment();
                        finishFragment();
                        if (list != null) changed(list, undo, R.string.LinkedContactSeparated);
                    }
                }))
                .setNegativeButton(getString(R.string.Cancel), null)
                .create());
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile video, double videoTime, String thumb, TLRPC.PhotoSize big, TLRPC.PhotoSize small, boolean main, TLRPC.VideoSize markup) {
        // Only the large size is used, and a picker cancelled by the user is ignored. The file
        // path comes from FileLoader for the current account, and nothing is stored until save.
        if (big != null && !images.isCanceled()) {
            photo = FileLoader.getInstance(currentAccount).getPathToAttach(big, true);
            photoChanged = true;
            // The avatar's drawn children are replaced by one image view; a 26dp radius is half
            // the 52dp frame, so the picked photo shows as a circle.
            avatar.removeAllViews();
            BackupImageView view = new BackupImageView(getContext());
            view.setRoundRadius(dp(26));
            view.setImage(ImageLocation.getForPath(photo.getAbsolutePath()), "50_50", null, person);
            avatar.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
    }
}
