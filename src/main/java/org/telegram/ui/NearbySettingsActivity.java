/*
 * Builds a scrolling settings screen for the nearby feature and keeps every row in step with the
 * stored preferences. Each row helper registers a "binding" Runnable that redraws its cell from a
 * Supplier and runs it once at creation; refresh() replays all bindings after any change, on
 * resume, and when greeting usage notifies. Edits go through a toggle, a chooser dialog or an
 * editor dialog, write to NearbySettings or its SharedPreferences, and then call applyChanges(),
 * which pushes the new state to any running session and the service before redrawing.
 * Premium-gated rows re-check entitlement both when opened and when a choice is confirmed.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.nearby.NearbyBusiness;
import org.telegram.messenger.nearby.NearbyBusinessFeatures;
import org.telegram.messenger.nearby.NearbyContactAlerts;
import org.telegram.messenger.nearby.NearbyGreetingUsage;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SeekBarView;

public final class NearbySettingsActivity extends BaseFragment {
    /**
     * Vertical container inside the ScrollView that every row helper appends to, so rows appear in
     * the order createView calls the helpers.
     */
    private LinearLayout content;
    /**
     * One redraw action per value-bearing row; refresh() runs them in insertion order, and
     * createView clears the list so a rebuilt view does not keep bindings for stale cells.
     */
    private final ArrayList<Runnable> bindings = new ArrayList<>();
    /**
     * Kept as a field so the same Runnable instance is passed to subscribe and to unsubscribe; a
     * fresh method reference would be a different object and could not be removed.
     */
    private final Runnable greetingChanged = this::refresh;

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.TgNearbyTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            // Id -1 is the back button set just above; any other id is ignored.
            @Override public void onItemClick(int id) { if (id == -1) finishFragment(); }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        fragmentView = scroll;
        // Bindings belong to the cells built below, so earlier entries are dropped before new ones
        // are added.
        bindings.clear();
        // Subscription is balanced by the unsubscribe in onFragmentDestroy.
        NearbyGreetingUsage.subscribe(greetingChanged);
        TextInfoPrivacyCell info = new TextInfoPrivacyCell(context, getResourceProvider());
        info.setText(LocaleController.getString(R.string.TgNearbyGlobalSettingsInfo));
        content.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        header(R.string.PrivacyTitle);
        // The detail line shows the login value; tapping opens the profile editor rather than a
        // dialog.
        detail(R.string.TgNearbyPublicProfile, NearbySettings::login, () -> presentFragment(new NearbyProfileActivity()), true);
        toggle(R.string.TgNearbyAllowPrivate, 0, NearbySettings::allowPrivateMessages, value -> NearbySettings.setAllowPrivateMessages(value), true);
        toggle(R.string.TgNearbyAllowFind, R.string.TgNearbyAllowFindInfo, NearbySettings::allowFindRequests,
                value -> NearbySettings.setAllowFindRequests(value), false);
        section();
        header(R.string.TgNearbyConnectionSettings);
        detail(R.string.TgNearbyActivity, () -> LocaleController.getString(NearbySettings.always()
                ? R.string.TgNearbyAlways : R.string.TgNearbyScreen), this::chooseActivity, true);
        toggle(R.string.TgNearbyPersonalBackground, R.string.TgNearbyPersonalBackgroundInfo,
                NearbySettings::personalReceiveBackground,
                value -> NearbySettings.setPersonalReceiveBackground(value), true);
        detail(R.string.TgNearbyMode, this::modeName, this::chooseMode, true);
        // The cell is kept because its visibility depends on the mode and is managed by the
        // binding below.
        View thresholdView = setting(R.string.TgNearbyThreshold, () -> NearbySettings.threshold() + "%",
                this::showBatteryThreshold, true);
        // Threshold is shown only for mode 3, the fourth entry in the mode list, and the binding
        // hides it for every other mode. Because it sits in bindings, changing the mode shows or
        // hides the row on the next refresh.
        Runnable modeUpdate = () -> thresholdView.setVisibility(NearbySettings.mode() == 3
                ? View.VISIBLE : View.GONE);
        bindings.add(modeUpdate);
        modeUpdate.run();
        toggle(R.string.TgNearbyRelay, 0, NearbySettings::relay, value -> NearbySettings.setRelay(value), false);
        section();
        header(R.string.TgNearbyPublicChatSettings);
        // The switch shows the inverse of the stored muted flag, so on means notifications are on.
        // With a running session the change goes through session.muteRoom; otherwise only the
        // stored flag is written.
        toggle(R.string.Notifications, 0, () -> !NearbySettings.roomMuted(), value -> {
            NearbySession session = NearbySession.existing();
            if (session != null) session.muteRoom(!value);
            else NearbySettings.setRoomMuted(!value);
        }, true);
        setting(R.string.TgNearbyHistory, this::historyName, this::chooseHistory, true);
        toggle(R.string.TgNearbyRoomEvents, R.string.TgNearbyRoomEventsInfo, NearbySettings::roomEvents,
                value -> NearbySettings.setRoomEvents(value), false);
        section();
        header(R.string.TgNearbyContactAlerts);
        toggle(R.string.TgNearbyContactAlerts, R.string.TgNearbyContactAlertsInfo, NearbyContactAlerts::enabled,
                value -> {
                    // When premium is missing the write is skipped and a subscription screen
                    // opens; toggle() then re-reads the stored value, so the switch falls back to
                    // its old state.
                    if (!requirePremium()) return;
                    NearbySettings.preferences().edit()
                            .putBoolean("contact_alerts", value).apply();
                }, true);
        setting(R.string.TgNearbyContactRepeat, () -> LocaleController.formatPluralString("Hours",
                NearbyContactAlerts.intervalHours()), this::chooseContactInterval, true);
        // Empty value text; the muted contacts appear only in the chooser dialog.
        setting(R.string.TgNearbyContactMuted, () -> "", this::chooseContactMutes, true);
        toggle(R.string.TgNearbyReceiveGreetings, R.string.TgNearbyReceiveGreetingsInfo,
                NearbyBusinessFeatures::receiveGreetings, value -> {
                    if (!requirePremium()) return;
                    NearbySettings.preferences().edit()
                            .putBoolean("business_receive", value).apply();
                }, true);
        // Stored flag is "hide pins", so the row displays and saves its negation.
        toggle(R.string.TgNearbyReceivePins, 0, () -> !NearbyBusinessFeatures.hidePins(), value -> {
            if (!requirePremium()) return;
            NearbySettings.preferences().edit()
                    .putBoolean("business_hide_pins", !value).apply();
        }, false);
        section();
        header(R.string.TgNearbyAutoGreetings);
        detail(R.string.TgNearbyAutoGreeting, NearbyBusinessFeatures::greeting,
                this::editGreeting, true);
        toggle(R.string.TgNearbyAutoGreetingEnabled, R.string.TgNearbyAutoGreetingInfo,
                NearbyBusinessFeatures::greetingEnabled, value -> {
                    // Turning on without advanced access opens the business screen, and turning on
                    // with no greeting text opens the editor; neither path saves, so the switch
                    // stays off until the requirement is met. Turning off always saves, under a
                    // key built by senderSetting.
                    if (value && !NearbyBusiness.advanced()) presentFragment(new NearbyBusinessActivity());
                    else if (value && NearbyBusinessFeatures.greeting().isEmpty()) editGreeting();
                    else NearbySettings.preferences().edit().putBoolean(
                            NearbyBusinessFeatures.senderSetting("business_greeting_enabled"),
                            value).apply();
                }, true);
        setting(R.string.TgNearbyGreetingBilling, NearbyGreetingUsage::modeText,
                this::chooseGreetingBilling, true);
        setting(R.string.TgNearbyGreetingTariffs, () -> "", () -> Browser.openUrl(getParentActivity(),
                "https://store.example/shop#business-greetings"), false);
        // Usage count text is plain info rather than a clickable row, so it gets its own binding
        // instead of going through a helper.
        TextInfoPrivacyCell usage = new TextInfoPrivacyCell(context, getResourceProvider());
        Runnable usageBinding = () -> usage.setText(NearbyGreetingUsage.countText());
        bindings.add(usageBinding);
        usageBinding.run();
        content.addView(usage, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        section();
        setting(R.string.TgNearbyDiagnostics, () -> "", this::showDiagnostics, false);
        section();
        return fragmentView;
    }

    private void chooseContactInterval() {
        if (!requirePremium()) return;
        // Each hour count is both the label and the value stored on pick; the dialog index maps
        // straight into this array.
        int[] durations = {1, 3, 6, 12, 24};
        String[] labels = new String[durations.length];
        for (int i = 0; i < durations.length; i++) labels[i] = LocaleController.formatPluralString("Hours", durations[i]);
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyContactRepeat))
                .setItems(labels, (dialog, which) -> {
                    // Premium is checked again because it may have lapsed while the dialog was
                    // open; refresh still runs so the repeat row redraws either way.
                    if (requirePremium()) NearbySettings.preferences().edit()
                            .putInt("contact_alert_hours", durations[which]).apply();
                    refresh();
                }).create());
    }

    private void chooseContactMutes() {
        if (!requirePremium()) return;
        // Keys of this JSON object identify contacts and their string values are the display
        // names; keys and labels are filled in step so a dialog index finds the matching key.
        JSONObject known = NearbyContactAlerts.known();
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (Iterator<String> it = known.keys(); it.hasNext(); ) {
            String key = it.next();
            keys.add(key);
            // A checked or empty ballot box in front of each name marks whether alerts from that
            // contact are muted.
            labels.add((NearbyContactAlerts.muted(key) ? "\u2611 " : "\u2610 ")
                    + known.optString(key));
        }
        // With no known contacts a plain message dialog is shown instead of an empty list.
        if (labels.isEmpty()) {
            showDialog(new AlertDialog.Builder(getParentActivity())
                    .setMessage(LocaleController.getString(R.string.TgNearbyContactMutedEmpty))
                    .setPositiveButton(LocaleController.getString(R.string.OK), null).create());
            return;
        }
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyContactMuted))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // Tapping flips the muted state of the chosen contact, again only while
                    // premium holds.
                    if (requirePremium()) NearbyContactAlerts.mute(keys.get(which),
                            !NearbyContactAlerts.muted(keys.get(which)));
                }).create());
    }

    /**
     * Returns true when premium nearby is active; otherwise opens the subscription screen and
     * returns false, so callers can write "if (!requirePremium()) return;".
     */
    private boolean requirePremium() {
        if (NearbyBusiness.premiumNearby()) return true;
        NearbyBusinessActivity.openSubscription(this, false);
        return false;
    }

    private void chooseGreetingBilling() {
        if (!NearbyBusiness.advanced()) {
            NearbyBusinessActivity.openSubscription(this, true);
            return;
        }
        // Price version is read before the dialog opens and passed with the chosen mode, tying the
        // choice to the price text the user saw.
        final String version = NearbyGreetingUsage.priceVersion();
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyGreetingBilling))
                .setMessage(LocaleController.formatString(R.string.TgNearbyGreetingBillingInfo,
                        NearbyGreetingUsage.priceText()))
                .setItems(new String[]{LocaleController.getString(R.string.TgNearbyGreetingStop),
                LocaleController.getString(R.string.TgNearbyGreetingInvoice)}, (dialog, which) -> {
                    // Access is re-checked on tap since it can change while the dialog is up; item
                    // 0 stops sending and item 1 selects invoicing, and applyChanges runs as the
                    // completion callback.
                    if (!NearbyBusiness.advanced()) return;
                    NearbyGreetingUsage.setInvoiceMode(which == 1, version, () -> applyChanges());
                }).create());
    }

    /**
     * Opens a multiline editor for the auto-greeting, or the business screen when advanced access
     * is missing.
     */
    private void editGreeting() {
        if (!NearbyBusiness.advanced()) {
            presentFragment(new NearbyBusinessActivity());
            return;
        }
        EditTextBoldCursor input = new EditTextBoldCursor(getParentActivity());
        input.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        input.setTextSize(16);
        input.setMinLines(3);
        input.setMaxLines(8);
        input.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(12), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
        // Input is capped at 280 characters while typing; the stored text is additionally trimmed
        // on save.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
        input.setText(NearbyBusinessFeatures.greeting());
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyAutoGreeting))
                .setView(input)
                .setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> {
                    // The greeting is stored under a key from senderSetting, the same transform
                    // used for the enabled flag, and is written only if advanced access still
                    // holds at save time.
                    if (NearbyBusiness.advanced()) NearbySettings.preferences().edit()
                            .putString(NearbyBusinessFeatures.senderSetting(
                                    "business_greeting"), input.getText()
                                    .toString().trim()).apply();
                    applyChanges();
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Gives the view a ripple selector, routes clicks to the action and appends it full-width to
     * the list.
     */
    private void row(View view, Runnable action) {
        view.setBackground(Theme.getSelectorDrawable(true, getResourceProvider()));
        view.setOnClickListener(value -> action.run());
        content.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Single-line title and value row; returned so the caller can control its visibility, as the
     * threshold row does.
     */
    private View setting(int title, Supplier<String> value, Runnable action, boolean divider) {
        TextSettingsCell cell = new TextSettingsCell(getParentActivity(), 21, getResourceProvider());
        Runnable binding = () -> cell.setTextAndValue(LocaleController.getString(title),
                value.get(), divider);
        bindings.add(binding);
        binding.run();
        row(cell, action);
        return cell;
    }

    private void detail(int title, Supplier<String> value, Runnable action, boolean divider) {
        TextDetailSettingsCell cell = new TextDetailSettingsCell(getParentActivity());
        // Detail cells allow multiline values, for long text such as the greeting.
        cell.setMultilineDetail(true);
        Runnable binding = () -> cell.setTextAndValue(LocaleController.getString(title),
                value.get(), divider);
        bindings.add(binding);
        binding.run();
        row(cell, action);
    }

    /**
     * An info id of 0 means a plain title; any other id adds a subtitle line.
     */
    private void toggle(int title, int info, BooleanSupplier value, Consumer<Boolean> save,
                        boolean divider) {
        TextCheckCell cell = new TextCheckCell(getParentActivity(), getResourceProvider());
        Runnable binding = () -> {
            if (info == 0) cell.setTextAndCheck(LocaleController.getString(title),
                    value.getAsBoolean(), divider);
            else cell.setTextAndValueAndCheck(LocaleController.getString(title),
                    LocaleController.getString(info), value.getAsBoolean(), true, divider);
        };
        bindings.add(binding);
        binding.run();
        row(cell, () -> {
            // After saving, the checkbox is set from a fresh read of the supplier rather than from
            // next, so a save that refused to write leaves the switch showing the stored state.
            Boolean next = !value.getAsBoolean();
            save.accept(next);
            cell.setChecked(value.getAsBoolean());
            applyChanges();
        });
    }

    private void header(int title) {
        HeaderCell header = new HeaderCell(getParentActivity(), getResourceProvider());
        header.setText(LocaleController.getString(title));
        header.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        content.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Notifies the live session's mesh of new settings and refreshes its connectivity, then lets
     * the service apply the settings for the activity, and finally redraws every row. Without a
     * session only the service and the UI are updated.
     */
    private void applyChanges() {
        NearbySession session = NearbySession.existing();
        if (session != null) {
            session.mesh.settingsChanged();
            session.refreshConnectivity();
        }
        NearbyService.apply(getParentActivity());
        refresh();
    }

    /**
     * Diagnostics need a running mesh; without a session a dialog explains that nearby has not
     * started.
     */
    private void showDiagnostics() {
        NearbySession session = NearbySession.existing();
        if (session != null) {
            NearbyConnectionUi.diagnostics(this, session.mesh);
        } else showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyDiagnostics))
                .setMessage(LocaleController.getString(R.string.TgNearbyNotStarted))
                .setPositiveButton(LocaleController.getString(R.string.OK), null).create());
    }

    private void section() {
        content.addView(new ShadowSectionCell(getParentActivity(), getResourceProvider()),
                LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void refresh() {
        for (Runnable binding : bindings) binding.run();
    }

    /**
     * Business and greeting-usage state may have changed while the screen was hidden, so both are
     * refreshed on demand before the rows redraw.
     */
    @Override
    public void onResume() {
        super.onResume();
        NearbyBusiness.refreshIfNeeded();
        NearbyGreetingUsage.refreshIfNeeded();
        refresh();
    }

    @Override
    public void onFragmentDestroy() {
        NearbyGreetingUsage.unsubscribe(greetingChanged);
        super.onFragmentDestroy();
    }

    private String historyName() {
        long retention = NearbySettings.retention();
        // Retention is in milliseconds and rounded up to the nearest label: 2 hours (7,200,000) is
        // above the hour limit but within 86,400,000, so it shows as Day; anything above a day
        // shows as Week.
        return LocaleController.getString(retention <= 3_600_000L ? R.string.TgNearbyHour
                : retention <= 86_400_000L ? R.string.TgNearbyDay : R.string.TgNearbyWeek);
    }

    private String modeName() {
        int ids[] = {R.string.TgNearbyHybrid, R.string.TgNearbyFullMode,
                R.string.TgNearbyTextGeo, R.string.TgNearbyBatteryMode};
        // Mode is clamped to 0..3 before indexing, so a stored 7 shows the battery label and -1
        // shows hybrid instead of throwing.
        return LocaleController.getString(ids[Math.max(0, Math.min(3, NearbySettings.mode()))]);
    }

    private void chooseHistory() {
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyHistory))
                .setItems(new String[]{LocaleController.getString(R.string.TgNearbyHour),
                        LocaleController.getString(R.string.TgNearbyDay),
                        LocaleController.getString(R.string.TgNearbyWeek)}, (dialog, which) -> {
                    // Dialog indexes 0, 1 and 2 map to one hour, one day and one week in
                    // milliseconds, matching the limits historyName uses.
                    NearbySettings.setRetention(new long[]{3_600_000L, 86_400_000L,
                            604_800_000L}[which]);
                    applyChanges();
                }).create());
    }

    private void chooseActivity() {
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyActivity))
                .setMessage(LocaleController.getString(R.string.TgNearbyActivityScopeInfo))
                .setItems(new String[]{LocaleController.getString(R.string.TgNearbyScreen),
                        LocaleController.getString(R.string.TgNearbyAlways)}, (dialog, which) -> {
                    // Item 0 is screen-only and item 1 is always.
                    NearbySettings.setAlways(which == 1);
                    applyChanges();
                }).create());
    }

    private void chooseMode() {
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyMode))
                .setMessage(LocaleController.getString(R.string.TgNearbyModesInfo))
                .setItems(new String[]{LocaleController.getString(R.string.TgNearbyHybrid),
                        LocaleController.getString(R.string.TgNearbyFullMode),
                        LocaleController.getString(R.string.TgNearbyTextGeo),
                        LocaleController.getString(R.string.TgNearbyBatteryMode)}, (dialog, which) -> {
                    // The dialog index is stored as the mode directly, so the list order must
                    // match the ids array in modeName.
                    NearbySettings.setMode(which);
                    applyChanges();
                }).create());
    }

    private void showBatteryThreshold() {
        LinearLayout layout = new LinearLayout(getParentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        // One-element array so the seek bar delegate and the save click can update and read the
        // pending value; it is saved only on Save and dropped on Cancel.
        int values[] = {NearbySettings.threshold()};
        TextView value = new TextView(getParentActivity());
        value.setTextSize(18);
        value.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        value.setGravity(Gravity.CENTER_HORIZONTAL);
        value.setText(values[0] + "%");
        layout.addView(value, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f));
        SeekBarView bar = new SeekBarView(getParentActivity(), getResourceProvider());
        bar.setColors(getThemedColor(Theme.key_switchTrack), getThemedColor(Theme.key_dialogTextBlue));
        bar.setReportChanges(true);
        bar.setDelegate(new SeekBarView.SeekBarViewDelegate() {
            @Override
            public void onSeekBarDrag(boolean stop, float progress) {
                // progress 0..1 maps to a 5..90% threshold
                values[0] = Math.max(5, Math.min(90, Math.round(progress * 85f) + 5));
                value.setText(values[0] + "%");
            }

            @Override
            public CharSequence getContentDescription() {
                return LocaleController.getString(R.string.TgNearbyThreshold) + ", "
                        + values[0] + "%";
            }

            @Override
            public int getStepsCount() {
                // With 85 steps over the 5..90 range each step is one percentage point.
                return 85;
            }
        });
        // Inverse of the drag mapping: a stored 48% places the thumb at 43/85, about 0.506.
        bar.setProgress((values[0] - 5) / 85f);
        layout.addView(bar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.TgNearbyThreshold))
                .setView(layout)
                .setPositiveButton(LocaleController.getString(R.string.Save),
                        (dialog, which) -> {
                    NearbySettings.setThreshold(values[0]);
                    applyChanges();
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }
}
