/*
 * Resolves a photo attachment to a local file for a Downloaded callback, trying in turn the media
 * cache, the photo's stored URL, and a fresh URL requested for that message. refresh runs only
 * when no stored URL passes url, or when that URL's download fails and the photo has a positive
 * photoId.
 */
package org.telegram.messenger.max;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MaxPhotos {
	public static void open(String account, long chat, MaxModels.Message message, JSONObject photo, MaxMedia.Downloaded callback) {
		File cached = MaxMedia.cachedPhoto(account, photo);
		if (cached != null) {
			callback.complete(cached, null);
			return;
		}
		String url = url(photo);
		if (!url.isEmpty()) {
			MaxMedia.download(account, url, "photo.jpg", (file, error) -> {
				// A failed download falls back to refresh only for photos with a positive photoId;
				// otherwise the download error goes straight to the caller.
				if (error == null) callback.complete(file, null);
				else if (photo.optLong("photoId") > 0) refresh(account, chat, message, photo, callback);
				else callback.complete(null, error);
			});
			return;
		}
		refresh(account, chat, message, photo, callback);
	}
	private static void refresh(String account, long chat, MaxModels.Message message, JSONObject photo, MaxMedia.Downloaded callback) {
		long id = photo.optLong("photoId");
		if (id <= 0 || message.local()) {
			callback.complete(null, "download");
			return;
		}
		MaxAccounts.get().photo(account, chat, message.id, id, (response, error) -> {
			if (error != null) {
				callback.complete(null, error);
				return;
			}
			JSONArray media = response == null ? null : response.optJSONArray("media");
			String url = "";
			if (media != null) for (int i = 0; i < media.length(); i++) {
				JSONObject item = media.optJSONObject(i);
				if (item != null && item.optLong("photoId") == id) {
					url = url(item);
					break;
				}
			}
			if (url.isEmpty()) {
				callback.complete(null, "download");
				return;
			}
			// The callback is passed straight through, so a failure of this second download is
			// reported without another refresh.
			MaxMedia.download(account, url, "photo.jpg", callback);
		});
	}
	public static String url(JSONObject photo) {
		String base = photo.optString("baseUrl");
		if (MaxMedia.allowed(base)) return base;
		return MaxMedia.allowed(photo.optString("url")) ? photo.optString("url") : "";
	}
}
