/*
 * Shows the current account's contacts in a RecyclerListView backed by a ContactsAdapter, with an
 * action bar holding search and a sort toggle, an empty view and a floating add button.
 * selectedUsers is shared with the adapter and drives action mode: a long press toggles a user, a
 * tap toggles while anything is selected, and hideActionMode clears the set. A tap passes first to
 * a folder cell, then to the subclass hook, then to openItem, which shares the app, opens recent
 * calls, texts a phone book entry or opens a chat. The Sections decoration draws the letters in a
 * side gutter. Contact events and onResume reload the adapter.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppApkSharing;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Adapters.ContactsAdapter;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkedContactUI;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The contacts of the current account in sections, with the rows to invite friends and to see
 * recent calls, the phone book entries to invite by SMS, search, sorting by name or last seen,
 * multi-select with delete and linking, and a button for a new contact. Subclasses replace the
 * adapter and take over search, taps and selection through the protected hooks.
 */
public class ContactsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * SORT is an item id in the main menu, while DELETE and MERGE belong to the action mode; the
     * back button arrives as -1 in onItemClick.
     */
    private static final int SEARCH = 1, SORT = 8710, DELETE = 100, MERGE = 101;
    /**
     * These are bit flags that contactSectionsType combines; for example, 3 asks for both letters
     * and dividers.
     */
    private static final int SECTION_LETTERS = 1, SECTION_DIVIDERS = 2;
    /**
     * The same array is used to register and to unregister, so the observer sets added and removed
     * always match.
     */
    private static final int[] EVENTS = {NotificationCenter.contactsDidLoad, NotificationCenter.updateInterfaces, NotificationCenter.appDidLogout, NotificationCenter.mainUserInfoChanged};

    protected RecyclerListView listView;
    /** The action mode item that links the selected contacts into one person. */
    protected ActionBarMenuItem linkedMergeItem;
    protected BackIcon backDrawable;
    protected NumberTextView selectedContactsCountTextView;
    private final boolean hasMainTabs, needPhonebook;
    /**
     * Insertion order is kept, so the link routes and the delete list follow the order of
     * selection. The same set object is handed to the adapter's constructor, so the adapter is
     * given every change made here.
     */
    private final LinkedHashSet<Long> selectedUsers = new LinkedHashSet<>();
    private ContactsAdapter adapter;
    /**
     * The value is persisted under "sortContactsBy" and toggled between SORT_NAME and
     * SORT_LAST_SEEN.
     */
    private int sortType;

    /** Back arrow that turns into a cross in action mode; without the arrow it shows only the cross. */
    protected static final class BackIcon extends Drawable {
        private final BackDrawable arrow = new BackDrawable(false), cross = new BackDrawable(true);
        private final boolean arrowShown;
        private float rotation;

        BackIcon(boolean arrowShown) {
            this.arrowShown = arrowShown;
        }

        /** 0 shows the arrow, 1 the cross. */
        public void setRotation(float value, boolean animated) {
            rotation = value;
            invalidateSelf();
        }

        float getRotation() {
            return rotation;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The drawable swaps at the midpoint of rotation. Without the arrow, any rotation
            // below 0.5 draws nothing.
            Drawable shown = rotation >= 0.5f ? cross : arrowShown ? arrow : null;
            if (shown == null) return;
            shown.setBounds(getBounds());
            shown.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            arrow.setAlpha(alpha);
            cross.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            arrow.setColorFilter(filter);
            cross.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Both states report the arrow's intrinsic size.
            return arrow.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return arrow.getIntrinsicHeight();
        }
    }

    /** The count of selected rows in the action mode. */
    protected static final class NumberTextView extends TextView {
        NumberTextView(Context context) {
            super(context);
        }

        public void setNumber(int number, boolean animated) {
            setText(Integer.toString(number));
        }
    }

    /** @param args "hasMainTabs": shown as a tab (no back arrow); "needPhonebook": list phone book entries */
    public ContactsActivity(Bundle args) {
        super(args);
        // Null args leave both flags false.
        hasMainTabs = args != null && args.getBoolean("hasMainTabs");
        needPhonebook = args != null && args.getBoolean("needPhonebook");
        // The last chosen sort is restored, defaulting to sorting by name.
        sortType = MessagesController.getGlobalMainSettings().getInt("sortContactsBy", ContactsAdapter.SORT_NAME);
    }

    @Override
    public boolean onFragmentCreate() {
        for (int id : EVENTS) NotificationCenter.getInstance(currentAccount).addObserver(this, id);
        // Once contacts finish loading, contactsDidLoad reaches didReceivedNotification, which
        // reloads the adapter.
        ContactsController.getInstance(currentAccount).ensureContactsLoaded();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        for (int id : EVENTS) NotificationCenter.getInstance(currentAccount).removeObserver(this, id);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // The arrow is shown only when this screen is not a main tab.
        backDrawable = new BackIcon(!hasMainTabs);
        actionBar.setBackButtonDrawable(backDrawable);
        actionBar.setTitle(LocaleController.getString(R.string.TgNearbyContacts));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    // Back closes action mode first. As a tab, with action mode closed, back does
                    // nothing here.
                    if (actionBar.isActionModeShowed()) hideActionMode();
                    else if (!hasMainTabs) finishFragment();
                } else if (id == SORT) {
                    // The toggle is saved before the adapter re-sorts, so a later ContactsActivity
                    // starts with the same order.
                    sortType = sortType == ContactsAdapter.SORT_NAME ? ContactsAdapter.SORT_LAST_SEEN : ContactsAdapter.SORT_NAME;
                    MessagesController.getGlobalMainSettings().edit().putInt("sortContactsBy", sortType).apply();
                    adapter.setSortType(sortType, true);
                } else if (id == DELETE) {
                    performSelectedContactsDelete();
                } else if (id == MERGE) {
                    // The link item is visible only when contactSelectionRoutes has at least two
                    // routes (see selectItem).
                    LinkedContactUI.confirm(ContactsActivity.this, contactSelectionRoutes());
                }
            }
        });
        ActionBarMenu menu = actionBar.createMenu();
        menu.addItem(SEARCH, R.drawable.outline_header_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onTextChanged(EditText editText) {
                search(editText.getText().toString());
            }

            @Override
            public void onSearchCollapse() {
                // Closing the search restores the full list with an empty query.
                search("");
            }
        }).setSearchFieldHint(LocaleController.getString(R.string.Search));
        menu.addItem(SORT, R.drawable.ic_ab_other).setContentDescription(LocaleController.getString(R.string.SortedByLastSeen));
        ActionBarMenu actionMode = actionBar.createActionMode();
        selectedContactsCountTextView = new NumberTextView(context);
        selectedContactsCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        selectedContactsCountTextView.setTypeface(AndroidUtilities.bold());
        selectedContactsCountTextView.setGravity(Gravity.CENTER_VERTICAL);
        selectedContactsCountTextView.setTextColor(Theme.getColor(Theme.key_actionBarActionModeDefaultIcon));
        // The count takes the remaining width (weight 1), starting 72dp in from the back icon.
        actionMode.addView(selectedContactsCountTextView, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 72, 0, 0, 0));
        linkedMergeItem = actionMode.addItemWithWidth(MERGE, R.drawable.msg_contacts, AndroidUtilities.dp(54), LocaleController.getString(R.string.LinkedContactMerge));
        actionMode.addItemWithWidth(DELETE, R.drawable.msg_delete, AndroidUtilities.dp(54), LocaleController.getString(R.string.Delete));

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setItemAnimator(null);
        // A subclass may return its own adapter. setSortType then applies the current sort,
        // without animation, to whichever adapter is returned.
        adapter = contactsAdapter(context, new ContactsAdapter(context, this, 0, needPhonebook, null, selectedUsers, sortType));
        adapter.setSortType(sortType, false);
        listView.setAdapter(adapter);
        listView.addItemDecoration(new Sections());
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.NoResult));
        empty.showTextView();
        root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView.setEmptyView(empty);
        listView.setOnItemClickListener((view, position, x, y) -> {
            // A folder cell may consume a tap on one of its sub-areas at (x, y) before the row
            // itself gets it.
            if (view instanceof ContactFolderCell && ((ContactFolderCell) view).performFolderClick(x, y)) return;
            if (!handleContactsItem(view, position, false)) openItem(position);
        });
        // If the hook declines, selectItem returns false for rows that are not users, leaving the
        // long press unhandled.
        listView.setOnItemLongClickListener((view, position) -> handleContactsItem(view, position, true) || selectItem(position));

        ImageView add = new ImageView(context);
        add.setScaleType(ImageView.ScaleType.CENTER);
        add.setImageResource(R.drawable.msg_addcontact);
        add.setColorFilter(Theme.getColor(Theme.key_featuredStickers_buttonText));
        add.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(28), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        add.setContentDescription(LocaleController.getString(R.string.AddContact));
        add.setOnClickListener(v -> createContact());
        // The add button sits in the trailing bottom corner: left under RTL, right otherwise.
        root.addView(add, LayoutHelper.createFrame(56, 56, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.BOTTOM, 16, 0, 16, 16));
        return fragmentView = root;
    }

    /**
     * Draws the section letters in a 54dp gutter beside the first row of each letter section and,
     * with SECTION_DIVIDERS, a line between the rows of a section.
     */
    private final class Sections extends RecyclerView.ItemDecoration {
        /**
         * Header views are cached by section index and passed back to getSectionHeaderView so it
         * can reuse them.
         */
        private final SparseArray<View> headers = new SparseArray<>();
        private final Paint divider = new Paint();

        private int section(View child) {
            int position = listView.getChildAdapterPosition(child);
            // Children without an adapter position get section -1, and therefore no gutter.
            return position < 0 ? -1 : adapter.getSectionForPosition(position);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Section 0 (the invite and calls rows) gets no gutter. Sections above 0 are indented
            // 54dp only while the letters flag is set.
            int gutter = (contactSectionsType() & SECTION_LETTERS) != 0 && section(view) > 0 ? AndroidUtilities.dp(54) : 0;
            // Under RTL the gutter moves to the right edge.
            outRect.set(LocaleController.isRTL ? 0 : gutter, 0, LocaleController.isRTL ? gutter : 0, 0);
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int type = contactSectionsType();
            // The colour is read on every draw, so a theme change takes effect on the next frame.
            divider.setColor(Theme.getColor(Theme.key_windowBackgroundGray));
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position < 0) continue;
                int section = adapter.getSectionForPosition(position);
                if (section <= 0) continue;
                int row = adapter.getPositionInSectionForPosition(position);
                // A 1px line goes under every row except the last one in its section. In a section
                // of 3 rows, rows 0 and 1 get a line.
                if ((type & SECTION_DIVIDERS) != 0 && row + 1 < adapter.getCountForSection(section)) {
                    canvas.drawRect(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom(), divider);
                }
                // The letter is drawn only beside the first row of each section.
                if ((type & SECTION_LETTERS) == 0 || row != 0) continue;
                View header = adapter.getSectionHeaderView(section, headers.get(section));
                headers.put(section, header);
                // The header is sized to the 54dp gutter and to the height of its first row, then
                // drawn at that row's top, so it scrolls with the row.
                header.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(54), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(child.getHeight(), View.MeasureSpec.EXACTLY));
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                canvas.save();
                canvas.translate(LocaleController.isRTL ? parent.getWidth() - header.getMeasuredWidth() : 0, child.getTop());
                header.draw(canvas);
                canvas.restore();
            }
        }
    }

    private void search(String text) {
        // The subclass hook gets the text first; when it returns true, the adapter's query is left
        // unchanged.
        if (handleContactsSearch(text)) return;
        adapter.setSearchQuery(text);
    }

    private void openItem(int position) {
        int section = adapter.getSectionForPosition(position), row = adapter.getPositionInSectionForPosition(position);
        // In section 0, row 0 shares the app's APK and row 1 opens recent calls. Any other row in
        // that section does nothing.
        if (section == 0) {
            if (row == 0) new AppApkSharing().share(this);
            else if (row == 1) presentFragment(new RecentCalls());
            return;
        }
        Object item = adapter.getItem(section, row);
        if (item instanceof ContactsController.Contact) {
            ContactsController.Contact contact = (ContactsController.Contact) item;
            // An entry without phone numbers, or a fragment detached from its activity, ignores
            // the tap.
            if (contact.phones.isEmpty() || getParentActivity() == null) return;
            // An SMS draft to the first number, with the app's name as its body.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phones.get(0)));
            intent.putExtra("sms_body", LocaleController.getString(R.string.AppName));
            // If no activity can take the intent, startActivity throws; the exception is swallowed
            // and the tap has no effect.
            try {
                getParentActivity().startActivity(intent);
            } catch (Exception ignored) {
            }
        } else if (item instanceof TLRPC.User) {
            // While a selection exists, tapping a user toggles it instead of opening the chat.
            if (!selectedUsers.isEmpty()) {
                selectItem(position);
                return;
            }
            Bundle args = new Bundle();
            args.putLong("user_id", ((TLRPC.User) item).id);
            presentFragment(new ChatActivity(args));
        }
    }

    private boolean selectItem(int position) {
        Object item = adapter.getItem(adapter.getSectionForPosition(position), adapter.getPositionInSectionForPosition(position));
        // Only users can be selected; phone book entries and the section 0 rows return false.
        if (!(item instanceof TLRPC.User)) return false;
        long id = ((TLRPC.User) item).id;
        // remove returns false when the id was absent, in which case it is added, so each call
        // flips the user's state.
        if (!selectedUsers.remove(id)) selectedUsers.add(id);
        // Deselecting the last user closes action mode.
        if (selectedUsers.isEmpty()) {
            hideActionMode();
        } else {
            actionBar.showActionMode();
            backDrawable.setRotation(1f, true);
            selectedContactsCountTextView.setNumber(selectedUsers.size(), true);
            // Link is shown only when at least two selected users are all linkable.
            linkedMergeItem.setVisibility(contactSelectionRoutes().size() >= 2 ? View.VISIBLE : View.GONE);
        }
        // A full rebind, so every visible row redraws its selection state.
        adapter.notifyDataSetChanged();
        return true;
    }

    /** The adapter to list; old is the default one for the current account. */
    protected ContactsAdapter contactsAdapter(Context context, ContactsAdapter old) {
        return old;
    }

    /** Takes over the search when it returns true. */
    protected boolean handleContactsSearch(String text) {
        return false;
    }

    /** Takes over a tap (or long press) on the row at the flat index when it returns true. */
    protected boolean handleContactsItem(View view, int index, boolean longPress) {
        return false;
    }

    /** The linkable routes of the selected rows; the link item needs at least two. */
    protected ArrayList<LinkedContacts.Route> contactSelectionRoutes() {
        ArrayList<LinkedContacts.Route> routes = new ArrayList<>();
        for (long id : selectedUsers) {
            LinkedContacts.Route route = LinkedContacts.route(currentAccount, id);
            // The result is all or nothing: one selected user without a linkable route yields an
            // empty list. For example, three selected with one unlinkable returns no routes, which
            // hides the link item.
            if (route == null || !route.linkable()) return new ArrayList<>();
            routes.add(route);
        }
        return routes;
    }

    /** Drops the selection, e.g. after its contacts were linked. */
    public void clearLocalSelection() {
        hideActionMode();
    }

    /**
     * The null checks let this run before createView has built the views.
     */
    protected void hideActionMode() {
        selectedUsers.clear();
        if (actionBar != null) actionBar.hideActionMode();
        if (backDrawable != null) backDrawable.setRotation(0f, true);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    protected void createContact() {
        new NewContactBottomSheet(this, getContext()).show();
    }

    protected void performSelectedContactsDelete() {
        // Users missing from the MessagesController cache are skipped; if none remain, no dialog
        // appears.
        ArrayList<TLRPC.User> users = new ArrayList<>();
        for (long id : selectedUsers) {
            TLRPC.User user = getMessagesController().getUser(id);
            if (user != null) users.add(user);
        }
        if (users.isEmpty() || getParentActivity() == null) return;
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.formatPluralString("DeleteContactsTitle", users.size()))
                .setMessage(LocaleController.getString(R.string.DeleteContactsSubtitle))
                .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
                    // Deletion goes through the undoable path, and action mode closes only on
                    // confirm; Cancel keeps the selection.
                    ContactsController.getInstance(currentAccount).deleteContactsUndoable(getContext(), this, users);
                    hideActionMode();
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /** Bit 1: letters beside each letter section; bit 2: lines between the rows of a section. */
    protected int contactSectionsType() {
        // By default only letters are drawn, with no row dividers; subclasses may return other
        // bits.
        return SECTION_LETTERS;
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // With action mode open, back closes it (when finish is true) and returns false, so the
        // fragment stays.
        if (actionBar != null && actionBar.isActionModeShowed()) {
            if (finish) hideActionMode();
            return false;
        }
        return super.onBackPressed(finish);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Reloading on resume picks up contact changes made while another screen was in front.
            adapter.reload();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Events for other accounts are ignored, as are events that arrive before createView has
        // built the adapter.
        if (account != currentAccount || adapter == null) return;
        // On logout a standalone screen closes. A tab stays open but drops its selection and
        // reloads.
        if (id == NotificationCenter.appDidLogout) {
            if (!hasMainTabs) {
                finishFragment();
                return;
            }
            hideActionMode();
        }
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    /** The account's call messages, newest first; a tap opens the chat with the other person. */
    static final class RecentCalls extends BaseFragment {
        private final ArrayList<MessageObject> calls = new ArrayList<>();
        private RecyclerListView list;
        private EmptyTextProgressView empty;

        @Override
        public View createView(Context context) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            actionBar.setTitle(LocaleController.getString(R.string.RecentCalls));
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) finishFragment();
                }
            });
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            list = new RecyclerListView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(new RecyclerListView.SelectionAdapter() {
                @Override
                public int getItemCount() {
                    return calls.size();
                }

                @Override
                public boolean isEnabled(RecyclerView.ViewHolder holder) {
                    return true;
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // Each row is a DialogCell filled from a CustomDialog built in
                    // onBindViewHolder.
                    DialogCell cell = new DialogCell(null, context, false, true, currentAccount, getResourceProvider());
                    cell.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new RecyclerListView.Holder(cell);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    MessageObject call = calls.get(position);
                    long peer = call.getDialogId();
                    DialogCell.CustomDialog dialog = new DialogCell.CustomDialog();
                    dialog.id = (int) peer;
                    dialog.name = org.telegram.messenger.DialogObject.getName(currentAccount, peer);
                    // The arrow follows isOutOwner: → for an outgoing call, ← for an incoming one.
                    dialog.message = (call.isOutOwner() ? "→ " : "← ") + LocaleController.getString(R.string.Call);
                    dialog.date = call.messageOwner.date;
                    AvatarDrawable avatar = new AvatarDrawable();
                    TLRPC.User user = getMessagesController().getUser(peer);
                    // A cached user gives the avatar its photo data; otherwise the avatar is built
                    // from the peer id and name.
                    if (user != null) avatar.setInfo(user);
                    else avatar.setInfo(peer, dialog.name, null);
                    dialog.avatar = avatar;
                    DialogCell cell = (DialogCell) holder.itemView;
                    // Every row except the last gets a separator.
                    cell.useSeparator = position + 1 < calls.size();
                    cell.setDialog(dialog);
                }
            });
            root.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            empty = new EmptyTextProgressView(context);
            empty.setText(LocaleController.getString(R.string.NoResult));
            // A spinner shows until load's response arrives, after which the text version is
            // shown.
            empty.showProgress();
            root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            list.setEmptyView(empty);
            list.setOnItemClickListener((view, position) -> {
                // The bounds check covers clicks that arrive after calls has changed size.
                if (position < 0 || position >= calls.size()) return;
                Bundle args = new Bundle();
                // load keeps only positive dialog ids, so this id belongs to a user.
                args.putLong("user_id", calls.get(position).getDialogId());
                presentFragment(new ChatActivity(args));
            });
            load();
            return fragmentView = root;
        }

        private void load() {
            // A global search with an empty query and the phone-calls filter, starting from an
            // empty peer. Only the first 100 results are requested.
            TLRPC.TL_messages_searchGlobal request = new TLRPC.TL_messages_searchGlobal();
            request.q = "";
            request.filter = new TLRPC.TL_inputMessagesFilterPhoneCalls();
            request.offset_peer = new TLRPC.TL_inputPeerEmpty();
            request.limit = 100;
            // The network callback hops to the UI thread before touching the list and the views.
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (response instanceof TLRPC.messages_Messages) {
                    TLRPC.messages_Messages result = (TLRPC.messages_Messages) response;
                    // Users and chats are stored before the MessageObjects are built, so names and
                    // avatars can be found when rows bind.
                    getMessagesController().putUsers(result.users, false);
                    getMessagesController().putChats(result.chats, false);
                    calls.clear();
                    for (TLRPC.Message message : result.messages) {
                        MessageObject call = new MessageObject(currentAccount, message, false, false);
                        // Only positive dialog ids are kept, which leaves out chats and channels.
                        if (call.getDialogId() > 0) calls.add(call);
                    }
                    // Sorted newest first by message date.
                    calls.sort((a, b) -> Integer.compare(b.messageOwner.date, a.messageOwner.date));
                }
                // On an error or an unexpected response, calls is left unchanged and the empty
                // view switches to its text.
                empty.showTextView();
                if (list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
            }));
        }
    }
}
