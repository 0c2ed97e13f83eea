/*
 * Static helpers that turn user actions on messages, contacts, reactions and stickers into JSON
 * request bodies, and decide locally whether an action is allowed. Builders check their arguments
 * up front and throw IllegalArgumentException rather than return a partial request. The permission
 * checks read the raw server JSON kept on account, chat and message models. deletePermission
 * returns a level: 0 forbids deletion, 1 allows it, and 2 also allows removal for every
 * participant. Message ids given as strings go through remoteId before being placed in a request.
 */
package org.telegram.messenger.max;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MaxActions {
	public static long remoteId(String value) {
		return MaxReadReceipt.remoteId(value);
	}
	public static JSONObject reply(String messageId) { return MaxConnection.json("type", "REPLY", "messageId", remoteId(messageId)); }
	public static JSONObject forward(long chatId, String messageId) { return MaxConnection.json("type", "FORWARD", "chatId", chatId, "messageId", remoteId(messageId)); }
	public static JSONObject edit(long chatId, MaxModels.Message message, String text) {
		// Edited text must contain something other than whitespace and be at most 16000
		// characters; a null text is rejected here before any request is built.
		if (text == null || text.trim().isEmpty() || text.length() > 16000) {
			throw new IllegalArgumentException();
		}
		return MaxConnection.json("chatId", chatId, "messageId", remoteId(message.id), "text", text, "elements", message.raw.optJSONArray("elements") == null ? new JSONArray() : new JSONArray(), "attachments", message.attachments);
	}
	public static JSONObject delete(long chatId, List<MaxModels.Message> messages, boolean allUsers) {
		// A delete request carries between 1 and 100 ids; an empty list or a larger batch throws
		// instead of being split.
		if (messages.isEmpty() || messages.size() > 100) {
			throw new IllegalArgumentException();
		}
		JSONArray ids = new JSONArray();
		for (MaxModels.Message message : messages) {
			ids.put(remoteId(message.id));
		}
		// The server flag is the inverse of allUsers: a deletion that is not for all users is
		// marked forMe.
		return MaxConnection.json("chatId", chatId, "messageIds", ids, "forMe", !allUsers);
	}
	public static JSONObject photoSources(long chatId, String messageId, long photoId) {
		// Photo ids of zero or below are rejected, so only positive ids reach the nested media
		// array.
		if (photoId <= 0) {
			throw new IllegalArgumentException();
		}
		return MaxConnection.json("media", new JSONArray().put(MaxConnection.json("chatId", chatId, "messageId", remoteId(messageId), "photoIds", new JSONArray().put(photoId))));
	}
	/**
	 * A muted chat gets a dontDisturbUntil value of -1 and an unmuted chat gets 0, keyed by the
	 * chat id as a string.
	 */
	public static JSONObject mute(long chatId, boolean muted) { return MaxConnection.json("settings", MaxConnection.json("chats", MaxConnection.json(Long.toString(chatId), MaxConnection.json("dontDisturbUntil", muted ? -1 : 0)))); }

	public static JSONObject contact(long contactId, String action, String firstName, String lastName) {
		// The action must be one of the five listed names; any other string, including null,
		// throws before a request exists.
		if (contactId <= 0 ||
				!Arrays.asList("ADD", "REMOVE", "UPDATE", "BLOCK", "UNBLOCK").contains(action)) {
			throw new IllegalArgumentException();
		}
		JSONObject request = MaxConnection.json("contactId", contactId, "action", action);
		// Only UPDATE carries names, so the other actions return just the id and the action, and
		// their name arguments are ignored.
		if (!"UPDATE".equals(action)) {
			return request;
		}
		// For UPDATE, the first name must contain something other than whitespace and the last
		// name may be empty; each is limited to 128 characters before trimming.
		if (firstName == null || firstName.trim().isEmpty() || firstName.length() > 128 ||
				lastName == null || lastName.length() > 128) {
			throw new IllegalArgumentException();
		}
		try {
			request.put("firstName", firstName.trim());
			// An empty last name is sent as JSON null rather than as an empty string.
			request.put("lastName", lastName.isEmpty() ? JSONObject.NULL : lastName.trim());
		} catch (Exception error) {
			throw new IllegalArgumentException(error);
		}
		return request;
	}

	/**
	 * Builds the contact record to store after the server confirms an action, filling gaps in the
	 * reply from the action that was sent.
	 */
	static JSONObject acknowledgedContact(long contactId, String action, JSONObject response) throws JSONException {
		JSONObject source = response.optJSONObject("contact");
		// A reply that names a different contact id is refused; a reply with no contact, or with
		// no id, is accepted and takes the requested id.
		if (source != null && source.has("id") && source.optLong("id") != contactId) {
			throw new IllegalArgumentException("Contact acknowledgement owner mismatch");
		}
		// Round-tripping through a string copies the reply's contact, so the puts below never
		// change the response object.
		JSONObject contact = source == null ? new JSONObject() : new JSONObject(source.toString());
		contact.put("id", contactId);
		// A status sent by the server wins; otherwise BLOCK implies BLOCKED and UNBLOCK clears the
		// status to null.
		if (!contact.has("status")) {
			if ("BLOCK".equals(action)) {
				contact.put("status", "BLOCKED");
			} else if ("UNBLOCK".equals(action)) {
				contact.put("status", JSONObject.NULL);
			}
		}
		return contact;
	}

	public static String selectedReaction(MaxModels.Message message) {
		JSONObject reactions = message.raw.optJSONObject("reactionInfo");
		// The empty string stands for no reaction chosen, matching what reaction below treats as
		// no reaction field.
		return reactions == null ? "" : reactions.optString("yourReaction", "");
	}
	public static JSONObject reaction(long chatId, String messageId, String reaction) {
		JSONObject request = MaxConnection.json("chatId", chatId, "messageId", remoteId(messageId));
		// An empty reaction produces a request with no reaction field at all.
		if (!reaction.isEmpty()) {
			try {
				request.put("reaction", MaxConnection.json("reactionType", "EMOJI", "id", reaction));
			} catch (Exception error) {
				throw new IllegalArgumentException(error);
			}
		}
		return request;
	}
	public static JSONObject sticker(JSONObject sticker) {
		long id = sticker.optLong("id");
		// A missing id reads as 0 and is rejected, as is a sticker flagged isDeleted.
		if (id <= 0 || sticker.optBoolean("isDeleted")) {
			throw new IllegalArgumentException();
		}
		return MaxConnection.json("_type", "STICKER", "stickerId", id);
	}

	public static int deletePermission(MaxModels.Account account, MaxModels.Chat chat, MaxModels.Message message, long now) {
		// Checks run in order and the first match decides: local message, missing data or deleted
		// message, server canDelete flag, chat id 0, then the chat type rules.
		if (message.local()) {
			return 1;
		}
		if (account == null || chat == null || message.deleted()) {
			return 0;
		}
		if (message.raw.has("canDelete")) {
			// canDelete false forbids deletion and "self" allows only level 1; any other value
			// falls through to the rules below.
			Object element = message.raw.opt("canDelete");
			if (Boolean.FALSE.equals(element)) {
				return 0;
			}
			if ("self".equals(element)) {
				return 1;
			}
		}
		if (chat.id == 0) {
			return 1;
		}
		boolean personal = "DIALOG".equals(chat.type) || "BOT".equals(chat.type);
		boolean channel = "CHANNEL".equals(chat.type);
		boolean group = "CHAT".equals(chat.type) || "GROUP".equals(chat.type);
		// Chat types other than dialog, bot, channel, chat or group get no deletion at all.
		if (!(personal || channel || group)) {
			return 0;
		}
		JSONObject admins = chat.raw.optJSONObject("adminParticipants");
		JSONObject self = admins == null ? null : admins.optJSONObject(Long.toString(account.self));
		int permissions = self == null ? 0 : self.optInt("permissions");
		// Channels accept either permission bit 10 or bit 0 as management, and other chats accept
		// only bit 0; for example, an admin entry with permissions 1024 manages a channel but not
		// a group.
		int required = channel ? (1 << 10) | 1 : 1;
		boolean management = chat.raw.optLong("owner") == account.self
				|| (permissions & required) != 0;
		// Owners and managers of groups and channels get level 2; in personal chats this step
		// never applies, so they go on to the edit window check.
		if (!personal && management) {
			return 2;
		}
		// A channel member without management rights can never delete.
		if (channel) {
			return 0;
		}
		// The edit timeout is in seconds while message.time and now are compared in milliseconds;
		// for example, a timeout of 3600 allows level 2 for own messages newer than now minus
		// 3,600,000 ms, and allows up to 60,000 ms of clock skew into the future.
		long maximumEdit = account.serverConfig.optLong("edit-timeout", 0);
		// Own messages inside the edit window (capped at one year) may be revoked for everyone.
		if (message.sender == account.self && maximumEdit > 0
				&& message.time <= now + 60_000L
				&& message.time > now - Math.min(maximumEdit, 31536000L) * 1000) {
			return 2;
		}
		if (group && account.serverConfig.optBoolean("delete-msg-fys-large-chat-disabled")) {
			int limit = account.serverConfig.optInt("max-readmarks", 100);
			// The participant count falls back to the number of keys in the participants object,
			// and to 0 when both are absent.
			int participants = chat.raw.optInt("participantsCount",
					chat.raw.optJSONObject("participants") == null ? 0
							: chat.raw.optJSONObject("participants").length());
			if (chat.raw.optBoolean("isBig") || participants > limit) {
				return 0;
			}
		}
		return 1;
	}

	public static boolean reactionAllowed(MaxModels.Chat chat, String reaction) {
		// A null chat is never allowed, and a chat with id 0 always is.
		if (chat == null || chat.id == 0) {
			return chat != null;
		}
		JSONObject settings = chat.raw.optJSONObject("reactionSettings");
		if (settings == null) {
			// With no reaction settings, channels refuse reactions and all other chats accept
			// them.
			return !"CHANNEL".equals(chat.type);
		}
		if (!settings.optBoolean("isActive", true)) {
			return false;
		}
		JSONArray selections = settings.optJSONArray("reactionIds");
		boolean selected = false;
		if (selections != null) {
			for (int index = 0; index < selections.length(); index++) {
				if (reaction.equals(selections.optString(index))) {
					selected = true;
				}
			}
		}
		// included decides whether reactionIds is an allow list or a block list; for example, with
		// included false and "👍" listed, selected is true, so "👍" is refused and unlisted
		// reactions pass. An empty reaction always passes.
		return reaction.isEmpty() || settings.optBoolean("included", false) == selected;
	}

	public static boolean editable(MaxModels.Message message, long self) {
		// Only the sender's own synced text messages qualify, and never forwards, messages with
		// option bit 5 set, or messages with attachments.
		return message.sender == self && !message.local() && !message.text.isEmpty()
				&& !"FORWARD".equals(message.linkType()) && (message.raw.optInt("options") & (1 << 5)) == 0
				&& message.attachments.length() == 0;
	}
	/**
	 * Forwarding is refused only for local or deleted messages, or when the server sets canForward
	 * explicitly to false.
	 */
	public static boolean forwardable(MaxModels.Message message) { return !message.local() && !message.deleted() && !Boolean.FALSE.equals(message.raw.opt("canForward")); }
}
