// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (gcm.jar), not the real code.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the registration id and the registered-on-server flag in the private preferences file
 * "com.google.android.gcm" (keys "regId" and "onServer"). There is no push service behind it:
 * register() makes up an id and hands it to the app's GCMIntentService in a REGISTRATION intent.
 */
public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_ON_SERVER = "onServer";

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String INTENT_RETRY = "com.google.android.gcm.intent.RETRY";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private GCMRegistrar() {
	}

	/** Every device here can take pushes: does nothing. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is not checked: does nothing. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		// The app version is not checked in this stub, unlike the GCM library, which answers ""
		// after the app has been updated.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a new registration id and delivers it to {@code <package>.GCMIntentService} as a
	 * REGISTRATION intent with the extra "registration_id"; the service stores it and calls
	 * onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, INTENT_REGISTRATION);
		// The senderIds are ignored here, unlike the GCM library, which sends them to the push
		// service to obtain an id.
		intent.putExtra(EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID().toString());
		context.startService(intent);
	}

	/**
	 * Clears the registration id and the registered-on-server flag, then sends the service a
	 * REGISTRATION intent with the extra "unregistered" (holding the old id), which calls
	 * onUnregistered.
	 */
	public static void unregister(Context context) {
		String oldId = getRegistrationId(context);
		prefs(context).edit().putString(PROPERTY_REG_ID, "").putBoolean(PROPERTY_ON_SERVER, false).commit();
		Intent intent = serviceIntent(context, INTENT_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, oldId);
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** An intent aimed at the app's {@code <package>.GCMIntentService}. */
	static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
