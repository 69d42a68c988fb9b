// Stand-in for Google Play services' GooglePlayServicesUtil: the device has the services (SUCCESS) unless a test sets another code with setAvailability.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private static volatile int availability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Nothing on the device is checked in this stub, unlike Play services, which looks at the
		// installed services app.
		return availability;
	}

	/**
	 * Test hook: the code that isGooglePlayServicesAvailable answers from now on
	 * (ConnectionResult.SUCCESS restores the default).
	 */
	public static void setAvailability(int code) {
		availability = code;
	}

	/**
	 * A plain dialog that names the error. Never null.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are not available on this device (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
