/*
 * nextCid issues negative outgoing ids and records progress on the chat; confirmed drops queued
 * entries by id.
 */
package org.telegram.messenger.max;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MaxOutbox {
    /**
     * lastMessageTime 100, fallback 50: stores 101, returns -101.
     */
    static long nextCid(JSONObject chat, long fallback) throws JSONException {
        long next = Math.max(fallback, Math.addExact(chat.optLong("lastMessageTime"), 1L));
        chat.put("lastMessageTime", next);
        return -next;
    }

    static void confirmed(JSONArray queued, String id) {
        for (int i = queued.length() - 1; i >= 0; i--) {
            JSONObject item = queued.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) queued.remove(i);
        }
    }
}
