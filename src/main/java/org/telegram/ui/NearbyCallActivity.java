/*
 * Runs the screen for an active nearby call or stream: a scrolling column of video tiles, member
 * rows and a waiting hint, with a fixed bar of call buttons below it. update() rebuilds the
 * participant map from the session and call state, then syncs member rows, cached frames and the
 * video grid. Decoded frames arrive through video() as bitmaps and are shown in tiles. Tiles that
 * are actually on screen also get a TextureView surface, which is handed to the call through
 * videoSurface. onResume attaches the screen as the call listener and starts a one-second tick for
 * the timer and stale frames. onPause detaches it, releases every tile and drops all cached
 * frames.
 */
package org.telegram.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyCall;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.messenger.nearby.video.VideoGeometry;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.GroupCallUserCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;
import org.telegram.ui.Components.conference.GroupCallActivityButtonsLayout;
import org.telegram.ui.Components.voip.VoIPToggleButton;
import org.telegram.ui.Stories.DarkThemeResourceProvider;

/**
 * The call only reaches this listener between onResume and onPause, because attach and detach
 * happen there; rendersVideo lets the call ask whether frames are wanted at all.
 */
public final class NearbyCallActivity extends NearbyScreen implements NearbyCall.Listener {
    private final DarkThemeResourceProvider colors = new DarkThemeResourceProvider();
    /**
     * Keyed by participant id and kept in insertion order, so the local user, put first by update,
     * stays first in both the member list and the video grid; cleared and refilled on every
     * update.
     */
    private final Map<String, MeshParticipant> people = new LinkedHashMap<>();
    /**
     * Member rows are kept across updates and reused; a row is removed only when its id leaves
     * people.
     */
    private final Map<String, GroupCallUserCell> cells = new LinkedHashMap<>();
    /**
     * One tile per id that currently has video; emptied on pause and rebuilt by the next
     * updateVideoGrid.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    /**
     * Latest frame per peer; frameTimes holds the elapsedRealtime of its arrival, which tick uses
     * to drop frames older than five seconds.
     */
    private final Map<String, Bitmap> frames = new LinkedHashMap<>();
    private final Map<String, Long> frameTimes = new LinkedHashMap<>();
    /**
     * Filled by getGlobalVisibleRect with the scroll view's on-screen rectangle and reused on each
     * visibility pass.
     */
    private final Rect viewport = new Rect();
    /**
     * A single Runnable instance, so scheduleSubscriptions can remove a pending post before
     * posting again; many scroll and layout events then collapse into one visibility pass per
     * animation frame.
     */
    private final Runnable updateSubscriptions = this::updateVisibleVideo;
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout content;
    private VideoGrid grid;
    private LinearLayout members;
    private TextView waiting;
    private GroupCallActivityButtonsLayout controls;
    private VoIPToggleButton sound;
    private VoIPToggleButton microphone;
    private VoIPToggleButton camera;
    private VoIPToggleButton flip;
    private VoIPToggleButton leave;
    /**
     * Id of the tile shown alone; the empty string means every active tile is shown.
     */
    private String expanded = "";
    private boolean resumed;
    /**
     * Passed as the last argument to setData and setChecked, so the first update passes false and
     * every later one passes true.
     */
    private boolean initialized;
    /**
     * Set once the screen has decided to finish; it stops rendersVideo and blocks a pending camera
     * start from turning video on.
     */
    private boolean closing;
    /**
     * These flags make a permission result count only when this screen made the matching request.
     */
    private boolean microphonePermissionPending;
    private boolean cameraPermissionPending;
    /**
     * cameraStarting blocks a second start while one is in flight; incrementing cameraRequest
     * makes the callbacks of any earlier start stale.
     */
    private boolean cameraStarting;
    private int cameraRequest;
    /**
     * Call id seen at creation and at each changed(); rendersVideo and the camera permission
     * result compare it with the current id, so a different call is never acted on.
     */
    private String roomId = "";
    private DisplayManager displayManager;
    /**
     * The texture matrix depends on display rotation, so every tile recomputes it when a display
     * changes.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { }
        @Override public void onDisplayRemoved(int id) { }
        @Override public void onDisplayChanged(int id) { for (Tile tile : tiles.values()) tile.transform(); }
    };

    @Override public Theme.ResourcesProvider getResourceProvider() { return colors; }

    @Override
    public View createView(Context context) {
        // The call id is captured first, so rendersVideo can match against it as soon as the
        // screen exists.
        roomId = session.call.id();
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_voipgroup_actionBar));
        actionBar.setTitleColor(0xffffffff);
        actionBar.setSubtitleColor(0xffa9b8c8);
        actionBar.setItemsColor(0xffffffff, false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) { if (id == -1) finishFragment(); }
        });

        root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_voipgroup_listViewBackground));
        fragmentView = root;

        scroll = new ScrollView(context);
        // Both scrolling and relayout can move tiles in or out of view, so each one schedules a
        // new visibility pass.
        scroll.getViewTreeObserver().addOnScrollChangedListener(this::scheduleSubscriptions);
        scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scheduleSubscriptions());
        // Fill-viewport lets the content column take the full height, which the weighted waiting
        // text needs to centre itself.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // The 106dp bottom margin equals the control bar's 96dp height plus its 10dp bottom
        // margin, so the scroll content ends above the buttons.
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 106));

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(12));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -1));

        grid = new VideoGrid(context);
        content.addView(grid, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        members = new LinearLayout(context);
        members.setOrientation(LinearLayout.VERTICAL);
        content.addView(members, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        waiting = new TextView(context);
        waiting.setText(LocaleController.getString(R.string.TgNearbyWaiting));
        waiting.setTextColor(Theme.getColor(Theme.key_voipgroup_listeningText));
        waiting.setTextSize(16);
        waiting.setGravity(Gravity.CENTER);
        // Zero height with weight 1 gives the waiting text all the leftover height below the
        // members.
        content.addView(waiting, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0F));

        controls = new GroupCallActivityButtonsLayout(context);
        controls.setBackgroundColor(Theme.getColor(Theme.key_voipgroup_listViewBackground));
        root.addView(controls, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 96, Gravity.BOTTOM, 4, 0, 4, 10));
        // Buttons appear in the order they are added to the bar: sound, microphone, camera, flip,
        // leave.
        sound = button(context, this::chooseAudioRoute);
        microphone = button(context, this::toggleMicrophone);
        microphone.setCheckable(true);
        microphone.setBackgroundColor(0xff3487d6, 0xff405268);
        camera = button(context, this::toggleCamera);
        camera.setCheckable(true);
        camera.setBackgroundColor(0xff405268, 0xff3487d6);
        // The click listener that button() installs here is replaced below by one that also plays
        // the flip icon animation.
        flip = button(context, () -> { try { session.call.flipCamera(); } catch (Exception ex) { error("camera"); } });
        RLottieImageView flipIcon = new RLottieImageView(context);
        flipIcon.setAnimation(R.raw.camera_flip, 24, 24);
        flipIcon.setAutoRepeat(false);
        flip.addView(flipIcon, LayoutHelper.createFrame(32, 32, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 9, 0, 0));
        flip.setOnClickListener(v -> {
            try { session.call.flipCamera(); flipIcon.playAnimation(); } catch (Exception ex) { error("camera"); }
        });
        // Leaving stops the call first and only then calls NearbyService.apply with the activity.
        leave = button(context, () -> { session.call.stop(); NearbyService.apply(getParentActivity()); });
        // Runs once so the buttons, title and member list have state before the first layout.
        update();
        return root;
    }

    /**
     * Each call adds the button to the control bar and routes its clicks to the given action.
     */
    private VoIPToggleButton button(Context context, Runnable action) {
        VoIPToggleButton button = new VoIPToggleButton(context, 50);
        button.setTextSize(12);
        controls.addButton(button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Returns early until createView has built root. The title is the party title in a private
     * party, otherwise the stream or call label. Buttons are shown only when the call allows
     * speaking, video, or flipping an enabled camera.
     */
    private void update() {
        if (root == null) return;
        NearbyCall call = session.call;
        actionBar.setTitle(call.privateParty().isEmpty()
                ? LocaleController.getString(call.streaming() ? R.string.TgNearbyStream : R.string.TgNearbyCall)
                : session.partyCalls.title());
        boolean listener = call.watching();
        microphone.setData(R.drawable.calls_unmute, Color.WHITE, call.muted() ? 0xff405268 : 0xff3487d6,
                LocaleController.getString(R.string.TgNearbyMic), call.muted(), initialized);
        microphone.setContentDescription(LocaleController.getString(call.muted() ? R.string.VoipUnmute : R.string.VoipMute));
        microphone.setChecked(call.muted(), initialized);
        camera.setData(R.drawable.calls_video, Color.WHITE, 0xff405268,
                LocaleController.getString(R.string.VoipCamera), !call.videoEnabled(), initialized);
        camera.setChecked(call.videoEnabled(), initialized);
        flip.setData(0, Color.WHITE, 0xff405268, LocaleController.getString(R.string.VoipFlip), false, false);
        AudioDeviceInfo route = call.audioRoute();
        sound.setData(routeIcon(route), Color.WHITE, 0xff405268, routeName(route), false, initialized);
        leave.setData(R.drawable.calls_decline, Color.WHITE, Theme.getColor(Theme.key_voipgroup_leaveButton),
                LocaleController.getString(call.streaming() && !listener ? R.string.VoipEndCall : R.string.VoipGroupLeave), false, false);
        visibility(microphone, call.canSpeak());
        visibility(camera, call.canShowVideo());
        visibility(flip, call.canShowVideo() && call.videoEnabled() && call.canFlipCamera());
        initialized = true;
        // The screen stays awake while the local camera is on or any frame is held;
        // updateVideoGrid sets this again from its own active list.
        root.setKeepScreenOn(call.videoEnabled() || !frames.isEmpty());
        people.clear();
        String me = session.identity();
        // The local user has no session participant entry here, so one is built from settings,
        // profile and the current time.
        people.put(me, new MeshParticipant(me, NearbySettings.login(), "", false, call.id(),
                System.currentTimeMillis(), true, NearbySettings.effectiveMode(), NearbyProfile.publicCard(), true, 1));
        // The own id is skipped so the locally built entry is not overwritten, and only peers the
        // call includes are listed.
        for (MeshParticipant participant : session.participants()) if (!participant.id.equals(me) && call.includesPeer(participant.id)) people.put(participant.id, participant);
        // Keys are copied first because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        for (String id : new ArrayList<>(cells.keySet())) if (!people.containsKey(id)) members.removeView(cells.remove(id));
        for (MeshParticipant participant : people.values()) {
            GroupCallUserCell cell = cells.get(participant.id);
            if (cell == null) {
                cell = new GroupCallUserCell(getContext());
                cell.setBackground(Theme.getSelectorDrawable(false, colors));
                cells.put(participant.id, cell);
                members.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 58));
                String id = participant.id;
                // The id is captured for each row; taps on the user's own row do nothing.
                cell.setOnClickListener(v -> { if (!id.equals(session.identity())) memberActions(id); });
            }
            boolean self = participant.id.equals(me);
            // null when the peer's mute state is not known yet
            Boolean muted = self ? Boolean.valueOf(call.muted()) : !call.privateParty().isEmpty() ? Boolean.valueOf(session.partyCalls.muted(participant.id)) : participant.callMediaKnown ? Boolean.valueOf(participant.callMuted) : null;
            // Name and avatar come from the displayed profile card, falling back to the session
            // display name and a seed avatar built from the id.
            JSONObject card = session.displayProfile(participant.id);
            cell.setLocalData(card.optString("name", session.displayName(participant.id, participant.login)),
                    new NearbyAvatar(card.optString("avatar", "seed:" + participant.id)),
                    LocaleController.getString(self ? R.string.ThisIsYou : R.string.Listening), muted);
            // Video-off state is read from the same source as mute state; for plain peers the
            // frame is dropped only when their media state is known, so an unknown state keeps the
            // last frame.
            if (self ? !call.videoEnabled() : !call.privateParty().isEmpty() ? !session.partyCalls.video(participant.id) : participant.callMediaKnown && !participant.callVideo) clearFrame(participant.id);
        }
        // Frames of people who left are dropped too, because the loop above only visits current
        // members.
        for (String id : new ArrayList<>(frames.keySet())) if (!people.containsKey(id)) clearFrame(id);
        // The waiting hint shows only when the user is alone and the call is not a stream.
        waiting.setVisibility(people.size() == 1 && !call.streaming() ? View.VISIBLE : View.GONE);
        updateVideoGrid();
        updateSubtitle();
    }

    private void visibility(VoIPToggleButton button, boolean visible) {
        controls.setButtonVisibility(button, visible, false);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateSubtitle() {
        // Skipped once the call has ended, so the last shown time stays.
        if (actionBar == null || !session.call.active()) return;
        long elapsed = session.call.elapsedSeconds();
        // Hours appear only from one hour on: 3725 seconds gives 1:02:05, while 125 seconds gives
        // 2:05.
        String time = elapsed >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60)
                : String.format(Locale.ROOT, "%d:%02d", elapsed / 60, elapsed % 60);
        actionBar.setSubtitle(LocaleController.formatPluralString("Members", people.size()) + " · " + time);
    }

    /**
     * Muting is immediate. Unmuting on API 23 and later first asks for the microphone permission,
     * and the result handler calls this method again once it is granted. If the microphone is
     * already capturing it is only unmuted; otherwise media is prepared first and the microphone
     * enabled on success.
     */
    private void toggleMicrophone() {
        if (!session.call.canSpeak()) return;
        if (!session.call.muted()) { session.call.mute(true); }
        else if (Build.VERSION.SDK_INT >= 23 && getParentActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            microphonePermissionPending = true;
            getParentActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9767);
        } else if (session.call.capturingMicrophone()) session.call.mute(false);
        else session.prepareGroupMedia(false, () -> session.call.enableMicrophone(), () -> error("microphone"));
    }

    /**
     * The action menu shows only for the stream's host, that is a stream that is not being
     * watched; everyone else goes straight to the peer's profile.
     */
    private void memberActions(String id) {
        if (!session.call.streaming() || session.call.watching()) {
            presentFragment(new NearbyPeerActivity(id));
            return;
        }
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(NearbyPeerActivity.card(session, id).optString("name", id))
                .setItems(new String[]{
                        LocaleController.getString(R.string.TgNearbyPeerProfile),
                        LocaleController.getString(R.string.TgNearbyAllowSpeak),
                        LocaleController.getString(R.string.TgNearbyAllowVideo),
                        LocaleController.getString(R.string.TgNearbyRevokeSpeak)
                }, (dialog, mode) -> {
                    if (mode == 0) presentFragment(new NearbyPeerActivity(id));
                    else session.call.grantSpeaker(id, mode == 1 ? 1 : mode == 2 ? 3 : 0);
                })
                .create());
    }

    /**
     * Ignored when video is not allowed or the call has ended. The session is retained while the
     * camera permission dialog is open and released when the result arrives or the fragment is
     * destroyed.
     */
    private void toggleCamera() {
        if (!session.call.canShowVideo() || !session.call.active()) return;
        if (!session.call.videoEnabled() && Build.VERSION.SDK_INT >= 23 && getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionPending = true;
            session.retain(this);
            getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 963);
        } else if (!cameraStarting && !session.call.videoEnabled()) {
            cameraStarting = true;
            // the request number lets late callbacks of an abandoned start be ignored
            int request = ++cameraRequest;
            session.prepareGroupMedia(true, () -> {
                // A result is stale when a newer request number exists or the start was cancelled;
                // either way it is ignored.
                if (request != cameraRequest || !cameraStarting) return;
                cameraStarting = false;
                // Video is turned on only if the call is still active, has not become a private
                // peer call and the screen is not closing.
                if (session.call.active() && session.call.privatePeer().isEmpty() && !closing) try { session.call.setVideo(true); } catch (Exception ex) { error("camera"); }
            }, () -> { if (request == cameraRequest) { cameraStarting = false; error("camera"); } });
        } else {
            // Reached when video is on, or when a start is still pending; both cases clear the
            // pending start, make its callbacks stale and switch video off.
            cameraStarting = false;
            cameraRequest++;
            try { session.call.setVideo(false); NearbyService.apply(getParentActivity()); } catch (Exception ex) { error("camera"); }
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResultFragment(request, permissions, results);
        // Each request code matches the one its toggle passed to requestPermissions, and the
        // pending flag ensures only this screen's request is handled.
        if (request == 9767 && microphonePermissionPending) {
            microphonePermissionPending = false;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) toggleMicrophone();
        } else if (request == 963 && cameraPermissionPending) {
            cameraPermissionPending = false;
            session.release(this);
            // If the call changed or ended while the dialog was open, the result is dropped; the
            // session was released just before, so retain and release stay paired.
            if (!roomId.equals(session.call.id()) || !session.call.active()) return;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) toggleCamera();
            else error("camera");
        }
    }

    private String routeName(AudioDeviceInfo route) {
        // Without a device the speaker flag picks the label; any device type other than earpiece,
        // speaker, Bluetooth SCO or BLE headset is labelled as a headset.
        if (route == null) return LocaleController.getString(session.call.speaker() ? R.string.VoipSpeaker : R.string.VoipAudioRoutingPhone);
        switch (route.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return LocaleController.getString(R.string.VoipAudioRoutingPhone);
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return LocaleController.getString(R.string.VoipSpeaker);
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return LocaleController.getString(R.string.VoipAudioRoutingBluetooth);
            default: return LocaleController.getString(R.string.VoipAudioRoutingHeadset);
        }
    }

    /**
     * Uses the same type cases as routeName, so each label gets a matching icon.
     */
    private int routeIcon(AudioDeviceInfo route) {
        if (route == null) return session.call.speaker() ? R.drawable.calls_speaker : R.drawable.calls_menu_phone;
        switch (route.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return R.drawable.calls_menu_phone;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return R.drawable.calls_speaker;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return R.drawable.calls_bluetooth;
            default: return R.drawable.calls_headphones;
        }
    }

    private void chooseAudioRoute() {
        List<AudioDeviceInfo> routes = session.call.audioRoutes();
        // With no routes listed, the button simply toggles the speaker.
        if (routes.isEmpty()) { session.call.speaker(!session.call.speaker()); return; }
        CharSequence[] labels = new CharSequence[routes.size()];
        int[] icons = new int[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            labels[i] = routeName(routes.get(i));
            icons[i] = routeIcon(routes.get(i));
            // External devices get their product name added to the label, so two headsets of the
            // same type can be told apart.
            if (routes.get(i).getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && routes.get(i).getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) labels[i] = labels[i] + " · " + routes.get(i).getProductName();
        }
        // The sheet's index maps straight into the same routes list that the labels were built
        // from.
        showDialog(new BottomSheet.Builder(getParentActivity(), false, colors).setItems(labels, icons, (dialog, index) -> session.call.routeAudio(routes.get(index))).create());
    }

    private void updateVideoGrid() {
        if (grid == null) return;
        ArrayList<String> active = new ArrayList<>();
        // An id is active if it has a cached frame or its source says video is on: the call for
        // self, party state in a private party, and the participant entry otherwise.
        for (String id : people.keySet()) if (frames.containsKey(id) || (id.equals(session.identity()) ? session.call.videoEnabled() : !session.call.privateParty().isEmpty() ? session.partyCalls.video(id) : people.get(id).callVideo)) active.add(id);
        // An expanded tile whose owner left or stopped video collapses the grid back to all tiles.
        if (!active.contains(expanded)) expanded = "";
        // A removed tile gives its surface back before it leaves the grid.
        for (String id : new ArrayList<>(tiles.keySet())) if (!active.contains(id)) { Tile tile = tiles.remove(id); tile.release(); tile.image.setImageDrawable(null); grid.removeView(tile); }
        Map<String, int[]> formats = session.call.videoFormats();
        for (String id : active) {
            Tile tile = tiles.get(id);
            if (tile == null) { tile = new Tile(getContext(), id); tiles.put(id, tile); grid.addView(tile); }
            tile.name.setText(session.displayName(id, people.get(id).login));
            tile.image.setImageBitmap(frames.get(id));
            int[] format = formats.get(id);
            // Tiles keep their previous format when the call reports none for that id.
            if (format != null) tile.format(format);
            // The local front-camera tile is mirrored horizontally with a scale of -1.
            tile.image.setScaleX(id.equals(session.identity()) && session.call.frontCamera() ? -1 : 1);
            tile.setVisibility(expanded.isEmpty() || expanded.equals(id) ? View.VISIBLE : View.GONE);
        }
        grid.setVisibility(active.isEmpty() ? View.GONE : View.VISIBLE);
        // Tiles may have appeared, moved or been hidden, so visibility is checked again on the
        // next frame.
        scheduleSubscriptions();
        root.setKeepScreenOn(session.call.videoEnabled() || !active.isEmpty());
    }

    /**
     * No-op before createView. Removing the pending post first ensures at most one pass is queued.
     */
    private void scheduleSubscriptions() {
        if (root == null) return;
        root.removeCallbacks(updateSubscriptions);
        root.postOnAnimation(updateSubscriptions);
    }

    // only tiles actually on screen get a live video surface
    private void updateVisibleVideo() {
        // Nothing is watched unless the screen is resumed, shown, and the scroll view has some
        // visible area, which is written into viewport.
        boolean appVisible = resumed && root != null && root.isShown() && scroll.getGlobalVisibleRect(viewport);
        Rect target = new Rect();
        // A tile watches only if it is not hidden by expansion and its on-screen rectangle
        // overlaps the scroll viewport.
        for (Tile tile : tiles.values()) tile.watch(appVisible && tile.getVisibility() == View.VISIBLE
                && tile.getGlobalVisibleRect(target) && Rect.intersects(viewport, target));
    }

    /**
     * The tile's drawable is cleared before the map entries go, so the tile no longer shows the
     * frame.
     */
    private void clearFrame(String id) {
        Tile tile = tiles.get(id);
        if (tile != null) tile.image.setImageDrawable(null);
        frames.remove(id);
        frameTimes.remove(id);
    }

    private void clearVideo() {
        // Ids are copied because clearFrame removes from frames.
        for (String id : new ArrayList<>(frames.keySet())) clearFrame(id);
        updateVideoGrid();
    }

    @Override public void video(String id, Bitmap frame) {
        // Frames that are not shown are recycled immediately: the screen is not rendering, the
        // sender is not a member, or the sender is blocked.
        if (!rendersVideo() || !people.containsKey(id) || NearbySettings.blocked(id)) { frame.recycle(); return; }
        frames.put(id, frame);
        frameTimes.put(id, SystemClock.elapsedRealtime());
        updateVideoGrid();
    }

    @Override public void videoFormat(String id, int width, int height, int rotation) {
        // The arguments are unused; updateVideoGrid reads every format again from videoFormats.
        if (rendersVideo()) updateVideoGrid();
    }

    /**
     * Frames are wanted only while resumed, built, not closing, and still on the call this screen
     * opened.
     */
    @Override public boolean rendersVideo() { return resumed && root != null && !closing && roomId.equals(session.call.id()); }

    @Override public void changed() {
        // An ended call or one that became private peer cancels any camera start. The closing flag
        // makes sure finishFragment is posted only once.
        if (!session.call.active() || !session.call.privatePeer().isEmpty()) {
            cameraStarting = false;
            cameraRequest++;
            if (resumed && !closing) { closing = true; AndroidUtilities.runOnUIThread(this::finishFragment); }
            return;
        }
        // The current id is adopted so later checks match the call as it is now.
        roomId = session.call.id();
        update();
    }

    @Override public void onRoom(List rooms, List peers) { update(); }
    @Override public void onInbox(NearbyInbox.Snapshot snapshot) { update(); }
    @Override public void error(String reason) {
        // Toasts only while resumed; known reason strings get their own message, and any other
        // reason falls back to the generic failure text.
        if (resumed && getParentActivity() != null) Toast.makeText(getParentActivity(), LocaleController.getString(reason.equals("stream minute") ? R.string.TgNearbyStreamMinute : reason.equals("stream limit") ? R.string.TgNearbyStreamEnded : reason.equals("video version") ? R.string.TgNearbyVideoUpdate : reason.equals("voice version") ? R.string.TgNearbyVoiceUpdate : R.string.TgNearbyCallFailed), Toast.LENGTH_LONG).show();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        // Display changes are delivered on the main looper, the same thread that touches the
        // tiles.
        if (displayManager != null) displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        session.call.attach(this);
        // Runs the first tick at once; it then reposts itself every second.
        tick.run();
    }

    @Override public void onPause() {
        // Unregistering and clearing resumed come first, so no transform or visibility pass runs
        // on tiles being released.
        if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        resumed = false;
        if (root != null) root.removeCallbacks(updateSubscriptions);
        for (Tile tile : tiles.values()) tile.release();
        // Tiles are dropped entirely rather than hidden; the next updateVideoGrid creates them
        // again.
        tiles.clear();
        if (grid != null) grid.removeAllViews();
        session.call.detach(this);
        AndroidUtilities.cancelRunOnUIThread(tick);
        clearVideo();
        if (root != null) root.setKeepScreenOn(false);
        super.onPause();
    }

    @Override public void onFragmentDestroy() {
        // Invalidates any pending camera start, so its callback cannot turn video on after
        // destruction.
        cameraStarting = false;
        cameraRequest++;
        if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        if (root != null) root.removeCallbacks(updateSubscriptions);
        session.call.detach(this);
        AndroidUtilities.cancelRunOnUIThread(tick);
        // Balances the retain taken when a camera permission request is still open.
        session.release(this);
        clearVideo();
        super.onFragmentDestroy();
    }

    // refreshes the call timer every second and drops frames older than five seconds
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returns without reposting once paused, which ends the loop until onResume starts it
            // again.
            if (!resumed) return;
            updateSubtitle();
            long now = SystemClock.elapsedRealtime();
            boolean changed = false;
            for (String id : new ArrayList<>(frameTimes.keySet())) {
                // A frame that arrived at 10000 ms is dropped by a tick at 15001 ms, since 5001
                // exceeds 5000.
                if (now - frameTimes.get(id) > 5000) { clearFrame(id); changed = true; }
            }
            if (changed) updateVideoGrid();
            AndroidUtilities.runOnUIThread(this, 1000);
        }
    };

    @Override public boolean isLightStatusBar() { return false; }

    /**
     * One visible tile spans the width; two or more fill two columns with a gap around every tile.
     * With a gap of 18 px and a width of 1080, each tile is (1080 - 54) / 2 = 513 px wide and 684
     * px tall.
     */
    private final class VideoGrid extends FrameLayout {
        VideoGrid(Context context) { super(context); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int visible = 0;
            for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() == View.VISIBLE) visible++;
            int columns = visible == 1 ? 1 : 2;
            int gap = AndroidUtilities.dp(6);
            int tileWidth = Math.max(0, (width - gap * (columns + 1)) / columns);
            // A single tile is at most 4:3 of the width, and otherwise the root height less 210dp,
            // but never below 200dp.
            int tileHeight = visible == 1 ? Math.min(width * 4 / 3, Math.max(AndroidUtilities.dp(200), root.getHeight() - AndroidUtilities.dp(210))) : tileWidth * 4 / 3;
            for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() == View.VISIBLE)
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
            // Rows round up, so three visible tiles in two columns take two rows; with none
            // visible the grid measures zero height.
            int rows = visible == 0 ? 0 : (visible + columns - 1) / columns;
            setMeasuredDimension(width, rows == 0 ? 0 : gap + rows * (tileHeight + gap));
        }

        /**
         * Hidden children use no slot, so an expanded tile takes the first slot.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int visible = 0;
            for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() == View.VISIBLE) visible++;
            int columns = visible == 1 ? 1 : 2, gap = AndroidUtilities.dp(6), slot = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                int column = slot % columns, row = slot / columns;
                int x = gap + column * (child.getMeasuredWidth() + gap);
                int y = gap + row * (child.getMeasuredHeight() + gap);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                slot++;
            }
            // Layout moves tiles, so visibility is checked again.
            scheduleSubscriptions();
        }
    }

    /**
     * The bitmap image stays underneath; the texture is added above it only while watching, and
     * the name strip stays on top.
     */
    private final class Tile extends FrameLayout {
        final String peer;
        final ImageView image;
        final TextureView texture;
        final TextView name;
        /**
         * Exists only between the texture becoming available and release, and stays null
         * otherwise.
         */
        Surface surface;
        /**
         * Width, height and rotation from the call's videoFormats; the texture stays transparent
         * while this is null.
         */
        int[] dimensions;
        boolean watching;

        Tile(Context context, String peer) {
            super(context);
            this.peer = peer;
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), 0xff202b38));
            setClipToOutline(true);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            texture = new TextureView(context);
            texture.setOpaque(false);
            texture.setAlpha(0);
            texture.setVisibility(View.INVISIBLE);
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture view, int width, int height) {
                    // Starts at 640 by 480; transform later sets the local camera's buffer to the
                    // reported format.
                    view.setDefaultBufferSize(640, 480);
                    surface = new Surface(view);
                    // If watch(true) ran before the texture was ready it passed a null surface, so
                    // the surface is handed over here.
                    if (watching) session.call.videoSurface(peer, surface);
                    transform();
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture view, int width, int height) { transform(); }
                // Returning true lets TextureView release the SurfaceTexture itself once the
                // surface has been given back.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture view) { release(); return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture view) { }
            });
            name = new TextView(context);
            name.setTextColor(0xffffffff);
            name.setTextSize(14);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(8), AndroidUtilities.dp(10), AndroidUtilities.dp(8));
            name.setBackgroundColor(0x66000000);
            addView(name, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
            // Tapping the expanded tile again shows all tiles.
            setOnClickListener(v -> { expanded = expanded.equals(peer) ? "" : peer; updateVideoGrid(); });
        }

        /**
         * Repeated calls with the same value do nothing, so each visibility pass only changes
         * tiles that moved in or out of view.
         */
        void watch(boolean yes) {
            if (watching == yes) return;
            watching = yes;
            // Index 1 places the texture above the image and below the name strip.
            if (yes && texture.getParent() == null) addView(texture, 1, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            texture.setAlpha(dimensions == null ? 0 : 1);
            texture.setVisibility(yes ? View.VISIBLE : View.INVISIBLE);
            // The surface may still be null here; the availability callback supplies it later.
            session.call.videoSurface(peer, yes ? surface : null);
            if (!yes && texture.getParent() == this) removeView(texture);
        }

        void format(int[] next) {
            dimensions = next;
            texture.setAlpha(next == null ? 0 : 1);
            transform();
        }

        void transform() {
            // Waits until a format is known and the texture has a size, since the matrix needs
            // both.
            if (dimensions == null || texture.getWidth() == 0 || texture.getHeight() == 0) return;
            int width = dimensions[0], height = dimensions[1], rotation = dimensions[2];
            if (texture.isAvailable() && peer.equals(session.identity())) texture.getSurfaceTexture().setDefaultBufferSize(width, height);
            boolean local = peer.equals(session.identity());
            // Display rotation 0 to 3 becomes 0 to 270 degrees for the camera preview matrix.
            int display = texture.getDisplay() == null ? 0 : texture.getDisplay().getRotation() * 90;
            Matrix matrix = new Matrix();
            matrix.setValues(local ? VideoGeometry.cameraPreviewMatrix(width, height, rotation, display, texture.getWidth(), texture.getHeight())
                    : VideoGeometry.decodedMatrix(width, height, rotation, texture.getWidth(), texture.getHeight()));
            texture.setTransform(matrix);
        }

        /**
         * Clears the call's surface before releasing it, so the call never keeps a released
         * surface.
         */
        void release() {
            watching = false;
            session.call.videoSurface(peer, null);
            if (surface != null) { surface.release(); surface = null; }
        }
    }
}
