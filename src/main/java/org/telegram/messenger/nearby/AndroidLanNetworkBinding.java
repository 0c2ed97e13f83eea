/*
 * Builds the set of local IPv4 bindings that nearby LAN traffic may use on Android and answers
 * which binding fits a destination or an incoming connection. refresh asks the Backend for system
 * networks and raw interfaces, turns usable addresses into offers, and publishes them to a
 * Registry that later lookups read. Offers from physical networks carry a network handle and are
 * tied to that Network for sockets. Offers from Wi-Fi-like or proven peer-to-peer interfaces are
 * fallbacks bound only by local address. Changes in peer-to-peer proof prune published offers and
 * then notify the registered listener; close empties everything and stops further refreshes.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Objects;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AndroidLanNetworkBinding
    implements NearbyLanBinding.Source, AutoCloseable {

  /**
   * Source of networks, interfaces, SDK level and socket binding; the Platform implementation
   * wraps the Android APIs, and other implementations can be passed in through the package
   * constructor.
   */
  private final Backend backend;
  private final NearbyLanBinding.Registry registry = new NearbyLanBinding.Registry();
  /**
   * Maps each published network offer's key to the NetworkView it came from; refresh replaces it
   * wholesale, and openTcp and bindDatagram read it under the same lock to find the Network to
   * bind to.
   */
  private Map<String, NetworkView> allowedNetworks = Collections.emptyMap();
  /**
   * Volatile because proofChanged runs it outside the lock while setChangedListener or close may
   * replace it.
   */
  private volatile Runnable changedListener = () -> {};
  /**
   * Once true, refresh and proofChanged return at once and close does nothing further.
   */
  private boolean closed;
  /**
   * Counts of refusals and refresh outcomes, each incremented at the matching branch below.
   */
  private long bindFailures;
  private long excludedFallbacks;
  private long failedRefreshes;
  private long incompleteExclusions;
  private long loopbackRefusals;
  private long refreshes;
  private long tcpUnsupported;
  private long unknownInterfaces;

  AndroidLanNetworkBinding(final Backend backend) {
    this.backend = Objects.requireNonNull(backend);
    // Backend change notifications go to proofChanged, which prunes offers whose peer-to-peer
    // proof has lapsed.
    backend.setChangedListener(this::proofChanged);
  }

  AndroidLanNetworkBinding(final Context context) {
    this(new Platform(context));
  }

  @Override
  public synchronized void refresh() {
    if (closed)
      return;
    // A SocketException or SecurityException anywhere in the pass drops all bindings rather than
    // leaving stale ones published.
    try {
      final List<NetworkView> allNetworks = backend.networks();
      final Set<InetAddress> allowedAddresses = new HashSet<>();
      final Set<InetAddress> usableAddresses = new HashSet<>();
      final Set<String> allowedInterfaces = new HashSet<>();
      final List<NearbyLanBinding.Offer> candidates = new ArrayList<>();
      final Map<String, NetworkView> candidateNetworks = new HashMap<>();
      // Stays true only if every network not marked allowed reports complete exclusions; the
      // Platform backend always reports false, so any such network there blocks non-peer-to-peer
      // fallbacks.
      boolean exclusionsComplete = true;
      // First pass: addresses and interface names of networks not marked allowed are gathered so
      // the fallback pass can skip interfaces that belong to them.
      for (final NetworkView view : allNetworks) {
        if (view.allowed)
          continue;
        exclusionsComplete &= view.exclusionsComplete;
        for (final LocalAddress address : view.addresses) {
          allowedAddresses.add(address.address);
          if (address.name != null)
            allowedInterfaces.add(address.name);
        }
      }
      // Second pass: each usable address of an allowed network becomes a NETWORK offer carrying
      // that network's handle and id.
      for (final NetworkView view : allNetworks) {
        if (!view.allowed)
          continue;
        for (final LocalAddress address : view.addresses) {
          if (!usable(address)) {
            if (address.loopback)
              loopbackRefusals++;
            continue;
          }
          final NearbyLanBinding.Offer offer = new NearbyLanBinding.Offer(
              view.handle,
              address.address,
              address.prefix,
              address.name,
              view.id,
              NearbyLanBinding.Provenance.NETWORK);
          candidates.add(offer);
          // Keyed by the offer's own key so a later Binding's key can find the Network again.
          candidateNetworks.put(offer.key(), view);
          usableAddresses.add(address.address);
        }
      }
      final Set<String> p2pInterfaces = backend.provenP2pInterfaces();
      // Fallback pass over raw interfaces. Addresses already offered through a network are
      // skipped. Then come, in order, unusable addresses, addresses or names owned by excluded
      // networks, non-peer-to-peer interfaces when exclusions are incomplete, and names that do
      // not look Wi-Fi-like.
      for (final LocalAddress address : backend.interfaces()) {
        if (usableAddresses.contains(address.address))
          continue;
        if (!usable(address)) {
          if (address.loopback)
            loopbackRefusals++;
          continue;
        }
        if (allowedAddresses.contains(address.address)
            || allowedInterfaces.contains(address.name)) {
          excludedFallbacks++;
          continue;
        }
        final boolean p2p = p2pInterfaces.contains(address.name);
        if (!p2p && !exclusionsComplete) {
          incompleteExclusions++;
          continue;
        }
        if (!p2p && !wifiLocalName(address.name)) {
          unknownInterfaces++;
          continue;
        }
        // Fallback offers have handle 0 and a source key of "p2p:" or "local:" plus the interface
        // name; proofChanged relies on the "p2p:" prefix.
        candidates.add(new NearbyLanBinding.Offer(
            0,
            address.address,
            address.prefix,
            address.name,
            (p2p ? "p2p:" : "local:") + address.name,
            NearbyLanBinding.Provenance.WIFI_LOCAL));
      }
      registry.publish(candidates);
      allowedNetworks = Collections.unmodifiableMap(candidateNetworks);
      refreshes++;
    } catch (final SocketException | SecurityException error) {
      registry.publish(Collections.emptyList());
      allowedNetworks = Collections.emptyMap();
      failedRefreshes++;
    }
  }

  private static boolean usable(final LocalAddress address) {
    return address.up
        && !address.loopback
        && !address.pointToPoint
        && address.address instanceof Inet4Address
        && !address.address.isAnyLocalAddress()
        && !address.address.isMulticastAddress()
        && address.prefix >= 1
        && address.prefix <= 32;
  }

  /**
   * Matches the whole lowercased name, so "WLAN0", "wlan0.1", "ap0" and "p2p-wlan0-1" pass, while
   * "rmnet0" and "eth0" do not.
   */
  static boolean wifiLocalName(final String name) {
    if (name == null)
      return false;
    final String value = name.toLowerCase(Locale.ROOT);
    return value.matches("(?:wlan|swlan|wifi|ap|p2p)[0-9]+(?:[-_.][a-z0-9]+)*")
        || value.matches("p2p-(?:dev-)?wlan[0-9]+(?:[-_.][a-z0-9]+)*");
  }

  static boolean physical(
      final NetworkCapabilities capabilities) {
    return capabilities != null
        && physical(
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  /**
   * A network counts as physical only when it has no VPN transport and has Wi-Fi or Ethernet
   * transport; Wi-Fi over a VPN yields false.
   */
  static boolean physical(
      final boolean vpn,
      final boolean wifi,
      final boolean ethernet) {
    return !vpn && (wifi || ethernet);
  }

  /**
   * Fallback bindings are always eligible. Network bindings are refused below SDK 21, and from SDK
   * 23 on also when they carry no network handle.
   */
  private boolean tcpEligible(
      final NearbyLanBinding.Binding selected) {
    if (selected == null)
      return false;
    if (selected.provenance == NearbyLanBinding.Provenance.NETWORK
        && (backend.sdk() < 21
            || (backend.sdk() >= 23
                && selected.networkHandle == 0))) {
      tcpUnsupported++;
      return false;
    }
    return true;
  }

  @Override
  public NearbyLanBinding.Binding select(
      final InetAddress destination) {
    final NearbyLanBinding.Binding selected =
        registry.select(destination);
    return tcpEligible(selected) ? selected : null;
  }

  @Override
  public NearbyLanBinding.Binding selectDatagram(
      final InetAddress destination) {
    final NearbyLanBinding.Binding selected =
        registry.select(destination);
    // Same rule as for TCP but without the SDK 21 floor: a network binding passes below SDK 23 or
    // when it has a nonzero handle, and bindDatagram then enforces its own SDK 22 floor.
    return selected != null
        && (selected.provenance
                != NearbyLanBinding.Provenance.NETWORK
            || backend.sdk() < 23
            || selected.networkHandle != 0)
        ? selected
        : null;
  }

  @Override
  public NearbyLanBinding.Binding selectIncoming(
      final InetAddress localAddress,
      final InetAddress remoteAddress) {
    final NearbyLanBinding.Binding selected =
        registry.incoming(localAddress, remoteAddress);
    return tcpEligible(selected) ? selected : null;
  }

  @Override
  public List<NearbyLanBinding.Subnet> snapshot() {
    return registry.snapshot();
  }

  @Override
  public boolean current(
      final NearbyLanBinding.Binding selected) {
    return registry.current(selected);
  }

  @Override
  public boolean usesAttachedTcp(
      final NearbyLanBinding.Binding selected) {
    // True only for network bindings below SDK 23, where TCP must go through openTcp's per-Network
    // socket factory instead of attachTcp.
    return selected != null
        && selected.provenance
            == NearbyLanBinding.Provenance.NETWORK
        && backend.sdk() < 23;
  }

  @Override
  public Socket openTcp(
      final NearbyLanBinding.Binding selected)
      throws IOException {
    final NetworkView view;
    // The lock covers only the staleness check and the view lookup; socket creation and bind run
    // outside it, so both are checked again afterwards.
    synchronized (this) {
      if (!usesAttachedTcp(selected)
          || !current(selected)) {
        throw new IOException(
            "stale/unsupported physical TCP binding");
      }
      view = allowedNetworks.get(selected.key);
      if (view == null) {
        throw new IOException(
            "physical TCP Network unavailable");
      }
    }
    final Socket socket = backend.openTcp(view);
    try {
      // A connected or bound socket would escape the local-address bind below, so it is refused.
      if (socket == null
          || socket.isConnected()
          || socket.isBound()) {
        throw new IOException(
            "Network factory must return unconnected physical socket");
      }
      socket.bind(new InetSocketAddress(
          selected.localAddress,
          0));
      // A refresh during the bind may have retired this binding, or the socket may have taken
      // another address; either way the socket is closed and the call fails.
      if (!current(selected)
          || !socket.getLocalAddress()
              .equals(selected.localAddress)) {
        throw new IOException(
            "physical TCP changed during socket bind");
      }
      return socket;
    } catch (final Throwable error) {
      if (socket != null)
        socket.close();
      throw error;
    }
  }

  @Override
  public boolean attachTcp(
      final Socket socket,
      final NearbyLanBinding.Binding selected,
      final NearbyLanBinding.Source.NativeAttachment attachment)
      throws IOException {
    if (!current(selected)) {
      return false;
    }
    // current is checked again inside the callback because the binding may go stale while the
    // descriptor is being transferred.
    return AndroidTcpDescriptor.transfer(socket, descriptor ->
        current(selected)
            && attachment.attach(descriptor));
  }

  @Override
  public void setChangedListener(final Runnable listener) {
    changedListener = listener != null ? listener : () -> {};
  }

  /**
   * Rebuilds offers from the current snapshot and keeps every one except "p2p:" fallbacks whose
   * interface is no longer proven; newly proven interfaces appear only after the next refresh. The
   * listener runs after the lock is released.
   */
  private void proofChanged() {
    synchronized (this) {
      if (closed)
        return;
      final Set<String> proven = backend.provenP2pInterfaces();
      final List<NearbyLanBinding.Offer> offers =
          new ArrayList<>();
      for (final NearbyLanBinding.Subnet published : registry.snapshot()) {
        final NearbyLanBinding.Binding binding = published.binding;
        if (binding.sourceKey.startsWith("p2p:")
            && !proven.contains(binding.interfaceName)) {
          continue;
        }
        offers.add(new NearbyLanBinding.Offer(
            binding.networkHandle,
            binding.localAddress,
            published.subnet.prefix,
            binding.interfaceName,
            binding.sourceKey,
            binding.provenance));
      }
      registry.publish(offers);
    }
    changedListener.run();
  }

  @Override
  public synchronized void close() {
    if (closed)
      return;
    closed = true;
    backend.close();
    registry.publish(Collections.emptyList());
    allowedNetworks = Collections.emptyMap();
    changedListener = () -> {};
  }

  @Override
  public synchronized void bindDatagram(
      final DatagramSocket socket,
      final NearbyLanBinding.Binding selected)
      throws IOException {
    if (!current(selected)) {
      throw new IOException("stale physical UDP binding");
    }
    // Fallback bindings need no Network binding, so the caller's own address bind is left as it
    // is.
    if (selected.provenance
        == NearbyLanBinding.Provenance.WIFI_LOCAL) {
      return;
    }
    final NetworkView view = allowedNetworks.get(selected.key);
    // Needs the Network view, SDK 22 or later, and from SDK 23 on a nonzero handle; otherwise it
    // is counted as a failure and rejected.
    if (view == null
        || backend.sdk() < 22
        || (backend.sdk() >= 23
            && selected.networkHandle == 0)) {
      bindFailures++;
      throw new IOException(
          "UDP Network binding unsupported/unavailable");
    }
    try {
      backend.bind(view, socket);
    } catch (final IOException | RuntimeException error) {
      bindFailures++;
      throw new IOException("physical UDP Network bind failed", error);
    }
  }

  interface Backend {
    List<NetworkView> networks() throws SocketException;
    List<LocalAddress> interfaces() throws SocketException;
    int sdk();
    Set<String> provenP2pInterfaces();
    void setChangedListener(Runnable listener);
    void close();
    Socket openTcp(NetworkView view) throws IOException;
    void bind(NetworkView view, DatagramSocket socket)
        throws IOException;
  }

  /**
   * One system network: its handle (0 when unknown), an id used as the offer source key, whether
   * it is physical, its addresses, and whether its exclusions are complete.
   */
  static final class NetworkView {
    final Network network;
    final long handle;
    final String id;
    final boolean allowed;
    final List<LocalAddress> addresses;
    final boolean exclusionsComplete;

    NetworkView(
        final Network network,
        final long handle,
        final String id,
        final boolean allowed,
        final List<LocalAddress> addresses,
        final boolean exclusionsComplete) {
      this.network = network;
      this.handle = handle;
      this.id = id;
      this.allowed = allowed;
      this.addresses = addresses;
      this.exclusionsComplete = exclusionsComplete;
    }
  }

  /**
   * One interface address with its prefix length and the link flags that usable checks.
   */
  static final class LocalAddress {
    final String name;
    final InetAddress address;
    final int prefix;
    final boolean up;
    final boolean loopback;
    final boolean pointToPoint;

    LocalAddress(
        final String name,
        final InetAddress address,
        final int prefix,
        final boolean up,
        final boolean loopback,
        final boolean pointToPoint) {
      this.name = name;
      this.address = address;
      this.prefix = prefix;
      this.up = up;
      this.loopback = loopback;
      this.pointToPoint = pointToPoint;
    }
  }

  private static final class Platform implements Backend {
    final ConnectivityManager connectivity;
    final AndroidP2pInterfaceProof p2p;

    Platform(final Context context) {
      // Holds the application context, not the caller's; a null context leaves both services null,
      // so networks then throws and refresh publishes nothing.
      final Context appContext = context != null
          ? context.getApplicationContext()
          : null;
      this.connectivity = appContext == null
          ? null
          : (ConnectivityManager)
              appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      this.p2p = appContext != null
          ? new AndroidP2pInterfaceProof(appContext)
          : null;
    }

    @Override
    public List<NetworkView> networks() throws SocketException {
      // Peer-to-peer proof is refreshed first so provenP2pInterfaces in the same refresh sees
      // current data.
      if (p2p != null)
        p2p.refresh();
      final List<NetworkView> views = new ArrayList<>();
      if (connectivity == null)
        throw new SocketException("ConnectivityManager unavailable");
      for (final Network network : connectivity.getAllNetworks()) {
        final NetworkCapabilities capabilities =
            connectivity.getNetworkCapabilities(network);
        final LinkProperties properties =
            connectivity.getLinkProperties(network);
        final List<LocalAddress> addresses =
            new ArrayList<>();
        collect(properties, addresses);
        views.add(new NetworkView(
            network,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? network.getNetworkHandle()
                : 0,
            network.toString(),
            physical(capabilities),
            addresses,
            false));
      }
      return views;
    }

    private static void collect(
        final LinkProperties properties,
        final List<LocalAddress> addresses) {
      // A network without link properties contributes no addresses.
      if (properties == null)
        return;
      for (final LinkAddress address
          : properties.getLinkAddresses()) {
        // Link addresses are recorded as up and not point-to-point, so usable filters them only on
        // loopback, family, kind and prefix.
        addresses.add(new LocalAddress(
            properties.getInterfaceName(),
            address.getAddress(),
            address.getPrefixLength(),
            true,
            address.getAddress().isLoopbackAddress(),
            false));
      }
    }

    @Override
    public List<LocalAddress> interfaces() throws SocketException {
      final List<LocalAddress> all = new ArrayList<>();
      final Enumeration<NetworkInterface> interfaces =
          NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces may return null when no interfaces exist, which yields an empty list.
      while (interfaces != null && interfaces.hasMoreElements()) {
        final NetworkInterface candidate = interfaces.nextElement();
        final boolean up = candidate.isUp();
        final boolean loopback = candidate.isLoopback();
        final boolean pointToPoint = candidate.isPointToPoint();
        for (final InterfaceAddress address
            : candidate.getInterfaceAddresses()) {
          all.add(new LocalAddress(
              candidate.getName(),
              address.getAddress(),
              address.getNetworkPrefixLength(),
              up,
              loopback,
              pointToPoint));
        }
      }
      return all;
    }

    @Override
    public int sdk() {
      return Build.VERSION.SDK_INT;
    }

    @Override
    public Set<String> provenP2pInterfaces() {
      return p2p != null
          ? p2p.snapshot()
          : Collections.emptySet();
    }

    @Override
    public void setChangedListener(final Runnable listener) {
      if (p2p != null)
        p2p.setChangedListener(listener);
    }

    @Override
    public void close() {
      if (p2p != null)
        p2p.close();
    }

    @Override
    public Socket openTcp(final NetworkView view)
        throws IOException {
      if (view.network == null)
        throw new IOException("physical TCP Network missing");
      return view.network.getSocketFactory().createSocket();
    }

    @Override
    public void bind(
        final NetworkView view,
        final DatagramSocket socket)
        throws IOException {
      // Network.bindSocket for DatagramSocket exists from API 22, which matches the SDK floor in
      // bindDatagram.
      if (Build.VERSION.SDK_INT >= 22
          && view.network != null) {
        view.network.bindSocket(socket);
      } else {
        throw new IOException(
            "Network DatagramSocket binding requires API22");
      }
    }
  }
}
