package org.telegram.messenger;

import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's local store of users and chats, kept in memory, and its message tables in SQLite;
 * writes run on the account's storage queue unless the caller asks for them at once.
 */
public class MessagesStorage {
    private static final MessagesStorage[] instances = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private final DispatchQueue storageQueue;
    private SQLiteDatabase database;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    private MessagesStorage(int account) {
        this.account = account;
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

    /** The account's message tables: stored messages and the unread ones that notifications show. */
    public synchronized SQLiteDatabase getDatabase() throws SQLiteException {
        if (database == null) {
            database = new SQLiteDatabase(new File(ApplicationLoader.getFilesDirFixed(), "messages_" + account + ".db").getPath());
            execute("CREATE TABLE IF NOT EXISTS messages_v2(uid INTEGER, mid INTEGER, date INTEGER, PRIMARY KEY (uid, mid))");
            execute("CREATE TABLE IF NOT EXISTS unread_push_messages(uid INTEGER, mid INTEGER, random INTEGER, date INTEGER, PRIMARY KEY (uid, mid))");
        }
        return database;
    }

    private void execute(String sql) throws SQLiteException {
        SQLitePreparedStatement state = database.executeFast(sql);
        state.step();
        state.dispose();
    }

    /** Remembers an unread message that a notification shows, until it is read or the account is reset. */
    public void putPushMessage(long dialogId, int messageId, long randomId, int date) {
        storageQueue.postRunnable(() -> {
            try {
                SQLitePreparedStatement state = getDatabase().executeFast("REPLACE INTO unread_push_messages VALUES(?, ?, ?, ?)");
                state.bindLong(1, dialogId);
                state.bindInteger(2, messageId);
                state.bindLong(3, randomId);
                state.bindInteger(4, date);
                state.step();
                state.dispose();
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /** The highest message id the account has received: where the next difference starts. */
    public int getLastPtsValue() {
        return MessagesController.getInstance(account).getMainSettings().getInt("last_pts", 0);
    }

    public void setLastPtsValue(int value) {
        if (value > getLastPtsValue()) MessagesController.getInstance(account).getMainSettings().edit().putInt("last_pts", value).apply();
    }

    /** The highest read incoming (or, with outbox, outgoing) message id of the dialog. */
    public int getDialogReadMax(boolean outbox, long dialogId) {
        TLRPC.Dialog dialog = MessagesController.getInstance(account).dialogs_dict.get(dialogId);
        return dialog == null ? 0 : outbox ? dialog.read_outbox_max_id : dialog.read_inbox_max_id;
    }

    /** Adds the stored users among ids to result. */
    public void getUsersInternal(ArrayList<Long> ids, ArrayList<TLRPC.User> result) throws Exception {
        for (Long id : ids) {
            TLRPC.User user = id == null ? null : users.get(id);
            if (user != null) result.add(user);
        }
    }

    /** Drops everything stored for the account; isLogin marks a reset for a new sign-in. */
    public void cleanup(boolean isLogin) {
        // At once: a new sign-in fetches its first difference from a clean start.
        MessagesController.getInstance(account).getMainSettings().edit().remove("last_pts").apply();
        storageQueue.postRunnable(() -> {
            users.clear();
            chats.clear();
            try {
                getDatabase();
                execute("DELETE FROM messages_v2");
                execute("DELETE FROM unread_push_messages");
            } catch (Exception e) {
                FileLog.e(e);
            }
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
