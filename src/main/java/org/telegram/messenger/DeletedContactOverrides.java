/*
 * Keeps local names and a photo for users the server reports as deleted, separately per account.
 * An instance is keyed by an owner hash of account slot, server id and user id, which picks its
 * own preferences file and photo directory, and getInstance replaces the cached instance whenever
 * that hash changes. get lazily loads entries into a concurrent map. save validates, copies the
 * photo, commits preferences, then updates the map and removes the old photo. apply and photoPath
 * copy entries onto users, and notifyChanged pushes them to the UI.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;

public final class DeletedContactOverrides {
    /**
     * One slot per account index, so currentAccount must be below MAX_ACCOUNT_COUNT.
     */
    private static final DeletedContactOverrides[] instances = new DeletedContactOverrides[UserConfig.MAX_ACCOUNT_COUNT];

    public static final class Entry {
        public final String firstName;
        public final String lastName;
        public final String photoPath;

        Entry(String first, String last, String photo) {
            firstName = first;
            lastName = last;
            photoPath = photo;
        }
    }

    public final String owner;
    private final SharedPreferences preferences;
    private final File directory;
    /**
     * Cache in front of the preferences; a user with nothing saved is cached as an Entry of empty
     * strings.
     */
    private final ConcurrentHashMap<Long, Entry> entries = new ConcurrentHashMap<>();

    private DeletedContactOverrides(String accountOwner) {
        owner = accountOwner;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("deleted_contacts_" + accountOwner, Context.MODE_PRIVATE);
        directory = new File(ApplicationLoader.getFilesDirFixed(), "deleted_contacts/" + accountOwner);
    }

    /**
     * Synchronized so two threads asking for the same account never build two instances for one
     * owner.
     */
    public static synchronized DeletedContactOverrides getInstance(int currentAccount) {
        // The owner key changes whenever the account's server or user changes.
        String accountOwner = Utilities.MD5(currentAccount + ":" + OwpengramServers.getServerIdForAccount(currentAccount) + ":" +
                UserConfig.getInstance(currentAccount).getClientUserId());
        if (instances[currentAccount] == null || !instances[currentAccount].owner.equals(accountOwner)) {
            instances[currentAccount] = new DeletedContactOverrides(accountOwner);
        }
        return instances[currentAccount];
    }

    public Entry get(long userId) {
        // The three keys are read once per user; later changes reach the map only through save,
        // which replaces the entry.
        return entries.computeIfAbsent(userId, id -> new Entry(
                preferences.getString(id + ".first", ""),
                preferences.getString(id + ".last", ""),
                preferences.getString(id + ".photo", "")));
    }

    public static TLRPC.User apply(int currentAccount, TLRPC.User user) {
        if (user == null) {
            return null;
        }
        // Entries are looked up only for deleted users; other users get -1 and empty names,
        // clearing values set earlier.
        Entry entry = UserObject.isDeleted(user) ? getInstance(currentAccount).get(user.id) : null;
        user.localDeletedAccount = UserObject.isDeleted(user) ? currentAccount : -1;
        user.localDeletedFirstName = entry == null ? "" : entry.firstName;
        user.localDeletedLastName = entry == null ? "" : entry.lastName;
        return user;
    }

    /**
     * Returns null for users not marked deleted and when no photo path is stored.
     */
    public static String photoPath(int currentAccount, TLRPC.User user) {
        if (user == null || !UserObject.isDeleted(user)) {
            return null;
        }
        String path = getInstance(currentAccount).get(user.id).photoPath;
        return TextUtils.isEmpty(path) ? null : path;
    }

    /**
     * The order is validate, copy, commit, update cache, delete old photo, so any failure leaves
     * the previous entry and its photo in place.
     */
    public synchronized void save(long userId, String firstName, String lastName, boolean photoChanged, File photo) throws IOException {
        firstName = firstName == null ? "" : firstName.trim();
        lastName = lastName == null ? "" : lastName.trim();
        // The limit counts UTF-16 chars after trimming.
        if (firstName.length() > 64 || lastName.length() > 64) {
            throw new IOException("Contact name is too long");
        }
        Entry old = get(userId);
        String path = old.photoPath;
        File replacement = null;
        // photoChanged with a null photo clears the photo; without photoChanged the stored path is
        // kept and photo is ignored.
        if (photoChanged) {
            path = "";
            if (photo != null) {
                if (!photo.isFile() || photo.length() == 0) {
                    throw new IOException("Contact photo is missing");
                }
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create contact photo directory");
                }
                // A random name means the copy never overwrites the photo the current entry still
                // points at.
                replacement = new File(directory, UUID.randomUUID() + ".jpg");
                try {
                    if (!AndroidUtilities.copyFile(photo, replacement)) {
                        throw new IOException("Cannot save contact photo");
                    }
                } catch (IOException e) {
                    // A partial copy is removed before the error is rethrown.
                    replacement.delete();
                    throw e;
                }
                path = replacement.getAbsolutePath();
            }
        }
        // commit writes synchronously and reports failure, in which case the freshly copied photo
        // is discarded.
        if (!preferences.edit().putString(userId + ".first", firstName).putString(userId + ".last", lastName)
                .putString(userId + ".photo", path).commit()) {
            if (replacement != null) {
                replacement.delete();
            }
            throw new IOException("Cannot save contact details");
        }
        entries.put(userId, new Entry(firstName, lastName, path));
        // The old photo is deleted only once the new path is committed, only if the path changed,
        // and only if it lies directly in this directory.
        if (photoChanged && !TextUtils.isEmpty(old.photoPath) && !old.photoPath.equals(path)) {
            File previous = new File(old.photoPath);
            if (directory.equals(previous.getParentFile())) {
                previous.delete();
            }
        }
    }

    public static void notifyChanged(int currentAccount, long userId) {
        // Re-applies the overrides to the cached user object so its local fields are current
        // before listeners redraw.
        apply(currentAccount, MessagesController.getInstance(currentAccount).getUser(userId));
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_AVATAR);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }
}
