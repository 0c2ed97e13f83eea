/*
 * Keeps a local, persistent grouping of chat endpoints from several accounts, from the nearby mesh
 * and from "max" accounts into people, in an SQLite database with a photo folder beside it. Every
 * read and write of that store runs on one dispatch queue. An edit copies the current Snapshot,
 * changes the copy, writes only the difference in one transaction, bumps the revision and then
 * publishes a new immutable Snapshot for any thread to read. UI-thread notification observers
 * debounce an automatic pass that groups routes sharing a normalized phone or login. That pass
 * never regroups endpoint pairs the user split apart, because those pairs are kept in the
 * separated set. Listeners are told of each published change on the UI thread.
 */
package org.telegram.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgRuBootstrap;
import org.telegram.tgnet.TLRPC;

/**
 * One instance per process is built lazily by get(); the package-private constructor with a
 * database name lets other code in the package open a separate store.
 */
public final class LinkedContacts {
	/**
	 * Primary value meaning no fixed main route; merge, remove and read fall back to it when a
	 * stored primary route key no longer belongs to the person, while an empty primary is kept as
	 * its own value.
	 */
	public static final String AUTO_PRIMARY = "@auto";
	private static LinkedContacts instance;

	/**
	 * One conversation endpoint as seen from one local identity: either a server account (server
	 * scope, owner user id, peer id) or a nearby mesh pair, in which case owner and peer are 0.
	 */
	public static final class Route {
		public final String server;
		public final long owner;
		public final long peer;
		/**
		 * Empty for server routes; non-empty only for nearby routes, and nearby() tests meshPeer
		 * alone.
		 */
		public final String meshOwner;
		public final String meshPeer;
		public final String peerName;
		public final String serverName;

		public Route(String server, long owner, long peer, String peerName, String serverName) {
			this(server, owner, peer, peerName, serverName, false);
		}

		private Route(String server, long owner, long peer, String peerName, String serverName, boolean allowSelf) {
			this(server, owner, peer, peerName, serverName, allowSelf, false);
		}

		/**
		 * Owner must be positive; peer must be positive, or negative when channel is set, and may
		 * equal owner only with allowSelf, which is how Saved Messages routes are built. Example:
		 * owner 5, peer 5 without allowSelf throws.
		 */
		private Route(String server, long owner, long peer, String peerName, String serverName, boolean allowSelf, boolean channel) {
			if (server == null || server.isEmpty() || owner <= 0 || (channel ? peer >= 0 : peer <= 0) || owner == peer && !allowSelf) {
				throw new IllegalArgumentException("Invalid contact route");
			}
			this.server = server;
			this.owner = owner;
			this.peer = peer;
			this.meshOwner = "";
			this.meshPeer = "";
			this.peerName = peerName == null ? "" : peerName;
			this.serverName = serverName == null ? server : serverName;
		}

		/**
		 * Nearby routes get the fixed server "nearby" and are told apart only by the two mesh
		 * identities, which must differ.
		 */
		private Route(String owner, String peer, String peerName) {
			if (owner == null || owner.isEmpty() || peer == null || peer.isEmpty() || owner.equals(peer)) {
				throw new IllegalArgumentException("Invalid nearby route");
			}
			this.server = "nearby";
			this.owner = 0;
			this.peer = 0;
			this.meshOwner = owner;
			this.meshPeer = peer;
			this.peerName = peerName == null ? peer : peerName;
			this.serverName = LocaleController.getString(R.string.TgNearbyTitle);
		}

		public boolean nearby() {
			return !meshPeer.isEmpty();
		}

		public boolean max() {
			return "max".equals(server);
		}

		public MaxModels.Account maxAccount() {
			return max() ? MaxAccounts.get().owner(owner) : null;
		}

		/**
		 * A route counts as active only while its owning identity is present on this device: a
		 * loaded max account, the current nearby identity, or a logged-in account whose user id
		 * and server scope both match.
		 */
		public boolean active() {
			if (max())
				return maxAccount() != null;
			if (nearby())
				return meshOwner.equals(NearbySession.get().identity());
			return account() >= 0;
		}

		/**
		 * Server routes also need route(account(), peer) to resolve again, so the peer must still
		 * be a cached non-self, non-bot, non-service user; channel routes fail there because their
		 * peer is negative.
		 */
		public boolean linkable() {
			return !saved() && active() && (max() || nearby() || route(account(), peer) != null);
		}

		/**
		 * The server length prefix keeps keys unambiguous even when the scope contains colons.
		 * Example: scope "telegram.org", owner 5, peer 9 gives "12:telegram.org:5:9". It is the
		 * primary key of the routes table, so its format must not change.
		 */
		public String key() {
			return nearby() ? "nearby:" + meshOwner.length() + ":" + meshOwner + ":" + meshPeer : server.length() + ":" + server + ":" + owner + ":" + peer;
		}

		/**
		 * Drops the owner, so the same peer reached from two local accounts on the same scope
		 * shares one endpoint; separations and Person.endpoints() work on this key.
		 */
		public String endpointKey() {
			return nearby() ? "nearby:" + meshPeer : server.length() + ":" + server + ":" + peer;
		}

		/**
		 * Linear scan over account slots; returns -1 for nearby and max routes and when no
		 * logged-in slot matches owner and scope.
		 */
		public int account() {
			if (nearby() || max())
				return -1;
			for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
				if (UserConfig.getInstance(account).isClientActivated() && UserConfig.getInstance(account).getClientUserId() == owner && scope(account).equals(server)) {
					return account;
				}
			}
			return -1;
		}

		public TLRPC.Chat chat() {
			int account = account();
			return account >= 0 && peer < 0 ? MessagesController.getInstance(account).getChat(-peer) : null;
		}

		public TLRPC.User user() {
			int account = account();
			return account < 0 ? null : MessagesController.getInstance(account).getUser(peer);
		}

		public boolean saved() {
			return !nearby() && owner == peer;
		}

		/**
		 * For channel routes, max contacts, nearby peers and users, the live name is preferred and
		 * the stored peerName is the fallback when the live object is not loaded.
		 */
		public String name() {
			if (peer < 0) {
				TLRPC.Chat chat = chat();
				return chat == null ? peerName : chat.title;
			}
			if (saved())
				return LocaleController.getString(R.string.SavedMessages);
			if (max()) {
				MaxModels.Account account = maxAccount();
				MaxModels.Contact contact = account == null ? null : account.contacts.get(peer);
				return contact == null ? peerName : contact.name;
			}
			if (nearby())
				return NearbySession.get().displayName(meshPeer, peerName);
			if (saved())
				return LocaleController.getString(R.string.SavedMessages);
			TLRPC.User user = user();
			return user == null ? peerName : UserObject.getUserName(user);
		}
	}

	/**
	 * Captures the whole state before an edit together with the revision that edit produced;
	 * undo() accepts it only while that revision is still current.
	 */
	public static final class Undo {
		private final Snapshot before;
		private final long expectedRevision;

		Undo(Snapshot before, long expectedRevision) {
			this.before = before;
			this.expectedRevision = expectedRevision;
		}
	}

	/**
	 * Immutable grouping; write() detects changes by object identity, so edits must replace a
	 * Person, never change one in place.
	 */
	public static final class Person {
		public final String id;
		public final String name;
		public final String photo;
		public final String primary;
		public final List<Route> routes;

		Person(String id, String name, String photo, String primary, List<Route> routes) {
			this.id = id;
			this.name = name;
			this.photo = photo;
			this.primary = primary;
			this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
		}

		/**
		 * Collapses routes to one per endpointKey, keeping the first route in stored order; two
		 * accounts on one server seeing the same peer yield one endpoint.
		 */
		public List<Route> endpoints() {
			LinkedHashMap<String, Route> values = new LinkedHashMap<>();
			for (Route route : routes) {
				values.putIfAbsent(route.endpointKey(), route);
			}
			return new ArrayList<>(values.values());
		}
	}

	/**
	 * Immutable view of all people plus the separated endpoint pairs, with a reverse index from
	 * route key to owning person.
	 */
	public static final class Snapshot {
		public final long revision;
		public final Map<String, Person> people;
		public final Set<String> separated;
		private final Map<String, Person> routes;

		Snapshot(long revision, Map<String, Person> people) {
			this(revision, people, Collections.emptySet());
		}

		Snapshot(long revision, Map<String, Person> people, Set<String> separated) {
			this.revision = revision;
			this.people = Collections.unmodifiableMap(new LinkedHashMap<>(people));
			this.separated = Collections.unmodifiableSet(new LinkedHashSet<>(separated));
			// If two people held the same route key, the later one wins in the index; Model.merge
			// removes earlier owners, so this should only arise from stored data.
			Map<String, Person> routes = new LinkedHashMap<>();
			for (Person person : people.values()) {
				for (Route route : person.routes) {
					routes.put(route.key(), person);
				}
			}
			this.routes = Collections.unmodifiableMap(routes);
		}

		public Person person(Route route) {
			return route == null || route.saved() ? null : routes.get(route.key());
		}

		/**
		 * Builds the same key format as Route.key() for server routes, so both must change
		 * together; it rejects zero, negative and self peers before looking up.
		 */
		public Person person(String server, long owner, long peer) {
			if (people.isEmpty() || server == null || owner <= 0 || peer <= 0 || peer == owner)
				return null;
			return routes.get(server.length() + ":" + server + ":" + owner + ":" + peer);
		}

		/**
		 * Resolves the account slot to its scope and user id, then uses the key lookup above;
		 * inactive or out-of-range slots give null.
		 */
		public Person person(int account, long peer) {
			if (people.isEmpty() || account < 0 || account >= UserConfig.MAX_ACCOUNT_COUNT || peer <= 0 || !UserConfig.getInstance(account).isClientActivated())
				return null;
			return person(scope(account), UserConfig.getInstance(account).getClientUserId(), peer);
		}
	}

	public interface Callback {
		void complete(Person person, Undo undo, Throwable error);
	}

	/**
	 * Route paired with normalized identities; the "phone:" and "login:" prefixes keep a numeric
	 * login from matching a phone number.
	 */
	static final class Candidate {
		final Route route;
		final Set<String> identities = new LinkedHashSet<>();

		Candidate(Route route, String phone, List<String> logins) {
			this.route = route;
			phone = phone(phone);
			if (!phone.isEmpty()) {
				identities.add("phone:" + phone);
			}
			for (String login : logins) {
				login = login(login);
				if (!login.isEmpty()) {
					identities.add("login:" + login);
				}
			}
		}
	}

	static final class Model {
		/**
		 * Orders the two keys so pair(a, b) equals pair(b, a), and the length prefix keeps the
		 * joined text unambiguous. Example: pair("b", "a") gives "1:ab".
		 */
		static String pair(String first, String second) {
			if (first.compareTo(second) > 0) {
				String swap = first;
				first = second;
				second = swap;
			}
			return first.length() + ":" + first + second;
		}

		/**
		 * With endpoint null, records every endpoint pair of the person; with an endpoint, only
		 * pairs that include it. A single-endpoint person gets a self pair so automatic() will not
		 * regroup two routes that share that endpoint.
		 */
		static void separate(Person person, String endpoint, Set<String> separated) {
			List<Route> routes = person.endpoints();
			if (endpoint == null && routes.size() == 1) {
				separated.add(pair(routes.get(0).endpointKey(), routes.get(0).endpointKey()));
			}
			for (int i = 0; i < routes.size(); i++) {
				for (int j = i + 1; j < routes.size(); j++) {
					String first = routes.get(i).endpointKey();
					String second = routes.get(j).endpointKey();
					if (endpoint == null || first.equals(endpoint) || second.equals(endpoint)) {
						separated.add(pair(first, second));
					}
				}
			}
		}

		/**
		 * Clears every pair among the person's endpoints, self pairs included (left equals right),
		 * so an explicit merge lifts earlier separations.
		 */
		static void allow(Person person, Set<String> separated) {
			List<Route> routes = person.endpoints();
			for (Route left : routes) {
				for (Route right : routes) {
					separated.remove(pair(left.endpointKey(), right.endpointKey()));
				}
			}
		}

		// Groups candidates that share a phone or login, unless a pair of their endpoints was separated.
		static boolean automatic(LinkedHashMap<String, Person> people, Set<String> separated, List<Candidate> candidates) {
			// Snapshot with revision 0 is only a lookup index over the pre-pass people; merges
			// made later in this pass do not update it.
			Snapshot snapshot = new Snapshot(0, people);
			LinkedHashMap<String, LinkedHashMap<String, Route>> groups = new LinkedHashMap<>();
			LinkedHashMap<String, LinkedHashSet<String>> identities = new LinkedHashMap<>();
			for (Candidate candidate : candidates) {
				Route route = candidate.route;
				Person person = snapshot.person(route);
				// A candidate already in a person is grouped with all of that person's routes, so
				// people can be joined through any member's identity.
				String group = person == null ? "route:" + route.key() : "person:" + person.id;
				LinkedHashMap<String, Route> values = groups.computeIfAbsent(group, Model::newRouteMap);
				if (person != null)
					for (Route value : person.routes)
						values.put(value.key(), value);
				values.put(route.key(), route);
				identities.computeIfAbsent(group, Model::newIdentitySet).addAll(candidate.identities);
			}
			ArrayList<String> keys = new ArrayList<>(groups.keySet());
			int[] parents = new int[keys.size()];
			for (int i = 0; i < parents.length; i++){
				parents[i] = i;
			}
			LinkedHashMap<String, ArrayList<Integer>> index = new LinkedHashMap<>();
			// Maps each identity to the group indices that carry it, in ascending order; every
			// index after the first is unioned with the first.
			for (int i = 0; i < keys.size(); i++)
				for (String value : identities.get(keys.get(i)))
					index.computeIfAbsent(value, Model::newIndexList).add(i);
			for (ArrayList<Integer> indexValues : index.values()) {
				for (int i = 1; i < indexValues.size(); i++) {
					// Roots are recomputed on each step because earlier unions in this loop may
					// have moved either index.
					int a = root(parents, indexValues.get(0));
					int b = root(parents, indexValues.get(i));
					if (a == b)
						continue;
					LinkedHashMap<String, Route> first = groups.get(keys.get(a));
					LinkedHashMap<String, Route> second = groups.get(keys.get(b));
					// Skips a union whose combined size would exceed 128 routes, the same limit
					// Model.merge enforces, so no resulting group makes merge throw on count.
					if (first.size() + second.size() > 128)
						continue;
					boolean conflict = false;
					for (Route left : first.values()) {
						for (Route right : second.values()) {
							// Any separated pair across the two groups blocks the union, including
							// a self pair when both groups reach the same endpoint.
							if (separated.contains(pair(left.endpointKey(), right.endpointKey()))) {
								conflict = true;
								break;
							}
						}
						if (conflict)
							break;
					}
					// Routes are accumulated in the root's map, so after the loop each root holds
					// its whole component.
					if (!conflict) {
						first.putAll(second);
						parents[b] = a;
					}
				}
			}
			boolean changed = false;
			for (int i = 0; i < keys.size(); i++) {
				if (root(parents, i) != i)
					continue;
				ArrayList<Route> routes = new ArrayList<>(groups.get(keys.get(i)).values());
				if (routes.size() < 2)
					continue;
				LinkedHashSet<String> selected = new LinkedHashSet<>();
				Person representative = null;
				for (Route route : routes) {
					Person person = snapshot.person(route);
					if (person != null) {
						selected.add(person.id);
						if (representative == null)
							representative = person;
					}
				}
				// Nothing changes when the component consists of exactly one existing person with
				// exactly those routes; otherwise a merge is needed for new routes or for joining
				// several people.
				if (representative == null || selected.size() != 1 || representative.routes.size() != routes.size()) {
					// A new group takes the first route's peer name, an existing group keeps its
					// representative's name; blank names skip the group rather than make
					// checkedName throw.
					String name = representative == null ? routes.get(0).peerName : representative.name;
					if (name.trim().isEmpty())
						continue;
					if (name.length() > 128)
						name = name.substring(0, 128);
					merge(people, routes, name, representative == null ? null : representative.primary);
					changed = true;
				}
			}
			return changed;
		}

		private static LinkedHashMap<String, Route> newRouteMap(String ignored) {
			return new LinkedHashMap<>();
		}

		private static LinkedHashSet<String> newIdentitySet(String ignored) {
			return new LinkedHashSet<>();
		}

		private static ArrayList<Integer> newIndexList(String ignored) {
			return new ArrayList<>();
		}

		// Union-find lookup with path halving.
		private static int root(int[] parents, int index) {
			// Path halving: each step points the node at its grandparent. Example: parents
			// [0,0,1], root(2) sets parents[2]=0 and returns 0.
			while (parents[index] != index) {
				parents[index] = parents[parents[index]];
				index = parents[index];
			}
			return index;
		}

		/**
		 * Absorbs every existing person touched by the routes, keeping the first such person's id
		 * and photo; all others are removed, and the merged person is re-added at the end of the
		 * map's order.
		 */
		static Person merge(LinkedHashMap<String, Person> people, List<Route> routes, String name, String primary) {
			name = checkedName(name);
			LinkedHashMap<String, Route> values = new LinkedHashMap<>();
			LinkedHashSet<String> removed = new LinkedHashSet<>();
			Person identity = null;
			Snapshot snapshot = new Snapshot(0, people);
			for (Route route : routes) {
				// Saved-message routes can never be grouped; any such route aborts the whole edit.
				if (route == null || route.saved())
					throw new IllegalArgumentException("Invalid contact route");
				Person person = snapshot.person(route);
				if (person != null) {
					if (identity == null)
						identity = person;
					removed.add(person.id);
					for (Route old : person.routes)
						if (!old.saved())
							values.put(old.key(), old);
				}
				values.put(route.key(), route);
			}
			// Counts distinct route keys after absorbing, so duplicated input routes collapse.
			// Example: routes A and B of one person plus new C gives 3.
			if (values.size() < 2 || values.size() > 128)
				throw new IllegalArgumentException("Invalid contact count");
			for (String old : removed)
				people.remove(old);
			if (primary == null)
				primary = AUTO_PRIMARY;
			// A null primary becomes automatic; a route-key primary that is not among the merged
			// routes also falls back to automatic, while an empty primary is kept.
			if (!primary.isEmpty() && !AUTO_PRIMARY.equals(primary) && !values.containsKey(primary))
				primary = AUTO_PRIMARY;
			Person person = new Person(identity == null ? UUID.randomUUID().toString() : identity.id, name, identity == null ? "" : identity.photo, primary, new ArrayList<>(values.values()));
			people.put(person.id, person);
			return person;
		}

		/**
		 * Returns null when the person is dissolved; a missing id throws so the edit fails and the
		 * change is not written.
		 */
		static Person remove(LinkedHashMap<String, Person> people, String id, String endpoint) {
			Person person = people.get(id);
			if (person == null)
				throw new IllegalStateException("Contact changed");
			people.remove(id);
			// A null endpoint dissolves the whole person.
			if (endpoint == null)
				return null;
			ArrayList<Route> routes = new ArrayList<>();
			for (Route route : person.routes)
				if (!route.endpointKey().equals(endpoint))
					routes.add(route);
			// Dropping an endpoint can remove several routes, one per account; a person left with
			// fewer than two routes is dissolved instead of kept.
			if (routes.size() < 2)
				return null;
			String primary = person.primary;
			boolean kept = false;
			for (Route route : routes)
				if (route.key().equals(primary)) {
					kept = true;
					break;
				}
			if (!kept && !primary.isEmpty() && !AUTO_PRIMARY.equals(primary))
				primary = AUTO_PRIMARY;
			Person updated = new Person(id, person.name, person.photo, primary, routes);
			people.put(id, updated);
			return updated;
		}
	}

	/**
	 * Mutates copies of the people map and separated set on the queue thread; a thrown exception
	 * aborts before anything is written or published.
	 */
	private interface Edit {
		Person apply(LinkedHashMap<String, Person> people, LinkedHashSet<String> separated) throws IOException;
	}

	/**
	 * Single background thread that serializes database reads, writes, snapshot swaps and
	 * lastUndo.
	 */
	private final DispatchQueue queue = new DispatchQueue("linked-contacts");
	private final File photos;
	private final SQLiteOpenHelper database;
	private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so readers on any thread see a fully built immutable Snapshot; it is replaced only
	 * after the matching database write has committed.
	 */
	private volatile Snapshot snapshot = new Snapshot(0, new LinkedHashMap<>());
	/**
	 * Stays false after a failed initial load, so edit() and mergeAutomatically() retry read()
	 * before their first change.
	 */
	private volatile boolean ready;
	private volatile Throwable loadError;
	/**
	 * Touched only on the queue; prunePhotos keeps this undo's photos alive so undoing does not
	 * restore a person with a deleted photo.
	 */
	private Undo lastUndo;
	private final Runnable automaticTask = this::automatic;
	/**
	 * Automatic-pass state read and written on the UI thread: the dirty flag forces the next pass,
	 * and the membership value lets a dialog reload skip the pass when nothing changed.
	 */
	private boolean automaticIdentityDirty = true;
	private long automaticMembership;
	/**
	 * Account slots with a storage user lookup in flight, so contactRoutes starts at most one
	 * lookup per slot at a time.
	 */
	private final LinkedHashSet<Integer> hydrating = new LinkedHashSet<>();

	/**
	 * Uses the private constructor with allowSelf, since a saved route has owner equal to peer.
	 */
	public static Route maxSavedRoute(MaxModels.Account account) {
		return account == null || account.self <= 0 ? null : new Route("max", account.self, account.self, LocaleController.getString(R.string.SavedMessages), "MAX", true);
	}

	/**
	 * A contact missing from the account's list still gets a route, named by its numeric id.
	 */
	public static Route maxRoute(MaxModels.Account account, long user) {
		if (account == null || account.self <= 0 || user <= 0 || user == account.self) {
			return null;
		}
		MaxModels.Contact contact = account.contacts.get(user);
		return new Route("max", account.self, user, contact == null ? Long.toString(user) : contact.name, "MAX");
	}

	/**
	 * Scope strings are embedded in stored route keys, so any change to their format makes stored
	 * routes stop matching a logged-in account and become inactive.
	 */
	public static String scope(int account) {
		String key = OwpengramServers.serverScopeKeyForAccount(account);
		if (key.isEmpty()) {
			return OwpengramServers.serverIsOfficialTelegram(account) ? "telegram.org" : "custom:" + OwpengramServers.getServerIdForAccount(account);
		}
		OwpengramServer server = OwpengramServers.getServerForAccount(account);
		return TgRuBootstrap.matches(server) ? "tg-ru" : "custom:" + key + ":" + (server == null ? 0 : server.port);
	}

	/**
	 * The local identity is both the owner and the value a peer must not equal.
	 */
	public static Route nearbyRoute(String peer) {
		NearbySession session = NearbySession.get();
		return peer == null || peer.isEmpty() || peer.equals(session.identity()) ? null : new Route(session.identity(), peer, session.displayName(peer, peer));
	}

	public static Route route(int account, long peer) {
		return contactRoute(account, peer, false);
	}

	/**
	 * Channel ids are negative here; the chat is looked up by the positive id, and the chat must
	 * be cached or no route is made.
	 */
	public static Route channelRoute(int account, long channel) {
		if (account < 0 || account >= UserConfig.MAX_ACCOUNT_COUNT || channel >= 0 || !UserConfig.getInstance(account).isClientActivated()) {
			return null;
		}
		TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-channel);
		return chat == null ? null : new Route(scope(account), UserConfig.getInstance(account).getClientUserId(), channel, chat.title, OwpengramServers.serverNameForAccount(account), false, true);
	}

	public static Route savedRoute(int account) {
		if (account < 0 || account >= UserConfig.MAX_ACCOUNT_COUNT || !UserConfig.getInstance(account).isClientActivated()) {
			return null;
		}
		long self = UserConfig.getInstance(account).getClientUserId();
		return new Route(scope(account), self, self, LocaleController.getString(R.string.SavedMessages), OwpengramServers.serverNameForAccount(account), true);
	}

	/**
	 * Returns null for logged-out slots, uncached users, the account itself and, unless includeBot
	 * is set, bots and service users.
	 */
	private static Route contactRoute(int account, long user, boolean includeBot) {
		if (account < 0 || account >= UserConfig.MAX_ACCOUNT_COUNT || !UserConfig.getInstance(account).isClientActivated()) {
			return null;
		}
		TLRPC.User peer = MessagesController.getInstance(account).getUser(user);
		if (peer == null || peer.self
				|| user <= 0
				|| user == UserConfig.getInstance(account).getClientUserId()
				|| !includeBot && (peer.bot || UserObject.isService(user))) {
			return null;
		}
		return new Route(scope(account), UserConfig.getInstance(account).getClientUserId(), user, UserObject.getUserName(peer), OwpengramServers.serverNameForAccount(account));
	}

	/**
	 * Secret chats map to their user; positive dialogs are users; group and channel dialogs give
	 * 0, which callers treat as no peer.
	 */
	public static long peerForDialog(int account, long dialog) {
		if (DialogObject.isEncryptedDialog(dialog)) {
			TLRPC.EncryptedChat chat = MessagesController.getInstance(account).getEncryptedChat(DialogObject.getEncryptedChatId(dialog));
			return chat == null ? 0 : chat.user_id;
		}
		return dialog > 0 ? dialog : 0;
	}

	public static synchronized LinkedContacts get() {
		if (instance == null) {
			instance = new LinkedContacts(ApplicationLoader.applicationContext, "linked_contacts.db");
			instance.startAutomatic();
		}
		return instance;
	}

	/**
	 * The database name is reduced to letters, digits, dots and dashes for the photo folder name.
	 */
	LinkedContacts(Context context, String name) {
		photos = new File(context.getFilesDir(), "linked_contact_photos_" + name.replaceAll("[^a-zA-Z0-9.-]", "_"));
		database = new SQLiteOpenHelper(context, name, null, 3) {
			@Override
			public void onConfigure(SQLiteDatabase database) {
				// Foreign keys are required for ON DELETE CASCADE: write() deletes only people
				// rows and relies on the cascade to clear their routes before reinserting them
				// under the same route keys.
				database.setForeignKeyConstraintsEnabled(true);
			}

			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL("CREATE TABLE people(id TEXT PRIMARY KEY,name TEXT NOT NULL,photo TEXT NOT NULL,main_route TEXT NOT NULL)");
				database.execSQL("CREATE TABLE routes(route_key TEXT PRIMARY KEY,person TEXT NOT NULL REFERENCES people(id) ON DELETE CASCADE,server TEXT NOT NULL,owner INTEGER NOT NULL,peer INTEGER NOT NULL,peer_name TEXT NOT NULL,server_name TEXT NOT NULL,mesh_owner TEXT NOT NULL DEFAULT '',mesh_peer TEXT NOT NULL DEFAULT '')");
				database.execSQL("CREATE INDEX routes_person ON routes(person)");
				database.execSQL("CREATE TABLE metadata(revision INTEGER NOT NULL)");
				database.execSQL("INSERT INTO metadata VALUES(0)");
				database.execSQL("CREATE TABLE separated(pair TEXT PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				// Each step adds only what its version lacked, so a version-1 database runs both
				// blocks in order.
				if (oldVersion < 2) {
					database.execSQL("CREATE TABLE separated(pair TEXT PRIMARY KEY)");
				}
				if (oldVersion < 3) {
					database.execSQL("ALTER TABLE routes ADD COLUMN mesh_owner TEXT NOT NULL DEFAULT ''");
					database.execSQL("ALTER TABLE routes ADD COLUMN mesh_peer TEXT NOT NULL DEFAULT ''");
				}
			}
		};
		// Initial load runs on the queue so it is ordered before any edit posted later; listeners
		// are notified whether it succeeds or fails.
		queue.postRunnable(() -> {
			try {
				snapshot = read();
				ready = true;
				loadError = null;
				prunePhotos();
				changed();
			} catch (Throwable error) {
				loadError = error;
				FileLog.e(error);
				changed();
			}
		});
	}

	public Snapshot snapshot() {
		return snapshot;
	}

	public boolean ready() {
		return ready;
	}

	public Throwable loadError() {
		return loadError;
	}

	public void watch(Runnable listener) {
		listeners.addIfAbsent(listener);
	}

	public void unwatch(Runnable listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners always run on the UI thread; the copy-on-write list lets them watch or unwatch
	 * while being notified.
	 */
	private void changed() {
		AndroidUtilities.runOnUIThread(() -> {
			for (Runnable listener : listeners) {
				listener.run();
			}
		});
	}

	private void startAutomatic() {
		AndroidUtilities.runOnUIThread(() -> {
			NotificationCenter.NotificationCenterDelegate delegate = (id, account, args) -> {
				if (id == NotificationCenter.updateInterfaces && args.length > 0 && args[0] instanceof Integer) {
					int mask = (Integer) args[0];
					// An interface update with a non-zero mask that touches neither names nor
					// phones is ignored; a zero mask still triggers a pass.
					if (mask != 0 && (mask & (MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_USER_PHONE | MessagesController.UPDATE_MASK_PHONE)) == 0) {
						return;
					}
				}
				if (id == NotificationCenter.mainUserInfoChanged) {
					ensureAllContacts();
				}
				// A dialog reload only reschedules without marking identities dirty, so the pass
				// runs only if the membership fingerprint changed.
				if (id == NotificationCenter.dialogsNeedReload) {
					AndroidUtilities.cancelRunOnUIThread(automaticTask);
					AndroidUtilities.runOnUIThread(automaticTask, 400);
					return;
				}
				scheduleAutomatic();
			};
			// The same delegate is registered for every account slot and event, so events from any
			// account feed the same debounce.
			for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
				for (int event : new int[]{
					NotificationCenter.contactsDidLoad,
					NotificationCenter.updateInterfaces,
					NotificationCenter.mainUserInfoChanged,
					NotificationCenter.appDidLogout,
					NotificationCenter.dialogsNeedReload
				}) {
					NotificationCenter.getInstance(account).addObserver(delegate, event);
				}
			}
			ensureAllContacts();
			scheduleAutomatic();
		});
	}

	public static void ensureAllContacts() {
		for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
			if (UserConfig.getInstance(account).isClientActivated()) {
				ContactsController.getInstance(account).ensureContactsLoaded();
			}
		}
	}

	/**
	 * Debounce: each call cancels the pending run, so a burst of events leads to one pass 400 ms
	 * after the last.
	 */
	public void scheduleAutomatic() {
		automaticIdentityDirty = true;
		AndroidUtilities.cancelRunOnUIThread(automaticTask);
		AndroidUtilities.runOnUIThread(automaticTask, 400);
	}

	/**
	 * Gathers routes from every logged-in account (contact list, contact dictionary and main
	 * dialog list), from nearby peers and from max contacts, deduplicated by route key.
	 */
	public List<Route> contactRoutes(boolean includeNonContacts) {
		LinkedHashMap<String, Route> values = new LinkedHashMap<>();
		for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
			if (!UserConfig.getInstance(account).isClientActivated()) {
				continue;
			}
			ContactsController contacts = ContactsController.getInstance(account);
			MessagesController controller = MessagesController.getInstance(account);
			Set<Long> peers = new LinkedHashSet<>();
			for (TLRPC.TL_contact contact : contacts.contacts) {
				peers.add(contact.user_id);
			}
			peers.addAll(contacts.contactsDict.keySet());
			for (TLRPC.Dialog dialog : controller.getDialogs(0)) {
				long peer = peerForDialog(account, dialog.id);
				TLRPC.User user = controller.getUser(peer);
				if (peer > 0 && (includeNonContacts || user != null && user.contact)) {
					peers.add(peer);
				}
			}
			ArrayList<Long> missing = new ArrayList<>();
			for (long peer : peers) {
				Route contact = contactRoute(account, peer, !includeNonContacts);
				if (contact != null) {
					values.put(contact.key(), contact);
				} else if (controller.getUser(peer) == null) {
					missing.add(peer);
				}
			}
			// Peers whose user object is not in memory are loaded from storage off the UI thread;
			// posting contactsDidLoad afterwards reaches the observer and schedules another pass
			// that can use them.
			if (!missing.isEmpty() && hydrating.add(account)) {
				int currentAccount = account;
				long self = UserConfig.getInstance(account).getClientUserId();
				String scope = scope(account);
				MessagesStorage storage = MessagesStorage.getInstance(account);
				storage.getStorageQueue().postRunnable(() -> {
					ArrayList<TLRPC.User> users = new ArrayList<>();
					try {
						storage.getUsersInternal(missing, users);
					} catch (Exception error) {
						FileLog.e(error);
					}
					AndroidUtilities.runOnUIThread(() -> {
						hydrating.remove(currentAccount);
						// Results are applied only if the slot still holds the same user and
						// scope, so a logout or server switch during the lookup drops them.
						if (!users.isEmpty() && UserConfig.getInstance(currentAccount).isClientActivated() && UserConfig.getInstance(currentAccount).getClientUserId() == self && scope(currentAccount).equals(scope)) {
							MessagesController.getInstance(currentAccount).putUsers(users, true);
							NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.contactsDidLoad);
						}
					});
				});
			}
		}
		for (NearbyInbox.Peer peer : NearbySession.get().inbox.peers) {
			if (peer.contact || includeNonContacts && peer.hasChat) {
				Route route = nearbyRoute(peer.id);
				if (route != null) {
					values.put(route.key(), route);
				}
			}
		}
		for (MaxModels.Account account : MaxAccounts.get().accounts()) {
			for (MaxModels.Contact contact : account.contacts.values()) {
				Route route = maxRoute(account, contact.id);
				if (route != null) {
					values.put(route.key(), route);
				}
			}
		}
		return new ArrayList<>(values.values());
	}

	// Order-independent fingerprint of the active accounts and their dialogs.
	private long membership() {
		// Sum of per-account and per-dialog mixes; addition makes dialog order irrelevant, and
		// overflow simply wraps.
		long result = 0;
		for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
			if (!UserConfig.getInstance(account).isClientActivated()) {
				continue;
			}
			long self = UserConfig.getInstance(account).getClientUserId();
			result += Objects.hash(scope(account), self);
			for (TLRPC.Dialog dialog : MessagesController.getInstance(account).getAllDialogs()) {
				// Account index shifted to the high bits, so the same dialog id in two slots
				// contributes different values.
				result += mixMembership(dialog.id ^ self ^ ((long) account << 48));
			}
		}
		return result;
	}

	/**
	 * Runs on the UI thread from the debounced task; skips work when identities are clean and the
	 * fingerprint is unchanged.
	 */
	private void automatic() {
		long membership = membership();
		if (!automaticIdentityDirty && membership == automaticMembership) {
			return;
		}
		automaticIdentityDirty = false;
		automaticMembership = membership;
		ArrayList<Candidate> candidates = new ArrayList<>();
		for (Route route : contactRoutes(true)) {
			// Max routes match only by phone; nearby routes never become candidates because they
			// have no account and so no user.
			if (route.max()) {
				MaxModels.Account account = route.maxAccount();
				MaxModels.Contact contact = account == null ? null : account.contacts.get(route.peer);
				if (contact != null && !contact.phone.isEmpty())
					candidates.add(new Candidate(route, contact.phone, Collections.emptyList()));
				continue;
			}
			TLRPC.User user = route.user();
			// Deleted and min users are skipped because their phone and username fields cannot be
			// relied on.
			if (user != null && !user.deleted && !user.min) {
				ArrayList<String> logins = new ArrayList<>();
				logins.add(user.username);
				for (TLRPC.TL_username username : user.usernames) {
					if (username.active)
						logins.add(username.username);
				}
				candidates.add(new Candidate(route, user.phone, logins));
			}
		}
		mergeAutomatically(candidates, null);
	}

	void mergeAutomatically(List<Candidate> candidates, Callback callback) {
		// Copied before posting, so later changes to the caller's list do not reach the queued
		// work.
		ArrayList<Candidate> work = new ArrayList<>(candidates);
		queue.postRunnable(() -> {
			try {
				if (!ready) {
					snapshot = read();
					ready = true;
					loadError = null;
				}
				// Drops routes whose account went away between collection on the UI thread and
				// this run on the queue.
				work.removeIf(LinkedContacts::isInactive);
				Snapshot before = snapshot;
				LinkedHashMap<String, Person> people = new LinkedHashMap<>(before.people);
				boolean changed = Model.automatic(people, before.separated, work);
				// Writes only when grouping changed; automatic merges keep the separated set as is
				// and record no undo.
				if (changed) {
					write(before, people, before.separated, before.revision + 1);
					snapshot = new Snapshot(before.revision + 1, people, before.separated);
					prunePhotos();
					changed();
				}
				if (callback != null) {
					AndroidUtilities.runOnUIThread(() -> callback.complete(null, null, null));
				}
			} catch (Throwable error) {
				FileLog.e(error);
				if (callback != null) {
					AndroidUtilities.runOnUIThread(() -> callback.complete(null, null, error));
				}
			}
		});
	}

	// 64-bit finalizer mix spreading dialog ids over the whole range.
	private static long mixMembership(long value) {
		// Shifts and multiplies so small differences between dialog ids spread over all 64 bits
		// before they are summed.
		value = (value ^ (value >>> 33)) * -49064778989728563L;
		value = (value ^ (value >>> 33)) * -4265267296055464877L;
		return value ^ (value >>> 33);
	}

	private static boolean isInactive(Candidate candidate) {
		return !candidate.route.active();
	}

	/**
	 * Returns digits only; any character other than digits and + space - ( ) . or a no-break space
	 * rejects the whole value as "".
	 */
	static String phone(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char character = value.charAt(i);
			if (character >= '0' && character <= '9') {
				digits.append(character);
			} else if (character != '+' && character != ' ' && character != '-' && character != '(' && character != ')' && character != '.' && character != '\u00a0') {
				return "";
			}
		}
		String result = digits.toString();
		// International "00" prefix is dropped. Example: "0044 20 7946 0018" gives "442079460018".
		if (result.startsWith("00")) {
			result = result.substring(2);
		}
		// An 11-digit number starting with 8 is rewritten with a leading 7. Example: "8 912
		// 345-67-89" gives "79123456789", the same as "+7 912 345 67 89".
		if (result.length() == 11 && result.startsWith("8")) {
			result = "7" + result.substring(1);
		}
		// Allowed results are 7 to 15 digits without a leading 0; anything else is "" and adds no
		// identity.
		return result.length() < 7 || result.length() > 15 || result.startsWith("0") ? "" : result;
	}

	static String login(String value) {
		if (value == null) {
			return "";
		}
		value = value.trim().toLowerCase(Locale.ROOT);
		if (value.startsWith("@")) {
			value = value.substring(1);
		}
		// After lowercasing and dropping one leading @, a login must start with a letter and have
		// at most 32 characters. Example: " @Alice_1 " gives "alice_1".
		return value.matches("[a-z][a-z0-9_]{0,31}") ? value : "";
	}

	private Snapshot read() {
		SQLiteDatabase database = this.database.getReadableDatabase();
		long revision;
		try (Cursor cursor = database.rawQuery("SELECT revision FROM metadata", null)) {
			cursor.moveToFirst();
			revision = cursor.getLong(0);
		}
		LinkedHashMap<String, ArrayList<Route>> routes = new LinkedHashMap<>();
		try (Cursor cursor = database.rawQuery("SELECT person,server,owner,peer,peer_name,server_name,mesh_owner,mesh_peer FROM routes ORDER BY rowid", null)) {
			while (cursor.moveToNext()) {
				// Skips server rows whose owner equals peer, since the public Route constructor
				// would reject saved routes.
				if (!cursor.getString(7).isEmpty() || cursor.getLong(2) != cursor.getLong(3)) {
					routes.computeIfAbsent(cursor.getString(0), ignored -> new ArrayList<>()).add(cursor.getString(7).isEmpty() ?
							new Route(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5)) :
							new Route(cursor.getString(6), cursor.getString(7), cursor.getString(4))
					);
				}
			}
		}
		LinkedHashMap<String, Person> people = new LinkedHashMap<>();
		try (Cursor cursor = database.rawQuery("SELECT id,name,photo,main_route FROM people ORDER BY rowid", null)) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				// People without any loaded routes are dropped from the snapshot, though their
				// rows stay until a later write.
				ArrayList<Route> values = routes.getOrDefault(id, new ArrayList<>());
				if (values.isEmpty()) {
					continue;
				}
				String main = cursor.getString(3);
				boolean mainMember = false;
				for (Route route : values) {
					if (route.key().equals(main)) {
						mainMember = true;
						break;
					}
				}
				// A stored primary that is empty, automatic or one of the person's route keys is
				// kept; any other becomes automatic.
				people.put(id, new Person(id, cursor.getString(1), cursor.getString(2), main.isEmpty() || AUTO_PRIMARY.equals(main) || mainMember ? main : AUTO_PRIMARY, values));
			}
		}
		LinkedHashSet<String> separated = new LinkedHashSet<>();
		try (Cursor cursor = database.rawQuery("SELECT pair FROM separated", null)) {
			while (cursor.moveToNext())
				separated.add(cursor.getString(0));
		}
		return new Snapshot(revision, people, separated);
	}

	/**
	 * Writes only differences from before and updates the revision, all in one transaction, so a
	 * failed insert rolls back the whole edit.
	 */
	private void write(Snapshot before, Map<String, Person> after, Set<String> separated, long revision) {
		SQLiteDatabase database = this.database.getWritableDatabase();
		database.beginTransaction();
		try {
			for (Person old : before.people.values()) {
				// Identity comparison: a replaced or removed person is deleted, and the cascade
				// removes its routes too.
				if (after.get(old.id) != old) {
					database.delete("people", "id=?", new String[]{old.id});
				}
			}
			// New or replaced people are inserted with all their routes; a route key already owned
			// by an unchanged person makes insertOrThrow throw.
			for (Person person : after.values()) {
				if (before.people.get(person.id) != person) {
					ContentValues values = new ContentValues();
					values.put("id", person.id);
					values.put("name", person.name);
					values.put("photo", person.photo);
					values.put("main_route", person.primary);
					database.insertOrThrow("people", null, values);
					for (Route route : person.routes) {
						values = new ContentValues();
						values.put("route_key", route.key());
						values.put("person", person.id);
						values.put("server", route.server);
						values.put("owner", route.owner);
						values.put("peer", route.peer);
						values.put("peer_name", route.peerName);
						values.put("server_name", route.serverName);
						values.put("mesh_owner", route.meshOwner);
						values.put("mesh_peer", route.meshPeer);
						database.insertOrThrow("routes", null, values);
					}
				}
			}
			for (String value : before.separated) {
				if (!separated.contains(value)) {
					database.delete("separated", "pair=?", new String[]{value});
				}
			}
			for (String value : separated) {
				if (!before.separated.contains(value)) {
					ContentValues values = new ContentValues();
					values.put("pair", value);
					database.insertOrThrow("separated", null, values);
				}
			}
			ContentValues metadata = new ContentValues();
			metadata.put("revision", revision);
			database.update("metadata", metadata, null, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Publishes the new snapshot and undo only after write() commits, so a failed edit leaves
	 * memory and database unchanged.
	 */
	private void edit(Edit edit, Callback callback) {
		queue.postRunnable(() -> {
			try {
				if (!ready) {
					snapshot = read();
					ready = true;
					loadError = null;
				}
				Snapshot before = snapshot;
				LinkedHashMap<String, Person> people = new LinkedHashMap<>(before.people);
				LinkedHashSet<String> separated = new LinkedHashSet<>(before.separated);
				Person result = edit.apply(people, separated);
				write(before, people, separated, before.revision + 1);
				snapshot = new Snapshot(before.revision + 1, people, separated);
				// The undo expects revision before+1; any later edit or automatic merge makes it
				// stale.
				Undo undo = new Undo(before, snapshot.revision);
				lastUndo = undo;
				prunePhotos();
				changed();
				if (callback != null) {
					AndroidUtilities.runOnUIThread(() -> callback.complete(result, undo, null));
				}
			} catch (Throwable error) {
				FileLog.e(error);
				// Also runs on failure so a photo imported by the failed edit, referenced by no
				// person, is deleted.
				prunePhotos();
				if (callback != null) {
					AndroidUtilities.runOnUIThread(() -> callback.complete(null, null, error));
				}
			}
		});
	}

	public void merge(List<Route> input, String name, String primary, Callback callback) {
		ArrayList<Route> routes = new ArrayList<>(input);
		// Adds the same peer as seen from other logged-in accounts on the same scope, so merging
		// one account's route brings its siblings; duplicates collapse in Model.merge.
		for (Route route : input) {
			if (route == null || route.nearby()) continue;
			for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
				Route other = route(account, route.peer);
				if (other != null && other.endpointKey().equals(route.endpointKey())) {
					routes.add(other);
				}
			}
		}
		edit((people, separated) -> {
			for (Route route : routes) {
				// Checked on the queue at apply time, so an account that logged out after the call
				// still fails the edit.
				if (route == null || !route.linkable()) {
					throw new IllegalArgumentException("Account disconnected or not a human contact");
				}
			}
			Person person = Model.merge(people, routes, name, primary);
			// Clears separations among the merged endpoints so later automatic passes do not treat
			// them as split.
			Model.allow(person, separated);
			return person;
		}, callback);
	}

	public void update(String id, String name, String primary, boolean changePhoto, File photo, Callback callback) {
		edit((people, separated) -> {
			Person old = people.get(id);
			if (old == null)
				throw new IllegalStateException("Contact changed");
			// Primary must be empty, automatic or one of the person's current route keys; null is
			// rejected.
			boolean valid = primary != null && (primary.isEmpty() || AUTO_PRIMARY.equals(primary));
			for (Route route : old.routes)
				if (route.key().equals(primary))
					valid = true;
			if (!valid)
				throw new IllegalArgumentException("Invalid main account");
			String checkedName = checkedName(name);
			// changePhoto with a null file clears the photo; otherwise a new copy is imported, and
			// the old file is pruned later unless the undo state still uses it.
			String photoPath = changePhoto ? photo == null ? "" : importPhoto(photo) : old.photo;
			Person person = new Person(id, checkedName, photoPath, primary, old.routes);
			people.put(id, person);
			return person;
		}, callback);
	}

	public void remove(String id, String endpoint, Callback callback) {
		edit((people, separated) -> {
			Person person = people.get(id);
			// Separations are recorded before removal so the automatic pass will not regroup the
			// split endpoints.
			if (person != null)
				Model.separate(person, endpoint, separated);
			return Model.remove(people, id, endpoint);
		}, callback);
	}

	public void undo(Undo undo, Callback callback) {
		edit((people, separated) -> {
			// Reads the snapshot field on the queue, where it cannot change during the check.
			if (undo == null || snapshot.revision != undo.expectedRevision) {
				throw new IllegalStateException("Contact changed after operation");
			}
			// Restores the whole people map and separated set; write() then rewrites only what
			// differs, and the undo itself bumps the revision and becomes lastUndo.
			people.clear();
			people.putAll(undo.before.people);
			separated.clear();
			separated.addAll(undo.before.separated);
			return null;
		}, callback);
	}

	/**
	 * Cancels a pending automatic pass and closes the database after all earlier queued work;
	 * nothing reopens the queue afterwards.
	 */
	void closeForChecks(Runnable done) {
		AndroidUtilities.cancelRunOnUIThread(automaticTask);
		queue.postRunnable(() -> {
			database.close();
			if (done != null)
				done.run();
		});
	}

	/**
	 * Names are trimmed and must be 1 to 128 characters, otherwise the edit fails.
	 */
	private static String checkedName(String value) {
		value = value == null ? "" : value.trim();
		if (value.isEmpty() || value.length() > 128) {
			throw new IllegalArgumentException("Invalid name");
		}
		return value;
	}

	/**
	 * Rejects files over 8 MiB and files whose bounds cannot be decoded before decoding pixels.
	 */
	private String importPhoto(File input) throws IOException {
		if (!input.isFile() || input.length() > 8 * 1024 * 1024) {
			throw new IllegalArgumentException("Invalid photo");
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IllegalArgumentException("Invalid photo");
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = 1;
		// Doubles the sample size until the longer side fits 1024. Example: 4000 by 3000 gives
		// 4000, 2000, then 1000 at size 4.
		while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1024) {
			decode.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(input.getAbsolutePath(), decode);
		if (bitmap == null) {
			throw new IllegalArgumentException("Invalid photo");
		}
		if (!photos.isDirectory() && !photos.mkdirs()) {
			throw new IOException("Cannot save local photo");
		}
		File output = new File(photos, UUID.randomUUID() + ".jpg");
		try (FileOutputStream stream = new FileOutputStream(output)) {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
				throw new IOException("Cannot encode photo");
			}
			// Syncs to disk before the path is stored, so a committed database row does not point
			// to an unwritten file.
			stream.getFD().sync();
		} finally {
			bitmap.recycle();
		}
		return output.getAbsolutePath();
	}

	/**
	 * Runs only after a successful load, since an empty snapshot would mark every photo as unused.
	 */
	private void prunePhotos() {
		if (!ready) {
			return;
		}
		try {
			HashSet<String> keep = new HashSet<>();
			for (Person person : snapshot.people.values())
				keep.add(person.photo);
			// Photos of the state an undo would restore are kept too.
			Undo undo = lastUndo;
			if (undo != null)
				for (Person person : undo.before.people.values())
					keep.add(person.photo);
			File[] files = photos.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && !keep.contains(file.getAbsolutePath())) {
						file.delete();
					}
				}
			}
		} catch (Exception error) {
			FileLog.e(error);
		}
	}

	public File photo(Person person) {
		if (person == null || TextUtils.isEmpty(person.photo))
			return null;
		File file = new File(person.photo);
		try {
			// Returns the file only when its canonical parent is the photo folder itself, so
			// stored paths elsewhere yield null.
			return file.isFile() && file.getCanonicalFile().getParentFile().equals(photos.getCanonicalFile()) ? file : null;
		} catch (Exception ignored) {
			return null;
		}
	}
}
