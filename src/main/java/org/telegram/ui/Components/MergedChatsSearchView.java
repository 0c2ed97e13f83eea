/*
 * Shows one search list that merges several sources: the per-account DialogsSearchAdapter results,
 * local results from the delegate, and cached messages from max accounts. search() resets all
 * state, restarts each source's search and schedules findLocal after a delay, and findLocal then
 * starts the cached max-message lookups. Adapter observers, adapter delegate callbacks and async
 * results all go through schedulePublish into publish. publish rebuilds the flat rows list, with a
 * header row in front of each section. close() detaches the observers and cancels pending
 * runnables, and afterwards the public and scheduled methods return early.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Adapters.DialogsSearchAdapter;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.GraySectionCell;

public final class MergedChatsSearchView extends FrameLayout {
	private final Theme.ResourcesProvider resources;
	private final Delegate delegate;
	private final int owner, folderId;
	private final String maxOwner;
	private final RecyclerListView list;
	private final EmptyTextProgressView empty;
	/**
	 * Cached max-message rows keyed by account uuid. The map is cleared on every new search, and
	 * it keeps sections in the order each account first answered.
	 */
	private final LinkedHashMap<String, List<LocalResult>> maxMessages = new LinkedHashMap<>();
	private final ArrayList<Source> sources = new ArrayList<>();
	private final ArrayList<Row> rows = new ArrayList<>();
	private final Adapter adapter = new Adapter();
	/**
	 * Kept as fields so cancelRunOnUIThread can match the exact instances that were posted.
	 */
	private final Runnable publish = this::publish, findLocal = this::findLocal;
	private List<LocalResult> local = new ArrayList<>();
	private String query = "";
	/**
	 * Incremented on every search. Async callbacks compare it with their snapshot to detect stale
	 * results.
	 */
	private int generation;
	private boolean active = true;

	public MergedChatsSearchView(Context context, int owner, String maxOwner, int folderId, Theme.ResourcesProvider resources, Delegate delegate) {
		super(context);
		this.resources = resources;
		this.delegate = delegate;
		this.folderId = folderId;
		this.owner = owner;
		this.maxOwner = maxOwner;
		setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resources));
		list = new RecyclerListView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setItemAnimator(null);
		list.setAdapter(adapter);
		addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		empty = new EmptyTextProgressView(context);
		addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		list.setEmptyView(empty);
		var merged = this;
		// Local rows run their own open action, and source rows fetch the item from their adapter
		// at the stored position. Header rows do nothing.
		list.setOnItemClickListener((view, position) -> {
			if (!active || position < 0 || position >= rows.size()) return;
			var row = rows.get(position);
			if (row.local != null) row.local.open.accept(view);
			else if (row.source != null) {
				var item = row.source.adapter.getItem(row.position);
				if (item != null) delegate.open(row.source.account, item, merged.query);
			}
		});
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recycler, int x, int y) {
				if (!active || query.isEmpty() || y <= 0) return;
				var last = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
				var loading = new HashSet<Source>();
				// Looks at rows from 4 before to 7 after the last visible row, e.g. rows 16 to 27
				// when the last is 20. Each source is asked at most once per scroll event to load
				// more messages.
				for (var i = Math.max(0, last - 4); i < Math.min(rows.size(), last + 8); i++) {
					var source = rows.get(i).source;
					if (source != null && loading.add(source) && !source.adapter.isSearching() && !source.adapter.isMessagesSearchEndReached()) source.adapter.loadMoreSearchMessages();
				}
			}
		});
		// A max-only view (maxOwner set) has no native sources. Otherwise there is one source per
		// activated account, limited to owner when owner is 0 or more.
		if (maxOwner == null) for (var i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) if (UserConfig.getInstance(i).isClientActivated() && (owner < 0 || owner == i)) sources.add(new Source(context, i));
		publish();
	}

	public void search(String query) {
		if (!active) return;
		// Trims the query and collapses runs of whitespace, e.g. "  a   b " becomes "a b". null
		// becomes "".
		this.query = query == null ? "" : query.trim().replaceAll("\\s+", " ");
		generation++;
		maxMessages.clear();
		local = new ArrayList<>();
		rows.clear();
		adapter.notifyDataSetChanged();
		for (var source : sources) source.adapter.searchDialogs(this.query, folderId, false);
		AndroidUtilities.cancelRunOnUIThread(findLocal);
		// The local lookup is debounced by 250 ms, and an empty query gets no local results at
		// all.
		if (!this.query.isEmpty()) AndroidUtilities.runOnUIThread(findLocal, 250);
		publish();
		list.scrollToPosition(0);
	}

	public void refreshLocal() {
		if (active && !query.isEmpty()) {
			AndroidUtilities.cancelRunOnUIThread(findLocal);
			AndroidUtilities.runOnUIThread(findLocal, 120);
		}
	}

	private void findLocal() {
		if (!active) return;
		local = delegate.localResults(query);
		publish();
		findMaxMessages();
	}

	private void findMaxMessages() {
		// Cached max messages are searched only when the view is not bound to one native account.
		if (owner >= 0 || query.isEmpty()) return;
		var snapshot = generation;
		var search = query;
		for (var account : MaxAccounts.get().accounts()) {
			if (maxOwner != null && !maxOwner.equals(account.uuid)) continue;
			MaxAccounts.get().searchCached(account.uuid, search, result -> {
				// Drop results of a search that has since been replaced
				if (!active || generation != snapshot) return;
				// The account is looked up again at callback time because it may have been removed
				// meanwhile.
				var live = MaxAccounts.get().account(account.uuid);
				if (live == null) return;
				var rows = new ArrayList<LocalResult>();
				for (var item : result) {
					var chat = live.chat(item.chat);
					// Folder 1 keeps only archived chats.
					if (chat == null || chat.removed || folderId == 1 && !chat.archived) continue;
					LinkedContacts.Route route;
					// A chat id of 0 is routed as the saved-messages chat.
					if (chat.id == 0) route = LinkedContacts.maxSavedRoute(live);
					else route = LinkedContacts.maxRoute(live, chat.peer);
					rows.add(new LocalResult(chat.title, LocaleController.getString(R.string.MergedSearchMaxCached), item.message.text, route == null ? Collections.emptyList() : Collections.singletonList(route), view -> delegate.openMaxMessage(live.uuid, item.chat, item.message.id, item.message.time)));
				}
				maxMessages.put(live.uuid, rows);
				schedulePublish();
			});
		}
	}

	private void schedulePublish() {
		if (active) {
			// Re-posting with a 20 ms delay folds a burst of change notifications into one
			// rebuild.
			AndroidUtilities.cancelRunOnUIThread(publish);
			AndroidUtilities.runOnUIThread(publish, 20);
		}
	}

	/**
	 * Sections are built in this order: local chats first, then the cached max messages of each
	 * account, then each native source in account order.
	 */
	private void publish() {
		if (!active) return;
		rows.clear();
		if (!local.isEmpty()) {
			rows.add(new Row(LocaleController.getString(R.string.Chats)));
			for (var item : local) rows.add(new Row(item));
		}
		for (var result : maxMessages.values()) if (!result.isEmpty()) {
			rows.add(new Row(LocaleController.getString(R.string.MergedSearchMaxCached)));
			for (var result2 : result) rows.add(new Row(result2));
		}
		var searching = false;
		for (var source : sources) {
			searching |= source.adapter.isSearching();
			if (!source.adapter.hasCurrentSearchResults()) continue;
			var count = source.adapter.getItemCount();
			var items = new ArrayList<Row>();
			var message = false;
			for (var i = 0; i < count; i++) {
				// Rows of inner view type 7 are left out of the merged list.
				if (source.adapter.getItemViewType(i) == 7) continue;
				var item = source.adapter.getItem(i);
				if (item instanceof TLRPC.User user) {
					var openedGroup = false;
					// Hides a user row when a grouped local result already has a route to the same
					// account and peer.
					for (var result : local)
						if (result.grouped)
							for (var route : result.routes)
								if (route.account() == source.account && route.peer == user.id) openedGroup = true;
					if (openedGroup) continue;
				}
				items.add(new Row(source, i));
				// A source section is shown only if it holds an item that is not the "section"
				// marker, or a row of view type 6.
				message |= item != null && !"section".equals(item) || source.adapter.getItemViewType(i) == 6;
			}
			if (message) {
				rows.add(new Row(delegate.title(source.account)));
				rows.addAll(items);
			}
		}
		adapter.notifyDataSetChanged();
		empty.setText(LocaleController.getString(query.isEmpty() ? R.string.MergedSearchHint : R.string.NoResult));
		// The progress indicator shows only while some source is still searching and nothing is
		// listed yet.
		if (searching && rows.isEmpty()) empty.showProgress();
		else empty.showTextView();
	}

	public void close() {
		if (!active) return;
		active = false;
		AndroidUtilities.cancelRunOnUIThread(findLocal);
		AndroidUtilities.cancelRunOnUIThread(publish);
		for (var source : sources) {
			// Every registration made in the Source constructor is undone here, and each adapter's
			// search is cleared.
			NotificationCenter.getInstance(source.account).removeObserver(source.connectionChanged, NotificationCenter.didUpdateConnectionState);
			source.adapter.unregisterAdapterDataObserver(source.observer);
			source.adapter.searchDialogs(null, folderId, false);
			source.adapter.setDelegate(null);
		}
		sources.clear();
		rows.clear();
		local = new ArrayList<>();
		maxMessages.clear();
		list.setEmptyView(null);
		list.setAdapter(null);
	}

	public interface Delegate {
		List<LocalResult> localResults(String query);

		String title(int account);

		void open(int account, Object item, String query);

		void openMaxMessage(String account, long chat, String message, long time);
	}

	/**
	 * A result row supplied from outside the native adapters. When grouped is set, publish hides
	 * native user rows that share one of its routes.
	 */
	public static final class LocalResult {
		public final String title, detail, preview;
		public final List<LinkedContacts.Route> routes;
		public final Consumer<View> open;
		public boolean grouped;

		public LocalResult(String title, String detail, String preview, List<LinkedContacts.Route> routes, Consumer<View> open) {
			this.title = title;
			this.detail = detail;
			this.preview = preview;
			this.routes = routes;
			this.open = open;
		}
	}

	/**
	 * Exactly one of header, local or source is set by each constructor. position indexes into the
	 * source adapter.
	 */
	private static final class Row {
		String header;
		LocalResult local;
		Source source;
		int position;

		Row(String header) {
			this.header = header;
		}

		Row(LocalResult local) {
			this.local = local;
		}

		Row(Source source, int position) {
			this.source = source;
			this.position = position;
		}
	}

	private final class Source {
		final int account;
		final DialogsSearchAdapter adapter;
		/**
		 * Held in a field so close() can remove the same delegate instance it registered.
		 */
		final NotificationCenter.NotificationCenterDelegate connectionChanged = this::connectionChanged;
		final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				schedulePublish();
			}

			@Override
			public void onItemRangeChanged(int start, int count) {
				schedulePublish();
			}

			@Override
			public void onItemRangeInserted(int start, int count) {
				schedulePublish();
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				schedulePublish();
			}
		};

		Source(Context context, int account) {
			this.account = account;
			adapter = new DialogsSearchAdapter(context, null, 1, 0, null, true, resources, account);
			adapter.setDelegate(new DialogsSearchAdapter.DialogsSearchAdapterDelegate() {
				public boolean isSelected(long id) {return false;}

				// A sub-dialog press opens that id with the current query.
				public void didPressedOnSubDialog(long id) {delegate.open(account, id, query);}

				public void needRemoveHint(long id) {}

				public void needClearList() {adapter.clearRecentSearch();}

				public void runResultsEnterAnimation() {schedulePublish();}

				public void searchStateChanged(boolean loading, boolean full) {schedulePublish();}

				public long getSearchForumDialogId() {return 0;}

				public void didPressedBlockedDialog(View view, long id) {}
			});
			adapter.registerAdapterDataObserver(observer);
			adapter.setSponsoredSearch(false);
			updateNetworkMode();
			NotificationCenter.getInstance(account).addObserver(connectionChanged, NotificationCenter.didUpdateConnectionState);
		}

		/**
		 * After a connection change the local-only mode is recomputed, and the current query is
		 * searched again.
		 */
		void connectionChanged(int id, int account, Object... args) {
			if (!active) return;
			updateNetworkMode();
			adapter.searchDialogs(query, folderId, false);
		}

		void updateNetworkMode() {
			var state = ConnectionsManager.getInstance(account).getConnectionState();
			// Search only local data unless the connection state is 3 or 5
			adapter.setLocalOnly(state != 3 && state != 5);
		}
	}

	private final class Adapter extends RecyclerListView.SelectionAdapter {
		@Override
		public int getItemCount() {return rows.size();}

		@Override
		public int getItemViewType(int position) {
			var row = rows.get(position);
			if (row.header != null) return -1;
			if (row.local != null) return -2;
			// Encodes the source account and its own view type into one value
			return 4096 + row.source.account * 64 + row.source.adapter.getItemViewType(row.position);
		}

		@Override
		public boolean isEnabled(RecyclerView.ViewHolder holder) {
			// Native rows ask their inner adapter whether they are clickable. Otherwise only local
			// rows (type -2) are enabled, and headers are not.
			if (holder instanceof NativeHolder nativeHolder) return nativeHolder.source.adapter.isEnabled(nativeHolder.inner);
			return holder.getItemViewType() == -2;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == -1) return new RecyclerListView.Holder(new GraySectionCell(getContext()));
			if (viewType == -2) {
				var cell = new ContactFolderCell(getContext());
				cell.setChatStyle(UserConfig.selectedAccount, resources);
				return new RecyclerListView.Holder(cell);
			}
			// Reverses the encoding in getItemViewType, e.g. 4225 gives id 129, account 2 and
			// inner type 1. This relies on inner view types staying between 0 and 63.
			var id = viewType - 4096;
			var account = id / 64;
			var type = id % 64;
			for (var source : sources)
				if (source.account == account) return new NativeHolder(source.adapter.createViewHolder(parent, type), source);
			// Reached when no source matches the decoded account.
			throw new IllegalStateException("Search owner removed while binding");
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			var row = rows.get(position);
			if (row.header != null) {
				((GraySectionCell) holder.itemView).setText(row.header);
				return;
			}
			if (row.local != null) {
				var cell = (ContactFolderCell) holder.itemView;
				cell.bind(null, row.local.routes, row.local.title, row.local.detail, 0, false);
				cell.setPreview(row.local.preview, 0);
				// A divider is drawn on every row except the last.
				cell.setChatState(false, false, position < rows.size() - 1);
				return;
			}
			var nativeHolder = (NativeHolder) holder;
			// The source adapter binds its own holder at its own position, not the merged
			// position.
			row.source.adapter.bindViewHolder(nativeHolder.inner, row.position);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Lets the inner adapter release what it attached to its own holder.
			if (holder instanceof NativeHolder nativeHolder) nativeHolder.source.adapter.onViewRecycled(nativeHolder.inner);
		}
	}

	/**
	 * Wraps an inner adapter's holder so that its itemView can be shown in this list, together
	 * with the Source that created it.
	 */
	private static final class NativeHolder extends RecyclerView.ViewHolder {
		final RecyclerView.ViewHolder inner;
		final Source source;

		NativeHolder(RecyclerView.ViewHolder inner, Source source) {
			super(inner.itemView);
			this.inner = inner;
			this.source = source;
		}
	}
}
