package org.telegram.stubserver;

import static org.junit.Assert.*;

import org.junit.Test;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

/** The server's star ledger prices gifts in payment forms and pays nothing without a balance. */
public class StarsLedgerTest {
    private static final long SENDER = 1001, RECIPIENT = 1002;
    private final StarsLedger ledger = new StarsLedger(id -> id == SENDER || id == RECIPIENT);

    /** Sends the request and reads the answer back as the client and the server do on the wire. */
    private TLObject ask(long user, TLMethod request) {
        SerializedData out = new SerializedData();
        request.serializeToStream(out);
        SerializedData in = new SerializedData(out.toByteArray());
        TLObject answer = ledger.answer(user, TLRPC.readRequest(in, in.readInt32(true), true));
        SerializedData back = new SerializedData();
        answer.serializeToStream(back);
        SerializedData reply = new SerializedData(back.toByteArray());
        int constructor = reply.readInt32(true);
        return constructor == TLRPC.TL_error.constructor ? TLRPC.TL_error.TLdeserialize(reply, constructor, true) : request.deserializeResponse(reply, constructor, true);
    }

    private TLRPC.TL_inputInvoiceStarGift invoice(TL_stars.StarGift gift) {
        TLRPC.TL_inputInvoiceStarGift invoice = new TLRPC.TL_inputInvoiceStarGift();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = RECIPIENT;
        invoice.peer = peer;
        invoice.gift_id = gift.id;
        invoice.include_upgrade = true;
        return invoice;
    }

    private TL_stars.StarGift upgradableGift() {
        TL_stars.TL_payments_starGifts catalog = (TL_stars.TL_payments_starGifts) ask(SENDER, new TL_stars.TL_payments_getStarGifts());
        return catalog.gifts.stream().filter(g -> g.upgrade_stars > 0).findFirst().orElseThrow();
    }

    private TLObject pay(TLRPC.InputInvoice invoice, long formId) {
        TL_stars.TL_payments_sendStarsForm send = new TL_stars.TL_payments_sendStarsForm();
        send.form_id = formId;
        send.invoice = invoice;
        return ask(SENDER, send);
    }

    @Test
    public void giftWithoutBalanceIsRefusedAtItsPrice() {
        TL_stars.StarGift gift = upgradableGift();
        TLRPC.TL_payments_getPaymentForm get = new TLRPC.TL_payments_getPaymentForm();
        get.invoice = invoice(gift);
        TLObject answer = ask(SENDER, get);
        assertTrue(answer instanceof TLRPC.TL_payments_paymentFormStarGift);
        TLRPC.PaymentForm form = (TLRPC.PaymentForm) answer;
        assertEquals("XTR", form.invoice.currency);
        assertNotEquals(0, form.form_id);
        assertEquals(2, form.invoice.prices.size());
        assertEquals(gift.stars, form.invoice.prices.get(0).amount);
        assertEquals(gift.upgrade_stars, form.invoice.prices.get(1).amount);

        TLObject paid = pay(get.invoice, form.form_id);
        assertTrue(paid instanceof TLRPC.TL_error);
        assertEquals("BALANCE_TOO_LOW", ((TLRPC.TL_error) paid).text);
        assertEquals(0, ledger.balance(SENDER));
        TL_stars.TL_payments_getSavedStarGifts saved = new TL_stars.TL_payments_getSavedStarGifts();
        saved.peer = get.invoice.peer;
        assertTrue(((TL_stars.TL_payments_savedStarGifts) ask(SENDER, saved)).gifts.isEmpty());
    }

    @Test
    public void creditedGiftIsPaidOnceAndReceived() {
        TL_stars.StarGift gift = upgradableGift();
        long price = gift.stars + gift.upgrade_stars;
        ledger.credit(SENDER, price + 7);
        TLRPC.TL_payments_getPaymentForm get = new TLRPC.TL_payments_getPaymentForm();
        get.invoice = invoice(gift);
        long formId = ((TLRPC.PaymentForm) ask(SENDER, get)).form_id;
        assertTrue(pay(get.invoice, formId) instanceof TLRPC.TL_payments_paymentResult);
        // A resend after a lost reply pays nothing more.
        assertTrue(pay(get.invoice, formId) instanceof TLRPC.TL_payments_paymentResult);
        TL_stars.TL_payments_getStarsStatus status = new TL_stars.TL_payments_getStarsStatus();
        status.peer = new TLRPC.TL_inputPeerSelf();
        TL_stars.TL_payments_starsStatus own = (TL_stars.TL_payments_starsStatus) ask(SENDER, status);
        assertEquals(7, own.balance);
        assertEquals(1, own.history.size());
        assertEquals(-price, own.history.get(0).amount);
        TL_stars.TL_payments_getSavedStarGifts saved = new TL_stars.TL_payments_getSavedStarGifts();
        saved.peer = new TLRPC.TL_inputPeerSelf();
        TL_stars.TL_payments_savedStarGifts gifts = (TL_stars.TL_payments_savedStarGifts) ask(RECIPIENT, saved);
        assertEquals(1, gifts.gifts.size());
        assertEquals(SENDER, gifts.gifts.get(0).from_id);
    }
}
