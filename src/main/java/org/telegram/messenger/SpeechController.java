/*
 * Connects the app's accounts to a remote speech service. It picks the account that pays for the
 * service, gets a short-lived session over the messaging connection, and then makes authenticated
 * HTTP calls to the service endpoint. observe hooks each account so that the user's own sent voice
 * messages are uploaded as voice references. read hands a message to timeline-based playback,
 * voice wraps generated audio as a playable voice message, and pruneAudioCache bounds the cached
 * audio files. The session, its account, owner and expiry live in static fields that sessionFor
 * fills on the UI thread and that fresh checks again before each HTTP call. Network work runs on
 * the speech queue, and results come back to callers on the UI thread.
 */
package org.telegram.messenger;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.MaxChatActivity;

public final class SpeechController {
	/**
	 * Serial background queue for every HTTP call made here, so requests never block the UI
	 * thread.
	 */
	private static final DispatchQueue queue = new DispatchQueue("speech");
	private static final DispatchQueue playbackQueue = new DispatchQueue("speech-playback");
	private static final String ENDPOINT = "https://speech-service.example/api/speech";
	/** ENDPOINT, unless the system property tg.speech.endpoint or the "mainconfig" preference speech_endpoint_override names another. */
	static String endpoint() {
		String value = System.getProperty("tg.speech.endpoint", "");
		if (value.isEmpty()) value = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("speech_endpoint_override", "");
		return value.isEmpty() ? ENDPOINT : value;
	}
	/**
	 * Last session JSON. It is reused only while the account, the owner's user id and the expiry
	 * still match.
	 */
	private static JSONObject session;
	private static long expires;
	private static long sessionOwner;
	/**
	 * Indexed by account number, so observe hooks each of accounts 0 to 49 at most once.
	 */
	private static final boolean[] observing = new boolean[50];
	private static int sessionAccount = -1;
	private static volatile int generation;
	private static BiFunction<String, JSONObject, JSONObject> requestOverride;
	private SpeechController() {
	}
	/**
	 * Loads the account's speech profile and prepares authoring, then listens for messages the
	 * server has confirmed as received.
	 */
	public static void observe(int account) {
		if (observing[account]) return;
		observing[account] = true;
		AndroidUtilities.runOnUIThread(() -> {
			SpeechProfile.load(account, (profile, error) -> SpeechAuthor.prepareFor(account));
			SpeechAuthor.prepare();
		});
		NotificationCenter.getInstance(account).addObserver((id, accountNum, args) -> {
			// Accepts only the user's own outgoing voice messages that are not forwarded, have no
			// TTL and are not in an encrypted dialog. args[2] must be the server-confirmed
			// message.
			if (args.length >= 3 && args[2] instanceof TLRPC.Message message && message.out && message.fwd_from == null && message.ttl_period == 0 && message.from_id != null && message.from_id.user_id == UserConfig.getInstance(account).getClientUserId() && MessageObject.isVoiceMessage(message) && !DialogObject.isEncryptedDialog(MessageObject.getDialogId(message)))
				offerReference(TextUtils.isEmpty(message.attachPath) ? FileLoader.getInstance(account).getPathToMessage(message) : new File(message.attachPath), null, SpeechAuthor.network(account), UserConfig.getInstance(account).getClientUserId());
		}, NotificationCenter.messageReceivedByServer);
	}
	/**
	 * Uploads a voice file as a reference sample for the sender's voice. ready, when given, is
	 * posted once on each path out, whether the upload happened, was skipped or failed.
	 */
	public static void offerReference(File audio, Runnable ready, String network, long sender) {
		int account = subscriptionAccount(network, sender);
		// Files that are empty or larger than 16777216 bytes (16 MiB) are skipped, as are accounts
		// that cannot be resolved or lack premium. A 20 MiB voice note therefore only runs ready.
		if (audio == null || !audio.isFile() || audio.length() <= 0 || audio.length() > 16777216 || account < 0 || !UserConfig.getInstance(account).isPremium()) {
			if (ready != null) ready.run();
			return;
		}
		sessionFor(account, (data, error) -> {
			if (error != null) {
				if (ready != null) ready.run();
				return;
			}
			long owner = UserConfig.getInstance(account).getClientUserId();
			queue.postRunnable(() -> {
				try {
					// Asks the service for the account's voice status first. Its answer is cached
					// even when the upload is then skipped.
					JSONObject state = json(data, "/status", null);
					AndroidUtilities.runOnUIThread(() -> SpeechAuthor.cacheVoiceState(account, owner, state));
					// Uploads only when premium_plus_active is true and voice_enabled is not
					// false; a missing voice_enabled counts as on. The account must still belong
					// to the same user id as when the session was taken.
					if (!state.optBoolean("premium_plus_active") || !state.optBoolean("voice_enabled", true) || UserConfig.getInstance(account).getClientUserId() != owner) {
						if (ready != null) AndroidUtilities.runOnUIThread(ready);
						return;
					}
					HttpURLConnection connection = connection(data, "/reference", true);
					try {
						connection.setRequestProperty("Content-Type", "application/octet-stream");
						// The exact file length is declared up front, so the body is streamed in
						// 32 KiB chunks without buffering the whole file.
						connection.setFixedLengthStreamingMode(audio.length());
						connection.setRequestProperty("X-Speech-Network", network);
						connection.setRequestProperty("X-Speech-Sender", Long.toString(sender));
						try (InputStream input = new FileInputStream(audio); OutputStream output = connection.getOutputStream()) {
							byte[] buffer = new byte[32768];
							int count;
							while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
						}
						// Any status other than 200 is ignored without an error, and ready still
						// runs below.
						if (connection.getResponseCode() == 200) {
							JSONObject saved = readJson(connection);
							AndroidUtilities.runOnUIThread(() -> {
								SpeechAuthor.cacheVoiceState(account, owner, saved);
								SpeechAuthor.prepareFor(account);
							});
						}
					} finally {
						connection.disconnect();
					}
					if (ready != null) AndroidUtilities.runOnUIThread(ready);
				} catch (Exception ignored) {
					if (ready != null) AndroidUtilities.runOnUIThread(ready);
				} catch (Throwable t) {
					if (ready != null) AndroidUtilities.runOnUIThread(ready);
					throw t;
				}
			});
		});
	}
	/**
	 * Resolves the paying account in a fixed order. First comes the account whose user id matches
	 * the stored "subscriber" preference. Next is the selected account with Premium Plus, then the
	 * first account with Premium Plus, then the selected account with premium. Last come the first
	 * supported premium account and then the first supported activated account, or -1 if none is
	 * found.
	 */
	public static int subscriptionAccount() {
		long defaultSubscriber = ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE).getLong("subscriber", 0);
		for (int account = 0; defaultSubscriber > 0 && account < 50; account++) if (UserConfig.getInstance(account).isClientActivated() && TgCheckout.supports(account) && UserConfig.getInstance(account).getClientUserId() == defaultSubscriber) return account;
		if (UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated() && hasPremiumPlus(UserConfig.selectedAccount)) return UserConfig.selectedAccount;
		for (int account = 0; account < 50; account++) if (UserConfig.getInstance(account).isClientActivated() && hasPremiumPlus(account)) return account;
		if (UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated() && TgCheckout.supports(UserConfig.selectedAccount) && UserConfig.getInstance(UserConfig.selectedAccount).isPremium()) return UserConfig.selectedAccount;
		int premium = -1;
		for (int account = 0; account < 50; account++) if (UserConfig.getInstance(account).isClientActivated() && TgCheckout.supports(account)) {
			if (UserConfig.getInstance(account).isPremium()) return account;
			if (premium < 0) premium = account;
		}
		return premium;
	}
	public static int subscriptionAccount(String network, long sender) {
		// For this network the sender id names the account directly. If no active supported
		// account has that user id, the general order is used.
		if ("speech.example".equals(network)) for (int account = 0; account < 50; account++) if (UserConfig.getInstance(account).isClientActivated() && TgCheckout.supports(account) && UserConfig.getInstance(account).getClientUserId() == sender) return account;
		return subscriptionAccount();
	}
	public static boolean hasPremium() {
		return hasPremium(subscriptionAccount());
	}
	static boolean hasPremium(int account) {
		return 0 <= account && TgCheckout.supports(account) && UserConfig.getInstance(account).isClientActivated() && UserConfig.getInstance(account).isPremium();
	}
	public static boolean canRead(MessageObject message) {
		return message != null && message.messageOwner != null && (hasPremium() || SpeechPrivacy.scope(message).publicChannel);
	}
	public static boolean hasPremiumPlus(int account) {
		// Premium Plus is a locally stored flag, keyed "premium_plus_" plus the account's user id
		// in the "speech" preferences, and it also needs premium.
		return account >= 0 && TgCheckout.supports(account) && UserConfig.getInstance(account).isPremium() && ApplicationLoader.applicationContext.getSharedPreferences("speech",0).getBoolean("premium_plus_"+UserConfig.getInstance(account).getClientUserId(),false);
	}
	/**
	 * Only ordinary text messages are readable: no service action, no TTL, a real non-encrypted
	 * dialog and non-empty text.
	 */
	public static boolean readable(MessageObject message) {
		return message != null && message.messageOwner != null && message.messageOwner.action == null && message.messageOwner.ttl_period == 0 && message.getDialogId() != 0 && !DialogObject.isEncryptedDialog(message.getDialogId()) && !TextUtils.isEmpty(message.messageOwner.message);
	}
	public static void session(Callback callback) {
		sessionFor(subscriptionAccount(), callback);
	}
	/**
	 * Delivers a session for the account, or an error code: "premium_required" when the account is
	 * negative, "account_changed", a server-sent error, or "unavailable".
	 */
	static void sessionFor(int account, Callback callback) {
		if (account < 0) {
			callback.done(null,"premium_required");
			return;
		}
		long owner = UserConfig.getInstance(account).getClientUserId();
		// A cached session is reused only if it stays valid for more than 45 more seconds. With
		// expires = now + 40 a new session is fetched.
		if (session != null && sessionAccount == account && sessionOwner == owner && expires > System.currentTimeMillis() / 1000L + 45) {
			callback.done(session, null);
			return;
		}
		// done makes sure only one of the timeout and the response reaches the callback. reqId
		// lets the timeout cancel the request that is still pending.
		AtomicBoolean done = new AtomicBoolean();
		AtomicInteger reqId = new AtomicInteger();
		Runnable timeout = () -> {
			if (done.compareAndSet(false, true)) {
				if (reqId.get() != 0) ConnectionsManager.getInstance(account).cancelRequest(reqId.get(), true);
				callback.done(null,"unavailable");
			}
		};
		// After 25 seconds with no answer, the request is cancelled and the caller gets
		// "unavailable".
		AndroidUtilities.runOnUIThread(timeout, 25000);
		reqId.set(ConnectionsManager.getInstance(account).sendRequest(new TLObject() {
			// raw request: constructor id, method name and empty JSON parameters
			@Override
			public void serializeToStream(OutputSerializedData stream) {
				stream.writeInt32(0xaa2769ed);
				stream.writeString("tg.speech.session");
				TLRPC.TL_dataJSON payload = new TLRPC.TL_dataJSON();
				payload.data = "{}";
				payload.serializeToStream(stream);
			}
			@Override
			public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
				return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, exception);
			}
		}, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
			if (!done.compareAndSet(false, true)) return;
			AndroidUtilities.cancelRunOnUIThread(timeout);
			// If the account switched users while waiting, the session belongs to someone else and
			// is dropped.
			if (UserConfig.getInstance(account).getClientUserId() != owner) {
				callback.done(null,"account_changed");
				return;
			}
			try {
				if (error != null || !(response instanceof TLRPC.TL_dataJSON)) throw new IOException();
				JSONObject data = new JSONObject(((TLRPC.TL_dataJSON) response).data);
				if (data.has("error")) {
					callback.done(null, data.getString("error"));
					return;
				}
				// The session must name the same endpoint this build resolves. Otherwise it is
				// treated as unavailable and never cached.
				if (!endpoint().equals(data.getString("endpoint"))) throw new IOException();
				// _account and _owner tag the session so that fresh can later check that it still
				// matches the live account.
				data.put("_account", account).put("_owner", owner);
				SpeechAuthor.cacheVoiceState(account, owner, data);
				session = data;
				sessionAccount = account;
				sessionOwner = owner;
				expires = data.getLong("expires");
				callback.done(session, null);
			} catch (Exception e) {
				callback.done(null,"unavailable");
			}
		})));
	}
	public static void request(String path, JSONObject body, Callback callback) {
		requestFor(subscriptionAccount(), path, body, callback);
	}

	/**
	 * Runs one JSON call with a session for the account. Error codes from SpeechError are passed
	 * on; any other exception becomes "unavailable".
	 */
	public static void requestFor(int account, String path, JSONObject body, Callback callback) {
		sessionFor(account, (data, error) -> {
			if (error != null) {
				callback.done(null,error);
				return;
			}
			long owner = UserConfig.getInstance(account).getClientUserId();
			queue.postRunnable(() -> {
				JSONObject result = null;
				String failure = "unavailable";
				try {
					result = json(data, path, body);
					failure = null;
				} catch (SpeechError e) {
					failure = e.code;
				} catch (Exception ignored) {
				}
				JSONObject finalResult = result;
				String finalFailure = failure;
				// A user switch during the call overrides the outcome with "account_changed", even
				// when a result came back.
				AndroidUtilities.runOnUIThread(() -> callback.done(finalResult, UserConfig.getInstance(account).getClientUserId() != owner ? "account_changed" : finalFailure));
			});
		});
	}
	/**
	 * Builds an authenticated connection without sending anything. The caller writes the body and
	 * reads the response.
	 */
	static HttpURLConnection connection(JSONObject data, String path, boolean post) throws IOException, InterruptedException, JSONException {
		// Only known paths are allowed. For example, "/jobs/" followed by 32 lowercase hex digits
		// and "/audio" passes, while "/jobs/abc" throws IOException.
		if (!path.matches("/(status|profile|voice|reference|synthesize|author-key|jobs/[a-f0-9]{32}(/audio|/cancel|/played)?)")) throw new IOException();
		String consumer = data.optString("_consumer", "");
		// The token comes from the session returned by fresh, which may be a refreshed one. The
		// consumer header is still read from the session that was passed in.
		JSONObject current = fresh(data);
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint() + path).openConnection();
		// Redirects are not followed, so the bearer token only goes to the resolved endpoint.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("Authorization", "Bearer " + current.getString("token"));
		connection.setRequestProperty("Accept", "application/json");
		if (!consumer.isEmpty()) connection.setRequestProperty("X-Speech-Consumer", consumer);
		SpeechSynthesis.bind(connection);
		if (post) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
		}
		return connection;
	}

	/**
	 * Returns the session if it is still valid for more than 45 seconds. Otherwise it blocks up to
	 * 30 seconds while sessionFor runs on the UI thread, so it relies on being called off that
	 * thread, as the speech queue does.
	 */
	private static JSONObject fresh(JSONObject data) throws InterruptedException, JSONException, SpeechError {
		int account = data.getInt("_account");
		long owner = data.getLong("_owner");
		if (!UserConfig.getInstance(account).isClientActivated() || UserConfig.getInstance(account).getClientUserId() != owner) throw new SpeechError("account_changed");
		if (data.optLong("expires") > System.currentTimeMillis() / 1000L + 45) return data;
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<JSONObject> refreshed = new AtomicReference<>();
		AndroidUtilities.runOnUIThread(() -> sessionFor(account, (session, error) -> {
			refreshed.set(session);
			latch.countDown();
		}));
		if (!latch.await(30, TimeUnit.SECONDS) || refreshed.get() == null) throw new SpeechError("session_expired");
		return refreshed.get();
	}
	/**
	 * A non-null body makes the call a POST with a UTF-8 JSON payload, and a null body leaves it a
	 * GET. Status codes become SpeechError codes: 401 gives session_expired, 402 gives one of the
	 * two premium codes, 429 gives busy, and any other non-2xx gives unavailable.
	 */
	static JSONObject json(JSONObject data, String path, JSONObject body) throws IOException, InterruptedException, JSONException {
		HttpURLConnection connection = connection(data, path, body != null);
		try {
			if (body != null) {
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				connection.setFixedLengthStreamingMode(bytes.length);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream output = connection.getOutputStream()) {
					output.write(bytes);
				}
			}
			int code = connection.getResponseCode();
			if (code == 401) throw new SpeechError("session_expired");
			if (code == 402) {
				String failure;
				try {
					// The 402 body decides between the two premium codes. A missing or unparsable
					// body falls back to "premium_required".
					failure = "premium_plus_required".equals(readJson(connection.getErrorStream()).optString("error")) ? "premium_plus_required" : "premium_required";
				} catch (Exception ignored) {
					failure = "premium_required";
				}
				throw new SpeechError(failure);
			}
			if (code == 429) throw new SpeechError("busy");
			if (code < 200 || code >= 300) throw new SpeechError("unavailable");
			return readJson(connection);
		} finally {
			connection.disconnect();
		}
	}
	private static JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException { return readJson(connection.getInputStream()); }
	/**
	 * Reads a JSON body of at most 65536 bytes. With 63000 bytes already read, one more 4096-byte
	 * chunk makes 67096 and throws.
	 */
	private static JSONObject readJson(InputStream input) throws IOException, JSONException {
		if (input == null) throw new IOException();
		try (input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (bytes.size() + count > 65536) throw new IOException();
				bytes.write(buffer, 0, count);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		}
	}
	public static void read(BaseFragment fragment, MessageObject message, boolean selected) {
		// The sender is the message author, or the original author's user id when the message was
		// forwarded from a user.
		long from = message != null && message.messageOwner.from_id != null ? message.messageOwner.from_id.user_id : 0;
		if (message != null && message.messageOwner.fwd_from != null && message.messageOwner.fwd_from.from_id != null) from = message.messageOwner.fwd_from.from_id.user_id;
		read(fragment, message, selected, SpeechAuthor.network(message == null ? UserConfig.selectedAccount : message.currentAccount), from);
	}
	public static void read(BaseFragment fragment, MessageObject message, boolean selected, String network, long sender) {
		if (fragment.getParentActivity() == null || !SpeechTimeline.eligible(message)) return;
		// Chat screens supply their own timeline around the message; any other fragment gets a
		// one-item snapshot.
		SpeechTimeline.Source timeline = fragment instanceof ChatActivity c ? c.speechSource(message) : fragment instanceof MaxChatActivity c ? c.speechSource(message) : new SpeechTimeline.Snapshot(Collections.singletonList(new SpeechTimeline.Item(message, network, sender, selected, null)));
		SpeechPlayback.start(fragment, message, timeline);
	}
	/**
	 * Wraps generated audio as a voice message that keeps the source's id, peer, author, date and
	 * direction. A null file gives a pending placeholder with size 0 that is marked as not
	 * present.
	 */
	static MessageObject voice(MessageObject source, File audio, double duration) {
		TLRPC.Message message = new TLRPC.TL_message();
		message.id = source.getId();
		message.peer_id = source.messageOwner.peer_id;
		message.from_id = source.messageOwner.from_id;
		message.date = source.messageOwner.date;
		message.out = source.messageOwner.out;
		if (source.messageOwner.params != null) message.params = new HashMap<>(source.messageOwner.params);
		message.message = LocaleController.getString(R.string.SpeechGenerated);
		message.attachPath = audio == null ? "" : audio.getAbsolutePath();
		TLRPC.Document document = new TLRPC.TL_document();
		// The id is the negated absolute hash of the file name, so the same file maps to the same
		// id.
		document.id = -Math.abs((audio == null ? "speech-pending" : audio.getName()).hashCode());
		document.file_reference = new byte[0];
		document.mime_type = audio != null && audio.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/ogg";
		document.size = audio == null ? 0 : audio.length();
		TLRPC.DocumentAttribute voice = new TLRPC.TL_documentAttributeAudio();
		voice.voice = true;
		// The duration is rounded up, with a floor of one second. So 2.1 gives 3 and 0.2 gives 1.
		voice.duration = Math.max(1, (int) Math.ceil(duration));
		document.attributes.add(voice);
		TLRPC.MessageMedia media = new TLRPC.TL_messageMediaDocument();
		media.document = document;
		media.flags = 1;
		message.media = media;
		MessageObject playable = new MessageObject(source.currentAccount, message, false, false);
		playable.mediaExists = audio != null;
		playable.attachPathExists = audio != null;
		playable.customName = source.customName;
		return playable;
	}
	private static void play(MessageObject source, File audio, double duration) {
		MessageObject message = voice(source, audio, duration);
		MediaController.getInstance().setVoiceMessagesPlaylist(new ArrayList<>(Collections.singletonList(message)), false);
		MediaController.getInstance().playMessage(message);
		// Each playback is followed by a cache prune on the speech queue.
		queue.postRunnable(SpeechController::pruneAudioCache);
	}
	/**
	 * Partial downloads older than one day are deleted. Finished files are kept newest first
	 * within 128 MiB in total and 7 days of age, and the file now playing is never deleted.
	 */
	static void pruneAudioCache() {
		File[] partials = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE).listFiles((dir, name) -> name.matches("speech-(?:[a-f0-9]{32}|direct-[a-f0-9]{64})(?:\\.(?:ogg|mp3))?\\.[a-f0-9]{32}\\.(?:part|chunk)"));
		if (partials != null) for (File file : partials) if (file.lastModified() < System.currentTimeMillis() - 86400000) file.delete();
		File[] files = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE).listFiles((dir, name) -> name.matches("speech-(?:[a-f0-9]{32}\\.ogg|direct-[a-f0-9]{64}\\.mp3)"));
		if (files == null) return;
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		MessageObject record = MediaController.getInstance().getPlayingMessageObject();
		String active = record != null && record.messageOwner != null ? record.messageOwner.attachPath : null;
		long oldest = System.currentTimeMillis() - 604800000;
		long total = 0;
		// The running total also counts deleted files, so every file after the first overflow is
		// removed. For 100, 40 and 10 MiB files, the 40 and 10 MiB ones are deleted.
		for (File file : files) {
			total += file.length();
			if ((total > 134217728 || file.lastModified() < oldest) && !file.getAbsolutePath().equals(active)) file.delete();
		}
	}
	public static void showError(BaseFragment fragment, String error) {
		// Any code not listed here, such as "unavailable" or "account_changed", shows the generic
		// unavailable message.
		int text = "rate_limited".equals(error) ? R.string.DirectLanguageRateLimited : "language_unknown".equals(error) ? R.string.DirectLanguageUnknown : "premium_plus_required".equals(error) ? R.string.SpeechPremiumPlusRequired : "premium_required".equals(error) ? R.string.SpeechPremiumRequired : "busy".equals(error) ? R.string.SpeechBusy : R.string.SpeechUnavailable;
		if (fragment.getParentActivity() != null) BulletinFactory.of(fragment).createErrorBulletin(LocaleController.getString(text)).show();
	}
	public interface Callback {
		/**
		 * An error of null means success. Session-based calls then pass the result as the first
		 * argument.
		 */
		void done(JSONObject session,String error);
	}
	/**
	 * Carries a service error code through IOException paths until requestFor turns it into the
	 * callback's error.
	 */
	static final class SpeechError extends IOException {
		final String code;
		SpeechError(String code) {
			this.code = code;
		}
	}
}
