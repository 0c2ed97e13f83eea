/*
 * Tracks the Wi-Fi Direct group interface through NearbyP2pChannelProof, backed by WifiP2pManager.
 * The object listens for P2P connection and state broadcasts, and each broadcast first revokes the
 * current result. It then refreshes only when a group is connected or P2P is enabled. Without a
 * P2P service, the query is still built but no receiver is registered. close runs once, closing
 * the query and then the receiver.
 */
package org.telegram.messenger.nearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import java.util.Objects;

import java.util.Set;
import java.util.function.Consumer;

final class AndroidP2pInterfaceProof implements AutoCloseable {
	private final Context context;
	private final BroadcastReceiver receiver;
	private final NearbyP2pChannelProof query;
	private boolean registered;
	private boolean closed;

	AndroidP2pInterfaceProof( Context context ) {
		// The receiver is created before query is assigned; this works because it is registered
		// only after query exists.
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				if ( intent == null ) {
					return;
				}
				// Revoking before the state checks means a disconnect or disable invalidates the
				// previous snapshot even when no refresh follows.
				query.revoke();
				if ( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals( intent.getAction() ) ) {
					NetworkInfo network = intent.getParcelableExtra( WifiP2pManager.EXTRA_NETWORK_INFO );
					if ( network == null || !network.isConnected() ) {
						return;
					}
				} else if ( intent.getIntExtra( WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED ) != WifiP2pManager.WIFI_P2P_STATE_ENABLED ) {
					return;
				}
				refresh();
			}
		};
		this.context = context;
		WifiP2pManager manager = (WifiP2pManager)context.getSystemService( Context.WIFI_P2P_SERVICE );
		query = new NearbyP2pChannelProof( new NearbyP2pChannelProof.Backend() {
			public Object initialize( Runnable failure ) {
				if ( manager == null ) {
					return null;
				}
				Objects.requireNonNull( failure );
				// Channel callbacks run on the main looper; when the framework reports the channel
				// lost, the query's failure callback runs.
				return manager.initialize( context, Looper.getMainLooper(), () -> failure.run() );
			}

			public void request( Object channel, Consumer result ) {
				// Reports the group's interface name, or null when there is no group.
				manager.requestGroupInfo( (WifiP2pManager.Channel)channel, group -> result.accept( group == null ? null : group.getInterface() ) );
			}

			public void close( Object channel ) {
				// Channel.close exists only from API 27; on older releases nothing is closed here.
				if ( Build.VERSION.SDK_INT >= 27 ) {
					( (WifiP2pManager.Channel)channel ).close();
				}
			}
		} );
		if ( manager == null ) {
			return;
		}
		IntentFilter filter = new IntentFilter( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION );
		filter.addAction( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION );
		try {
			// From API 33 the export flag is passed explicitly; RECEIVER_EXPORTED lets the
			// receiver get the system's P2P broadcasts.
			if ( Build.VERSION.SDK_INT >= 33 ) {
				context.registerReceiver( receiver, filter, Context.RECEIVER_EXPORTED );
			} else {
				context.registerReceiver( receiver, filter );
			}
			registered = true;
			// Loads the current state immediately instead of waiting for the next broadcast.
			refresh();
		} catch ( RuntimeException e ) {
			// If registration fails, registered stays false so close skips unregistering, and the
			// query is revoked.
			query.revoke();
		}
	}

	void setChangedListener( Runnable listener ) {
		query.setChangedListener( listener );
	}

	Set snapshot() {
		return query.snapshot();
	}

	void refresh() {
		query.refresh();
	}

	@Override
	public void close() {
		// The lock makes concurrent close calls tear down only once; the teardown itself runs
		// outside the lock.
		synchronized ( this ) {
			if ( closed ) {
				return;
			}
			closed = true;
		}
		query.close();
		if ( registered ) {
			registered = false;
			try {
				// Swallows the exception for a receiver that is no longer registered, so close
				// does not throw.
				context.unregisterReceiver( receiver );
			} catch ( IllegalArgumentException ignored ) {
			}
		}
	}

}
