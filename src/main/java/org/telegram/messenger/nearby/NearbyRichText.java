/*
 * Converts composer text into portable JSON content for nearby messages, and turns received JSON
 * back into Telegram message entities. compose asks MediaDataController for entities, keeps the
 * supported types and records link, code language and custom emoji details. It then runs the
 * private reader over its own output, so it never returns content that reader rejects. The public
 * read applies the stricter rules for received content, under which a custom emoji must reference
 * a local asset rather than a server document id.
 */
package org.telegram.messenger.nearby;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.MediaDataController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;

import lombok.SneakyThrows;

public abstract class NearbyRichText {
    public static JSONObject compose(int accountId, CharSequence text) throws JSONException {
        // getEntities receives a one-element array and may replace the text in it. The text sent
        // is read back from original[0] afterwards, so the offsets refer to that text and not to
        // the input.
        CharSequence[] original = new CharSequence[] {text};
        ArrayList<TLRPC.MessageEntity> entities =
                MediaDataController.getInstance(accountId).getEntities(original, true);
        JSONArray values = new JSONArray();
        if (entities != null) {
            for (TLRPC.MessageEntity entity : entities) {
                String type = "";
                if (entity instanceof TLRPC.TL_messageEntityBold) type = "bold";
                else if (entity instanceof TLRPC.TL_messageEntityItalic) type = "italic";
                else if (entity instanceof TLRPC.TL_messageEntityUnderline) type = "underline";
                else if (entity instanceof TLRPC.TL_messageEntityStrike) type = "strike";
                else if (entity instanceof TLRPC.TL_messageEntitySpoiler) type = "spoiler";
                else if (entity instanceof TLRPC.TL_messageEntityCode) type = "code";
                else if (entity instanceof TLRPC.TL_messageEntityPre) type = "pre";
                else if (entity instanceof TLRPC.TL_messageEntityTextUrl) type = "link";
                else if (entity instanceof TLRPC.TL_messageEntityCustomEmoji) type = "custom_emoji";
                if (type.isEmpty()) continue; // preserved as plain text
                JSONObject value = new JSONObject()
                        .put("type", type)
                        .put("offset", entity.offset)
                        .put("length", entity.length);
                if (type.equals("custom_emoji")) {
                    TLRPC.TL_messageEntityCustomEmoji emoji = (TLRPC.TL_messageEntityCustomEmoji) entity;
                    value.put("document_id", emoji.document_id);
                    // Hands the document to the account's emoji fetcher; an entity without a
                    // document keeps only its id.
                    if (emoji.document != null) {
                        AnimatedEmojiDrawable.getDocumentFetcher(accountId).putDocument(emoji.document);
                    }
                }
                if (type.equals("link")) value.put("url", entity.url);
                if (type.equals("pre")) value.put("language", entity.language);
                values.put(value);
            }
        }
        JSONObject content = MeshContent.of("text").put("text", original[0].toString());
        if (values.length() > 0) content.put("entities", values);
        // A validation pass with emoji context unverified, so server document ids are allowed
        // here. The returned list is discarded, and any broken rule throws out of compose.
        read(content, false);
        return content;
    }

    public static ArrayList<TLRPC.MessageEntity> read(JSONObject content) throws JSONException {
        return read(content, true);
    }

    /**
     * SneakyThrows lets the plain Exception used for rejections escape, so callers get either a
     * complete list or an exception, never a partial list. A missing entities array yields an
     * empty list.
     */
    @SneakyThrows
    private static ArrayList<TLRPC.MessageEntity> read(JSONObject content, boolean emojiContextVerified)
            throws JSONException {
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        JSONArray values = content.optJSONArray("entities");
        if (values == null) return entities;
        String text = content.optString("text");
        // At most 100 entities are accepted per message.
        if (values.length() > 100) throw new Exception("entities");
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            int offset = value.getInt("offset");
            int length = value.getInt("length");
            // Comparing offset with text.length() - length avoids overflowing offset + length.
            // With a text length of 5 and offset 3, length 2 passes and length 3 fails.
            if (offset < 0 || length <= 0 || offset > text.length() - length) throw new Exception("entity range");
            // Neither edge may fall between the halves of a surrogate pair. A low surrogate at the
            // start, or just past the end, means the pair would be split.
            if (offset > 0 && Character.isLowSurrogate(text.charAt(offset)) ||
                    offset + length < text.length() && Character.isLowSurrogate(text.charAt(offset + length))) {
                throw new Exception("entity surrogate");
            }
            TLRPC.MessageEntity entity;
            switch (value.getString("type")) {
                case "bold": entity = new TLRPC.TL_messageEntityBold(); break;
                case "italic": entity = new TLRPC.TL_messageEntityItalic(); break;
                case "underline": entity = new TLRPC.TL_messageEntityUnderline(); break;
                case "strike": entity = new TLRPC.TL_messageEntityStrike(); break;
                case "spoiler": entity = new TLRPC.TL_messageEntitySpoiler(); break;
                case "code": entity = new TLRPC.TL_messageEntityCode(); break;
                case "pre":
                    TLRPC.TL_messageEntityPre pre = new TLRPC.TL_messageEntityPre();
                    pre.language = value.optString("language");
                    // A missing language becomes an empty string, and a language longer than 64
                    // characters is rejected.
                    if (pre.language.length() > 64) throw new Exception("language");
                    entity = pre;
                    break;
                case "link":
                    TLRPC.TL_messageEntityTextUrl link = new TLRPC.TL_messageEntityTextUrl();
                    link.url = value.getString("url");
                    // Links are limited to 2048 characters and to the http, https, mailto and tel
                    // schemes, matched case-insensitively.
                    if (link.url.length() > 2048 || !link.url.matches("(?i)(https?://|mailto:|tel:).+")) {
                        throw new Exception("url");
                    }
                    entity = link;
                    break;
                case "custom_emoji":
                    TLRPC.TL_messageEntityCustomEmoji emoji = new TLRPC.TL_messageEntityCustomEmoji();
                    String asset = value.optString("asset");
                    // A portable emoji names a 64-character lowercase hex asset, and its id is
                    // derived from the content hash and that asset. In received content this is
                    // allowed only when the content itself is an emoji item with the nearby emoji
                    // mime type.
                    if (!asset.isEmpty()) {
                        if (emojiContextVerified && (!"emoji".equals(content.optString("media")) ||
                                !"application/x-nearby-emoji".equals(content.optString("mime")))) {
                            throw new Exception("emoji context");
                        }
                        if (!asset.matches("[a-f0-9]{64}")) throw new Exception("emoji asset");
                        emoji.document_id = NearbyLocalDocument.id(content.getString("hash"), asset);
                    } else {
                        // Received content may not carry raw document ids; only compose's own
                        // check accepts them, and an id of zero is always rejected.
                        if (emojiContextVerified) throw new Exception("nonportable emoji");
                        emoji.document_id = value.getLong("document_id");
                        if (emoji.document_id == 0) throw new Exception("emoji id");
                    }
                    entity = emoji;
                    break;
                // Unknown types are rejected here, whereas compose skips them.
                default:
                    throw new Exception("entity type");
            }
            entity.offset = offset;
            entity.length = length;
            entities.add(entity);
        }
        return entities;
    }

}
