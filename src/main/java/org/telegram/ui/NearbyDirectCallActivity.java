/*
 * Shows a full-screen call screen for a direct nearby call: a gradient background, remote video, a
 * local camera preview, the peer's avatar, name and status, a row of call buttons and an
 * accept/decline panel. The static entry points either start an outgoing call to a peer or show an
 * existing call by its id. On every resume the screen attaches itself as a listener to the
 * session's direct call and media call, and a one-second tick keeps calling update(). update()
 * re-reads the protocol and media state each time and rebuilds labels and visibility. On the first
 * resume the screen requests runtime permissions and then starts or accepts the call, and
 * ownsCall() gates every user action so it only acts on the call whose id it holds.
 */
package org.telegram.ui;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.nearby.DirectCallProtocol;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyCall;
import org.telegram.messenger.nearby.NearbyDirectCall;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.video.VideoGeometry;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.AcceptDeclineView;
import org.telegram.ui.Components.voip.VoIPBackgroundProvider;
import org.telegram.ui.Components.voip.VoIPButtonsLayout;
import org.telegram.ui.Components.voip.VoIPStatusTextView;
import org.telegram.ui.Components.voip.VoIPToggleButton;
import org.telegram.ui.Components.voip.VoIpGradientLayout;

/**
 * Implements both listeners so that signalling changes from the direct call and media changes from
 * the media call come back through changed(), videoFormat(), video(), rendersVideo() and error().
 */
public final class NearbyDirectCallActivity extends BaseFragment implements NearbyDirectCall.Listener, NearbyCall.Listener {

    private final NearbySession session = NearbySession.get();
    private final VoIPBackgroundProvider background = new VoIPBackgroundProvider();
    /**
     * Empty when the screen was opened for an existing call id; in that case the peer is taken
     * from the session's direct call.
     */
    private final String requestedPeer;
    /**
     * Read only when an outgoing call is started, or when permissions are re-requested after a
     * grant.
     */
    private final boolean requestedVideo;
    /**
     * Defaults to -1 for callers that give no account; it is passed unchanged to
     * directCall.start().
     */
    private int requestedAccount = -1;
    private long requestedUser;
    /**
     * Stays empty until an outgoing call has been started; while it is empty ownsCall() is false
     * and ensurePermissions() treats the screen as one that still has to start its call.
     */
    private String callId;
    /**
     * The avatar key last applied by update(), so the drawable is rebuilt only when the profile's
     * avatar key changes.
     */
    private String displayedAvatar = "";
    /**
     * When set, the first onResume() goes straight to the accept path if the call is still
     * INCOMING.
     */
    private boolean answerFromNotification;
    private VoIpGradientLayout gradient;
    private ImageView avatar;
    private TextView name;
    private TextView transport;
    private VoIPStatusTextView status;
    private VideoSurface remote;
    private VideoSurface local;
    private AcceptDeclineView acceptDecline;
    private VoIPButtonsLayout buttons;
    private VoIPToggleButton sound;
    private VoIPToggleButton camera;
    private VoIPToggleButton flip;
    private VoIPToggleButton end;
    private VoIPToggleButton microphone;
    private FrameLayout root;
    /**
     * Pending accept: set by the accept button or by a notification answer, and cleared in
     * ensurePermissions() once the permissions are in place.
     */
    private boolean accepting;
    private boolean closing;
    /**
     * True between a permission request and its result; it blocks a second request and pairs the
     * session.retain() call with a release().
     */
    private boolean permissionPending;
    private boolean resumed;
    private DisplayManager displayManager;
    /**
     * The camera preview matrix depends on display rotation, so display changes recompute both
     * video transforms.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int display_id) {

        }

        @Override
        public void onDisplayChanged(int display_id) {
            if (local != null) {
                local.transform();
            }
            if (remote != null) {
                remote.transform();
            }
        }

        @Override
        public void onDisplayRemoved(int display_id) {

        }
    };
    /**
     * Reschedules itself every 1000 ms to refresh the duration text; it stops once resumed is
     * false or onPause() cancels it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!resumed) {
                return;
            }
            update();
            AndroidUtilities.runOnUIThread(this, 1_000);
        }
    };
    /**
     * Set by toggleCamera() so that, after permissions, ensurePermissions() turns video on instead
     * of starting or accepting a call.
     */
    private boolean cameraPermission;
    /**
     * Makes the start/accept logic in onResume() run only on the first resume.
     */
    private boolean initial = true;

    /**
     * Constructor for an outgoing call: there is no call id yet, and the peer and video choice are
     * kept for directCall.start().
     */
    private NearbyDirectCallActivity(String peer, boolean video) {
        requestedPeer = peer;
        requestedVideo = video;
        callId = "";
    }

    /**
     * Opens an existing call; with answer true the first resume accepts an incoming call.
     */
    public NearbyDirectCallActivity(String callId, boolean answer, int account) {
        this(callId);
        answerFromNotification = answer;
    }

    /**
     * Screen for an existing call id; requestedPeer is empty, so createView() and update() use the
     * session's peer.
     */
    public NearbyDirectCallActivity(String id) {
        callId = id;
        requestedPeer = "";
        requestedVideo = false;
    }

    /**
     * Starts an audio-only call, and only while the parent fragment is attached to an activity.
     */
    public static void choose(BaseFragment parent, String peer) {
        if (parent.getParentActivity() != null) {
            open(parent, peer, false);
        }
    }

    public static void open(BaseFragment parent, String peer, boolean video) {
        open(parent, peer, video, -1, 0);
    }

    /**
     * When a direct call is already busy, the same peer gets a screen for that running call and
     * any other peer only gets a toast. A peer that is not available for the requested mode also
     * gets a toast. Otherwise a new outgoing screen is presented, and it carries the account and
     * user for start().
     */
    public static void open(BaseFragment parent, String peer, boolean video, int account, long user) {
        NearbyDirectCall direct = NearbySession.get().directCall;
        if (direct.busy()) {
            if (direct.peer().equals(peer)) {
                parent.presentFragment(new NearbyDirectCallActivity(direct.id()));
            } else {
                Toast.makeText(parent.getParentActivity(), LocaleController.getString(R.string.VoipOngoingAlertTitle), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (!direct.available(peer, video)) {
            Toast.makeText(parent.getParentActivity(), LocaleController.getString(R.string.TgNearbyDirectCallUnavailable), Toast.LENGTH_LONG).show();
            return;
        }
        NearbyDirectCallActivity activity = new NearbyDirectCallActivity(peer, video);
        activity.requestedAccount = account;
        activity.requestedUser = user;
        parent.presentFragment(activity);
    }

    /**
     * Returns false when the UI cannot show the call: there is no launch activity, the interface
     * is paused, a passcode is pending or the keyguard is locked. If a call screen for the same id
     * is on top it returns true; a call screen for another id presents the new one with true as
     * the second argument so it takes that one's place.
     */
    public static boolean showIncoming(String id) {
        LaunchActivity launch = LaunchActivity.instance;
        if (launch == null || ApplicationLoader.mainInterfacePaused || SharedConfig.isWaitingForPasscodeEnter || AndroidUtilities.needShowPasscode()) {
            return false;
        }
        KeyguardManager keyguard = (KeyguardManager) launch.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            return false;
        }
        BaseFragment current = LaunchActivity.getLastFragment();
        if (current instanceof NearbyDirectCallActivity) {
            if (((NearbyDirectCallActivity) current).callId.equals(id)) {
                return true;
            }
            return current.presentFragment(new NearbyDirectCallActivity(id), true);
        }
        return launch.getActionBarLayout().presentFragment(new NearbyDirectCallActivity(id));
    }

    /**
     * Adds views in z-order: gradient, full-screen remote video, info column, rounded local
     * preview, button row, flip button and accept/decline panel. It ends with update() so the
     * first frame matches the current call state.
     */
    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(0xFF1B354E);
        actionBar.setTitleColor(0xFFFFFFFF);
        actionBar.setItemsColor(0xFFFFFFFF, false);
        actionBar.setTitle(LocaleController.getString(R.string.TgNearbyTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's item id.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        root = new FrameLayout(context);
        fragmentView = root;
        gradient = new VoIpGradientLayout(context, false, background);
        root.addView(gradient, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));

        String peer = requestedPeer.isEmpty()? session.directCall.peer() : requestedPeer;
        remote = new VideoSurface(context, peer);
        root.addView(remote, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(info, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 36, 16, 0));
        // Name and avatar come from the peer's card and fall back to the peer string and a "seed:"
        // key built from it; update() later replaces them with the call's own profile.
        JSONObject card = NearbyPeerActivity.card(session, peer);
        avatar = new ImageView(context);
        avatar.setImageDrawable(new NearbyAvatar(card.optString("avatar", "seed:" + peer)));
        info.addView(avatar, LayoutHelper.createLinear(128, 128, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));
        name = new TextView(context);
        name.setText(card.optString("name", peer));
        name.setTextColor(0xffffffff);
        name.setTextSize(28);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER);
        info.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        status = new VoIPStatusTextView(context, background);
        info.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36, Gravity.CENTER_HORIZONTAL));
        transport = new TextView(context);
        transport.setText(LocaleController.getString(R.string.TgNearbyDirectRadioCall));
        transport.setTextColor(0xccffffff);
        transport.setTextSize(14);
        transport.setGravity(Gravity.CENTER);
        info.addView(transport, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 4, 0, 0));

        // The local surface is keyed by this device's identity; transform() checks that key to
        // pick the camera preview matrix.
        local = new VideoSurface(context, session.identity());
        local.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(12));
            }
        });
        local.setClipToOutline(true);
        // The 160 dp bottom margin keeps the preview above the 100 dp button row and its 20 dp
        // margin.
        root.addView(local, LayoutHelper.createFrame(104, 146, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 16, 160));
        // Tapping the preview flips the camera; any exception is reported through error("camera").
        local.setOnClickListener(v -> {
            try {
                if (ownsCall()) {
                    session.call.flipCamera();
                }
            } catch (Exception e) {
                error("camera");
            }
        });

        buttons = new VoIPButtonsLayout(context);
        root.addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 100, Gravity.BOTTOM, 8, 0, 8, 20));
        // The buttons enter the row in creation order: sound, camera, microphone, end.
        sound = button(context, this::chooseRoute);
        camera = button(context, this::toggleCamera);
        microphone = button(context, () -> {
            if (ownsCall()) {
                session.call.mute(!session.call.muted());
            }
        });
        // Ends only a call this screen owns, then closes whenever no call is busy, so pressing end
        // on a screen whose call is already over just leaves it.
        end = button(context, () -> {
            if (ownsCall()) {
                session.directCall.end();
            }
            if (!session.directCall.busy()) {
                finishFragment();
            }
        });
        flip = new VoIPToggleButton(context, 40);
        flip.setData(R.drawable.calls_video, 0xffffffff, 0xff405268, LocaleController.getString(R.string.VoipFlip), false, false);
        flip.setOnClickListener(v -> {
            try {
                if (ownsCall()) {
                    session.call.flipCamera();
                }
            } catch (Exception e) {
                error("camera");
            }
        });
        root.addView(flip, LayoutHelper.createFrame(64, 80, Gravity.LEFT | Gravity.BOTTOM, 16, 0, 0, 150));
        acceptDecline = new AcceptDeclineView(context);
        acceptDecline.setListener(new AcceptDeclineView.Listener() {
            @Override
            public void onAccept() {
                if (!ownsCall()) {
                    return;
                }
                accepting = true;
                ensurePermissions(session.directCall.protocol.video());
            }

            @Override
            public void onDecline() {
                if (ownsCall()) {
                    session.directCall.end();
                }
            }
        });
        root.addView(acceptDecline, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 190, Gravity.BOTTOM, 20, 0, 20, 4));
        update();
        return root;
    }

    /**
     * True only for a non-empty id that matches the session's current direct call while it is
     * busy; for example callId "a" while the session runs "b" gives false.
     */
    private boolean ownsCall() {
        return !callId.isEmpty() && callId.equals(session.directCall.id()) && session.directCall.busy();
    }

    /**
     * Every row button is 52 in size with 12 sp text and forwards clicks to the given action.
     */
    private VoIPToggleButton button(Context context, Runnable action) {
        VoIPToggleButton button = new VoIPToggleButton(context, 52);
        button.setTextSize(12);
        button.setOnClickListener(v -> action.run());
        buttons.addView(button);
        return button;
    }

    /**
     * Continuation point for every action that needs permissions. If any are missing it requests
     * them and returns; otherwise it runs exactly one pending step in priority order: enable
     * camera, then accept, then start an outgoing call. Below API 23 the list stays empty, so the
     * step runs immediately.
     */
    private void ensurePermissions(boolean video) {
        if (getParentActivity() == null || permissionPending) {
            return;
        }
        // A screen that holds an id for a call that is no longer current does nothing.
        if (!callId.isEmpty() && !ownsCall()) {
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (getParentActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (video && getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }
        if (!permissions.isEmpty()) {
            permissionPending = true;
            // keep the session alive while the system permission dialog is shown
            session.retain(this);
            // 9761 is the request code matched in onRequestPermissionsResultFragment().
            getParentActivity().requestPermissions(permissions.toArray(new String[0]), 9761);
            return;
        } else if (cameraPermission) {
            cameraPermission = false;
            if (!session.directCall.setVideo(true)) {
                error("camera");
            }
        } else if (accepting) {
            accepting = false;
            session.directCall.accept();
        } else if (callId.isEmpty()) {
            // On success the new call id is stored, which makes ownsCall() true; on failure the
            // screen reports the error and closes.
            if (session.directCall.start(requestedPeer, requestedVideo, requestedAccount, requestedUser)) {
                callId = session.directCall.id();
            } else {
                error("unavailable");
                finishFragment();
            }
        }
        update();
    }

    @Override
    public void onRequestPermissionsResultFragment(final int requestCode, final String[] permissions, final int[] results) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, results);
        if (requestCode == 9761 && permissionPending) {
            permissionPending = false;
            session.release(this);
            boolean granted = results.length > 0;
            for (int result : results) {
                granted = (result == PackageManager.PERMISSION_GRANTED) && granted;
            }
            // Also fails when the call went away while the dialog was shown. It clears the pending
            // steps, and only a screen that never started a call closes itself.
            if (!granted || !(callId.isEmpty() || callId.equals(session.directCall.id()) && session.directCall.busy())) {
                cameraPermission = false;
                accepting = false;
                error("permission");
                if (callId.isEmpty()) {
                    finishFragment();
                }
                return;
            }
            // Re-enters ensurePermissions() with the video need rebuilt from the pending step, so
            // the permissions are checked again before that step runs.
            ensurePermissions(cameraPermission || requestedVideo || accepting && session.directCall.protocol.video());
        }
    }

    /**
     * Acts only during an active media call; turning video off is direct, while turning it on goes
     * through the camera permission path.
     */
    private void toggleCamera() {
        if (!ownsCall() || !session.call.active()) {
            return;
        }
        if (session.call.videoEnabled()) {
            if (!session.directCall.setVideo(false)) {
                error("camera");
            }
        } else {
            cameraPermission = true;
            ensurePermissions(true);
        }
    }

    /**
     * Returns before views exist and when the screen's id is not the session's current call, so a
     * stale screen keeps its last state.
     */
    private void update() {
        if (root == null) {
            return;
        }
        NearbySession s = session;
        NearbyDirectCall call = s.directCall;
        NearbyCall media = s.call;
        if (!callId.isEmpty() && !callId.equals(call.id())) {
            return;
        }
        // The header is refreshed from the call profile only when the call's peer matches the
        // requested peer, or when none was requested.
        if (!call.peer().isEmpty() && (requestedPeer.isEmpty() || requestedPeer.equals(call.peer()))) {
            JSONObject card = call.profile();
            String displayedName = card.optString("name", call.peer());
            if (!displayedName.contentEquals(name.getText())) {
                name.setText(displayedName);
            }
            String displayedAvatarKey = card.optString("avatar", "seed:" + call.peer());
            if (!displayedAvatarKey.equals(displayedAvatar)) {
                displayedAvatar = displayedAvatarKey;
                avatar.setImageDrawable(new NearbyAvatar(displayedAvatarKey));
            }
        }
        DirectCallProtocol.State state = call.protocol.state();
        boolean incoming = state == DirectCallProtocol.State.INCOMING;
        // Active also requires the id match, so an ACTIVE state belonging to another screen's call
        // never counts here.
        boolean active = state == DirectCallProtocol.State.ACTIVE && callId.equals(call.id());
        boolean recovering = active && call.protocol.reconnecting(SystemClock.elapsedRealtime());
        acceptDecline.setVisibility(incoming? View.VISIBLE : View.GONE);
        buttons.setVisibility(incoming? View.GONE : View.VISIBLE);
        String message;
        // Status priority: reconnecting, then duration, then incoming branding, then ended or
        // busy, then ringing or connecting.
        if (recovering) {
            message = LocaleController.getString(R.string.VoipReconnecting);
        } else if (active) {
            long duration = media.elapsedSeconds();
            // Minutes and zero-padded seconds; for example 125 seconds gives "2:05".
            message = String.format(Locale.ROOT, "%d:%02d", duration / 60, duration % 60);
        } else if (incoming) {
            message = LocaleController.getString(call.protocol.video() ? R.string.VoipInVideoCallBranding : R.string.VoipInCallBranding);
        } else if (state == DirectCallProtocol.State.IDLE && !callId.isEmpty()) {
            // IDLE with a known id means the call finished; a "busy" failure shows the busy text.
            message = LocaleController.getString(call.failure().equals("busy") ? R.string.VoipBusy : R.string.VoipCallEnded);
        } else {
            message = LocaleController.getString(state == DirectCallProtocol.State.OUTGOING? R.string.VoipRinging : R.string.VoipConnecting);
        }
        // The second argument is true while the call is recovering or still being set up (not
        // incoming, not active, not idle).
        status.setText(message, recovering || (!incoming && !active && state != DirectCallProtocol.State.IDLE), false);
        // The toggles show a selected state when the microphone is muted and when the camera is
        // off.
        microphone.setData(R.drawable.calls_unmute, 0xffffffff, 0xff405268, LocaleController.getString(R.string.TgNearbyMic), media.muted(), false);
        camera.setData(R.drawable.calls_video, 0xffffffff, 0xff405268, LocaleController.getString(R.string.VoipCamera), !media.videoEnabled(), false);
        sound.setData(media.speaker()? R.drawable.calls_speaker : R.drawable.calls_menu_phone, 0xffffffff, 0xff405268, LocaleController.getString(media.speaker()? R.string.VoipSpeaker : R.string.VoipAudioRoutingPhone), false, false);
        end.setData(R.drawable.calls_decline, 0xffffffff, 0xffe34c56, LocaleController.getString(R.string.VoipEndCall), false, false);
        // The microphone, camera and sound controls accept input only during an active call.
        microphone.setEnabled(active);
        camera.setEnabled(active);
        sound.setEnabled(active);
        // The local preview shows only while video is on, and the flip button also needs a camera
        // that can be flipped.
        local.setVisibility(active && media.videoEnabled()? View.VISIBLE : View.GONE);
        flip.setVisibility(active && media.videoEnabled() && media.canFlipCamera()? View.VISIBLE : View.GONE);
        // The format may be null until the first frame is described; format(null) makes
        // transform() return early.
        int[] remoteFormat = media.videoFormats().get(remote.peer);
        remote.format(remoteFormat);
        remote.setVisibility(active && call.remoteVideo()? View.VISIBLE : View.GONE);
        local.format(media.videoFormats().get(local.peer));
        // the avatar stays until remote video has a known format
        avatar.setVisibility(remote.getVisibility() == View.VISIBLE && remoteFormat != null? View.GONE : View.VISIBLE);
        // The screen stays awake while ringing, or during an active call with video in either
        // direction.
        root.setKeepScreenOn(incoming || active && (media.videoEnabled() || remote.getVisibility() == View.VISIBLE));
        if (active) {
            gradient.switchToCallConnected(root.getWidth() / 2, root.getHeight() / 2, false);
        }
        // The closing flag allows only one delayed close; after 1000 ms the screen closes only if
        // the session still holds this id and no call is busy.
        if (state == DirectCallProtocol.State.IDLE && !callId.isEmpty() && resumed && !closing) {
            closing = true;
            NearbyDirectCallActivity activity = this;
            AndroidUtilities.runOnUIThread(() -> {
                if (callId.equals(activity.session.directCall.id()) && !activity.session.directCall.busy()) {
                    finishFragment();
                }
            }, 1_000);
        }
    }

    /**
     * With no listed routes the button toggles the speaker. Otherwise a sheet lists each device:
     * earpiece and speaker use built-in labels and any other device uses its product name with a
     * headphones icon. The chosen index maps back into the captured device list.
     */
    private void chooseRoute() {
        if (!ownsCall()) {
            return;
        }
        List<AudioDeviceInfo> devices = session.call.audioRoutes();
        if (devices.isEmpty()) {
            session.call.speaker(!session.call.speaker());
            return;
        }
        CharSequence[] labels = new CharSequence[devices.size()];
        int[] imageIds = new int[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            AudioDeviceInfo device = devices.get(i);
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                labels[i] = LocaleController.getString(R.string.VoipAudioRoutingPhone);
                imageIds[i] = R.drawable.calls_menu_phone;
            } else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                labels[i] = LocaleController.getString(R.string.VoipSpeaker);
                imageIds[i] = R.drawable.calls_speaker;
            } else {
                labels[i] = device.getProductName();
                imageIds[i] = R.drawable.calls_headphones;
            }
        }
        NearbyDirectCallActivity activity = this;
        showDialog(new BottomSheet.Builder(getParentActivity(), false)
                .setItems(labels, imageIds, (dialog, which) -> activity.session.call.routeAudio(devices.get(which)))
                .create());
    }

    /**
     * After updating the views, and only while resumed and owning an active call, surfaces are
     * attached or released to match remote and local video.
     */
    @Override
    public void changed() {
        update();
        if (resumed && ownsCall() && session.call.active()) {
            if (session.directCall.remoteVideo()) {
                remote.attach();
            } else {
                remote.release();
            }
            if (session.call.videoEnabled()) {
                local.attach();
            } else {
                local.release();
            }
        }
    }

    /**
     * The new format is read by update() from the media's format map.
     */
    @Override
    public void videoFormat(String peer, int width, int height, int rotation) {
        update();
    }

    /**
     * Frames are drawn through the texture surfaces, so bitmaps delivered here are recycled at
     * once.
     */
    @Override
    public void video(String peer, Bitmap bitmap) {
        bitmap.recycle();
    }

    /**
     * Video goes to this screen only while it is in the foreground and owns the call.
     */
    @Override
    public boolean rendersVideo() {
        return resumed && ownsCall();
    }

    /**
     * The reason is not used: every error shows the same toast, and only while the screen is
     * resumed.
     */
    @Override
    public void error(String reason) {
        if (resumed && getParentActivity() != null) {
            Toast.makeText(getParentActivity(), LocaleController.getString(R.string.TgNearbyDirectCallUnavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order: window flags, display listener, gradient, listener attachment, then tick.run(), which
     * updates the views right away and schedules the next tick. Only the first resume acts: an
     * outgoing screen requests permissions for its video choice and a notification answer accepts
     * a still-incoming call, while any other screen only displays the call.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        callWindow(true);
        displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        }
        gradient.resume();
        session.directCall.attach(this);
        session.call.attach(this);
        tick.run();
        if (initial) {
            initial = false;
            boolean video;
            if (!requestedPeer.isEmpty()) {
                video = requestedVideo;
            } else if (answerFromNotification && session.directCall.protocol.state() == DirectCallProtocol.State.INCOMING) {
                accepting = true;
                video = session.directCall.protocol.video();
            } else {
                return;
            }
            ensurePermissions(video);
        }
    }

    // lets the call screen appear over the lock screen and wake the display
    private void callWindow(boolean active) {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(active);
            activity.setTurnScreenOn(active);
        } else if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Mirrors onResume(): it detaches the listeners, stops the tick and releases both surfaces so
     * media stops drawing into them.
     */
    @Override
    public void onPause() {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        resumed = false;
        gradient.pause();
        acceptDecline.stopAnimations();
        session.directCall.detach(this);
        session.call.detach(this);
        AndroidUtilities.cancelRunOnUIThread(tick);
        remote.release();
        local.release();
        root.setKeepScreenOn(false);
        super.onPause();
    }

    /**
     * Releases the session retain taken in ensurePermissions(), which stays held when the
     * permission result never arrived, and clears the lock-screen window flags.
     */
    @Override
    public void onFragmentDestroy() {
        callWindow(false);
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        session.directCall.detach(this);
        session.call.detach(this);
        session.release(this);
        AndroidUtilities.cancelRunOnUIThread(tick);
        super.onFragmentDestroy();
    }

    @Override
    public boolean isLightStatusBar() {
        return false;
    }

    /**
     * TextureView bound to one peer id; it hands its Surface to the media call only while this
     * screen owns an active call, and hands back null before releasing it.
     */
    private final class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener {

        final String peer;
        Surface surface;
        int[] size;

        VideoSurface(Context view, String identity) {
            super(view);
            peer = identity;
            setOpaque(false);
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture texture, int width, int height) {
            // A new Surface is made every time the texture becomes available; release() clears it,
            // so attach() can create it again.
            surface = new Surface(texture);
            if (ownsCall() && session.call.active()) {
                session.call.videoSurface(peer, surface);
            }
            transform();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            transform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            release();
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }

        /**
         * The first time, it builds the surface through the availability callback; after that it
         * re-registers the existing surface with the media call.
         */
        void attach() {
            if (isAvailable() && surface == null) {
                onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
            } else if (surface != null && ownsCall() && session.call.active()) {
                session.call.videoSurface(peer, surface);
            }
        }

        /**
         * Stores the {width, height, rotation} triple, or null, and recomputes the matrix.
         */
        void format(int[] format) {
            size = format;
            transform();
        }

        // format is {width, height, rotation}
        void transform() {
            // Skips until a format is known and the view has been laid out.
            if (size == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            int width = size[0], height = size[1], rotation = size[2];
            // For the local camera the buffer size is set to the frame size before the preview
            // matrix is applied.
            if (peer.equals(session.identity()) && isAvailable()) {
                getSurfaceTexture().setDefaultBufferSize(width, height);
            }
            // Turns the display rotation constant into degrees; for example ROTATION_90, which is
            // 1, gives 90.
            int displayRotation = getDisplay() == null ? 0 : getDisplay().getRotation() * 90;
            Matrix matrix = new Matrix();
            // The local view uses the camera preview matrix, which also takes display rotation;
            // remote views use the decoded-frame matrix.
            matrix.setValues(peer.equals(session.identity())? VideoGeometry.cameraPreviewMatrix(width, height, rotation, displayRotation, getWidth(), getHeight()) : VideoGeometry.decodedMatrix(width, height, rotation, getWidth(), getHeight()));
            setTransform(matrix);
        }

        void release() {
            if (surface != null) {
                // The media call is told to drop the surface before it is released.
                if (ownsCall() && session.call.active()) {
                    session.call.videoSurface(peer, null);
                }
                surface.release();
                surface = null;
            }
        }
    }
}
