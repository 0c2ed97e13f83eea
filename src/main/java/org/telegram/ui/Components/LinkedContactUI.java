/*
 * Provides the UI for linked contacts, where one person groups several routes across Telegram
 * accounts, MAX accounts and nearby mesh peers. Static helpers turn a route, or a ChatRoute (a
 * route plus a dialog id), into labels, timestamps, sort orders and navigation. Each helper
 * branches on max(), then nearby(), and otherwise treats the route as a Telegram account index. A
 * merge starts from a drag onto a drop target or from the picker, goes through confirm() and ends
 * on the edit screen. Folder is a modal popup listing a person's chats or routes; it refreshes
 * from notifications and watchers while shown and animates out of the tapped avatar.
 */
package org.telegram.ui.Components;

import static java.lang.Math.max;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.AllChatsActivity;
import org.telegram.ui.AllContactsActivity;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ContactsActivity;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LinkedContactEditActivity;
import org.telegram.ui.MaxAccountActivity;
import org.telegram.ui.MaxChatActivity;
import org.telegram.ui.MaxContactActivity;
import org.telegram.ui.NearbyPeerActivity;
import org.telegram.ui.NearbyPrivateActivity;
import org.telegram.ui.ProfileActivity;

/**
 * Holds only static members and nested types, so callers use it without creating an instance.
 */
public abstract class LinkedContactUI {
	/**
	 * Builds the secondary label for a route. Nearby routes show only the server name. MAX routes
	 * add the account name after a middle dot. Telegram routes format LinkedContactOwner with the
	 * current user's name. A missing MAX account, a negative Telegram account index or a null
	 * current user falls back to the LinkedContactUnavailable text.
	 */
	public static String owner(LinkedContacts.Route route) {
		if (route.nearby()) return route.serverName;
		if (route.max()) {
			MaxModels.Account account = route.maxAccount();
			return route.serverName + " · " + (account == null ? LocaleController.getString(R.string.LinkedContactUnavailable) : account.name);
		}
		int account = route.account();
		TLRPC.User user = account < 0 ? null : UserConfig.getInstance(account).getCurrentUser();
		return LocaleController.formatString("LinkedContactOwner", R.string.LinkedContactOwner, route.serverName, user == null ? LocaleController.getString(R.string.LinkedContactUnavailable) : UserObject.getUserName(user));
	}

	/**
	 * Collects one ChatRoute per saved-messages route. Telegram accounts are probed by index up to
	 * MAX_ACCOUNT_COUNT and use the route's peer as the dialog id; MAX accounts use dialog 0.
	 * Accounts without a saved route are skipped, so the result can be empty, and it is not
	 * sorted.
	 */
	public static List<ChatRoute> savedChats() {
		ArrayList<ChatRoute> items = new ArrayList<>();
		for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
			LinkedContacts.Route route = LinkedContacts.savedRoute(account);
			if (route != null) items.add(new ChatRoute(route, route.peer));
		}
		for (MaxModels.Account account : MaxAccounts.get().accounts()) {
			LinkedContacts.Route route = LinkedContacts.maxSavedRoute(account);
			if (route != null) items.add(new ChatRoute(route, 0));
		}
		return items;
	}

	/**
	 * Shows a one-button alert for a string resource. It does nothing once the fragment has no
	 * activity, so async callbacks can call it after the screen has closed.
	 */
	public static void error(BaseFragment fragment, int text) {
		if (fragment.getParentActivity() != null) {
			fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
				.setMessage(LocaleController.getString(text))
				.setPositiveButton(LocaleController.getString(R.string.OK), null)
				.create());
		}
	}

	/**
	 * Shows a bulletin whose Undo action reverts the change described by undo. If the undo reports
	 * an error, an error dialog appears. If it succeeds while the host is the edit screen, that
	 * screen is finished.
	 */
	public static void changed(BaseFragment fragment, LinkedContacts.Undo undo, int text) {
		if (fragment.getParentActivity() == null)
			return;

		BulletinFactory.of(fragment).createSimpleBulletin(R.raw.contacts_sync_on, LocaleController.getString(text), LocaleController.getString(R.string.Undo), () ->
			LinkedContacts.get().undo(undo, (person, changed, e) -> {
				if (e != null) {
					error(fragment, R.string.LinkedContactUndoChanged);
					return;
				}
				if (fragment instanceof LinkedContactEditActivity)
					fragment.finishFragment();
			})
		).show();
	}

	/**
	 * Opens the contact picker in this fragment's account scope. The picked route goes to
	 * confirm() together with route, so a pick leads to the same merge dialog as a drag. A null
	 * route does nothing.
	 */
	public static void pick(BaseFragment fragment, LinkedContacts.Route route) {
		if (route == null)
			return;

		AllContactsActivity contacts = new AllContactsActivity(route, picked -> confirm(fragment, route, picked));
		contacts.setAccountNavigationScope(fragment.getCurrentAccount());
		fragment.presentFragment(contacts);
	}

	public static void edit(BaseFragment fragment, LinkedContacts.Person person) {
		edit(fragment, person, null);
	}

	/**
	 * Opens the edit screen for person.id and hands over undo, so that screen can revert the
	 * change that led to it. A null person, such as one no longer in the snapshot, is ignored.
	 */
	private static void edit(BaseFragment fragment, LinkedContacts.Person person, LinkedContacts.Undo undo) {
		if (person != null) {
			LinkedContactEditActivity activity = new LinkedContactEditActivity(person.id, undo);
			activity.setAccountNavigationScope(fragment.getCurrentAccount());
			fragment.presentFragment(activity);
		}
	}

	public static void confirm(BaseFragment fragment, LinkedContacts.Route left, LinkedContacts.Route right) {
		confirm(fragment, Arrays.asList(left, right));
	}

	/**
	 * Validates the routes and shows the merge dialog. Only the first two routes are checked. The
	 * call ends quietly when there are fewer than two, when either is null, when they share a key,
	 * or when the current snapshot already places both in one person. Every route in items is
	 * still listed in the dialog and passed to merge().
	 */
	public static void confirm(BaseFragment fragment, List<LinkedContacts.Route> items) {
		if (items.size() < 2)
			return;

		final LinkedContacts.Route left = items.get(0);
		final LinkedContacts.Route right = items.get(1);
		if (left == null || right == null || left.key().equals(right.key()))
			return;
		LinkedContacts.Person oldLeft = LinkedContacts.get().snapshot().person(left);
		LinkedContacts.Person oldRight = LinkedContacts.get().snapshot().person(right);
		if (oldLeft != null && oldRight != null && oldLeft.id.equals(oldRight.id))
			return;

		final Activity activity = fragment.getParentActivity();
		if (activity == null)
			return;

		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(dp(20), 0, dp(20), 0);
		// Each route is shown with its current person, if any, so the dialog shows which existing
		// groups the merge pulls together.
		for (LinkedContacts.Route item : items) {
			ContactFolderCell cell = new ContactFolderCell(activity);
			cell.bind(LinkedContacts.get().snapshot().person(item), Collections.singletonList(item), item.name(), owner(item), 0, false);
			container.addView(cell);
		}
		final EditTextBoldCursor name = new EditTextBoldCursor(activity);
		name.setSingleLine(true);
		// The name is prefilled from the left route's existing person, else from the left route's
		// own name. Select-all on focus lets typing replace it.
		name.setText(oldLeft != null ? oldLeft.name : left.name());
		name.setHint(LocaleController.getString(R.string.LinkedContactName));
		name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
		name.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
		name.setSelectAllOnFocus(true);
		container.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
		TextView local = new TextView(activity);
		local.setText(LocaleController.getString(R.string.LinkedContactLocal));
		local.setTextSize(14);
		local.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
		container.addView(local, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 12));

		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(LocaleController.getString(R.string.LinkedContactConfirm))
			.setView(container)
			.setPositiveButton(LocaleController.getString(R.string.LinkedContactConfirm), null)
			.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
			.create();
		// A null result from showDialog means the dialog was not shown, so no button is wired. The
		// positive button gets its listener here rather than through the builder, so this handler
		// decides when the dialog closes.
		if (fragment.showDialog(dialog) == null)
			return;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
			// A name that is blank after trimming keeps the dialog open and moves focus back to
			// the field.
			String query = name.getText().toString().trim();
			if (query.isEmpty()) {
				name.requestFocus();
				return;
			}
			// The button stays disabled while the merge runs, so a double tap cannot start a
			// second merge. The callback re-enables it on both failure and success.
			button.setEnabled(false);
			// The left person's primary identity is passed to merge(), or null when the left route
			// had no person yet.
			LinkedContacts.get().merge(items, query, oldLeft == null ? null : oldLeft.primary, (person, changed, e) -> {
				button.setEnabled(true);
				if (e != null) {
					error(fragment, R.string.LinkedContactFailed);
					return;
				}
				dialog.dismiss();
				// On success, any multi-selection in the known host screens is cleared.
				if (fragment instanceof ContactsActivity)
					((ContactsActivity) fragment).clearLocalSelection();
				else if (fragment instanceof AllChatsActivity)
					((AllChatsActivity) fragment).clearLinkedSelection();
				else if (fragment instanceof DialogsActivity)
					((DialogsActivity) fragment).clearLinkedSelection();
				// From the edit screen, that screen closes without animation and a new edit screen
				// for the merged person opens from the fragment beneath it. The stack therefore
				// keeps one edit screen. With no background fragment, nothing new opens.
				if (fragment instanceof LinkedContactEditActivity) {
					BaseFragment background = fragment.getParentLayout() == null ? null : fragment.getParentLayout().getBackgroundFragment();
					fragment.finishFragment(false);
					if (background != null)
						edit(background, person, changed);
				} else {
					edit(fragment, person, changed);
				}
			});
		});
	}

	/**
	 * Lists the existing chats for each of the person's routes, newest first via sortChats(). A
	 * MAX route adds its personal chat if the account has one. A nearby route adds dialog 0 only
	 * when active and present in the inbox. A Telegram route adds every dialog in folders 0 and 1
	 * whose peerForDialog equals the route's peer. A null person gives an empty list.
	 */
	public static List<ChatRoute> chats(LinkedContacts.Person person) {
		ArrayList<ChatRoute> items = new ArrayList<>();
		if (person == null)
			return items;

		for (LinkedContacts.Route route : person.routes) {
			if (route.max()) {
				MaxModels.Account account = route.maxAccount();
				MaxModels.Chat chat = account == null ? null : account.personal(route.peer);
				if (chat != null)
					items.add(new ChatRoute(route, chat.id));
				continue;
			}
			if (route.nearby()) {
				if (route.active() && NearbySession.get().inbox.peer(route.meshPeer) != null)
					items.add(new ChatRoute(route, 0));
				continue;
			}
			int account = route.account();
			if (account < 0)
				continue;
			MessagesController controller = MessagesController.getInstance(account);
			for (TLRPC.Dialog dialog : controller.getDialogs(0)) {
				if (LinkedContacts.peerForDialog(account, dialog.id) == route.peer)
					items.add(new ChatRoute(route, dialog.id));
			}
			for (TLRPC.Dialog dialog : MessagesController.getInstance(account).getDialogs(1)) {
				if (LinkedContacts.peerForDialog(account, dialog.id) == route.peer)
					items.add(new ChatRoute(route, dialog.id));
			}
		}
		sortChats(items);
		return items;
	}

	/**
	 * Returns a chat's latest activity in seconds for sorting, or 0 when unknown. MAX divides
	 * chat.date by 1000. Nearby takes the later of a non-empty draft's time and the latest message
	 * change, divided by 1000. Telegram takes the largest of last_message_date, a saved draft's
	 * date, and each cached message's date and edit_date. For example, a dialog last messaged at
	 * 100 with a draft saved at 250 sorts as 250.
	 */
	public static int date(ChatRoute item) {
		if (item.route.max()) {
			MaxModels.Account account = item.route.maxAccount();
			MaxModels.Chat chat = account == null ? null : account.chat(item.dialog);
			return chat == null ? 0 : (int) (chat.date / 1000);
		}
		if (item.route.nearby()) {
			NearbyInbox.Peer peer = NearbySession.get().inbox.peer(item.route.meshPeer);
			long date = 0;
			if (peer != null && !peer.draft.isEmpty())
				date = peer.draftAt;
			date = Math.max(date, NearbySession.get().inbox.latestMessageChange(item.route.meshPeer));
			return (int) (date / 1000);
		}
		int account = item.route.account();
		TLRPC.Dialog dialog = account < 0 ? null : MessagesController.getInstance(account).dialogs_dict.get(item.dialog);
		int date = dialog == null ? 0 : dialog.last_message_date;
		if (account >= 0) {
			TLRPC.DraftMessage draft = MediaDataController.getInstance(account).getDraft(item.dialog, 0);
			// Only a TL_draftMessage contributes a date; any other draft type leaves date
			// unchanged.
			if (draft instanceof TLRPC.TL_draftMessage)
				date = max(date, draft.date);
			ArrayList<MessageObject> messages = MessagesController.getInstance(account).dialogMessage.get(item.dialog);
			if (messages != null) {
				for (MessageObject it : messages)
					date = max(date, max(it.messageOwner.date, it.messageOwner.edit_date));
			}
		}
		return date;
	}

	/**
	 * Runs resolved once the route's Telegram user or chat is in memory. If either is already
	 * known, it runs synchronously. Otherwise the user is loaded from local storage on the storage
	 * queue, and the result comes back on the UI thread. A load exception is logged and treated as
	 * not found.
	 */
	private static void withUser(BaseFragment fragment, LinkedContacts.Route route, Runnable resolved) {
		final int account = route.account();
		if (account < 0) {
			error(fragment, R.string.LinkedContactNoActive);
			return;
		}
		if (route.user() != null || route.chat() != null) {
			resolved.run();
			return;
		}

		// The top fragment is captured now, so a late load does not navigate after the user has
		// moved to another screen.
		final BaseFragment source = fragment.getParentLayout() == null ? null : fragment.getParentLayout().getLastFragment();
		MessagesStorage.getInstance(account).getStorageQueue().postRunnable(() -> {
			TLRPC.User user = null;
			try {
				user = MessagesStorage.getInstance(account).getUser(route.peer);
			} catch (Exception e) {
				FileLog.e(e);
			}
			TLRPC.User found = user;
			AndroidUtilities.runOnUIThread(() -> {
				// Gives up silently when the fragment has no activity, is finished or being
				// removed, or is no longer below the top fragment captured earlier.
				if (fragment.getParentActivity() == null || fragment.isFinished || fragment.isRemovingFromStack() || source != null && (fragment.getParentLayout() == null || fragment.getParentLayout().getLastFragment() != source))
					return;
				// route.account() is evaluated again. If it no longer equals the captured index,
				// the loaded user is not used.
				if (route.account() != account) {
					error(fragment, R.string.LinkedContactNoActive);
					return;
				}
				if (found == null) {
					error(fragment, R.string.LinkedContactPeerUnavailable);
					return;
				}
				MessagesController.getInstance(account).putUser(found, true);
				resolved.run();
			});
		});
	}

	/**
	 * Opens the chat for a ChatRoute. MAX opens by account uuid and dialog id. Nearby opens the
	 * private mesh chat when the route is active. Telegram first resolves the peer through
	 * withUser(), then calls openResolved(). A missing MAX account or an inactive nearby route
	 * shows the no-active error.
	 */
	public static void open(BaseFragment fragment, ChatRoute item) {
		if (item.route.max()) {
			MaxModels.Account account = item.route.maxAccount();
			if (account == null) {
				error(fragment, R.string.LinkedContactNoActive);
				return;
			}
			fragment.presentFragment(new MaxChatActivity(account.uuid, item.dialog));
			return;
		}
		if (item.route.nearby()) {
			if (!item.route.active()) {
				error(fragment, R.string.LinkedContactNoActive);
				return;
			}
			fragment.presentFragment(new NearbyPrivateActivity(item.route.meshPeer));
			return;
		}
		withUser(fragment, item.route, () -> openResolved(fragment, item));
	}

	private static void openResolved(BaseFragment fragment, ChatRoute item) {
		int account = item.route.account();
		// Rechecks that the dialog still belongs to the route. For a user peer (0 or more), the
		// dialog is mapped through peerForDialog. For a chat peer (negative), the dialog id must
		// equal the peer itself. For example, peer -500 with dialog -500 passes, while peer 42
		// with a dialog mapping to 43 fails.
		if (account < 0 || (item.route.peer >= 0 ? LinkedContacts.peerForDialog(account, item.dialog) : item.dialog) != item.route.peer) {
			error(fragment, R.string.LinkedContactNoActive);
			return;
		}
		Bundle args = new Bundle();
		// Encrypted dialogs open by encrypted chat id. Otherwise a negative peer becomes a
		// positive chat_id (peer -500 gives 500), and any other peer becomes user_id.
		if (DialogObject.isEncryptedDialog(item.dialog)) {
			args.putInt("enc_id", DialogObject.getEncryptedChatId(item.dialog));
		} else if (item.route.peer < 0) {
			args.putLong("chat_id", -item.route.peer);
		} else {
			args.putLong("user_id", item.route.peer);
		}
		ChatActivity chat = new ChatActivity(args);
		chat.setAccountNavigationScope(account);
		fragment.presentFragment(chat);
	}

	/**
	 * Opens the profile for a route. A MAX saved route opens the account screen and other MAX
	 * routes open the contact screen. Nearby routes open the peer screen when active. Telegram
	 * routes resolve through withUser() first.
	 */
	public static void profile(BaseFragment fragment, LinkedContacts.Route route) {
		if (route.max()) {
			MaxModels.Account account = route.maxAccount();
			if (account == null) {
				error(fragment, R.string.LinkedContactNoActive);
				return;
			}
			fragment.presentFragment(route.saved() ? new MaxAccountActivity(account.uuid) : new MaxContactActivity(route));
			return;
		}
		if (route.nearby()) {
			if (!route.active()) {
				error(fragment, R.string.LinkedContactNoActive);
				return;
			}
			fragment.presentFragment(new NearbyPeerActivity(route.meshPeer));
			return;
		}
		withUser(fragment, route, () -> profileResolved(fragment, route));
	}

	private static void profileResolved(BaseFragment fragment, LinkedContacts.Route route) {
		int account = route.account();
		if (account < 0) {
			error(fragment, R.string.LinkedContactNoActive);
			return;
		}
		Bundle args = new Bundle();
		// The sign picks the key and abs() gives the id, so peer -500 opens chat_id 500 and peer
		// 42 opens user_id 42.
		args.putLong(route.peer < 0 ? "chat_id" : "user_id", Math.abs(route.peer));
		ProfileActivity profile = new ProfileActivity(args);
		profile.setAccountNavigationScope(account);
		fragment.presentFragment(profile);
	}

	// Inactive routes sort last; active routes without a known time sort just above them.
	public static int lastSeen(LinkedContacts.Route route) {
		if (!route.active())
			return Integer.MIN_VALUE;
		// A MAX contact with no record, or with lastSeen 0, gets -2147483647, one above
		// Integer.MIN_VALUE, which is the unknown-time value.
		if (route.max()) {
			MaxModels.Account account = route.maxAccount();
			MaxModels.Contact contact = account == null ? null : account.contacts.get(route.peer);
			return contact == null || contact.lastSeen == 0 ? -2147483647 : contact.lastSeen;
		}
		// An online nearby peer gets Integer.MAX_VALUE, above any real timestamp, so it sorts
		// first under contactOrder.
		if (route.nearby())
			return NearbySession.get().online(route.meshPeer) ? Integer.MAX_VALUE : -2147483647;
		// Telegram uses the user's status expires value. A missing user or status, or expires 0,
		// counts as unknown.
		TLRPC.User user = route.user();
		return user == null || user.status == null || user.status.expires == 0 ? -2147483647 : user.status.expires;
	}

	/**
	 * Breaks ties. Routes on server "tg-ru" come first, because the swapped Boolean.compare
	 * arguments rank true before false. Then keys follow in ascending string order, so only routes
	 * with equal keys compare as 0.
	 */
	private static int stableOrder(LinkedContacts.Route left, LinkedContacts.Route right) {
		int source = Boolean.compare("tg-ru".equals(right.server), "tg-ru".equals(left.server));
		return source != 0 ? source : left.key().compareTo(right.key());
	}

	/**
	 * Sorts the most recently seen first, then applies stableOrder. For example, left seen at 900
	 * and right at 500 gives compare(500, 900) = -1, so left comes first.
	 */
	public static int contactOrder(LinkedContacts.Route left, LinkedContacts.Route right) {
		int seen = Integer.compare(lastSeen(right), lastSeen(left));
		return seen != 0 ? seen : stableOrder(left, right);
	}

	/**
	 * Sorts in place: newest date() first, then stableOrder on the routes, then the ChatRoute key,
	 * so two chats of the same route still get a fixed order. date() is recomputed on every
	 * comparison from live controller state.
	 */
	public static void sortChats(List<ChatRoute> items) {
		items.sort((left, right) -> {
			int compare = Integer.compare(date(right), date(left));
			if (compare == 0)
				compare = stableOrder(left.route, right.route);
			return compare != 0 ? compare : left.key().compareTo(right.key());
		});
	}

	public static LinkedContacts.Route preferred(LinkedContacts.Person person) {
		return person == null ? null : preferred(person.primary, person.routes);
	}

	public static LinkedContacts.Route preferred(String identity, List<LinkedContacts.Route> routes) {
		if (identity == null || identity.isEmpty())
			return null;
		if ("@auto".equals(identity)) {
			LinkedContacts.Route best = null;
			for (LinkedContacts.Route route : routes) {
				if (!route.active() || !"tg-ru".equals(route.server))
					continue;
				if (best == null || contactOrder(route, best) < 0)
					best = route;
			}
			return best;
		}
		for (LinkedContacts.Route route : routes) {
			if (route.key().equals(identity) && route.active())
				return route;
		}
		return null;
	}

	/**
	 * Returns the preferred route when there is one. Otherwise it sorts a copy of the routes by
	 * contactOrder and returns the first active one. It returns null for a null person or when no
	 * route is active.
	 */
	public static LinkedContacts.Route available(LinkedContacts.Person person) {
		LinkedContacts.Route primary = preferred(person);
		if (primary != null)
			return primary;
		if (person == null)
			return null;
		ArrayList<LinkedContacts.Route> items = new ArrayList<>(person.routes);
		items.sort(LinkedContactUI::contactOrder);
		for (LinkedContacts.Route route : items) {
			if (route.active())
				return route;
		}
		return null;
	}

	/**
	 * Chooses the chat to open by default. The active chat with the largest lastMessageAt wins,
	 * with ties broken by stableOrder and then by key. A chat with a time of 0 or less is never
	 * picked here. If no chat has a positive time, the choice falls back to primaryChat().
	 */
	public static ChatRoute defaultChat(LinkedContacts.Person person, List<ChatRoute> chats) {
		ChatRoute selected = null;
		long selectedDate = 0;
		for (ChatRoute item : chats) {
			if (!item.route.active())
				continue;
			long date = lastMessageAt(item);
			// Skips the item unless its time is newer, or equal and positive with the item ranking
			// before the current pick. For example, a "tg-ru" chat at 300 replaces a non-"tg-ru"
			// pick at 300. A time of 0 is always skipped, because selectedDate starts at 0.
			if (date <= selectedDate && (date <= 0 || date != selectedDate || selected != null && stableOrder(item.route, selected.route) >= 0 && (stableOrder(item.route, selected.route) != 0 || item.key().compareTo(selected.key()) >= 0)))
				continue;
			selected = item;
			selectedDate = date;
		}
		return selected != null ? selected : primaryChat(person, chats);
	}

	/**
	 * Returns the time of the last real message, or 0 when there is none. MAX reads
	 * lastMessage.time from the raw chat JSON and returns 0 for status REMOVED or the saved-dialog
	 * welcome text. Nearby asks the inbox. Telegram multiplies second values by 1000L in long
	 * arithmetic; for example, 2,200,000 seconds becomes 2,200,000,000, which would overflow an
	 * int. Unlike date(), drafts and edits are ignored.
	 */
	public static long lastMessageAt(ChatRoute item) {
		if (item.route.max()) {
			MaxModels.Account account = item.route.maxAccount();
			MaxModels.Chat chat = account == null ? null : account.chat(item.dialog);
			JSONObject message = chat == null ? null : chat.raw.optJSONObject("lastMessage");
			if (message == null || "REMOVED".equals(message.optString("status")) || "welcome.saved.dialog.message".equals(message.optString("text")))
				return 0;
			return message.optLong("time");
		}
		if (item.route.nearby())
			return NearbySession.get().inbox.latestMessageAt(item.route.meshPeer);

		int account = item.route.account();
		if (account < 0)
			return 0;
		MessagesController controller = MessagesController.getInstance(account);
		TLRPC.Dialog dialog = controller.dialogs_dict.get(item.dialog);
		long date = dialog == null ? 0 : dialog.last_message_date * 1000L;
		ArrayList<MessageObject> messages = controller.dialogMessage.get(item.dialog);
		if (messages != null) {
			for (MessageObject message : messages)
				date = max(date, message.messageOwner.date * 1000L);
		}
		return date;
	}

	/**
	 * Finds a chat of the preferred route. The copy is sorted first, so when that route has
	 * several chats the newest is returned. It returns null when there is no preferred route or
	 * none of its chats is listed.
	 */
	public static ChatRoute primaryChat(LinkedContacts.Person person, List<ChatRoute> chats) {
		LinkedContacts.Route route = preferred(person);
		if (route == null)
			return null;
		ArrayList<ChatRoute> items = new ArrayList<>(chats);
		sortChats(items);
		for (ChatRoute item : items) {
			if (item.route.key().equals(route.key()))
				return item;
		}
		return null;
	}

	/**
	 * Opens a Folder in route-choice mode. Each route becomes a ChatRoute with its peer as the
	 * dialog, and the grid is sorted by contactOrder. Returns null when there is no activity.
	 */
	public static Folder showContact(BaseFragment fragment, View source, LinkedContacts.Person person, List<LinkedContacts.Route> routes, Runnable openProfile) {
		ArrayList<ChatRoute> items = new ArrayList<>();
		for (LinkedContacts.Route route : routes)
			items.add(new ChatRoute(route, route.peer));
		return fragment.getParentActivity() == null ? null : new Folder(fragment, source, person, items, openProfile, true);
	}

	/**
	 * Creates a centred blue text button with touch feedback, used for the folder's action row.
	 */
	public static TextView button(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(16);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
		view.setBackground(Theme.getSelectorDrawable(false));
		view.setPadding(dp(10), 0, dp(10), 0);
		return view;
	}

	/**
	 * Opens a Folder in pick mode. Tapping an active row passes it to selected instead of opening
	 * the chat, a long press does nothing, and the header has no edit icon.
	 */
	public static Folder selectChat(BaseFragment fragment, View source, LinkedContacts.Person contact, List<ChatRoute> chats, String title, java.util.function.Consumer<ChatRoute> selected) {
		return fragment.getParentActivity() == null ? null : new Folder(fragment, source, contact, chats, null, false, title, selected);
	}

	/**
	 * Opens a Folder for chats not tied to a person. The header uses title, or the first row's
	 * route name when title is null.
	 */
	public static Folder showSystem(BaseFragment fragment, View source, List<ChatRoute> chats, String title, Runnable openProfile) {
		return fragment.getParentActivity() == null ? null : new Folder(fragment, source, null, chats, openProfile, false, title);
	}

	/**
	 * Opens a Folder of a person's chats, with an edit icon in the header when person is non-null.
	 */
	public static Folder show(BaseFragment fragment, View source, LinkedContacts.Person person, List<ChatRoute> chats, Runnable openProfile) {
		return fragment.getParentActivity() == null ? null : new Folder(fragment, source, person, chats, openProfile);
	}

	/**
	 * Shows a modal dialog that lists rows either as a two-column grid of routes (contacts mode)
	 * or as a list of chats. While shown, it refreshes on three notifications from every account
	 * and on the LinkedContacts, MaxAccounts and nearby inbox watchers. All of these are removed
	 * in the dismiss listener. Opening and closing animate the card from the source view, with
	 * avatar copies flying between the source and the rows.
	 */
	public static final class Folder implements NotificationCenter.NotificationCenterDelegate {
		private final BaseFragment parent;
		private final LinkedContacts.Person person;
		private final View source;
		private final List<ChatRoute> rows;
		private final boolean contacts;
		private final Dialog dialog;
		private final LinearLayout content;
		private final RecyclerListView list;
		private final FrameLayout overlay;
		/**
		 * flights holds the temporary avatar copies placed on the overlay during an animation, and
		 * restores holds the actions that unhide the real avatars. finishFlights() empties both.
		 */
		private final ArrayList<View> flights = new ArrayList<>();
		private final ArrayList<Runnable> restores = new ArrayList<>();
		/**
		 * A single Runnable instance, so the reference passed to watch() is the same one passed to
		 * unwatch().
		 */
		private final Runnable changed = this::refresh;
		private final int[] events = {NotificationCenter.dialogsNeedReload, NotificationCenter.updateInterfaces, NotificationCenter.appDidLogout};
		/**
		 * Screen rect of the source avatar, or null when there was no laid-out source. It serves
		 * as the animation pivot and as the fallback target for flights.
		 */
		private Rect start;
		/**
		 * Once set, closing blocks further dismiss() calls and refreshes while the close animation
		 * runs.
		 */
		private boolean closing;
		private boolean opened;
		private Runnable onClosed;

		public void setOnClosed(Runnable listener) {
			onClosed = listener;
		}

		public Folder(BaseFragment fragment, View source, LinkedContacts.Person person, List<ChatRoute> list, Runnable openProfile) {
			this(fragment, source, person, list, openProfile, false, null, null);
		}

		private Folder(BaseFragment fragment, View source, LinkedContacts.Person person, List<ChatRoute> list, Runnable openProfile, boolean contacts) {
			this(fragment, source, person, list, openProfile, contacts, null, null);
		}

		private Folder(BaseFragment fragment, View source, LinkedContacts.Person person, List<ChatRoute> list, Runnable openProfile, boolean contacts, String title) {
			this(fragment, source, person, list, openProfile, contacts, title, null);
		}

		/**
		 * Rows are copied and sorted once: by contact order for the grid, by chat recency
		 * otherwise. The caller's list is not touched.
		 */
		private Folder(BaseFragment fragment, View source, LinkedContacts.Person person, List<ChatRoute> list, Runnable openProfile, boolean contacts, String title, java.util.function.Consumer<ChatRoute> selected) {
			this.parent = fragment;
			this.person = person;
			this.source = source;
			this.contacts = contacts;
			ArrayList<ChatRoute> ordered = new ArrayList<>(list);
			if (contacts)
				ordered.sort((left, right) -> contactOrder(left.route, right.route));
			else
				sortChats(ordered);
			rows = ordered;

			Context context = fragment.getParentActivity();
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setClipChildren(false);
			content.setPadding(dp(12), dp(12), dp(12), dp(12));
			content.setBackground(Theme.createRoundRectDrawable(dp(24), Theme.getColor(Theme.key_windowBackgroundWhite)));

			LinearLayout header = new LinearLayout(context);
			header.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout labels = new LinearLayout(context);
			labels.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(context);
			// Title priority: the explicit title, then the person's name, then the first row's
			// route name, then the generic folder label for an empty list.
			label.setText(title != null ? title : person == null ? (rows.isEmpty() ? LocaleController.getString(R.string.LinkedContactFolder) : rows.get(0).route.name()) : person.name);
			label.setTextSize(19);
			label.setTypeface(AndroidUtilities.bold());
			label.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
			labels.addView(label, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
			TextView servers = new TextView(context);
			servers.setTextSize(13);
			servers.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
			ArrayList<LinkedContacts.Route> routes = new ArrayList<>();
			for (ChatRoute row : rows)
				routes.add(row.route);
			// The subtitle is the account-choice prompt in contacts mode and the chat count
			// otherwise.
			servers.setText(contacts ? LocaleController.getString(R.string.LinkedContactChooseAccount) : LocaleController.formatString("LinkedContactChats", R.string.LinkedContactChats, rows.size()));
			labels.addView(servers, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 5, 0, 0));
			header.addView(labels, LayoutHelper.createLinear(0, 64, 1f, 8, 0, 0, 0));
			// The edit icon appears only when listing a person's chats outside pick mode.
			if (selected == null && !contacts && person != null) {
				ImageView edit = new ImageView(context);
				edit.setImageResource(R.drawable.msg_edit);
				edit.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
				edit.setScaleType(ImageView.ScaleType.CENTER);
				edit.setContentDescription(LocaleController.getString(R.string.LinkedContactEdit));
				edit.setBackground(Theme.getSelectorDrawable(false));
				edit.setOnClickListener(view -> {
					dismissNow();
					// The person is looked up again by id in the current snapshot, so the edit
					// screen gets fresh data, or nothing if the person was removed.
					edit(fragment, LinkedContacts.get().snapshot().people.get(person.id));
				});
				header.addView(edit, LayoutHelper.createLinear(44, 44));
			}
			ImageView close = new ImageView(context);
			close.setImageResource(R.drawable.msg_close);
			close.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
			close.setScaleType(ImageView.ScaleType.CENTER);
			close.setContentDescription(LocaleController.getString(R.string.Close));
			close.setBackground(Theme.getSelectorDrawable(false));
			close.setOnClickListener(view -> dismiss());
			header.addView(close, LayoutHelper.createLinear(44, 44));
			content.addView(header);

			this.list = new RecyclerListView(context);
			this.list.setClipToPadding(false);
			// Uses two columns for routes and a single column for chats.
			this.list.setLayoutManager(contacts ? new GridLayoutManager(context, 2) : new LinearLayoutManager(context));
			this.list.setAdapter(new RecyclerListView.SelectionAdapter() {
				@Override
				public int getItemCount() {
					return rows.size();
				}
				@Override
				public int getItemViewType(int position) {
					// Grid rows share type -2. Chat rows use the route's account index as the view
					// type. Telegram rows (index 0 or more) get a DialogCell bound to that
					// account, and negative indexes get a ContactFolderCell. Rows of different
					// accounts therefore never reuse each other's cells.
					return contacts ? -2 : rows.get(position).route.account();
				}
				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
					if (contacts) {
						LinearLayout view = new LinearLayout(context);
						view.setOrientation(LinearLayout.VERTICAL);
						view.setGravity(Gravity.CENTER);
						view.setPadding(dp(6), dp(10), dp(6), dp(8));
						view.addView(new org.telegram.ui.Components.BackupImageView(context), LayoutHelper.createLinear(52, 52, Gravity.CENTER_HORIZONTAL));
						TextView name = new TextView(context);
						name.setTextSize(15);
						name.setGravity(Gravity.CENTER);
						name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
						view.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 24, 0, 8, 0, 0));
						TextView provider = new TextView(context);
						provider.setTextSize(12);
						provider.setSingleLine(true);
						provider.setEllipsize(TextUtils.TruncateAt.END);
						provider.setGravity(Gravity.CENTER);
						provider.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
						view.addView(provider, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 22));
						view.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
						RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, dp(132));
						layout.setMargins(dp(4), dp(4), dp(4), dp(4));
						view.setLayoutParams(layout);
						return new RecyclerListView.Holder(view);
					}
					// In chat rows, child 0 is the owner caption and child 1 is the cell; binding
					// and animate() depend on these positions.
					LinearLayout view = new LinearLayout(context);
					view.setOrientation(LinearLayout.VERTICAL);
					TextView provider = new TextView(context);
					provider.setTextSize(12);
					provider.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
					provider.setPadding(dp(14), 0, dp(14), 0);
					view.addView(provider, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 24));
					if (type >= 0) view.addView(new DialogCell(null, context, false, false, type, fragment.getResourceProvider()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
					else {
						ContactFolderCell cell = new ContactFolderCell(context);
						cell.setChatStyle(fragment.getCurrentAccount(), fragment.getResourceProvider());
						view.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
					}
					view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
					return new RecyclerListView.Holder(view);
				}
				@Override
				public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
					ChatRoute row = rows.get(position);
					LinearLayout view = (LinearLayout) holder.itemView;
					if (contacts) {
						// The avatar view is replaced on every bind rather than updated, keeping
						// the placeholder's layout params. Child 1 then gets the server name, with
						// a star for the preferred route, and child 2 gets the route name.
						org.telegram.ui.Components.BackupImageView avatar = ContactFolderAvatar.image(context, row.route);
						ViewGroup.LayoutParams layout = ((org.telegram.ui.Components.BackupImageView) view.getChildAt(0)).getLayoutParams();
						view.removeViewAt(0);
						view.addView(avatar, 0, layout);
						((TextView) view.getChildAt(1)).setText(row.route.serverName + (person != null && preferred(person) != null && preferred(person).key().equals(row.route.key()) ? " ★" : ""));
						((TextView) view.getChildAt(2)).setText(row.route.name());
					}
					else {
						((TextView) view.getChildAt(0)).setText(owner(row.route));
					int account = row.route.account();
					if (view.getChildAt(1) instanceof DialogCell) {
						DialogCell cell = (DialogCell) view.getChildAt(1);
						// A Telegram row uses the real dialog when the controller has it.
						// Otherwise a custom dialog shows the route name with either the server
						// name or the unavailable label, and no date.
						TLRPC.Dialog local = account < 0 ? null : MessagesController.getInstance(account).dialogs_dict.get(row.dialog);
						if (local != null) cell.setDialog(local, 0, 0);
						else {
							DialogCell.CustomDialog item = new DialogCell.CustomDialog();
							item.id = (int) row.dialog;
							item.name = row.route.name();
							item.message = row.route.active() ? row.route.serverName : LocaleController.getString(R.string.LinkedContactUnavailable);
							item.hideDate = true;
							cell.setDialog(item);
						}
						cell.useSeparator = position < rows.size() - 1;
					} else if (row.route.max()) {
						MaxModels.Account provider = row.route.maxAccount();
						MaxModels.Chat chat = provider == null ? null : provider.chat(row.dialog);
						ContactFolderCell cell = (ContactFolderCell) view.getChildAt(1);
						cell.bind(null, Collections.singletonList(row.route), row.route.name(), "MAX", chat == null ? 0 : chat.unread, false);
						cell.setPreview(chat == null ? "" : chat.preview, chat == null ? 0 : (int) (chat.date / 1000));
						cell.setChatState(chat != null && chat.pinned, chat != null && chat.muted, position < rows.size() - 1);
					} else {
						NearbyInbox.Peer peer = NearbySession.get().inbox.peer(row.route.meshPeer);
						((ContactFolderCell) view.getChildAt(1)).bind(null, Collections.singletonList(row.route), row.route.name(), peer == null || peer.draft.isEmpty() ? row.route.serverName : LocaleController.getString(R.string.Draft) + ": " + peer.draft, peer == null ? 0 : peer.unread, false);
					}
					}
					// Inactive routes are drawn at half opacity but stay tappable; the click
					// handler rejects them with an error.
					view.setAlpha(row.route.active() ? 1 : 0.5f);
					// The spoken description joins the route name and owner label, plus a primary
					// badge when the row is the preferred route.
					view.setContentDescription(row.route.name() + ". " + owner(row.route) + (person != null && preferred(person) != null && preferred(person).key().equals(row.route.key()) ? ". " + LocaleController.getString(R.string.LinkedContactPrimaryBadge) : ""));
				}
				@Override
				public boolean isEnabled(RecyclerView.ViewHolder holder) {
					return true;
				}
			});
			// A tap closes the folder at once, skipping the close animation. openProfile runs
			// first, then either the pick callback or open(). Out-of-range positions are ignored,
			// and inactive routes show an error while the folder stays open.
			this.list.setOnItemClickListener((view, position) -> {
				if (position < 0 || position >= rows.size())
					return;
				ChatRoute item = rows.get(position);
				if (!item.route.active()) {
					error(fragment, R.string.LinkedContactNoActive);
					return;
				}
				opened = true;
				dismissNow();
				if (openProfile != null)
					openProfile.run();
				if (selected != null)
					selected.accept(item);
				else
					open(fragment, item);
			});
			// A long press opens the route's profile unless in pick mode. It returns true in all
			// cases, so no click follows.
			this.list.setOnItemLongClickListener((view, position) -> {
				if (selected == null && position >= 0 && position < rows.size()) {
					dismissNow();
					profile(fragment, rows.get(position).route);
				}
				return true;
			});
			content.addView(this.list, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
			// In contacts mode with a person, a full-width edit button goes under the grid. Like
			// the header icon, it looks the person up again.
			if (contacts && person != null) {
				LinearLayout actions = new LinearLayout(context);
				TextView edit = button(context, LocaleController.getString(R.string.LinkedContactEditAction));
				actions.addView(edit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
				content.addView(actions);
				edit.setOnClickListener(view -> {
					dismissNow();
					edit(fragment, LinkedContacts.get().snapshot().people.get(person.id));
				});
			}

			overlay = new FrameLayout(context);
			overlay.setClipChildren(false);
			// Taps on the dim area dismiss with animation. The empty listener on content consumes
			// taps on the card so they do not reach the overlay.
			overlay.setOnClickListener(view -> dismiss());
			content.setOnClickListener(view -> {});
			// The card is the screen width minus 24dp, at most 540dp. Its height is 88dp plus the
			// rows: 132dp per pair of grid rows plus 48dp for the edit button, or 100dp per list
			// row, capped at three quarters of the screen. For example, 5 routes with a person
			// give (5+1)/2 = 3, so 3*132 + 48 + 88 = 532dp.
			int width = Math.min(AndroidUtilities.displaySize.x - dp(24), dp(540));
			int height = Math.min(AndroidUtilities.displaySize.y * 3 / 4, dp(88 + (contacts ? ((rows.size() + 1) / 2 * 132 + (person == null ? 0 : 48)) : rows.size() * 100)));
			int[] values = new int[2];
			// A source with zero width has not been laid out, so start stays null and the
			// animation grows from the card's top centre.
			if (source != null && source.getWidth() > 0) {
				source.getLocationOnScreen(values);
				// For a ContactFolderCell, the avatar group is measured instead of the whole cell,
				// with the width capped at 58dp.
				View avatar = source instanceof ContactFolderCell ? ((ContactFolderCell) source).avatar : source;
				avatar.getLocationOnScreen(values);
				start = new Rect(values[0], values[1], values[0] + Math.min(avatar.getWidth(), dp(58)), values[1] + avatar.getHeight());
			}
			// The card top goes 12dp above the source, or at 152dp without one. It is then kept at
			// least 32dp clear of the screen bottom and never above 96dp; when the two bounds
			// conflict, 96dp wins.
			int top = Math.max(dp(96), Math.min(AndroidUtilities.displaySize.y - height - dp(32), start == null ? dp(152) : start.top - dp(12)));
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			layout.topMargin = top;
			overlay.addView(content, layout);
			dialog.setContentView(overlay);
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.45f);
			// The host window's FLAG_SECURE is copied, so the popup blocks screenshots whenever
			// its host does.
			if ((fragment.getParentActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
				window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			dialog.setCanceledOnTouchOutside(true);
			// The dismiss listener is the one cleanup point for animated close, dismissNow(), back
			// and outside touches. It removes observers and watchers, stops the card animation,
			// restores hidden avatars, then runs onClosed.
			dialog.setOnDismissListener(view -> {
				for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
					for (int event : events)
						NotificationCenter.getInstance(account).removeObserver(this, event);
				}
				LinkedContacts.get().unwatch(changed);
				MaxAccounts.get().unwatch(changed);
				org.telegram.messenger.nearby.NearbySession.get().removeInboxObserver(changed);
				content.animate().cancel();
				finishFlights();
				if (onClosed != null)
					onClosed.run();
			});
			// Back, on key release, goes through the animated dismiss() instead of the dialog's
			// immediate cancel.
			dialog.setOnKeyListener((view, code, event) -> {
				if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dismiss();
					return true;
				}
				return false;
			});
			dialog.show();
			// The window is stretched to full screen after show(), so the overlay covers the
			// display and places the card by its top margin.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Observers are registered only after the dialog is shown, matching their removal in
			// the dismiss listener.
			for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
				for (int event : events)
					NotificationCenter.getInstance(account).addObserver(this, event);
			}
			LinkedContacts.get().watch(changed);
			MaxAccounts.get().watch(changed);
			org.telegram.messenger.nearby.NearbySession.get().observeInbox(changed);
			// Posting waits for the first layout, so row and avatar positions exist when the open
			// animation measures them. It is skipped if the folder is already closing or
			// animations are off.
			content.post(() -> {
				if (isShowing() && !closing && SharedConfig.animationsEnabled())
					animate(false);
			});
		}

		/**
		 * Returns the screen rect of this route's avatar inside a source ContactFolderCell, found
		 * by a tag equal to the route key. Otherwise it returns the whole start rect, which may be
		 * null.
		 */
		private Rect origin(LinkedContacts.Route route) {
			if (source instanceof ContactFolderCell) {
				ViewGroup avatars = ((ContactFolderCell) source).avatar;
				for (int i = 0; i < avatars.getChildCount(); i++) {
					View view = avatars.getChildAt(i);
					if (route.key().equals(view.getTag())) {
						int[] value = new int[2];
						view.getLocationOnScreen(value);
						return new Rect(value[0], value[1], value[0] + view.getWidth(), value[1] + view.getHeight());
					}
				}
			}
			return start;
		}

		/**
		 * Cancels and removes every flying avatar, then unhides the real avatars they stood in
		 * for. Because both lists are cleared, a second call does nothing.
		 */
		private void finishFlights() {
			for (View view : flights) {
				view.animate().cancel();
				overlay.removeView(view);
			}
			flights.clear();
			for (Runnable restore : restores) restore.run();
			restores.clear();
		}

		/**
		 * Runs the open or close animation. For each visible row with an origin, an avatar copy is
		 * placed over the row's avatar, which is hidden meanwhile. Opening starts the copy at the
		 * origin, scaled to its width, and flies it to the row. Closing flies it back and fades it
		 * to 0.3. The card scales between 0.18 and 1. Opening ends with finishFlights() and
		 * closing with dismissNow().
		 */
		private void animate(boolean closing) {
			finishFlights();
			int[] overlayLocation = new int[2];
			overlay.getLocationOnScreen(overlayLocation);
			int[] contentLocation = new int[2];
			content.getLocationOnScreen(contentLocation);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				int pos = list.getChildAdapterPosition(row);
				if (pos < 0 || pos >= rows.size())
					continue;
				Rect target = origin(rows.get(pos).route);
				if (target == null)
					continue;
				// In grid rows child 0 is the avatar itself. In chat rows child 1 is the
				// DialogCell or ContactFolderCell that holds the avatar.
				View source = contacts ? ((LinearLayout) row).getChildAt(0) : ((LinearLayout) row).getChildAt(1);
				int[] values = new int[2];
				source.getLocationOnScreen(values);
				RectF child;
				// A DialogCell draws its avatar itself, so its avatar drawing is switched off
				// instead of hiding the view, and the bounds come from the cell.
				if (source instanceof DialogCell) {
					DialogCell cell = (DialogCell) source;
					child = cell.contactAvatarBounds();
					cell.drawAvatar = false;
					cell.invalidate();
					restores.add(() -> {
						cell.drawAvatar = true;
						cell.invalidate();
					});
				}
				else if (source instanceof ContactFolderCell) {
					View avatar = ((ContactFolderCell) source).avatar;
					avatar.getLocationOnScreen(values);
					child = new RectF(0, 0, avatar.getWidth(), avatar.getHeight());
					avatar.setVisibility(View.INVISIBLE);
					restores.add(() -> avatar.setVisibility(View.VISIBLE));
				}
				else {
					child = new RectF(0, 0, source.getWidth(), source.getHeight());
					source.setVisibility(View.INVISIBLE);
					restores.add(() -> source.setVisibility(View.VISIBLE));
				}
				// Start coordinates are taken relative to the overlay, because the translations
				// apply inside it.
				float fromX = values[0] + child.left - overlayLocation[0];
				float fromY = values[1] + child.top - overlayLocation[1];
				float width = child.width();
				float height = child.height();
				org.telegram.ui.Components.BackupImageView flight = ContactFolderAvatar.image(overlay.getContext(), rows.get(pos).route);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
				overlay.addView(flight, params);
				flights.add(flight);
					// The copy is centred on the target and scaled by the width ratio; for
					// example, a 29px target over a 58px avatar gives scale 0.5. Math.max(1f,
					// width) avoids dividing by zero on an unmeasured row.
					float toX = target.centerX() - overlayLocation[0] - width / 2f;
					float toY = target.centerY() - overlayLocation[1] - height / 2f;
					float scale = target.width() / Math.max(1f, width);
				flight.setTranslationX(closing ? fromX : toX);
				flight.setTranslationY(closing ? fromY : toY);
				flight.setScaleX(closing ? 1f : scale);
				flight.setScaleY(closing ? 1f : scale);
				flight.animate()
					.translationX(closing ? toX : fromX)
					.translationY(closing ? toY : fromY)
					.scaleX(closing ? scale : 1f)
					.scaleY(closing ? scale : 1f)
					.alpha(closing ? 0.3f : 1f)
					.setDuration(closing ? 220 : 280)
					.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
					.start();
			}

			// A pivot at the source centre, in the card's coordinates, makes the card grow out of
			// the tapped avatar. Without a source, it grows from the top centre.
			content.setPivotX(start == null ? content.getWidth() / 2f : start.centerX() - contentLocation[0]);
			content.setPivotY(start == null ? 0 : start.centerY() - contentLocation[1]);
			// Only opening sets the starting scale; closing animates from wherever the card
			// currently is.
			if (!closing) {
				content.setScaleX(0.18f);
				content.setScaleY(0.18f);
				content.setAlpha(0.2f);
			}
			content.animate()
				.scaleX(closing ? 0.18f : 1f)
				.scaleY(closing ? 0.18f : 1f)
				.alpha(closing ? 0f : 1f)
				.setDuration(closing ? 220 : 280)
				.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
				.withEndAction(closing ? this::dismissNow : this::finishFlights)
				.start();
		}

		public void dismissNow() {
			dialog.dismiss();
		}

		public boolean isShowing() {
			return dialog.isShowing();
		}

		/**
		 * Starts the animated close once; later calls are ignored. With animations off, it closes
		 * immediately.
		 */
		public void dismiss() {
			if (closing)
				return;
			closing = true;
			if (!SharedConfig.animationsEnabled()) {
				dismissNow();
				return;
			}
			animate(true);
		}

		/**
		 * Refreshes on any watched change. It does nothing while hidden or closing, and dismisses
		 * when the person has left the snapshot. Otherwise it stops running flights, since their
		 * rows may be rebound. Chats are resorted because activity times may have moved, while
		 * grid order is kept.
		 */
		private void refresh() {
			if (!isShowing() || closing)
				return;
			if (person != null && !LinkedContacts.get().snapshot().people.containsKey(person.id)) {
				dismissNow();
				return;
			}
			finishFlights();
			if (!contacts)
				sortChats(rows);
			list.getAdapter().notifyDataSetChanged();
		}

		@Override
		public void didReceivedNotification(int id, int account, Object... args) {
			refresh();
		}

	}

	/**
	 * Local drag state carrying the dragged route. Drop targets accept only drags whose local
	 * state is this type, which Android delivers only within the same app.
	 */
	public static final class Drag {
		private final LinkedContacts.Route source;

		private Drag(LinkedContacts.Route source) {
			this.source = source;
		}
	}

	/**
	 * Pairs a route with a dialog id. Depending on who built it, dialog is a MAX chat id, a
	 * Telegram dialog id, the route's peer, or 0.
	 */
	public static final class ChatRoute {
		public final LinkedContacts.Route route;
		public final long dialog;

		public ChatRoute(LinkedContacts.Route route, long dialog) {
			this.route = route;
			this.dialog = dialog;
		}

		/**
		 * Joins the route key and dialog with a colon; for example, route key "r" and dialog 42
		 * give "r:42".
		 */
		public String key() {
			return route.key() + ':' + dialog;
		}
	}

	/**
	 * Builds a drag shadow: a 52dp square held at its centre. It draws a ContactFolderAvatar
	 * scaled to fit, else a DialogCell's avatar snapshot, else an AvatarDrawable built from the
	 * user or from the peer id and name.
	 */
	private static View.DragShadowBuilder shadow(View source, LinkedContacts.Route route) {
		AvatarDrawable drawable = new AvatarDrawable();
		TLRPC.User user = route.user();
		if (user != null)
			drawable.setInfo(user);
		else
			drawable.setInfo(route.peer, route.peerName, null);
		// The DialogCell snapshot is taken once, when the shadow is built, not on each draw.
		Bitmap bitmap = source instanceof DialogCell ? ((DialogCell) source).contactAvatarSnapshot(dp(52)) : null;
		return new View.DragShadowBuilder(source) {
			@Override
			public void onProvideShadowMetrics(Point size, Point touch) {
				size.set(dp(52), dp(52));
				touch.set(size.x / 2, size.y / 2);
			}

			@Override
			public void onDrawShadow(Canvas canvas) {
				if (source instanceof ContactFolderAvatar) {
					canvas.save();
					canvas.scale((float) dp(52) / Math.max(1, source.getWidth()), (float) dp(52) / Math.max(1, source.getHeight()));
					source.draw(canvas);
					canvas.restore();
					return;
				}
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, 0, 0, null);
					return;
				}
				drawable.setBounds(0, 0, dp(52), dp(52));
				drawable.draw(canvas);
			}
		};
	}

	/**
	 * Starts dragging a linkable route and returns false for a null or non-linkable route. API 24
	 * and above use startDragAndDrop; older versions use startDrag. Flags 0 keep the drag within
	 * this app.
	 */
	public static boolean startDrag(View view, LinkedContacts.Route route) {
		if (route == null || !route.linkable())
			return false;
		ClipData data = new ClipData(new ClipDescription("Contact", new String[] {"application/x-tg-local-contact"}), new ClipData.Item("local"));
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? view.startDragAndDrop(data, shadow(view, route), new Drag(route), 0) : view.startDrag(data, shadow(view, route), new Drag(route), 0);
	}

	/**
	 * Lets view accept a dragged route; a drop calls confirm() with the dragged route and this
	 * one. A non-linkable route clears the listener, while a null route keeps one that declines at
	 * drag start.
	 */
	public static void dropTarget(BaseFragment fragment, View view, LinkedContacts.Route route) {
		if (route != null && !route.linkable()) {
			view.setOnDragListener(null);
			return;
		}
		view.setOnDragListener((target, event) -> {
			// Declines drags from elsewhere and drags without the contact MIME type.
			if (!(event.getLocalState() instanceof Drag) || event.getClipDescription() == null || !event.getClipDescription().hasMimeType("application/x-tg-local-contact"))
				return false;
			Drag drag = (Drag) event.getLocalState();
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Returning false opts this view out of the rest of the drag, so a route never
					// accepts a drop of itself.
					return route != null && !route.key().equals(drag.source.key());
				case DragEvent.ACTION_DRAG_ENTERED:
					// The target dims while hovered; exit, end and drop restore full opacity.
					target.setAlpha(.55f);
					return true;
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_ENDED:
					target.setAlpha(1f);
					return true;
				case DragEvent.ACTION_DROP:
					target.setAlpha(1f);
					confirm(fragment, drag.source, route);
					return true;
			}
			return true;
		});
	}
}
