/*
 * Builds sorted, grouped user sections from the account's contact list, then maps the fixed rows,
 * those sections and the phone book onto one flat RecyclerView position range. reload skips users
 * not loaded, the own account, ignored users and users not matching the query. It sorts by name,
 * or by last-seen status and then name, and groups the users by first letter. Each flat-position
 * method walks the sections through getSectionCount and getCountForSection, so those two define
 * the layout the whole adapter follows. Item ids pack the view type and a per-item hash. The
 * setters reload and notify; reload alone does not notify.
 */
package org.telegram.ui.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.InviteUserCell;
import org.telegram.ui.Cells.LetterSectionCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The contacts of one account in sections: section 0 holds the fixed rows (invite friends, recent
 * calls, a gap and the sort header), then one section per first letter (or a single section when
 * sorted by last seen), then the phone book entries that can be invited. Subclasses may replace
 * the sections; positions are mapped through getSectionForPosition and
 * getPositionInSectionForPosition.
 */
public class ContactsAdapter extends RecyclerListView.SelectionAdapter {
    /**
     * Row view types handed to onCreateViewHolder; the two sort modes follow.
     */
    public static final int TYPE_USER = 0, TYPE_TEXT = 1, TYPE_GAP = 5, TYPE_HEADER = 7, TYPE_INVITE = 8;
    public static final int SORT_NAME = 1, SORT_LAST_SEEN = 2;

    /** Set by getSectionCount: the account has no contacts and no phone book entries to show. */
    public boolean isEmptyWithMainTabs;
    protected final Context mContext;
    protected final BaseFragment fragment;
    /**
     * Account 0 is used when no fragment is given.
     */
    protected int currentAccount;
    /**
     * True when section 0 shows its four fixed rows; getCountForSection still hides them during a
     * search.
     */
    private final boolean fixedRows;
    private final boolean needPhonebook;
    /**
     * Both sets are held as passed, not copied. They are read on each reload (ignore) or bind
     * (checked), and either may be null.
     */
    private final Set<Long> ignoreUsers, checkedUsers;
    private int sortType;
    private String query = "";
    /**
     * letters and sections run in parallel: letters.get(i) is the key of sections.get(i), which is
     * adapter section i + 1.
     */
    private final ArrayList<String> letters = new ArrayList<>();
    private final ArrayList<ArrayList<TLRPC.User>> sections = new ArrayList<>();

    /**
     * @param onlyUsers     0 shows the fixed rows of section 0, 1 only the contacts
     * @param needPhonebook adds the phone book section
     * @param ignoreUsers   users left out, or null
     * @param checkedUsers  users shown checked, or null
     * @param sortType      SORT_NAME (0 counts as by name) or SORT_LAST_SEEN
     */
    public ContactsAdapter(Context context, BaseFragment fragment, int onlyUsers, boolean needPhonebook, Set<Long> ignoreUsers, Set<Long> checkedUsers, int sortType) {
        mContext = context;
        this.fragment = fragment;
        currentAccount = fragment == null ? 0 : fragment.getCurrentAccount();
        fixedRows = onlyUsers == 0;
        this.needPhonebook = needPhonebook;
        this.ignoreUsers = ignoreUsers;
        this.checkedUsers = checkedUsers;
        // Any value other than SORT_LAST_SEEN, 0 included, sorts by name.
        this.sortType = sortType == SORT_LAST_SEEN ? SORT_LAST_SEEN : SORT_NAME;
        // Stable ids come from getItemId, built from the view type and getHash.
        setHasStableIds(true);
        // No notify here, since nothing observes the adapter yet during construction.
        reload();
    }

    public void setSortType(int type, boolean animated) {
        sortType = type == SORT_LAST_SEEN ? SORT_LAST_SEEN : SORT_NAME;
        reload();
        notifyDataSetChanged();
    }

    /** Lists only contacts whose name contains the text, ignoring case; the phone book is left out while it is set. */
    public void setSearchQuery(String text) {
        // Trimmed and lowercased with Locale.ROOT; reload lowercases names the same way before its
        // contains test. An empty result means no filter.
        query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        reload();
        notifyDataSetChanged();
    }

    /** Reads the account's contacts again and regroups them. */
    public void reload() {
        letters.clear();
        sections.clear();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        for (TLRPC.TL_contact contact : ContactsController.getInstance(currentAccount).contacts) {
            TLRPC.User user = controller.getUser(contact.user_id);
            // Contacts whose user is not in MessagesController's cache are skipped, as are the own
            // account and any ignored id.
            if (user == null || user.self || ignoreUsers != null && ignoreUsers.contains(user.id)) continue;
            if (query.isEmpty() || UserObject.getUserName(user).toLowerCase(Locale.ROOT).contains(query)) users.add(user);
        }
        // Collator uses the default locale, so name order follows that locale's rules rather than
        // raw char codes.
        Collator collator = Collator.getInstance();
        users.sort((a, b) -> {
            if (sortType == SORT_LAST_SEEN) {
                // b is compared with a, so a later expires value sorts first. Users without a
                // status get Integer.MIN_VALUE and sort last. Ties fall through to the name order.
                int compare = Integer.compare(status(b), status(a));
                if (compare != 0) return compare;
            }
            return collator.compare(UserObject.getUserName(a), UserObject.getUserName(b));
        });
        LinkedHashMap<String, ArrayList<TLRPC.User>> grouped = new LinkedHashMap<>();
        for (TLRPC.User user : users) {
            String name = UserObject.getUserName(user);
            // Sorting by last seen puts everyone under one "" key, and so does an empty name.
            // offsetByCodePoints takes a whole code point, so a letter made of a surrogate pair is
            // not split.
            String letter = sortType == SORT_LAST_SEEN || name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            // LinkedHashMap keeps first-insertion order, so groups follow the sort. A letter whose
            // users are not adjacent in collation order still gets one group, placed where its
            // first user falls.
            grouped.computeIfAbsent(letter, key -> new ArrayList<>()).add(user);
        }
        letters.addAll(grouped.keySet());
        sections.addAll(grouped.values());
    }

    private static int status(TLRPC.User user) {
        // Integer.MIN_VALUE makes users without a status last in the descending last-seen order.
        return user.status == null ? Integer.MIN_VALUE : user.status.expires;
    }

    private ArrayList<ContactsController.Contact> phoneBook() {
        // A new empty list is returned when the phone book is off or a search is active; otherwise
        // it is the controller's own list.
        return needPhonebook && query.isEmpty() ? ContactsController.getInstance(currentAccount).phoneBookContacts : new ArrayList<>();
    }

    public boolean isEmpty() {
        return sections.isEmpty() && phoneBook().isEmpty();
    }

    public int getSectionCount() {
        // getSectionCount updates isEmptyWithMainTabs as a side effect each time it is called.
        isEmptyWithMainTabs = isEmpty();
        // Section 0 always counts. For example, 3 letter groups plus a non-empty phone book give 1
        // + 3 + 1 = 5 sections.
        return 1 + sections.size() + (phoneBook().isEmpty() ? 0 : 1);
    }

    public int getCountForSection(int section) {
        // The four fixed rows are: invite friends, recent calls, a gap and the sort header. They
        // are hidden while searching.
        if (section == 0) return fixedRows && query.isEmpty() ? 4 : 0;
        // Any section past the letter groups is the phone book section.
        return section <= sections.size() ? sections.get(section - 1).size() : phoneBook().size();
    }

    /** A user, a phone book entry, or null for the fixed rows. */
    public Object getItem(int section, int position) {
        // Section 0 and negative positions have no item.
        if (section <= 0 || position < 0) return null;
        if (section <= sections.size()) {
            ArrayList<TLRPC.User> users = sections.get(section - 1);
            return position < users.size() ? users.get(position) : null;
        }
        ArrayList<ContactsController.Contact> book = phoneBook();
        return position < book.size() ? book.get(position) : null;
    }

    /** A value that stays with an item while the list changes; used as the stable item id. */
    public int getHash(int section, int position) {
        Object item = getItem(section, position);
        // Long.hashCode folds the 64-bit user id into an int, so two users may share a hash.
        if (item instanceof TLRPC.User) return Long.hashCode(((TLRPC.User) item).id);
        // The "book" string keeps phone book hashes apart from user hashes built from the same
        // number.
        if (item instanceof ContactsController.Contact) return Objects.hash("book", ((ContactsController.Contact) item).contact_id);
        // Fixed rows and out-of-range places are keyed by their place.
        return Objects.hash(section, position);
    }

    /** The letter of the section that holds position, "" outside letter sections. */
    public String getLetter(int position) {
        int section = getSectionForPosition(position);
        return section > 0 && section <= letters.size() ? letters.get(section - 1) : "";
    }

    /** The view drawn beside the first row of a section; view is a previous one to reuse. */
    public View getSectionHeaderView(int section, View view) {
        LetterSectionCell cell = view instanceof LetterSectionCell ? (LetterSectionCell) view : new LetterSectionCell(mContext);
        cell.setLetter(section > 0 && section <= letters.size() ? letters.get(section - 1) : "");
        return cell;
    }

    public int getItemViewType(int section, int position) {
        // Positions 0 and 1 are text rows, 2 is the gap, 3 is the header.
        if (section == 0) return position < 2 ? TYPE_TEXT : position == 2 ? TYPE_GAP : TYPE_HEADER;
        return section <= sections.size() ? TYPE_USER : TYPE_INVITE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        switch (type) {
            case TYPE_TEXT:
                view = new TextCell(mContext);
                break;
            case TYPE_GAP:
                view = new ShadowSectionCell(mContext, fragment == null ? null : fragment.getResourceProvider());
                break;
            case TYPE_HEADER:
                view = new HeaderCell(mContext);
                break;
            case TYPE_INVITE:
                view = new InviteUserCell(mContext);
                break;
            default:
                UserCell cell = new UserCell(mContext, 0, 1, false);
                cell.setCallCellStyle(0);
                view = cell;
        }
        // Every row spans the full list width and wraps its content in height.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    public void onBindViewHolder(int section, int position, RecyclerView.ViewHolder holder) {
        Object item = getItem(section, position);
        if (section == 0) {
            // Row 0 is invite friends and row 1 is recent calls. Each has its own label, icon and
            // pair of icon colours.
            if (position < 2) {
                ((TextCell) holder.itemView).setTextAndValueAndColorfulIcon(LocaleController.getString(position == 0 ? R.string.InviteFriends : R.string.RecentCalls), "", false,
                        position == 0 ? R.drawable.settings_invite : R.drawable.settings_calls, position == 0 ? 0xff1c7bed : 0xff56cc47, position == 0 ? 0xff128be1 : 0xff289834, false);
            } else if (position == 3) {
                ((HeaderCell) holder.itemView).setText(LocaleController.getString(sortType == SORT_NAME ? R.string.SortedByName : R.string.SortedByLastSeen));
            }
            // The gap row at position 2 needs no data.
            return;
        }
        if (item instanceof ContactsController.Contact) {
            ((InviteUserCell) holder.itemView).setUser((ContactsController.Contact) item, null);
        } else if (item instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) item;
            UserCell cell = (UserCell) holder.itemView;
            cell.setCurrentAccount(currentAccount);
            cell.setData(user, null, lastSeen(user), 0);
            // The second argument false applies the check state without animation.
            cell.setChecked(checkedUsers != null && checkedUsers.contains(user.id), false);
        }
    }

    private CharSequence lastSeen(TLRPC.User user) {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Only an expiry time already in the past is formatted. A missing status, a value of 0 or
        // less, or a time later than now gives null.
        return user.status == null || user.status.expires <= 0 || user.status.expires > now ? null : LocaleController.formatDateOnline(user.status.expires, null);
    }

    public boolean isEnabled(RecyclerView.ViewHolder holder, int section, int position) {
        // In section 0 only the two text rows can be tapped; the gap and the header cannot.
        return section > 0 || position < 2;
    }

    public int getSectionForPosition(int position) {
        int start = 0;
        // A linear walk over the section sizes. With sizes 4, 3 and 5, position 6 falls in section
        // 1 (start 4, 6 < 7). A position past the total gives -1.
        for (int section = 0, count = getSectionCount(); section < count; section++) {
            int size = getCountForSection(section);
            if (position < start + size) return section;
            start += size;
        }
        return -1;
    }

    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        // The same walk as getSectionForPosition. With sizes 4, 3 and 5, position 6 gives 6 − 4 =
        // 2.
        for (int section = 0, count = getSectionCount(); section < count; section++) {
            int size = getCountForSection(section);
            if (position < start + size) return position - start;
            start += size;
        }
        return -1;
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        // Calls getSectionCount, which also refreshes isEmptyWithMainTabs.
        for (int section = 0, sections = getSectionCount(); section < sections; section++) count += getCountForSection(section);
        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        return getItemViewType(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        // The view type fills the high 32 bits and the hash the low 32. The mask stops a negative
        // hash from sign-extending over the type: type 8 with hash -1 gives 0x00000008ffffffff.
        return ((long) getItemViewType(position) << 32) | (getHash(getSectionForPosition(position), getPositionInSectionForPosition(position)) & 0xffffffffL);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(getSectionForPosition(position), getPositionInSectionForPosition(position), holder);
    }

    @Override
    public final boolean isEnabled(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A holder no longer in the adapter reports position -1 and is treated as disabled.
        return position >= 0 && isEnabled(holder, getSectionForPosition(position), getPositionInSectionForPosition(position));
    }
}
