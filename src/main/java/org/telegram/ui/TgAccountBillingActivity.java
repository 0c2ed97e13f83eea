/*
 * Builds a screen for one account that shows a Stars balance and lets the user refresh it, top it
 * up, and buy or auto-renew three plans, all through a TgAccountBilling created in createView.
 * Each user action calls into billing with a callback, either result or paymentResult, which sets
 * the message field and calls render; render clears the vertical list and rebuilds it from
 * billing's current state. Top-ups go through a dialog that checks the input, or through a
 * prefilled test dialog when test payments are on. paymentResult opens the order's payment URL
 * once and schedules pollPayment every 3 seconds while the screen is visible and an order key
 * exists. onResume sets visible and loads; onPause and onFragmentDestroy clear visible and cancel
 * the poll.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.owpengram.TgAccountBilling;
import org.telegram.owpengram.TgCheckout;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

public final class TgAccountBillingActivity extends BaseFragment {
    private TgAccountBilling billing;
    private LinearLayout box;
    /**
     * opened remembers the last payment URL sent to the browser, so repeated polls with the same
     * pending order do not reopen it. message is shown near the bottom of the list and is hidden
     * when empty.
     */
    private String opened = "", message = "";
    /**
     * visible is true only between onResume and onPause and gates both browser opening and
     * polling. Once paymentStopped is set it is not cleared in this class, so polling stays off
     * for the rest of this fragment's life.
     */
    private boolean visible, paymentStopped;
    /**
     * Held as one field so cancelRunOnUIThread can match the exact Runnable that was posted; a
     * fresh method reference on each call would not be cancelled.
     */
    private final Runnable poll = this::pollPayment;

    public TgAccountBillingActivity(int account) { setCurrentAccount(account); }

    @Override
    public View createView(Context c) {
        // billing exists only after createView, which is why load, pollPayment and onResume check
        // it for null.
        billing = new TgAccountBilling(currentAccount);
        actionBar.setTitle(LocaleController.getString(R.string.TgBalanceTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            public void onItemClick(int id) { if (id == -1) finishFragment(); }
        });
        ScrollView s = new ScrollView(c);
        s.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        s.addView(box);
        fragmentView = s;
        render();
        return s;
    }

    private void info(String text) {
        TextInfoPrivacyCell c = new TextInfoPrivacyCell(getParentActivity());
        c.setText(text);
        box.addView(c, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void row(String title, String value, Runnable action) {
        TextSettingsCell c = new TextSettingsCell(getParentActivity());
        c.setTextAndValue(title, value, true);
        c.setBackground(Theme.getSelectorDrawable(true));
        // Rows are disabled while billing is busy so that a second request cannot start. The state
        // is read only when render runs, which is why every action re-renders right after starting
        // a request.
        c.setEnabled(!billing.busy());
        c.setOnClickListener(v -> action.run());
        box.addView(c, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void render() {
        // Callbacks can arrive after the view is gone or the fragment is detached, so render then
        // does nothing.
        if (box == null || getParentActivity() == null) return;
        box.removeAllViews();
        if (TgAccountBilling.laboratory())
            info(LocaleController.getString(R.string.TgBalanceLab));
        if (billing.testPayments())
            info(LocaleController.getString(R.string.TgBalanceTestInfo));
        row(LocaleController.getString(R.string.TgBalanceTitle),
                billing.state() == null ? LocaleController.getString(R.string.Loading) : billing.balance() + " ★", this::load);
        info(LocaleController.getString(R.string.TgBalanceInfo));
        row(LocaleController.getString(billing.testPayments() ? R.string.TgBalanceTestTopup : R.string.TgBalanceTopup), "", this::topup);
        info(LocaleController.getString(billing.topupEnabled() ? R.string.TgBalanceLimits : R.string.TgBalanceTopupUnavailable));
        // The keys are shown in this fixed order. premium_plus gets a description instead of a
        // renew toggle because its purchase goes through TgCheckout, not through billing.mutate.
        String[] plans = {"premium", "premium_plus", "business"};
        for (String key : plans) {
            JSONObject p = billing.plan(key);
            // optLong yields 0 when the field is missing, so any plan without a positive until
            // shows as inactive.
            long until = p.optLong("until");
            String name = key.equals("premium") ? "Premium" : key.equals("premium_plus") ? "Premium Plus" : "Business";
            row(name, until > 0 ? TgAccountBilling.date(until) : LocaleController.getString(R.string.TgBalanceInactive),
                    () -> confirmBuy(key));
            if ("premium_plus".equals(key)) info(LocaleController.getString(R.string.SpeechPremiumPlusDescription));
            else {
                TextCheckCell c = new TextCheckCell(getParentActivity());
                c.setTextAndCheck(LocaleController.getString(R.string.TgBalanceRenew) + " " + name, p.optBoolean("auto_renew"), true);
                // The toggle stays disabled until the state has loaded, while a request runs, and
                // while a pending operation waits for retry.
                c.setEnabled(billing.state() != null && !billing.busy() && !billing.pending());
                c.setOnClickListener(v -> renew(key));
                box.addView(c, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The next-charge line is appended only when auto_renew is on. For example, with
                // price_stars 300 and renewal off, only the monthly price line appears.
                info(LocaleController.formatString("TgBalanceMonthly", R.string.TgBalanceMonthly, p.optLong("price_stars")) +
                        (p.optBoolean("auto_renew") ? "\n" + LocaleController.formatString("TgBalanceNext", R.string.TgBalanceNext, TgAccountBilling.date(p.optLong("next_charge"))) : ""));
            }
        }
        // render runs right after retry starts, so billing's busy flag greys out the rows while it
        // is in flight.
        if (billing.pending()) row(LocaleController.getString(R.string.TgBalanceRetry), "", (Runnable) () -> {
            billing.retry(this::result);
            render();
        });
        // A non-empty order key means a top-up order already exists; this row resumes that order
        // instead of creating a new one.
        if (!billing.orderKey().isEmpty()) row(LocaleController.getString(R.string.TgBalanceContinue), "", (Runnable) () -> {
            billing.resumeTopup(this::paymentResult);
            render();
        });
        if (!message.isEmpty()) info(message);
        row(LocaleController.getString(R.string.TgSubscriptionRefresh), "", this::load);
    }

    private void load() {
        // The busy guard keeps refreshes from overlapping, since onResume calls load on every
        // return to the screen.
        if (billing == null || billing.busy()) return;
        billing.refresh(this::result);
        render();
    }

    /**
     * Shared callback for refresh, retry and renewal. The response object is unused because render
     * reads everything from billing's accessors.
     */
    private void result(JSONObject ignore, String error) {
        message = error == null ? "" : errorText(error);
        render();
    }

    /**
     * Maps server error codes to strings. Several codes share one string; for example
     * "price_changed" and "conflict" both give TgBalanceChanged. Any unlisted code, and null,
     * falls through to TgBalanceUnavailable.
     */
    public static String errorText(String error) {
        int id = "topup_unsupported".equals(error) ? R.string.TgBalanceTopupUnavailable :
                "insufficient_balance".equals(error) ? R.string.TgBalanceInsufficient :
                "subscription_inactive".equals(error) ? R.string.TgBalanceInactive :
                "conflict".equals(error) || "checkout request key already used".equals(error) || "price_changed".equals(error) ? R.string.TgBalanceChanged :
                "pending".equals(error) ? R.string.TgBalanceRetry :
                "invalid_amount".equals(error) ? R.string.TgBalanceLimits :
                "pending_payment".equals(error) ? R.string.TgBalanceContinue : R.string.TgBalanceUnavailable;
        return LocaleController.getString(id);
    }

    /**
     * premium_plus skips the balance check and the dialog and opens TgCheckout at once. Other
     * plans are checked locally first: with a balance of 200 and a price of 300 the user gets the
     * insufficient message and no dialog, though the server can still reject the purchase.
     */
    private void confirmBuy(String plan) {
        if ("premium_plus".equals(plan)) {
            TgCheckout.open(getParentActivity(), currentAccount, plan, 1);
            return;
        }
        if (billing.state() == null || billing.busy() || billing.pending()) return;
        long price = billing.plan(plan).optLong("price_stars");
        if (billing.balance() < price) {
            message = LocaleController.getString(R.string.TgBalanceInsufficient);
            render();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getParentActivity());
        String name = plan.equals("premium") ? "Premium" : plan.equals("premium_plus") ? "Premium Plus" : "Business";
        showDialog(b.setTitle(name)
                .setMessage(LocaleController.formatString("TgBalanceBuyConfirm", R.string.TgBalanceBuyConfirm, price))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.TgBalanceConfirm), (d, w) -> {
                    // The callback replaces message with success or the mapped error, so an older
                    // message is cleared either way.
                    billing.mutate("buy", plan, false, (o, e) -> {
                        message = e == null ? LocaleController.getString(R.string.TgBalanceSuccess) : errorText(e);
                        render();
                    });
                    // This render runs before the reply arrives and disables the rows while
                    // billing is busy.
                    render();
                }).create());
    }

    /**
     * Renewal is refused while busy or before the first load, because the current auto_renew value
     * is needed to decide which way to toggle.
     */
    private void renew(String plan) {
        if (billing.busy() || billing.state() == null) return;
        JSONObject p = billing.plan(plan);
        // enable is the inverse of the stored flag. The balance check applies only when switching
        // on, so switching off works even with an empty balance.
        boolean enable = !p.optBoolean("auto_renew");
        if (enable && billing.balance() < p.optLong("price_stars")) {
            message = LocaleController.getString(R.string.TgBalanceInsufficient);
            render();
            return;
        }
        Runnable action = () -> {
            billing.mutate("renewal", plan, enable, this::result);
            render();
        };
        // Turning renewal on asks for confirmation first; turning it off applies at once
        if (enable) {
            showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.TgBalanceRenew))
                    .setMessage(LocaleController.formatString("TgBalanceRenewConfirm", R.string.TgBalanceRenewConfirm, p.optLong("price_stars")))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .setPositiveButton(LocaleController.getString(R.string.TgBalanceConfirm), (d, w) -> action.run()).create());
        } else action.run();
    }

    /**
     * The checks run in a fixed order: busy, top-up disabled, an existing order (resumed rather
     * than duplicated), then test mode. Only after all of them is the real payment dialog built.
     */
    private void topup() {
        if (billing.busy()) return;
        if (!billing.topupEnabled()) {
            message = LocaleController.getString(R.string.TgBalanceTopupUnavailable);
            render();
            return;
        }
        if (!billing.orderKey().isEmpty()) {
            billing.resumeTopup(this::paymentResult);
            render();
            return;
        }
        if (billing.testPayments()) { testTopup(); return; }
        LinearLayout v = new LinearLayout(getParentActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(24, 8, 24, 8);
        EditText amount = new EditText(getParentActivity());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setHint(LocaleController.getString(R.string.TgBalanceLimits));
        v.addView(amount);
        EditText email = new EditText(getParentActivity());
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(LocaleController.getString(R.string.TgBalanceEmail));
        v.addView(email);
        Spinner method = new Spinner(getParentActivity());
        method.setAdapter(new ArrayAdapter<>(getParentActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{LocaleController.getString(R.string.TgBalanceSBP), LocaleController.getString(R.string.TgBalanceCard)}));
        v.addView(method);
        TextView terms = new TextView(getParentActivity());
        terms.setText(LocaleController.getString(R.string.TgBalanceTerms));
        terms.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        terms.setPadding(0, 16, 0, 16);
        terms.setOnClickListener(x -> Browser.openUrl(getParentActivity(), "https://shop.example/shop/offer"));
        v.addView(terms);
        TextView consent = new TextView(getParentActivity());
        consent.setText(LocaleController.getString(R.string.TgBalancePrivacy));
        consent.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        consent.setOnClickListener(x -> Browser.openUrl(getParentActivity(), "https://shop.example/shop/consent"));
        v.addView(consent);
        CheckBox offer = new CheckBox(getParentActivity());
        offer.setText(LocaleController.getString(R.string.TgBalanceAcceptOffer));
        v.addView(offer);
        CheckBox privacy = new CheckBox(getParentActivity());
        privacy.setText(LocaleController.getString(R.string.TgBalanceConsent));
        v.addView(privacy);
        // The positive button starts with no listener and gets one after showDialog. Because of
        // this, a failed check returns without dismissing the dialog and the user can correct the
        // input.
        AlertDialog d = new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.TgBalanceTopup)).setView(v)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.TgBalancePayAction), null).create();
        showDialog(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // Both checkboxes must be ticked. If either is not, the click is ignored and no error
            // is shown.
            if (!privacy.isChecked() || !offer.isChecked()) return;
            String raw = amount.getText().toString();
            // validTopup alone decides the accepted range. The raw text, not a parsed number, is
            // what billing.topup receives.
            if (!TgAccountBilling.validTopup(raw)) {
                amount.setError(LocaleController.getString(R.string.TgBalanceLimits));
                return;
            }
            // The address is trimmed before matching, so surrounding spaces do not cause an email
            // error.
            if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                email.setError(LocaleController.getString(R.string.TgBalanceEmail));
                return;
            }
            d.dismiss();
            // Spinner position 0 is the first item added above, the SBP label, which maps to
            // "sbp"; any other position maps to "bank_card".
            billing.topup(raw, email.getText().toString(), method.getSelectedItemPosition() == 0 ? "sbp" : "bank_card", this::paymentResult);
            render();
        });
    }

    /**
     * The test flow skips the email, the method choice and the consents. It pre-fills 1000 and
     * sends a fixed address with "sbp", still through validTopup and paymentResult.
     */
    private void testTopup() {
        LinearLayout v = new LinearLayout(getParentActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), 0);
        EditText amount = new EditText(getParentActivity());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setHint(LocaleController.getString(R.string.TgBalanceLimits));
        amount.setText("1000");
        v.addView(amount);
        AlertDialog d = new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.TgBalanceTestTopup))
                .setMessage(LocaleController.getString(R.string.TgBalanceTestInfo))
                .setView(v).setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.TgBalanceTestConfirm), null).create();
        showDialog(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            String raw = amount.getText().toString();
            if (!TgAccountBilling.validTopup(raw)) {
                amount.setError(LocaleController.getString(R.string.TgBalanceLimits));
                return;
            }
            d.dismiss();
            billing.topup(raw, "native-test@example.invalid", "sbp", this::paymentResult);
            render();
        });
    }

    /**
     * message defaults to Waiting on success or to the mapped error, then the order status can
     * override it: fulfilled gives success, while expired or review stops polling.
     */
    private void paymentResult(JSONObject response, String error) {
        JSONObject order = response == null ? null : response.optJSONObject("order");
        message = error == null ? LocaleController.getString(R.string.TgBalanceWaiting) : errorText(error);
        if (order != null) {
            String status = order.optString("status"), url = order.optString("payment_url");
            if ("fulfilled".equals(status))
                message = LocaleController.getString(billing.testPayments() ? R.string.TgBalanceTestSuccess : R.string.TgBalanceTopupSuccess);
            else if ("expired".equals(status) || "review".equals(status)) {
                message = LocaleController.getString(R.string.TgBalancePaymentStopped);
                paymentStopped = true;
            }
            // The URL is opened only for a pending order while the screen is visible, and only
            // when it differs from opened. Two polls returning the same pending URL open the
            // browser once.
            if (visible && getParentActivity() != null && "pending".equals(status) && !url.isEmpty() && !url.equals(opened)) {
                opened = url;
                Browser.openUrl(getParentActivity(), url);
            }
        }
        render();
        // Any queued poll is cancelled before a new one is posted, so at most one is waiting. The
        // loop is pollPayment, then billing.payment, then paymentResult, then another post 3
        // seconds later.
        if (visible && !paymentStopped && !billing.orderKey().isEmpty()) {
            AndroidUtilities.cancelRunOnUIThread(poll);
            AndroidUtilities.runOnUIThread(poll, 3000);
        }
    }

    private void pollPayment() {
        // Polling ends once the screen is hidden, the payment has stopped, or the order key
        // becomes empty.
        if (!visible || billing == null || paymentStopped || billing.orderKey().isEmpty()) return;
        // If another request is running, the poll is postponed by 3 seconds rather than sending a
        // request that would overlap.
        if (billing.busy()) {
            AndroidUtilities.runOnUIThread(poll, 3000);
            return;
        }
        billing.payment("payment_status", this::paymentResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        load();
        // onResume can run before createView has made billing, hence the null check. The first
        // poll after returning comes sooner, at 1 second.
        if (billing != null && !billing.orderKey().isEmpty()) AndroidUtilities.runOnUIThread(poll, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // Cancelling here stops polling while the screen is hidden; onResume posts the poll again
        // if an order is still open.
        AndroidUtilities.cancelRunOnUIThread(poll);
    }

    @Override
    public void onFragmentDestroy() {
        visible = false;
        // The poll is cancelled before the base class tears down the fragment, so a queued poll
        // cannot run against a destroyed screen.
        AndroidUtilities.cancelRunOnUIThread(poll);
        super.onFragmentDestroy();
    }
}
