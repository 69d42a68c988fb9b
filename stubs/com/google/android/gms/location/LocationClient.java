// Stand-in for Google Play services' LocationClient: a device stand-in whose fixes come from the platform LocationManager (last known locations, and updates of the passive provider).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<PendingIntent> updateIntents = new ArrayList<PendingIntent>();

	private boolean connecting;
	private boolean connected;
	private LocationListener platformListener;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	/**
	 * Connects asynchronously: onConnected(null) follows on the main looper. Does nothing while
	 * connecting or connected.
	 */
	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				if (connectionCallbacks != null) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	/**
	 * Disconnects at once (no onDisconnected call) and stops the updates this client requested.
	 */
	public void disconnect() {
		connecting = false;
		connected = false;
		updateIntents.clear();
		stopPlatformUpdates();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The platform's last known location of the GPS, network or passive provider, in that order;
	 * null when none has one.
	 */
	public Location getLastLocation() {
		// This answers whether or not the client is connected, unlike Play services, which throws
		// IllegalStateException before onConnected.
		LocationManager manager = locationManager();
		if (manager == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (RuntimeException e) {
				// provider missing or not permitted: try the next
			}
		}
		return null;
	}

	/**
	 * Sends the current fix (if any) to the PendingIntent, then every later fix the passive
	 * provider reports, under the extra KEY_LOCATION_CHANGED.
	 */
	public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
		// The LocationRequest is ignored in this stub: every passive-provider fix is sent whatever
		// its priority or intervals, unlike Play services, which follows them; nor is the
		// connection checked, where Play services would throw IllegalStateException.
		if (!updateIntents.contains(callbackIntent)) {
			updateIntents.add(callbackIntent);
		}
		startPlatformUpdates();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Location location = getLastLocation();
				if (location != null && updateIntents.contains(callbackIntent)) {
					send(callbackIntent, location);
				}
			}
		});
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		updateIntents.remove(callbackIntent);
		if (updateIntents.isEmpty()) {
			stopPlatformUpdates();
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void send(PendingIntent callbackIntent, Location location) {
		Intent fillIn = new Intent();
		fillIn.putExtra(KEY_LOCATION_CHANGED, location);
		try {
			callbackIntent.send(context, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			updateIntents.remove(callbackIntent);
		}
	}

	private void startPlatformUpdates() {
		if (platformListener != null) {
			return;
		}
		LocationManager manager = locationManager();
		if (manager == null) {
			return;
		}
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				for (PendingIntent callbackIntent : new ArrayList<PendingIntent>(updateIntents)) {
					send(callbackIntent, location);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			platformListener = listener;
		} catch (RuntimeException e) {
			// no passive provider or not permitted: only the first fix is sent
		}
	}

	private void stopPlatformUpdates() {
		if (platformListener == null) {
			return;
		}
		LocationManager manager = locationManager();
		if (manager != null) {
			manager.removeUpdates(platformListener);
		}
		platformListener = null;
	}
}
