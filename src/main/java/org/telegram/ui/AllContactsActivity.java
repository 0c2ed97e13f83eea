/*
 * Builds one contact list from the contact routes of every account and linked service, merging
 * routes into rows by linked person or by endpoint key, filtering them by the search text and
 * sorting them by name or by last-seen status. Watchers, account notifications, the nearby inbox
 * and Max revision changes all call scheduleRebuild. It marks the data dirty and posts refresh 100
 * ms later, but only while the screen is resumed and not animating; refresh then runs rebuild only
 * if the data is still dirty. Given a Pick callback, the screen works as a picker: it lists
 * linkable routes, hides the fixed top rows and hands the tapped row's main route to the callback.
 * Otherwise a tap opens a profile or a folder popup, and a long press starts a multi-selection
 * that drives the merge and delete action mode. The inner Adapter shows rows as section 0 of fixed
 * items, then one section per letter group, then an optional phone book section.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Adapters.ContactsAdapter;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.InviteUserCell;
import org.telegram.ui.Cells.LetterSectionCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.LinkedContactUI;
import org.telegram.ui.Components.RecyclerListView;

public final class AllContactsActivity extends ContactsActivity {
    /**
     * Receives the route chosen in pick mode; show calls it on the UI thread after closing this
     * fragment.
     */
    public interface Pick {
        void selected(LinkedContacts.Route route);
    }

    /**
     * Observed on each account index except currentAccount; any of these events reaches
     * didReceivedNotification and usually schedules a rebuild.
     */
    private static final int[] EVENTS = {
        NotificationCenter.contactsDidLoad,
        NotificationCenter.updateInterfaces,
        NotificationCenter.appDidLogout,
        NotificationCenter.mainUserInfoChanged
    };

    /**
     * Route to exclude: rebuild drops this route and every route of the person it belongs to; null
     * excludes nothing.
     */
    private final LinkedContacts.Route source;
    private final Pick pick;
    /**
     * Current filtered and sorted rows; the adapter sections, the selection pruning and
     * contactSelectionRoutes all read this list.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * The same Runnable instance is passed to watch/unwatch and observeInbox/removeInboxObserver,
     * so each removal matches its registration.
     */
    private final Runnable changed = this::scheduleRebuild;
    private final Runnable refresh;
    /**
     * Keys of the selected rows in selection order; rebuild removes any key that no longer has a
     * row.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private Adapter adapter;
    private RecyclerListView list;
    /**
     * Last folder popup shown; it is dismissed on pause and destroy, and a back press closes it
     * before the screen.
     */
    private LinkedContactUI.Folder folder;
    private String query = "";
    /**
     * Key of the row whose folder should reopen on the next resume; the callback passed in
     * showFolder sets it.
     */
    private String reopen;
    /**
     * When non-null, only Max routes whose Max account uuid equals this value are listed, and
     * person grouping is turned off.
     */
    private String maxOnly;
    private boolean screenResumed;
    /**
     * Starts true so the first scheduled refresh really rebuilds.
     */
    private boolean dataDirty = true;
    private boolean transitioning;
    /**
     * Set while a refresh is posted; it keeps scheduleRebuild from posting a second one.
     */
    private boolean refreshPosted;
    private int rebuildCount;
    /**
     * Starts at -1, so the first revision maxChanged reads causes a rebuild unless that revision
     * is also -1.
     */
    private long maxContactsRevision = -1L;

    /**
     * Returns this for chaining; it must be called before the first rebuild in createView to
     * affect the first list.
     */
    public AllContactsActivity forMax(String uuid) { maxOnly = uuid; return this; }
    /**
     * Compares revisions, so a MaxAccounts notification without a contacts change does not trigger
     * a rebuild.
     */
    private final Runnable maxChanged = () -> { long r = MaxAccounts.get().contactsRevision(); if (r != maxContactsRevision) { maxContactsRevision = r; scheduleRebuild(); } };

    /**
     * Debounces rebuilds: three events within 100 ms post one refresh, and the last two only keep
     * dataDirty true. While paused or animating, nothing is posted but the dirty flag stays set;
     * onResume, onTransitionAnimationEnd and onBecomeFullyVisible pick it up later.
     */
    private void scheduleRebuild() { dataDirty = true; if (screenResumed && !transitioning && !refreshPosted) { refreshPosted = true; AndroidUtilities.runOnUIThread(refresh, 100); } }
    /**
     * Also clears refreshPosted, so a later scheduleRebuild can post again.
     */
    private void cancelRefresh() { AndroidUtilities.cancelRunOnUIThread(refresh); refreshPosted = false; }

    /**
     * Normal mode, with no excluded route and no picker.
     */
    public AllContactsActivity() {
        this(null, null);
    }

    public AllContactsActivity(LinkedContacts.Route source, Pick pick) {
        // args is static, so it can run before the fields are set; it only depends on whether a
        // picker is given.
        super(args(pick != null));
        // Checks the state again because pause, a transition or a direct rebuild may have happened
        // during the 100 ms delay.
        refresh = () -> { refreshPosted = false; if (screenResumed && !transitioning && dataDirty) rebuild(); };
        this.source = source;
        this.pick = pick;
    }

    /**
     * Picker mode hides the main tabs; both modes ask for the phone book.
     */
    private static Bundle args(boolean keepTabs) {
        Bundle b = new Bundle();
        b.putBoolean("hasMainTabs", !keepTabs);
        b.putBoolean("needPhonebook", true);
        return b;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return pick == null;
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) return false;
        // Each registration here is undone in onFragmentDestroy with the same runnable or
        // observer.
        LinkedContacts.get().watch(changed);
        // listen on every account slot except the current one
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            for (int id : EVENTS) {
                if (account != currentAccount) {
                    NotificationCenter.getInstance(account).addObserver(this, id);
                }
            }
        }
        NearbySession.get().observeInbox(changed);
        // Requests the full contact set; when it arrives, the watchers above schedule a rebuild.
        LinkedContacts.ensureAllContacts();
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels a pending refresh so rebuild never runs on a destroyed fragment.
        cancelRefresh();
        LinkedContacts.get().unwatch(changed);
        NearbySession.get().removeInboxObserver(changed);
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            for (int id : EVENTS) {
                if (account != currentAccount) {
                    NotificationCenter.getInstance(account).removeObserver(this, id);
                }
            }
        }
        if (folder != null) {
            folder.dismissNow();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        // With the flag cleared, events while paused only mark the data dirty.
        screenResumed = false;
        cancelRefresh();
        // maxChanged is watched only while resumed; changes missed during the pause are covered
        // because onResume always schedules a rebuild.
        MaxAccounts.get().unwatch(maxChanged);
        super.onPause();
        if (folder != null) {
            folder.dismissNow();
        }
    }

    @Override
    public void onResume() {
        screenResumed = true;
        super.onResume();
        MaxAccounts.get().watch(maxChanged);
        // scheduleRebuild sets dataDirty, so every resume leads to a rebuild 100 ms later unless a
        // transition is running.
        scheduleRebuild();
        // Restores the folder popup after a return from a screen opened from it. The post defers
        // the work until the list has been laid out; if the row key has vanished, nothing opens.
        if (reopen != null && list != null) {
            String key = reopen;
            reopen = null;
            list.post(() -> {
                for (Row row : rows) {
                    if (row.key.equals(key)) {
                        showFolder(row, null);
                        break;
                    }
                }
            });
        }
    }

    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        // Blocks refreshes during the animation; a pending one is cancelled, but dataDirty is kept
        // so the end of the transition can reschedule.
        transitioning = true;
        cancelRefresh();
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        transitioning = false;
        if (screenResumed && dataDirty) {
            scheduleRebuild();
        }
    }

    @Override
    public void onBecomeFullyVisible() {
        super.onBecomeFullyVisible();
        // Also clears transitioning here and reschedules if events came in while it was set.
        transitioning = false;
        if (dataDirty) {
            scheduleRebuild();
        }
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // Back closes an open folder first and returns false so the fragment stays; the folder is
        // dismissed only when finish is true.
        if (folder != null && folder.isShowing()) {
            if (finish) folder.dismiss();
            return false;
        }
        return super.onBackPressed(finish);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only other events for the current account reach the parent class, and only while
        // resumed; contact loads and interface updates are handled here alone.
        if (id != NotificationCenter.contactsDidLoad && id != NotificationCenter.updateInterfaces && screenResumed && account == currentAccount) {
            super.didReceivedNotification(id, account, args);
        }
        // Interface updates that touch only unrelated fields are ignored. For example, a
        // status-only mask is skipped when sorting by name but rebuilds when sort is 2; a mask of
        // 0 counts as a full update.
        if (id == NotificationCenter.updateInterfaces && args.length > 0 && args[0] instanceof Integer) {
            int mask = MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_AVATAR | MessagesController.UPDATE_MASK_USER_PHONE | MessagesController.UPDATE_MASK_PHONE;
            if (adapter != null && adapter.sort == 2) {
                mask |= MessagesController.UPDATE_MASK_STATUS;
            }
            int mask2 = (Integer) args[0];
            if (mask2 != 0 && (mask2 & mask) == 0) {
                return;
            }
        }
        // contactsDidLoad, appDidLogout, mainUserInfoChanged and relevant interface updates all
        // end up here.
        scheduleRebuild();
    }

    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        list = listView;
        list.setClipChildren(false);
        if (pick != null) {
            actionBar.setTitle(LocaleController.getString(R.string.LinkedContactPick));
            actionBar.createMenu().getItem(8710).setVisibility(View.GONE);
        }
        // The first rebuild runs at once, so the list has rows before the screen is shown.
        rebuild();
        return view;
    }

    @Override
    protected ContactsAdapter contactsAdapter(Context context, ContactsAdapter old) {
        // Replaces the parent's adapter and keeps a typed reference for the sort mode and the
        // sections.
        adapter = new Adapter(context);
        return adapter;
    }

    @Override
    protected boolean handleContactsSearch(String text) {
        // The query is stored trimmed and lower-cased with Locale.ROOT to match how add
        // lower-cases names; the rebuild runs at once, not debounced.
        query = text.trim().toLowerCase(Locale.ROOT);
        rebuild();
        return true;
    }

    @Override
    protected boolean handleContactsItem(View view, int index, boolean longPress) {
        if (adapter == null) return false;
        // Maps the flat position to a section and a row; only Row items are handled here, and
        // false leaves phone book and fixed items to the parent.
        Object item = adapter.getItem(adapter.getSectionForPosition(index), adapter.getPositionInSectionForPosition(index));
        if (!(item instanceof Row)) return false;
        Row row = (Row) item;
        // In pick mode a long press is consumed but does nothing; otherwise it toggles the
        // selection, and while a selection exists a plain tap toggles too.
        if (longPress) {
            if (pick != null) return true;
            select(row);
            return true;
        }
        if (!selected.isEmpty()) {
            select(row);
        } else {
            show(row, view);
        }
        return true;
    }

    @Override
    protected java.util.ArrayList<LinkedContacts.Route> contactSelectionRoutes() {
        java.util.ArrayList<LinkedContacts.Route> routes = new java.util.ArrayList<>();
        for (Row row : rows) {
            if (!selected.contains(row.key)) continue;
            LinkedContacts.Route route = mainRoute(row);
            if (route == null || !route.linkable()) return new java.util.ArrayList<>();
            routes.add(route);
        }
        return routes;
    }
    @Override
    public void clearLocalSelection() { hideActionMode(); }
    @Override
    protected void hideActionMode() {
        // Clears the selection and redraws so the checkmarks disappear with the action mode.
        selected.clear();
        super.hideActionMode();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    /**
     * A person row uses the route LinkedContactUI.available chooses; other rows use their first
     * active route. Null means the row cannot be selected.
     */
    private LinkedContacts.Route mainRoute(Row row) {
        if (row.person != null) return LinkedContactUI.available(row.person);
        for (LinkedContacts.Route route : row.routes) {
            if (route.active()) return route;
        }
        return null;
    }
    private void select(Row row) {
        if (mainRoute(row) == null) return;
        // remove returns false for a new key, so this one line toggles the key.
        if (!selected.remove(row.key)) selected.add(row.key);
        updateSelection();
        adapter.notifyDataSetChanged();
    }
    private void updateSelection() {
        // Does nothing until linkedMergeItem exists.
        if (linkedMergeItem == null) return;
        if (!selected.isEmpty()) {
            AndroidUtilities.hideKeyboard(fragmentView.findFocus());
            actionBar.showActionMode();
            backDrawable.setRotation(1f, true);
            selectedContactsCountTextView.setNumber(selected.size(), true);
            // Merge shows only with at least two selected rows and every selected main route
            // linkable.
            linkedMergeItem.setVisibility(contactSelectionRoutes().size() >= 2 ? View.VISIBLE : View.GONE);
        } else if (actionBar.isActionModeShowed()) {
            hideActionMode();
        }
    }
    @Override
    protected void createContact() {
        // Lists each activated account with a "server · user name" label. No account does nothing,
        // one opens the sheet directly, and more show a chooser. The sheet is hosted by a
        // throwaway fragment scoped to the chosen account.
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (!UserConfig.getInstance(a).isClientActivated()) continue;
            accounts.add(a);
            labels.add(OwpengramServers.serverNameForAccount(a) + " · " + UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser()));
        }
        if (accounts.isEmpty()) return;
        java.util.function.IntConsumer open = which -> {
            BaseFragment fragment = new BaseFragment() {
                @Override
                public boolean onBackPressed(boolean finish) {
                    return false;
                }
            };
            fragment.setAccountNavigationScope(accounts.get(which));
            fragment.setParentLayout(getParentLayout());
            new NewContactBottomSheet(fragment, getContext()).show();
        };
        if (accounts.size() == 1) {
            open.accept(0);
        } else {
            showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.SelectAccount)).setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> open.accept(which)).create());
        }
    }
    @Override
    protected void performSelectedContactsDelete() {
        // Collects the selected rows in row order; the whole delete is refused with an error if
        // any route of those rows is a Max route, active or not.
        ArrayList<Row> selectedRows = new ArrayList<>();
        for (Row row : rows) {
            if (selected.contains(row.key)) {
                selectedRows.add(row);
            }
        }
        if (selectedRows.isEmpty()) return;
        for (Row row : selectedRows) {
            for (LinkedContacts.Route route : row.routes) {
                if (route.max()) {
                    MaxUi.error(this, "unsupported");
                    return;
                }
            }
        }
        showDialog(new AlertDialog.Builder(getContext())
            .setTitle(LocaleController.formatPluralString("DeleteContactsTitle", selectedRows.size()))
            .setMessage(LocaleController.getString(R.string.DeleteContactsSubtitle))
            .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
                // Routes are grouped by account so each account's ContactsController gets one
                // undoable delete call.
                HashMap<Integer, ArrayList<TLRPC.User>> users = new HashMap<>();
                HashSet<String> keys = new HashSet<>();
                for (Row selectedRow : selectedRows) {
                    for (LinkedContacts.Route route : selectedRow.routes) {
                        // Skips inactive routes, and keys.add returns false for a route already
                        // seen, so a route shared by two rows is handled once.
                        if (!route.active() || !keys.add(route.key())) continue;
                        if (route.nearby()) {
                            // Nearby routes are not sent to an account; their mesh peer is just
                            // unmarked as a contact.
                            NearbySession.get().mesh.setContact(route.meshPeer, false);
                        } else if (route.user() != null) {
                            users.computeIfAbsent(route.account(), a -> new ArrayList<>()).add(route.user());
                        }
                    }
                }
                for (HashMap.Entry<Integer, ArrayList<TLRPC.User>> entry : users.entrySet()) {
                    ContactsController.getInstance(entry.getKey()).deleteContactsUndoable(getContext(), this, entry.getValue());
                }
                // Clearing the selection after the delete closes the action mode.
                hideActionMode();
            })
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .create());
    }
    private void show(Row row, View view) {
        ArrayList<LinkedContacts.Route> active = new ArrayList<>();
        for (LinkedContacts.Route route : row.routes) {
            if (route.active()) active.add(route);
        }
        // A row with no active route opens nothing and shows an error.
        if (active.isEmpty()) {
            LinkedContactUI.error(this, R.string.LinkedContactNoActive);
            return;
        }
        if (pick != null) {
            LinkedContacts.Route route = mainRoute(row);
            if (!route.linkable()) return;
            // Closes the picker first and posts the callback, so the callback runs after the
            // finish has started.
            finishFragment(false);
            AndroidUtilities.runOnUIThread(() -> pick.selected(route));
            return;
        }
        // A single active route without a person opens its profile directly; every other case
        // opens the folder.
        if (active.size() == 1 && row.person == null) {
            LinkedContactUI.profile(this, active.get(0));
            return;
        }
        showFolder(row, view);
    }

    private void showFolder(Row row, View view) {
        // The last argument stores the row key in reopen, so onResume can open this folder again.
        folder = LinkedContactUI.showContact(this, view, row.person, row.routes, () -> reopen = row.key);
    }

    private void rebuild() {
        // Clears the dirty flag before reading data, so events that come in during or after this
        // pass mark it dirty again.
        cancelRefresh();
        dataDirty = false;
        rebuildCount++;
        LinkedHashMap<String, ArrayList<LinkedContacts.Route>> staged = new LinkedHashMap<>();
        LinkedHashMap<String, LinkedContacts.Person> people = new LinkedHashMap<>();
        // Every person lookup in this pass uses this one snapshot; the local source shadows the
        // field and holds the excluded route's person, possibly null.
        LinkedContacts.Snapshot snapshot = LinkedContacts.get().snapshot();
        LinkedContacts.Person source = snapshot.person(this.source);
        LinkedHashMap<String, LinkedContacts.Route> routes = new LinkedHashMap<>();
        // Routes are keyed by route.key(); contact routes go in first, and active person routes
        // are added only if their key is new, so the first entry for a key wins.
        for (LinkedContacts.Route route : LinkedContacts.get().contactRoutes(pick != null)) routes.put(route.key(), route);
        for (LinkedContacts.Person person : snapshot.people.values()) for (LinkedContacts.Route route : person.routes) if (route.active()) routes.putIfAbsent(route.key(), route);
        for (LinkedContacts.Route route : routes.values()) {
            if (maxOnly != null && (!route.max() || route.maxAccount() == null || !maxOnly.equals(route.maxAccount().uuid))) continue;
            LinkedContacts.Person person = snapshot.person(route);
            // Skips the excluded route itself and any route that belongs to the same person as it.
            if (this.source != null && (this.source.key().equals(route.key()) || source != null && person != null && source.id.equals(person.id))) continue;
            if (pick != null && !route.linkable()) continue;
            // Routes of a known person fold into one row per person id, built from all of that
            // person's routes; the rest, or everything when maxOnly is set, group by endpoint key.
            if (person != null && maxOnly == null) {
                people.put(person.id, person);
            } else {
                // Example: two routes with the same endpoint key make one row with both routes,
                // named after the first.
                staged.computeIfAbsent(route.endpointKey(), key -> new ArrayList<>()).add(route);
            }
        }
        // Rows are refilled through add, which applies the search query.
        rows.clear();
        for (LinkedContacts.Person person : people.values()) {
            add(new Row(person.id, person.name, person, person.routes));
        }
        for (java.util.Map.Entry<String, ArrayList<LinkedContacts.Route>> entry : staged.entrySet()) {
            add(new Row(entry.getKey(), entry.getValue().get(0).name(), null, entry.getValue()));
        }
        Collator collator = Collator.getInstance();
        // With sort 2 each row's status is computed once before sorting, not in every comparison.
        HashMap<Row, Integer> status = new HashMap<>();
        if (adapter != null && adapter.sort == 2) {
            for (Row row : rows) status.put(row, status(row));
        }
        // Sort 2 puts higher status first; ties, and all rows under sort 1, go by locale collation
        // of the name, then by key, so equal names keep a fixed order.
        rows.sort((a, b) -> {
            if (adapter != null && adapter.sort == 2) {
                int compare = Integer.compare(status.get(b), status.get(a));
                if (compare != 0) return compare;
            }
            int compare = collator.compare(a.name, b.name);
            return compare == 0 ? a.key.compareTo(b.key) : compare;
        });
        // Drops selected keys whose row is gone, including rows hidden by the current search.
        selected.removeIf(key -> {
            for (Row row : rows) if (row.key.equals(key)) return false;
            return true;
        });
        if (adapter != null) {
            adapter.sections();
            adapter.notifyDataSetChanged();
        }
        // Refreshes the action mode only once the view exists.
        if (fragmentView != null) updateSelection();
    }

    /**
     * Uses the latest status expiry across the row's routes; an online nearby peer forces
     * MAX_VALUE, and a row with no status gets MIN_VALUE and sorts last. Example: expiries 100 and
     * 250 give 250.
     */
    private int status(Row row) {
        int value = Integer.MIN_VALUE;
        for (LinkedContacts.Route route : row.routes) {
            TLRPC.User user = route.user();
            if (user != null && user.status != null) value = Math.max(value, user.status.expires);
            if (route.nearby() && NearbySession.get().online(route.meshPeer)) value = Integer.MAX_VALUE;
        }
        return value;
    }

    /**
     * A row matches if its lower-cased name contains the query, or if any route's name, server
     * name and owner text together contain it. A query such as "work" can keep a row through its
     * server name alone.
     */
    private void add(Row row) {
        if (query.isEmpty() || row.name.toLowerCase(Locale.ROOT).contains(query)) {
            rows.add(row);
            return;
        }
        for (LinkedContacts.Route route : row.routes) {
            String text = (route.name() + " " + route.serverName + " " + LinkedContactUI.owner(route)).toLowerCase(Locale.ROOT);
            if (text.contains(query)) {
                rows.add(row);
                return;
            }
        }
    }

    @Override
    protected int contactSectionsType() {
        return 3;
    }

    /**
     * key is a person id or an endpoint key; person is null for rows grouped by endpoint.
     */
    private static final class Row {
        final String key, name;
        final LinkedContacts.Person person;
        final List<LinkedContacts.Route> routes;
        Row(String key, String name, LinkedContacts.Person person, List<LinkedContacts.Route> routes) {
            this.key = key; this.name = name; this.person = person; this.routes = routes;
        }
    }

    /**
     * Section 0 holds fixed rows, sections 1 to groups.size() hold the letter groups, and the
     * section after that is the phone book.
     */
    private final class Adapter extends ContactsAdapter {
        final Context context;
        /**
         * 1 sorts by name and 2 by last seen, which matches the header text set in
         * onBindViewHolder.
         */
        int sort = 1;
        final ArrayList<String> letters = new ArrayList<>();
        final ArrayList<ArrayList<Row>> groups = new ArrayList<>();
        Adapter(Context context) {
            super(context, AllContactsActivity.this, 0, true, null, null, 0);
            this.context = context;
        }
        /**
         * Groups rows by their upper-cased first code point; offsetByCodePoints keeps a surrogate
         * pair whole. indexOf merges equal letters even when they are not adjacent, and with sort
         * 2 every row shares the empty letter.
         */
        void sections() {
            groups.clear(); letters.clear();
            for (Row row : rows) {
                String letter = sort == 2 ? "" : row.name.substring(0, row.name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                int index = letters.indexOf(letter);
                if (index < 0) { index = letters.size(); letters.add(letter); groups.add(new ArrayList<>()); }
                groups.get(index).add(row);
            }
        }
        /**
         * Stores the mode and rebuilds at once, so both the comparator and the sections change.
         */
        @Override public void setSortType(int type, boolean animated) {
            sort = type;
            rebuild();
        }
        @Override public boolean isEmpty() {
            return rows.isEmpty();
        }
        @Override public int getSectionCount() {
            isEmptyWithMainTabs = false;
            // One extra section for the fixed rows and one for the phone book when there is no
            // query and the phone book has entries. Example: 5 letter groups plus a phone book
            // gives 7.
            return groups.size() + 1 + (query.isEmpty() && !ContactsController.getInstance(currentAccount).phoneBookContacts.isEmpty() ? 1 : 0);
        }
        @Override public int getCountForSection(int section) {
            // The four fixed rows appear only outside pick mode and without a search query.
            if (section == 0) return pick == null && query.isEmpty() ? 4 : 0;
            return (section <= groups.size() ? groups.get(section - 1) : ContactsController.getInstance(currentAccount).phoneBookContacts).size();
        }
        @Override public Object getItem(int section, int row) {
            // Returns null for section 0 and for rows out of range.
            if (section <= 0 || row < 0) return null;
            if (section <= groups.size()) return row < groups.get(section - 1).size() ? groups.get(section - 1).get(row) : null;
            ArrayList<ContactsController.Contact> phones = ContactsController.getInstance(currentAccount).phoneBookContacts;
            return row < phones.size() ? phones.get(row) : null;
        }
        @Override public int getHash(int section, int row) {
            Object item = getItem(section, row);
            // Row hashes come from the key, so they stay the same across rebuilds; other items
            // hash by position.
            return item instanceof Row ? ((Row) item).key.hashCode() : Objects.hash(section, row);
        }
        @Override public String getLetter(int position) {
            int section = getSectionForPosition(position);
            return section > 0 && section <= letters.size() ? letters.get(section - 1) : "";
        }
        @Override public View getSectionHeaderView(int section, View view) {
            LetterSectionCell letter = view instanceof LetterSectionCell ? (LetterSectionCell) view : new LetterSectionCell(context);
            letter.setLetter(section > 0 && section <= letters.size() ? letters.get(section - 1) : "");
            return letter;
        }
        @Override public int getItemViewType(int section, int row) {
            if (section == 0) {
                // Fixed rows use the parent's view types; rows 0, 1 and 3 are bound below.
                return row < 2 ? 1 : row == 2 ? 5 : 7;
            }
            Object item = getItem(section, row);
            if (!(item instanceof Row)) return 8;
            Row value = (Row) item;
            LinkedContacts.Route route = mainRoute(value);
            // A simple UserCell is used only for a row with no person, at most one route and a
            // main route that is neither nearby nor Max; other rows use a folder cell. Phone book
            // items fall through to the parent's type 8.
            return value.person == null && value.routes.size() <= 1 && route != null && !route.nearby() && !route.max() ? 101 : 100;
        }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 100) {
                ContactFolderCell cell = new ContactFolderCell(context);
                cell.setListContactStyle();
                // Folder rows get a fixed height of 56dp to match the list style.
                cell.setLayoutParams(new RecyclerView.LayoutParams(-1, AndroidUtilities.dp(56)));
                return new RecyclerListView.Holder(cell);
            }
            if (type == 101) {
                UserCell cell = new UserCell(context, 0, 1, false);
                cell.setCallCellStyle(0);
                return new RecyclerListView.Holder(cell);
            }
            return super.onCreateViewHolder(parent, type);
        }
        @Override public void onBindViewHolder(int section, int row, RecyclerView.ViewHolder holder) {
            Object item = getItem(section, row);
            if (section == 0) {
                if (row < 2) {
                    ((TextCell) holder.itemView).setTextAndValueAndColorfulIcon(LocaleController.getString(row == 0 ? R.string.InviteFriends : R.string.RecentCalls), "", false, row == 0 ? R.drawable.settings_invite : R.drawable.settings_calls, row == 0 ? -14899731 : -11154873, row == 0 ? -15431455 : -14175180, false);
                } else if (row == 3) {
                    ((HeaderCell) holder.itemView).setText(LocaleController.getString(sort == 1 ? R.string.SortedByName : R.string.SortedByLastSeen));
                }
                return;
            }
            if (item instanceof ContactsController.Contact) {
                ((InviteUserCell) holder.itemView).setUser((ContactsController.Contact) item, null);
                return;
            }
            // Type 101 needs a non-null main route, so route is set when the UserCell branch runs.
            Row value = (Row) item;
            LinkedContacts.Route route = mainRoute(value);
            if (holder.itemView instanceof UserCell) {
                UserCell cell = (UserCell) holder.itemView;
                cell.setCurrentAccount(route.account());
                cell.setData(route.user(), null, null, 0);
                cell.setChecked(selected.contains(value.key), false);
                LinkedContactUI.dropTarget(AllContactsActivity.this, cell, route);
                return;
            }
            // Distinct server names in route order. Example: routes on A, A and B give "A, B",
            // prefixed with the count of 3 because there is more than one route.
            java.util.LinkedHashSet<String> servers = new java.util.LinkedHashSet<>();
            for (LinkedContacts.Route route2 : value.routes) servers.add(route2.serverName);
            String subtitle = String.join(", ", servers);
            if (value.routes.size() > 1) subtitle = LocaleController.formatString("LinkedContactAccounts", R.string.LinkedContactAccounts, value.routes.size()) + " · " + subtitle;
            ContactFolderCell cell = (ContactFolderCell) holder.itemView;
            cell.bind(value.person, value.routes, value.name, subtitle, 0, selected.contains(value.key));
            // Only person rows get a folder click.
            cell.setFolderClick(value.person == null ? null : () -> showFolder(value, cell));
            if (pick == null) LinkedContactUI.dropTarget(AllContactsActivity.this, cell, route);
        }
        @Override public boolean isEnabled(RecyclerView.ViewHolder holder, int section, int row) {
            // All list sections are enabled, but in section 0 only the first two fixed rows are.
            return section > 0 || row < 2;
        }
    }
}
