/*
 * Turns a rich-text message with custom emoji into one self-contained bundle file for nearby
 * sending, and turns received bundles back into local emoji documents. To send, Send finds each
 * emoji document locally or asks the server, loads the files one at a time, then pack writes the
 * text, the entities and the deduplicated assets, and a native sender delivers the file. To
 * receive, entities looks up the decoded bundle in the prepared cache, keyed by the envelope hash;
 * on a miss it schedules unpack as media work, and the preparing set keeps the same bundle from
 * being decoded twice at once. unpack checks the whole-file hash and every asset hash, and
 * extracts the assets into a per-bundle cache directory that prune deletes.
 */
package org.telegram.messenger.nearby;

import android.net.Uri;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.Components.AnimatedEmojiDrawable;

/**
 * Holds only static members and nested types.
 */
public abstract class NearbyEmojiBundle {
    // Bundle magic, "NEM1" in ASCII
    private static final int FORMAT = 0x4e454d31;
    /**
     * Budget units come from the sizeOf estimate, not bytes: 128, plus 2 per character of the
     * content JSON, plus 1024 per document. For example, 1000 characters and 3 assets cost 128 +
     * 2000 + 3072 = 5200 of the 262144 units.
     */
    private static final LruCache<String, Decoded> prepared = new LruCache<>(256 << 10) {
        @Override
        protected int sizeOf(String key, Decoded value) { return 128 + value.content.toString().length() * 2 + value.documents.size() * 1024; }
    };
    /**
     * Hashes whose unpack is scheduled but not finished. A failed add means a task is already
     * running. The set is concurrent because worker threads remove entries.
     */
    private static final Set<String> preparing = ConcurrentHashMap.newKeySet();

    /**
     * Returns true as soon as one entity is a custom emoji. No entities array gives false.
     */
    public static boolean hasCustom(JSONObject content) {
        JSONArray entities = content.optJSONArray("entities");
        if (entities != null) for (int i = 0; i < entities.length(); ++i)
            if ("custom_emoji".equals(entities.optJSONObject(i).optString("type"))) return true;
        return false;
    }

    /**
     * Collects the distinct asset hashes that decoded custom emoji entities refer to. The set
     * merges repeats, so its size matches the one file per hash that pack writes. A malformed
     * entity throws JSONException.
     */
    private static Set<String> references(JSONObject content) throws JSONException {
        Set<String> assets = new HashSet<>();
        JSONArray entities = content.getJSONArray("entities");
        for (int i = 0; i < entities.length(); ++i) {
            JSONObject entity = entities.getJSONObject(i);
            if ("custom_emoji".equals(entity.getString("type")))
                assets.add(entity.getString("asset"));
        }
        return assets;
    }

    /**
     * Each byte becomes two lowercase hex digits. The mask turns a negative byte into 0..255, so
     * -1 gives "ff". A 32-byte digest gives the 64 characters that the hash checks expect.
     */
    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte one : value)
            result.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return result.toString();
    }

    /**
     * Hashes the whole file in 64 KiB chunks. pack uses the result as the asset's identity, so
     * identical files under different document ids collapse into one entry.
     */
    static String digest(File file) throws IOException, NoSuchAlgorithmException {
        var digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 << 10];
        try (var input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; )
                digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * The only asset types allowed. pack and unpack both check them, so a bundle cannot carry any
     * other type.
     */
    private static boolean mime(String value) {
        return Arrays.asList(new String[]{"image/webp", "application/x-tgsticker", "video/webm"}).contains(value);
    }

    // Writes the text, its entities and every distinct emoji asset (keyed by SHA-256) into one bundle file
    static File pack(JSONObject content, Map<Long, TLRPC.Document> sources, Map<Long, File> assets) throws IOException, NoSuchAlgorithmException, JSONException {
        // Keyed by asset hash in insertion order, so assets are written in the order of the assets
        // map. ids maps each document id to its hash.
        var documents = new LinkedHashMap<String, TLRPC.Document>();
        var files = new LinkedHashMap<String, File>();
        var ids = new HashMap<Long, String>();
        for (var asset : assets.entrySet()) {
            String hash = digest(asset.getValue());
            ids.put(asset.getKey(), hash);
            // When two document ids share a hash, the first document and file are kept. Later ones
            // only add an id mapping.
            documents.putIfAbsent(hash, sources.get(asset.getKey()));
            files.putIfAbsent(hash, asset.getValue());
        }
        // Rewrites the caller's entities in place, replacing document_id with the asset hash. An
        // emoji id with no loaded asset fails the whole pack.
        JSONArray entities = content.getJSONArray("entities");
        for (int i = 0; i < entities.length(); ++i) {
            JSONObject entity = entities.getJSONObject(i);
            if (!"custom_emoji".equals(entity.optString("type")))
                continue;
            String asset = ids.get(entity.getLong("document_id"));
            if (asset == null) throw new IOException("missing emoji");
            entity.remove("document_id");
            entity.put("asset", asset);
        }
        content.put("mime", "application/x-nearby-emoji");
        File directory = new File(ApplicationLoader.applicationContext.getCacheDir(), "nearby");
        directory.mkdirs();
        // Unique name in the cache's nearby directory. The finally block deletes it unless the
        // method gets as far as returning it.
        File output = File.createTempFile("emoji-", ".nem", directory);
        boolean complete = false;
        byte[] buffer = new byte[64 << 10];
        try {
            // Layout: magic, text, entity count, then for each entity its type, offset and length
            // plus a 32-byte hash (emoji), url (link) or language (pre). Then the asset count, and
            // for each asset: hash, mime, alt, width, height, size and raw bytes. writeUTF throws
            // UTFDataFormatException past 65535 encoded bytes.
            try (var stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
                stream.writeInt(FORMAT);
                stream.writeUTF(content.getString("text"));
                stream.writeInt(entities.length());
                for (int i = 0; i < entities.length(); ++i) {
                    JSONObject one = entities.getJSONObject(i);
                    String type = one.getString("type");
                    stream.writeUTF(type);
                    stream.writeInt(one.getInt("offset"));
                    stream.writeInt(one.getInt("length"));
                    // unpack reads this field back as exactly 32 bytes, so the encoding written
                    // here must have that length.
                    if (type.equals("custom_emoji")) stream.write(NearbyLocalDocument.hex(one.getString("asset")));
                    else if (type.equals("link")) stream.writeUTF(one.getString("url"));
                    else if (type.equals("pre")) stream.writeUTF(one.optString("language"));
                }
                stream.writeInt(files.size());
                for (var item : files.entrySet()) {
                    TLRPC.Document document = documents.get(item.getKey());
                    if (document == null || !mime(document.mime_type)) throw new IOException("emoji mime");
                    String alt = "";
                    // Sizes default to 512x512. Across the attributes, the last non-empty alt and
                    // the last positive width and height win.
                    int width = 512, height = 512;
                    for (var attribute : document.attributes) {
                        if (attribute.alt != null && !attribute.alt.isEmpty()) alt = attribute.alt;
                        if (attribute.w > 0) width = attribute.w;
                        if (attribute.h > 0) height = attribute.h;
                    }
                    // Same 32-character alt limit that unpack enforces.
                    if (alt.length() > 32) throw new IOException("emoji alt");
                    long sent = 0;
                    stream.write(NearbyLocalDocument.hex(item.getKey()));
                    stream.writeUTF(document.mime_type);
                    stream.writeUTF(alt);
                    stream.writeInt(width);
                    stream.writeInt(height);
                    // The declared size comes from the file length. The check after the copy
                    // compares the bytes actually copied and the rehash with it, so a file changed
                    // since digest aborts the pack.
                    stream.writeLong(item.getValue().length());
                    var digest = MessageDigest.getInstance("SHA-256");
                    try (var input = new FileInputStream(item.getValue())) {
                        for (int read; (read = input.read(buffer)) != -1;) {
                            stream.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            sent += read;
                        }
                    }
                    if (sent != item.getValue().length() || !item.getKey().equals(hex(digest.digest())))
                        throw new IOException("emoji changed during import");
                }
            }
            // Entities are removed only after the stream closes without error. The JSON left
            // travels as metadata, while the entities travel only inside the bundle.
            content.remove("entities");
            complete = true;
            return output;
        } finally {
            if (!complete) output.delete();
        }
    }

    // Reads a bundle, verifying the envelope hash and every asset hash, and extracts the assets into the cache
    static Decoded unpack(File file, JSONObject metadata) throws IOException, NoSuchAlgorithmException, JSONException {
        // Works on a copy, so the caller's metadata is left untouched.
        JSONObject content = NearbyProfile.copy(metadata);
        var documents = new HashMap<String, TLRPC.Document>();
        byte[] buffer = new byte[64 << 10];
        String envelope = metadata.getString("hash");
        // The hash becomes a directory name, so it must be exactly 64 lowercase hex characters and
        // can hold no separator or dot.
        if (!envelope.matches("[a-f0-9]{64}")) throw new IOException("emoji hash");
        var envelopeDigest = MessageDigest.getInstance("SHA-256");
        File cache = new File(ApplicationLoader.applicationContext.getCacheDir(), "nearby-emojis/" + envelope);
        cache.mkdirs();
        // The digest stream sits below the buffer, so it hashes every byte the buffer pulls. Once
        // the stream is read to its end, the digest covers the whole file.
        try (var stream = new DataInputStream(new BufferedInputStream(
                new DigestInputStream(new FileInputStream(file), envelopeDigest)))) {
            // The text inside the file must match the text in the metadata.
            if (stream.readInt() != FORMAT || !metadata.getString("text").equals(stream.readUTF()))
                throw new IOException("emoji bundle");
            int entities = stream.readInt();
            // Between 1 and 100 entities, so an empty bundle is rejected.
            if (entities <= 0 || entities > 100) throw new IOException("emoji entities");
            JSONArray list = new JSONArray();
            for (int i = 0; i < entities; ++i) {
                String type = stream.readUTF();
                switch (type) {
                    // Only these types have a known payload, so any other type ends parsing with
                    // an exception.
                    case "bold", "italic", "underline", "strike", "spoiler", "code", "pre", "link", "custom_emoji" -> {
                        JSONObject entity = new JSONObject().put("type", type)
                                .put("offset", stream.readInt()).put("length", stream.readInt());
                        if (type.equals("custom_emoji")) {
                            byte[] hash = new byte[32];
                            stream.readFully(hash);
                            entity.put("asset", hex(hash));
                        } else if (type.equals("link")) {
                            String url = stream.readUTF();
                            if (url.length() > 2048) throw new IOException("emoji link");
                            entity.put("url", url);
                        } else if (type.equals("pre")) {
                            String language = stream.readUTF();
                            if (language.length() > 64) throw new IOException("emoji language");
                            entity.put("language", language);
                        }
                        list.put(entity);
                    }
                    default -> throw new IOException("emoji entity type");
                }
            }
            content.put("entities", list);
            NearbyRichText.read(content);
            Set<String> expected = references(content);
            int count = stream.readInt();
            // Together with the descriptor check, this count forces exactly one asset for each
            // referenced hash: none missing, none repeated, none extra.
            if (count != expected.size()) throw new IOException("emoji count");
            for (int index = 0; index < count; ++index) {
                byte[] hash = new byte[32];
                stream.readFully(hash);
                String asset = hex(hash);
                String mime = stream.readUTF(), alt = stream.readUTF();
                int width = stream.readInt(), height = stream.readInt();
                long size = stream.readLong();
                if (!expected.contains(asset) || documents.containsKey(asset)
                        || !mime(mime) || alt.length() > 32 || width <= 0 || height <= 0
                        || width > 8192 || height > 8192 || size <= 0 || size > file.length())
                    throw new IOException("emoji descriptor");
                // Bytes go to a temp file first, which is renamed to its hash only after the
                // digest matches. A hash-named file in the cache therefore holds verified content.
                // Deleting temp in finally does nothing after a successful rename.
                File out = new File(cache, asset), temp = File.createTempFile("asset-", ".tmp", cache);
                try {
                    var digest = MessageDigest.getInstance("SHA-256");
                    try (var output = new BufferedOutputStream(new FileOutputStream(temp))) {
                        for (long remaining = size; remaining > 0; ) {
                            // A read may return fewer bytes than asked, so the loop runs until
                            // size is used up. End of stream mid-asset throws EOFException.
                            int read = stream.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                            if (read < 0) throw new EOFException();
                            output.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            remaining -= read;
                        }
                    }
                    if (!asset.equals(hex(digest.digest())) || !temp.renameTo(out))
                        throw new IOException("emoji integrity");
                } finally {
                    temp.delete();
                }
                TLRPC.Document document = new NearbyLocalDocument(out);
                // entities looks documents up by the document_id of each rendered entity, so an
                // emoji is shown only if that id equals the id made here.
                document.id = NearbyLocalDocument.id(envelope, asset);
                document.mime_type = mime;
                document.size = size;
                // Local documents get a free custom-emoji attribute with an empty sticker set,
                // plus the declared image size.
                var custom = new TLRPC.TL_documentAttributeCustomEmoji();
                custom.alt = alt;
                custom.free = true;
                custom.stickerset = new TLRPC.TL_inputStickerSetEmpty();
                document.attributes.add(custom);
                var image = new TLRPC.TL_documentAttributeImageSize();
                image.w = width;
                image.h = height;
                document.attributes.add(image);
                documents.put(asset, document);
            }
            // Any byte after the last asset rejects the bundle. This read also hits end of file,
            // so the envelope digest then covers every byte.
            if (stream.read() != -1) throw new IOException("trailing emoji bytes");
            if (!envelope.equals(hex(envelopeDigest.digest())))
                throw new IOException("emoji envelope integrity");
        }
        return new Decoded(documents, content);
    }

    /**
     * Decoded bundle: assets keyed by hash, and content carrying its rebuilt entities. byId
     * indexes the same documents by document id.
     */
    static final class Decoded {
        final Map<String, TLRPC.Document> documents;
        final Map<Long, NearbyLocalDocument> byId = new HashMap<>();
        final JSONObject content;

        Decoded(Map<String, TLRPC.Document> documents, JSONObject content) {
            this.documents = documents;
            this.content = content;
            for (TLRPC.Document document : documents.values())
                byId.put(document.id, (NearbyLocalDocument) document);
        }
    }

    /**
     * Without an emoji media marker this just parses the metadata. On a cache miss, the first
     * caller with a file schedules decoding. Until it finishes, custom emoji entities are dropped
     * from the result. After it finishes, onMediaReady triggers another call, which hits the
     * cache.
     */
    public static ArrayList<TLRPC.MessageEntity> entities(int account, JSONObject metadata, File file) throws JSONException {
        if (!"emoji".equals(metadata.optString("media")))
            return NearbyRichText.read(metadata);
        String hash = metadata.optString("hash");
        Decoded decoded = prepared.get(hash);
        if (decoded == null && file != null && file.isFile() && preparing.add(hash)) {
            JSONObject copy = NearbyProfile.copy(metadata);
            if (!NearbySession.get().mesh.mediaWork(() -> {
                Decoded value;
                try { value = unpack(file, copy); }
                catch (Exception e) { FileLog.e(e); value = new Decoded(Collections.emptyMap(), copy); }
                prepared.put(hash, value);
                preparing.remove(hash);
                AndroidUtilities.runOnUIThread(() -> NearbySession.get().onMediaReady());
            })) preparing.remove(hash);
        }
        var result = NearbyRichText.read(decoded == null ? metadata : decoded.content);
        var rendered = result.iterator();
        while (rendered.hasNext()) {
            var entity = rendered.next();
            if (!(entity instanceof TLRPC.TL_messageEntityCustomEmoji)) continue;
            NearbyLocalDocument document = decoded == null
                    ? null : decoded.byId.get(((TLRPC.TL_messageEntityCustomEmoji) entity).document_id);
            // Drops an emoji whose document is unknown or whose cached file is gone, for example
            // after prune.
            if (document == null || !document.file.isFile()) {
                rendered.remove();
                continue;
            }
            ((TLRPC.TL_messageEntityCustomEmoji) entity).document = document;
            // Registers the local document so the emoji drawable can resolve the id without a
            // server fetch.
            AnimatedEmojiDrawable.getDocumentFetcher(account).putDocument(document);
        }
        return result;
    }

    public static void send(int account, JSONObject content, long detailsId, Consumer<Boolean> callback) {
        // Sends a copy, because pack rewrites and strips the entities of the JSON it is given.
        new Send(account, NearbyProfile.copy(content), detailsId, callback).start();
    }

    public static void prune(String hash) {
        // The hash is checked before it forms a cache path. The directory can be deleted only once
        // its files are removed.
        if (!hash.matches("[a-f0-9]{64}")) return;
        prepared.remove(hash);
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), "nearby-emojis/" + hash);
        File[] children = file.listFiles();
        if (children != null) for (File child : children) if (child.isFile()) child.delete();
        file.delete();
    }

    /**
     * One send attempt. start takes a session lease and watches for logout. It then resolves the
     * documents, downloads them one by one, packs off the UI thread and hands the file to the
     * native sender. finish runs its cleanup once and reports the result.
     */
    static final class Send implements NotificationCenter.NotificationCenterDelegate {
        final NearbySession session = NearbySession.get();
        final int account;
        /**
         * Client user id at creation. A server reply is used only if the same user is still logged
         * in.
         */
        final long owner;
        final JSONObject content;
        final long detailsId;
        final Consumer<Boolean> callback;
        /**
         * Emoji id to document, with null until resolved. The order follows the entities.
         */
        final Map<Long, TLRPC.Document> docs = new LinkedHashMap<>();
        final Map<Long, File> files = new LinkedHashMap<>();
        /**
         * Identity token that pairs session.retain in start with session.release in finish.
         */
        final Object lease = new Object();
        Iterator<TLRPC.Document> loading;
        int request;
        boolean done;

        Send(int account, JSONObject content, long detailsId, Consumer<Boolean> callback) {
            this.account = account;
            owner = UserConfig.getInstance(account).getClientUserId();
            this.content = content;
            this.detailsId = NearbyNativeMedia.retainTarget(detailsId);
            this.callback = callback;
        }

        void start() {
            session.retain(lease);
            session.mesh.start();
            NearbyService.apply(ApplicationLoader.applicationContext);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.appDidLogout);
            // A zero target still goes through finish, so the lease and observer taken above are
            // released.
            if (detailsId == 0) { finish(false); return; }
            try {
                var request = new TLRPC.TL_messages_getCustomEmojiDocuments();
                JSONArray entities = content.getJSONArray("entities");
                for (int i = 0; i < entities.length(); ++i) {
                    JSONObject entity = entities.getJSONObject(i);
                    if (!"custom_emoji".equals(entity.optString("type"))) continue;
                    long id = entity.getLong("document_id");
                    // A repeated emoji id is looked up only once.
                    if (!docs.containsKey(id)) {
                        TLRPC.Document document = AnimatedEmojiDrawable.findDocument(account, id);
                        docs.put(id, document);
                        if (document == null) request.document_id.add(id);
                    }
                }
                if (request.document_id.isEmpty()) download();
                else this.request = ConnectionsManager.getInstance(account).sendRequest(request, (result, error) ->
                        AndroidUtilities.runOnUIThread(() -> {
                            // The reply is handled on the UI thread. A reply that arrives after
                            // finish is ignored.
                            this.request = 0;
                            if (done) return;
                            if (owner == UserConfig.getInstance(this.account).getClientUserId()
                                    && result instanceof Vector) {
                                for (Object object : ((Vector) result).objects)
                                    if (object instanceof TLRPC.Document
                                            && docs.containsKey(((TLRPC.Document) object).id))
                                        docs.put(((TLRPC.Document) object).id, (TLRPC.Document) object);
                                // Any id the server did not return stays null and fails the send.
                                if (docs.containsValue(null)) finish(false);
                                else download();
                            } else finish(false);
                        }));
            } catch (Exception e) { FileLog.e(e); finish(false); }
        }

        void download() {
            loading = docs.values().iterator();
            next();
        }

        /**
         * Assets load one at a time. Each success posts next again, and the last step packs the
         * bundle as media work.
         */
        void next() {
            if (done) return;
            if (!loading.hasNext()) {
                if (!session.mesh.mediaWork(() -> {
                    File file = null;
                    try {
                        file = pack(content, docs, files);
                        var resolved = file;
                        AndroidUtilities.runOnUIThread(() -> {
                            // If the send ended while packing, the new file is deleted instead of
                            // sent.
                            if (done) { resolved.delete(); return; }
                            var sender = NearbyNativeMedia.senderFor(detailsId);
                            if (sender == null) { resolved.delete(); finish(false); return; }
                            sender.sendChecked(Uri.fromFile(resolved),
                                    "emoji", content, result -> finish(result));
                        });
                    } catch (Exception e) {
                        if (file != null) file.delete();
                        FileLog.e(e);
                        AndroidUtilities.runOnUIThread(() -> finish(false));
                    }
                })) finish(false);
                return;
            }
            TLRPC.Document document = loading.next();
            NearbyMediaAssets.load(account, document, document, null, file -> {
                if (done) return;
                // A null file means the asset could not be loaded, which fails the whole send.
                if (file == null) finish(false);
                else {
                    files.put(document.id, file);
                    AndroidUtilities.runOnUIThread(this::next);
                }
            });
        }

        /**
         * Runs its cleanup at most once. It cancels a pending request, removes the observer,
         * releases the target and lease, reapplies the service state and reports to the callback.
         */
        void finish(boolean result) {
            if (done) return;
            done = true;
            if (request != 0) ConnectionsManager.getInstance(account).cancelRequest(request, true);
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.appDidLogout);
            NearbyNativeMedia.releaseTarget(detailsId);
            session.release(lease);
            NearbyService.apply(ApplicationLoader.applicationContext);
            if (!result) session.onError("media download");
            callback.accept(result);
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) { finish(false); }
    }
}
