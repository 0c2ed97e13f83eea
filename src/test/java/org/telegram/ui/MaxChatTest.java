/*
 * Drives MaxChatActivity end to end against an in-process MaxServer and MediaHost, reached through
 * tg.max.* system properties. The second user, BEN, is a Device: a raw MaxConnection signed in
 * with the server's codes that sends messages and media and records pushes. ANN signs in the same
 * way and is handed to MaxAccounts; LaunchActivity then starts and a chat opens from the chats
 * tab. Tests act on views, then check BEN's pushes, the requests the server got and ANN's account
 * records. MediaPlayer and MediaRecorder shadows replace the player and recorder where needed.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxDns;
import org.telegram.messenger.max.MaxFrame;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxOps;
import org.telegram.messenger.max.MaxProxy;
import org.telegram.messenger.max.MaxTrust;
import org.telegram.messenger.max.MaxVideoTest;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MediaHost;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.InstantCameraView;
import org.telegram.ui.Components.MaxChatLayout;
import org.telegram.ui.Components.ReactionsContainerLayout;
import org.telegram.ui.Components.RecyclerListView;

/**
 * A Max chat as a signed-in user goes through it: from the chats tab of the main tabs into
 * MaxChatActivity against the in-process Max server, with a second user on a raw link of their own
 * at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxChatTest {
    /**
     * Phones of the two users; dialog() combines their server ids into the id of their one-to-one
     * chat.
     */
    private static final String ANN = "+79005550101", BEN = "+79005550202";
    private MaxServer server;
    private MediaHost media;
    /**
     * Every Device made during a test, kept so stop() can close each link.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Number of VIDEO_SOURCES requests the server has received.
     */
    private final AtomicInteger videoSources = new AtomicInteger();
    /**
     * Every request the server received, in order; requested() reads the newest payload of an op
     * from it. Copy-on-write because the server adds to it while the test thread iterates.
     */
    private final List<MaxFrame> requests = new CopyOnWriteArrayList<>();
    /**
     * Opcode the server answers with a chat.not_found error; -1 matches no request until a test
     * sets it. Volatile because the server reads it on its own thread.
     */
    private volatile int refused = -1;
    /**
     * The started program, kept so stop() can pause, stop and destroy it.
     */
    private ActivityController<LaunchActivity> program;
    /**
     * The account id MaxAccounts gave ANN in signIn.
     */
    private String ann;
    private Device ben;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the roots of the first app it served; each test's app has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static field, which is why the map is read with get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        KeyStoreStandIn.install();
        media = new MediaHost(0).start();
        // Each request passes through here before the normal answer: video-source requests are
        // counted, the frame is recorded, and the refused op gets an error in place of its answer.
        server = new MaxServer(0) {
            @Override
            protected JSONObject answer(MaxFrame request) {
                if (request.opcode == MaxOps.VIDEO_SOURCES) videoSources.incrementAndGet();
                requests.add(request);
                if (request.opcode == refused) return MaxConnection.json("error", "chat.not_found");
                return super.answer(request);
            }
        }.start().media(media);
        // The program's Max classes are given the local server's port, a name mapping for the
        // media host, and the media host's certificate path.
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(server.port()));
        System.setProperty("tg.max.dns", MediaHost.NAME + "=127.0.0.1");
        System.setProperty("tg.max.trust", MediaHost.certificate().getPath());
        // ANN is registered with the server before BEN's device signs in; later calls with the
        // same phone give the id that dialog() and the sender check use.
        server.user(ANN);
        // BEN signs in on a link of his own before any test step, so each test can have him send
        // first.
        ben = device(BEN);
    }

    @After
    public void stop() {
        // PhotoViewer's instance outlives the activity, so an open viewer is closed before the
        // program is torn down.
        if (PhotoViewer.hasInstance()) PhotoViewer.getInstance().closePhoto(false, false);
        if (program != null) program.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
        // Removal is asynchronous with an empty callback, so the wait below holds teardown until
        // MaxAccounts has no accounts before the links and servers go down.
        for (MaxModels.Account account : MaxAccounts.get().accounts()) MaxAccounts.get().remove(account.uuid, (result, error) -> {
        });
        waitUntil(() -> MaxAccounts.get().accounts().isEmpty());
        for (Device device : devices) device.link.close();
        server.stop();
        media.stop();
        // Cleared so the next test's ports and paths are not read from this one's.
        for (String key : new String[]{"tg.max.host", "tg.max.port", "tg.max.dns", "tg.max.trust"}) System.clearProperty(key);
    }

    @Test
    public void chatOpensFromTheTabsWithItsHistory() throws Exception {
        // BEN's message is on the server before ANN signs in, so it reaches the chat as history.
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        ChatMessageCell cell = await(() -> cell(chat, "Hello Ann"));
        // A message from BEN is not marked as ANN's own.
        assertFalse(cell.getMessageObject().isOutOwner());
    }

    @Test
    public void olderHistoryLoadsWhenScrolledToTheTop() throws Exception {
        for (int i = 0; i < 60; i++) ben.send(dialog(), "line " + i);
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        await(() -> cell(chat, "line 59"));
        waitUntil(() -> {
            chat.list.scrollBy(0, -20000);
            return cell(chat, "line 0") != null;
        });
        // A HISTORY request with a positive from shows paging back from a point, not the first
        // load.
        assertTrue(requests.stream().anyMatch(frame -> frame.opcode == MaxOps.HISTORY && frame.payload.optLong("from") > 0));
    }

    @Test
    public void draftIsSavedOnLeavingAndBackOnReopening() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        // The read mark is answered first, so no later change of the account comes after the draft.
        waitUntil(() -> MaxAccounts.get().account(ann).chat(dialog()).unread == 0);
        composer(chat).getEditField().setText("half a thought");
        // Leaving the chat with back is what sends the draft.
        program.get().onBackPressed();
        await(() -> requested(MaxOps.DRAFT));
        assertEquals("half a thought", requested(MaxOps.DRAFT).getString("text"));
        // The account's chat record carries the draft as soon as it is stored.
        waitUntil(() -> "half a thought".equals(MaxAccounts.get().account(ann).chat(dialog()).raw.optString("draft")));
        // A new activity for the same account and chat is presented straight on top, so the draft
        // it shows comes from stored state.
        MaxChatActivity again = new MaxChatActivity(ann, dialog());
        LaunchActivity.getLastFragment().presentFragment(again);
        await(() -> "half a thought".equals(composer(again).getEditField().getText().toString()) ? again : null);
    }

    @Test
    public void sentTextReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        await(() -> cell(chat, "Hello Ann"));
        composer(chat).getEditField().setText("Hi Ben");
        // The send button must take the click; the text then has to reach BEN as a push.
        assertTrue(composer(chat).getSendButton().performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, "Hi Ben"));
        // The push names ANN's server id as sender.
        assertEquals(server.user(ANN), pushed.optJSONObject("message").optLong("sender"));
        ChatMessageCell cell = await(() -> cell(chat, "Hi Ben"));
        assertTrue(cell.getMessageObject().isOutOwner());
        // The composer is emptied once the message is sent.
        assertEquals("", composer(chat).getEditField().getText().toString());
    }

    @Test
    public void reactionFromTheMenuStripReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        ChatMessageCell cell = await(() -> cell(chat, "Hello Ann"));
        // A tap on the message opens the popup holding the reaction strip.
        tap(chat.list, cell);
        ReactionsContainerLayout strip = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ReactionsContainerLayout.class);
        // The strip offers the account's quick reactions, and a tap sets one.
        assertEquals(Arrays.asList("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\u2304"), strip.getReactions());
        // First button in the first row of the strip; the push below must carry its reaction.
        View thumbsUp = ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        assertTrue(thumbsUp.performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_REACTION));
        // The pushed counters begin with the reaction just chosen.
        assertEquals("\uD83D\uDC4D", pushed.getJSONObject("reactionInfo").getJSONArray("counters").getJSONObject(0).getString("reaction"));
        // The row shows it as the own reaction.
        waitUntil(() -> cell(chat, "Hello Ann").getMessageObject().messageOwner.reactions != null
                && cell(chat, "Hello Ann").getMessageObject().messageOwner.reactions.results.get(0).chosen);
    }

    @Test
    public void stickerFromThePickerGoesOut() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        assertTrue(composer(chat).getEmojiButton().performClick());
        // The emoji button opens the sheet as a dialog of the chat.
        Dialog sheet = await(chat::getVisibleDialog);
        RecyclerListView grid = await(() -> {
            View root = sheet.getWindow().getDecorView();
            RecyclerListView found = null;
            // Keeps the last grid with children, so among several laid-out grids the last in tree
            // order is used.
            for (RecyclerListView list : all(root, RecyclerListView.class)) if (list.getLayoutManager() instanceof GridLayoutManager && list.getChildCount() > 0) found = list;
            return found;
        });
        // The second laid-out child is tapped; the push must then carry stickerId 12.
        tap(grid, grid.getChildAt(1));
        // pushed(op, "") also matches a message without a text field, since optString gives "" for
        // a missing key; that is how messages carrying only an attachment are found.
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        JSONObject sticker = pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0);
        assertEquals("STICKER", sticker.getString("_type"));
        assertEquals(12, sticker.getLong("stickerId"));
        // Sending the sticker closes the sheet.
        assertFalse(sheet.isShowing());
    }

    /** A query typed while the packs still load picks the matching pack, and its sticker goes out. */
    @Test
    public void stickerSearchTypedBeforeThePacksLoadOpensTheMatchingPack() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        assertTrue(composer(chat).getEmojiButton().performClick());
        Dialog sheet = chat.getVisibleDialog();
        // The query is set at once after the sheet opens, without waiting for the packs.
        find(sheet.getWindow().getDecorView(), EditText.class).setText("extra");
        RecyclerListView grid = await(() -> {
            // Unlike the previous test, the first grid with children is returned.
            for (RecyclerListView list : all(sheet.getWindow().getDecorView(), RecyclerListView.class)) if (list.getLayoutManager() instanceof GridLayoutManager && list.getChildCount() > 0) return list;
            return null;
        });
        tap(grid, grid.getChildAt(0));
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        // The first sticker of the matching pack goes out, with stickerId 21.
        assertEquals(21, pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0).getLong("stickerId"));
    }

    @Test
    public void botButtonAnswersAndOpenAppShowsTheMiniApp() throws Exception {
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("Helper Bot");
        composer(chat).getEditField().setText("hi");
        assertTrue(composer(chat).getSendButton().performClick());
        // The reply carries the keyboard under its bubble.
        ChatMessageCell keyboard = await(() -> cell(chat, "You said: hi"));
        // The tap row is 24 dp below the bubble's bottom, and the two buttons are hit at a quarter
        // and three quarters of its width: with left 10 and right 410 the width is 400 and the
        // taps land at x 110 and 310.
        float row = keyboard.getBackgroundDrawableBottom() + AndroidUtilities.dp(24);
        float left = keyboard.getBackgroundDrawableLeft(), width = keyboard.getBackgroundDrawableRight() - left;
        touch(chat.list, keyboard, left + width / 4, row);
        // The left button's answer comes back as a new message.
        await(() -> cell(chat, "Pressed ping"));
        // The cell is looked up again, since the list may have rebound its rows after the new
        // message.
        touch(chat.list, cell(chat, "You said: hi"), left + width * 3 / 4, row);
        MaxWebAppActivity app = await(() -> LaunchActivity.getLastFragment() instanceof MaxWebAppActivity ? (MaxWebAppActivity) LaunchActivity.getLastFragment() : null);
        WebView web = find(app.getFragmentView(), WebView.class);
        // The right button opens the mini app, whose WebView loads the media host's /app page.
        assertEquals(media.url("/app"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void photoFromTheCameraReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        // Camera and media permissions plus the camera feature are set before the attach sheet
        // opens; the test then takes its first gallery tile as the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(composer(chat).getAttachButton().performClick());
        Dialog sheet = await(chat::getVisibleDialog);
        GridView gallery = await(() -> {
            GridView grid = find(sheet.getWindow().getDecorView(), GridView.class);
            return grid != null && grid.getAdapter().getCount() > 0 ? grid : null;
        });
        // The camera tile takes a picture; the camera app writes it where it was asked to.
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        // The capture intent is caught, not run; its EXTRA_OUTPUT URI names the file the program
        // will read.
        ShadowActivity.IntentForResult camera = shadowOf(chat.getParentActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] picture = "a picture from the camera".getBytes(StandardCharsets.UTF_8);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written into the cache's camera folder under the URI's last segment, the
        // file the output URI leads to.
        Files.write(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera"), output.getLastPathSegment()).toPath(), picture);
        // An empty result intent is enough, as the picture is taken from the output URI.
        shadowOf(chat.getParentActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        JSONObject photo = pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0);
        assertEquals("PHOTO", photo.getString("_type"));
        // Fetching the photo's base URL as another client returns exactly the camera bytes.
        assertArrayEquals(picture, get(photo.getString("baseUrl")));
    }

    @Test
    public void pickedFileReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(composer(chat).getAttachButton().performClick());
        Dialog sheet = await(chat::getVisibleDialog);
        // The document entry of the attach sheet opens a file list whose first row starts the
        // system picker.
        assertTrue(clickable(sheet.getWindow().getDecorView(), LocaleController.getString(R.string.AttachDocument)).performClick());
        ListView files = await(() -> find(sheet.getWindow().getDecorView(), ListView.class));
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(chat.getParentActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        byte[] content = "the minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File minutes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(minutes.toPath(), content);
        // The picker's result hands back a file URI in the cache.
        shadowOf(chat.getParentActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(minutes)));
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        JSONObject file = pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0);
        assertEquals("FILE", file.getString("_type"));
        assertEquals("minutes.txt", file.getString("name"));
        assertEquals(content.length, file.getLong("size"));
        // The sender's row shows the name and size too.
        TLRPC.Document sent = await(() -> cell(chat, "") == null || !"minutes.txt".equals(FileLoader.getDocumentFileName(cell(chat, "").getMessageObject().getDocument()))
                ? null : cell(chat, "").getMessageObject().getDocument());
        assertEquals(content.length, sent.size);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordedVoiceReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        // record holds the button for 2300 ms with Microphone in place, so the recorded file holds
        // SOUND.
        record(chat);
        assertTrue(composer(chat).getSendButton().performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        JSONObject audio = pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0);
        assertEquals("AUDIO", audio.getString("_type"));
        // At least 2000 ms, since the button was held for 2300.
        assertTrue(audio.getLong("duration") >= 2000);
        // BEN asks for the audio's sources with the chat, message id, audio id and token from the
        // push; the m4a link must give back the microphone bytes.
        JSONObject sources = ben.call(MaxOps.AUDIO_SOURCES, MaxConnection.json("chatId", dialog(), "messageId", pushed.getJSONObject("message").getLong("id"),
                "audioId", audio.getLong("audioId"), "token", audio.optString("token")));
        assertArrayEquals(Microphone.SOUND, get(sources.getString("m4a")));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceWhoseUploadFailsComesBackToTheComposer() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        record(chat);
        // Upload slots now name a port where nothing listens.
        int closed;
        // Bound to a free loopback port and closed when the try ends, leaving nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // New upload slots now name the closed port, while captcha and redeem still go to the
        // media host.
        server.media("https://" + MediaHost.NAME + ":" + closed, media::captcha, media::redeem);
        assertTrue(composer(chat).getSendButton().performClick());
        // The recording is offered again, ready to be sent once more.
        Dialog alert = await(chat::getVisibleDialog);
        // The error alert is dismissed; the send button turning visible again means the recording
        // is back in the composer.
        alert.dismiss();
        waitUntil(() -> composer(chat).getSendButton().getVisibility() == View.VISIBLE);
        // Exactly one voice file remains in the cache, the kept recording.
        File kept = voiceFile();
        assertTrue(kept.isFile());
        // With the media host restored, the same recording is sent again and arrives as AUDIO.
        server.media(media);
        assertTrue(composer(chat).getSendButton().performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        assertEquals("AUDIO", pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0).getString("_type"));
    }

    @Test
    @Config(shadows = {Camcorder.class, MaxVideoTest.Probe.class})
    public void recordedRoundVideoReachesTheOtherUser() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        // A front-facing camera and a low-quality 480x480 camcorder profile are registered for the
        // round-video camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_LOW, 2, 2, 1_000_000, 30, 480, 480, 3, 64000, 44100, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The same button recordButton finds for voice; the tap below switches it to video.
        View button = recordButton(composer(chat));
        // A tap switches the button to video; holding it opens the camera, which records once its surface is up.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 300 ms lets the hold register and the camera view come up before its preview is looked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextureView preview = find(find(chat.getFragmentView(), InstantCameraView.class), TextureView.class);
        // The test fires the preview's surface listener itself, at 260x260, so recording can
        // begin.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 260, 260);
        // 2300 ms of recording, the length the Probe reads from CLIP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, ""));
        JSONObject round = pushed.getJSONObject("message").getJSONArray("attaches").getJSONObject(0);
        assertEquals("VIDEO", round.getString("_type"));
        // videoType 1 is what the test expects for a round video.
        assertEquals(1, round.getInt("videoType"));
        JSONObject sources = ben.call(MaxOps.VIDEO_SOURCES, MaxConnection.json("chatId", dialog(), "messageId", pushed.getJSONObject("message").getLong("id"),
                "videoId", round.getLong("videoId"), "token", round.optString("token")));
        // The MP4_480 source BEN gets for the video returns exactly the recorded clip.
        assertArrayEquals(Camcorder.CLIP, get(sources.getString("MP4_480")));
    }

    @Test
    public void groupProfileShowsMembersAndOpensOne() throws Exception {
        // server.group returns the group's chat id; BEN and ANN are its members, hence the count
        // of two below.
        long team = server.group("Team", "Plans and notes", BEN, ANN);
        ben.send(team, "Welcome, Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("Team");
        await(() -> cell(chat, "Welcome, Ann"));
        assertTrue(find(chat.getActionBar(), ChatAvatarContainer.class).performClick());
        MaxGroupActivity group = await(() -> LaunchActivity.getLastFragment() instanceof MaxGroupActivity ? (MaxGroupActivity) LaunchActivity.getLastFragment() : null);
        View profile = group.getFragmentView();
        assertTrue(hasText(profile, "Team"));
        assertTrue(hasText(profile, LocaleController.formatPluralString("Members", 2)));
        assertTrue(hasText(profile, "Plans and notes"));
        // The invite line carries the negated group id.
        assertTrue(hasText(profile, "https://max.ru/join/" + -team));
        // Tapping the member's row opens that member's contact screen.
        assertTrue(clickable(profile, "User 0202").performClick());
        MaxContactActivity contact = await(() -> LaunchActivity.getLastFragment() instanceof MaxContactActivity ? (MaxContactActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(hasText(contact.getFragmentView(), "User 0202"));
    }

    @Test
    public void sharedMediaPagesBackToAnOlderPhotoAndOpensIt() throws Exception {
        byte[] picture = "an older picture".getBytes(StandardCharsets.UTF_8);
        // The photo goes first and 45 notes after it, so the newest page of shared media holds no
        // photo.
        ben.photo(dialog(), picture);
        for (int i = 0; i < 45; i++) ben.send(dialog(), "note " + i);
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        await(() -> cell(chat, "note 44"));
        assertTrue(find(chat.getActionBar(), ChatAvatarContainer.class).performClick());
        MaxContactActivity contact = await(() -> LaunchActivity.getLastFragment() instanceof MaxContactActivity ? (MaxContactActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(clickable(contact.getFragmentView(), LocaleController.getString(R.string.SharedMedia)).performClick());
        MaxSharedMediaActivity shared = await(() -> LaunchActivity.getLastFragment() instanceof MaxSharedMediaActivity ? (MaxSharedMediaActivity) LaunchActivity.getLastFragment() : null);
        // The newest page has no photo; the next one back has.
        View more = await(() -> clickable(shared.getFragmentView(), LocaleController.getString(R.string.MaxLoadMoreMedia)));
        // NoResult on the first page confirms it has no photo.
        assertTrue(hasText(shared.getFragmentView(), LocaleController.getString(R.string.NoResult)));
        more.performClick();
        View photo = await(() -> described(shared.getFragmentView(), LocaleController.getString(R.string.AttachPhoto)));
        assertFalse(PhotoViewer.getInstance().isVisible());
        photo.performClick();
        waitUntil(() -> PhotoViewer.getInstance().isVisible());
    }

    @Test
    @Config(shadows = Decoder.class)
    public void videoStreamsByRangesIntoTheViewer() throws Exception {
        // read is static and would still hold a previous run's bytes; clearing it makes the wait
        // below mean this run.
        Decoder.read = null;
        byte[] video = new byte[300_000];
        // A seeded Random fills 300 000 bytes, so the ranges read back can be compared byte for
        // byte.
        new java.util.Random(7).nextBytes(video);
        ben.video(dialog(), video);
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        ChatMessageCell cell = await(() -> videoCell(chat));
        assertFalse(PhotoViewer.getInstance().isVisible());
        tap(chat.list, cell);
        waitUntil(() -> PhotoViewer.getInstance().isVisible());
        // The viewer's surface comes up; its player then reads the stream as a decoder would.
        TextureView surface = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextureView.class);
        // As with the camera, the test raises the surface listener itself.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitUntil(() -> Decoder.read != null);
        assertEquals(video.length, Decoder.size);
        // The first 4096 bytes match the start of the file and the next 4096 match offset 200 000,
        // the two ranges Decoder reads.
        assertArrayEquals(Arrays.copyOfRange(video, 0, 4096), Arrays.copyOfRange(Decoder.read, 0, 4096));
        assertArrayEquals(Arrays.copyOfRange(video, 200_000, 204_096), Arrays.copyOfRange(Decoder.read, 4096, 8192));
        // Both ranges were read after a single VIDEO_SOURCES request.
        assertEquals(1, videoSources.get());
    }

    /** A tap on the screen while the video is still loading does not stop it from playing once it is ready. */
    @Test
    @Config(shadows = SlowDecoder.class)
    public void tapWhileTheVideoPreparesStillPlaysIt() throws Exception {
        // Contents do not matter here, only a video large enough to stream.
        ben.video(dialog(), new byte[300_000]);
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        tap(chat.list, await(() -> videoCell(chat)));
        waitUntil(() -> PhotoViewer.getInstance().isVisible());
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextureView surface = find(viewer, TextureView.class);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // The user taps the screen while the decoder is still getting ready.
        long now = SystemClock.uptimeMillis();
        // The touch goes to the surface's parent, the viewer's screen area.
        View screen = (View) surface.getParent();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // 2000 ms covers SlowDecoder's 1000 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // STARTED after the delay shows no start reached the player while it was preparing, which
        // under EMULATE would have left it in its error state.
        assertEquals(ShadowMediaPlayer.State.STARTED, SlowDecoder.last.getState());
        // The first ImageView in the viewer is hidden once playback runs.
        assertEquals(View.GONE, find(viewer, ImageView.class).getVisibility());
    }

    @Test
    public void proxyListFromTheAccountScreenSwitchesTheAccountsProxy() throws Exception {
        ann = signIn(ANN);
        // Saved Messages is opened; its header avatar leads to the account screen.
        MaxChatActivity saved = openChat(LocaleController.getString(R.string.SavedMessages));
        assertTrue(find(saved.getActionBar(), ChatAvatarContainer.class).performClick());
        MaxAccountActivity account = await(() -> LaunchActivity.getLastFragment() instanceof MaxAccountActivity ? (MaxAccountActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(clickable(account.getFragmentView(), LocaleController.getString(R.string.ProxySettings)).performClick());
        ProxyListActivity proxies = await(() -> LaunchActivity.getLastFragment() instanceof ProxyListActivity ? (ProxyListActivity) LaunchActivity.getLastFragment() : null);
        // The account's own row in the proxy list selects its proxy: MaxProxy.selected turns from
        // false to true and the row shows as checked.
        assertFalse(MaxProxy.selected(ann));
        String name = MaxAccounts.get().account(ann).name;
        assertTrue(clickable(proxies.getFragmentView(), name).performClick());
        assertTrue(MaxProxy.selected(ann));
        assertTrue(((TextCheckCell) clickable(proxies.getFragmentView(), name)).isChecked());
    }

    @Test
    public void editedMessageReachesTheOtherUser() throws Exception {
        // ANN's second device sends this, so the message is ANN's own and the menu offers Edit.
        device(ANN).send(dialog(), "See you at 5");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        tap(chat.list, await(() -> cell(chat, "See you at 5")));
        assertTrue(menuEntry(LocaleController.getString(R.string.Edit)).performClick());
        // Edit loads the message text into the composer.
        assertEquals("See you at 5", composer(chat).getEditField().getText().toString());
        composer(chat).getEditField().setText("See you at 6");
        assertTrue(composer(chat).getSendButton().performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, "See you at 6"));
        // The push carries status EDITED.
        assertEquals("EDITED", pushed.getJSONObject("message").getString("status"));
        // The old text's cell is replaced by the new one.
        waitUntil(() -> cell(chat, "See you at 6") != null && cell(chat, "See you at 5") == null);
        assertEquals("", composer(chat).getEditField().getText().toString());
    }

    @Test
    public void forwardToAnotherMaxChatGoesNativelyWithItsAuthor() throws Exception {
        long team = server.group("Team", "", BEN, ANN);
        ben.send(team, "Welcome, Ann");
        ben.send(dialog(), "Pass this on");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        tap(chat.list, await(() -> cell(chat, "Pass this on")));
        assertTrue(menuEntry(LocaleController.getString(R.string.Forward)).performClick());
        // Forward opens AllChatsActivity as a picker; choosing Team asks for confirmation in an
        // alert.
        AllChatsActivity picker = await(() -> LaunchActivity.getLastFragment() instanceof AllChatsActivity ? (AllChatsActivity) LaunchActivity.getLastFragment() : null);
        RecyclerListView rows = find(picker.getFragmentView(), RecyclerListView.class);
        tap(rows, await(() -> row(rows, "Team")));
        assertTrue(((AlertDialog) await(picker::getVisibleDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        JSONObject forwarded = await(() -> ben.pushed(MaxOps.PUSH_MESSAGE, "")).getJSONObject("message");
        // The forwarded message carries a FORWARD link holding the original text and BEN as its
        // sender.
        assertEquals("FORWARD", forwarded.getJSONObject("link").getString("type"));
        assertEquals("Pass this on", forwarded.getJSONObject("link").getJSONObject("message").getString("text"));
        assertEquals(server.user(BEN), forwarded.getJSONObject("link").getJSONObject("message").getLong("sender"));
    }

    @Test
    public void chatsTheServerRefusesToDeleteTogetherShowAnError() throws Exception {
        server.group("Team", "", BEN, ANN);
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        // refused is set before the program starts, so every CLEAR request gets an error.
        refused = MaxOps.CLEAR;
        program = Robolectric.buildActivity(LaunchActivity.class).setup();
        MainTabsActivity tabs = await(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity ? (MainTabsActivity) LaunchActivity.getLastFragment() : null);
        RecyclerListView list = find(tabs.getFragmentView(), RecyclerListView.class);
        // selectRows from AllAccountsTest selects both chats in the list.
        AllAccountsTest.selectRows(list, "Team", "User 0202");
        // The action mode's DELETE item, confirmed with the positive button, sends CLEAR for the
        // selected chats.
        assertTrue(find(tabs.getFragmentView(), ActionBar.class).createActionMode().getItem(AllChatsActions.DELETE).performClick());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        waitUntil(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LocaleController.getString(R.string.MaxRequestFailed)));
    }

    @Test
    public void messageDeletedForEveryoneIsGoneForTheOtherUser() throws Exception {
        // ANN's second device sends it, so it is ANN's own and can be deleted for everyone; its id
        // comes from the send answer.
        String id = device(ANN).send(dialog(), "Wrong chat, sorry").getJSONObject("message").getString("id");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        tap(chat.list, await(() -> cell(chat, "Wrong chat, sorry")));
        assertTrue(menuEntry(LocaleController.getString(R.string.Delete)).performClick());
        AlertDialog confirm = (AlertDialog) await(chat::getVisibleDialog);
        // The delete-for-all option is ticked before confirming.
        assertTrue(clickable(confirm.getWindow().getDecorView(), LocaleController.getString(R.string.TgMessageDeleteForAllMembers)).performClick());
        assertTrue(confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick());
        JSONObject pushed = await(() -> ben.pushed(MaxOps.PUSH_REMOVED));
        // PUSH_REMOVED names that message id.
        assertEquals(id, pushed.getJSONArray("messageIds").getString(0));
        waitUntil(() -> cell(chat, "Wrong chat, sorry") == null);
    }

    @Test
    public void searchFindsAnOlderMessageOnTheServer() throws Exception {
        ben.send(dialog(), "Plans for Friday");
        // Forty-five notes after it place the message far from the newest rows.
        for (int i = 0; i < 45; i++) ben.send(dialog(), "note " + i);
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        await(() -> cell(chat, "note 44"));
        ActionBarMenuItem search = null;
        // The search item is the menu item that is a search field.
        for (ActionBarMenuItem item : all(chat.getActionBar(), ActionBarMenuItem.class)) if (item.isSearchField()) search = item;
        assertTrue(search.performClick());
        find(chat.getActionBar(), EditText.class).setText("friday");
        // The list filters at once; the server search follows the typing pause.
        waitUntil(() -> cell(chat, "note 44") == null);
        // 500 ms of main-looper time passes the typing pause so the server search goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> cell(chat, "Plans for Friday"));
        // The server's SEARCH request carries the query as typed.
        assertEquals("friday", requested(MaxOps.SEARCH).getString("query"));
    }

    @Test
    public void openChatMarksTheNewestMessageRead() throws Exception {
        ben.send(dialog(), "older");
        // The time of the newest message, which the read mark must equal.
        long time = ben.send(dialog(), "Hello Ann").getJSONObject("message").getLong("time");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        await(() -> cell(chat, "Hello Ann"));
        JSONObject read = await(() -> requested(MaxOps.READ));
        assertEquals(dialog(), read.getLong("chatId"));
        assertEquals(time, read.getLong("mark"));
        // newMessages in the account's stored chat drops to 0.
        waitUntil(() -> MaxAccounts.get().account(ann).chat(dialog()).raw.optInt("newMessages") == 0);
    }

    @Test
    public void markAsUnreadClosesTheChatAndCountsItUnread() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        // The read request and the zero count are awaited first, so the read cannot land after the
        // unread request below.
        await(() -> requested(MaxOps.READ));
        waitUntil(() -> MaxAccounts.get().account(ann).chat(dialog()).raw.optInt("newMessages") == 0);
        chatMenu(chat);
        assertTrue(menuEntry(LocaleController.getString(R.string.MarkAsUnread)).performClick());
        // Marking as unread closes the chat back to the main tabs.
        await(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity ? Boolean.TRUE : null);
        assertEquals(dialog(), requested(MaxOps.UNREAD).getLong("chatId"));
        // The stored count goes back to 1.
        assertEquals(1, MaxAccounts.get().account(ann).chat(dialog()).raw.optInt("newMessages"));
    }

    @Test
    public void muteFromTheChatMenuSilencesTheChat() throws Exception {
        ben.send(dialog(), "Hello Ann");
        ann = signIn(ANN);
        MaxChatActivity chat = openChat("User 0202");
        chatMenu(chat);
        assertTrue(menuEntry(LocaleController.getString(R.string.MuteNotifications)).performClick());
        JSONObject mute = await(() -> requested(MaxOps.MUTE));
        // dontDisturbUntil of -1 is set under the chat's id in the settings payload.
        assertEquals(-1, mute.getJSONObject("settings").getJSONObject("chats").getJSONObject(Long.toString(dialog())).getLong("dontDisturbUntil"));
        waitUntil(() -> MaxAccounts.get().account(ann).chat(dialog()).muted);
        chatMenu(chat);
        // Reopening the menu offers unmute once the chat is muted.
        assertNotNull(menuEntry(LocaleController.getString(R.string.UnmuteNotifications)));
    }

    // ---- helpers

    /** Holds the record button for two seconds and lets go: the recording waits in the composer as a preview. */
    private static void record(MaxChatActivity chat) throws Exception {
        // Granted here so the hold starts recording without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivityEnterView composer = composer(chat);
        View button = recordButton(composer);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 2300 ms passes on the main looper's clock while the button is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling lets the release settle; a visible send button means the recording waits as a
        // preview.
        idle();
        assertEquals(View.VISIBLE, composer.getSendButton().getVisibility());
    }

    /**
     * Keeps the last visible ImageView among the composer's direct children, so with several the
     * last in child order wins; null when none is visible.
     */
    private static View recordButton(ChatActivityEnterView composer) {
        View button = null;
        for (int i = 0; i < composer.getChildCount(); i++) {
            View child = composer.getChildAt(i);
            if (child instanceof ImageView && child.getVisibility() == View.VISIBLE) button = child;
        }
        return button;
    }

    /** The laid-out cell of a video message, or null. */
    private static ChatMessageCell videoCell(MaxChatActivity chat) {
        // First laid-out ChatMessageCell whose message is a video, or null.
        for (int i = 0; i < chat.list.getChildCount(); i++) {
            View child = chat.list.getChildAt(i);
            if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject() != null && ((ChatMessageCell) child).getMessageObject().isVideo()) return (ChatMessageCell) child;
        }
        return null;
    }

    private static File voiceFile() {
        // Fails unless the cache's voice folder holds exactly one file.
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** An https client of another device, trusting the media host. */
    static OkHttpClient client() {
        // Built with the same MaxDns and MaxTrust the program's classes provide, so media-host
        // links resolve and verify for this client too.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(new MaxDns());
        MaxTrust.apply(builder);
        return builder.build();
    }

    /** Downloads a media link as another client would. */
    private static byte[] get(String url) throws Exception {
        // Fails unless the response status is 200.
        try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().bytes();
        }
    }

    /** The innermost view with a click listener that shows text. */
    static View clickable(View root, String text) {
        // Children are searched before the view itself, so the deepest match wins; hasText looks
        // through a view's whole subtree, so a parent with a listener matches only when no child
        // does.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return root.hasOnClickListeners() && hasText(root, text) ? root : null;
    }

    static View described(View root, String description) {
        // The view is checked before its children, so the outermost match wins; a null description
        // compares as empty.
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap at x, y of the cell, sent through the list as a real touch. */
    static void touch(View list, View cell, float x, float y) {
        // Turns cell coordinates into list coordinates through window positions: with the list at
        // y 100 and the cell at y 300, a tap at 50, 20 of the cell goes to 50, 220 of the list.
        // Down and up are 50 ms apart.
        int[] listAt = new int[2], cellAt = new int[2];
        list.getLocationInWindow(listAt);
        cell.getLocationInWindow(cellAt);
        float lx = cellAt[0] - listAt[0] + x, ly = cellAt[1] - listAt[1] + y;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lx, ly, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, lx, ly, 0));
        idle();
    }

    /**
     * Collects matches in pre-order, the root before its children.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static ChatActivityEnterView composer(MaxChatActivity chat) {
        // The chat's root view is a MaxChatLayout, whose composer field is the input bar.
        return ((MaxChatLayout) chat.getFragmentView()).composer;
    }

    private long dialog() {
        // XOR of the two ids gives the same value in either order, so both sides name one chat:
        // ids 5 and 3 give 6.
        return server.user(ANN) ^ server.user(BEN);
    }

    /** The entry of the open popup menu showing text. */
    private static View menuEntry(String text) {
        // Looks only inside the latest popup window.
        return clickable(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    /** Opens the chat's overflow menu from the header. */
    private static void chatMenu(MaxChatActivity chat) {
        ActionBarMenuItem more = null;
        // The last shown menu item that is not the search field is taken as the overflow button.
        for (ActionBarMenuItem item : all(chat.getActionBar(), ActionBarMenuItem.class)) if (!item.isSearchField() && item.isShown()) more = item;
        assertTrue(more.performClick());
        idle();
    }

    /** The payload of the latest request of this op the server got, or null. */
    private JSONObject requested(int op) {
        // Scans every request and keeps the last match, so the newest payload of the op is
        // returned.
        JSONObject found = null;
        for (MaxFrame frame : requests) if (frame.opcode == op) found = frame.payload;
        return found;
    }

    /** Starts the program on the stored account and opens the chat listed under title. */
    private MaxChatActivity openChat(String title) {
        // Stored so stop() tears the program down.
        program = Robolectric.buildActivity(LaunchActivity.class).setup();
        return enter(title);
    }

    /** Opens the chat listed under title in the chats tab on top. */
    private MaxChatActivity enter(String title) {
        MainTabsActivity tabs = await(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity ? (MainTabsActivity) LaunchActivity.getLastFragment() : null);
        RecyclerListView list = find(tabs.getFragmentView(), RecyclerListView.class);
        // The row is waited for, since the chat list may fill after the tabs appear.
        View row = await(() -> row(list, title));
        tap(list, row);
        return await(() -> LaunchActivity.getLastFragment() instanceof MaxChatActivity ? (MaxChatActivity) LaunchActivity.getLastFragment() : null);
    }

    /**
     * Only ContactFolderCell rows are matched, and hasText looks through their subtree.
     */
    private static View row(RecyclerListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ContactFolderCell && hasText(child, text)) return child;
        }
        return null;
    }

    /** The laid-out message cell showing text, or null. */
    static ChatMessageCell cell(MaxChatActivity chat, String text) {
        // Matches messageOwner.message exactly, so "" finds a message without text; null when no
        // such cell is laid out.
        for (int i = 0; i < chat.list.getChildCount(); i++) {
            View child = chat.list.getChildAt(i);
            if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject() != null
                    && text.equals(((ChatMessageCell) child).getMessageObject().messageOwner.message)) return (ChatMessageCell) child;
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Signs the phone in on a link of its own and stores the account as the sign-in screen does. */
    private String signIn(String phone) throws Exception {
        Device device = device(phone);
        List<String> uuid = new ArrayList<>();
        // MaxAccounts gets the device's id, login token and sync answer; the callback stores the
        // account uuid or an "error ..." string, so a failure turns into an id that never goes
        // online and the wait below fails.
        MaxAccounts.get().add(device.id, device.token, device.sync, (result, error) -> uuid.add(error == null ? result.optString("uuid") : "error " + error));
        String id = await(() -> uuid.isEmpty() ? null : uuid.get(0));
        waitUntil(() -> MaxAccounts.get().account(id) != null && "online".equals(MaxAccounts.get().account(id).state));
        return id;
    }

    private Device device(String phone) throws Exception {
        // devices.size() in the id keeps a second device for the same phone distinct.
        Device device = new Device("device-" + phone + "-" + devices.size());
        devices.add(device);
        // The handshake comes first; call sends it through connect rather than as a request.
        device.call(MaxConnection.OP_HANDSHAKE, null);
        JSONObject started = device.call(MaxOps.START_AUTH, MaxConnection.json("phone", phone, "type", "START_AUTH", "language", "en", "captchaToken", ""));
        // The code is read from the server, which issued it for this phone.
        JSONObject code = device.call(MaxOps.CHECK_CODE, MaxConnection.json("token", started.optString("token"), "verifyCode", server.lastCode(phone), "authTokenType", "CHECK_CODE"));
        // The LOGIN token from the code check signs the device in.
        device.token = code.getJSONObject("tokenAttrs").getJSONObject("LOGIN").getString("token");
        // The LOGIN answer is kept as sync for MaxAccounts.add in signIn.
        device.sync = device.call(MaxOps.LOGIN, MaxConnection.json("token", device.token, "chatsCount", 40));
        return device;
    }

    /**
     * The device's video decoder: once prepared it reads the source the way a player does, its
     * length, the start, and then from a seek to 200 000.
     */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer {
        /**
         * Static and volatile: written on the reading thread and read by the test thread; read is
         * set only after both ranges are filled, or to an empty array on failure, so a non-null
         * value is final.
         */
        static volatile long size;
        static volatile byte[] read;
        private MediaDataSource source;

        @Implementation
        @Override
        protected void setDataSource(MediaDataSource dataSource) throws java.io.IOException {
            source = dataSource;
            // Registers media info for this source, 3000 ms long, so the shadow player accepts it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(3000, 0));
            super.setDataSource(dataSource);
        }

        @Implementation
        @Override
        protected void prepareAsync() {
            super.prepareAsync();
            // The source is copied to a local before the thread starts, so the thread reads the
            // source of this prepare call.
            MediaDataSource from = source;
            new Thread(() -> {
                try {
                    size = from.getSize();
                    byte[] out = new byte[8192];
                    fill(from, 0, out, 0);
                    fill(from, 200_000, out, 4096);
                    read = out;
                } catch (java.io.IOException e) {
                    // An empty array on failure stops waits on read while failing the range
                    // comparisons.
                    read = new byte[0];
                }
            }).start();
        }

        /**
         * Loops until 4096 bytes are read, tolerating short reads: reads of 1000 and 3096 bytes
         * fill it in two calls; a zero or negative count ends with an IOException.
         */
        private static void fill(MediaDataSource from, long at, byte[] out, int offset) throws java.io.IOException {
            for (int done = 0; done < 4096; ) {
                int n = from.readAt(at + done, out, offset + done, 4096 - done);
                if (n <= 0) throw new java.io.IOException("end");
                done += n;
            }
        }
    }

    /**
     * A decoder that takes a second to get ready and, as on a device, goes to its error state on a
     * start before that and then never reports ready.
     */
    @Implements(MediaPlayer.class)
    public static class SlowDecoder extends Decoder {
        static volatile SlowDecoder last;

        @Implementation
        @Override
        protected void setDataSource(MediaDataSource dataSource) throws java.io.IOException {
            super.setDataSource(dataSource);
            // Preparing takes 1000 ms, and EMULATE makes calls in a wrong state move the player to
            // its error state.
            getMediaInfo().setPreparationDelay(1000);
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            // Kept so the test can read this player's state.
            last = this;
        }

        @Override
        public void invokePreparedListener() {
            // The prepared listener fires only while still preparing, so a player sent to its
            // error state never reports ready.
            if (getState() == State.PREPARING) super.invokePreparedListener();
        }
    }

    /** The device's microphone: a started recording writes its sound to the output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] SOUND = "voice from the microphone".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                // The output file is written when recording starts, so the file exists at once
                // with SOUND in it.
                Files.write(new File(getOutputPath()).toPath(), SOUND);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's camera recorder: a started recording writes a clip the Probe reads as 2.3 s of 480x480. */
    @Implements(MediaRecorder.class)
    public static class Camcorder extends ShadowMediaRecorder {
        static final byte[] CLIP = "2300 480 480".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                // As with Microphone, the clip is in the output file from the start.
                Files.write(new File(getOutputPath()).toPath(), CLIP);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A signed-in link of a user outside the program: requests and the pushes it hears. */
    static final class Device {
        final String id;
        final MaxConnection link;
        /**
         * Copy-on-write because the connection adds pushes on its own thread while tests scan
         * them.
         */
        final List<MaxFrame> pushes = new CopyOnWriteArrayList<>();
        /**
         * token and sync are set by device() during sign-in.
         */
        String token;
        JSONObject sync;

        Device(String id) {
            this.id = id;
            // Every event frame the server pushes is recorded; a disconnect is ignored.
            link = new MaxConnection(new MaxConnection.Events() {
                @Override
                public void event(MaxFrame frame) {
                    pushes.add(frame);
                }

                @Override
                public void disconnected() {
                }
            });
        }

        JSONObject call(int op, JSONObject payload) throws Exception {
            // One-slot queue: the callback puts the answer and the wait takes it for up to 5
            // seconds, failing on no answer or on an error, whose text is the failure message.
            BlockingQueue<Object[]> answer = new ArrayBlockingQueue<>(1);
            MaxConnection.Callback done = (response, error) -> answer.add(new Object[]{response, error});
            if (op == MaxConnection.OP_HANDSHAKE) link.connect(id, done);
            else link.request(op, payload, done);
            Object[] result = answer.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer to " + op, result);
            assertNull((String) result[1], result[1]);
            return (JSONObject) result[0];
        }

        /** Uploads a photo into a slot of the media host and sends it. */
        JSONObject photo(long chat, byte[] data) throws Exception {
            // Asks for one upload slot and posts the photo to its URL as the form part "file".
            String slot = call(MaxOps.UPLOAD_PHOTO, MaxConnection.json("count", 1)).getString("url");
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "photo.jpg", RequestBody.create(data, MediaType.get("image/jpeg"))).build();
            JSONObject token;
            try (Response response = client().newCall(new Request.Builder().url(slot).post(body).build()).execute()) {
                token = new JSONObject(response.body().string()).getJSONObject("photos");
            }
            // The upload answer's photos object is keyed per photo; the token of its first key is
            // used.
            String photoToken = token.getJSONObject(token.keys().next()).getString("token");
            // A negative nanoTime gives each send its own client id.
            return call(MaxOps.SEND, MaxConnection.json("chatId", chat, "message", MaxConnection.json("text", "", "cid", -System.nanoTime(),
                    "attaches", new JSONArray().put(MaxConnection.json("_type", "PHOTO", "photoToken", photoToken)))));
        }

        /** Uploads a video into a slot of the media host and sends it. */
        JSONObject video(long chat, byte[] data) throws Exception {
            JSONObject slot = call(MaxOps.UPLOAD_MEDIA, MaxConnection.json("count", 1)).getJSONArray("info").getJSONObject(0);
            // Content-Range covers the whole file in one request: for 300 000 bytes it is "bytes
            // 0-299999/300000".
            Request upload = new Request.Builder().url(slot.getString("url")).header("Content-Disposition", "attachment; filename=video.mp4")
                    .header("Content-Range", "bytes 0-" + (data.length - 1) + "/" + data.length).post(RequestBody.create(data, MediaType.get("video/mp4"))).build();
            try (Response response = client().newCall(upload).execute()) {
                assertTrue(response.isSuccessful());
            }
            return call(MaxOps.SEND, MaxConnection.json("chatId", chat, "message", MaxConnection.json("text", "", "cid", -System.nanoTime(),
                    "attaches", new JSONArray().put(MaxConnection.json("_type", "VIDEO", "videoId", slot.getLong("videoId"), "token", slot.getString("token"),
                            "duration", 3000, "width", 320, "height", 240)))));
        }

        JSONObject send(long chat, String text) throws Exception {
            return call(MaxOps.SEND, MaxConnection.json("chatId", chat, "message", MaxConnection.json("text", text, "cid", -System.nanoTime())));
        }

        JSONObject pushed(int op) {
            // First push of this op, or null.
            for (MaxFrame frame : pushes) if (frame.opcode == op) return frame.payload;
            return null;
        }

        /** The first push of this op whose message carries text, or null. */
        JSONObject pushed(int op, String text) {
            for (MaxFrame frame : pushes) {
                JSONObject message = frame.payload.optJSONObject("message");
                if (frame.opcode == op && message != null && text.equals(message.optString("text"))) return frame.payload;
            }
            return null;
        }
    }
}
