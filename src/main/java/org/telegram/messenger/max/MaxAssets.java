/*
 * Loads sticker sets, popular reaction emoji and stickers by chaining account queries. Each step
 * runs in the callback of the previous query and gathers positive ids into ordered, deduplicated
 * sets that collect limits to 200. The gathered ids are then sent in one final lookup query whose
 * reply goes to the caller's callback.
 */
package org.telegram.messenger.max;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MaxAssets {
	public static void sets(String session, MaxConnection.Callback callback) {
		// Sticker sections come first; if this query fails the whole chain stops, while failures
		// of the two later list queries only skip their ids.
		MaxAccounts.get().query(session, 27, MaxConnection.json("type", "STICKER", "sync", 0), (types, error) -> {
			if (error != null) {
				callback.complete(null, error);
				return;
			}
			LinkedHashSet<Long> ids = new LinkedHashSet<>();
			JSONArray sections = types.optJSONArray("sections");
			if (sections != null) {
				for (int index = 0; index < sections.length(); index++) {
					JSONObject section = sections.optJSONObject(index);
					if (section != null) {
						collect(section.optJSONArray("stickerSets"), ids);
					}
				}
			}
			MaxAccounts.get().query(session, 26, MaxConnection.json("sectionId", "NEW_STICKER_SETS", "count", 100), (fresh, freshError) -> {
				if (freshError == null) {
					collect(fresh.optJSONArray("stickerSets"), ids);
				}
				MaxAccounts.get().query(session, 26, MaxConnection.json("sectionId", "FAVORITE_STICKER_SETS", "count", 100), (favorite, favoriteError) -> {
					if (favoriteError == null) {
						collect(favorite.optJSONArray("stickerSets"), ids);
					}
					if (ids.isEmpty()) {
						// When no ids were found, the caller gets an empty list together with the
						// first error from the new or favorite queries, or null when neither
						// failed.
						callback.complete(MaxConnection.json("stickerSets", new JSONArray()), freshError == null ? favoriteError : freshError);
						return;
					}
					MaxAccounts.get().query(session, 28, MaxConnection.json("type", "STICKER_SET", "ids", new JSONArray(new ArrayList<>(ids))), callback);
				});
			});
		});
	}

	public static void reactions(String session, MaxConnection.Callback callback) {
		// Reaction ids come only from the section whose id is POPULAR; other sections are ignored.
		MaxAccounts.get().query(session, 27, MaxConnection.json("type", "REACTION", "sync", 0), (types, error) -> {
			if (error != null) {
				callback.complete(null, error);
				return;
			}
			LinkedHashSet<Long> ids = new LinkedHashSet<>();
			JSONArray sections = types.optJSONArray("sections");
			if (sections != null) {
				for (int index = 0; index < sections.length(); index++) {
					JSONObject section = sections.optJSONObject(index);
					if (section != null && "POPULAR".equals(section.optString("id"))) {
						collect(section.optJSONArray("reactions"), ids);
					}
				}
			}
			if (ids.isEmpty()) {
				// An empty POPULAR section is reported as a protocol_error instead of an empty
				// result.
				callback.complete(null, "protocol_error");
				return;
			}
			MaxAccounts.get().query(session, 28, MaxConnection.json("type", "ANIMOJI", "ids", new JSONArray(new ArrayList<>(ids))), (payloads, animojiError) -> {
				if (animojiError != null) {
					callback.complete(null, animojiError);
					return;
				}
				JSONArray emojis = reactionEmojis(ids, payloads.optJSONArray("animojis"));
				// If none of the returned animojis match the requested ids, the caller gets a
				// protocol_error rather than an empty list.
				callback.complete(emojis.length() == 0 ? null : MaxConnection.json("emojis", emojis), emojis.length() == 0 ? "protocol_error" : animojiError);
			});
		});
	}

	/**
	 * Maps the returned animojis back to the requested ids, reading at most 200 entries and
	 * keeping emoji of 1 to 64 characters whose id was requested.
	 */
	public static JSONArray reactionEmojis(Set<Long> requested, JSONArray animojis) {
		Map<Long, String> resolved = new HashMap<>();
		if (animojis != null) {
			for (int index = 0; index < Math.min(200, animojis.length()); index++) {
				JSONObject animoji = animojis.optJSONObject(index);
				if (animoji == null) {
					continue;
				}
				String emoji = animoji.optString("emoji");
				long id = animoji.optLong("id");
				if (requested.contains(id) && !emoji.isEmpty() && emoji.length() <= 64) {
					resolved.put(id, emoji);
				}
			}
		}
		// Emit emoji in the order the ids were requested.
		Set<String> emojis = new LinkedHashSet<>();
		for (Long id : requested) {
			if (resolved.containsKey(id)) {
				emojis.add(resolved.get(id));
			}
		}
		return new JSONArray(new ArrayList<>(emojis));
	}

	/**
	 * Array entries may be objects with an id field or bare numbers; ids of 0 or below are
	 * skipped, and collection stops once the shared set holds 200 ids.
	 */
	private static void collect(JSONArray array, Set<Long> ids) {
		if (array == null) {
			return;
		}
		for (int index = 0; index < array.length() && ids.size() < 200; index++) {
			Object element = array.opt(index);
			long id = element instanceof JSONObject ? ((JSONObject) element).optLong("id") : array.optLong(index);
			if (id > 0) {
				ids.add(id);
			}
		}
	}

	public static void stickers(String session, JSONObject sets, MaxConnection.Callback callback) {
		JSONArray list = sets.optJSONArray("stickers");
		JSONArray ids = new JSONArray();
		if (list != null) {
			// At most 300 positive ids are sent, and when none remain the callback gets an empty
			// list without a query being made.
			for (int index = 0; index < list.length() && ids.length() < 300; index++) {
				long id = list.optLong(index);
				if (id > 0) {
					ids.put(id);
				}
			}
		}
		if (ids.length() == 0) {
			callback.complete(MaxConnection.json("stickers", new JSONArray()), null);
			return;
		}
		MaxAccounts.get().query(session, 28, MaxConnection.json("type", "STICKER", "ids", ids), callback);
	}
}
