/*
 * Adapts Android system services into the nearby SDK environment. It reports startup blocks and
 * turns Bluetooth, Wi-Fi, location-mode and phone-state broadcasts into listener events posted to
 * the caller's handler. It also builds BLE wake handles. observe, createWake and the handles they
 * return must be called on the handler's looper, which onOwner checks. observe installs the
 * cellularCalls tracker that cellularCallActive and pollCellularCalls read, and a per-registration
 * closed flag silences callbacks that were already queued when close ran.
 */
package org.telegram.messenger.nearby;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Objects;

import java.util.concurrent.atomic.AtomicBoolean;

final class AndroidNearbySdkEnvironment implements NearbySdkEnvironment {
	private final Context context;

	AndroidNearbySdkEnvironment( Context context ) {
		// Keeping the application context avoids holding a shorter-lived context such as an
		// activity; requireNonNull fails fast on a null argument.
		this.context = Objects.requireNonNull( context ).getApplicationContext();
	}

	public String startupBlock() {
		return NearbyRequirements.startupBlock( context );
	}

	/**
	 * Set by observe and cleared when a registration closes or fails; while null,
	 * cellularCallActive returns false and pollCellularCalls does nothing.
	 */
	NearbyCellularCalls cellularCalls;

	public boolean cellularCallActive() {
		// Reads the field once so the null check and the call use the same tracker even if close
		// clears the field in between.
		NearbyCellularCalls cellularCalls = this.cellularCalls;
		return cellularCalls != null && cellularCalls.active();
	}

	public void pollCellularCalls() {
		NearbyCellularCalls cellularCalls = this.cellularCalls;
		if ( cellularCalls != null ) {
			cellularCalls.poll();
		}
	}

	/**
	 * Throws unless the calling thread runs the handler's looper, so the unsynchronized state
	 * touched by registration and wake handles is only used from that one thread.
	 */
	private static void onOwner( Handler handler ) {
		if ( Looper.myLooper() != handler.getLooper() ) {
			throw new IllegalStateException( "SDK environment owner" );
		}
	}

	public Registration observe( Handler handler, Listener listener ) {
		Objects.requireNonNull( handler );
		Objects.requireNonNull( listener );
		onOwner( handler );
		// Shared by the receiver, its posted tasks and the returned registration; each posted task
		// checks it again so events queued before close are dropped.
		AtomicBoolean closed = new AtomicBoolean();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				if ( closed.get() ) {
					return;
				}
				String action = intent.getAction();
				// Phone-state broadcasts produce no event here; they only ask the call tracker to
				// refresh on the handler thread, and the tracker reports changes through its own
				// callback.
				if ( TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals( action ) ) {
					handler.post( () -> {
						if ( !closed.get() && cellularCalls != null ) {
							cellularCalls.refresh();
						}
					} );
					return;
				}
				Event event;
				if ( LocationManager.MODE_CHANGED_ACTION.equals( action ) ) {
					event = Event.SETTINGS_CHANGED;
				} else if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) ) {
					// A missing extra defaults to -1 and is ignored, as are intermediate states
					// such as turning on, so listeners see only settled on and off transitions.
					int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 );
					if ( state == BluetoothAdapter.STATE_OFF ) {
						event = Event.RADIO_DISABLED;
					} else if ( state == BluetoothAdapter.STATE_ON ) {
						event = Event.RADIO_ENABLED;
					} else {
						return;
					}
				} else if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( action ) ) {
					int state = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, -1 );
					if ( state == WifiManager.WIFI_STATE_DISABLED ) {
						event = Event.RADIO_DISABLED;
					} else if ( state == WifiManager.WIFI_STATE_ENABLED ) {
						event = Event.RADIO_ENABLED;
					} else {
						return;
					}
				} else {
					return;
				}
				handler.post( () -> {
					if ( !closed.get() ) {
						listener.changed( event );
					}
				} );
			}
		};
		IntentFilter filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
		filter.addAction( LocationManager.MODE_CHANGED_ACTION );
		filter.addAction( TelephonyManager.ACTION_PHONE_STATE_CHANGED );
		try {
			// The receiver is registered before the tracker is built; if building the tracker
			// throws, the catch block below unregisters the receiver again.
			context.registerReceiver( receiver, filter );
			cellularCalls = new NearbyCellularCalls( (AudioManager)context.getSystemService( Context.AUDIO_SERVICE ), handler, () -> {
				if ( !closed.get() ) {
					listener.changed( Event.CELLULAR_CALL_CHANGED );
				}
			} );
		} catch ( RuntimeException | Error e ) {
			// Marking closed first silences tasks the receiver may already have posted; a failure
			// while unregistering is attached to the original exception instead of replacing it.
			closed.set( true );
			if ( cellularCalls != null ) {
				cellularCalls.close();
				cellularCalls = null;
			}
			try {
				context.unregisterReceiver( receiver );
			} catch ( RuntimeException | Error cleanup ) {
				e.addSuppressed( cleanup );
			}
			throw e;
		}
		// The intersection cast makes the lambda an AutoCloseable as well; compareAndSet makes
		// repeated closes no-ops, and each close must run on the owner thread.
		return (Registration & AutoCloseable)() -> {
			onOwner( handler );
			if ( closed.compareAndSet( false, true ) ) {
				if ( cellularCalls != null ) {
					cellularCalls.close();
					cellularCalls = null;
				}
				context.unregisterReceiver( receiver );
			}
		};
	}

	/**
	 * The returned handle forwards to NearbyBleWake only until closed; after that, setListening is
	 * ignored and a second close does nothing.
	 */
	public Wake createWake( Handler owner, String token, WakeListener listener ) {
		onOwner( owner );
		Objects.requireNonNull( listener );
		NearbyBleWake wake = new NearbyBleWake( context, owner, token, new NearbyBleWake.Listener() {
			public void available( boolean ready ) {
				listener.available( ready );
			}

			public void neighbour( String neighbour ) {
				listener.neighbour( neighbour );
			}
		} );
		final class WakeHandle implements Wake, AutoCloseable {
			/**
			 * A plain boolean is enough because onOwner confines every access to the owner thread.
			 */
			private boolean closed;

			@Override
			public void setListening( boolean profile ) {
				onOwner( owner );
				if ( !closed ) {
					wake.setListening( profile );
				}
			}

			@Override
			public void close() {
				onOwner( owner );
				if ( !closed ) {
					closed = true;
					wake.close();
				}
			}
		}
		return new WakeHandle();
	}
}
