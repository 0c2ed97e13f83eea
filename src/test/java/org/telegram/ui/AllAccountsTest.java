/*
 * Drives the app under Robolectric against one in-process messaging server shared by the whole
 * class. Two accounts stay signed in on slots 0 and 1, and helper users on slots 2 to 4 sign in
 * only to send messages. Each test launches LaunchActivity and reaches a page of the main tabs
 * through reflection. It then acts through long presses, taps, action-mode items and dialogs, and
 * checks both the views and the server's own answers to direct requests. Every asynchronous result
 * is waited for by await, which runs the main looper in 100 ms steps until a supplier gives
 * non-null. Setup and teardown clear all five slots and remove linked persons a test created, so
 * one test's accounts and persons do not carry into the next.
 */
package org.telegram.ui;

import static org.telegram.stubserver.TestAccounts.call;
import org.telegram.stubserver.TestAccounts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.find;
import static org.telegram.ui.Screens.tap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Cells.GraySectionCell;
import org.telegram.ui.Components.LinkedContactUI;
import org.telegram.ui.Components.MergedChatsSearchView;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Two accounts of the replacement server, each with one chat and one contact, seen through the
 * chats and contacts tabs of the main tabs in all-accounts mode: both chats listed and opened,
 * the bulk actions as the server then reports them, the merged search, the contacts deleted and
 * linked into one person; and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AllAccountsTest {
    /** The action-mode items of the contacts screen. */
    private static final int CONTACTS_MERGE = 101, CONTACTS_DELETE = 100;
    /**
     * Started once for the class and stopped after it; every signUp and direct call in the tests
     * goes to it.
     */
    private static MessagingServer server;
    /**
     * Counts phone numbers handed out across all tests of the class, so each signUp gets a new
     * one: the seventh becomes "+7 901 000-0007".
     */
    private static int lastPhone;
    private TLRPC.User ann, bob, cat, dan;
    /**
     * Ids of the linked persons that existed before this test, taken in setup, so teardown removes
     * only those the test made.
     */
    private Set<String> people;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /** Ann on slot 0 has a chat with Cat, Bob on slot 1 one with Dan; Cat and Dan sign in only to write. */
    @Before
    public void twoAccounts() throws Exception {
        // Clears every slot first, so no account left by an earlier test shows up in the lists.
        signOut();
        // The snapshot is only read once LinkedContacts reports ready; until then the supplier
        // gives null and await keeps polling.
        people = new HashSet<>(await(() -> LinkedContacts.get().ready() ? LinkedContacts.get().snapshot() : null).people.keySet());
        ann = signUp(0, "Ann");
        bob = signUp(1, "Bob");
        cat = signUp(2, "Cat");
        dan = signUp(3, "Dan");
        // Each writer's message starts one chat per account and leaves it unread, which the bulk
        // READ test counts on.
        send(2, ann, "Hi Ann");
        send(3, bob, "Hi Bob");
        // Slots 2 and 3 are cleared right after writing, so only Ann and Bob stay signed in on the
        // device while Cat and Dan remain on the server.
        UserConfig.getInstance(2).clearConfig();
        UserConfig.getInstance(3).clearConfig();
        // commit writes the setting at once, before any test launches the activity that reads it.
        MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", true).commit();
    }

    /** Later tests get the same user ids from their own server, so the people linked here go. */
    @After
    public void unlink() {
        // Any person whose id is not in the baseline was created by this test; each removal must
        // finish without error.
        for (String id : LinkedContacts.get().snapshot().people.keySet()) {
            if (!people.contains(id)) assertNull(result(callback -> LinkedContacts.get().remove(id, null, callback)).error);
        }
        signOut();
    }

    private void signOut() {
        // Slots 0 to 4 are all the slots these tests sign in on.
        for (int a = 0; a < 5; a++) {
            UserConfig.getInstance(a).clearConfig();
            MessagesController.getInstance(a).cleanup();
        }
        // Slot 0 becomes the selected account again, since a test may have switched to Bob's.
        UserConfig.selectedAccount = 0;
    }

    @Test
    public void listOfTwoAccountsOpensAChat() throws Exception {
        AllChatsActivity chats = openChats();
        RecyclerListView list = find(chats.getFragmentView(), RecyclerListView.class);
        // Both accounts' chats must show in the one list before Cat's row is tapped.
        View catRow = await(() -> row(list, "Cat"));
        assertNotNull(await(() -> row(list, "Dan")));
        tap(list, catRow);
        // The chat opens asynchronously, so await polls until it is the last fragment; it must be
        // on Ann's slot 0 with Cat's user id as the dialog id.
        ChatActivity chat = await(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getLastFragment() : null);
        assertEquals(0, chat.getCurrentAccount());
        assertEquals(cat.id, chat.getDialogId());
    }

    @Test
    public void newMessagesReachTheOpenList() throws Exception {
        RecyclerListView list = find(openChats().getFragmentView(), RecyclerListView.class);
        await(() -> row(list, "Cat"));
        // Eve has no chat with Ann yet: her first message brings its row, her second updates it.
        signUp(4, "Eve");
        send(4, ann, "One");
        await(() -> row(list, "Eve") != null && hasText(row(list, "Eve"), "One") ? true : null);
        send(4, ann, "Two");
        // After the second message the row must show its text and also a view reading "2".
        await(() -> row(list, "Eve") != null && hasText(row(list, "Eve"), "Two") && hasText(row(list, "Eve"), "2") ? true : null);
    }

    @Test
    public void menuSwitchesToTheOtherAccount() throws Exception {
        // Turns all-accounts mode off before launch, so the chats tab shows only the selected
        // account.
        MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", false).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        BaseFragment tabs = LaunchActivity.getLastFragment();
        RecyclerListView list = find(page(tabs, MainTabsActivity.TAB_CHATS).getFragmentView(), RecyclerListView.class);
        await(() -> row(list, "Cat"));
        // The action-bar view tagged 0 opens a popup of accounts whose entries read as server
        // name, " · " and the user's name.
        assertTrue(tabs.getActionBar().findViewWithTag(0).performClick());
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(click(menu, OwpengramServers.serverNameForAccount(1) + " · Bob"));
        // Picking Bob replaces the last fragment, so it is fetched again; his list must have Dan
        // and not Cat.
        BaseFragment bobs = LaunchActivity.getLastFragment();
        RecyclerListView bobList = find(page(bobs, MainTabsActivity.TAB_CHATS).getFragmentView(), RecyclerListView.class);
        await(() -> row(bobList, "Dan"));
        assertNull(row(bobList, "Cat"));
    }

    @Test
    public void bulkActionsReachTheServerAndComeBack() throws Exception {
        // Creates a folder titled Work on each account's server, which the FOLDER action later
        // offers.
        for (int account = 0; account < 2; account++) call(account, newFolder("Work"));
        AllChatsActivity chats = openChats();
        RecyclerListView list = find(chats.getFragmentView(), RecyclerListView.class);
        selectRows(list, "Cat", "Dan");
        // With neither chat pinned yet, the PIN item carries the PinToTop string.
        assertEquals(LocaleController.getString(R.string.PinToTop), item(chats, AllChatsActions.PIN).getContentDescription());
        run(chats, AllChatsActions.PIN);
        // Folder 0 is the main list; the pin must show in the server's own dialogs of both
        // accounts, not only in the app.
        await(() -> serverDialog(0, cat, 0).pinned && serverDialog(1, dan, 0).pinned ? true : null);

        // Both have an unread message, so READ reads them; the next READ marks them unread.
        selectRows(list, "Cat", "Dan");
        assertEquals(LocaleController.getString(R.string.MarkAsRead), item(chats, AllChatsActions.READ).getContentDescription());
        run(chats, AllChatsActions.READ);
        await(() -> serverDialog(0, cat, 0).unread_count == 0 && serverDialog(1, dan, 0).unread_count == 0 ? true : null);
        selectRows(list, "Cat", "Dan");
        run(chats, AllChatsActions.READ);
        await(() -> serverDialog(0, cat, 0).unread_mark && serverDialog(1, dan, 0).unread_mark ? true : null);

        selectRows(list, "Cat", "Dan");
        run(chats, AllChatsActions.MUTE);
        // muted asks the server directly whether each owner has muted the peer.
        await(() -> server.muted(ann.id, cat.id) && server.muted(bob.id, dan.id) ? true : null);

        // Each account's folder is offered; the chat of the other account follows in a second choice.
        selectRows(list, "Cat", "Dan");
        run(chats, AllChatsActions.FOLDER);
        // The label uses slot 0's server in both choices, as both accounts are signed up on the
        // one test server; the first click answers for Ann's chat, the second for Bob's.
        String work = "Work · " + OwpengramServers.getServerForAccount(0).name;
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), work));
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), work));
        await(() -> folderHas(0, cat) && folderHas(1, dan) ? true : null);

        // Archived chats leave the main list for the archive, unpinned; its row opens it.
        selectRows(list, "Cat", "Dan");
        run(chats, AllChatsActions.ARCHIVE);
        // Folder 1 is the archive; the chats must appear there and, as checked for Cat, be
        // unpinned and gone from folder 0.
        await(() -> serverDialog(0, cat, 1) != null && serverDialog(1, dan, 1) != null ? true : null);
        assertFalse(serverDialog(0, cat, 1).pinned);
        assertNull(serverDialog(0, cat, 0));
        // The archive gets its own row in the main list, titled by the ArchivedChats string, while
        // Cat's row leaves it.
        View archiveRow = await(() -> row(list, LocaleController.getString(R.string.ArchivedChats)));
        assertNull(row(list, "Cat"));
        tap(list, archiveRow);
        // Tapping the archive row opens a second AllChatsActivity holding the archived chats.
        AllChatsActivity archive = await(() -> LaunchActivity.getLastFragment() instanceof AllChatsActivity ? (AllChatsActivity) LaunchActivity.getLastFragment() : null);
        RecyclerListView archived = find(archive.getFragmentView(), RecyclerListView.class);

        selectRows(archived, "Cat", "Dan");
        run(archive, AllChatsActions.DELETE);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // DELETE asks first, and the deletion reaches the server only after the positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits first for the server to drop both dialogs, then for both rows to leave the archive
        // list.
        await(() -> serverDialog(0, cat, 1) == null && serverDialog(1, dan, 1) == null ? true : null);
        await(() -> row(archived, "Cat") == null && row(archived, "Dan") == null ? true : null);
    }

    @Test
    public void mergedSearchFindsMessagesOfEitherAccount() throws Exception {
        AllChatsActivity chats = openChats();
        await(() -> row(find(chats.getFragmentView(), RecyclerListView.class), "Dan"));
        // Item 1 of the action bar's menu opens the search field; the query "hi" matches both "Hi
        // Ann" and "Hi Bob".
        assertTrue(chats.getActionBar().createMenu().getItem(1).performClick());
        find(chats.getActionBar(), EditText.class).setText("hi");
        MergedChatsSearchView search = find(chats.getFragmentView(), MergedChatsSearchView.class);
        RecyclerListView results = find(search, RecyclerListView.class);
        // Each account's block is headed by its owner, with the message found on its server.
        String server = OwpengramServers.serverNameForAccount(0);
        // after returns the first message cell below each owner's header, so each account must
        // contribute its own result.
        View annMessage = await(() -> after(results, server + " · Ann", DialogCell.class));
        View bobMessage = await(() -> after(results, server + " · Bob", DialogCell.class));
        assertNotNull(annMessage);
        tap(results, bobMessage);
        ChatActivity chat = await(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getLastFragment() : null);
        // Bob's result opens on slot 1, his account, with Dan as the dialog.
        assertEquals(1, chat.getCurrentAccount());
        assertEquals(dan.id, chat.getDialogId());
    }

    @Test
    public void pinOverTheLimitPinsNone() throws Exception {
        // The server allows 3 pins; Ann has Cat pinned and three more chats.
        TLRPC.User eve = writer("Eve", ann), fay = writer("Fay", ann), gus = writer("Gus", ann);
        AllChatsActivity chats = openChats();
        RecyclerListView list = find(chats.getFragmentView(), RecyclerListView.class);
        // The limit comes from the account's config, loaded asynchronously. Once it reads 3 and
        // Cat is pinned, adding Eve, Fay and Gus would make four pins. That is one over the limit,
        // so the second PIN refuses all three instead of pinning some.
        await(() -> MessagesController.getInstance(0).maxPinnedDialogsCountDefault == 3 ? true : null);
        selectRows(list, "Cat");
        run(chats, AllChatsActions.PIN);
        await(() -> serverDialog(0, cat, 0).pinned ? true : null);

        selectRows(list, "Eve", "Fay", "Gus");
        run(chats, AllChatsActions.PIN);
        // The refusal text is built the way the app builds it, with the plural for 3 chats.
        String refused = LocaleController.formatString("PinFolderLimitReached", R.string.PinFolderLimitReached, LocaleController.formatPluralString("Chats", 3));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused));
        for (TLRPC.User user : new TLRPC.User[]{eve, fay, gus}) {
            // After the refusal, neither the local dialog nor the server's copy may be pinned.
            assertFalse(MessagesController.getInstance(0).dialogs_dict.get(user.id).pinned);
            assertFalse(serverDialog(0, user, 0).pinned);
        }

        // The selection stays; without Gus the two reach the limit and are pinned together.
        ShadowDialog.getLatestDialog().dismiss();
        // The selection survives the dialog; tapping Gus's row in selection mode takes him out,
        // leaving Eve and Fay, which with Cat make exactly three.
        tap(list, row(list, "Gus"));
        run(chats, AllChatsActions.PIN);
        await(() -> serverDialog(0, eve, 0).pinned && serverDialog(0, fay, 0).pinned ? true : null);
        assertFalse(serverDialog(0, gus, 0).pinned);
    }

    @Test
    public void staleTargetIsSkipped() throws Exception {
        AllChatsActivity chats = openChats();
        RecyclerListView list = find(chats.getFragmentView(), RecyclerListView.class);
        selectRows(list, "Cat", "Dan");
        run(chats, AllChatsActions.DELETE);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Bob's slot signs out while the question is open: his chat is no longer this list's to delete.
        UserConfig.getInstance(1).clearConfig();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing slot 1 while the question was open leaves only Cat's chat to delete; Dan's
        // dialog must still be in Bob's server list.
        await(() -> serverDialog(0, cat, 0) == null ? true : null);
        assertNotNull(serverDialog(1, dan, 0));
    }

    @Test
    public void clearIsHiddenWhenCacheOnlyAndServerChatsAreMixed() throws Exception {
        openChats();
        MessagesController controller = MessagesController.getInstance(0);
        // Waits for Cat's dialog to load, so the chat target below refers to a dialog that exists.
        await(() -> controller.dialogs_dict.get(cat.id));
        // A broadcast channel kept in this device's cache: clearing it only drops the cache.
        TLRPC.TL_channel news = new TLRPC.TL_channel();
        news.id = 9001;
        news.title = "News";
        controller.putChat(news, false);
        TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
        // A channel's dialog id is the negative of its id, here -9001; this dialog is put only
        // into the local dictionary, never on the server.
        dialog.id = -news.id;
        controller.dialogs_dict.put(dialog.id, dialog);
        AllChatsActions.Target channel = new AllChatsActions.Target(0, -news.id), chat = new AllChatsActions.Target(0, cat.id);
        assertTrue(AllChatsActions.available(Arrays.asList(channel), AllChatsActions.CLEAR));
        assertTrue(AllChatsActions.available(Arrays.asList(chat), AllChatsActions.CLEAR));
        // CLEAR is offered for either target alone but not for the two together, while MUTE stays
        // available for the mix.
        assertFalse(AllChatsActions.available(Arrays.asList(channel, chat), AllChatsActions.CLEAR));
        assertTrue(AllChatsActions.available(Arrays.asList(channel, chat), AllChatsActions.MUTE));
    }

    @Test
    public void contactsOfBothAccountsListedAndDeleted() throws Exception {
        // Each account gets one contact on its own server before the tab opens.
        addContact(0, cat);
        addContact(1, dan);
        AllContactsActivity contacts = openContacts();
        RecyclerListView list = find(contacts.getFragmentView(), RecyclerListView.class);
        selectRows(list, "Cat");
        run(contacts, CONTACTS_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the row leaves the list at once while the server deletion waits; Dan's
        // row, from the other account, stays.
        await(() -> row(list, "Cat") == null ? true : null);
        assertNotNull(row(list, "Dan"));
        // The deletion reaches the server once its undo time is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Only after the looper moves six seconds on does the deletion reach account 0's server;
        // account 1 keeps its one contact.
        await(() -> serverContacts(0).isEmpty() ? true : null);
        assertEquals(1, serverContacts(1).size());
    }

    @Test
    public void linkedContactsMergeEditUngroupAndUndo() throws Exception {
        addContact(0, cat);
        addContact(1, dan);
        AllContactsActivity contacts = openContacts();
        RecyclerListView list = find(contacts.getFragmentView(), RecyclerListView.class);
        selectRows(list, "Cat");
        // Tapping Dan while Cat is selected adds him to the selection, giving one route from each
        // account.
        tap(list, await(() -> row(list, "Dan")));
        run(contacts, CONTACTS_MERGE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The merge dialog asks for a name; its positive button then opens the editor of the new
        // person.
        find(confirm.getWindow().getDecorView(), EditText.class).setText("Pat");
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinkedContactEditActivity editor = await(() -> LaunchActivity.getLastFragment() instanceof LinkedContactEditActivity ? (LinkedContactEditActivity) LaunchActivity.getLastFragment() : null);
        // A Route pairs an account slot with a user id; the person holding Ann's route to Cat is
        // the merged one, named Pat with both routes.
        LinkedContacts.Route viaAnn = LinkedContacts.route(0, cat.id);
        LinkedContacts.Person pat = LinkedContacts.get().snapshot().person(viaAnn);
        assertEquals("Pat", pat.name);
        assertEquals(2, pat.routes.size());

        // The primary account is Bob's route to Dan.
        LinkedContacts.Route viaBob = LinkedContacts.route(1, dan.id);
        // Opens the primary chooser and picks Dan as Bob's account lists him; item 1 of the
        // editor's menu then saves.
        assertTrue(click(editor.getFragmentView(), LocaleController.getString(R.string.LinkedContactPrimary)));
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dan · " + LinkedContactUI.owner(viaBob)));
        assertTrue(editor.getActionBar().createMenu().getItem(1).performClick());
        // The saved primary is compared by route key; after saving, the list shows Pat in place of
        // Cat.
        await(() -> viaBob.key().equals(LinkedContacts.get().snapshot().person(viaAnn).primary) ? true : null);
        View patRow = await(() -> row(list, "Pat"));
        assertNull(row(list, "Cat"));

        // The row's folder leads to the editor again; ungrouping brings back the two rows, Undo groups them again.
        // The bulletin of the primary change goes first, so that its Undo is not taken for the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Tapping Pat's row offers an edit action that reopens the editor.
        tap(list, patRow);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LocaleController.getString(R.string.LinkedContactEditAction)));
        LinkedContactEditActivity again = await(() -> LaunchActivity.getLastFragment() instanceof LinkedContactEditActivity ? (LinkedContactEditActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(click(again.getFragmentView(), LocaleController.getString(R.string.LinkedContactUngroup)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Undo button appears in the launch activity's window once the ungroup is confirmed.
        View undo = await(() -> withText(LaunchActivity.instance.getWindow().getDecorView(), LocaleController.getString(R.string.Undo)));
        await(() -> row(list, "Cat") != null && row(list, "Dan") != null ? true : null);
        // After ungrouping, Ann's route to Cat belongs to no person; Undo must bring back the
        // person with its old id.
        assertNull(LinkedContacts.get().snapshot().person(viaAnn));
        assertTrue(undo.performClick());
        assertEquals(pat.id, await(() -> LinkedContacts.get().snapshot().person(viaBob)).id);
        await(() -> row(list, "Pat"));
    }

    @Test
    public void blockIsKeptOnlyWhenTheServerTakesIt() throws Exception {
        MessagesController controller = MessagesController.getInstance(0);
        controller.loadDialogs();
        await(() -> controller.dialogs_dict.get(cat.id));
        // blockPeer records the block and sends it; a message to Cat refused with YOU_BLOCKED_USER
        // shows the server took it.
        controller.blockPeer(cat.id);
        await(() -> "YOU_BLOCKED_USER".equals(error(0, messageTo(cat))) ? true : null);
        // A peer the server does not know is refused and unblocked again.
        long unknown = 987_654_321L;
        controller.blockPeer(unknown);
        // The unknown id is listed as blocked at once, then removed when the server refuses it,
        // while Cat's block stays.
        assertTrue(controller.blockePeers.indexOfKey(unknown) >= 0);
        await(() -> controller.blockePeers.indexOfKey(unknown) < 0 ? true : null);
        assertTrue(controller.blockePeers.indexOfKey(cat.id) >= 0);
    }

    @Test
    public void mergeNeedsTwoTo128Routes() throws Exception {
        ArrayList<LinkedContacts.Route> routes = new ArrayList<>();
        // Makes 129 users, ids 900001 to 900129, known to slot 0, with one route to each.
        for (int i = 1; i <= 129; i++) {
            TLRPC.TL_user user = new TLRPC.TL_user();
            user.id = 900_000 + i;
            user.first_name = "Peer " + i;
            MessagesController.getInstance(0).putUser(user, false);
            routes.add(LinkedContacts.route(0, user.id));
        }
        // One route is too few and 129 too many; the first route given twice counts as one and is
        // refused as well.
        assertNotNull(merge(routes.subList(0, 1), "One").error);
        assertNotNull(merge(routes, "Too many").error);
        // A route given twice counts once.
        ArrayList<LinkedContacts.Route> repeated = new ArrayList<>(routes.subList(0, 1));
        repeated.add(routes.get(0));
        assertNotNull(merge(repeated, "Same").error);
        // 128 routes, the upper bound, merge into one person holding all of them.
        Result most = merge(routes.subList(0, 128), "Many");
        assertNull(most.error);
        assertEquals(128, most.person.routes.size());
    }

    @Test
    public void undoAfterALaterChangeIsRefused() throws Exception {
        MessagesController.getInstance(0).loadDialogs();
        MessagesController.getInstance(1).loadDialogs();
        // Routes exist only once each slot has loaded its dialogs, so both are awaited before
        // merging.
        await(() -> LinkedContacts.route(0, cat.id) != null && LinkedContacts.route(1, dan.id) != null ? true : null);
        Result merged = merge(List.of(LinkedContacts.route(0, cat.id), LinkedContacts.route(1, dan.id)), "Pat");
        // Renames Pat to Pam, a later change to the same person, keeping the primary on
        // AUTO_PRIMARY.
        Result renamed = result(callback -> LinkedContacts.get().update(merged.person.id, "Pam", LinkedContacts.AUTO_PRIMARY, false, null, callback));
        assertNull(renamed.error);
        // Undoing the merge after the rename is refused and leaves Pam; undoing the rename, the
        // latest change, succeeds and brings back Pat.
        assertNotNull(result(callback -> LinkedContacts.get().undo(merged.undo, callback)).error);
        assertEquals("Pam", LinkedContacts.get().snapshot().people.get(merged.person.id).name);
        assertNull(result(callback -> LinkedContacts.get().undo(renamed.undo, callback)).error);
        assertEquals("Pat", LinkedContacts.get().snapshot().people.get(merged.person.id).name);
    }

    @Test
    public void contactsSortedByLastSeen() throws Exception {
        // Abe's session ends, Cat's stays bound: the server reports Abe last seen then, Cat online.
        int before = (int) (System.currentTimeMillis() / 1000);
        TLRPC.User abe = writer("Abe", ann);
        // Abe's last seen must then fall between before and now, compared below in whole seconds.
        ConnectionsManager.setSessionToken(4, null);
        addContact(0, abe);
        addContact(0, cat);
        // Waits until the server itself reports Abe offline before opening the tab.
        await(() -> serverStatus(0, abe) instanceof TLRPC.TL_userStatusOffline ? true : null);
        AllContactsActivity contacts = openContacts();
        RecyclerListView list = find(contacts.getFragmentView(), RecyclerListView.class);
        await(() -> row(list, "Abe") != null && row(list, "Cat") != null ? true : null);
        // Before the switch Abe's row comes first; the menu item with id 8710 reorders so that
        // Cat, online, is above Abe.
        assertTrue(list.indexOfChild(row(list, "Abe")) < list.indexOfChild(row(list, "Cat")));
        TLRPC.UserStatus seen = MessagesController.getInstance(0).getUser(abe.id).status;
        assertTrue(seen instanceof TLRPC.TL_userStatusOffline && seen.expires >= before && seen.expires <= System.currentTimeMillis() / 1000);
        assertTrue(MessagesController.getInstance(0).getUser(cat.id).status instanceof TLRPC.TL_userStatusOnline);
        assertTrue(contacts.getActionBar().createMenu().getItem(8710).performClick());
        await(() -> list.indexOfChild(row(list, "Cat")) >= 0 && list.indexOfChild(row(list, "Cat")) < list.indexOfChild(row(list, "Abe")) ? true : null);
    }

    @Test
    public void separatedPairVetoesAutomaticGrouping() throws Exception {
        // Cat is a contact of Ann and of Bob, so Cat's phone groups the two routes into one person.
        addContact(0, cat);
        // Cat becomes a contact of both accounts, giving two routes that share one phone.
        addContact(1, cat);
        openContacts();
        // Polls until the automatic pass has grouped both routes into one person.
        LinkedContacts.Person grouped = await(() -> {
            LinkedContacts.Route route = LinkedContacts.route(0, cat.id);
            LinkedContacts.Person person = route == null ? null : LinkedContacts.get().snapshot().person(route);
            return person != null && person.routes.size() == 2 ? person : null;
        });
        // Removing the grouped person separates the pair; a later automatic pass must not join
        // them again.
        assertNull(result(callback -> LinkedContacts.get().remove(grouped.id, null, callback)).error);
        // The next automatic pass still finds the shared phone; an edit queued behind it answers once it is done.
        LinkedContacts.get().scheduleAutomatic();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // undo(null) is refused, and its answer comes only after the queued pass, so the checks
        // below see that pass's outcome.
        assertNotNull(result(callback -> LinkedContacts.get().undo(null, callback)).error);
        assertNull(LinkedContacts.get().snapshot().person(LinkedContacts.route(0, cat.id)));
        assertNull(LinkedContacts.get().snapshot().person(LinkedContacts.route(1, cat.id)));
    }

    // ---- helpers

    private static final class Result {
        /**
         * Holds the arguments of one LinkedContacts callback; error is null on success.
         */
        LinkedContacts.Person person;
        LinkedContacts.Undo undo;
        Throwable error;
    }

    /**
     * Merges the routes under name and waits for the outcome, passing null as the third argument.
     */
    private static Result merge(List<LinkedContacts.Route> routes, String name) {
        return result(callback -> LinkedContacts.get().merge(routes, name, null, callback));
    }

    /** Runs a LinkedContacts edit and waits for its callback. */
    private static Result result(java.util.function.Consumer<LinkedContacts.Callback> edit) {
        // The callback may come on another thread, hence the AtomicReference; await keeps running
        // the main looper until it is set, failing after 10 s.
        AtomicReference<Result> done = new AtomicReference<>();
        edit.accept((person, undo, error) -> {
            Result result = new Result();
            result.person = person;
            result.undo = undo;
            result.error = error;
            done.set(result);
        });
        return await(done::get);
    }

    /** Clicks the view showing text; false when there is none. */
    static boolean click(View root, String text) {
        // Finds the first view, depth-first in child order, whose text matches.
        View view = withText(root, text);
        if (view == null) return false;
        // The click goes to the nearest clickable ancestor of the text, since labels inside a row
        // are often not clickable themselves; idling afterwards runs what the click posted.
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        boolean clicked = clickable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return clicked;
    }

    static View withText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches the
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ArrayList<TLRPC.TL_contact> serverContacts(int account) {
        // Asks the server directly through call, bypassing what the app has cached.
        return ((TLRPC.TL_contacts_contacts) call(account, new TLRPC.TL_contacts_getContacts())).contacts;
    }

    /** The status of the user in the account's contacts as the server lists them now, or null. */
    private static TLRPC.UserStatus serverStatus(int account, TLRPC.User user) {
        // Linear search of the users the server lists alongside the contacts.
        for (TLRPC.User found : ((TLRPC.TL_contacts_contacts) call(account, new TLRPC.TL_contacts_getContacts())).users) if (found.id == user.id) return found.status;
        return null;
    }

    /** Makes the user a contact of the account's user on the server. */
    private static void addContact(int account, TLRPC.User user) throws Exception {
        TLRPC.TL_contacts_importContacts request = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact phone = new TLRPC.TL_inputPhoneContact();
        phone.phone = user.phone;
        phone.first_name = user.first_name;
        phone.last_name = "";
        request.contacts.add(phone);
        // The import goes by phone, so the user must have signed up with that number; the server
        // must report exactly one imported contact.
        assertEquals(1, ((TLRPC.TL_contacts_importedContacts) call(account, request)).imported.size());
    }

    /** Starts the program and opens the contacts tab. */
    static AllContactsActivity openContacts() throws Exception {
        openChats();
        MainTabsActivity tabs = (MainTabsActivity) LaunchActivity.getLastFragment();
        // Switches to the contacts tab by clicking its label before returning that page.
        assertTrue(click(tabs.getFragmentView(), LocaleController.getString(R.string.TgNearbyContacts)));
        return (AllContactsActivity) page(tabs, MainTabsActivity.TAB_CONTACTS);
    }

    /** The first view of type after the section header with this text, or null. */
    static <T extends View> T after(RecyclerListView list, String header, Class<T> type) {
        boolean seen = false;
        // Scans laid-out children in order; seen never resets, so if the header's block has no
        // matching view, the first match in a later block is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof GraySectionCell && hasText(child, header)) seen = true;
            else if (seen && type.isInstance(child)) return type.cast(child);
        }
        return null;
    }

    /** A user who signs in on slot 4 only to write to, and so start a chat with, the account's user. */
    private static TLRPC.User writer(String name, TLRPC.User to) throws Exception {
        // Slot 4 is reused: each writer signs up there, writes once and is cleared, so the next
        // writer can take the slot.
        TLRPC.User user = signUp(4, name);
        send(4, to, "Hi from " + name);
        UserConfig.getInstance(4).clearConfig();
        return user;
    }

    /** Long-presses each row: the first starts the selection. */
    static void selectRows(RecyclerListView list, String... titles) {
        // Waits for each row before pressing it, since rows appear as data loads.
        for (String title : titles) longPress(list, await(() -> row(list, title)));
    }

    static void longPress(View list, View row) {
        // Window coordinates are turned into the list's own: for a row at the list's left edge
        // with width 1000, x is 700.
        int[] listAt = new int[2], rowAt = new int[2];
        list.getLocationInWindow(listAt);
        row.getLocationInWindow(rowAt);
        // Away from the avatar, where a long press would start a drag.
        float x = rowAt[0] - listAt[0] + row.getWidth() * 0.7f, y = rowAt[1] - listAt[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms between down and up exceeds the platform's long-press timeout, so the list takes
        // it as a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        long later = SystemClock.uptimeMillis();
        // The up event keeps the down time of the same gesture, with the later time as its event
        // time.
        list.dispatchTouchEvent(MotionEvent.obtain(now, later, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View item(BaseFragment fragment, int action) {
        // Fails here if the action mode lacks the item or hides it, so run also checks that an
        // action is offered before clicking it.
        View item = fragment.getActionBar().createActionMode().getItem(action);
        assertNotNull(item);
        assertEquals(View.VISIBLE, item.getVisibility());
        return item;
    }

    static void run(BaseFragment fragment, int action) {
        assertTrue(item(fragment, action).performClick());
        // Idling runs what the click posted before the caller looks at dialogs or the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TLRPC.TL_messages_updateDialogFilter newFolder(String title) {
        TLRPC.TL_messages_updateDialogFilter request = new TLRPC.TL_messages_updateDialogFilter();
        // The same id 2 goes in both the request and the filter; folderHas later reads the first
        // folder the server returns.
        request.id = 2;
        request.filter = new TLRPC.TL_dialogFilter();
        request.filter.id = 2;
        request.filter.title = new TLRPC.TL_textWithEntities();
        request.filter.title.text = title;
        return request;
    }

    /** Whether the account's first chat folder on the server includes the user. */
    private static boolean folderHas(int account, TLRPC.User user) {
        // Reads the first folder the server lists, which the tests expect to be Work, and matches
        // include_peers by user id.
        TLRPC.TL_dialogFilter folder = ((TLRPC.TL_messages_dialogFilters) call(account, new TLRPC.TL_messages_getDialogFilters())).filters.get(0);
        for (TLRPC.InputPeer peer : folder.include_peers) if (peer.user_id == user.id) return true;
        return false;
    }

    /** The account's dialog with user in the folder as the server lists it now, or null. */
    private static TLRPC.Dialog serverDialog(int account, TLRPC.User user, int folder) {
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        // 0 asks for the main list and 1 for the archive; only the first 100 dialogs from the
        // start are searched.
        request.folder_id = folder;
        request.offset_peer = new TLRPC.TL_inputPeerEmpty();
        request.limit = 100;
        for (TLRPC.Dialog dialog : ((TLRPC.messages_Dialogs) call(account, request)).dialogs) if (dialog.id == user.id) return dialog;
        return null;
    }

    /** Starts the program and returns the page of its chats tab. */
    static AllChatsActivity openChats() throws Exception {
        // Each call launches a new LaunchActivity, whose last fragment must be the tabs.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        BaseFragment tabs = LaunchActivity.getLastFragment();
        assertTrue(tabs instanceof MainTabsActivity);
        return (AllChatsActivity) page(tabs, MainTabsActivity.TAB_CHATS);
    }

    private static BaseFragment page(BaseFragment tabs, int tab) throws Exception {
        // pages is private in MainTabsActivity, so reflection reads it; the tab constant indexes
        // the array.
        Field pages = MainTabsActivity.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return ((BaseFragment[]) pages.get(tabs))[tab];
    }

    /** The laid-out row whose title is text, or null. */
    static View row(RecyclerListView list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view reads as null; the
        // text may match any TextView in the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (hasText(child, text)) return child;
        }
        return null;
    }

    /** Runs the main looper, its clock moving on, until value gives non-null; 10 s at most. */
    static <T> T await(Supplier<T> value) {
        // The deadline is in real time while each round moves the looper's clock by 100 ms; the
        // short sleep gives the server's threads time between rounds. Suppliers give null for not
        // yet, hence the "? true : null" pattern in callers.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T result = value.get();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static boolean hasText(View view, String text) {
        // Same walk as withText, answering only whether a match exists.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static TLRPC.User signUp(int account, String name) {
        // Phone numbers count up from lastPhone, zero-padded to four digits.
        return TestAccounts.signUp(server, account, "+7 901 000-" + String.format("%04d", ++lastPhone), name);
    }

    private static void send(int account, TLRPC.User to, String text) throws Exception {
        TLRPC.TL_messages_sendMessage send = messageTo(to);
        send.message = text;
        call(account, send);
    }

    private static TLRPC.TL_messages_sendMessage messageTo(TLRPC.User to) {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = to.id;
        send.peer = peer;
        // Default text that send overwrites; error() sends it unchanged.
        send.message = "Hello";
        // nanoTime gives each message a random_id that differs from the one before.
        send.random_id = System.nanoTime();
        return send;
    }

    /** The error text the server answers the request with, or null. */
    private static String error(int account, TLObject request) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> text = new AtomicReference<>();
        // Sends through the slot's own app connection rather than through call; the latch waits up
        // to 10 s of real time, and null is returned when the server answers without error.
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            if (error != null) text.set(error.text);
            latch.countDown();
        });
        try {
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return text.get();
    }

}
