// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService (gcm.jar), not the real code.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCMIntentService. onHandleIntent dispatches the intents GCMRegistrar and a
 * push send: REGISTRATION (registration_id / unregistered / error), RECEIVE (a push, or
 * message_type=deleted_messages) and RETRY (registers again). Callbacks run on the worker thread.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if (error != null) {
				if ("SERVICE_NOT_AVAILABLE".equals(error)) {
					// The return value is ignored and no retry is scheduled in this stub, unlike
					// the GCM library, which retries registration with backoff when
					// onRecoverableError returns true.
					onRecoverableError(context, error);
				} else {
					onError(context, error);
				}
			}
		} else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total = 0;
				String count = intent.getStringExtra("total_deleted");
				if (count != null) {
					try {
						total = Integer.parseInt(count);
					} catch (NumberFormatException e) {
						total = 0;
					}
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		} else if (GCMRegistrar.INTENT_RETRY.equals(action)) {
			GCMRegistrar.register(context, senderIds);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
