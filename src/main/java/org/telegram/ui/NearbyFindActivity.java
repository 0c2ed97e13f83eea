/*
 * Guides the user to one nearby peer on a radar screen. It starts an outgoing find or accepts an
 * incoming invitation through the shared finder, after checking blocking, private-message, online
 * and permission rules, and then redraws a distance readout and a bearing view from the finder's
 * guidance. The finder calls back through the Listener methods, and changed() throttles redraws to
 * one per 200 ms, tracks a movement trend and plays beeps when the peer is nearly straight ahead.
 * The permissionPending and startPending flags order the permission dialog against the fragment
 * lifecycle, so a search starts only while resumed with a permission granted. Pausing the screen
 * stops this peer's outgoing or active session but keeps an invitation that is still waiting.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.nearby.FindGeometry;
import org.telegram.messenger.nearby.FindRadar;
import org.telegram.messenger.nearby.FindSession;
import org.telegram.messenger.nearby.FindTrace;
import org.telegram.messenger.nearby.MeshEvent;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyContactLinks;
import org.telegram.messenger.nearby.NearbyFinder;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Registered with the finder only between onResume and onPause; the room, inbox and "find" direct
 * callbacks all end in changed().
 */
public final class NearbyFindActivity extends NearbyScreen implements NearbyFinder.Listener {

	/** Request code for the location and ranging permissions. */
	private static final int ID = 964;

	/**
	 * Every ownership check compares this value with finder.protocol.peer, because the finder's
	 * protocol tracks one peer at a time.
	 */
	private final String peer;
	private NearbyFinder finder;
	/**
	 * permissionPending stays true while the system permission dialog is open, so the onPause that
	 * the dialog causes does not stop the session.
	 */
	private boolean resumed, permissionPending;
	private boolean destroyed;
	/**
	 * Set once a start is approved; startApprovedSearch clears it and acts only if the fragment is
	 * resumed at that moment.
	 */
	private boolean startPending;
	/**
	 * Captures the invitation id when primary() runs, so only that same invitation is accepted
	 * later; null means an outgoing request.
	 */
	private String pendingInviteId;
	/**
	 * Set by the two-argument constructor and consumed once in onBecomeFullyVisible.
	 */
	private String approvedInviteId;
	private LinearLayout content;
	private TextView distance;
	private ActionBarMenuSubItem soundToggle;
	private ActionBarMenuItem stopButton;
	private boolean sound = NearbySettings.preferences().getBoolean("find_sound", true);
	private BearingView bearing;
	private FindGeometry.Guidance current;
	private FindGeometry.Guidance trendReference;
	/**
	 * Result of FindGeometry.trend; a positive value selects the DTMF 1 beep, any other value DTMF
	 * 9.
	 */
	private int movement;
	private long trendAt;
	/**
	 * lastDraw drives the 200 ms redraw throttle in changed(); lastSound spaces the beeps.
	 */
	private long lastSound, lastDraw;
	private String radarHint = "";
	private long profileAt;
	/**
	 * Combines avatar source and display name, so the avatar is rebuilt only when one of them
	 * changes.
	 */
	private String profileSignature = "";
	private String peerName = "";
	private ToneGenerator tone;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance, so removeCallbacks(render) cancels any earlier deferred redraw.
	 */
	private final Runnable render = this::changed;

	public NearbyFindActivity(String peer) {
		this.peer = peer;
	}

	/**
	 * Opened from an invitation the user already approved; it is accepted once the screen is fully
	 * visible, if it is still pending.
	 */
	public NearbyFindActivity(String peer, String inviteId) {
		this(peer);
		approvedInviteId = inviteId;
	}

	@Override
	public View createView(Context context) {
		finder = session.finder;
		actionBar.setTitle("");
		actionBar.setSubtitle(null);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back);
		// Menu ids: -1 back, 2 export trace, 3 the primary start/accept/stop button, 4 the sound
		// toggle.
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				if (id == -1) finishFragment();
				else if (id == 2) exportTrace();
				else if (id == 3) primary();
				else if (id == 4) {
					sound = !sound;
					soundToggle.setChecked(sound);
					NearbySettings.preferences().edit().putBoolean("find_sound", sound).apply();
					// Turning sound off frees the ToneGenerator at once instead of waiting for
					// pause.
					if (!sound) releaseTone();
				}
			}
		});
		// The icon, description and enabled state of this button are rewritten on every full
		// redraw in changed().
		stopButton = actionBar.createMenu().addItem(3, R.drawable.msg_location);
		ActionBarMenuItem other = actionBar.createMenu().addItem(1, R.drawable.ic_ab_other);
		soundToggle = other.addSubItem(4, R.drawable.msg_notifications, LocaleController.getString(R.string.TgNearbyFindSound), true);
		soundToggle.setChecked(sound);
		other.addSubItem(2, R.drawable.msg_share, LocaleController.getString(R.string.TgNearbyFindExportTrace));

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

		distance = new TextView(context);
		distance.setTextSize(32);
		distance.setGravity(Gravity.CENTER);
		distance.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
		content.addView(distance, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 24, 24, 8));

		bearing = new BearingView(context);
		// Height 0 with weight 1 lets the radar fill all space left under the distance text.
		content.addView(bearing, new LinearLayout.LayoutParams(-1, 0, 1f));

		fragmentView = content;
		// refreshProfile needs bearing to exist; calling it before changed() lets the first frame
		// show the peer's name and avatar.
		refreshProfile();
		changed();
		return fragmentView;
	}

	private void exportTrace() {
		if (getParentActivity() == null) return;
		// The export finishes in a callback that receives null on failure, so the parent activity
		// is looked up again because it may be gone by then.
		FindTrace.export(getParentActivity().getApplicationContext(), file -> {
			Activity parent = getParentActivity();
			if (parent == null) return;
			if (file == null) {
				Toast.makeText(parent, LocaleController.getString(R.string.TgNearbyFindExportFailed), Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// The FileProvider authority is the application id plus ".provider"; a file
				// outside the provider's paths throws, which the catch below turns into the
				// failure toast.
				Uri uri = FileProvider.getUriForFile(parent, ApplicationLoader.getApplicationId() + ".provider", file);
				Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// ClipData is set in addition to the read-grant flag so the URI permission travels
				// with the chooser to the chosen app.
				intent.setClipData(ClipData.newRawUri("nearby-find", uri));
				parent.startActivity(Intent.createChooser(intent, LocaleController.getString(R.string.TgNearbyFindExportTrace)));
			} catch (RuntimeException e) {
				FileLog.e(e);
				Toast.makeText(parent, LocaleController.getString(R.string.TgNearbyFindExportFailed), Toast.LENGTH_LONG).show();
			}
		});
	}

	private boolean ours() {
		return peer.equals(finder.protocol.peer);
	}

	@Override
	public boolean showing(String peer) {
		return resumed && !destroyed && this.peer.equals(peer);
	}

	private void primary() {
		// Reported before any early return, so the finder sees every tap, including ones ignored
		// below.
		finder.screenAction(ours(), session.online(peer), resumed, permissionPending || startPending);
		if (permissionPending || startPending) return;
		// Checks run in order: an outgoing or active session with this peer is stopped; a busy
		// session with another peer blocks; blocking or disabled private messages block; a new
		// request also needs the peer online, an invitation does not.
		if (ours() && finder.protocol.busy() && finder.protocol.state != FindSession.State.INVITED) {
			finder.stop();
			return;
		}
		boolean invited = ours() && finder.protocol.state == FindSession.State.INVITED;
		if (finder.protocol.busy() && !ours()) return;
		if (NearbySettings.blocked(peer) || !NearbySettings.allowPrivateMessages()) return;
		if (!invited && !session.online(peer)) return;
		pendingInviteId = invited ? finder.protocol.id : null;
		ArrayList<String> permissions = new ArrayList<>();
		// Runtime permissions only exist from API 23; fine and coarse location are requested
		// together.
		if (Build.VERSION.SDK_INT >= 23 && getParentActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		// The ranging permission is asked for only from SDK 36.
		if (Build.VERSION.SDK_INT >= 36 && getParentActivity().checkSelfPermission("android.permission.RANGING") != PackageManager.PERMISSION_GRANTED) {
			permissions.add("android.permission.RANGING");
		}
		if (permissions.isEmpty()) {
			// No dialog needed, so the start runs now; startApprovedSearch refuses to act unless
			// startPending is set.
			startPending = true;
			startApprovedSearch();
		} else {
			permissionPending = true;
			// The answer arrives in onRequestPermissionsResultFragment under the same request
			// code.
			getParentActivity().requestPermissions(permissions.toArray(new String[0]), ID);
		}
	}

	private void startApprovedSearch() {
		// Called from primary, onResume and the posted permission result; clearing startPending
		// first makes any later call a no-op, and a grant that lands before resume is picked up by
		// onResume.
		if (!resumed || !startPending || destroyed) return;
		startPending = false;
		// Settings are checked again because they may have changed while the permission dialog was
		// open.
		if (NearbySettings.blocked(peer) || !NearbySettings.allowPrivateMessages()) return;
		if (pendingInviteId != null) {
			// Accepts only if the session is still the same invitation that was tapped.
			if (ours() && pendingInviteId.equals(finder.protocol.id) && finder.protocol.state == FindSession.State.INVITED) finder.accept();
		} else if (!finder.protocol.busy() && session.online(peer)) {
			// A new outgoing request resets the trend so beeps do not use movement from an earlier
			// search.
			trendReference = null;
			movement = 0;
			finder.request(peer);
		}
		// Cleared on every path, including when nothing was started.
		pendingInviteId = null;
		session.notifications.cancelFind();
		changed();
	}

	@Override
	public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
		// Results for other request codes are left to the base class.
		if (requestCode == ID) {
			permissionPending = false;
			// Fine or coarse location is enough for the finder, and ranging works without location.
			boolean granted = false;
			// Any single granted entry counts; a null or all-denied result drops the pending
			// invitation and starts nothing.
			if (grantResults != null) for (int result : grantResults) if (result == PackageManager.PERMISSION_GRANTED) granted = true;
			if (!granted) {
				pendingInviteId = null;
				return;
			}
			startPending = true;
			// Deferred to the main loop; if the fragment is not resumed by then the call returns
			// and onResume retries with startPending still set.
			main.post(this::startApprovedSearch);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Attached before startApprovedSearch so callbacks caused by the request reach this
		// screen.
		finder.attach(this);
		session.notifications.cancelFind();
		startApprovedSearch();
	}

	@Override
	public void onBecomeFullyVisible() {
		super.onBecomeFullyVisible();
		if (approvedInviteId != null) {
			String id = approvedInviteId;
			approvedInviteId = null;
			// primary() then runs the same checks and permission path as a tap on the button.
			if (ours() && id.equals(finder.protocol.id) && finder.protocol.state == FindSession.State.INVITED) primary();
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		finder.detach(this);
		// Skipped while the permission dialog pauses the screen, and an incoming invitation is
		// kept so it can still be accepted.
		if (!permissionPending && ours() && finder.protocol.state != FindSession.State.INVITED) {
			finder.stop();
		}
		releaseTone();
		super.onPause();
	}

	@Override
	public void onFragmentDestroy() {
		destroyed = true;
		// Drops pending render and startApprovedSearch posts so nothing runs after destruction.
		main.removeCallbacksAndMessages(null);
		releaseTone();
		super.onFragmentDestroy();
	}

	@Override
	public void onDirect(String peer, JSONObject event) {
		if ("find".equals(event.optString("kind"))) changed();
	}

	@Override
	public void onRoom(List<MeshParticipant> online, List<MeshEvent> left) {
		refreshProfile();
		changed();
	}

	@Override
	public void onInbox(NearbyInbox.Snapshot inbox) {
		refreshProfile();
		changed();
	}

	@Override
	public void changed() {
		// distance is null until createView has run.
		if (distance == null || destroyed) return;
		long now = SystemClock.elapsedRealtime();
		// Keeps the name and avatar fresh even without room or inbox callbacks, at most every 2 s.
		if (now - profileAt > 2000) refreshProfile();
		// Within 200 ms of the last full redraw only the radar is invalidated and one redraw is
		// scheduled for the rest of the window: last at 1000 ms, call at 1120 ms, redraw at 1200
		// ms.
		if (now - lastDraw < 200) {
			bearing.invalidate();
			main.removeCallbacks(render);
			main.postDelayed(render, 200 - (now - lastDraw));
			return;
		}
		main.removeCallbacks(render);
		lastDraw = now;
		boolean owned = ours();
		boolean active = owned && finder.protocol.active();
		// True when this peer's session is busy in any state but INVITED; the button then shows
		// close and stops it.
		boolean pendingInvite = owned && finder.protocol.busy() && finder.protocol.state != FindSession.State.INVITED;
		stopButton.setIcon(pendingInvite ? R.drawable.ic_close_white : R.drawable.msg_location);
		stopButton.setContentDescription(LocaleController.getString(pendingInvite ? R.string.TgNearbyFindStop : owned && finder.protocol.state == FindSession.State.INVITED ? R.string.TgNearbyFindAccept : R.string.TgNearbyFindStart));
		// Enabled when there is something to stop, when a new request would pass the same checks
		// primary() makes, or when an invitation waits for acceptance.
		stopButton.setEnabled(pendingInvite || (!finder.protocol.busy() && session.online(peer) && !NearbySettings.blocked(peer) && NearbySettings.allowPrivateMessages()) || (owned && finder.protocol.state == FindSession.State.INVITED));
		current = active ? finder.guidance() : null;
		// The "≈ " prefix is left off only for radio guidance whose technology is not 3; a
		// distance of 12.34 shows as "12.3" inside the compact format.
		distance.setText(current == null ? "—" : ((current.radio && current.technology != 3) ? "" : "≈ ") + LocaleController.formatString(R.string.TgNearbyFindDistanceCompact, number(current.distance)));
		distance.setContentDescription(current == null ? LocaleController.getString(R.string.TgNearbyFindNoDistance) : distance.getText());
		radarHint = active && !positioned() ? LocaleController.getString(R.string.TgNearbyFindUnplaced) : "";
		if (current != null) {
			// The first guidance becomes the reference; after 5 s a non-zero trend replaces it at
			// once, while a zero trend keeps it until 30 s, so slow approach accumulates:
			// reference at 0 s, trend 0 at 6 s is ignored, at 31 s movement becomes 0 and the
			// reference resets.
			if (trendReference == null) {
				trendReference = current;
				trendAt = now;
			} else if (now - trendAt >= 5000) {
				int next = FindGeometry.trend(trendReference, current);
				if (next != 0 || now - trendAt >= 30000) {
					movement = next;
					trendReference = current;
					trendAt = now;
				}
			}
			// Beeps only while the peer lies within 20 degrees either side of straight ahead.
			if (positioned() && Math.abs(radarTurn()) <= 20) beep(now);
		} else if (!active) {
			trendReference = null;
			movement = 0;
		}
		String direction = radarHint;
		if (active && positioned()) {
			String[] directions = LocaleController.getString(R.string.TgNearbyFindRelativePositions).split(",");
			// Picks one of eight 45-degree sectors: a turn of -100 gives 260 / 45 = 5.78, rounded
			// to 6; a turn of -10 gives 7.78, rounded to 8, which wraps to 0. Anything other than
			// eight entries leaves radarHint.
			if (directions.length == 8) direction = directions[(int) Math.round((((radarTurn() + 360) % 360) / 45)) % 8];
		}
		// The radar's accessibility text joins peer name, distance, relative direction, this
		// phone's heading and the peer's heading.
		bearing.setContentDescription(peerName + " · " + distance.getContentDescription() + " · " + direction + " · " + heading(finder.magneticHeading(), finder.headingAccuracy, finder.compassReliable) + " · " + heading(finder.peerHeading(), finder.remoteHeadingAccuracy, finder.remoteCompassReliable));
		bearing.setAlpha(active ? 1 : .5f);
		bearing.invalidate();
	}

	private String number(double value) {
		// Below 100 one decimal, otherwise whole numbers, with negatives shown as 0: 7.26 gives
		// "7.3", 250.4 gives "250".
		return String.format(Locale.getDefault(), value < 100 ? "%.1f" : "%.0f", Math.max(0, value));
	}

	private String heading(double value, double accuracy, boolean reliable) {
		if (!Double.isFinite(value)) return LocaleController.getString(R.string.TgNearbyFindNoData);
		String[] points = LocaleController.getString(R.string.TgNearbyFindCardinalPoints).split(",");
		// A heading of 100 degrees gives 100 / 45 = 2.22, rounded to index 2 of the eight names.
		String point = points.length == 8 ? points[(int) Math.round(value / 45) % 8] : "";
		// The accuracy suffix appears only for a finite accuracy, and an uncertainty note only
		// when the compass is not reliable.
		return String.format(Locale.getDefault(), "%.0f° %s", value, point) + (Double.isFinite(accuracy) ? String.format(Locale.getDefault(), " ±%.0f°", accuracy) : "") + (reliable ? "" : " · " + LocaleController.getString(R.string.TgNearbyFindCompassUncertain));
	}

	/** Turn from this phone's heading to the peer in degrees; non-finite when the peer cannot be placed. */
	private double radarTurn() {
		return FindRadar.turn(current, finder.geographicHeading(), finder.compassReliable);
	}

	private boolean positioned() {
		// Drawing the peer's position, the direction text and beeping all depend on this.
		return Double.isFinite(radarTurn());
	}

	private void beep(long now) {
		// Beeps speed up as the peer gets closer: every 1 s under 20 m, 1.7 s under 60 m,
		// otherwise 2.5 s; none during a call, microphone use, a non-normal ringer or zero
		// notification volume.
		long interval = current.distance < 20 ? 1000 : current.distance < 60 ? 1700 : 2500;
		if (!resumed || !sound || now - lastSound < interval || session.call.active() || session.usesMicrophone()) return;
		AudioManager audio = (AudioManager) getParentActivity().getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return;
		try {
			// Created lazily on the notification stream at volume 25 and reused; any failure
			// releases it so the next beep starts fresh.
			if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 25);
			tone.startTone(movement > 0 ? ToneGenerator.TONE_DTMF_1 : ToneGenerator.TONE_DTMF_9, 80);
			lastSound = now;
		} catch (Exception e) {
			FileLog.e(e);
			releaseTone();
		}
	}

	private void releaseTone() {
		if (tone != null) {
			tone.release();
			tone = null;
		}
	}

	private void refreshProfile() {
		if (bearing == null) return;
		profileAt = SystemClock.elapsedRealtime();
		JSONObject card = NearbyPeerActivity.card(session, peer);
		// Looks for a linked contact on the selected account first, then with -1 as the account.
		NearbyContactLinks.CallContact contact = NearbyContactLinks.callContact(session, peer, UserConfig.selectedAccount, 0);
		if (contact == null) contact = NearbyContactLinks.callContact(session, peer, -1, 0);
		TLRPC.User user = contact == null ? null : MessagesController.getInstance(contact.account).getUser(contact.user);
		// The name comes from the Telegram user when found, otherwise from the card, falling back
		// to the peer id.
		peerName = session.displayName(peer, user != null ? UserObject.getUserName(user) : card.optString("name", peer));
		String signature = (user == null ? card.optString("avatar") : contact.account + ":" + user.id + ":" + (user.photo != null ? user.photo.photo_id : 0)) + ":" + peerName;
		if (signature.equals(profileSignature)) return;
		profileSignature = signature;
		if (user != null) {
			AvatarDrawable fallback = new AvatarDrawable(user);
			bearing.peerImage.setCurrentAccount(contact.account);
			bearing.peerImage.setForUserOrChat(user, fallback);
		} else bearing.peerImage.setImageBitmap(new NearbyAvatar(card.optString("avatar", "seed:" + peer)));
		bearing.invalidate();
	}

	/**
	 * Draws the radar: an outer ring with twelve ticks 30 degrees apart, faint rings at 1 m and 10
	 * m, this user's avatar at the center, the peer's avatar placed by FindRadar, and a compass
	 * marker on each.
	 */
	private final class BearingView extends View {
		private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		private final NearbyAvatar selfAvatar = new NearbyAvatar(NearbyProfile.publicCard().optString("avatar"));
		/**
		 * Needs the window attach and detach calls forwarded below to load and release its image.
		 */
		private final ImageReceiver peerImage = new ImageReceiver(this);
		/**
		 * Dashes of 5 dp on and 5 dp off, used for the peer circle when no direction is known.
		 */
		private final DashPathEffect uncertainPath = new DashPathEffect(new float[]{AndroidUtilities.dp(5), AndroidUtilities.dp(5)}, 0);

		BearingView(Context context) {
			super(context);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			peerImage.setRoundRadius(AndroidUtilities.dp(18));
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			peerImage.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			peerImage.onDetachedFromWindow();
			super.onDetachedFromWindow();
		}

		/** Arrow rotation: 0 for the local compass, the peer's heading turn for the remote one, NaN when headings are not comparable. */
		double compassDirection(boolean remote) {
			if (!remote) return 0;
			return finder.comparableHeadings() ? finder.peerHeadingTurn() : Double.NaN;
		}

		float centerY() {
			return getHeight() / 2f;
		}

		float radius() {
			// 37 percent of the smaller side.
			return Math.min(getWidth(), getHeight()) * .37f;
		}

		float markerScale() {
			// Shrinks markers when the radius is under 110 dp and never enlarges them.
			return Math.min(1f, radius() / AndroidUtilities.dp(110));
		}

		/** Distance from the center at which the peer is drawn; the full radius when no distance is known. */
		float peerRadius() {
			if (current == null) return radius();
			// The same meter-to-pixel mapping draws the 1 m and 10 m rings, so the peer's
			// placement lines up with them.
			return (float) FindRadar.radius(current.distance, AndroidUtilities.dp(78) * markerScale(), radius());
		}

		float peerX() {
			// Without a usable direction, the peer is drawn straight above the center at its
			// distance radius.
			return getWidth() / 2f + (positioned() ? (float) FindRadar.x(radarTurn(), peerRadius()) : 0);
		}

		float peerY() {
			return centerY() + (positioned() ? (float) FindRadar.y(radarTurn(), peerRadius()) : -peerRadius());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = centerY(), radius = radius();
			// Nothing is drawn before layout gives the view a size.
			if (radius <= 0) return;
			paint.setPathEffect(null);
			paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(AndroidUtilities.dp(2));
			canvas.drawCircle(cx, cy, radius, paint);
			for (int i = 0; i < 12; i++) {
				double angle = Math.toRadians(i * 30);
				// Angle 0 is at the top and grows clockwise; y is subtracted because screen y
				// grows downward.
				canvas.drawLine(cx + (float) Math.sin(angle) * (radius - AndroidUtilities.dp(4)), cy - (float) Math.cos(angle) * (radius - AndroidUtilities.dp(4)), cx + (float) Math.sin(angle) * radius, cy - (float) Math.cos(angle) * radius, paint);
			}
			paint.setStrokeWidth(AndroidUtilities.dp(1));
			// Alpha is set after setColor because setting the color also replaces the alpha.
			paint.setAlpha(45);
			for (double meters : new double[]{1, 10}) {
				float ringRadius = (float) FindRadar.radius(meters, AndroidUtilities.dp(78) * markerScale(), radius);
				canvas.drawCircle(cx, cy, ringRadius, paint);
			}
			paint.setAlpha(255);

			float px = peerX(), py = peerY();
			paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
			// With a known direction a line joins the two avatars; otherwise a dashed circle at
			// the peer's distance shows every possible position.
			if (positioned() && resumed) {
				paint.setAlpha(100);
				canvas.drawLine(cx, cy, px, py, paint);
			} else {
				paint.setPathEffect(uncertainPath);
				paint.setAlpha(160);
				canvas.drawCircle(cx, cy, peerRadius(), paint);
				paint.setPathEffect(null);
			}
			paint.setAlpha(255);

			int avatar = Math.round(AndroidUtilities.dp(18) * markerScale());
			selfAvatar.setBounds((int) cx - avatar, (int) cy - avatar, (int) cx + avatar, (int) cy + avatar);
			selfAvatar.draw(canvas);
			peerImage.setRoundRadius(avatar);
			peerImage.setImageCoords(px - avatar, py - avatar, avatar * 2f, avatar * 2f);
			peerImage.draw(canvas);
			drawCompass(canvas, cx, cy, compassDirection(false), finder.compassReliable, true);
			// The peer's arrow is filled only when both compasses are reliable.
			drawCompass(canvas, px, py, compassDirection(true), finder.remoteCompassReliable && finder.compassReliable, false);
		}

		/** Draws a compass ring with an arrow rotated by value degrees; a non-finite value draws the ring only. */
		private void drawCompass(Canvas canvas, float x, float y, double value, boolean reliable, boolean north) {
			float scale = markerScale();
			float ring = AndroidUtilities.dp(26) * scale;
			paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(AndroidUtilities.dp(1));
			canvas.drawCircle(x, y, ring, paint);
			paint.setStyle(Paint.Style.FILL);
			float fontSize = AndroidUtilities.dp(9) * scale;
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);
			double heading = finder.magneticHeading();
			// The north label sits at minus the heading, so it points to magnetic north on screen,
			// using the first cardinal-point name.
			if (north && Double.isFinite(heading)) {
				double angle = Math.toRadians(-heading);
				float labelOffset = ring + AndroidUtilities.dp(8) * scale;
				String display = LocaleController.getString(R.string.TgNearbyFindCardinalPoints).split(",")[0];
				canvas.drawText(display, x + (float) Math.sin(angle) * labelOffset, y - (float) Math.cos(angle) * labelOffset + AndroidUtilities.dp(3), paint);
			}
			if (!Double.isFinite(value)) return;
			canvas.save();
			// Rotates clockwise by value degrees around the marker; save and restore keep the
			// rotation local to the arrow.
			canvas.rotate((float) value, x, y);
			paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
			paint.setStyle(reliable ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(AndroidUtilities.dp(2));
			float arrow = AndroidUtilities.dp(5) * scale;
			Path path = new Path();
			// Before rotation the triangle's tip sits just above the ring at the top.
			path.moveTo(x, y - ring - arrow);
			path.lineTo(x - arrow, y - ring + arrow);
			path.lineTo(x + arrow, y - ring + arrow);
			path.close();
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}
}
