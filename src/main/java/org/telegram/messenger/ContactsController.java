/*
 * Keeps one account's server contact list and, beside it, the device's phone book split by whether
 * a number belongs to a contact. ensureContactsLoaded fetches the contacts, caches their users,
 * then passes the list to apply, which rebuilds the lookup maps; only after that is the phone book
 * read on a background queue and matched against contactsByPhone. addContact and
 * deleteContactsUndoable also change the list only through apply. Each asynchronous step captures
 * the account's user id and drops its result if a different user is logged in by then.
 */
package org.telegram.messenger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts of one account as the server lists them (users cached in MessagesController), and
 * the device's phone book entries that are not among them. Lists are replaced, never changed, on
 * the UI thread; the maps may be read from any thread.
 */
public class ContactsController {
    /** A phone book entry of the device. */
    public static class Contact {
        public int contact_id;
        public String key;
        /**
         * Set by readPhoneBook: first_name receives the whole display name and last_name is always
         * empty.
         */
        public String first_name, last_name;
        /** The numbers as written in the phone book, and the same as digits only. */
        public final ArrayList<String> phones = new ArrayList<>();
        /**
         * Parallel to phones: index i of both lists describes the same number, and a number whose
         * digits are already present is not added again.
         */
        public final ArrayList<String> shortPhones = new ArrayList<>();
    }

    /**
     * Created lazily, one per account slot; an account index outside 0 to MAX_ACCOUNT_COUNT - 1
     * throws.
     */
    private static final ContactsController[] instances = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];
    private final int currentAccount;
    /**
     * Touched only on the UI thread; it stops a second getContacts request while one is pending
     * and is cleared when any response arrives.
     */
    private boolean loading;
    /**
     * User id whose contacts are loaded; 0 until the first success, and set back to 0 to force a
     * reload.
     */
    private long loadedOwner;

    public volatile ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>();
    public final ConcurrentHashMap<Long, TLRPC.TL_contact> contactsDict = new ConcurrentHashMap<>();
    /** Contacts by their user's phone number, digits only. */
    public final ConcurrentHashMap<String, TLRPC.TL_contact> contactsByPhone = new ConcurrentHashMap<>();
    /** Phone book entries by each of their numbers, digits only. */
    public final ConcurrentHashMap<String, Contact> contactsBookSPhones = new ConcurrentHashMap<>();
    /** Phone book entries none of whose numbers belongs to a contact, by name. */
    public volatile ArrayList<Contact> phoneBookContacts = new ArrayList<>();

    private ContactsController(int account) {
        currentAccount = account;
    }

    /**
     * Synchronized so two threads cannot create two controllers for the same account.
     */
    public static synchronized ContactsController getInstance(int account) {
        if (instances[account] == null) instances[account] = new ContactsController(account);
        return instances[account];
    }

    /**
     * Both parts are trimmed and the space is added only between two non-empty parts: (" Ann ",
     * null) gives "Ann", ("Ann", "Lee") gives "Ann Lee", two nulls give "".
     */
    public static String formatName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim(), last = lastName == null ? "" : lastName.trim();
        return first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
    }

    public boolean isContact(long userId) {
        return contactsDict.containsKey(userId);
    }

    /**
     * Loads the contacts from the server unless they are loaded for the account's current user or
     * a load runs; then reads the phone book when the app may. Posts contactsDidLoad.
     */
    public void ensureContactsLoaded() {
        // Runs on the UI thread, so loading and loadedOwner are never read or written from two
        // threads at once.
        AndroidUtilities.runOnUIThread(() -> {
            UserConfig config = UserConfig.getInstance(currentAccount);
            long owner = config.getClientUserId();
            // A different user on the account makes loadedOwner differ from owner, so the list
            // loads again.
            if (!config.isClientActivated() || loading || loadedOwner == owner) return;
            loading = true;
            ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_contacts_getContacts(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                loading = false;
                // An error or any other response type returns without setting loadedOwner, so a
                // later call tries again.
                if (!(response instanceof TLRPC.TL_contacts_contacts) || UserConfig.getInstance(currentAccount).getClientUserId() != owner) return;
                TLRPC.TL_contacts_contacts result = (TLRPC.TL_contacts_contacts) response;
                // Users are cached before apply, which looks each contact's user up to set its
                // contact flag and phone.
                MessagesController.getInstance(currentAccount).putUsers(result.users, false);
                MessagesStorage.getInstance(currentAccount).putUsersAndChats(result.users, null, true, true);
                loadedOwner = owner;
                apply(new ArrayList<>(result.contacts));
                // Must follow apply: the phone book split reads contactsByPhone.
                readPhoneBook(owner);
            }));
        });
    }

    /** Publishes a new contact list and rebuilds the maps from it. */
    private void apply(ArrayList<TLRPC.TL_contact> list) {
        MessagesController messages = MessagesController.getInstance(currentAccount);
        HashMap<Long, TLRPC.TL_contact> byId = new HashMap<>();
        HashMap<String, TLRPC.TL_contact> byPhone = new HashMap<>();
        for (TLRPC.TL_contact contact : list) {
            byId.put(contact.user_id, contact);
            TLRPC.User user = messages.getUser(contact.user_id);
            // A contact whose user is not cached stays in the list and contactsDict but is missing
            // from contactsByPhone.
            if (user == null) continue;
            user.contact = true;
            if (!TextUtils.isEmpty(user.phone)) byPhone.put(PhoneFormat.stripExceptNumbers(user.phone), contact);
        }
        contacts = list;
        // retainAll then putAll instead of clear: readers on other threads never see an empty map
        // mid-update, though they may see old and new entries for a moment.
        contactsDict.keySet().retainAll(byId.keySet());
        contactsDict.putAll(byId);
        contactsByPhone.keySet().retainAll(byPhone.keySet());
        contactsByPhone.putAll(byPhone);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.contactsDidLoad);
    }

    private void readPhoneBook(long owner) {
        Context context = ApplicationLoader.applicationContext;
        // Without the permission on API 23 and up the read is skipped silently and the phone book
        // maps keep their previous contents.
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        Utilities.globalQueue.postRunnable(() -> {
            // Keeps query order, which is sorted by display name, so phoneBookContacts comes out
            // in name order.
            LinkedHashMap<Integer, Contact> book = new LinkedHashMap<>();
            String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
                while (cursor != null && cursor.moveToNext()) {
                    // Column indexes follow the columns array: 0 contact id, 1 lookup key, 2
                    // display name, 3 number. Rows whose number has no digits are skipped.
                    String number = cursor.getString(3), digits = PhoneFormat.stripExceptNumbers(number == null ? "" : number);
                    if (digits.isEmpty()) continue;
                    // The query returns one row per number, so rows with the same contact id are
                    // merged into one entry.
                    Contact contact = book.get(cursor.getInt(0));
                    if (contact == null) {
                        contact = new Contact();
                        contact.contact_id = cursor.getInt(0);
                        contact.key = cursor.getString(1);
                        contact.first_name = cursor.getString(2) == null ? "" : cursor.getString(2);
                        contact.last_name = "";
                        book.put(contact.contact_id, contact);
                    }
                    if (!contact.shortPhones.contains(digits)) {
                        contact.phones.add(number);
                        contact.shortPhones.add(digits);
                    }
                }
            } catch (Exception e) {
                // Any failure abandons the whole read and leaves the maps as they were.
                FileLog.e(e);
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                // The book was read for owner; a different user now means it is discarded.
                if (UserConfig.getInstance(currentAccount).getClientUserId() != owner) return;
                HashMap<String, Contact> byPhone = new HashMap<>();
                ArrayList<Contact> invitable = new ArrayList<>();
                for (Contact contact : book.values()) {
                    boolean registered = false;
                    for (String phone : contact.shortPhones) {
                        // If two entries share a number, the one later in name order wins the key.
                        byPhone.put(phone, contact);
                        // One number matching a contact is enough to keep the entry out of the
                        // invitable list.
                        if (contactsByPhone.containsKey(phone)) registered = true;
                    }
                    if (!registered) invitable.add(contact);
                }
                contactsBookSPhones.keySet().retainAll(byPhone.keySet());
                contactsBookSPhones.putAll(byPhone);
                phoneBookContacts = invitable;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.contactsDidLoad);
            });
        });
    }

    /** Adds a user the server has imported to the contacts (and to the known users) at once. */
    public void addContact(TLRPC.User user) {
        if (user == null) return;
        user.contact = true;
        MessagesController.getInstance(currentAccount).putUser(user, false);
        ArrayList<TLRPC.TL_contact> list = new ArrayList<>(contacts);
        // An existing contact leaves the list unchanged, but apply still runs so the user's new
        // phone reaches contactsByPhone and listeners are notified.
        if (!contactsDict.containsKey(user.id)) {
            TLRPC.TL_contact contact = new TLRPC.TL_contact();
            contact.user_id = user.id;
            list.add(contact);
        }
        apply(list);
    }

    /**
     * Removes the users from the contacts at once and offers Undo on the fragment for 5 seconds;
     * after that the deletion is sent to the server (a failure reloads the list).
     */
    public void deleteContactsUndoable(Context context, BaseFragment fragment, ArrayList<TLRPC.User> users) {
        if (users == null || users.isEmpty()) return;
        // Copied so later changes to the caller's list cannot alter what is committed or restored.
        ArrayList<TLRPC.User> removed = new ArrayList<>(users);
        // Kept for Undo, which re-adds these original contact objects.
        ArrayList<TLRPC.TL_contact> before = contacts;
        ArrayList<TLRPC.TL_contact> after = new ArrayList<>();
        for (TLRPC.TL_contact contact : before) {
            boolean drop = false;
            for (TLRPC.User user : removed) drop |= user.id == contact.user_id;
            if (!drop) after.add(contact);
        }
        // Needed because apply only sets the flag on users in the list and never clears it.
        for (TLRPC.User user : removed) user.contact = false;
        apply(after);
        long owner = UserConfig.getInstance(currentAccount).getClientUserId();
        Runnable commit = () -> {
            if (UserConfig.getInstance(currentAccount).getClientUserId() != owner) return;
            TLRPC.TL_contacts_deleteContacts request = new TLRPC.TL_contacts_deleteContacts();
            for (TLRPC.User user : removed) {
                TLRPC.InputUser input = MessagesController.getInstance(currentAccount).getInputUser(user.id);
                // Users with no input user are left out of the request.
                if (input != null) request.id.add(input);
            }
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
                // Success needs nothing more, since the list already lacks these users; any error
                // reloads the list from the server.
                if (error == null) return;
                AndroidUtilities.runOnUIThread(() -> {
                    // Reset first, or ensureContactsLoaded would skip the request for the same
                    // owner.
                    loadedOwner = 0;
                    ensureContactsLoaded();
                });
            });
        };
        // The delay equals the bulletin's duration; without a fragment no Undo is offered and the
        // deletion is still sent after 5 seconds.
        AndroidUtilities.runOnUIThread(commit, 5000);
        if (fragment != null) {
            BulletinFactory.of(fragment).createSimpleBulletin(R.raw.contact_check, LocaleController.formatPluralString("ContactsDeleted", removed.size()),
                    LocaleController.getString(R.string.Undo), () -> {
                        // Cancelled before the owner check, so the deletion is never sent once
                        // Undo is pressed.
                        AndroidUtilities.cancelRunOnUIThread(commit);
                        if (UserConfig.getInstance(currentAccount).getClientUserId() != owner) return;
                        // Starts from the current list so contacts added during the 5 seconds are
                        // kept.
                        ArrayList<TLRPC.TL_contact> restored = new ArrayList<>(contacts);
                        for (TLRPC.TL_contact contact : before) {
                            // The containsKey check stops a user re-added meanwhile, for example
                            // by addContact, from appearing twice.
                            for (TLRPC.User user : removed) if (user.id == contact.user_id && !contactsDict.containsKey(user.id)) restored.add(contact);
                        }
                        for (TLRPC.User user : removed) user.contact = true;
                        apply(restored);
                    }).setDuration(5000).show();
        }
    }
}
