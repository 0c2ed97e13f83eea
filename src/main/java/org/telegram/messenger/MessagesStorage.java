package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's local store of users and chats, kept in memory; writes run on the account's storage
 * queue unless the caller asks for them at once.
 */
public class MessagesStorage {
    private static final MessagesStorage[] instances = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final DispatchQueue storageQueue;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    private MessagesStorage(int account) {
        storageQueue = new DispatchQueue("storageQueue_" + account);
    }

    public static MessagesStorage getInstance(int account) {
        MessagesStorage instance = instances[account];
        if (instance == null) {
            synchronized (MessagesStorage.class) {
                instance = instances[account];
                if (instance == null) {
                    instances[account] = instance = new MessagesStorage(account);
                }
            }
        }
        return instance;
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /** Drops everything stored for the account; isLogin marks a reset for a new sign-in. */
    public void cleanup(boolean isLogin) {
        storageQueue.postRunnable(() -> {
            users.clear();
            chats.clear();
        });
    }

    /**
     * Stores the users and chats (either list may be null). withTransaction changes nothing for the
     * in-memory store; with useQueue false the write happens at once on the calling thread.
     */
    public void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        if (users != null && users.isEmpty() && chats != null && chats.isEmpty()) return;
        ArrayList<TLRPC.User> userCopy = users == null ? null : new ArrayList<>(users);
        ArrayList<TLRPC.Chat> chatCopy = chats == null ? null : new ArrayList<>(chats);
        Runnable write = () -> {
            if (userCopy != null) for (TLRPC.User user : userCopy) if (user != null) this.users.put(user.id, user);
            if (chatCopy != null) for (TLRPC.Chat chat : chatCopy) if (chat != null) this.chats.put(chat.id, chat);
        };
        if (useQueue) {
            storageQueue.postRunnable(write);
        } else {
            write.run();
        }
    }

    public TLRPC.User getUser(long id) {
        return users.get(id);
    }
}
