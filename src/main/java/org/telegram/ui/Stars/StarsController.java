package org.telegram.ui.Stars;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

/**
 * One account's stars state as the server reports it: the balance with its transaction history,
 * and the catalog of gifts that can be sent. Everything is
 * loaded on demand, kept until invalidated, and dropped when another user signs in on the slot.
 * Callbacks arrive on the UI thread and are announced through NotificationCenter.
 */
public class StarsController {
    private static final StarsController[] instances = new StarsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private long owner;
    private long balance = -1;
    private ArrayList<TL_stars.TL_starsTransaction> transactions;
    private String balanceError;
    private boolean balanceLoading;
    /** Bumped by each invalidation, so a reply to a request sent before it is not trusted. */
    private int balanceGeneration;
    private ArrayList<TL_stars.StarGift> gifts;
    private boolean giftsLoading;
    private int giftsGeneration;

    public static synchronized StarsController getInstance(int account) {
        if (instances[account] == null) instances[account] = new StarsController(account);
        return instances[account];
    }

    private StarsController(int account) {
        this.account = account;
    }

    /** Forgets everything when the slot now belongs to another user. */
    private void checkOwner() {
        long user = UserConfig.getInstance(account).getClientUserId();
        if (user == owner) return;
        owner = user;
        balance = -1;
        transactions = null;
        balanceError = null;
        gifts = null;
        balanceGeneration++;
        giftsGeneration++;
    }

    /** The balance in stars, or -1 until it has loaded. */
    public long getBalance() {
        checkOwner();
        return balance;
    }

    /** The balance history, newest first, or null until loaded. */
    public ArrayList<TL_stars.TL_starsTransaction> getTransactions() {
        checkOwner();
        return transactions;
    }

    /** The server's error text of the last failed balance load, or null. */
    public String getBalanceError() {
        checkOwner();
        return balanceError;
    }

    /** Asks the server for the balance and history unless that is already under way. */
    public void loadBalance() {
        checkOwner();
        if (balanceLoading || !UserConfig.getInstance(account).isClientActivated()) return;
        balanceLoading = true;
        final long user = owner;
        final int generation = balanceGeneration;
        TL_stars.TL_payments_getStarsStatus req = new TL_stars.TL_payments_getStarsStatus();
        req.peer = new TLRPC.TL_inputPeerSelf();
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            balanceLoading = false;
            checkOwner();
            if (user != owner || generation != balanceGeneration) {
                loadBalance();
                return;
            }
            if (response instanceof TL_stars.TL_payments_starsStatus) {
                TL_stars.TL_payments_starsStatus status = (TL_stars.TL_payments_starsStatus) response;
                MessagesController.getInstance(account).putUsers(status.users, false);
                balance = status.balance;
                transactions = status.history;
                balanceError = null;
            } else {
                balanceError = error != null ? error.text : null;
            }
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.starBalanceUpdated);
        }));
    }

    public void invalidateBalance() {
        checkOwner();
        balanceGeneration++;
        loadBalance();
    }

    /** Drops the history; load asks the server again right away. */
    public void invalidateTransactions(boolean load) {
        checkOwner();
        transactions = null;
        balanceGeneration++;
        if (load) loadBalance();
    }

    /** The gift catalog, or null while it loads (starGiftsLoaded follows). */
    public ArrayList<TL_stars.StarGift> getStarGifts() {
        checkOwner();
        if (gifts == null) loadStarGifts();
        return gifts;
    }

    private void loadStarGifts() {
        if (giftsLoading || !UserConfig.getInstance(account).isClientActivated()) return;
        giftsLoading = true;
        final long user = owner;
        final int generation = giftsGeneration;
        ConnectionsManager.getInstance(account).sendRequest(new TL_stars.TL_payments_getStarGifts(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            giftsLoading = false;
            checkOwner();
            if (user != owner || generation != giftsGeneration) {
                loadStarGifts();
                return;
            }
            if (response instanceof TL_stars.TL_payments_starGifts) {
                gifts = ((TL_stars.TL_payments_starGifts) response).gifts;
                NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.starGiftsLoaded);
            }
        }));
    }

    /** Drops the catalog, and loads it again if it had been loaded. */
    public void invalidateStarGifts() {
        checkOwner();
        boolean loaded = gifts != null;
        gifts = null;
        giftsGeneration++;
        if (loaded) loadStarGifts();
    }

    /** After a gift to this profile; no screen here lists the gifts a profile received, so none are kept to drop. */
    public void invalidateProfileGifts(long dialogId) {
    }
}
