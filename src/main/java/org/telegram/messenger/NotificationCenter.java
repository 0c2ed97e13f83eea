/*
 * Dispatches integer-identified events to registered delegates, with one center per account index
 * plus one global center, each created lazily under a class-wide lock. Event ids come from a
 * static counter in declaration order. Observers are kept per id in a SparseArray guarded by
 * locking on that array. A post made off the main thread is rerouted to it, and delivery walks a
 * copy of the list, rechecking each observer just before the call.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Event bus: one instance per account plus a global one. Observers register for an event id and
 * receive every notification posted with that id on the main thread.
 */
public class NotificationCenter {
    /**
     * Each constant below takes the next value in declaration order, starting at 1: appDidLogout
     * is 1, audioDidSent 2, and so on. Inserting a constant renumbers every one after it.
     */
    private static int totalEvents = 1;

    public static final int appDidLogout = totalEvents++;
    public static final int audioDidSent = totalEvents++;
    public static final int blockedUsersDidLoad = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int contactsDidLoad = totalEvents++;
    public static final int currentUserPremiumStatusChanged = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int didReceiveNewMessages = totalEvents++;
    public static final int didSetNewTheme = totalEvents++;
    public static final int didSetNewWallpapper = totalEvents++;
    public static final int didUpdateConnectionState = totalEvents++;
    /** Args: dialog id, message id, the message's MessageReactions. */
    public static final int didUpdateReactions = totalEvents++;
    public static final int emojiLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    public static final int fileLoaded = totalEvents++;
    public static final int fileNewChunkAvailable = totalEvents++;
    public static final int filePreparingFailed = totalEvents++;
    public static final int httpFileDidFailedLoad = totalEvents++;
    public static final int httpFileDidLoad = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int messagePlayingDidReset = totalEvents++;
    public static final int messagePlayingDidStart = totalEvents++;
    public static final int messagePlayingPlayStateChanged = totalEvents++;
    public static final int messagePlayingProgressDidChanged = totalEvents++;
    public static final int messageReceivedByServer = totalEvents++;
    public static final int messageTranslated = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int premiumStatusChangedGlobal = totalEvents++;
    public static final int proxySettingsChanged = totalEvents++;
    public static final int recordProgressChanged = totalEvents++;
    public static final int recordStartError = totalEvents++;
    public static final int recordStarted = totalEvents++;
    public static final int recordStopped = totalEvents++;
    public static final int speechPlaybackDidStart = totalEvents++;
    /** A StarsController's balance or transactions changed or failed to load. */
    public static final int starBalanceUpdated = totalEvents++;
    public static final int starGiftsLoaded = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int userIsPremiumBlockedUpadted = totalEvents++;

    /**
     * Indexed by account and filled lazily by getInstance; an index outside 0 to MAX_ACCOUNT_COUNT
     * - 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final NotificationCenter[] instances = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static volatile NotificationCenter globalInstance;

    /**
     * Passed as the account argument to every observer call, so one delegate registered on several
     * centers can tell them apart.
     */
    private final int currentAccount;
    /**
     * Maps an event id to its observers in registration order; every read and write synchronizes
     * on this object.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    /**
     * Checks without the lock first, then re-checks inside it, so two threads racing on a new
     * account still end up sharing one instance.
     */
    public static NotificationCenter getInstance(int account) {
        NotificationCenter instance = instances[account];
        if (instance == null) {
            synchronized (NotificationCenter.class) {
                instance = instances[account];
                if (instance == null) instances[account] = instance = new NotificationCenter(account);
            }
        }
        return instance;
    }

    /** The instance for events that belong to no account; its observers get MAX_ACCOUNT_COUNT as account. */
    public static NotificationCenter getGlobalInstance() {
        NotificationCenter instance = globalInstance;
        if (instance == null) {
            synchronized (NotificationCenter.class) {
                instance = globalInstance;
                if (instance == null) globalInstance = instance = new NotificationCenter(UserConfig.MAX_ACCOUNT_COUNT);
            }
        }
        return instance;
    }

    /**
     * An observer already in the list is not added again, so it gets each event once per id. The
     * list for an id is made on first use and kept even after it empties.
     */
    public void addObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) observers.put(id, list = new ArrayList<>());
            if (!list.contains(observer)) list.add(observer);
        }
    }

    /**
     * Removing an observer that was never added, or from an id that has no list, does nothing.
     */
    public void removeObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) list.remove(observer);
        }
    }

    /** Delivers at once when called on the main thread, otherwise posts the delivery to it. */
    public void postNotificationName(int id, Object... args) {
        // On the main thread, observers run before this returns. From any other thread the call
        // returns at once and delivery happens later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            AndroidUtilities.runOnUIThread(() -> deliver(id, args));
        }
    }

    /**
     * Observers are called outside the lock, so one may add or remove observers, or post further
     * events, from its callback without deadlocking. An observer added during a delivery does not
     * receive that event, since it is not in the snapshot.
     */
    private void deliver(int id, Object[] args) {
        ArrayList<NotificationCenterDelegate> snapshot;
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            // A missing or empty list means nobody listens, so nothing is copied.
            if (list == null || list.isEmpty()) return;
            snapshot = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate observer : snapshot) {
            // An observer removed by an earlier one during this delivery is skipped.
            synchronized (observers) {
                ArrayList<NotificationCenterDelegate> list = observers.get(id);
                if (list == null || !list.contains(observer)) continue;
            }
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}
