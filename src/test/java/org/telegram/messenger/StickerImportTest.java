package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;

/**
 * Sticker sets of an account on the official network are imported into the tg-ru account of this
 * device once that account is ready, and an import the server refused is tried again an hour later.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerImportTest {
    private MessagingServer server;
    private TLRPC.User official, tgRu;

    @Before
    public void start() throws Exception {
        // The sticker lists and the failed imports of an earlier test belong to its accounts.
        java.lang.reflect.Field lists = MediaDataController.class.getDeclaredField("instances");
        lists.setAccessible(true);
        java.util.Arrays.fill((Object[]) lists.get(null), null);
        deferred().clear();
        server = TestAccounts.serve(new MessagingServer(0));
        official = TestAccounts.signUp(server, 0, "+7 903 130-0001", "Ann");
        OwpengramServers.setServerForAccount("telegram", 0);
        tgRu = TestAccounts.signUp(server, 1, "+7 903 130-0002", "Ann");
    }

    @After
    public void stop() {
        for (int a = 0; a < 2; a++) UserConfig.getInstance(a).clearConfig();
        TestAccounts.stop(server);
    }

    @Test
    public void readyTgRuAccountImportsTheOfficialAccountsSets() {
        server.publishStickerSet("Cats", "Cats", 3);
        server.installStickerSet(official.id, "Cats");
        ApplicationLoader.accountReady(1);
        waitUntil(() -> server.installedStickerSets(tgRu.id).contains("Cats"));
        // Confirmed from the reloaded list, so it is not imported again.
        waitUntil(() -> !MediaDataController.getInstance(1).getStickerSets(MediaDataController.TYPE_IMAGE).isEmpty()
                && ApplicationLoader.applicationContext.getSharedPreferences("tg_ru_sticker_sync", 0).getAll().size() == 1);
    }

    @Test
    public void refusedImportIsRetriedAnHourLater() {
        server.publishStickerSet("Dogs", "Dogs", 2);
        server.installStickerSet(official.id, "Dogs");
        server.withdrawStickerSet("Dogs");
        ApplicationLoader.accountReady(1);
        waitUntil(() -> deferred().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(server.installedStickerSets(tgRu.id).isEmpty());
        server.publishStickerSet("Dogs", "Dogs", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitUntil(() -> server.installedStickerSets(tgRu.id).contains("Dogs"));
    }

    /** The keys whose import failed and waits for its retry. */
    @SuppressWarnings("unchecked")
    private static java.util.Set<String> deferred() {
        try {
            java.lang.reflect.Field field = TgRuStickerSync.class.getDeclaredField("deferred");
            field.setAccessible(true);
            return (java.util.Set<String>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
