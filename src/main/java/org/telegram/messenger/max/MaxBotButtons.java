/*
 * Reads inline keyboards from a message's attachments and turns them into button rows, callback
 * markup, and request bodies for button presses. Each button receives a key made of its
 * attachment, row and button positions; markup stores that key as callback data, and find later
 * rebuilds the rows from the same message to match a pressed button by key and text. callback and
 * webAppRequest then build the press request from the matched Button. entities separately converts
 * the message's formatting ranges into entities on the result message.
 */
package org.telegram.messenger.max;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;

public abstract class MaxBotButtons {
	/**
	 * Only INLINE_KEYBOARD attachments count; the result is capped at 32 rows in total across all
	 * keyboards and 8 buttons per row, and buttons with empty text or text over 256 characters are
	 * skipped.
	 */
	public static List<List<Button>> rows(MaxModels.Message message) {
		List<List<Button>> result = new ArrayList<>();
		for (int index = 0; index < message.attachments.length() && result.size() < 32; index++) {
			JSONObject attachment = message.attachments.optJSONObject(index);
			if (attachment == null || !"INLINE_KEYBOARD".equals(attachment.optString("_type"))) {
				continue;
			}
			JSONObject keyboard = attachment.optJSONObject("keyboard");
			JSONArray buttons = keyboard == null ? null : keyboard.optJSONArray("buttons");
			if (buttons == null) {
				continue;
			}
			for (int rowIndex = 0; rowIndex < buttons.length() && result.size() < 32; rowIndex++) {
				JSONArray source = buttons.optJSONArray(rowIndex);
				if (source == null) {
					continue;
				}
				List<Button> row = new ArrayList<>();
				for (int buttonIndex = 0; buttonIndex < source.length() && row.size() < 8; buttonIndex++) {
					JSONObject raw = source.optJSONObject(buttonIndex);
					if (raw == null || raw.optString("text").isEmpty() || raw.optString("text").length() > 256) {
						continue;
					}
					// The key records positions in the source arrays, counting skipped entries;
					// for example, the third button of the second row in the first attachment gets
					// "0:1:2".
					row.add(new Button(attachment, raw, index + ":" + rowIndex + ":" + buttonIndex));
				}
				// A row whose buttons were all skipped is left out, and it does not count toward
				// the 32-row cap.
				if (!row.isEmpty()) {
					result.add(row);
				}
			}
		}
		return result;
	}

	public static TLRPC.TL_replyInlineMarkup markup(MaxModels.Message message) {
		TLRPC.TL_replyInlineMarkup markup = new TLRPC.TL_replyInlineMarkup();
		for (List<Button> source : rows(message)) {
			TL_keyboard.KeyboardInlineButtonRow row = new TL_keyboard.TL_keyboardInlineButtonRow();
			for (Button item : source) {
				TL_keyboard.KeyboardInlineButton button = new TL_keyboard.TL_keyboardInlineButton();
				button.text = item.text;
				button.style = new TL_keyboard.KeyboardButtonStyle();
				button.style.bg_primary = true;
				TL_keyboard.TL_inlineButtonTypeCallback callback = new TL_keyboard.TL_inlineButtonTypeCallback();
				callback.data = item.key.getBytes(StandardCharsets.UTF_8);
				button.type = callback;
				row.buttons.add(button);
			}
			markup.rows.add(row);
		}
		// A message without usable buttons yields null rather than an empty markup.
		return markup.rows.isEmpty() ? null : markup;
	}

	/**
	 * The pressed button is looked up again from the current message, so a key that no longer
	 * matches both position and text returns null.
	 */
	public static Button find(MaxModels.Message message, TL_keyboard.KeyboardButtonProto request) {
		byte[] data = request.getData();
		if (data == null) {
			return null;
		}
		String key = new String(data, StandardCharsets.UTF_8);
		for (List<Button> row : rows(message)) {
			for (Button item : row) {
				if (item.key.equals(key) && item.text.equals(request.getText())) {
					return item;
				}
			}
		}
		return null;
	}

	public static JSONObject callback(Button button, long timestamp) {
		if (!"CALLBACK".equals(button.type) && !"CHAT".equals(button.type)) {
			throw new IllegalArgumentException();
		}
		// Button.keyboard holds the whole attachment, so callbackId is read from the attachment,
		// not from the button; a missing id or an explicit null throws.
		Object callbackId = button.keyboard.opt("callbackId");
		if (callbackId == null || callbackId == JSONObject.NULL) {
			throw new IllegalArgumentException();
		}
		JSONObject request = MaxConnection.json("callbackId", callbackId, "type", button.type, "timestamp", timestamp);
		String payload = button.raw.optString("payload");
		if (!payload.isEmpty()) {
			try {
				request.put("payload", payload);
			} catch (Exception error) {
				throw new IllegalArgumentException(error);
			}
		}
		return request;
	}

	/**
	 * Only OPEN_APP buttons are accepted, and the mini-app's start parameter is taken from the
	 * button payload.
	 */
	public static JSONObject webAppRequest(Button button, long chatId, long accountUser) {
		if (!"OPEN_APP".equals(button.type)) {
			throw new IllegalArgumentException("Not a mini-app button");
		}
		// `contactId` identifies the mini-app owner.
		long botId = button.raw.has("contactId") ? button.raw.optLong("contactId") : accountUser;
		if (botId <= 0) {
			throw new IllegalArgumentException("Missing mini-app owner");
		}
		JSONObject request = MaxConnection.json("botId", botId, "chatId", chatId);
		String payload = button.raw.optString("payload");
		if (!payload.isEmpty()) {
			try {
				request.put("startParam", payload);
			} catch (Exception error) {
				throw new IllegalArgumentException(error);
			}
		}
		return request;
	}

	/**
	 * Accepts only https URLs that have a non-empty host and no user info; null or unparseable
	 * input gives false.
	 */
	public static boolean webAppUrl(String value) {
		if (value == null) {
			return false;
		}
		try {
			Uri uri = Uri.parse(value);
			return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static void entities(MaxModels.Message message, TLRPC.Message result) {
		// Keep only ranges inside the text with a known element type.
		JSONArray elements = message.raw.optJSONArray("elements");
		if (elements == null) {
			return;
		}
		// At most the first 256 elements are read; those missing from or length, or with a type
		// not listed below, are skipped.
		for (int index = 0; index < Math.min(256, elements.length()); index++) {
			JSONObject element = elements.optJSONObject(index);
			if (element == null) {
				continue;
			}
			int offset = element.optInt("from", -1);
			int length = element.optInt("length", 0);
			// Written as offset > length of text minus range length so that the sum cannot
			// overflow; for example, with text of length 10, from 8 and length 3 gives 8 > 7, so
			// the range is dropped.
			if (offset < 0 || length <= 0 || offset > message.text.length() - length) {
				continue;
			}
			TLRPC.MessageEntity entity;
			String type = element.optString("type");
			switch (type) {
				case "STRONG":
					entity = new TLRPC.TL_messageEntityBold();
					break;
				case "EMPHASIZED":
					entity = new TLRPC.TL_messageEntityItalic();
					break;
				case "UNDERLINE":
					entity = new TLRPC.TL_messageEntityUnderline();
					break;
				case "STRIKETHROUGH":
					entity = new TLRPC.TL_messageEntityStrike();
					break;
				case "MONOSPACED":
					entity = new TLRPC.TL_messageEntityCode();
					break;
				case "CODE":
					entity = new TLRPC.TL_messageEntityPre();
					entity.language = "";
					break;
				case "LINK": {
					JSONObject attributes = element.optJSONObject("attributes");
					String url = attributes == null ? "" : attributes.optString("url");
					// Links are kept only with an http, https, mailto or tel scheme, matched
					// case-insensitively; any other URL drops the whole range.
					if (!url.matches("(?i)(https?://|mailto:|tel:).+")) {
						continue;
					}
					entity = new TLRPC.TL_messageEntityTextUrl();
					entity.url = url;
					break;
				}
				default:
					continue;
			}
			entity.offset = offset;
			entity.length = length;
			result.entities.add(entity);
			result.flags |= 0x80;
		}
	}

	/**
	 * A parsed keyboard button: keyboard is the attachment it came from, raw is the button JSON,
	 * and key is its position string.
	 */
	public static final class Button {
		public final JSONObject keyboard;
		public final JSONObject raw;
		public final String key;
		public final String text;
		public final String type;

		Button(JSONObject keyboard, JSONObject raw, String key) {
			this.keyboard = keyboard;
			this.raw = raw;
			this.key = key;
			text = raw.optString("text");
			type = raw.optString("type");
		}
	}
}
