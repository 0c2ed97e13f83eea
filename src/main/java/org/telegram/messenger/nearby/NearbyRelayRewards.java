/*
 * Turns chat messages that reached this device through a nearby relay into signed delivery
 * receipts, and on the relay side verifies those receipts and stores reward claims. publicMessage
 * and privateMessage record candidate rows. tick, run on the worker handler, confirms the sender
 * stayed unreachable directly, builds a receipt and sends it to the relay, which verifies it in
 * receive and answers with an ack. The tables live in the database that accounts owns. The
 * identity-request throttle, the earner set and the scheduled flag are shared between the
 * handlers, and close stops further work.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most entry points check closed and enabled first, so after close they do nothing, except that
 * peer still updates the earner set.
 */
final class NearbyRelayRewards implements AutoCloseable {

	/**
	 * Callbacks into the transport, used to check direct and relay reachability, probe a sender
	 * directly, test whether media has arrived, and send frames.
	 */
	interface Routes {
		boolean discoveryRunning();

		boolean liveRelay(String peer);

		boolean direct(String peer);

		boolean canProbe(String peer);

		void probe(String peer);

		boolean mediaReady(String hash, long size);

		void send(String peer, JSONObject frame);
	}

	private final Handler worker;
	private final Supplier<KeyPair> keys;
	private final Routes routes;
	private final boolean enabled;
	private final NearbyRewardAccounts accounts;
	/**
	 * Holds the elapsedRealtime of the last identity request per peer, so requestIdentity sends at
	 * most one per 60 s. refresh drops entries older than 120 s, and the accounts callback clears
	 * the map.
	 */
	private final Map<String, Long> identityRequests = new HashMap<>();
	/**
	 * Relays that peer reported as earners. candidate only records messages whose relay is in this
	 * set, and refresh removes relays that are no longer live.
	 */
	private final Set<String> earners = new HashSet<>();
	private boolean closed;
	/**
	 * True while tickTask is posted. It lets schedule(0) replace a pending delayed run, while a
	 * positive delay leaves a pending run untouched.
	 */
	private boolean scheduled;
	/**
	 * Wall time of the last certificate prune. Because it starts at 0, the first tick prunes.
	 */
	private long certificatePrunedAt;

	NearbyRelayRewards(Context context, Handler worker, Supplier<KeyPair> keys, Routes routes, boolean enabled) {
		this(context, worker, keys, routes, enabled, null);
	}

	NearbyRelayRewards(Context context, Handler worker, Supplier<KeyPair> keys, Routes routes, boolean enabled, NearbyRewardAccounts accounts) {
		this.worker = worker;
		this.keys = keys;
		this.routes = routes;
		this.enabled = enabled;
		// The default accounts object is given a callback that clears the identity throttle and
		// asks for an immediate tick, so new account state triggers fresh identity requests at
		// once.
		this.accounts = accounts == null
				? new NearbyRewardAccounts(context, worker, keys, () -> { identityRequests.clear(); schedule(0); }, enabled)
				: accounts;
	}

	void refresh() {
		if (!enabled || closed) {
			return;
		}
		earners.removeIf(peer -> !routes.liveRelay(peer));
		accounts.refresh(false);
		// For example, a request stamped at 1_000 is dropped when now is 125_000, since 124_000
		// exceeds 120_000.
		identityRequests.values().removeIf(time -> SystemClock.elapsedRealtime() - time > 120_000);
		if (routes.discoveryRunning()) {
			schedule(0);
		}
	}

	void peer(String peer, int hops, boolean earner) {
		if (enabled && !closed) {
			var values = new ContentValues();
			values.put("retry", System.currentTimeMillis());
			// tick parks a receipt at Long.MAX_VALUE when its relay is not live. Reporting the
			// peer again resets retry to now, so the next tick resends the parked receipts.
			accounts.getWritableDatabase().update("receipts", values, "relay=? AND retry=?", new String[]{peer, "9223372036854775807"});
		}
		if (earner) {
			earners.add(peer);
		} else {
			earners.remove(peer);
		}
		// An identity is requested only for peers reached over at least one hop, and only once
		// this device holds its own certificate.
		if (hops >= 1 && enabled && !closed && accounts.own(false) != null) {
			requestIdentity(peer);
			schedule(0);
		}
	}

	boolean earning() {
		return enabled && !closed && accounts.own(true) != null;
	}

	private void requestIdentity(String peer) {
		var now = SystemClock.elapsedRealtime();
		// The default of -3_600_000 makes the first request pass. Later ones wait out the window:
		// last at 10_000 and now 50_000 gives 40_000 < 60_000, so nothing is sent.
		if (now - identityRequests.getOrDefault(peer, -3_600_000L) < 60_000) return;
		identityRequests.put(peer, now);
		try {
			// The timestamp is stored before sending, so a failed send is retried only after the
			// 60 s window.
			routes.send(peer, new JSONObject().put("kind", "relay_identity_request"));
		} catch (Exception ignored) {}
	}

	/**
	 * Returns false only for frames without the relay_ prefix, leaving them to the caller. Relay
	 * frames are consumed even when disabled. A malformed frame or a failed check throws.
	 */
	boolean receive(String peer, JSONObject frame) throws GeneralSecurityException, JSONException {
		var kind = frame.optString("kind");
		if (!kind.startsWith("relay_")) return false;
		if (!enabled || closed || keys.get() == null) return true;
		if ("relay_certificate_request".equals(kind)) {
			var certificate = accounts.certificate(frame.optString("hash"));
			if (certificate != null) routes.send(peer, new JSONObject().put("kind", "relay_certificate")
					.put("certificate", certificate).put("message_id", frame.optString("message_id")));
			return true;
		}
		if ("relay_certificate".equals(kind)) {
			var certificate = frame.getJSONObject("certificate");
			// The payload is decoded with a limit of 2_048 and read only for its exp, which is in
			// seconds.
			var payload = new JSONObject(new String(NearbyRewardProof.decode(certificate.getString("payload"), 2_048), StandardCharsets.UTF_8));
			// The check time is clamped to one millisecond before expiry, so a certificate that
			// has since expired still verifies. With exp 1_000 s it is checked at 999_999 ms at
			// the latest.
			accounts.verify(certificate, Math.min(System.currentTimeMillis(), payload.getLong("exp") * 1_000 - 1));
			accounts.remember(certificate);
			// relay_receipt_ready tells the recipient that a certificate it was missing has
			// arrived, so the receipt with that message_id can be resent.
			if (!frame.optString("message_id").isEmpty()) routes.send(peer, new JSONObject().put("kind", "relay_receipt_ready")
					.put("message_id", frame.getString("message_id")));
			schedule(0);
			return true;
		}
		if ("relay_receipt_ready".equals(kind)) {
			var values = new ContentValues();
			values.put("retry", System.currentTimeMillis());
			// Setting retry to now makes the matching receipt due, and schedule(0) sends it on the
			// next tick.
			accounts.getWritableDatabase().update("receipts", values, "id=? AND relay=?", new String[]{frame.optString("message_id"), peer});
			schedule(0);
			return true;
		}
		if ("relay_identity_request".equals(kind)) {
			var own = accounts.own(false);
			if (own != null) {
				accounts.remember(own);
				routes.send(peer, new JSONObject().put("kind", "relay_identity").put("certificate", own));
			}
			return true;
		}
		if ("relay_identity".equals(kind)) {
			var certificate = frame.getJSONObject("certificate");
			var facts = accounts.verify(certificate, System.currentTimeMillis());
			// The sending peer id must be 16 characters and a prefix of the certificate key hash.
			// This binds the certificate to the link it came over.
			if (!facts.getString("key_sha256").startsWith(peer) || peer.length() != 16) throw new GeneralSecurityException("peer binding");
			accounts.remember(certificate);
			var values = new ContentValues();
			values.put("peer", peer);
			values.put("certificate", certificate.toString());
			values.put("expires", facts.getLong("exp") * 1_000);
			// Replacing keeps one row per peer. expires is stored in milliseconds, the unit
			// peerCertificate compares with.
			accounts.getWritableDatabase().insertWithOnConflict("peer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			schedule(0);
			return true;
		}
		if ("relay_receipt_ack".equals(kind)) {
			// The ack removes the stored receipt, which stops tick from resending it every 15 s.
			accounts.getWritableDatabase().delete("receipts", "id=? AND relay=?", new String[]{frame.optString("message_id"), peer});
			return true;
		}
		// Any other relay_ kind is consumed silently.
		if (!"relay_receipt".equals(kind)) return true;
		var receipt = frame.getJSONObject("receipt");
		// The size limit is checked before any database lookup or signature work.
		if (receipt.toString().length() > 2_000) throw new GeneralSecurityException("receipt size");
		// If any certificate is unknown, it is requested with the message_id and processing stops.
		// The reply leads to relay_certificate, then relay_receipt_ready, then a resend by the
		// recipient.
		for (var fact : new String[]{"sender", "relay", "recipient"}) {
			var hash = receipt.getString(fact);
			if (accounts.certificate(hash) == null) {
				routes.send(peer, new JSONObject().put("kind", "relay_certificate_request")
						.put("hash", hash).put("message_id", receipt.getString("message_id")));
				return true;
			}
		}
		var expanded = accounts.hydrate(receipt);
		var delivered = expanded.getLong("delivered");
		// delivered must be positive and at most 120 s ahead of local time, which allows for clock
		// skew between devices.
		if (delivered <= 0 || delivered > System.currentTimeMillis() + 120_000) throw new GeneralSecurityException("receipt time");
		var sender = accounts.verify(expanded.getJSONObject("sender"), delivered);
		var relay = accounts.verify(expanded.getJSONObject("relay"), delivered);
		var recipient = accounts.verify(expanded.getJSONObject("recipient"), delivered);
		var local = NearbyRewardProof.hash(keys.get().getPublic().getEncoded());
		// Rejects unless the relay certificate is this device's key, the recipient matches the
		// sending peer, the sender is neither this device nor the recipient, the sender signed the
		// message id and the recipient signed the receipt bytes.
		if (!relay.getString("key_sha256").equals(local)
				|| !recipient.getString("key_sha256").startsWith(peer)
				|| sender.getString("key_sha256").equals(local)
				|| sender.getString("key_sha256").equals(recipient.getString("key_sha256"))
				|| !NearbyRewardProof.verifyOrigin(NearbyRewardProof.key(sender), expanded.getString("message_id"), expanded.getString("origin_signature"))
				|| !NearbyRewardProof.verify(NearbyRewardProof.key(recipient), NearbyRewardProof.receiptBytes(expanded), expanded.getString("signature")))
			throw new GeneralSecurityException("receipt proof");
		var owner = NearbyRewardAccounts.owner(expanded.getJSONObject("relay"), accounts.getReadableDatabase());
		// Without an owner no claim is stored and no ack is sent, so the recipient keeps
		// resending.
		if (owner <= 0) return true;
		var claim = new JSONObject().put("receipt", receipt)
				.put("proof", NearbyRewardProof.sign(keys.get(), NearbyRewardProof.claimBytes(expanded)));
		var values = new ContentValues();
		values.put("id", expanded.getString("message_id"));
		values.put("owner", owner);
		values.put("issuer", relay.getString("iss"));
		values.put("claim", claim.toString());
		accounts.certificateColumns(values, receipt);
		values.put("expires", Long.MAX_VALUE);
		// On a constraint conflict the existing claim row is kept.
		accounts.getWritableDatabase().insertWithOnConflict("claims", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		accounts.schedule(0);
		// The ack is sent even when the claim already existed, so the recipient deletes its copy.
		routes.send(peer, new JSONObject().put("kind", "relay_receipt_ack")
				.put("message_id", expanded.getString("message_id")));
		return true;
	}

	private JSONObject peerCertificate(String peer, long now) throws JSONException {
		// Only unexpired certificates match. Otherwise a throttled identity request goes out and
		// null makes tick retry later.
		try (var cursor = accounts.getReadableDatabase().rawQuery("SELECT certificate FROM peer WHERE peer=? AND expires>?", new String[]{peer, now + ""})) {
			if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
		}
		requestIdentity(peer);
		return null;
	}

	void publicMessage(MeshMessage message, JSONObject body, String relay) {
		if (!rewardable(body)) return;
		candidate(message.id, message.sender, relay, NearbyRewardProof.encode(message.originSignature()), body, message.expires);
	}

	void attachPrivateOrigin(JSONObject message) {
		// Outgoing direct messages carry this device's origin proof, and any failure leaves the
		// message without one.
		if (!enabled || closed || keys.get() == null || !"dm".equals(message.optString("kind"))) return;
		try {
			var certificate = accounts.own(false);
			if (certificate != null) message.put("relay_reward", NearbyRewardProof.privateOrigin(keys.get(), message,
					new JSONObject().put("hash", accounts.remember(certificate))));
		} catch (Exception ignored) {}
	}

	void privateMessage(String sender, JSONObject message, String relay) {
		try {
			var proof = message.optJSONObject("relay_reward");
			if (proof == null) return;
			var senderCertificate = accounts.certificate(proof.getJSONObject("sender").getString("hash"));
			var customData = "tg.nearby.private.original.v1\n" + sender + "\n" + message.getString("id");
			// The claimed message_id must equal the hash of the fixed prefix, the sender and the
			// message id. Otherwise the proof belongs to another message and is ignored.
			if (!NearbyRewardProof.hash(customData.getBytes(StandardCharsets.UTF_8)).equals(proof.getString("message_id"))) return;
			// An unknown sender still yields a candidate. tick then waits in peerCertificate until
			// the identity requested here arrives.
			if (senderCertificate == null) {
				requestIdentity(sender);
				var body = message.optJSONObject("content");
				if (body == null) {
					body = new JSONObject().put("kind", "text");
				}
				candidate(proof.getString("message_id"), sender, relay, proof.getString("signature"), body, message.getLong("expires"));
				return;
			}
			var facts = accounts.verify(senderCertificate, System.currentTimeMillis());
			// The certificate must belong to the sender that delivered the message.
			if (!facts.getString("key_sha256").startsWith(sender)) return;
			var custom = ("tg.nearby.private.original.v1\n" + sender + "\n" + message.getString("id")).getBytes(StandardCharsets.UTF_8);
			if (!NearbyRewardProof.hash(custom).equals(proof.getString("message_id"))
					|| !NearbyRewardProof.verify(NearbyRewardProof.key(facts), custom, proof.getString("signature")))
				return;
			var values = new ContentValues();
			values.put("peer", sender);
			values.put("certificate", senderCertificate.toString());
			values.put("expires", facts.getLong("exp") * 1_000);
			// Storing the certificate as the sender's peer row lets tick's peerCertificate find it
			// without another request.
			accounts.getWritableDatabase().insertWithOnConflict("peer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			var body = message.optJSONObject("content");
			if (body == null) {
				body = new JSONObject().put("kind", "text");
			}
			candidate(proof.getString("message_id"), sender, relay, proof.getString("signature"), body, message.getLong("expires"));
		} catch (Exception ignored) {}
	}

	static boolean rewardable(JSONObject content) {
		return Arrays.asList("text", "media", "poll", "todo", "contact", "geo").contains(content.optString("kind"));
	}

	private void candidate(String id, String sender, String relay, String senderOrigin, JSONObject content, long expires) {
		// A candidate needs a relay distinct from the sender and flagged as an earner and live, a
		// sender not reachable directly, and an own certificate.
		if (!rewardable(content) || !enabled || closed || relay == null || relay.equals(sender)
				|| accounts.own(false) == null || !earners.contains(relay) || routes.direct(sender) || !routes.liveRelay(relay)) return;
		try {
			var hash = MeshContent.media(content) ? content.optString("hash") : "";
			var size = hash.isEmpty() ? 0 : content.optLong("size");
			var optionalKind = hash.isEmpty() ? "text" : content.optString("type", "file");
			if ("image".equals(optionalKind)) {
				optionalKind = "photo";
			}
			// For example, type image maps to photo, an unknown type gif becomes file, and content
			// without a media hash becomes text.
			var kind = !hash.isEmpty() && Arrays.asList("photo", "voice", "video", "round", "sticker", "file").contains(optionalKind) ? optionalKind : hash.isEmpty() ? "text" : "file";
			var values = new ContentValues();
			values.put("id", id);
			values.put("sender", sender);
			values.put("relay", relay);
			values.put("origin", senderOrigin);
			values.put("kind", kind);
			values.put("media", hash);
			values.put("media_size", size);
			values.put("expires", expires);
			// On a conflict the existing candidate row is kept.
			accounts.getWritableDatabase().insertWithOnConflict("candidates", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			schedule(0);
		} catch (Exception ignored) {}
	}

	/**
	 * A delay of 0 cancels and reposts a pending run. A positive delay is dropped when a run is
	 * already pending.
	 */
	private void schedule(long delay) {
		if (closed || !enabled || !routes.discoveryRunning()) return;
		if (scheduled) {
			if (delay > 0) return;
			worker.removeCallbacks(tickTask);
		}
		scheduled = true;
		worker.postDelayed(tickTask, delay);
	}

	private final Runnable tickTask = () -> {
		// The flag is cleared before tick, so the schedule calls inside tick can post again.
		scheduled = false;
		tick();
	};

	private void tick() {
		if (closed || !enabled || !routes.discoveryRunning()) return;
		var now = System.currentTimeMillis();
		var monotonicNow = SystemClock.elapsedRealtime();
		var db = accounts.getWritableDatabase();
		// Expired candidates and receipts are purged on every tick.
		db.delete("candidates", "expires<=?", new String[]{now + ""});
		db.delete("receipts", "expires<=?", new String[]{now + ""});
		if (now - certificatePrunedAt >= 3_600_000) {
			accounts.pruneCertificates(now);
			certificatePrunedAt = now;
		}
		Cursor cursor = null;
		String due = null;
		try {
			// Each tick handles one candidate, lowest retry first with id as tiebreak. Each
			// handled branch reschedules at once, so due rows drain one per tick.
			cursor = db.rawQuery("SELECT id,sender,relay,origin,kind,media,media_size,first_wall,first_mono FROM candidates"
					+ " WHERE retry<=? ORDER BY retry,id LIMIT 1", new String[]{now + ""});
			if (cursor.moveToFirst()) {
				due = cursor.getString(0);
				var sender = cursor.getString(1);
				var relay = cursor.getString(2);
				var firstWall = cursor.getLong(7);
				var firstMono = cursor.getLong(8);
				// A sender that is directly reachable earns the relay nothing, so the candidate is
				// dropped.
				if (routes.direct(sender)) {
					db.delete("candidates", "id=?", new String[]{due});
					schedule(0);
					return;
				}
				var values = new ContentValues();
				// By default a candidate waits 5 s before its next try.
				values.put("retry", now + 5_000);
				if (routes.discoveryRunning() && routes.liveRelay(relay) && !routes.canProbe(sender)) {
					// The unreachability window restarts if it was never started, if the monotonic
					// clock went backwards, as after a reboot, or if it began over 120 s ago.
					if (firstWall == 0 || monotonicNow < firstMono || now - firstWall > 120_000) {
						values.put("first_wall", now);
						values.put("first_mono", monotonicNow);
						db.update("candidates", values, "id=?", new String[]{due});
						schedule(0);
					} else if (monotonicNow - firstMono < 5_000 || now - firstWall < 5_000) {
						db.update("candidates", values, "id=?", new String[]{due});
						schedule(0);
					} else {
						var senderCertificate = peerCertificate(sender, now);
						var relayCertificate = peerCertificate(relay, now);
						var recipientCertificate = accounts.own(false);
						// Media candidates also wait until the media with that hash and size is
						// ready.
						if (senderCertificate == null || relayCertificate == null || recipientCertificate == null
								|| !cursor.getString(5).isEmpty() && !routes.mediaReady(cursor.getString(5), cursor.getLong(6))) {
							db.update("candidates", values, "id=?", new String[]{due});
							schedule(0);
						} else {
							// The origin signature is checked again against the sender's stored
							// certificate. A failure throws GeneralSecurityException, which
							// deletes the candidate.
							var sealedOrigin = accounts.verify(senderCertificate, now);
							if (!sealedOrigin.getString("key_sha256").startsWith(sender)
									|| !NearbyRewardProof.verifyOrigin(NearbyRewardProof.key(sealedOrigin), due, cursor.getString(3)))
								throw new GeneralSecurityException("original");
							var receipt = new JSONObject()
									.put("message_id", due).put("kind", cursor.getString(4))
									.put("sender", senderCertificate).put("relay", relayCertificate)
									.put("recipient", recipientCertificate).put("origin_signature", cursor.getString(3))
									.put("first_probe", firstWall).put("last_probe", now).put("delivered", now)
									.put("direct_result", "unreachable");
							// The receipt is signed with this device's key, and the relay checks
							// it with the recipient certificate.
							receipt.put("signature", NearbyRewardProof.sign(keys.get(), NearbyRewardProof.receiptBytes(receipt)));
							var receiptValues = new ContentValues();
							receiptValues.put("id", due);
							receiptValues.put("relay", relay);
							var compact = accounts.compact(receipt);
							receiptValues.put("receipt", compact.toString());
							accounts.certificateColumns(receiptValues, compact);
							receiptValues.put("expires", Long.MAX_VALUE);
							// The transaction stores the receipt and removes the candidate
							// together, so neither step lands without the other.
							db.beginTransaction();
							try {
								db.insertWithOnConflict("receipts", null, receiptValues, SQLiteDatabase.CONFLICT_IGNORE);
								db.delete("candidates", "id=?", new String[]{due});
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
							schedule(0);
							return;
						}
					}
				} else {
					// A probe-able sender is probed, and the window is zeroed so unreachability
					// timing starts over.
					if (routes.canProbe(sender)) routes.probe(sender);
					values.put("first_wall", 0);
					values.put("first_mono", 0);
					db.update("candidates", values, "id=?", new String[]{due});
					schedule(0);
				}
				return;
			} else {
				due = null;
				try (var receipts = db.rawQuery("SELECT id,relay,receipt FROM receipts WHERE retry<=? ORDER BY retry,id LIMIT 1", new String[]{now + ""})) {
					if (receipts.moveToFirst()) {
						var values = new ContentValues();
						// Retry is set before sending, to 15 s on while the relay is live and to
						// Long.MAX_VALUE otherwise. A parked receipt waits for peer or
						// relay_receipt_ready.
						values.put("retry", routes.liveRelay(receipts.getString(1)) ? now + 15_000 : Long.MAX_VALUE);
						db.update("receipts", values, "id=? AND relay=?", new String[]{receipts.getString(0), receipts.getString(1)});
						routes.send(receipts.getString(1), new JSONObject().put("kind", "relay_receipt")
								.put("receipt", new JSONObject(receipts.getString(2))));
						schedule(0);
						return;
					}
				}
			}
		} catch (GeneralSecurityException e) {
			// A verification failure drops the candidate for good.
			if (due != null) db.delete("candidates", "id=?", new String[]{due});
			schedule(0);
			return;
		} catch (Exception e) {
			// Any other error backs the candidate off 15 s and delays the next tick by the same
			// amount.
			if (due != null) {
				var values = new ContentValues();
				values.put("retry", now + 15_000);
				db.update("candidates", values, "id=?", new String[]{due});
			}
			schedule(15_000);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Nothing is due yet: wake up when the earliest candidate or receipt becomes due.
		try (var next = db.rawQuery("SELECT MIN(retry) FROM (SELECT MIN(retry) AS retry FROM candidates"
				+ " UNION ALL SELECT MIN(retry) FROM receipts)", null)) {
			// Parked receipts at Long.MAX_VALUE do not wake the worker. The delay is at least 1 s,
			// so a retry due 300 ms from now is scheduled in 1_000 ms.
			if (next.moveToFirst() && !next.isNull(0) && next.getLong(0) != Long.MAX_VALUE)
				schedule(Math.max(1_000, next.getLong(0) - now));
		}
	}

	@Override
	public void close() {
		// Once closed is set, schedule returns early, so the pending tick removed below cannot be
		// reposted.
		closed = true;
		worker.removeCallbacks(tickTask);
		accounts.close();
		identityRequests.clear();
	}
}
