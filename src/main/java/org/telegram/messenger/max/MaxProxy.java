/*
 * Builds and caches one OkHttpClient per account and proxy configuration, sending traffic either
 * directly through MaxDns or through a hand-written SOCKS5 handshake to the app's current proxy.
 * The per-account choice lives in a private preferences file. select stores it, drops every cached
 * client through invalidate and asks the account to reconnect, so the next client call builds one
 * with the new setting. client folds that choice, the global proxy switch and the proxy details
 * into the cache key, and SocksFactory sockets negotiate with the proxy inside connect.
 */
package org.telegram.messenger.max;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;

public abstract class MaxProxy {
	/**
	 * The key combines account, SOCKS choice and proxy details, so a change to any of them yields
	 * a new client; the map is touched only from synchronized methods.
	 */
	private static final Map clients = new HashMap();

	public static boolean selected(String account) {
		return prefs().getBoolean(account, false);
	}
	public static void select(String account, boolean selected) {
		prefs().edit().putBoolean(account, selected).apply();
		// invalidate must run before reconnect, or the reconnect could pick up a client built
		// under the old setting.
		invalidate();
		MaxAccounts.get().reconnect(account);
	}
	/**
	 * Affects every account's clients, not just one: pooled connections are evicted and queued or
	 * running calls cancelled before the map is emptied.
	 */
	public static synchronized void invalidate() {
		for (Object item : clients.values()) {
			OkHttpClient client = (OkHttpClient) item;
			client.connectionPool().evictAll();
			client.dispatcher().cancelAll();
		}
		clients.clear();
	}
	public static synchronized OkHttpClient client(String account) {
		SharedConfig.ProxyInfo proxy = SharedConfig.currentProxy;
		// SOCKS is used only when this account opted in and the global proxy switch is on;
		// otherwise the client connects directly with MaxDns.
		boolean socks = selected(account) && MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled", false);
		String key = account + ':' + socks + ':' + (proxy == null ? "" : proxy.address + ':' + proxy.port + ':' + proxy.username + ':' + proxy.password + ':' + proxy.secret);
		OkHttpClient cached = (OkHttpClient) clients.get(key);
		if (cached != null) return cached;
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
			.proxy(Proxy.NO_PROXY)
			.followRedirects(false)
			.followSslRedirects(false)
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(120, TimeUnit.SECONDS)
			.pingInterval(20, TimeUnit.SECONDS);
		if (!socks) builder.dns(new MaxDns());
		MaxTrust.apply(builder);
		if (socks) {
			// OkHttp erhält nur eine Platzhalter-Adresse; der Hostname wird erst
			// vom SOCKS5-Proxy aufgelöst. Bei Proxys mit Secret gibt es keinen
			// direkten Verbindungsaufbau als Ausweichweg.
			if (proxy != null && proxy.secret.isEmpty()) {
				builder.dns(hostname -> Collections.singletonList(
					InetAddress.getByAddress(hostname, new byte[] {0, 0, 0, 1})));
				builder.socketFactory(new SocksFactory(proxy));
			} else {
				builder.socketFactory(new SocksFactory(null));
			}
		}
		OkHttpClient client = builder.build();
		// Once more than 32 clients are cached, the whole map is emptied before this one is added.
		if (clients.size() > 32) clients.clear();
		clients.put(key, client);
		return client;
	}
	private static SharedPreferences prefs() {
		return ApplicationLoader.applicationContext.getSharedPreferences("max-proxy", Context.MODE_PRIVATE);
	}
	public static final class SocksFactory extends SocketFactory {
		private final SharedConfig.ProxyInfo proxy;
		public SocksFactory(SharedConfig.ProxyInfo value) {
			proxy = value;
		}
		@Override
		public Socket createSocket() {
			return new Socket() {
				@Override
				public void connect(SocketAddress address, int timeout) throws IOException {
					if (proxy == null) throw new IOException("SOCKS5 unavailable");
					if (!(address instanceof InetSocketAddress)) throw new IOException();
					InetSocketAddress remote = (InetSocketAddress) address;
					try {
						// Connects to the proxy rather than the target; the handshake reads below
						// then time out after the same interval as the connect.
						super.connect(new InetSocketAddress(proxy.address, proxy.port), timeout);
						setSoTimeout(timeout);
						InputStream input = getInputStream();
						OutputStream output = getOutputStream();
						boolean authenticate = !proxy.username.isEmpty() || !proxy.password.isEmpty();
						// Offers a single method, username/password when either credential is set,
						// and requires the proxy to pick exactly that one.
						output.write(authenticate ? new byte[] {5, 1, 2} : new byte[] {5, 1, 0});
						output.flush();
						int version = read(input);
						int method = read(input);
						if (version != 5 || method != (authenticate ? 2 : 0))
							throw new IOException("SOCKS5 authentication");
						if (authenticate) {
							byte[] user = proxy.username.getBytes(StandardCharsets.UTF_8);
							byte[] password = proxy.password.getBytes(StandardCharsets.UTF_8);
							if (user.length > 255 || password.length > 255)
								throw new IOException("SOCKS5 authentication");
							output.write(1);
							output.write(user.length);
							output.write(user);
							output.write(password.length);
							output.write(password);
							output.flush();
							if (read(input) != 1 || read(input) != 0)
								throw new IOException("SOCKS5 authentication");
						}
						// getHostString returns the name OkHttp asked for without resolving it, so
						// the proxy performs the lookup; the name is converted to ASCII and must
						// be 1 to 255 bytes.
						String host = IDN.toASCII(remote.getHostString());
						byte[] bytes = host.getBytes(StandardCharsets.US_ASCII);
						if (bytes.length == 0 || bytes.length > 255) throw new IOException();
						output.write(new byte[] {5, 1, 0, 3});
						output.write(bytes.length);
						output.write(bytes);
						// The port goes big-endian in two bytes, e.g. 443 is written as 1 then
						// 187.
						output.write(remote.getPort() >>> 8);
						output.write(remote.getPort() & 0xff);
						output.flush();
						if (read(input) != 5 || read(input) != 0 || read(input) != 0)
							throw new IOException("SOCKS5 connect");
						// Skip the bound address of the reply (IPv4, IPv6 or domain) plus the port
						int type = read(input);
						// For a domain reply the length byte is read first, so a 10-byte name
						// means 12 more bytes are skipped; an unknown type aborts.
						int rest = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? read(input) : -1;
						if (rest < 0) throw new IOException();
						for (int i = 0; i < rest + 2; i++) read(input);
					} catch (IOException e) {
						// Closing on any failure keeps a half-negotiated proxy socket from being
						// returned or left open.
						close();
						throw e;
					}
				}
			};
		}
		private static int read(InputStream input) throws IOException {
			int value = input.read();
			if (value < 0) throw new EOFException();
			return value;
		}
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = createSocket();
			socket.connect(InetSocketAddress.createUnresolved(host, port), 15_000);
			return socket;
		}
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return createSocket(host.getHostName(), port);
		}
		@Override
		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			Socket socket = createSocket();
			socket.bind(new InetSocketAddress(local, localPort));
			socket.connect(InetSocketAddress.createUnresolved(host, port), 15_000);
			return socket;
		}
		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return createSocket(host.getHostName(), port, local, localPort);
		}
	}
}
