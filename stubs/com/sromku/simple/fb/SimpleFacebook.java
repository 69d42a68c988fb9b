// Stand-in for Simple Facebook's com.sromku.simple.fb.SimpleFacebook (Facebook sign-in), not the real library.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * Facebook sign-in without Facebook: it answers for "the account signed in on this device",
 * which a test or a run sets with {@link #setSignedInAccount}; there is none by default.
 * Answers arrive asynchronously on the main thread, like a real round trip.
 */
public final class SimpleFacebook {

	private static SimpleFacebook instance;
	private static Profile signedInAccount;

	private SimpleFacebook() {
	}

	/** Test/run hook: the Facebook account signed in on this device. */
	public static synchronized void setSignedInAccount(String id, String name, String gender, String email) {
		signedInAccount = new Profile(id, name, gender, email);
	}

	/** Test/run hook: no Facebook account on this device (the default). */
	public static synchronized void clearSignedInAccount() {
		signedInAccount = null;
	}

	private static synchronized Profile account() {
		return signedInAccount;
	}

	public static synchronized SimpleFacebook getInstance(Activity activity) {
		// The activity is ignored; Simple Facebook keeps it to start the login.
		if (instance == null) {
			instance = new SimpleFacebook();
		}
		return instance;
	}

	/** onLogin() with a signed-in account, else onFail(reason); both posted to the main thread. */
	public void login(final OnLoginListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account() != null) {
					listener.onLogin();
				} else {
					listener.onFail("No Facebook account is signed in on this device");
				}
			}
		});
	}

	/** onComplete with the signed-in account's profile, else onFail(reason); posted to the main thread. */
	public void getProfile(Profile.Properties properties, final OnProfileListener listener) {
		// properties is ignored and the whole profile comes back; Simple Facebook asks for just
		// those fields.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Profile profile = account();
				if (profile != null) {
					listener.onComplete(profile);
				} else {
					listener.onFail("No Facebook account is signed in on this device");
				}
			}
		});
	}

	/** No login activity is ever started here, so there is nothing to finish. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always true here; Simple Facebook returns what the Facebook session reports.
		return true;
	}
}
