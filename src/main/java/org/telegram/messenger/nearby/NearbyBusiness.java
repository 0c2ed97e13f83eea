/*
 * Decides which nearby-feature limits apply by checking signed certificates, and exchanges
 * subscription data with the account's server. verify decodes a certificate payload, checks
 * audience, subject node, time window, an RSA signature and the owner key's fingerprint, and
 * returns cached or new Limits, or the shared FREE value on any failure. The selected business
 * account and its owner id live in NearbySettings preferences, and certificate, own and attach
 * read the certificate from that account's stored subscription, with time from
 * NearbySubscriptionStore. request signs a binding of the user id to the local identity key, sends
 * a JSON call and stores successful answers, while refreshIfNeeded schedules periodic status calls
 * per account slot.
 */
package org.telegram.messenger.nearby;

import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ClientCampaigns;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public abstract class NearbyBusiness {
	/**
	 * until is the certificate's exp value, in the same seconds as now(account); account and
	 * features are set after construction from the payload.
	 */
	public static final class Limits {
		public String account = "";
		public int features;
		public final int messages;
		public final int streamMinutes;
		public final int repeatSeconds;

		public final long until;

		public Limits(int messages, int streamMinutes, int repeatSeconds, long until) {
			this.messages = messages;
			this.streamMinutes = streamMinutes;
			this.repeatSeconds = repeatSeconds;
			this.until = until;
		}
	}

	private static final class Request extends TLObject {
		TLRPC.TL_dataJSON params;
		String method;

		/**
		 * Writes a fixed constructor id, then the method name, then the JSON params, so both
		 * fields must be set before sending.
		 */
		@Override
		public void serializeToStream(OutputSerializedData stream) {
			stream.writeInt32(0xaa2769ed);
			stream.writeString(method);
			params.serializeToStream(stream);
		}

		@Override
		public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
			return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, exception);
		}
	}

	public interface Callback {
		void done(JSONObject response, String error);
	}

	/**
	 * FREE is compared by identity throughout, as in verify(...) != FREE, so every failure path
	 * must return this instance and not an equal copy.
	 */
	public static final Limits FREE = new Limits(3, 40, 3600, 0);
	/**
	 * Access-ordered, so a get counts as use; once a put makes the map hold 257 entries, the least
	 * recently used one is dropped.
	 */
	private static final Map<String, Limits> cache = new LinkedHashMap<>(16, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Limits> eldest) {
			return size() > 256;
		}
	};
	/**
	 * Indexed by account slot 0 to 49, matching the loop in refreshIfNeeded.
	 */
	private static final long[] nextRefresh = new long[50];
	private static final long[] refreshOwner = new long[50];
	private static final boolean[] refreshing = new boolean[50];

	public static Limits verify(JSONObject certificate, String node, long now) {
		return verify(certificate, node, now, "tg.nearby.business.v1");
	}

	static Limits verify(JSONObject certificate, String node, long now, String audience) {
		try {
			// A now of zero or below, or Long.MAX_VALUE, which now(account) returns when time is
			// unknown, cannot support the time checks.
			if (certificate == null || now <= 0 || now == Long.MAX_VALUE) return FREE;
			var payloadText = certificate.getString("payload");
			var signatureText = certificate.getString("signature");
			if (payloadText.length() > 4096 || signatureText.length() > 768) return FREE;
			// The key includes audience and node, so the same certificate checked for another node
			// or audience is verified on its own.
			var key = audience + ":" + node + ":" + payloadText + ":" + signatureText;
			Limits cached;
			synchronized (cache) {
				cached = cache.get(key);
			}
			// A cached hit is returned only after the payload passes the audience, subject and
			// time checks again, because an entry cached earlier may have expired since.
			var payload = new JSONObject(new String(Base64.decode(payloadText, Base64.NO_WRAP), "UTF-8"));
			var issuedAt = payload.getLong("iat");
			var until = payload.getLong("exp");
			// iat may run at most 120 seconds ahead of now; without offline_version 3 the lifetime
			// is capped, so iat 1000 and exp 3000000 give 2999000, over 2678400, and yield FREE.
			if (!audience.equals(payload.optString("aud")) || !node.equals(payload.optString("sub")) || issuedAt > now + 120 || until <= now || until <= issuedAt || until > 4102444800L || payload.optInt("offline_version") != 3 && until - issuedAt > 2678400)
				return FREE;
			if (cached != null) return cached;
			var officialKeyText = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwx0LRWccyTRMT/BeUemXfnouw/TU1hbxSg9xHq6ATHlJXvoj6Sb5mfDrnTIqPMNcLbLX9k1JVgOzeOycDfotORLXak4SrhyHhfT0E/kZxi6TqjxUf/QCxWE9SvIXOuX2p/hAIl4qPJcvyRJfuoRdHuWyZbVcm8Q9IcCavyLYaj+HinazFzUn27r8pnnlkB3wP5o+vs+hnGcQqe+Br6T3voHMKrqui+Lx5Y1grQXPIzcVoIUAAuqsLBuJVgwrL4zNSCIagIAEwmgF/A0dEy4rFYeIa3XCnKW+1E10n/t6ueKJx9eerg19ndOm8Olgf3rZYb7QibCh5+7GQreB6ZPjoQIDAQAB";
			var officialKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(officialKeyText, Base64.NO_WRAP)));
			var verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(officialKey);
			verifier.update(Base64.decode(payloadText, Base64.NO_WRAP));
			// The signature covers the decoded payload bytes, not the base64 text.
			if (!verifier.verify(Base64.decode(signatureText, Base64.NO_WRAP))) return FREE;
			var owner = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(payload.getString("key"), Base64.NO_WRAP)));
			// Binds the certificate to the node: the EC key inside the payload must fingerprint to
			// exactly node.
			if (!MeshMessage.fingerprint(owner).equals(node)) return FREE;
			var json = payload.getJSONObject("limits");
			var messages = json.getInt("messages");
			var streamMinutes = json.getInt("stream_minutes");
			var repeatSeconds = json.getInt("repeat_seconds");
			// Out-of-range limits give FREE rather than being clamped; FREE's messages and stream
			// minutes sit at the lower bounds and its repeat seconds at the upper one.
			if (messages < 3 || messages > 300 || streamMinutes < 40 || streamMinutes > 1440 || repeatSeconds < 60 || repeatSeconds > 3600)
				return FREE;
			var limits = new Limits(messages, streamMinutes, repeatSeconds, until);
			limits.account = payload.optString("account");
			limits.features = payload.optInt("features");
			// Feature level 2 or above also needs a 32-character lowercase hex account and,
			// without offline_version 3, a lifetime of at most 259200 seconds.
			if (limits.features >= 2 && (!limits.account.matches("[a-f0-9]{32}") || payload.optInt("offline_version") != 3 && until - issuedAt > 259200))
				return FREE;
			synchronized (cache) {
				cache.put(key, limits);
			}
			return limits;
		} catch (Exception ignored) {
		}
		return FREE;
	}

	public static JSONObject certificate() {
		try {
			var account = NearbySettings.preferences().getInt("business_account", -1);
			// Returns null unless the selected account is supported, activated and logged into the
			// same user id stored when it was selected.
			if (account < 0 || !TgCheckout.supports(account) || !UserConfig.getInstance(account).isClientActivated() || NearbySettings.preferences().getLong("business_owner", 0) != UserConfig.getInstance(account).getClientUserId())
				return null;
			return subscription(account).optJSONObject("certificate");
		} catch (Exception ignored) {
			return null;
		}
	}

	private static volatile String localFingerprint;

	/**
	 * Cached in the volatile field after the first success; a failure is not cached, so the next
	 * call tries again.
	 */
	private static String localFingerprint() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
		var fingerprint = localFingerprint;
		if (fingerprint == null) {
			fingerprint = MeshMessage.fingerprint(MeshStorage.identity().getPublic());
			localFingerprint = fingerprint;
		}
		return fingerprint;
	}

	static String node() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
		return localFingerprint();
	}

	public static Limits own() {
		try {
			// Uses the selected account's time, which is Long.MAX_VALUE when none is selected,
			// making verify return FREE.
			return own(localFingerprint(), ownTime());
		} catch (Exception ignored) {
			return FREE;
		}
	}

	static Limits own(String fingerprint, long now) {
		var certificate = certificate();
		if (certificate == null) return FREE;
		return verify(certificate, fingerprint, now);
	}

	public static void attach(JSONObject introduction, String node) throws JSONException {
		var certificate = certificate();
		// verify of a null certificate returns FREE, so a missing or failing certificate is never
		// attached.
		if (verify(certificate, node, ownTime()) != FREE) introduction.put("business", certificate);
	}

	public static void refreshIfNeeded() {
		var now = SystemClock.elapsedRealtime();
		for (int account = 0; account < 50; account++) {
			if (!UserConfig.getInstance(account).isClientActivated() || !TgCheckout.supports(account)) continue;
			var owner = UserConfig.getInstance(account).getClientUserId();
			// The slot now holds another user, so its schedule is cleared and a refresh may run at
			// once.
			if (owner != refreshOwner[account]) {
				refreshOwner[account] = owner;
				nextRefresh[account] = 0;
			}
			if (refreshing[account] || now < nextRefresh[account] || ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected)
				continue;
			// Marked busy before sending, with a provisional next time one minute ahead; request
			// always calls back, at the latest through its timeout, so the flag gets cleared.
			refreshing[account] = true;
			nextRefresh[account] = now + 60_000;
			int refreshAccount = account;
			request(account, "status", new JSONObject(), (response, error) -> {
				refreshing[refreshAccount] = false;
				// Success waits six hours, cut to the time until the nearest future premium or
				// business expiry but never below a minute: expiry 300 s ahead gives 300000 ms, 10
				// s ahead gives 60000 ms; errors retry after a minute.
				var delay = error == null ? 6 * 60 * 60_000L : 60_000L;
				if (error == null) {
					var currentTime = now(refreshAccount);
					for (var business : new boolean[] {false, true}) {
						var expires = until(refreshAccount, business);
						if (expires <= currentTime) continue;
						delay = Math.min(delay, Math.max(60_000L, (expires - currentTime) * 1000));
					}
				}
				nextRefresh[refreshAccount] = SystemClock.elapsedRealtime() + delay;
			});
		}
	}

	public static void select(int account) {
		if (!UserConfig.getInstance(account).isClientActivated() || !TgCheckout.supports(account)) return;
		// Removes business_certificate so nothing stored for the previous selection remains.
		NearbySettings.preferences().edit().putInt("business_account", account).putLong("business_owner", UserConfig.getInstance(account).getClientUserId()).remove("business_certificate").apply();
	}

	public static boolean advanced() {
		var value = own();
		// False while time is unknown, since until cannot exceed Long.MAX_VALUE.
		return value.until > ownTime() && value.features >= 2;
	}

	public static JSONObject subscription(int account) {
		return NearbySubscriptionStore.state(account);
	}

	public static long now(int account) {
		var now = NearbySubscriptionStore.now(account);
		// The store returns milliseconds, converted here to seconds; Long.MAX_VALUE passes through
		// unchanged to mean unknown time.
		return now == Long.MAX_VALUE ? Long.MAX_VALUE : now / 1000;
	}

	private static long ownTime() {
		var account = NearbySettings.preferences().getInt("business_account", -1);
		return account < 0 ? Long.MAX_VALUE : now(account);
	}

	public static long ownTimeMillis() {
		var account = NearbySettings.preferences().getInt("business_account", -1);
		return account < 0 ? Long.MAX_VALUE : NearbySubscriptionStore.now(account);
	}

	public static long remainingMillis() {
		var limits = own();
		var time = ownTimeMillis();
		// until is in seconds and is scaled to milliseconds: until 2000 at time 1500000 leaves
		// 500000 ms.
		return limits == FREE || time == Long.MAX_VALUE ? 0 : Math.max(0, limits.until * 1000 - time);
	}

	public static long until(int account, boolean business) {
		// Returns 0 when no subscription object is stored; business reads until, otherwise
		// premium_until.
		return subscription(account).optJSONObject("subscription") == null ? 0 : subscription(account).optJSONObject("subscription").optLong(business ? "until" : "premium_until");
	}

	public static String statusText(int account, boolean business) {
		var until = account < 0 ? 0 : until(account, business);
		// A known expiry with unknown time asks the user to verify the time rather than showing
		// active or inactive.
		if (until > 0 && now(account) == Long.MAX_VALUE)
			return LocaleController.getString(R.string.TgSubscriptionVerifyTime);
		return until > now(account) ? LocaleController.formatString(R.string.TgSubscriptionActiveUntil, LocaleController.getInstance().getFormatterYearMax().format(new Date(until * 1000))) : LocaleController.getString(R.string.TgSubscriptionInactive);
	}

	public static boolean business(int account) {
		// Supported servers use the business expiry; other servers fall back to the account's
		// premium flag.
		return UserConfig.getInstance(account).isClientActivated() && (TgCheckout.supports(account) ? until(account, true) > now(account) : UserConfig.getInstance(account).isPremium());
	}

	public static boolean premium(int account) {
		var user = UserConfig.getInstance(account);
		return user.isClientActivated() && user.isPremium();
	}

	public static boolean premiumNotExpired(int account) {
		var subscription = subscription(account).optJSONObject("subscription");
		return subscription != null && subscription.optLong("premium_until") > now(account);
	}

	public static boolean premiumNearby() {
		try {
			var node = localFingerprint();
			for (int account = 0; account < 50; account++) {
				// Premium certificates use their own audience and are checked against each
				// account's own time; one verifying account is enough.
				if (UserConfig.getInstance(account).isClientActivated() && TgCheckout.supports(account) && verify(subscription(account).optJSONObject("premium_certificate"), node, now(account), "tg.nearby.premium.v1") != FREE)
					return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	public static void request(int account, String method, JSONObject params, Callback callback) {
		var owner = UserConfig.getInstance(account).getClientUserId();
		// done lets the callback fire at most once: whichever of timeout or report sets it first
		// wins, and report also cancels the pending timeout.
		var done = new AtomicBoolean();
		var requestId = new AtomicInteger();
		var timeout = (Runnable) () -> {
			if (!done.compareAndSet(false, true)) return;
			var id = requestId.get();
			// requestId stays 0 until sendRequest returns, so a timeout firing earlier has nothing
			// to cancel.
			if (id != 0) ConnectionsManager.getInstance(account).cancelRequest(id, true);
			callback.done(null, "Сервер не ответил. Повторите запрос при подключении к Интернету.");
		};
		var report = (Callback) (value, error) -> {
			if (!done.compareAndSet(false, true)) return;
			AndroidUtilities.cancelRunOnUIThread(timeout);
			callback.done(value, error);
		};
		// The 25_000 ms timeout is armed before the work is queued, so even a failure inside the
		// queued task is bounded.
		AndroidUtilities.runOnUIThread(timeout, 25_000);
		Utilities.globalQueue.postRunnable(() -> {
			try {
				// Needs an activated account that is not on the official server; otherwise a fixed
				// error text is reported.
				if (!UserConfig.getInstance(account).isClientActivated() || OwpengramServers.serverIsOfficialTelegram(account))
					AndroidUtilities.runOnUIThread(() -> report.done(null, "Нужен аккаунт сервера tg с поддержкой бизнеса"));
				else {
					var pair = MeshStorage.identity();
					var key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
					var proof = Signature.getInstance("SHA256withECDSA");
					proof.initSign(pair.getPrivate());
					// The proof signs the bind label, the current user id and the encoded public
					// key, separated by newlines, with the identity private key.
					proof.update(("tg.nearby.bind.v1\n" + UserConfig.getInstance(account).getClientUserId() + "\n" + key).getBytes("UTF-8"));
					var nonce = new byte[24];
					new SecureRandom().nextBytes(nonce);
					var timeNonce = MeshMessage.hex(nonce);
					// These fields are added to the caller's params object; time_nonce and
					// startedAt later go to NearbySubscriptionStore.accept with the answer.
					params.put("key", key).put("proof", Base64.encodeToString(proof.sign(), Base64.NO_WRAP)).put("offline_version", 3).put("time_nonce", timeNonce);
					var startedAt = SystemClock.elapsedRealtime();
					var call = new Request();
					call.method = "tg.nearby." + method;
					call.params = new TLRPC.TL_dataJSON();
					call.params.data = params.toString();
					requestId.set(ConnectionsManager.getInstance(account).sendRequest(call, (value, error) -> AndroidUtilities.runOnUIThread(() -> {
						try {
							// A reply that arrives after the timeout or another report is dropped.
							if (done.get()) return;
							// Compares the user captured at the start, so an answer for a user who
							// has since left this slot is not stored.
							if (owner != UserConfig.getInstance(account).getClientUserId())
								report.done(null, "Аккаунт изменился");
							else if (error != null)
								report.done(null, error.text);
							else {
								var response = new JSONObject(((TLRPC.TL_dataJSON) value).data);
								if (response.has("error"))
									report.done(response, response.getString("error"));
								else {
									// catalog answers are passed back unchanged without touching
									// stored subscription state.
									if (!method.equals("catalog")) {
										var wasPremium = UserConfig.getInstance(account).isPremium();
										// The object returned by the store replaces the raw answer
										// for the rest of the handling and for the callback; the
										// premium flag is read before and after so notifications
										// fire only on a change.
										response = NearbySubscriptionStore.accept(account, response, timeNonce, startedAt);
										var isPremium = UserConfig.getInstance(account).isPremium();
										if (wasPremium != isPremium) {
											AccountInstance.getInstance(account).getMessagesController().updatePremium(isPremium);
											NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.currentUserPremiumStatusChanged);
											NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.premiumStatusChangedGlobal);
										}
										var certificate = response.optJSONObject("certificate");
										ClientCampaigns.subscriptionsChanged();
										var selected = NearbySettings.preferences().getInt("business_account", -1);
										// This account becomes the selected one if it already is,
										// if own limits are currently FREE, or if it brought a
										// certificate while none is selected.
										if (selected == account || own() == FREE || certificate != null && selected < 0)
											NearbySettings.preferences().edit().remove("business_certificate").putInt("business_account", account).putLong("business_owner", owner).apply();
										var session = NearbySession.existing();
										if (session != null) {
											session.mesh.settingsChanged();
											session.contactsLinked();
										}
										if (method.equals("status")) NearbyGreetingUsage.refreshIfNeeded();
									}
									report.done(response, null);
								}
							}
						} catch (Exception e) {
							report.done(null, "Не удалось прочитать подписку");
						}
					})));
				}
			} catch (Exception e) {
				AndroidUtilities.runOnUIThread(() -> report.done(null, "Не удалось запросить подписку"));
			}
		});
	}
}
