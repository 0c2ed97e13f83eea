/*
 * Builds a settings screen for speech features as a vertical scrolling list. It holds a subscriber
 * account picker, a count of selected external groups, a manual driving-mode switch, an own-voice
 * switch, a Premium Plus upgrade row and a status text. Most of what it shows comes from a
 * "/status" request made in refresh(), which runs when the view is built, on resume and after each
 * subscriber or voice change. The own-voice switch never flips itself; it sends a "/voice"
 * request, and the following refresh sets its check from the server reply.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.CarSpeechMode;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechAuthor;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.SpeechPrivacy;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.TgCheckout;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;

public final class SpeechSettingsActivity extends BaseFragment {
    private TextSettingsCell subscription;
    private TextSettingsCell externalGroups;
    private TextSettingsCell upgrade;
    private TextInfoPrivacyCell state;
    private TextCheckCell ownVoice;
    private TextCheckCell driving;
    /**
     * True from sending a "/voice" request until its callback runs or an exception is caught;
     * while true, taps on the own-voice row are ignored.
     */
    private boolean changing;

    @Override
    public View createView(Context context) {
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE);
        // the "language" preference is no longer used
        if (preferences.contains("language")) {
            preferences.edit().remove("language").apply();
        }
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.SpeechSettings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 closes the screen; no other menu items are added here.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        scroll.addView(content);

        subscription = new TextSettingsCell(context);
        subscription.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The value text set here is overwritten by refresh() at the end of createView, which
        // shows the subscriber's name or, with no subscriber, a fixed label.
        subscription.setTextAndValue(LocaleController.getString(R.string.SpeechSubscription), "Premium TG (RU)", true);
        content.addView(subscription);
        subscription.setOnClickListener(view -> {
            ArrayList<Integer> owners = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // Scans account slots 0 to 49 and keeps each one that is activated and supported by
            // TgCheckout; owners and names are filled in step, so a dialog item index maps
            // straight to an account slot.
            for (int a = 0; a < 50; a++) {
                if (UserConfig.getInstance(a).isClientActivated() && TgCheckout.supports(a)) {
                    owners.add(a);
                    names.add(UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser()) + (UserConfig.getInstance(a).isPremium() ? " · Premium" : ""));
                }
            }
            // With no usable account no dialog opens, and the error key "premium_required" is
            // passed to SpeechController.showError.
            if (owners.isEmpty()) {
                SpeechController.showError(this, "premium_required");
                return;
            }
            showDialog(new AlertDialog.Builder(getParentActivity())
                    .setTitle(LocaleController.getString(R.string.SpeechSubscription))
                    .setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
                        int owner = owners.get(which);
                        // Stores the chosen account's client user id, not its slot index, under
                        // "subscriber", then refreshes the row and status before voice data is
                        // prepared; accounts without Premium are then sent straight to checkout.
                        ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE).edit().putLong("subscriber", UserConfig.getInstance(owner).getClientUserId()).apply();
                        refresh();
                        SpeechAuthor.prepareFor(owner);
                        if (!UserConfig.getInstance(owner).isPremium()) {
                            TgCheckout.open(getParentActivity(), owner, "premium", 1);
                        }
                    }).create());
        });

        externalGroups = new TextSettingsCell(context);
        externalGroups.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // Shows the count returned by SpeechPrivacy.selected(); onResume rewrites it so changes
        // made in SpeechGroupsActivity appear on return.
        externalGroups.setTextAndValue(LocaleController.getString(R.string.SpeechExternalGroups), Integer.toString(SpeechPrivacy.selected()), false);
        externalGroups.setOnClickListener(view -> presentFragment(new SpeechGroupsActivity()));
        content.addView(externalGroups);

        HeaderCell drivingHeader = new HeaderCell(context);
        drivingHeader.setText(LocaleController.getString(R.string.SpeechDriving));
        content.addView(drivingHeader);

        driving = new TextCheckCell(context);
        driving.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        driving.setTextAndCheck(LocaleController.getString(R.string.SpeechDrivingManual), CarSpeechMode.manualEnabled(), false);
        driving.setOnClickListener(view -> {
            // Reads the mode back after setting it, so the check mirrors what CarSpeechMode holds
            // rather than the cell's own state.
            CarSpeechMode.setManualEnabled(!CarSpeechMode.manualEnabled());
            driving.setChecked(CarSpeechMode.manualEnabled());
        });
        content.addView(driving);

        HeaderCell header = new HeaderCell(context);
        header.setText(LocaleController.getString(R.string.SpeechOwnVoice));
        content.addView(header);

        ownVoice = new TextCheckCell(context);
        ownVoice.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // Starts checked; refresh() sets the real state once "/status" answers.
        ownVoice.setTextAndCheck(LocaleController.getString(R.string.SpeechUseOwnVoice), true, false);
        content.addView(ownVoice);
        ownVoice.setOnClickListener(view -> {
            if (changing) return;
            // Turning the voice on (cell currently unchecked) without Premium Plus on the
            // subscription account opens checkout instead of sending a request; turning it off
            // needs no Premium Plus.
            if (!SpeechController.hasPremiumPlus(SpeechController.subscriptionAccount()) && !ownVoice.isChecked()) {
                TgCheckout.open(getParentActivity(), SpeechController.subscriptionAccount(), "premium_plus", 1);
                return;
            }
            int account = SpeechController.subscriptionAccount();
            // The requested state is the opposite of the current check, e.g. a checked cell sends
            // {"enabled": false}; the cell itself is not toggled here.
            boolean enabled = !ownVoice.isChecked();
            changing = true;
            try {
                SpeechController.requestFor(account, "/voice", new JSONObject().put("enabled", enabled), (result, error) -> {
                    changing = false;
                    if (error != null) {
                        SpeechController.showError(this, error);
                    } else {
                        // The new state is recorded locally only on success, while refresh() runs
                        // either way to redraw from the server's status.
                        SpeechAuthor.enabledFor(account, enabled);
                    }
                    refresh();
                });
            } catch (Exception e) {
                // If building the JSON body or starting the request throws, no callback will clear
                // the flag, so it is reset here to keep the switch usable.
                changing = false;
            }
        });

        upgrade = new TextSettingsCell(context);
        upgrade.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        upgrade.setText(LocaleController.getString(R.string.SpeechPremiumPlusUpgrade), false);
        upgrade.setOnClickListener(view -> TgCheckout.open(getParentActivity(), SpeechController.subscriptionAccount(), "premium_plus", 1));
        content.addView(upgrade);

        state = new TextInfoPrivacyCell(context);
        state.setText(LocaleController.getString(R.string.SpeechReferenceWaiting));
        content.addView(state);

        fragmentView = scroll;
        refresh();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // state is null until createView has run, so refresh(), which touches the cells, is
        // skipped for a fragment whose view was never built.
        if (state != null) {
            refresh();
            SpeechAuthor.prepareFor(SpeechController.subscriptionAccount());
        }
        if (driving != null) driving.setChecked(CarSpeechMode.manualEnabled());
        if (externalGroups != null) externalGroups.setTextAndValue(LocaleController.getString(R.string.SpeechExternalGroups), Integer.toString(SpeechPrivacy.selected()), false);
    }

    private void refresh() {
        // The account is captured before the request so the callback can compare it with the
        // subscriber at reply time; a negative value means no subscriber.
        int account = SpeechController.subscriptionAccount();
        subscription.setTextAndValue(LocaleController.getString(R.string.SpeechSubscription), account < 0 ? "TG (RU)" : UserObject.getUserName(UserConfig.getInstance(account).getCurrentUser()), true);
        SpeechController.request("/status", null, (result, error) -> {
            // ignore stale responses once the fragment is gone or the subscriber has changed
            if (isFinished || state == null || SpeechController.subscriptionAccount() != account) return;
            if (error != null) {
                // Only the error key "premium_required" gets its own message; any other error
                // shows the generic unavailable text.
                int text = "premium_required".equals(error) ? R.string.SpeechPremiumRequired : R.string.SpeechUnavailable;
                state.setText(LocaleController.getString(text));
                return;
            }
            boolean premiumPlus = result.optBoolean("premium_plus_active");
            boolean enabled = result.optBoolean("voice_enabled", true);
            // The switch is checked only when the voice is enabled and either Premium Plus is
            // active or a reference exists. For example, premium_plus_active false, has_reference
            // true and voice_enabled missing (defaulting to true) give a checked switch at half
            // opacity with the upgrade row visible.
            ownVoice.setChecked(enabled && (premiumPlus || result.optBoolean("has_reference")));
            ownVoice.setAlpha(premiumPlus ? 1f : .5f);
            upgrade.setVisibility(premiumPlus ? View.GONE : View.VISIBLE);
            // Voice state is cached only when a subscriber account exists, keyed by both the
            // account slot and its client user id.
            if (account >= 0) SpeechAuthor.cacheVoiceState(account, UserConfig.getInstance(account).getClientUserId(), result);
            int text;
            // Checks run in order and the first match wins, so a disabled voice with a stored
            // reference reports scheduled deletion even without Premium. With the inputs above and
            // premium_active true, the text becomes SpeechPremiumPlusRequired.
            if (!enabled && result.optBoolean("has_reference")) text = R.string.SpeechReferenceDeletionScheduled;
            else if (!result.optBoolean("premium_active")) text = R.string.SpeechPremiumRequired;
            else if (!premiumPlus) text = R.string.SpeechPremiumPlusRequired;
            else if (!enabled) text = R.string.SpeechOwnVoiceDisabled;
            else text = result.optBoolean("has_reference") ? R.string.SpeechReferenceReady : R.string.SpeechReferenceWaiting;
            state.setText(LocaleController.getString(text));
        });
    }
}
