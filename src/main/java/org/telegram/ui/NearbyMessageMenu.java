/*
 * Builds the long-press menu for a nearby message and the dialogs behind its entries. The three
 * show overloads all end in the fullest one. That one fills an ItemOptions list with entries
 * chosen by which callbacks are non-null and by the own, openable, pinned and reactions flags. It
 * shows the list as a plain menu, or through NearbyMessagePopup when a user name is given.
 * Reaction, pin, edit and delete choices all reach the one Action callback with a command string
 * ("reaction", "pin", "unpin", "edit", "delete"), a text and an all flag; delete and pin first
 * pass through dialogs that report that flag through the Delete interface.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import org.json.JSONObject;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyBusiness;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyAttachmentViewer;
import org.telegram.ui.Components.ReactionsContainerLayout;

abstract class NearbyMessageMenu {
	static String localize(int id) {
		return LocaleController.getString(id);
	}

	static ItemOptions show(
		BaseFragment fragment,
		View anchor,
		MessageObject message,
		String text,
		boolean own,
		boolean openable,
		boolean pinned,
		boolean reactions,
		Runnable reply,
		Runnable select,
		Action action,
		Runnable forward
	) {
		// Passes no user and no retry, so the plain menu display is used and no Retry entry
		// appears.
		return show(fragment, anchor, message, text, own, openable, pinned, reactions, reply, select, action, forward, null, null);
	}

	static ItemOptions show(
		BaseFragment fragment,
		View anchor,
		MessageObject message,
		String text,
		boolean own,
		boolean openable,
		boolean pinned,
		boolean reactions,
		Runnable reply,
		Runnable select,
		Action action,
		Runnable forward,
		String user,
		Runnable retry
	) {
		// Passes no map callback, so no Map entry is added.
		return show(fragment, anchor, message, text, own, openable, pinned, reactions, reply, select, action, forward, user, retry, null);
	}

	static ItemOptions show(
		BaseFragment fragment,
		View anchor,
		MessageObject message,
		String text,
		boolean own,
		boolean openable,
		boolean pinned,
		boolean reactions,
		Runnable reply,
		Runnable select,
		Action action,
		Runnable forward,
		String user,
		Runnable retry,
		Runnable map
	) {
		// Without an attached activity no dialog or popup can be built, so callers get null and
		// must allow for it.
		if (fragment.getParentActivity() == null) return null;
		ReactionsContainerLayout reactionsLayout = null;
		// A null anchor falls back to the whole fragment view, which is also what
		// NearbyMessagePopup positions against.
		View target = anchor == null? fragment.getFragmentView(): anchor;
		ItemOptions options = ItemOptions.makeOptions(
			fragment,
			target
		).setMinWidth(user == null? 220: 200);
		if (reactions) {
			reactionsLayout = new ReactionsContainerLayout(
				0,
				fragment,
				fragment.getParentActivity(),
				fragment.getCurrentAccount(),
				fragment.getResourceProvider()
			);
			// In the plain menu the reactions strip becomes a row inside the options, no wider
			// than 312 dp or the screen width in dp minus 32; a 360 dp screen gives min(312, 328)
			// = 312. For the user popup it is only sized here, and NearbyMessagePopup attaches it.
			if (user == null) options.addView(
				reactionsLayout,
				LayoutHelper.createLinear(
					Math.min(312, (int) (AndroidUtilities.displaySize.x / AndroidUtilities.density) - 32),
					56
				)
			);
			if (user != null) reactionsLayout.setLayoutParams(LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 74));
			reactionsLayout.setLocalMessage(message);
			reactionsLayout.setDelegate((view, react, x, y) -> {
				// Reactions without an emojicon are ignored, and the menu stays open.
				if (react.emojicon == null) return;
				// Tapping the reaction already reported as selected sends an empty string instead
				// of the emoji, so a repeat tap is distinguishable from a new choice.
				action.apply(
					"reaction",
					react.emojicon.equals(NearbyMessageObject.selectedReaction(message))? "": react.emojicon,
					true
				);
				options.dismiss();
			});
		}
		if (map != null) options.add(R.drawable.msg_location, localize(R.string.Map), map);
		if (retry != null) options.add(R.drawable.msg_retry, localize(R.string.Retry), retry);
		if (reply != null) options.add(R.drawable.menu_reply, localize(R.string.TgMessageReply), reply);
		// Copy is offered only for non-empty text; text must not be null, since isEmpty is called
		// on it.
		if (!text.isEmpty()) options.add(R.drawable.msg_copy, localize(R.string.TgMessageCopy), () -> copy(text));
		// Forward appears when a callback is given or there is text; without a callback the text
		// is forwarded as a single mesh text item.
		if (forward != null || !text.isEmpty()) options.add(R.drawable.msg_forward, localize(user == null? R.string.TgMessageForward: R.string.Forward), forward != null? forward: () -> forward(fragment, text));
		// Edit is only for own, openable messages; the reactions flag is reused as the everyone
		// choice in edit.
		if (own && openable) options.add(R.drawable.msg_edit, localize(R.string.TgMessageEdit), () -> edit(fragment, text, reactions, action));
		options.add(
			pinned? R.drawable.msg_unpin: R.drawable.msg_pin,
			localize(user == null
				? pinned? R.string.TgMessageUnpin: R.string.TgMessagePin
				: pinned? R.string.UnpinMessage: R.string.PinMessage
			),
			() -> {
				// With a named user and advanced business mode, a dialog asks whether the pin
				// change also applies to that user; otherwise it goes straight through with all
				// set to false.
				if (user != null && NearbyBusiness.advanced()) pin(fragment, user, pinned, (all) -> action.apply(pinned? "unpin": "pin", "", all));
				else action.apply(pinned? "unpin": "pin", "", false);
			}
		);
		if (select != null) options.add(R.drawable.msg_select, localize(R.string.TgMessageSelect), select);
		// Delete is always added with a count of 1; the for-all checkbox shows only when reactions
		// are on and the message is own or a user is named.
		options.add(
			R.drawable.msg_delete,
			localize(R.string.TgMessageDelete),
			true,
			() -> delete(
				fragment,
				(own || user != null) && reactions,
				1,
				user,
				(all) -> action.apply("delete", "", all)
			)
		);
		// Attachment-specific actions are appended after the standard entries.
		NearbyAttachmentViewer.addActions(fragment, options, message);
		if (user != null) {
			NearbyMessagePopup.show(fragment, target, options, reactionsLayout);
		} else options.show();
		return options;
	}

	static void delete(BaseFragment fragment, boolean canAll, int count, Delete action) {
		delete(fragment, canAll, count, null, action);
	}

	/**
	 * all is a one-element array so the checkbox listener can change it and the positive button
	 * can read it later; it stays false when no checkbox is shown. The title and message use the
	 * singular form only when count is 1.
	 */
	static void delete(BaseFragment fragment, boolean canAll, int count, String user, Delete action) {
		boolean[] all = {false};
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
			.setTitle(count == 1
				? localize(R.string.DeleteSingleMessagesTitle)
				: LocaleController.formatString(R.string.DeleteMessagesTitle, LocaleController.formatPluralString("messages", count))
			)
			.setMessage(localize(count > 1? R.string.AreYouSureDeleteFewMessages: R.string.AreYouSureDeleteSingleMessage))
			.setPositiveButton(localize(R.string.TgMessageDelete), (dialog, which) -> action.run(all[0]))
			.setNegativeButton(localize(R.string.Cancel), null);
		if (canAll) {
			FrameLayout layout = new FrameLayout(fragment.getParentActivity());
			CheckBoxCell box = new CheckBoxCell(fragment.getParentActivity(), 1, fragment.getResourceProvider());
			box.setText(user == null
				? localize(R.string.TgMessageDeleteForAllMembers)
				: LocaleController.formatString(R.string.DeleteForUser, user),
				"",
				false,
				false
			);
			box.setBackground(Theme.getSelectorDrawable(false, fragment.getResourceProvider()));
			box.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(16), 0);
			layout.addView(
				box,
				LayoutHelper.createFrame(
					LayoutHelper.MATCH_PARENT,
					48f
				)
			);
			box.setOnClickListener(view -> {
				// Flips the flag on every tap and mirrors it in the checkbox with animation.
				all[0] ^= true;
				box.setChecked(all[0], true);
			});
			builder.setView(layout).setCustomViewOffset(9);
		}
		AlertDialog alert = builder.create();
		fragment.showDialog(alert);
		// Recolours the confirm button red once the dialog exists; if the button is not a TextView
		// it keeps its default colour.
		View button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if (button instanceof TextView) {
			((TextView) button).setTextColor(Theme.getColor(Theme.key_text_RedBold, fragment.getResourceProvider()));
		}
	}

	/**
	 * user_ starts true and the checkbox is drawn checked, so by default the pin change applies to
	 * the named user too; confirming passes the current state to action.
	 */
	static void pin(BaseFragment fragment, String user, boolean pinned, Delete action) {
		boolean[] user_ = {true};
		CheckBoxCell box = new CheckBoxCell(fragment.getParentActivity(), 1, fragment.getResourceProvider());
		box.setText(
			LocaleController.formatString(pinned? R.string.TgNearbyUnpinAlsoFor: R.string.PinAlsoFor, user),
			"",
			true,
			false
		);
		box.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(16), 0);
		box.setOnClickListener(view -> {
			user_[0] ^= true;
			box.setChecked(user_[0], true);
		});
		fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
			.setTitle(localize(pinned? R.string.UnpinMessage: R.string.PinMessageAlertTitle))
			.setMessage(localize(pinned? R.string.UnpinMessageAlert: R.string.PinMessageAlertChat))
			.setView(box)
			.setPositiveButton(
				localize(pinned? R.string.UnpinMessage: R.string.PinMessage),
				(dialog, which) -> action.run(user_[0])
			)
			.setNegativeButton(localize(R.string.Cancel), null)
			.create()
		);
	}

	/**
	 * Opens a text input prefilled with the message and limited to 900 characters. If everyone is
	 * false the result is saved at once with all set to false; otherwise a second dialog picks
	 * Everyone (index 0, all true) or Only me (all false).
	 */
	static void edit(BaseFragment fragment, String text, boolean everyone, Action edit) {
		AlertsCreator.createSimpleTextInputAlert(
			fragment.getParentActivity(),
			fragment,
			localize(R.string.TgMessageEdit),
			null,
			localize(R.string.TypeMessage),
			text,
			900,
			localize(R.string.Save),
			fragment.getResourceProvider(),
			(message) -> {
				if (!everyone) {
					edit.apply("edit", message, false);
					return;
				}
				fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
					.setTitle(localize(R.string.TgMessageEdit))
					.setItems(
						new String[]{
							localize(R.string.TgMessageEveryone),
							localize(R.string.TgMessageOnlyMe)
						},
						(di, which) -> edit.apply(
							"edit",
							message,
							which == 0
						)
					).create()
				);
			}
		);
	}

	/**
	 * Puts the text on the system clipboard as plain text with an empty label.
	 */
	static void copy(String text) {
		((ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
			ClipData.newPlainText(
				"",
				text
			)
		);
	}

	static void forward(BaseFragment fragment, List<JSONObject> contents, Runnable callback) {
		ForwardingMessages.fromNearby(
			fragment,
			contents,
			callback
		);
	}

	static void forward(BaseFragment fragment, String text) {
		// Any exception while building the text item or starting the forward shows a
		// ForwardCopyFailed error instead of being thrown.
		try {
			ForwardingMessages.fromNearby(
				fragment,
				Collections.singletonList(
					MeshContent.of("text").put("text", text)
				),
				() -> {}
			);
		} catch (Exception error) {
			ForwardingMessages.error(fragment, R.string.ForwardCopyFailed);
		}
	}

	/**
	 * Receives a command string, its text (the emoji, the edited message, or empty) and the all
	 * flag.
	 */
	interface Action {
		void apply(
			String action,
			String text,
			boolean all
		);
	}

	/**
	 * Receives the checkbox state chosen in the delete or pin dialog.
	 */
	interface Delete {
		void run(boolean all);
	}
}
