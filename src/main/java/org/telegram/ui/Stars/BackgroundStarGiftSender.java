/*
 * Runs one star-gift or stars-transfer payment per account as a background job that survives
 * restarts, keeping its state in a JSON object saved in per-owner shared preferences. send and
 * sendStars build an invoice and pass it to enqueue, which saves stage 0 and then calls resume.
 * resume sends getPaymentForm at stage 0 or sendStarsForm at stage 1; handle then moves to the
 * next stage, schedules a backoff retry, or calls finish, which marks stage 2. Each stage change
 * is committed on a background queue before the next step runs on the UI thread. showStatus
 * reports progress or the outcome as a bulletin and removes the saved operation once the final
 * result has been shown.
 */
package org.telegram.ui.Stars;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BirthdayController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.LaunchActivity;

public final class BackgroundStarGiftSender {
    /**
     * Indexed directly by account number, so account must be below 50, the same bound resumeAll
     * loops over.
     */
    private static final BackgroundStarGiftSender[] instances = new BackgroundStarGiftSender[50];

    private final int account;
    /**
     * Server id plus user id; each callback compares it with the current owner so work started
     * under one login never acts for another.
     */
    private final String owner;
    private final SharedPreferences preferences;
    private BiFunction<TLObject, RequestDelegate, Integer> request;
    private Consumer<TLRPC.Updates> applyUpdates;
    private JSONObject operation;
    /**
     * Set when saved state cannot be parsed or a step throws; it keeps isPending true and stops
     * resume for the rest of this instance's life.
     */
    private boolean corrupt;
    /**
     * True while a commit or request is in flight; resume returns early while it is set, so only
     * one step runs at a time.
     */
    private boolean running;
    private boolean resultShown;
    /**
     * Request generation counter; a response is handled only if the number captured when it was
     * sent still matches.
     */
    private int attempt;
    /**
     * Elapsed-realtime deadline; resume does nothing before it.
     */
    private long retryAfter;
    private int retryCount;
    /**
     * Set when the last commit failed; resume then retries the commit before doing anything else.
     */
    private boolean persistFailed;
    /**
     * One shared Runnable, so cancelRunOnUIThread removes exactly the retry that was scheduled
     * earlier.
     */
    private final Runnable retry = this::resume;

    private BackgroundStarGiftSender(int account) {
        this.account = account;
        owner = owner(account);
        // The file name includes the account and an MD5 of the owner, so each login on an account
        // keeps its own saved operation.
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("background_star_gift_" + account + "_" + Utilities.MD5(owner), 0);
        request = (req, delegate) -> ConnectionsManager.getInstance(account).sendRequest(req, delegate, ConnectionsManager.RequestFlagFailOnServerErrors);
        // Applies the payment updates on the stage queue and invalidates cached gifts, the
        // recipient's profile gifts, transactions and balance; it reads peer from operation when
        // called, so operation must be set by then.
        applyUpdates = updates -> {
            Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates(updates, false));
            final StarsController c = StarsController.getInstance(account);
            c.invalidateStarGifts();
            c.invalidateProfileGifts(operation.optLong("peer"));
            c.invalidateTransactions(true);
            c.invalidateBalance();
        };
        try {
            // Any parse error or invalid field marks the instance corrupt instead of dropping the
            // saved operation.
            final String saved = preferences.getString("operation", null);
            if (saved != null) {
                operation = new JSONObject(saved);
                // stage: 0 = fetch payment form, 1 = send payment form, 2 = finished
                final int stage = operation.getInt("stage");
                // Stage 1 needs a nonzero form id because sendStarsForm is built from it, so a
                // saved {"stage":1,"form":0} is rejected, as is a negative price.
                if (stage < 0 || stage > 2 || operation.getLong("price") < 0 || stage == 1 && operation.getLong("form") == 0) {
                    throw new IllegalStateException("Invalid saved gift operation");
                }
            }
        } catch (Exception e) {
            corrupt = true;
            FileLog.e(e);
        }
    }

    private static String owner(int account) {
        return OwpengramServers.getServerIdForAccount(account) + ":" + UserConfig.getInstance(account).getClientUserId();
    }

    public static BackgroundStarGiftSender getInstance(int account) {
        final String owner = owner(account);
        final BackgroundStarGiftSender[] senders = instances;
        // A new instance is built when the slot is empty or the owner has changed, e.g. after
        // logging in as another user, so that user's preferences file is loaded.
        if (senders[account] == null || !senders[account].owner.equals(owner)) {
            senders[account] = new BackgroundStarGiftSender(account);
        }
        return senders[account];
    }

    public boolean isPending() {
        // A finished operation (stage 2) no longer counts as pending even before its result is
        // shown; a missing stage reads as 0 and counts as pending.
        return corrupt || running || operation != null && operation.optInt("stage") != 2;
    }

    public boolean send(TL_stars.StarGift gift, boolean hide, boolean upgrade, long dialogId, TLRPC.TL_textWithEntities text) {
        if (gift == null) {
            return false;
        }
        final TLRPC.TL_inputInvoiceStarGift invoice = new TLRPC.TL_inputInvoiceStarGift();
        invoice.peer = MessagesController.getInstance(account).getInputPeer(dialogId);
        invoice.gift_id = gift.id;
        invoice.hide_name = hide;
        invoice.include_upgrade = upgrade;
        // The message is attached only when it has text; flag bit 2 marks it as present in the
        // invoice.
        if (text != null && !TextUtils.isEmpty(text.text)) {
            invoice.flags |= 2;
            invoice.message = text;
        }
        try {
            // The expected price is the gift cost plus the upgrade cost when an upgrade is
            // included, e.g. 50 + 25 = 75, which handle compares with the form total; overflow
            // returns false, and transfer_stars 0 selects gift mode.
            return enqueue(invoice, dialogId, Math.addExact(gift.stars, upgrade ? gift.upgrade_stars : 0), 0);
        } catch (ArithmeticException e) {
            return false;
        }
    }

    public boolean sendStars(TL_stars.TL_starsGiftOption option, long dialogId) {
        // Only XTR-priced options with positive stars and amount are accepted.
        if (option == null || !"XTR".equals(option.currency) || option.stars <= 0 || option.amount <= 0) {
            return false;
        }
        final TLRPC.TL_inputStorePaymentStarsGift purpose = new TLRPC.TL_inputStorePaymentStarsGift();
        purpose.user_id = MessagesController.getInstance(account).getInputUser(dialogId);
        purpose.stars = option.stars;
        purpose.currency = option.currency;
        purpose.amount = option.amount;
        final TLRPC.TL_inputInvoiceStars invoice = new TLRPC.TL_inputInvoiceStars();
        invoice.purpose = purpose;
        // The expected price is option.amount, and a positive transfer_stars selects transfer
        // mode, which handle uses to pick the expected form type and showStatus uses for its
        // wording.
        return enqueue(invoice, dialogId, option.amount, option.stars);
    }

    private boolean enqueue(TLRPC.InputInvoice invoice, long dialogId, long price, long transferStars) {
        // Rejects the send if the account's login changed after this instance was created.
        if (!owner.equals(owner(account)) || price < 0) return false;
        // Only one operation at a time; the current status is shown instead.
        if (isPending()) {
            showStatus();
            return false;
        }
        try {
            final SerializedData data = new SerializedData();
            invoice.serializeToStream(data);
            operation = new JSONObject();
            operation.put("stage", 0);
            // The invoice is stored as hex of its TL serialization so resume can rebuild it after
            // a restart.
            operation.put("invoice", Utilities.bytesToHex(data.toByteArray()));
            data.cleanup();
            operation.put("peer", dialogId);
            operation.put("name", DialogObject.getName(account, dialogId));
            operation.put("price", price);
            operation.put("transfer_stars", transferStars);
            operation.put("form", 0L);
            // Clears the previous operation's result and backoff state and cancels any leftover
            // retry.
            resultShown = false;
            retryAfter = 0;
            retryCount = 0;
            AndroidUtilities.cancelRunOnUIThread(retry);
            // The network step starts only after stage 0 has been committed.
            persist(this::resume);
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            // Clearing operation keeps isPending false after a failed enqueue.
            operation = null;
            return false;
        }
    }

    /**
     * Takes the JSON string on the calling thread, commits it synchronously on the global queue,
     * and reports back on the UI thread; done runs only on success, otherwise persistFailed is set
     * and the status shown, and results for a changed owner are dropped.
     */
    private void persist(Runnable done) {
        running = true;
        final String value = operation.toString();
        Utilities.globalQueue.postRunnable(() -> {
            boolean committed = false;
            try {
                committed = preferences.edit().putString("operation", value).commit();
            } catch (RuntimeException e) {
                FileLog.e(e);
            }
            final boolean persisted = committed;
            AndroidUtilities.runOnUIThread(() -> {
                running = false;
                if (!owner.equals(owner(account))) return;
                persistFailed = !persisted;
                if (persisted) done.run();
                else showStatus();
            });
        });
    }

    public void resume() {
        if (!owner.equals(owner(account)) || running || corrupt || operation == null) return;
        // A stage that was not saved is committed first, so a restart cannot replay an older
        // stage.
        if (persistFailed) {
            persist(this::resume);
            return;
        }
        if (operation.optInt("stage") == 2) {
            showStatus();
            return;
        }
        // Backoff is still running; the scheduled retry calls resume again at the deadline.
        if (SystemClock.elapsedRealtime() < retryAfter) return;
        try {
            final SerializedData data = new SerializedData(Utilities.hexToBytes(operation.getString("invoice")));
            final TLRPC.InputInvoice invoice = TLRPC.InputInvoice.TLdeserialize(data, data.readInt32(true), true);
            data.cleanup();
            // The stored invoice must decode to a star-gift invoice or to a stars invoice whose
            // purpose is an XTR stars gift; anything else marks the operation corrupt.
            if (!(invoice instanceof TLRPC.TL_inputInvoiceStarGift) && !(invoice instanceof TLRPC.TL_inputInvoiceStars && ((TLRPC.TL_inputInvoiceStars) invoice).purpose instanceof TLRPC.TL_inputStorePaymentStarsGift && "XTR".equals(((TLRPC.TL_inputStorePaymentStarsGift) ((TLRPC.TL_inputInvoiceStars) invoice).purpose).currency))) {
                throw new IllegalStateException("Invalid stored gift invoice");
            }
            final boolean sendForm = operation.optInt("stage") == 1;
            final TLMethod method;
            if (sendForm) {
                final TL_stars.TL_payments_sendStarsForm form = new TL_stars.TL_payments_sendStarsForm();
                form.form_id = operation.getLong("form");
                form.invoice = invoice;
                method = form;
            } else {
                final TLRPC.TL_payments_getPaymentForm form = new TLRPC.TL_payments_getPaymentForm();
                form.invoice = invoice;
                method = form;
            }
            running = true;
            // The attempt number is captured so that late or stale responses can be told apart.
            final int attemptNumber = ++attempt;
            this.request.apply(method, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // The extra increment below makes a second delivery of the same response fail this
                // check.
                if (!running || attemptNumber != attempt || !owner.equals(owner(account))) return;
                running = false;
                ++attempt;
                handle(sendForm, response, error);
            }));
        } catch (Exception e) {
            running = false;
            corrupt = true;
            FileLog.e(e);
            showStatus();
        }
    }

    private void handle(boolean sendForm, TLObject response, TLRPC.TL_error error) {
        try {
            final boolean transfer = operation.optLong("transfer_stars") > 0;
            // The form type must match the mode: transfer expects paymentFormStars and gift
            // expects paymentFormStarGift; any other response falls through to the error and retry
            // branches.
            if (!sendForm && (transfer && response instanceof TLRPC.TL_payments_paymentFormStars || !transfer && response instanceof TLRPC.TL_payments_paymentFormStarGift)) {
                final TLRPC.PaymentForm form = (TLRPC.PaymentForm) response;
                if (form.invoice == null || !"XTR".equals(form.invoice.currency) || form.form_id == 0) {
                    finish(false, "STARS_PRICE_CHANGED");
                    return;
                }
                long price = 0;
                // Sums the labeled prices with an overflow check, e.g. 50 and 25 give 75, which
                // must equal the saved price or the operation ends with STARS_PRICE_CHANGED and
                // nothing is paid.
                for (final TLRPC.TL_labeledPrice priceItem : form.invoice.prices) {
                    if (priceItem.amount < 0) {
                        throw new IllegalStateException("Invalid gift price");
                    }
                    price = Math.addExact(price, priceItem.amount);
                }
                if (price != operation.getLong("price")) {
                    finish(false, "STARS_PRICE_CHANGED");
                    return;
                }
                // Stage 1 and the form id are committed before sendStarsForm is sent.
                operation.put("form", form.form_id);
                operation.put("stage", 1);
                persist(this::resume);
            } else if (sendForm && response instanceof TLRPC.TL_payments_paymentResult) {
                applyUpdates.accept(((TLRPC.TL_payments_paymentResult) response).updates);
                final long peer = operation.optLong("peer");
                // Sets the show-gift flags for this peer, both plain and keyed by the current
                // year, and clears this year's birthday hint if the peer has a birthday entry.
                final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                final SharedPreferences.Editor editor = MessagesController.getInstance(account).getMainSettings().edit()
                    .putBoolean("show_gift_for_" + peer, true)
                    .putBoolean(year + "show_gift_for_" + peer, true);
                if (BirthdayController.getInstance(account).contains(peer)) {
                    editor.putBoolean(year + "bdayhint_" + peer, false);
                }
                editor.apply();
                finish(true, "");
            } else if (error != null && error.code >= 0 && error.code < 500 && error.code != 420 && !"PAYMENT_IN_PROGRESS".equals(error.text)) {
                finish(false, error.text);
            } else {
                // exponential backoff capped at 5 minutes, or longer if the server asks for a flood wait
                long delay = Math.min(300000, 30000L << Math.min(retryCount++, 4));
                if (error != null && error.text != null && error.text.startsWith("FLOOD_WAIT_")) {
                    try {
                        // Skips the 11-character FLOOD_WAIT_ prefix, so FLOOD_WAIT_90 waits at
                        // least 90000 ms.
                        final long wait = Long.parseLong(error.text.substring(11));
                        delay = Math.max(delay, wait * 1000L);
                    } catch (NumberFormatException ignored) {}
                }
                retryAfter = SystemClock.elapsedRealtime() + delay;
                AndroidUtilities.cancelRunOnUIThread(retry);
                // Cancelling first leaves at most one scheduled retry.
                AndroidUtilities.runOnUIThread(retry, delay);
                showStatus();
            }
        } catch (Exception e) {
            FileLog.e(e);
            // Any unexpected exception leaves the operation corrupt rather than retrying it.
            corrupt = true;
            showStatus();
        }
    }

    /**
     * Records stage 2 with the outcome and error code, commits it, then shows the result.
     */
    private void finish(boolean ok, String error) throws JSONException {
        AndroidUtilities.cancelRunOnUIThread(retry);
        operation.put("stage", 2);
        operation.put("ok", ok);
        operation.put("error", error);
        persist(this::showStatus);
    }

    public void showStatus() {
        // Shows nothing while the app is paused or locked or the owner has changed; the next
        // resume or status call tries again.
        if ((operation == null && !corrupt) || ApplicationLoader.mainInterfacePaused || SharedConfig.appLocked || SharedConfig.isWaitingForPasscodeEnter || !owner.equals(owner(account))) return;
        final BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (!BulletinFactory.canShowBulletin(fragment)) return;
        // A result counts as final only once stage 2 has been committed; while a commit has
        // failed, the check-status text is shown instead.
        final boolean done = operation != null && operation.optInt("stage") == 2 && !persistFailed;
        // The final result is shown only once.
        if (done && resultShown) return;
        final boolean ok = done && operation.optBoolean("ok");
        final String name = operation == null ? "" : operation.optString("name");
        final String text = corrupt || persistFailed ? LocaleController.getString(R.string.GiftSendCheckStatus) :
                (!done ? (operation.optLong("transfer_stars") > 0 ? LocaleController.formatString(R.string.StarsTransferInBackground, name, operation.optLong("transfer_stars")) : LocaleController.formatString(R.string.GiftSendInBackground, name)) :
                (ok ? (operation.optLong("transfer_stars") > 0 ? LocaleController.formatString(R.string.StarsTransferBackgroundSuccess, name, operation.optLong("transfer_stars")) : LocaleController.formatString(R.string.GiftSendBackgroundSuccess, name)) :
                LocaleController.formatString(switch (operation.optString("error")) {
                    case "BALANCE_TOO_LOW" -> R.string.GiftSendBalanceTooLow;
                    case "STARS_PRICE_CHANGED" -> R.string.GiftSendPriceChanged;
                    default -> R.string.GiftSendBackgroundFailed;
                }, name)));
        // Finished or corrupt operations offer the stars history; running ones offer a manual
        // resume.
        final Runnable action = done || corrupt ? this::openHistory : this::resume;
        BulletinFactory.global().createSimpleBulletin(ok ? R.raw.contact_check : R.raw.stars_topup, text, LocaleController.getString(done || corrupt ? R.string.GiftSendHistory : R.string.GiftSendCheck), action).setDuration(5000).show();
        if (done) {
            resultShown = true;
            // Only the saved copy is removed; the in-memory stage 2 operation stays, isPending is
            // false, and the next enqueue replaces it.
            preferences.edit().remove("operation").apply();
        }
    }

    private void openHistory() {
        final BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        // Does nothing without a visible fragment or after an owner change.
        if (fragment == null || !owner.equals(owner(account))) {
            return;
        }
        final StarsIntroActivity activity = new StarsIntroActivity(account);
        activity.setAccountNavigationScope(account);
        fragment.presentFragment(activity);
    }

    public static void resumeAll() {
        // Resumes every activated account among the 50 slots, e.g. at app start.
        for (int account = 0; account < 50; ++account) {
            if (UserConfig.getInstance(account).isClientActivated()) {
                getInstance(account).resume();
            }
        }
    }
}
