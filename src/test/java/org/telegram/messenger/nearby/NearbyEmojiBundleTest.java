/*
 * Checks that a custom-emoji bundle yields its emoji entity only while the asset bytes inside it
 * are intact. bundle() packs a one-emoji message together with a small asset file. rendered()
 * hashes that file, asks NearbyEmojiBundle for entities once so it starts a background check, then
 * polls the private static preparing set until the hash leaves it. It then idles the main looper,
 * asks again and counts the custom-emoji entities. drop() stops any live session's mesh and clears
 * the NearbySession singleton, so each test starts without one.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.tgnet.TLRPC;

/**
 * A received custom-emoji bundle renders its emoji only when every asset matches its hash: a
 * bundle whose asset bytes were changed, even under a matching envelope hash, renders none.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyEmojiBundleTest {
    @After
    public void drop() throws Exception {
        // A session exists only if the test created one, so the null check keeps the teardown from
        // failing when none was made.
        NearbySession session = NearbySession.existing();
        if (session != null) session.mesh.stop();
        // Nulls the private static instance by reflection, so NearbySession.existing() returns
        // nothing in the next test.
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A bundle of "ab hi" whose first two characters are one custom emoji, as the sender packs it. */
    private static File bundle() throws Exception {
        File asset = new File(RuntimeEnvironment.getApplication().getCacheDir(), "emoji.webp");
        Files.write(asset.toPath(), "RIFF\0\0\0\0WEBPVP8 emoji".getBytes("UTF-8"));
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = 5;
        document.mime_type = "image/webp";
        TLRPC.TL_documentAttributeImageSize size = new TLRPC.TL_documentAttributeImageSize();
        size.w = size.h = 100;
        document.attributes.add(size);
        // The entity covers offset 0 with length 2, the "ab" of "ab hi". Its document_id 5 is the
        // key in both maps given to pack, which ties the entity to the document and to its asset
        // file.
        JSONObject content = new JSONObject().put("text", "ab hi").put("entities", new JSONArray()
                .put(new JSONObject().put("type", "custom_emoji").put("offset", 0).put("length", 2).put("document_id", 5L)));
        return NearbyEmojiBundle.pack(content, Collections.singletonMap(5L, document), Collections.singletonMap(5L, asset));
    }

    /** The custom emoji shown for a received bundle once it has been checked in the background. */
    private static int rendered(File file) throws Exception {
        // The envelope hash is taken from the file as it now is, so a tampered file still carries
        // a matching hash. Only the per-asset check inside the bundle can reject it.
        String hash = NearbyEmojiBundle.digest(file);
        JSONObject metadata = new JSONObject().put("media", "emoji").put("mime", "application/x-nearby-emoji")
                .put("hash", hash).put("text", "ab hi");
        // This first call only starts the background check; its result is ignored, because the
        // entities are read again once the check is done.
        NearbyEmojiBundle.entities(0, metadata, file);
        Field field = NearbyEmojiBundle.class.getDeclaredField("preparing");
        field.setAccessible(true);
        Set<?> preparing = (Set<?>) field.get(null);
        // Waits up to 10 seconds, in 20 ms steps, while the hash is still listed as being
        // prepared.
        long end = System.currentTimeMillis() + 10_000;
        while (preparing.contains(hash)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Lets work that the check posted back to the main looper run before the second lookup
        // reads its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<TLRPC.MessageEntity> entities = NearbyEmojiBundle.entities(0, metadata, file);
        int emoji = 0;
        for (TLRPC.MessageEntity entity : entities) if (entity instanceof TLRPC.TL_messageEntityCustomEmoji) emoji++;
        return emoji;
    }

    @Test
    public void bundleWithATamperedAssetRendersNoCustomEmoji() throws Exception {
        KeyStoreStandIn.install();
        // The untouched bundle gives exactly one custom-emoji entity, so the check passes when
        // nothing has changed.
        assertEquals(1, rendered(bundle()));
        File tampered = bundle();
        // The asset's bytes end the bundle.
        try (RandomAccessFile file = new RandomAccessFile(tampered, "rw")) {
            // Reads the last byte and writes it back with its lowest bit flipped. The second seek
            // is needed because read() moves the file pointer past that byte.
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            file.write(last ^ 1);
        }
        // The same envelope with one asset bit changed must give no custom emoji at all.
        assertEquals(0, rendered(tampered));
    }
}
