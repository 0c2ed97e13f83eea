// Stand-in for the messaging server's star payments: balances, the gift catalog, payment forms and gifts received.
package org.telegram.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongPredicate;

import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

/**
 * The star ledger of the stand-in messaging server. It lists its own gift catalog, prices a gift or
 * a stars transfer in a payment form, and pays a form from the payer's balance: the payer is
 * debited, a transfer credits the recipient, a gift joins the recipient's received gifts, and both
 * sides get a history entry. Balances start empty and nothing here adds stars, so every payment is
 * refused with BALANCE_TOO_LOW until test code calls {@link #credit}. A form can be paid once;
 * sending it again answers the same result, as after a lost reply.
 */
public final class StarsLedger {
    private static final String CURRENCY = "XTR";

    /** A priced invoice waiting to be paid by its payer. */
    private static final class Form {
        final long payer, recipient, price, transfer;
        final byte[] invoice;
        final TL_stars.StarGift gift;
        final TLRPC.TL_textWithEntities message;
        final boolean hideName;
        TLObject result;

        Form(long payer, long recipient, long price, long transfer, byte[] invoice, TL_stars.StarGift gift, TLRPC.TL_textWithEntities message, boolean hideName) {
            this.payer = payer;
            this.recipient = recipient;
            this.price = price;
            this.transfer = transfer;
            this.invoice = invoice;
            this.gift = gift;
            this.message = message;
            this.hideName = hideName;
        }
    }

    private final LongPredicate knownUser;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, TL_stars.TL_starGift> catalog = new LinkedHashMap<>();
    private final Map<Long, Long> balances = new HashMap<>();
    private final Map<Long, Form> forms = new HashMap<>();
    private final Map<Long, ArrayList<TL_stars.TL_starsTransaction>> history = new HashMap<>();
    private final Map<Long, ArrayList<TL_stars.TL_savedStarGift>> received = new HashMap<>();

    /** Any positive user id counts as a user. */
    public StarsLedger() {
        this(id -> id > 0);
    }

    /** knownUser tells which user ids exist on the server. */
    public StarsLedger(LongPredicate knownUser) {
        this.knownUser = knownUser;
        gift(1, 15, 0);
        gift(2, 25, 25);
        gift(3, 50, 0);
        gift(4, 100, 50);
    }

    private void gift(long id, long stars, long upgradeStars) {
        TL_stars.TL_starGift gift = new TL_stars.TL_starGift();
        gift.id = id;
        gift.stars = stars;
        gift.upgrade_stars = upgradeStars;
        catalog.put(id, gift);
    }

    /** Adds stars to a balance; only test code does this, there is no top-up. */
    public synchronized void credit(long userId, long stars) {
        balances.merge(userId, stars, Long::sum);
    }

    private synchronized long balance(long userId) {
        return balances.getOrDefault(userId, 0L);
    }

    /** Whether the request is one {@link #answer} takes. */
    public static boolean handles(TLObject request) {
        return request instanceof TLRPC.TL_payments_getPaymentForm || request instanceof TL_stars.TL_payments_sendStarsForm
                || request instanceof TL_stars.TL_payments_getStarsStatus || request instanceof TL_stars.TL_payments_getStarGifts
                || request instanceof TL_stars.TL_payments_getSavedStarGifts;
    }

    /** The answer to a request of a signed-in user, or null when the request is not about stars. */
    public synchronized TLObject answer(long userId, TLObject request) {
        if (request instanceof TLRPC.TL_payments_getPaymentForm) return paymentForm(userId, ((TLRPC.TL_payments_getPaymentForm) request).invoice);
        if (request instanceof TL_stars.TL_payments_sendStarsForm) return sendForm(userId, (TL_stars.TL_payments_sendStarsForm) request);
        if (request instanceof TL_stars.TL_payments_getStarsStatus) {
            if (!(((TL_stars.TL_payments_getStarsStatus) request).peer instanceof TLRPC.TL_inputPeerSelf)) return error("PEER_ID_INVALID");
            TL_stars.TL_payments_starsStatus status = new TL_stars.TL_payments_starsStatus();
            status.balance = balance(userId);
            status.history.addAll(history.getOrDefault(userId, new ArrayList<>()));
            return status;
        }
        if (request instanceof TL_stars.TL_payments_getStarGifts) {
            TL_stars.TL_payments_starGifts gifts = new TL_stars.TL_payments_starGifts();
            // The request's hash is never consulted, so the whole catalog comes back on every
            // call, never the not-modified answer that the API defines for a matching hash.
            gifts.gifts.addAll(catalog.values());
            return gifts;
        }
        if (request instanceof TL_stars.TL_payments_getSavedStarGifts) {
            long owner = user(userId, ((TL_stars.TL_payments_getSavedStarGifts) request).peer);
            if (owner == 0) return error("PEER_ID_INVALID");
            TL_stars.TL_payments_savedStarGifts answer = new TL_stars.TL_payments_savedStarGifts();
            for (TL_stars.TL_savedStarGift saved : received.getOrDefault(owner, new ArrayList<>())) {
                // A hidden sender stays hidden from everyone but the recipient.
                TL_stars.TL_savedStarGift copy = new TL_stars.TL_savedStarGift();
                copy.name_hidden = saved.name_hidden;
                copy.from_id = saved.name_hidden && owner != userId ? 0 : saved.from_id;
                copy.date = saved.date;
                copy.gift = saved.gift;
                copy.message = saved.message;
                answer.gifts.add(copy);
            }
            return answer;
        }
        return null;
    }

    private TLObject paymentForm(long userId, TLRPC.InputInvoice invoice) {
        TLRPC.TL_invoice priced = new TLRPC.TL_invoice();
        priced.currency = CURRENCY;
        TLRPC.PaymentForm form;
        long recipient, price, transfer = 0;
        TL_stars.StarGift gift = null;
        if (invoice instanceof TLRPC.TL_inputInvoiceStarGift) {
            gift = catalog.get(invoice.gift_id);
            if (gift == null) return error("STARGIFT_INVALID");
            recipient = user(userId, invoice.peer);
            if (recipient == 0) return error("PEER_ID_INVALID");
            if (invoice.include_upgrade && gift.upgrade_stars <= 0) return error("STARGIFT_UPGRADE_UNAVAILABLE");
            priced.prices.add(price("Gift", gift.stars));
            if (invoice.include_upgrade) priced.prices.add(price("Upgrade", gift.upgrade_stars));
            price = gift.stars + (invoice.include_upgrade ? gift.upgrade_stars : 0);
            form = new TLRPC.TL_payments_paymentFormStarGift();
        } else if (invoice instanceof TLRPC.TL_inputInvoiceStars && invoice.purpose instanceof TLRPC.TL_inputStorePaymentStarsGift) {
            TLRPC.InputStorePaymentPurpose purpose = invoice.purpose;
            if (!CURRENCY.equals(purpose.currency) || purpose.stars <= 0 || purpose.amount <= 0) return error("INVOICE_INVALID");
            recipient = purpose.user_id instanceof TLRPC.TL_inputUser && knownUser.test(purpose.user_id.user_id) ? purpose.user_id.user_id : 0;
            if (recipient == 0 || recipient == userId) return error("USER_ID_INVALID");
            priced.prices.add(price("Stars", purpose.amount));
            price = purpose.amount;
            transfer = purpose.stars;
            TLRPC.TL_payments_paymentFormStars stars = new TLRPC.TL_payments_paymentFormStars();
            stars.title = "Stars";
            stars.description = purpose.stars + " stars";
            form = stars;
        } else {
            return error("INVOICE_INVALID");
        }
        long id;
        do {
            id = random.nextLong() & Long.MAX_VALUE;
        } while (id == 0 || forms.containsKey(id));
        forms.put(id, new Form(userId, recipient, price, transfer, bytes(invoice), gift, invoice.message, invoice.hide_name));
        form.form_id = id;
        form.invoice = priced;
        return form;
    }

    private TLObject sendForm(long userId, TL_stars.TL_payments_sendStarsForm request) {
        Form form = forms.get(request.form_id);
        if (form == null || form.payer != userId || request.invoice == null || !Arrays.equals(form.invoice, bytes(request.invoice))) return error("FORM_ID_INVALID");
        if (form.result != null) return form.result;
        long balance = balance(userId);
        if (balance < form.price) return error("BALANCE_TOO_LOW");
        int date = (int) (System.currentTimeMillis() / 1000);
        balances.put(userId, balance - form.price);
        history(userId, -form.price, form.recipient, form.gift != null, date);
        if (form.gift != null) {
            TL_stars.TL_savedStarGift saved = new TL_stars.TL_savedStarGift();
            saved.name_hidden = form.hideName;
            saved.from_id = userId;
            saved.date = date;
            saved.gift = form.gift;
            saved.message = form.message;
            received.computeIfAbsent(form.recipient, key -> new ArrayList<>()).add(0, saved);
        } else {
            credit(form.recipient, form.transfer);
            history(form.recipient, form.transfer, userId, false, date);
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = date;
        TLRPC.TL_payments_paymentResult result = new TLRPC.TL_payments_paymentResult();
        result.updates = updates;
        form.result = result;
        return result;
    }

    /** Adds a history entry, newest first. */
    private void history(long userId, long amount, long peer, boolean gift, int date) {
        TL_stars.TL_starsTransaction transaction = new TL_stars.TL_starsTransaction();
        transaction.id = Long.toHexString(random.nextLong());
        transaction.amount = amount;
        transaction.date = date;
        transaction.gift = gift;
        TLRPC.TL_peerUser other = new TLRPC.TL_peerUser();
        other.user_id = peer;
        transaction.peer = other;
        history.computeIfAbsent(userId, key -> new ArrayList<>()).add(0, transaction);
    }

    /** The user a peer names for this caller, or 0. */
    private long user(long userId, TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) return userId;
        if (peer instanceof TLRPC.TL_inputPeerUser && knownUser.test(peer.user_id)) return peer.user_id;
        return 0;
    }

    private static TLRPC.TL_labeledPrice price(String label, long amount) {
        TLRPC.TL_labeledPrice price = new TLRPC.TL_labeledPrice();
        price.label = label;
        price.amount = amount;
        return price;
    }

    private static byte[] bytes(TLObject object) {
        SerializedData data = new SerializedData();
        object.serializeToStream(data);
        byte[] bytes = data.toByteArray();
        data.cleanup();
        return bytes;
    }

    private static TLRPC.TL_error error(String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = 400;
        error.text = text;
        return error;
    }
}
