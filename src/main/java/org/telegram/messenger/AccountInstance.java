/*
 * Keeps one lazily created object per account slot, indexed by slot number, and passes that number
 * on, so callers reach the slot's MessagesController through it.
 */
package org.telegram.messenger;

/** One account slot's entry point: hands out the per-account controllers of that slot. */
public class AccountInstance {
    private static final AccountInstance[] instances = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    private AccountInstance(int account) {
        currentAccount = account;
    }

    /**
     * The first read skips the lock once a slot is filled; the second, under the class lock, stops
     * two threads from both creating one for an empty slot.
     */
    public static AccountInstance getInstance(int account) {
        AccountInstance instance = instances[account];
        if (instance == null) {
            synchronized (AccountInstance.class) {
                instance = instances[account];
                if (instance == null) instances[account] = instance = new AccountInstance(account);
            }
        }
        return instance;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }
}
