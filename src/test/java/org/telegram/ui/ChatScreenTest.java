/*
 * Drives the chat screen under Robolectric, end to end against a local MessagingServer. The server
 * starts once for the class. Before each test, signOut clears every slot and fresh users are
 * signed up, so each test starts from empty accounts. Tests seed messages and media through direct
 * RPC calls or SendMessagesHelper, then start LaunchActivity and open a ChatActivity. They act on
 * the UI with synthesized touches and clicks, and check the result on screen or in the server's
 * history for the peer. Nearly every step goes through await or waitUntil, which advance the main
 * looper's clock in 50 ms steps while background threads and the server answer.
 */
package org.telegram.ui;

import static org.telegram.stubserver.TestAccounts.call;
import org.telegram.stubserver.TestAccounts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.TgRuStickerCatalog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxFrame;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxOps;
import org.telegram.messenger.nearby.MeshTimeline;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.messenger.nearby.TgRuVideoPeers;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MessagingServer;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.GroupChatListView;
import org.telegram.ui.Components.MergedChatsSearchView;
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet;
import org.telegram.ui.Components.ReactionsContainerLayout;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SponsoredMessageActions;

/**
 * The chat screen of a main account against the replacement server: Ann (slot 0) opens her chat
 * with Cat (slot 2) from the chats tab; Bob (slot 1) is a second account of this device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Shared by every test. It is built in startServer and stopped in stopServer, and signUp and
     * the channel and emoji publishing calls all go through it.
     */
    private static MessagingServer server;
    /**
     * Static and never reset, so the numbers keep rising across all tests of the class. signUp
     * increments it before formatting, which gives every sign-up a phone distinct from all earlier
     * ones, for example 0001, 0002, 0003 for the first test's three users.
     */
    private static int lastPhone;
    private TLRPC.User ann, bob, cat;

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once before all tests. accounts() does not restart it; it only clears client state
        // and signs new users up.
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Before
    public void accounts() throws Exception {
        // Clears any client state first, then signs up in slot order 0, 1, 2, so Ann, Bob and Cat
        // get ascending phones from lastPhone.
        signOut();
        ann = signUp(0, "Ann");
        bob = signUp(1, "Bob");
        cat = signUp(2, "Cat");
    }

    @After
    public void signOut() throws Exception {
        // The photo and video tests leave the viewer open; closing it here keeps its instance from
        // reaching into the next test.
        if (PhotoViewer.hasInstance()) PhotoViewer.getInstance().closePhoto(false, false);
        // The chat lists of all accounts start the nearby session; it must not outlive the test's application.
        NearbySession session = NearbySession.existing();
        // existing() returns null when no chat list started a session during the test, and then
        // there is nothing to stop.
        if (session != null) {
            // The mesh is stopped first, and the 200 ms sleep gives it time to wind down before
            // its session reference is dropped.
            session.mesh.stop();
            Thread.sleep(200);
            // Sets the private static field "instance" to null by reflection, since no public call
            // shown here clears it.
            Field instance = NearbySession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Slots 0 to 3 are cleared because some tests sign Dan up at slot 3 besides the three
        // users of accounts().
        for (int a = 0; a < 4; a++) {
            UserConfig.getInstance(a).clearConfig();
            MessagesController.getInstance(a).cleanup();
        }
        // Returns to slot 0, Ann's account, so the next LaunchActivity opens on her chats.
        UserConfig.selectedAccount = 0;
        // The all-accounts chat list is off by default; the cross-account and Max or nearby
        // forwarding tests switch it on and rely on this reset.
        MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", false).commit();
        // Stops the video peers of slots 0 and 1, the two accounts the channel video test loads
        // through.
        for (int a = 0; a < 2; a++) TgRuVideoPeers.stop(a);
    }

    @Test
    public void historyOpensFromTheChatsTabPagesOlderMessagesAndIsRead() throws Exception {
        // 55 messages are more than the first page of 50, so the five oldest must be paged in by
        // scrolling.
        for (int i = 1; i <= 55; i++) send(2, ann, "m" + i);
        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        assertNotNull(await(() -> cell(list, "m55")));
        // One page of 50 and the date header above it.
        assertEquals(51, list.getAdapter().getItemCount());
        // Each round scrolls far up and re-checks the count. It is done once the adapter holds 55
        // messages plus the one date header, 50 + 1 = 51 before paging and 56 after.
        waitUntil(() -> {
            list.scrollBy(0, -20000);
            return list.getAdapter().getItemCount() == 56;
        });
        // cell() only searches laid-out children, so the oldest message must be scrolled into view
        // before m1 can be found.
        list.scrollToPosition(0);
        assertNotNull(await(() -> cell(list, "m1")));
        // The server's dialog list for Ann has only Cat's chat at index 0; an unread count of 0
        // there shows that the read state reached the server.
        waitUntil(() -> dialogs(0).dialogs.get(0).unread_count == 0);
    }

    @Test
    public void textFromTheComposerReachesThePeer() throws Exception {
        send(2, ann, "Hi Ann");
        ChatActivity annChat = openFromChats("Cat");
        annChat.chatActivityEnterView.getEditField().setText("Hello Cat");
        assertTrue(annChat.chatActivityEnterView.getSendButton().performClick());
        // An empty edit field right after the click shows that the composer was cleared on send.
        assertEquals("", annChat.chatActivityEnterView.getEditField().getText().toString());
        ChatMessageCell sent = await(() -> cell(list(annChat), "Hello Cat"));
        assertTrue(sent.getMessageObject().isOutOwner());
        // Waits for the server's answer: a positive id and send_state 0 on the same message object
        // that the bubble shows.
        waitUntil(() -> sent.getMessageObject().getId() > 0 && sent.getMessageObject().messageOwner.send_state == 0);

        // Cat's side opens over Ann's screen in the same activity, on account slot 2.
        ChatActivity catChat = present(2, ann.id);
        ChatMessageCell received = await(() -> cell(list(catChat), "Hello Cat"));
        assertFalse(received.getMessageObject().isOutOwner());
        // While Cat looks at the chat, the next message is pushed to it.
        annChat.chatActivityEnterView.getEditField().setText("Still there?");
        assertTrue(annChat.chatActivityEnterView.getSendButton().performClick());
        assertNotNull(await(() -> cell(list(catChat), "Still there?")));
        // Back on the chats tab, Ann's row ends with what she sent.
        catChat.finishFragment(false);
        annChat.finishFragment(false);
        // The chats tab row shows the localized FromYou prefix, a colon and the last text, here
        // "Still there?".
        assertNotNull(await(() -> findText(LaunchActivity.getLastFragment().getFragmentView(), LocaleController.getString(R.string.FromYou) + ": Still there?")));
    }

    @Test
    public void swipeLeftRepliesToTheMessage() throws Exception {
        send(2, ann, "Lunch?");
        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        ChatMessageCell question = await(() -> cell(list, "Lunch?"));
        // The cell's center is converted into list coordinates: the cell's window position minus
        // the list's, plus half its size.
        int[] listAt = new int[2], cellAt = new int[2];
        list.getLocationInWindow(listAt);
        question.getLocationInWindow(cellAt);
        float x = cellAt[0] - listAt[0] + question.getWidth() / 2f, y = cellAt[1] - listAt[1] + question.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of dp(20) each, 16 ms apart, carry the finger dp(120) to the left, which is
        // where the UP event lands.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 16, MotionEvent.ACTION_MOVE, x - step * AndroidUtilities.dp(20), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x - AndroidUtilities.dp(120), y, 0));
        // Lets the swipe's reply state settle on the main looper before the answer is typed.
        idle();
        chat.chatActivityEnterView.getEditField().setText("Sure");
        assertTrue(chat.chatActivityEnterView.getSendButton().performClick());
        // history() lists the newest message first, so the answer is awaited at index 0 of Cat's
        // history with Ann.
        TLRPC.Message answer = await(() -> {
            TLRPC.Message top = history(2, ann).messages.get(0);
            return "Sure".equals(top.message) ? top : null;
        });
        // The answer's reply header points at the id of the swiped message.
        assertEquals(question.getMessageObject().getId(), answer.reply_to.reply_to_msg_id);
        // Sending consumes the reply, so the composer holds no reply target afterwards.
        assertNull(chat.chatActivityEnterView.replyingMessageObject);
    }

    @Test
    public void photoShowsAndFileLoadsOnTap() throws Exception {
        send(2, ann, "Hi Ann");
        // Cat's account must hold Ann's user object before SendMessagesHelper can send to ann.id.
        know(2);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "view.png");
        // A blank 320 by 240 PNG serves as the photo.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
        // 700 KiB of random bytes from a fixed seed of 3, so the downloaded copy can be compared
        // byte for byte.
        byte[] content = new byte[700 * 1024];
        new Random(3).nextBytes(content);
        File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        Files.write(report.toPath(), content);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "application/octet-stream";
        document.file_reference = new byte[0];
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = "report.bin";
        document.attributes.add(name);
        // Observes before sending, so neither messageReceivedByServer event can be missed. Two
        // events mean both uploads are stored on the server.
        ArrayList<Object[]> stored = observe(2, NotificationCenter.messageReceivedByServer);
        // The first call passes no document, the PNG's path and the caption "a view". The second
        // passes the built document with the binary's path and an empty caption.
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of((TLRPC.TL_document) null, null, photo.getPath(), ann.id, null, null, "a view", null, null, null, true, 0, 0, 0, null, null, false));
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, report.getPath(), ann.id, null, null, "", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> stored.size() == 2);

        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        ChatMessageCell picture = await(() -> cell(list, "a view"));
        assertTrue(picture.getMessageObject().isPhoto());
        // The photo is fetched from the server and drawn.
        waitUntil(() -> picture.getPhotoImage().getBitmap() != null);

        // The file bubble is the first laid-out cell whose message carries a document.
        ChatMessageCell file = await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().getDocument() != null) return (ChatMessageCell) child;
            }
            return null;
        });
        // The path is taken on Ann's account, slot 0. Its absence proves nothing was cached before
        // the tap.
        File target = FileLoader.getInstance(0).getPathToMessage(file.getMessageObject().messageOwner);
        assertFalse(target.exists());
        // A tap on the file's icon loads it; the next one opens it.
        touch(list, file, file.getBackgroundDrawableLeft() + AndroidUtilities.dp(30), file.getBackgroundDrawableTop() + AndroidUtilities.dp(28));
        waitUntil(target::isFile);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // With the file now on disk, the same point opens it, which starts an ACTION_VIEW activity
        // with the document's mime type.
        touch(list, file, file.getBackgroundDrawableLeft() + AndroidUtilities.dp(30), file.getBackgroundDrawableTop() + AndroidUtilities.dp(28));
        Intent view = shadowOf(chat.getParentActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/octet-stream", view.getType());
    }

    /** Swiping on from a photo still being decoded to a video keeps the video's thumbnail, not the old photo. */
    @Test
    public void swipeFromALoadingPhotoToAVideoShowsTheVideosThumbnail() throws Exception {
        // Every media source reports a length of 2000 ms and no preparation delay, so the shadow
        // player can prepare the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(2, ann, "Hi Ann");
        know(2);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "view.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The clip comes from the test resources and is written to the cache as the file to send.
        try (InputStream in = getClass().getResourceAsStream("/nearby/clip.mp4")) {
            Files.write(clip.toPath(), in.readAllBytes());
        }
        TLRPC.TL_document video = new TLRPC.TL_document();
        video.mime_type = "video/mp4";
        video.file_reference = new byte[0];
        TLRPC.TL_documentAttributeVideo size = new TLRPC.TL_documentAttributeVideo();
        size.w = 320;
        size.h = 240;
        // A duration of 2 s matches the 2000 ms that the media info provider reports.
        size.duration = 2;
        video.attributes.add(size);
        ArrayList<Object[]> stored = observe(2, NotificationCenter.messageReceivedByServer);
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of((TLRPC.TL_document) null, null, photo.getPath(), ann.id, null, null, "a view", null, null, null, true, 0, 0, 0, null, null, false));
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of(video, null, clip.getPath(), ann.id, null, null, "", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> stored.size() == 2);

        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        ChatMessageCell picture = await(() -> cell(list, "a view"));
        waitUntil(() -> picture.getPhotoImage().getBitmap() != null);
        ChatMessageCell movie = await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().isVideo()) return (ChatMessageCell) child;
            }
            return null;
        });
        File movieFile = FileLoader.getInstance(0).getPathToMessage(movie.getMessageObject().messageOwner);
        // The tap downloads the video into Ann's cache; the viewer later swipes onto a playable
        // file.
        tap(list, movie);
        waitUntil(movieFile::isFile);
        // The photo's decoding waits behind other work (10 s at most).
        CountDownLatch busy = new CountDownLatch(1);
        Utilities.globalQueue.postRunnable(() -> {
            try {
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        tap(list, picture);
        // The photo viewer is the latest dialog; its decor view holds the ImageView and the
        // video's TextureView.
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ImageView image = find(viewer, ImageView.class);
        // The swipe goes to the TextureView's parent, the view that takes the viewer's touches.
        View screen = (View) find(viewer, TextureView.class).getParent();
        long now = SystemClock.uptimeMillis();
        // A horizontal drag from x 600 to x 200 within 40 ms moves the viewer to the next item,
        // the video.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 200, 300, 0));
        // The viewer is on the video now; the photo's decoding finishes after that.
        assertEquals(View.VISIBLE, find(viewer, TextureView.class).getVisibility());
        // Records what the image shows for the video while the photo's decoding is still held
        // back.
        Drawable thumb = image.getDrawable();
        busy.countDown();
        // A task queued after the release. The test takes its run as the sign that the decoding
        // queued earlier has finished.
        CountDownLatch decoded = new CountDownLatch(1);
        Utilities.globalQueue.postRunnable(decoded::countDown);
        assertTrue(decoded.await(5, TimeUnit.SECONDS));
        // Runs the main-thread callbacks of the finished decode. The drawable must still be the
        // recorded thumbnail, not the late photo.
        idle();
        assertSame(thumb, image.getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receivedVoiceNoteLoadsAndPlaysOnATap() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(2, ann, "Hi Ann");
        know(2);
        File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.ogg");
        // 3000 zero bytes as the note's file; playback is handled by the shadow media player set
        // up above.
        Files.write(recorded.toPath(), new byte[3000]);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "audio/ogg";
        document.file_reference = new byte[0];
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        audio.duration = 2;
        document.attributes.add(audio);
        ArrayList<Object[]> stored = observe(2, NotificationCenter.messageReceivedByServer);
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, recorded.getPath(), ann.id, null, null, "", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> stored.size() == 1);
        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        // Finds the voice cell again on each call, so a rebind that puts the message into another
        // child is followed.
        Supplier<ChatMessageCell> note = () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().isVoice()) return (ChatMessageCell) child;
            }
            return null;
        };
        // dp(32) by dp(28) from the bubble's top-left corner is the play circle's middle, the same
        // point showsPlay samples. Each await(note) looks the cell up afresh.
        Runnable tapCircle = () -> touch(list, await(note), await(note).getBackgroundDrawableLeft() + AndroidUtilities.dp(32), await(note).getBackgroundDrawableTop() + AndroidUtilities.dp(28));
        assertTrue(showsPlay(await(note)));
        // A tap on the play circle fetches the note, plays it and turns the circle to pause; the next one pauses.
        tapCircle.run();
        // Playback only starts after the note was fetched, and the next line checks that the file
        // is on disk.
        waitUntil(() -> MediaController.getInstance().isPlayingMessage(await(note).getMessageObject()));
        assertTrue(FileLoader.getInstance(0).getPathToMessage(await(note).getMessageObject().messageOwner).isFile());
        assertFalse(showsPlay(await(note)));
        tapCircle.run();
        assertTrue(MediaController.getInstance().isMessagePaused());
        assertTrue(showsPlay(await(note)));
        // Releases the player, so playback state does not carry into later tests.
        MediaController.getInstance().cleanupPlayer(true, true);
    }

    @Test
    public void channelVideoLoadsOnTapAndAnotherUserFetchesItFromThisDevice() throws Exception {
        byte[] clip;
        try (InputStream in = getClass().getResourceAsStream("/nearby/clip.mp4")) {
            clip = in.readAllBytes();
        }
        server.publishChannel("harbourcams", "Harbour Cams");
        // Returns the video's document id, used for the server's parts count and the sources
        // request.
        long video = server.publishVideo("harbourcams", clip, 960, 540, 0.2);
        // On the start's home Wi-Fi, the device shares and fetches channel videos.
        StartProgram.homeWifi();
        ChatActivity chat = openFound("Harbour");
        GroupChatListView list = list(chat);
        ChatMessageCell cell = await(() -> find(list, ChatMessageCell.class));
        File file = FileLoader.getInstance(0).getPathToMessage(cell.getMessageObject().messageOwner);
        tap(list, cell);
        waitUntil(file::isFile);
        // The server has served exactly one part of this video, the one Ann's download fetched.
        assertEquals(1, server.partsServed(video));
        // Ann's device now offers the video to the server's other users.
        TLRPC.TL_bots_sendCustomRequest sources = new TLRPC.TL_bots_sendCustomRequest();
        sources.custom_method = "tg.video.sources";
        sources.params = new TLRPC.TL_dataJSON();
        sources.params.data = new JSONObject().put("document_id", Long.toString(video)).toString();
        // Asked from Bob's slot. It polls until the answer's "sources" array begins with a string
        // entry, meaning Ann's device is listed.
        waitUntil(() -> ((TLRPC.TL_dataJSON) call(1, sources)).data.contains("\"sources\":[\""));
        // Bob's device (slot 1, its own cache) loads the post's video: it comes from Ann's, not from the server.
        ArrayList<Object[]> loaded = observe(1, NotificationCenter.fileLoaded);
        FileLoader.getInstance(1).loadFile(cell.getMessageObject().getDocument(), cell.getMessageObject(), 1, 1);
        waitUntil(() -> !loaded.isEmpty());
        assertArrayEquals(clip, Files.readAllBytes(((File) loaded.get(0)[1]).toPath()));
        // The server's count is still 1 after Bob's load, so his copy came from Ann's device.
        assertEquals(1, server.partsServed(video));
    }

    @Test
    public void fileFromTheAttachSheetReachesThePeer() throws Exception {
        send(2, ann, "Hi Ann");
        // The document provider's file: its content and its name.
        Uri picked = Uri.parse("content://documents.test/notes");
        // Registers the uri's content, and below a cursor with its DISPLAY_NAME, so the app can
        // read both the bytes and the name of the picked document.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("the notes".getBytes()));
        RoboCursor name = new RoboCursor();
        name.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][]{{"notes.txt"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(picked, name);
        ChatActivity chat = openFromChats("Cat");
        assertTrue(chat.chatActivityEnterView.getAttachButton().performClick());
        Dialog sheet = await(chat::getVisibleDialog);
        // Switches the attach sheet to its document list.
        clickText(sheet.getWindow().getDecorView(), LocaleController.getString(R.string.AttachDocument));
        ListView files = await(() -> find(sheet.getWindow().getDecorView(), ListView.class));
        // The first row opens the system's document picker.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(chat.getParentActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the picker request with RESULT_OK and the registered uri, as the document picker
        // would.
        shadowOf(chat.getParentActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Checked from Cat's side: the newest message in his history with Ann must carry a
        // document.
        TLRPC.Message arrived = await(() -> {
            TLRPC.Message top = history(2, ann).messages.get(0);
            return top.media instanceof TLRPC.TL_messageMediaDocument ? top : null;
        });
        // From Cat's account the document is incoming.
        assertFalse(arrived.out);
        // Both the mime type and the file name from the cursor must reach the server.
        assertEquals("text/plain", arrived.media.document.mime_type);
        assertEquals("notes.txt", ((TLRPC.TL_documentAttributeFilename) arrived.media.document.attributes.get(0)).file_name);
    }

    @Test
    public void sharedPhotoArrivesInThePickedDialog() throws Exception {
        // Bob writes to Ann first, so Ann has a chat with Bob that the share sheet can list.
        send(1, ann, "Hi Ann");
        send(2, ann, "Hi Ann");
        know(2);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<Object[]> stored = observe(2, NotificationCenter.messageReceivedByServer);
        SendMessagesHelper.getInstance(2).sendMessage(SendMessagesHelper.SendMessageParams.of((TLRPC.TL_document) null, null, photo.getPath(), ann.id, null, null, "a sight", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> stored.size() == 1);
        // Observes Bob's account before the share, so the pushed copy is caught.
        ArrayList<Object[]> pushed = observe(1, NotificationCenter.didReceiveNewMessages);

        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        ChatMessageCell picture = await(() -> cell(list, "a sight"));
        // The round share button beside the incoming bubble opens the share sheet.
        touch(list, picture, picture.getBackgroundDrawableRight() + AndroidUtilities.dp(24), picture.getBackgroundDrawableBottom() - AndroidUtilities.dp(16));
        Dialog sheet = await(chat::getVisibleDialog);
        RecyclerListView grid = await(() -> find(sheet.getWindow().getDecorView(), RecyclerListView.class));
        // The text "Bob" sits inside a grid cell; its parent is the cell that takes the tap.
        tap(grid, await(() -> findText(grid, "Bob") != null ? (View) findText(grid, "Bob").getParent() : null));
        clickText(sheet.getWindow().getDecorView(), LocaleController.getString(R.string.Send));

        // Bob's connection is pushed the copy, photo and caption with it.
        MessageObject arrived = await(() -> {
            for (Object[] args : pushed) {
                // The second argument of didReceiveNewMessages is a list of message objects.
                for (MessageObject object : (ArrayList<MessageObject>) args[1]) if ("a sight".equals(object.messageOwner.message)) return object;
            }
            return null;
        });
        assertEquals(ann.id, arrived.getDialogId());
        assertFalse(arrived.isOutOwner());
        assertTrue(arrived.isPhoto());
        // The third argument of Cat's messageReceivedByServer event is his stored message. A
        // matching photo id shows that the copy reuses that photo.
        assertEquals(((TLRPC.Message) stored.get(0)[2]).media.photo.id, arrived.messageOwner.media.photo.id);
    }

    @Test
    public void shareFromAnotherAppReachesThePickedChat() throws Exception {
        send(2, ann, "Hi Ann");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        // The app is not running: a picture with a line of text starts it.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "Look").putExtra(Intent.EXTRA_STREAM, shared("shot.png", png.toByteArray()));
        ActivityController<LaunchActivity> app = Robolectric.buildActivity(LaunchActivity.class, one).setup();
        pick("Cat");
        // history() lists newest first: the photo at index 0 and the text "Look" just before it at
        // index 1.
        waitUntil(() -> history(2, ann).messages.get(0).media instanceof TLRPC.TL_messageMediaPhoto);
        assertEquals("Look", history(2, ann).messages.get(1).message);
        // While it runs, two files come to it.
        Intent two = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(java.util.List.of(shared("notes.txt", "notes".getBytes()), shared("data.bin", new byte[]{1, 2, 3}))));
        // The second share goes to the running activity through newIntent instead of a new launch.
        app.newIntent(two);
        pick("Cat");
        // Newest first, data.bin at index 0 and notes.txt at index 1 show that the files went out
        // in the order given, after the earlier photo.
        waitUntil(() -> history(2, ann).messages.get(1).media instanceof TLRPC.TL_messageMediaDocument);
        ArrayList<TLRPC.Message> got = history(2, ann).messages;
        assertEquals("data.bin", FileLoader.getDocumentFileName(got.get(0).media.document));
        assertEquals("notes.txt", FileLoader.getDocumentFileName(got.get(1).media.document));
        assertTrue(got.get(2).media instanceof TLRPC.TL_messageMediaPhoto);
    }

    @Test
    public void forwardWithinTheAccountKeepsTheFirstSender() throws Exception {
        // Ann needs a chat with Bob for the forward picker to list him.
        send(1, ann, "Hi Ann");
        send(2, ann, "Pass it on");
        ChatActivity chat = openFromChats("Cat");
        forward(chat, "Pass it on", "Bob");
        // Sending from the picker returns to the same chat fragment.
        waitUntil(() -> LaunchActivity.getLastFragment() == chat);
        TLRPC.Message arrived = await(() -> {
            TLRPC.Message top = history(1, ann).messages.get(0);
            return "Pass it on".equals(top.message) ? top : null;
        });
        assertFalse(arrived.out);
        // fwd_from names Cat as the original sender of the copy in Bob's history with Ann.
        assertEquals(cat.id, arrived.fwd_from.from_id.user_id);
    }

    @Test
    public void forwardRefusedByTheServerShowsItsError() throws Exception {
        send(1, ann, "Hi Ann");
        send(2, ann, "Pass it on");
        ChatActivity chat = openFromChats("Cat");
        await(() -> cell(list(chat), "Pass it on"));
        // Cat takes the message back on the server only; Ann's chat still shows it.
        TLRPC.TL_messages_deleteHistory delete = new TLRPC.TL_messages_deleteHistory();
        delete.peer = new TLRPC.TL_inputPeerUser();
        delete.peer.user_id = ann.id;
        delete.revoke = true;
        call(2, delete);
        forward(chat, "Pass it on", "Bob");
        // The server refuses to forward the deleted id, and its error text MESSAGE_ID_INVALID
        // appears in a dialog over the chat.
        waitUntil(() -> chat.getVisibleDialog() != null && hasText(chat.getVisibleDialog().getWindow().getDecorView(), "MESSAGE_ID_INVALID"));
    }

    @Test
    public void forwardCopiesIntoAChatOfAnotherAccountWithoutItsMentions() throws Exception {
        // Dan signs up at slot 3 and writes to Bob, so Bob's account (slot 1) has a chat with Dan.
        TLRPC.User dan = signUp(3, "Dan");
        send(3, bob, "Hi Bob");
        TLRPC.TL_messageEntityBold bold = new TLRPC.TL_messageEntityBold();
        // Over "Forward me", the bold entity covers offsets 0 to 7, "Forward", and the mention
        // covers offsets 8 to 10, "me".
        bold.length = 7;
        TLRPC.TL_messageEntityMentionName mention = new TLRPC.TL_messageEntityMentionName();
        mention.offset = 8;
        mention.length = 2;
        mention.user_id = cat.id;
        send(2, ann, "Forward me", bold, mention);
        // The all-accounts list lets the picker offer chats of Bob's account from Ann's chat.
        MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", true).commit();
        ChatActivity chat = openFromChats("Cat");
        forward(chat, "Forward me", "Dan");
        waitUntil(() -> LaunchActivity.getLastFragment() == chat);

        TLRPC.Message copy = await(() -> {
            TLRPC.Message top = history(1, dan).messages.get(0);
            return "Forward me".equals(top.message) ? top : null;
        });
        // The copy is Bob's own message in his chat with Dan, so it is outgoing.
        assertTrue(copy.out);
        // The mention names a user of Ann's account; only the formatting goes along.
        assertEquals(1, copy.entities.size());
        assertTrue(copy.entities.get(0) instanceof TLRPC.TL_messageEntityBold);
    }

    @Test
    public void forwardSendsTheTextIntoAMaxGroup() throws Exception {
        KeyStoreStandIn.install();
        MaxServer max = new MaxServer(0).start();
        // These properties point the Max client at the local MaxServer. The finally block clears
        // them.
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(max.port()));
        try {
            waitUntil(() -> MaxAccounts.get().ready());
            // Creates the group "Team" with MAX_PHONE in it and keeps its chat id for reading
            // messages back.
            long team = max.group("Team", "", MAX_PHONE);
            String uuid = maxSignIn(max);
            send(2, ann, "To the team");
            MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", true).commit();
            ChatActivity chat = openFromChats("Cat");
            forward(chat, "To the team", "Team");
            waitUntil(() -> LaunchActivity.getLastFragment() == chat);
            // Each round asks MaxAccounts for the group's messages and idles the main looper so
            // the callback runs. It ends when the last message has the forwarded text and is not
            // local.
            waitUntil(() -> {
                ArrayList<java.util.List<MaxModels.Message>> box = new ArrayList<>();
                MaxAccounts.get().messages(uuid, team, box::add);
                shadowOf(Looper.getMainLooper()).idle();
                return !box.isEmpty() && !box.get(0).isEmpty() && "To the team".equals(box.get(0).get(box.get(0).size() - 1).text)
                        && !box.get(0).get(box.get(0).size() - 1).local();
            });
        } finally {
            // Removes every Max account and waits until none is left, then stops the server, so no
            // account outlives the test.
            for (MaxModels.Account account : MaxAccounts.get().accounts()) MaxAccounts.get().remove(account.uuid, (result, error) -> {
            });
            waitUntil(() -> MaxAccounts.get().accounts().isEmpty());
            max.stop();
            System.clearProperty("tg.max.host");
            System.clearProperty("tg.max.port");
        }
    }

    @Test
    public void forwardPostsTheTextToTheNearbyRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions that NearbyRequirements lists for the running SDK level.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        KeyStoreStandIn.install();
        // Consent is accepted and visibility turned on before the chat opens. The forward target
        // is then picked by the localized TgNearbyTitle.
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        try {
            send(2, ann, "Hello room");
            MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", true).commit();
            ChatActivity chat = openFromChats("Cat");
            forward(chat, "Hello room", LocaleController.getString(R.string.TgNearbyTitle));
            waitUntil(() -> LaunchActivity.getLastFragment() == chat);
            waitUntil(() -> {
                // Scans the nearby session's timeline for an entry whose content has the text
                // field "Hello room".
                for (MeshTimeline.Entry entry : NearbySession.get().timeline.entries.values()) {
                    if ("Hello room".equals(entry.content.optString("text"))) return true;
                }
                return false;
            });
        } finally {
            // Runs even on failure, so visibility is not left on for later tests.
            NearbySettings.setVisible(false);
        }
    }

    @Test
    public void preparationRefusesProtectedContent() throws Exception {
        TLRPC.User dan = signUp(3, "Dan");
        send(3, bob, "Hi Bob");
        know(1);
        // An activity is started only to get a host fragment for prepare.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        BaseFragment host = LaunchActivity.getLastFragment();
        // The target is Bob's account (slot 1) and its chat with Dan.
        AllChatsActions.Target target = new AllChatsActions.Target(1, dan.id);
        TLRPC.TL_messageMediaPoll poll = new TLRPC.TL_messageMediaPoll();
        poll.poll = new TLRPC.TL_poll();
        TLRPC.PollAnswer answer = new TLRPC.TL_pollAnswer();
        answer.media = new TLRPC.TL_messageMediaPhoto();
        poll.poll.answers.add(answer);
        TLRPC.TL_messageMediaPhoto timed = new TLRPC.TL_messageMediaPhoto();
        timed.photo = new TLRPC.TL_photo();
        timed.ttl_seconds = 10;
        // Four refused cases: a message marked noforwards, one in an encrypted dialog, a photo
        // with ttl_seconds 10, and a poll whose answer has media.
        MessageObject[] refused = {incoming(1, cat.id, null), incoming(2, DialogObject.makeEncryptedDialogId(5), null), incoming(3, cat.id, timed), incoming(4, cat.id, poll)};
        refused[0].messageOwner.noforwards = true;
        // Each case follows the plain message 10 in its batch, so one refused message must refuse
        // the whole batch.
        for (MessageObject message : refused) {
            ArrayList<MessageObject> batch = new ArrayList<>();
            batch.add(incoming(10, cat.id, null));
            batch.add(message);
            Object[] ready = {null};
            // Reset so the toast check sees only this round's toast.
            ShadowToast.reset();
            ForwardingMessages.prepare(host, target, batch, prepared -> ready[0] = prepared);
            idle();
            assertEquals(LocaleController.getString(R.string.ForwardUnsupportedCopy), ShadowToast.getTextOfLatestToast());
            // The callback was never called, so nothing was prepared.
            assertNull(ready[0]);
        }
    }

    @Test
    public void fileGoneBeforeSendingFailsTheWholeBatch() throws Exception {
        TLRPC.User dan = signUp(3, "Dan");
        send(3, bob, "Hi Bob");
        know(1);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        BaseFragment host = LaunchActivity.getLastFragment();
        AllChatsActions.Target target = new AllChatsActions.Target(1, dan.id);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes());
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = 42;
        document.mime_type = "text/plain";
        document.file_reference = new byte[0];
        media.document = document;
        ArrayList<MessageObject> batch = new ArrayList<>();
        batch.add(incoming(10, cat.id, null));
        batch.add(incoming(11, cat.id, media));
        // attachPath points the document at the local file, which must still exist when the copy
        // is sent.
        batch.get(1).messageOwner.attachPath = file.getPath();
        ForwardingMessages.Prepared[] ready = {null};
        ForwardingMessages.prepare(host, target, batch, prepared -> ready[0] = (ForwardingMessages.Prepared) prepared);
        waitUntil(() -> ready[0] != null);
        // The file is deleted only after preparation has finished, so the failure happens while
        // sending.
        assertTrue(file.delete());
        ready[0].sendTelegram(host, batch, false, true, 0, 0, null, 0, null);
        assertEquals(LocaleController.getString(R.string.ForwardCopyFailed), ShadowToast.getTextOfLatestToast());
        // Not even the text went out.
        Thread.sleep(300);
        assertEquals("Hi Bob", history(1, dan).messages.get(0).message);
    }

    @Test
    public void headerOpensTheProfileWhoseButtonLeadsBack() throws Exception {
        TLRPC.TL_contacts_importContacts importContacts = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact phone = new TLRPC.TL_inputPhoneContact();
        phone.phone = cat.phone;
        phone.first_name = "Cat";
        phone.last_name = "";
        importContacts.contacts.add(phone);
        // Ann imports Cat's phone as a contact, so the profile can show his number with a plus.
        call(0, importContacts);
        send(2, ann, "Hi Ann");
        ChatActivity chat = openFromChats("Cat");
        // The avatar container in the chat's action bar opens the profile.
        assertTrue(find(chat.getActionBar(), ChatAvatarContainer.class).performClick());
        ProfileActivity profile = await(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity ? (ProfileActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(hasText(profile.getFragmentView(), "Cat"));
        assertTrue(hasText(profile.getFragmentView(), "+" + cat.phone));
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.SendMessage));
        // SendMessage returns to the same ChatActivity instance instead of opening another one.
        assertSame(chat, LaunchActivity.getLastFragment());
    }

    @Test
    public void albumLaysOutSideBySideByItsRatios() throws Exception {
        send(2, ann, "Hi Ann");
        ChatActivity chat = openFromChats("Cat");
        GroupChatListView list = list(chat);
        await(() -> cell(list, "Hi Ann"));
        ArrayList<MessageObject> album = new ArrayList<>();
        album.add(albumPhoto(9001, 1600, 1200));
        album.add(albumPhoto(9002, 600, 800));
        // Posted straight to Ann's NotificationCenter for Cat's dialog, in place of a server push.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.didReceiveNewMessages, cat.id, album, false);
        ChatMessageCell[] cells = new ChatMessageCell[2];
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Only cells laid out as album members have a current position. Their id minus
                // 9001 gives index 0 or 1.
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getCurrentPosition() != null) {
                    cells[((ChatMessageCell) child).getMessageObject().getId() - 9001] = (ChatMessageCell) child;
                }
            }
            return cells[0] != null && cells[1] != null;
        });
        assertEquals(cells[0].getTop(), cells[1].getTop());
        assertSame(cells[0].getCurrentMessagesGroup(), cells[1].getCurrentMessagesGroup());
        // 4:3 beside 3:4 share one row in proportion to their ratios, 640 to 360 spans.
        int a = cells[0].getWidth(), b = cells[1].getWidth();
        assertEquals(list.getWidth() - list.getPaddingLeft() - list.getPaddingRight(), a + b, 2);
        assertEquals(640f / 360f, (float) a / b, 0.05f);
    }

    @Test
    public void starterReactionFromTheMenuReachesThePeer() throws Exception {
        // Publishes a two-emoji set under REACTIONS_SHORT_NAME, and the test waits until both
        // starter reactions are loaded.
        server.publishEmojiSet(TgRuStickerCatalog.REACTIONS_SHORT_NAME, "Popular", "\uD83D\uDC4D", "\uD83D\uDD25");
        send(2, ann, "Nice");
        ChatActivity chat = openFromChats("Cat");
        waitUntil(() -> TgRuStickerCatalog.getStarterReactions(0).size() == 2);
        GroupChatListView list = list(chat);
        ChatMessageCell message = await(() -> cell(list, "Nice"));
        // dp(20) inside the bubble's left edge, at its vertical middle, opens the message menu
        // popup with its reactions row.
        touch(list, message, message.getBackgroundDrawableLeft() + AndroidUtilities.dp(20), (message.getBackgroundDrawableTop() + message.getBackgroundDrawableBottom()) / 2f);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(find(menu, ReactionsContainerLayout.class), "\uD83D\uDD25");
        // The clicked emoji is the second of the published set, so its reaction id is at index 1.
        long fire = TgRuStickerCatalog.getStarterReactions(0).get(1).id;
        // Ann's chat marks it as hers; Cat sees one reaction with that custom emoji, not chosen by him.
        waitUntil(() -> message.getMessageObject().messageOwner.reactions != null && message.getMessageObject().messageOwner.reactions.results.get(0).chosen);
        // Read from Cat's side through the server: the newest message in his history with Ann
        // carries the reaction.
        TLRPC.ReactionCount count = history(2, ann).messages.get(0).reactions.results.get(0);
        assertEquals(fire, count.reaction.document_id);
        assertEquals(1, count.count);
        assertFalse(count.chosen);
    }

    @Test
    public void hidingAnAdAsksANonPremiumUserToSubscribe() throws Exception {
        send(2, ann, "Hi Ann");
        ChatActivity chat = openFromChats("Cat");
        assertFalse(UserConfig.getInstance(0).isPremium());
        boolean[] hidden = {false};
        // The callback would mark the ad hidden. A non-premium account gets the premium sheet
        // instead, and the callback does not run.
        SponsoredMessageActions.hide(chat, () -> hidden[0] = true);
        idle();
        assertTrue(chat.getVisibleDialog() instanceof PremiumFeatureBottomSheet);
        assertFalse(hidden[0]);
    }

    // ---- helpers

    private static final String MAX_PHONE = "+79990003333";

    /** Signs MAX_PHONE in to the Max server as the sign-in screen ends and gives the account's uuid. */
    private static String maxSignIn(MaxServer max) throws Exception {
        // Frames and disconnects are ignored; only the answers to requests matter here.
        MaxConnection link = new MaxConnection(new MaxConnection.Events() {
            public void event(MaxFrame frame) {
            }

            public void disconnected() {
            }
        });
        try {
            String device = "device-chat-test";
            // The order is required because each request uses the previous answer: connect,
            // START_AUTH for the phone, CHECK_CODE with its token and the last code the server
            // issued, then LOGIN with the resulting token.
            maxCall(cb -> link.connect(device, cb));
            JSONObject started = maxCall(cb -> link.request(MaxOps.START_AUTH, MaxConnection.json("phone", MAX_PHONE, "captchaToken", ""), cb));
            JSONObject checked = maxCall(cb -> link.request(MaxOps.CHECK_CODE, MaxConnection.json("token", started.optString("token"),
                    "verifyCode", max.lastCode(MAX_PHONE), "authTokenType", "CHECK_CODE"), cb));
            String token = checked.getJSONObject("tokenAttrs").getJSONObject("LOGIN").getString("token");
            JSONObject sync = maxCall(cb -> link.request(MaxOps.LOGIN, MaxConnection.json("token", token, "chatsCount", 40), cb));
            String[] uuid = {null};
            // Hands the logged-in session to MaxAccounts, whose callback gives the new uuid, then
            // waits until that account is online.
            MaxAccounts.get().add(device, token, sync, (result, error) -> uuid[0] = result.optString("uuid"));
            waitUntil(() -> uuid[0] != null && "online".equals(MaxAccounts.get().account(uuid[0]).state));
            return uuid[0];
        } finally {
            link.close();
        }
    }

    private static JSONObject maxCall(java.util.function.Consumer<MaxConnection.Callback> send) throws InterruptedException {
        // Capacity 1 holds the single answer of the one request sent through send.
        java.util.concurrent.BlockingQueue<Object[]> answer = new java.util.concurrent.ArrayBlockingQueue<>(1);
        send.accept((response, error) -> answer.add(new Object[]{response, error}));
        // Fails after 5 s with no answer, or when the error slot is non-null, using the error as
        // the failure message.
        Object[] result = answer.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        assertNull((String) result[1], result[1]);
        return (JSONObject) result[0];
    }

    /** Taps the message's bubble, Forward in its menu, the chat of this title in the picker and Send. */
    private static void forward(ChatActivity chat, String text, String title) {
        // Finds the bubble, long enough to wait for its layout, then opens its menu with the same
        // touch point as the reaction test.
        GroupChatListView list = list(chat);
        ChatMessageCell message = await(() -> cell(list, text));
        touch(list, message, message.getBackgroundDrawableLeft() + AndroidUtilities.dp(20), (message.getBackgroundDrawableTop() + message.getBackgroundDrawableBottom()) / 2f);
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), LocaleController.getString(R.string.Forward));
        pick(title);
    }

    /** Taps the chat of this title in the open forward picker and Send in its confirmation. */
    private static void pick(String title) {
        // Waits for the picker fragment to be on top and checks that it is in forward-picker mode.
        AllChatsActivity picker = await(() -> LaunchActivity.getLastFragment() instanceof AllChatsActivity ? (AllChatsActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(picker.isForwardPicker());
        RecyclerListView rows = find(picker.getFragmentView(), RecyclerListView.class);
        tap(rows, await(() -> row(rows, title)));
        Dialog confirm = await(picker::getVisibleDialog);
        // The positive button of the confirmation dialog sends.
        assertTrue(((org.telegram.ui.ActionBar.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** Whether the audio bubble, due to be drawn again, shows the play triangle in its circle, whose middle the pause bars leave empty. */
    private static boolean showsPlay(ChatMessageCell cell) {
        // The cell must have been invalidated, so the drawing below reflects its current state.
        assertTrue(cell.isDirty());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        cell.draw(new android.graphics.Canvas(bitmap));
        // Samples the circle's middle: 0xffffffff is opaque white, which the play triangle covers
        // there and the pause bars leave empty.
        return bitmap.getPixel(cell.getBackgroundDrawableLeft() + AndroidUtilities.dp(32), cell.getBackgroundDrawableTop() + AndroidUtilities.dp(28)) == 0xffffffff;
    }

    /** A file that another app shares by a content uri. */
    private static Uri shared(String name, byte[] content) {
        Uri uri = Uri.parse("content://files.sharing.app/" + name);
        // The resolver serves these bytes for the uri, as another app's content provider would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(content));
        return uri;
    }

    /** A message of Cat's chat (or of another dialog) on Ann's account. */
    private MessageObject incoming(int id, long dialog, TLRPC.MessageMedia media) {
        // Date is the current time in seconds. Cat is the sender and Ann the peer, but dialog_id
        // is set separately, so a batch can mix Cat's chat with other dialogs such as an encrypted
        // one.
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.date = (int) (System.currentTimeMillis() / 1000);
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = cat.id;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = ann.id;
        message.dialog_id = dialog;
        message.message = "item " + id;
        message.media = media;
        return new MessageObject(0, message, false, false);
    }

    /**
     * Asks the server for the last 10 messages of the account's chat with the user; tests read
     * index 0 as the newest.
     */
    private static TLRPC.messages_Messages history(int account, TLRPC.User with) {
        TLRPC.TL_messages_getHistory history = new TLRPC.TL_messages_getHistory();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = with.id;
        history.peer = peer;
        history.limit = 10;
        return (TLRPC.messages_Messages) call(account, history);
    }

    /** An incoming photo of Cat's album 77, as a pushed update brings it. */
    private MessageObject albumPhoto(int id, int w, int h) {
        // Both photos share grouped_id 77, which makes them one album. Their single size carries
        // the w and h from which the layout takes each ratio.
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.date = (int) (System.currentTimeMillis() / 1000);
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = cat.id;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = ann.id;
        message.dialog_id = cat.id;
        message.message = "";
        message.grouped_id = 77;
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = "x";
        size.w = w;
        size.h = h;
        size.location = new TLRPC.TL_fileLocationUnavailable();
        size.location.volume_id = id;
        size.location.local_id = 1;
        photo.sizes.add(size);
        message.media = new TLRPC.TL_messageMediaPhoto();
        message.media.photo = photo;
        return new MessageObject(0, message, true, true);
    }

    /** Starts the program and opens the chat of this title from its chats tab. */
    private static ChatActivity openFromChats(String title) throws Exception {
        // The chats tab's list; the row with the title is awaited because rows arrive from the
        // server.
        RecyclerListView list = find(chatsTab().getFragmentView(), RecyclerListView.class);
        tap(list, await(() -> row(list, title)));
        return await(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getLastFragment() : null);
    }

    /** Starts the program and opens the first chat or channel that the chats tab's search finds for query. */
    static ChatActivity openFound(String query) throws Exception {
        BaseFragment chats = chatsTab();
        // The action bar menu item at index 1 opens the search field, which takes the query below.
        assertTrue(chats.getActionBar().createMenu().getItem(1).performClick());
        find(chats.getActionBar(), EditText.class).setText(query);
        // Results are taken from the first DialogCell of the list inside MergedChatsSearchView.
        RecyclerListView results = find(find(chats.getFragmentView(), MergedChatsSearchView.class), RecyclerListView.class);
        tap(results, await(() -> find(results, DialogCell.class)));
        return await(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getLastFragment() : null);
    }

    private static BaseFragment chatsTab() throws Exception {
        // Each call builds and sets up a new LaunchActivity. Its last fragment is the tabs screen,
        // whose private pages array is read by reflection at TAB_CHATS.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        BaseFragment tabs = LaunchActivity.getLastFragment();
        Field pages = MainTabsActivity.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return ((BaseFragment[]) pages.get(tabs))[MainTabsActivity.TAB_CHATS];
    }

    /** Opens the chat with user on the account's slot over the current screen. */
    private static ChatActivity present(int account, long user) {
        // The account must hold the user object before the chat opens for that user.
        know(account);
        Bundle args = new Bundle();
        args.putLong("user_id", user);
        ChatActivity chat = new ChatActivity(args);
        // Makes the chat run on the given slot rather than on the selected account.
        chat.setAccountNavigationScope(account);
        assertTrue(LaunchActivity.getLastFragment().presentFragment(chat));
        return chat;
    }

    /** The account learns the users of its dialogs, as its chat list does. */
    private static void know(int account) {
        // Fetches the account's dialog list from the server and stores its users locally without
        // opening any screen.
        TLRPC.messages_Dialogs dialogs = dialogs(account);
        MessagesController.getInstance(account).putUsers(dialogs.users, false);
    }

    private static TLRPC.messages_Dialogs dialogs(int account) {
        // An empty offset peer starts from the newest dialogs, at most 20 of them.
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        request.offset_peer = new TLRPC.TL_inputPeerEmpty();
        request.limit = 20;
        return (TLRPC.messages_Dialogs) call(account, request);
    }

    private static GroupChatListView list(ChatActivity chat) {
        return find(chat.getFragmentView(), GroupChatListView.class);
    }

    /** The laid-out message cell with this text, or null. */
    private static ChatMessageCell cell(RecyclerListView list, String text) {
        // Only laid-out children are checked; null lets await keep polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject() != null
                    && text.equals(((ChatMessageCell) child).getMessageObject().messageOwner.message)) return (ChatMessageCell) child;
        }
        return null;
    }

    private static View row(RecyclerListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only chat list rows of type ContactFolderCell with the text somewhere inside them
            // count.
            if (child instanceof ContactFolderCell && hasText(child, text)) return child;
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        return findText(view, text) != null;
    }



    /** A tap at (x, y) of child, sent through list as a real touch. */
    private static void touch(View list, View child, float x, float y) {
        // Converts the child-relative point into list coordinates, as in the swipe test.
        int[] listAt = new int[2], childAt = new int[2];
        list.getLocationInWindow(listAt);
        child.getLocationInWindow(childAt);
        float lx = childAt[0] - listAt[0] + x, ly = childAt[1] - listAt[1] + y;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap. idle then runs whatever the
        // tap posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lx, ly, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, lx, ly, 0));
        idle();
    }

    /** Runs the main looper, its clock moving on, until value gives non-null; 10 s at most. */
    private static <T> T await(Supplier<T> value) {
        // The 10 s limit is wall-clock time. Each round advances the main looper by 50 ms of its
        // clock and then checks the value.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) return result;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The 10 ms of real time let server and loader threads make progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Maps false to null, so await polls until the condition holds.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private static ArrayList<Object[]> observe(int account, int event) {
        ArrayList<Object[]> events = new ArrayList<>();
        // The observer is never removed; the list keeps every later event of that kind for the
        // rest of the test.
        NotificationCenter.getInstance(account).addObserver((id, acc, args) -> events.add(args), event);
        return events;
    }

    private static TLRPC.User signUp(int account, String name) {
        // The counter is incremented before formatting as four digits, so the first sign-up of the
        // class gets 0001.
        return TestAccounts.signUp(server, account, "+7 902 000-" + String.format("%04d", ++lastPhone), name);
    }

    private static void send(int account, TLRPC.User to, String text, TLRPC.MessageEntity... entities) {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        for (TLRPC.MessageEntity entity : entities) send.entities.add(entity);
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = to.id;
        send.peer = peer;
        send.message = text;
        // nanoTime gives each send a distinct random_id.
        send.random_id = System.nanoTime();
        call(account, send);
    }

}
