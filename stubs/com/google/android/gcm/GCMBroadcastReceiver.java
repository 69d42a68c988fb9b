// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar), not the real code.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards each GCM broadcast it receives to the app's {@code <package>.GCMIntentService}. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// No wake lock is taken here, unlike the GCM library, which holds one until the service
		// has handled the intent.
		context.startService(service);
	}
}
