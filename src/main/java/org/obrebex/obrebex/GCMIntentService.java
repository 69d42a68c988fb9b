/*
 * Receives GCM callbacks for the sender id given to the constructor. A new registration id is sent
 * to the backend through BaseRequests.regDevice, and an OK answer sets the registered-on-server
 * flag that BaseActivity.enablePush checks. Each incoming message stores its needId and chatId in
 * preferences and posts a notification that opens MainActivity with that needId.
 */
package org.obrebex.obrebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.tasks.BaseRequests;
import org.obrebex.obrebex.tasks.RequestTask;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e(TAG, "Device registered: regId = " + registrationId);
		// A new BaseRequests is made per registration, using the context of this callback.
		baseRequests = new BaseRequests(context);
		baseRequests.regDevice(registrationId, resultListener);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w(TAG, "Device unregistered");
		// The server-side unregister runs only when the device was marked as registered there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.w(TAG, "Ignoring unregister callback");
		}
	}

	BaseRequests baseRequests;
	PreferencesLoader prefLoader;

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w(TAG, "Received message");
		String message = intent.getStringExtra("message");
		prefLoader = PreferencesLoader.setInstance(context);
		try {
			// Each message overwrites both fields, with null when an extra is absent, before the
			// ids are saved and passed to the notification.
			needId = intent.getStringExtra("needId");
			chatId = intent.getStringExtra("chatId");
			prefLoader.setPushChatId(chatId);
			prefLoader.setPushNeedId(needId);
			Log.e(TAG, needId + " " + chatId);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
		generateNotification(context, message, needId, chatId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.e(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.e(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message, String needId, String chatId) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This notification is replaced below by the one built with Notification.Builder.
		Notification notification = new Notification(icon, message, when);

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("needId", needId);
		// chatId is not put in the intent; it is only stored in preferences.
		notificationIntent.putExtra("startFlag", true);
		// set intent so it does not start a new activity
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Intents that differ only in extras match an existing PendingIntent, so its extras are
		// replaced with this push's.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(intent).build();
		// Auto cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Use all defaults: sound, vibration and lights
		notification.defaults = Notification.DEFAULT_ALL;

		// The fixed id 0 means each new push replaces the previous notification instead of adding
		// another.
		notificationManager.notify(0, notification);
	}

	private String needId = null;
	private String chatId = null;
	/**
	 * Works like BaseActivity's gcmRegisterListener: only an OK error_code sets the
	 * registered-on-server flag, using the application context; any other answer logs error_text
	 * and leaves the flag unset, so enablePush will send the id again.
	 */
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {

			Log.e(TAG, response + " response");
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);

				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					final Context context = getApplicationContext();
					GCMRegistrar.setRegisteredOnServer(context, true);
				} else {
					Log.e(TAG, jsonObject.optString("error_text"));
				}
			} catch (Exception e) {
				Log.e(TAG, android.util.Log.getStackTraceString(e));
			}
		}
	};
}
