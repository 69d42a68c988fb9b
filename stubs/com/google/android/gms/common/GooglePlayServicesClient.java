// Stand-in for Google Play services' GooglePlayServicesClient: the two callback interfaces that LocationClient and PlusClient report through.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Unlike the Play services interface, this one declares no connect, disconnect or isConnected, so
 * a client cannot be driven through it.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
