/*
 * Starts the app with no stored token and follows each started activity through the splash screen
 * to the login form. It then checks that the login and password fields and the authorization title
 * are shown.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends JobTestBase {

	@Test
	public void launcherWithoutTokenReachesLoginForm() throws Exception {
		Robolectric.buildActivity(CheckServicesActivity.class).setup();
		follow(SplashscreenActivity.class);
		LoginActivity login = follow(LoginActivity.class);
		assertTrue(login.findViewById(R.id.etLogin) instanceof EditText);
		assertTrue(login.findViewById(R.id.etPassword).isShown());
		assertTrue(visibleTexts(login.getWindow().getDecorView()).contains(login.getString(R.string.authorization)));
	}
}
