/*
 * Covers sharing the installed APK from the main menu, a full self-update through local web hosts
 * reached over an HTTPS proxy, and the checks UpdateFileStore and PublisherInstallSession make
 * before staging. State the tests share, namely the running web hosts, process-wide system
 * properties and AppUpdater's static instance, is undone after each test.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.stubserver.PublicWebHosts;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.MainTabsActivity;

/**
 * Sharing the installed APK from the main menu, self-update from the stand-in publisher, and the
 * update's gates: a prefix resumes under its strong ETag and starts over when the file changed,
 * expired metadata, an altered download and an APK of another package are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionTest {
    /**
     * Only the self-update test sets this field, so it stays null everywhere else.
     */
    private PublicWebHosts web;

    @After
    public void reset() throws Exception {
        if (web != null) web.stop();
        // System properties are process-wide and would reroute HTTPS in later tests if left in
        // place.
        for (String key : new String[]{"https.proxyHost", "https.proxyPort", "tg.web.trust", "tg.update.endpoint"}) System.clearProperty(key);
        // AppUpdater's static instance is cleared through reflection, so the next AppUpdater.start
        // builds a fresh updater.
        Field instance = AppUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void mainMenuSharesTheInstalledApk() throws Exception {
        File installed = new File(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).applicationInfo.sourceDir);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MainTabsActivity tabs = new MainTabsActivity(false);
        activity.getActionBarLayout().presentFragment(tabs);
        // Idling the main looper lets the fragment transition and menu creation run.
        shadowOf(Looper.getMainLooper()).idle();
        Field popup = ActionBarMenuItem.class.getDeclaredField("popupLayout");
        popup.setAccessible(true);
        // popupLayout is private, so the popup rows of the first ActionBarMenuItem in the action
        // bar are read through reflection.
        ViewGroup items = (ViewGroup) popup.get(find(tabs.getActionBar(), ActionBarMenuItem.class));
        View share = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            // The row whose text equals the localized ShareTg string is picked. If no row matches,
            // share stays null and performClick throws.
            if (find(items.getChildAt(i), TextView.class).getText().toString().equals(LocaleController.getString(R.string.ShareTg))) share = items.getChildAt(i);
        }
        assertTrue(share.performClick());
        Intent started = null;
        // The started intent is polled for up to 10 s, idling the looper every 20 ms, because it
        // may appear only after more queued work; the loop ends at the first intent or at the
        // deadline.
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing shared", started);
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does.
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".provider", stream.getAuthority());
        // The stream's authority is the app's FileProvider. Its last path segment names a copy
        // under cache/shared-apk, which must match the installed APK byte for byte.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared-apk/" + stream.getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(copy.toPath()));
    }

    /**
     * Searches depth first, tests the root itself first, and returns the first view of the given
     * type, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void newBuildIsDownloadedStagedAndOffered() throws Exception {
        // Publishes this package at version code 2. The proxy properties send HTTPS through the
        // local relay, tg.web.trust points at the hosts' certificate, and the update endpoint is
        // then served through that relay.
        web = new PublicWebHosts().publish(RuntimeEnvironment.getApplication().getPackageName(), 2).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(web.relayPort()));
        System.setProperty("tg.web.trust", PublicWebHosts.certificate().getPath());
        System.setProperty("tg.update.endpoint", "https://server.example/downloads/android/update.json");
        AppUpdater.start(RuntimeEnvironment.getApplication());
        Intent started = null;
        // Downloading, verifying and staging run in the background, so the install screen is
        // polled for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no install screen", started);
        assertEquals(PublisherInstallActivity.class.getName(), started.getComponent().getClassName());
        int session = started.getIntExtra("publisher_session", -1);
        // The session id defaults to -1 when it is missing; a non-null SessionInfo proves that a
        // real installer session was opened.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getSessionInfo(session));
    }

    /**
     * 1000 ASCII digit bytes serve as the APK body.
     */
    private static final byte[] FILE = "0123456789".repeat(100).getBytes(StandardCharsets.US_ASCII);

    private static JSONObject update(long expiresAt) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(FILE)) sha.append(String.format("%02x", b));
        // sha256 is the lowercase hex digest of FILE, and expires_at is in Unix seconds.
        return new JSONObject().put("platform", "android").put("package_name", "org.tg.android").put("version_code", 2)
                .put("file_url", "https://server.example/app.apk").put("size", FILE.length).put("sha256", sha).put("expires_at", expiresAt);
    }

    /** A response of the bytes from..to (to exclusive) as 200 or 206. */
    private static UpdateFileStore.Response response(int from, int to, boolean partial, String etag) {
        // For a partial response from 400, the body is bytes 400 to 999, the length is 600 and the
        // range reads bytes 400-999/1000. A full response gives the whole length of 1000 with no
        // range.
        return new UpdateFileStore.Response(new ByteArrayInputStream(Arrays.copyOfRange(FILE, from, to)), partial ? 206 : 200, partial ? FILE.length - from : FILE.length,
                partial ? "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length : null, etag, null, null);
    }

    @Test
    public void prefixResumesUnderItsEtagAndRestartsWhenTheFileChanged() throws Exception {
        JSONObject update = update(System.currentTimeMillis() / 1000 + 60);
        // Two rounds, each with a fresh store in a new directory: in the first the resumed
        // transfer keeps the ETag v1, and in the second the server now reports v2.
        for (String second : new String[]{"\"v1\"", "\"v2\""}) {
            UpdateFileStore store = new UpdateFileStore(Files.createTempDirectory("updates").toFile());
            ArrayList<String> asked = new ArrayList<>();
            try {
                // The first transfer breaks off after 400 bytes; the prefix stays.
                store.prepare(update, (offset, etag) -> response(0, 400, false, "\"v1\""), file -> { }, progress -> { });
                // Only reached if prepare returns normally. The 200 response announces 1000 bytes
                // but supplies only 400, which should end in an EOFException.
                fail();
            } catch (java.io.EOFException expected) {
            }
            File apk = store.prepare(update, (offset, etag) -> {
                asked.add(offset + " " + etag);
                // A nonzero offset is answered with a 206 from that offset, and offset 0 with the
                // full file as a 200.
                return offset > 0 ? response((int) offset, FILE.length, true, second) : response(0, FILE.length, false, second);
            }, file -> { }, progress -> { });
            assertArrayEquals(FILE, Files.readAllBytes(apk.toPath()));
            // Under a changed ETag the prefix is dropped and the file fetched from the start.
            assertEquals(second.equals("\"v1\"") ? Arrays.asList("400 \"v1\"") : Arrays.asList("400 \"v1\"", "0 "), asked);
        }
    }

    @Test
    public void expiredUpdateIsRefusedBeforeDownloading() throws Exception {
        UpdateFileStore store = new UpdateFileStore(Files.createTempDirectory("updates").toFile());
        try {
            store.prepare(update(System.currentTimeMillis() / 1000 - 1), (offset, etag) -> {
                throw new AssertionError("downloaded");
            }, file -> { }, progress -> { });
            fail();
        } catch (SecurityException expected) {
            assertEquals("Expired update", expected.getMessage());
        }
    }

    @Test
    public void alteredDownloadAndForeignPackageAreRefused() throws Exception {
        File directory = Files.createTempDirectory("updates").toFile();
        byte[] altered = FILE.clone();
        // Flipping one bit keeps the size at 1000 but changes the SHA-256.
        altered[500] ^= 1;
        try {
            new UpdateFileStore(directory).prepare(update(System.currentTimeMillis() / 1000 + 60), (offset, etag) ->
                    new UpdateFileStore.Response(new ByteArrayInputStream(altered), 200, altered.length, null, "\"v1\"", null, null), file -> { }, progress -> { });
            fail();
        } catch (SecurityException expected) {
            assertEquals("Package checksum mismatch", expected.getMessage());
        }
        // The refused download leaves no partial file behind.
        assertFalse(new File(directory, "update.partial").exists());
        // An APK of another package is not staged.
        new PublicWebHosts().publish("org.example.other", 2);
        File foreign = new File("target/public-web/org.example.other-2.apk");
        StringBuilder sha = new StringBuilder();
        // The real digest of the foreign APK is passed, so the checksum check passes and only the
        // package-name check can refuse it.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(foreign.toPath()))) sha.append(String.format("%02x", b));
        try {
            PublisherInstallSession.stage(RuntimeEnvironment.getApplication(), foreign, sha.toString());
            fail();
        } catch (SecurityException expected) {
            assertEquals("Unexpected update package", expected.getMessage());
        }
        // The refusal leaves no installer session open.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
