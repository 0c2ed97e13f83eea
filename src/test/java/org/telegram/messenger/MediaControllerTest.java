/*
 * Plays voice messages through the shared MediaController singleton, using Robolectric's media
 * player shadow in place of real audio. The tests check the start notification, pausing, moving on
 * through a voice playlist, cleanup, and the MusicPlayerService foreground notification. Each
 * message points at an empty temp file that the shadow reports as one second long. The singleton
 * and the NotificationCenter observer outlive a single test, so tearDown cleans up the player and
 * unregisters the observer after every test.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.telegram.tgnet.TLRPC;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects the args of each messagePlayingDidStart post; the first arg is expected to be the
     * message that started.
     */
    private final ArrayList<Object[]> started = new ArrayList<>();
    private final NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> started.add(args);

    @After
    public void tearDown() {
        // Without this, a message still playing would carry over into the next test through the
        // singleton.
        MediaController.getInstance().cleanupPlayer(false, true);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.messagePlayingDidStart);
    }

    private MessageObject voice(int id) throws Exception {
        File file = folder.newFile("voice" + id + ".ogg");
        // The shadow is told this file lasts 1000 ms and prepares with no delay, so the empty file
        // plays like a one-second clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "audio/ogg";
        document.attributes.add(audio);
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.media = media;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 7;
        // The local file path lets playback start without any download.
        message.attachPath = file.getAbsolutePath();
        return new MessageObject(0, message, false, false);
    }

    @Test
    public void playStartsAndPostsStartThenPausePauses() throws Exception {
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.messagePlayingDidStart);
        MessageObject message = voice(1);
        MediaController controller = MediaController.getInstance();
        assertTrue(controller.playMessage(message));
        // Runs the main-thread work posted by playMessage, so the start post and the player state
        // are in place before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isPlayingMessage(message));
        assertFalse(controller.isMessagePaused());
        // Exactly one start post, carrying the same MessageObject instance that was played.
        assertEquals(1, started.size());
        assertSame(message, started.get(0)[0]);
        // Pausing returns true and leaves the same message current but paused.
        assertTrue(controller.pauseMessage(message));
        assertTrue(controller.isMessagePaused());
    }

    @Test
    public void endOfVoiceMessagePlaysNextOfPlaylist() throws Exception {
        MessageObject first = voice(1), second = voice(2);
        MediaController controller = MediaController.getInstance();
        controller.setVoiceMessagesPlaylist(new ArrayList<>(Arrays.asList(first, second)), false);
        assertTrue(controller.playMessage(first));
        // Advancing the looper 1500 ms passes the first clip's 1000 ms length, so its completion
        // moves playback to the second playlist entry.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertSame(second, controller.getPlayingMessageObject());
    }

    @Test
    public void cleanupLeavesNothingPlaying() throws Exception {
        MessageObject message = voice(1);
        MediaController controller = MediaController.getInstance();
        assertTrue(controller.playMessage(message));
        controller.cleanupPlayer(true, true);
        // After cleanup no message is current and the one just started no longer counts as
        // playing.
        assertNull(controller.getPlayingMessageObject());
        assertFalse(controller.isPlayingMessage(message));
    }

    @Test
    public void playerServiceShowsThePlayingMessageUntilPlaybackEnds() throws Exception {
        MessageObject message = voice(3);
        message.messageOwner.message = "hello";
        MediaController controller = MediaController.getInstance();
        assertTrue(controller.playMessage(message));
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<MusicPlayerService> service = Robolectric.buildService(MusicPlayerService.class).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        // The foreground notification's text is the playing message's text, "hello".
        assertEquals("hello", shadow.getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        controller.cleanupPlayer(true, true);
        // After cleanup, the posted main-thread work makes the service stop itself.
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.isStoppedBySelf());
    }
}
