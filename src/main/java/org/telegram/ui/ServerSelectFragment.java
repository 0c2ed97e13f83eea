package org.telegram.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxFrame;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgRuBootstrap;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/** The server chooser: Telegram, the registered servers, and MAX. */
public class ServerSelectFragment extends ServerLoginFragment {
    /**
     * At most four TCP probes run at once, and further servers queue behind them.
     */
    private final ExecutorService pingPool = Executors.newFixedThreadPool(4);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The state per server id: -2 while a probe is in flight, -1 when it did not answer, otherwise
     * the latency in milliseconds. A missing entry is shown as checking.
     */
    private final java.util.HashMap<String, Integer> pingCache = new java.util.HashMap<>();
    /** Address parked against each cached latency - a server's endpoint can change under
     *  the same id, which would otherwise keep showing the old latency. */
    private final java.util.HashMap<String, String> pingAddresses = new java.util.HashMap<>();
    /** Per-server probe id: the latencies of every server are measured in parallel, so a
     *  late reply of a probe that has been superseded by a newer one must not overwrite it. */
    private final java.util.HashMap<String, Integer> probeEpochs = new java.util.HashMap<>();

    /** Per-probe ids for the MAX row, same late-reply defence as the registered servers. */
    private int maxProbeEpoch;
    /**
     * The same encoding as pingCache. It starts at -2 so the MAX row reads as checking before its
     * first probe.
     */
    private int maxPing = -2;
    /** Time of the last full availability round. */
    private long lastCheck;
    /** Set once the fragment is created; availability probes only run while it is set. */
    private boolean monitoring;
    /** Reports MAX as unreachable when its probe does not answer in time. */
    private java.lang.Runnable maxTimeout;
    /** Reloads the list whenever the custom servers change. */
    private final java.lang.Runnable customServersChangedListener = this::reloadServers;
    /** The short-lived connection of the MAX probe in flight. */
    private MaxConnection maxProbe;

    private final List<OwpengramServer> servers = new ArrayList<>();
    private ListAdapter adapter;
    private RecyclerListView listView;

    public ServerSelectFragment() {
        super(-1);
    }

    public ServerSelectFragment(int account) {
        super(account);
    }

    @Override
    public boolean onFragmentCreate() {
        // This runs while monitoring is still false, so it only fills the list without probing.
        // pingAll then starts the single initial round and stamps lastCheck.
        reloadServers();
        monitoring = true;
        pingAll();
        // This listener is removed again in onFragmentDestroy.
        OwpengramServers.addCustomServersChangedListener(customServersChangedListener);
        // Server-published metadata changes over time - merge fresh values in.
        OwpengramServers.refreshServersInfo();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ServerChooseTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button: any pending connect request is cancelled before leaving.
                if (id == -1) {
                    cancelConnectRequest();
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView = root;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter = new ListAdapter(context));
        listView.setVerticalScrollBarEnabled(false);
        // Without an item animator, the frequent notifyItemChanged calls from probe replies
        // repaint the row in place instead of cross-fading it.
        listView.setItemAnimator(null);
        // The add and restore rows take their taps through their own click listener (secondaryRow).
        listView.setOnItemClickListener((view, position) -> {
            if (adapter.getItemViewType(position) != ROW_ADD && adapter.getItemViewType(position) != ROW_RESTORE_MAX) onRowClick(position);
        });
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // This interrupts the running probes. Replies still posted afterwards are dropped by the
        // destroyed checks.
        pingPool.shutdownNow();
        closeMaxProbe();
        OwpengramServers.removeCustomServersChangedListener(customServersChangedListener);
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // After returning to the screen, a full round runs again only if more than 30000 ms have
        // passed since the last one.
        if (monitoring && SystemClock.elapsedRealtime() - lastCheck > 30000) {
            pingAll();
        }
    }

    /** View types of the list rows. */
    private static final int ROW_HEADER = 0;
    private static final int ROW_SERVER = 1;
    private static final int ROW_ADD = 2;
    private static final int ROW_SPACER = 3;
    private static final int ROW_MAX = 4;
    private static final int ROW_INTRO = 5;
    private static final int ROW_RESTORE_MAX = 6;

    private static final int[] AVATAR_COLORS = new int[] {-1754827, -1684967, -12345273, -16743539, -15108398, -8708190, -688361};
    /**
     * Decoded logos keyed by id + source, shared across fragments.
     */
    private static final java.util.HashMap<String, Bitmap> SERVER_LOGO_CACHE
        = new java.util.HashMap<>();

    private void reloadServers() {
        servers.clear();
        servers.addAll(OwpengramServers.listServers());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (!monitoring) {
            return;
        }
        // Probe only servers whose address changed. An entry with the address already
        // parked was already probed for it - re-probing would just repeat the wait and
        // blank the latency.
        for (OwpengramServer server : servers) {
            String address = server.host + ":" + server.port;
            // The parked address matching means this address was already probed or is being
            // probed.
            if (address.equals(pingAddresses.get(server.id))) {
                continue;
            }
            pingServer(server);
        }
    }

    private void pingAll() {
        if (destroyed || !monitoring) {
            return;
        }
        lastCheck = SystemClock.elapsedRealtime();
        for (OwpengramServer server : servers) {
            pingServer(server);
        }
        if (!maxHidden()) {
            pingMax();
        }
    }

    private static boolean maxHidden() {
        return MessagesController.getGlobalMainSettings().getBoolean("max_connector_hidden", false);
    }

    /** Measures one registered server's availability, at most one probe in flight each. */
    private void pingServer(OwpengramServer server) {
        if (destroyed) {
            return;
        }
        final String id = server.id;
        // A probe already running for the same address is not started again; a changed
        // address always starts a new one.
        final String address = server.host + ":" + server.port;
        // While a probe is in flight (-2) for the same host:port, this returns without starting
        // another. A changed address falls through and starts a new probe, which supersedes the
        // old one through the epoch.
        if (Integer.valueOf(-2).equals(pingCache.get(id)) && address.equals(pingAddresses.get(id))) {
            return;
        }
        // The first probe for an id gets epoch 1, because getOrDefault supplies 0.
        final int epoch = probeEpochs.getOrDefault(id, 0) + 1;
        probeEpochs.put(id, epoch);
        // The address is parked before the probe starts, so a reloadServers in the meantime sees
        // it as already probed and does not start a duplicate.
        pingAddresses.put(id, address);
        pingCache.put(id, -2);
        updateRow(id);
        // The result arrives on a pool thread and is posted to the main thread. pingCache,
        // probeEpochs and the adapter are only touched there.
        checkAvailability(server, ping -> uiHandler.post(() -> {
            // A reply is applied only if no newer probe for this id has started since. An older
            // probe finishing late would otherwise overwrite the current state with a latency for
            // a previous address.
            if (destroyed || !java.util.Objects.equals(probeEpochs.getOrDefault(id, 0), epoch)) {
                return;
            }
            pingCache.put(id, ping);
            updateRow(id);
        }));
    }

    /**
     * Probes one server's availability on a worker thread, replying with the latency in
     * milliseconds or -1 when it does not answer.
     */
    protected void checkAvailability(OwpengramServer server, IntConsumer callback) {
        // The callback runs on the pool thread, not on the main thread.
        pingPool.submit(() -> callback.accept(pingTcp(OwpengramServers.connectHost(server), OwpengramServers.connectPort(server))));
    }

    /**
     * Probes the MAX endpoint's reachability. The default opens a short-lived connection and
     * times the handshake, replying -1 on an error.
     */
    protected void checkMaxAvailability(IntConsumer callback) {
        long started = SystemClock.elapsedRealtime();
        maxProbe = new MaxConnection(new MaxConnection.Events() {
            @Override
            public void event(MaxFrame frame) {
            }

            @Override
            public void disconnected() {
            }
        });
        // A fresh random UUID is passed for every probe. The reported time covers the whole
        // connect up to the handshake reply, and any error reports -1.
        maxProbe.connect(UUID.randomUUID().toString(), (payload, error) ->
                callback.accept(error == null ? (int) (SystemClock.elapsedRealtime() - started) : -1));
    }

    private void pingMax() {
        // A non-null maxProbe means a MAX probe is still in flight. It is cleared only by
        // finishMaxProbe or closeMaxProbe, so at most one handshake runs at a time.
        if (destroyed || maxProbe != null) {
            return;
        }
        closeMaxProbe();
        // The new epoch invalidates any reply or timeout still queued from an earlier probe before
        // this one's callbacks are created.
        maxProbeEpoch++;
        final int epoch = maxProbeEpoch;
        maxPing = -2;
        updateRow("max");
        // If neither a reply nor an error arrives within 8000 ms, MAX is shown as unreachable
        // (-1). The epoch still guards against a reply that comes later.
        maxTimeout = () -> finishMaxProbe(epoch, -1);
        uiHandler.postDelayed(maxTimeout, 8000);
        checkMaxAvailability(ping -> uiHandler.post(() -> finishMaxProbe(epoch, ping)));
    }

    /** Records one probe round's result unless a newer probe has superseded it. */
    private void finishMaxProbe(int epoch, int ping) {
        if (destroyed || epoch != maxProbeEpoch) {
            return;
        }
        // Bumping the epoch here makes whichever of the reply and the timeout arrives second a
        // no-op. For example, a probe started with epoch 3 answers first, the epoch becomes 4, and
        // the timeout still carrying 3 is dropped even if it had already been queued.
        maxProbeEpoch++;
        // Clearing maxProbe and the pending timeout here is what lets pingMax start a new round
        // later.
        closeMaxProbe();
        maxPing = ping;
        updateRow("max");
    }

    private void closeMaxProbe() {
        if (maxTimeout != null) {
            uiHandler.removeCallbacks(maxTimeout);
        }
        maxTimeout = null;
        if (maxProbe != null) {
            maxProbe.close();
            maxProbe = null;
        }
    }

    private int pingTcp(String host, int port) {
        long started = SystemClock.elapsedRealtime();
        try (Socket socket = new Socket()) {
            // Constructing InetSocketAddress resolves the host name first, so the measured time
            // includes the lookup. An unresolvable host or a connect slower than 3000 ms throws
            // and reports -1.
            socket.connect(new InetSocketAddress(host, port), 3000);
            return (int) (SystemClock.elapsedRealtime() - started);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Repaints one row, matched by its key - never a potentially stale precomputed position. */
    private void updateRow(String id) {
        if (adapter == null) {
            return;
        }
        // Rows are rebuilt so the position reflects the current list. Only the first row whose key
        // or server id matches is refreshed.
        List<Object> rows = buildRows();
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (id.equals(row) || row instanceof OwpengramServer && id.equals(((OwpengramServer) row).id)) {
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * The tg-ru entries and Telegram come first, then MAX (or the row restoring it once
     * hidden), then the user's own servers. Each row is either a server or a string key.
     */
    private List<Object> buildRows() {
        List<Object> rows = new ArrayList<>();
        rows.add("intro");
        rows.add("services");
        for (OwpengramServer server : servers) {
            if (TgRuBootstrap.matches(server)) {
                rows.add(server);
            }
        }
        for (OwpengramServer server : servers) {
            if (server.isTelegram) {
                rows.add(server);
            }
        }
        // Exactly one of the two rows is always present, so the positions of the rows after it do
        // not depend on the hidden flag.
        rows.add(maxHidden() ? "restore_max" : "max");
        List<OwpengramServer> own = new ArrayList<>();
        for (OwpengramServer server : servers) {
            if (!server.isTelegram && !TgRuBootstrap.matches(server)) {
                own.add(server);
            }
        }
        // The "custom" header is added even when the user has no servers of their own.
        rows.add("custom");
        rows.addAll(own);
        rows.add("add");
        rows.add("spacer");
        return rows;
    }

    private void onRowClick(int position) {
        List<Object> rows = buildRows();
        // Clicks are ignored while a join is in progress and for positions outside the list, such
        // as the -1 that addRowPosition returns when no "add" row exists.
        if (position < 0 || position >= rows.size() || joiningServer != null) {
            return;
        }
        Object item = rows.get(position);
        if ("max".equals(item)) {
            presentFragment(createServerInfo(null));
        } else if (item instanceof OwpengramServer) {
            presentFragment(createServerInfo((OwpengramServer) item));
        } else if ("restore_max".equals(item)) {
            // The flag is cleared before reloading, so buildRows puts the MAX row back, and then
            // MAX gets a fresh probe.
            MessagesController.getGlobalMainSettings().edit().putBoolean("max_connector_hidden", false).apply();
            reloadServers();
            if (monitoring) {
                pingMax();
            }
        } else if ("add".equals(item)) {
            openServerEditor(null);
        }
    }

    /** The configuration screen of one server, or of MAX when the server is null. */
    protected ServerInfoFragment createServerInfo(OwpengramServer server) {
        return new ServerInfoFragment(server, loginAccount, this::reloadServers);
    }

    /** Adding or editing a server; on save the list is reloaded and the server probed. */
    private void openServerEditor(OwpengramServer existing) {
        cancelConnectRequest();
        // The reload probes the server only if its address changed. The explicit call also
        // re-probes an unchanged address unless a probe for it is already running.
        presentFragment(new AddServerFragment(existing, server -> {
            reloadServers();
            pingServer(server);
        }));
    }

    /** A vertically centered text label in the theme's text color. */
    private static TextView label(Context context, String text, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setIncludeFontPadding(false);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private View buildIntro(Context context) {
        TextView view = label(context, LocaleController.getString(R.string.ServerChooseSubtitle), 14, false);
        view.setTag("server_picker_intro");
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        view.setLineSpacing(AndroidUtilities.dp(3), 1f);
        view.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(18), AndroidUtilities.dp(20), AndroidUtilities.dp(6));
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private View buildHeader(Context context) {
        TextView view = label(context, "", 14, true);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader));
        view.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** "+ add by address". */
    private View buildAddCell(Context context) {
        // The position is looked up at click time, because the row's index moves as servers are
        // added or removed.
        return secondaryRow(context, LocaleController.getString(R.string.ServerAddByAddress), LocaleController.getString(R.string.ServerAddByAddressHint), R.drawable.msg_add, () -> onRowClick(addRowPosition()));
    }

    /** Shown instead of the MAX row once it has been hidden, to bring it back. */
    private View buildRestoreMax(Context context) {
        return secondaryRow(context, LocaleController.getString(R.string.ServerRestoreMax), LocaleController.getString(R.string.ServerRestoreMaxHint), R.drawable.server_max, () -> onRowClick(buildRows().indexOf("restore_max")));
    }

    /** The two low-weight rows: a glyph, a title and a hint. */
    private View secondaryRow(Context context, String title, String hint, int icon, Runnable action) {
        FrameLayout row = new FrameLayout(context);
        row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
        LinearLayout inner = new LinearLayout(context);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        inner.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(14), AndroidUtilities.dp(14), AndroidUtilities.dp(14));
        inner.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite), Theme.getColor(Theme.key_listSelector)));
        ImageView glyph = new ImageView(context);
        glyph.setImageResource(icon);
        glyph.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only the add glyph is tinted; the MAX logo keeps its own colors.
        if (icon == R.drawable.msg_add) {
            glyph.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        }
        inner.addView(glyph, LayoutHelper.createLinear(28, 28, 0f, 0, 14, 0));
        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.addView(label(context, title, 15, true), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        TextView hintView = label(context, hint, 12, false);
        hintView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        textBlock.addView(hintView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 4, 0, 0));
        inner.addView(textBlock, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        row.addView(inner, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // The click is checked against a join in progress here, and onRowClick checks again.
        inner.setOnClickListener(view -> {
            if (joiningServer == null) {
                action.run();
            }
        });
        row.setContentDescription(title + ". " + hint);
        row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private int addRowPosition() {
        List<Object> rows = buildRows();
        for (int i = 0; i < rows.size(); i++) {
            if ("add".equals(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private View buildSpacer(Context context) {
        View spacer = new View(context);
        spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(24)));
        return spacer;
    }

    /**
     * Logo for a server: the bundled drawable for the Telegram, tg-ru and owpengram
     * entries, otherwise the registered logo file; null when there is none.
     * The decoded bitmap is memoized: binding runs once per visible cell per layout pass,
     * so re-reading the file from disk on every scroll would be pure waste.
     */
    static Bitmap serverLogo(Context context, OwpengramServer server) {
        if (context == null || server == null) {
            return null;
        }
        int resId = 0;
        // Precedence: the Telegram entry, then tg-ru by id or identity, then the bundled owpengram
        // logo, which applies only when no logo file is registered.
        if ("telegram".equals(server.id)) {
            resId = R.drawable.server_telegram;
        } else if (OwpengramServer.isTgRuId(server.id) || "tg-ru".equals(server.serverIdentity)) {
            resId = R.drawable.server_tg_ru;
        } else if (TextUtils.isEmpty(server.logoPath) && "owpengram".equals(server.id)) {
            resId = R.drawable.server_owpengram;
        }
        // A null return here makes the cell fall back to the letter avatar.
        if (resId == 0 && TextUtils.isEmpty(server.logoPath)) {
            return null;
        }
        // The key includes the source, so a server whose logo file path changes gets a new entry.
        // For example, id "a" with logo file "/p/l.png" gives "a|/p/l.png".
        String key = server.id + "|" + (resId != 0 ? String.valueOf(resId) : server.logoPath);
        Bitmap bitmap = SERVER_LOGO_CACHE.get(key);
        if (bitmap == null) {
            try {
                bitmap = resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : BitmapFactory.decodeFile(server.logoPath);
            } catch (Throwable e) {
                bitmap = null;
            }
            if (bitmap != null) {
                SERVER_LOGO_CACHE.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** The sign-in medium as a sentence; a null server stands for MAX. */
    static String signInHint(OwpengramServer server) {
        if (server == null) {
            return LocaleController.getString(R.string.ServerMaxHint);
        }
        if (server.isTelegram) {
            return LocaleController.getString(R.string.ServerPhoneHint);
        }
        if ("ldap".equals(server.authMode)) {
            return LocaleController.getString(R.string.ServerWorkHint);
        }
        if ("email".equals(server.authMode)) {
            return LocaleController.getString(R.string.ServerEmailHint);
        }
        // Any other auth mode falls back to the phone hint.
        return LocaleController.getString(R.string.ServerPhoneHint);
    }

    /** Status color for a probe state (null or -2 checking, negative unreachable, else the
     *  latency), with lighter shades on dark surfaces. */
    static int availabilityColor(int surfaceColor, Integer state) {
        // Null means no probe result has been recorded yet, which is shown as checking.
        if (state == null || state == -2) {
            return Theme.getColor(Theme.key_windowBackgroundWhiteGrayText);
        }
        // Surfaces with luminance below 0.5 count as dark and get the lighter shades.
        boolean dark = ColorUtils.calculateLuminance(surfaceColor) < 0.5;
        if (state < 0) {
            return dark ? -1461412 : -6659840;
        }
        return dark ? -9056864 : -14451372;
    }

    /** A server's availability sits as a colored dot with its state spelled out, so the
     *  state is never carried by hue alone. */
    private class ServerCell extends FrameLayout {
        // Snapshot taken at construction, used for the background and the status colors.
        private final int surfaceColor = Theme.getColor(Theme.key_windowBackgroundWhite);
        /** Every bind settles all of these views, including the hidden ones, since cells
         *  are recycled between servers and MAX. */
        private final FrameLayout logoBox;
        private final ImageView logo;
        private final TextView letter;
        private final TextView nameTv;
        private final TextView descriptionTv;
        private final View statusDot;
        private final TextView statusTv;
        private ValueAnimator pulse;

        ServerCell(Context context) {
            super(context);
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            LinearLayout inner = new LinearLayout(context);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            inner.setBaselineAligned(false);
            inner.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(14));
            inner.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(16), surfaceColor, Theme.getColor(Theme.key_listSelector)));
            // The surface is one clickable element: without this every label inside reads
            // as its own item in screen readers.
            inner.setDuplicateParentStateEnabled(true);
            inner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            logoBox = new FrameLayout(context);
            logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoBox.addView(logo, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            letter = label(context, "", 21, true);
            letter.setTextColor(0xffffffff);
            letter.setGravity(Gravity.CENTER);
            logoBox.addView(letter, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            inner.addView(logoBox, LayoutHelper.createLinear(48, 48, 0f, 0, 14, 0));

            LinearLayout textBlock = new LinearLayout(context);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            nameTv = label(context, "", 17, true);
            nameTv.setMaxLines(2);
            nameTv.setEllipsize(TextUtils.TruncateAt.END);
            textBlock.addView(nameTv, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            descriptionTv = label(context, "", 13, false);
            descriptionTv.setMaxLines(2);
            descriptionTv.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            textBlock.addView(descriptionTv, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 5, 0, 0));
            LinearLayout statusLine = new LinearLayout(context);
            statusLine.setGravity(Gravity.CENTER_VERTICAL);
            statusLine.setBaselineAligned(false);
            statusDot = new View(context);
            statusLine.addView(statusDot, LayoutHelper.createLinear(6, 6, 0f, 0, 7, 0));
            statusTv = label(context, "", 12, false);
            statusTv.setSingleLine(true);
            statusTv.setEllipsize(TextUtils.TruncateAt.END);
            statusLine.addView(statusTv, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
            textBlock.addView(statusLine, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 7, 0, 0));
            inner.addView(textBlock, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

            ImageView chevron = new ImageView(context);
            chevron.setImageResource(R.drawable.msg_arrowright);
            chevron.setScaleType(ImageView.ScaleType.CENTER);
            chevron.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            inner.addView(chevron, LayoutHelper.createLinear(28, 32, 6f, 0, 0, 0));

            addView(inner, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        void bind(OwpengramServer server, Integer state) {
            setTag("server:" + server.id);
            bindIdentity(server.name, serverLogo(getContext(), server), signInHint(server));
            bindAvailability(state);
        }

        /** MAX is placed like a server but is not one, so it shares the layout and pulse
         *  behavior but none of the server data paths. */
        void bindMax(Integer state) {
            setTag("server:max");
            // bindIdentity with a null bitmap prepares the letter avatar. The next lines override
            // it with the bundled MAX logo, so every field is still set on a recycled cell.
            bindIdentity("MAX", null, signInHint(null));
            logo.setImageResource(R.drawable.server_max);
            logo.setVisibility(VISIBLE);
            letter.setVisibility(GONE);
            logoBox.setBackground(null);
            bindAvailability(state);
        }

        private void bindIdentity(String name, Bitmap bitmap, String hint) {
            nameTv.setText(name);
            descriptionTv.setText(hint);
            // A server without a logo gets a generated, stable avatar: a colored circle
            // with the first letter of its name.
            logoBox.setBackground(bitmap == null ? Theme.createCircleDrawable(AndroidUtilities.dp(48), AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.length)]) : null);
            logo.setVisibility(bitmap == null ? GONE : VISIBLE);
            if (bitmap != null) {
                logo.setImageBitmap(bitmap);
            }
            letter.setVisibility(bitmap == null ? VISIBLE : GONE);
            // An empty name would make substring fail, so it shows "?" instead.
            letter.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
        }

        private void bindAvailability(Integer state) {
            // The pulse from a previous bind is always stopped and the dot made fully opaque
            // again, so a recycled cell never keeps pulsing after its state resolved.
            stopPulse();
            int color = availabilityColor(surfaceColor, state);
            if (state == null || state == -2) {
                statusTv.setText(LocaleController.getString(R.string.ServerChecking));
                // The dot only pulses while checking, and only when motion is allowed.
                if (ProfilesFolder.motion()) {
                    startPulse();
                }
            } else if (state < 0) {
                statusTv.setText(LocaleController.getString(R.string.ServerNoResponse));
            } else {
                // The state is unboxed for the integer format argument.
                statusTv.setText(LocaleController.formatString(R.string.ServerOnlineLatency, (int) state));
            }
            statusTv.setTextColor(color);
            statusDot.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(6), color));
            // Screen readers get the same fields a sighted user reads, in reading order.
            setContentDescription(nameTv.getText() + ". " + descriptionTv.getText() + ". " + statusTv.getText() + ". " + LocaleController.getString(R.string.ServerInfoTitle));
        }

        private void startPulse() {
            pulse = ValueAnimator.ofFloat(0.4f, 1f);
            pulse.setDuration(700);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(a -> statusDot.setAlpha((float) a.getAnimatedValue()));
            pulse.start();
        }

        private void stopPulse() {
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
            }
            statusDot.setAlpha(1f);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The animator repeats forever, so it is stopped when the cell leaves the window.
            stopPulse();
            super.onDetachedFromWindow();
        }
    }

    class ServerHolder extends RecyclerView.ViewHolder {
        final ServerCell cell;

        ServerHolder(ServerCell cell) {
            super(cell);
            this.cell = cell;
        }
    }

    static class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView tv;

        HeaderHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter {
        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return buildRows().size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = buildRows().get(position);
            if (item instanceof OwpengramServer) {
                return ROW_SERVER;
            }
            if ("add".equals(item)) {
                return ROW_ADD;
            }
            if ("spacer".equals(item)) {
                return ROW_SPACER;
            }
            if ("max".equals(item)) {
                return ROW_MAX;
            }
            if ("intro".equals(item)) {
                return ROW_INTRO;
            }
            if ("restore_max".equals(item)) {
                return ROW_RESTORE_MAX;
            }
            // "services" and "custom" both fall through to here, and the header text is chosen at
            // bind time.
            return ROW_HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case ROW_HEADER:
                    return new HeaderHolder(buildHeader(context));
                case ROW_SERVER:
                    return new ServerHolder(new ServerCell(context));
                case ROW_MAX:
                    // MAX reuses ServerCell, so cells are recycled between servers and MAX. This
                    // is why every bind sets all of the cell's views.
                    return new ServerHolder(new ServerCell(context));
                case ROW_INTRO:
                    return new SimpleHolder(buildIntro(context));
                case ROW_RESTORE_MAX:
                    return new SimpleHolder(buildRestoreMax(context));
                case ROW_ADD:
                    return new SimpleHolder(buildAddCell(context));
                default:
                    return new SimpleHolder(buildSpacer(context));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            Object item = buildRows().get(position);
            if (type == ROW_MAX) {
                ((ServerHolder) holder).cell.bindMax(maxPing);
            } else if (type == ROW_SERVER) {
                OwpengramServer server = (OwpengramServer) item;
                ((ServerHolder) holder).cell.bind(server, pingCache.get(server.id));
            } else if (type == ROW_HEADER) {
                String key = (String) item;
                ((HeaderHolder) holder).tv.setText(LocaleController.getString("services".equals(key) ? R.string.ServerServicesHeader : R.string.ServerSavedHeader));
            }
        }
    }
}
