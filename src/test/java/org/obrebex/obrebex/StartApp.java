/*
 * A Robolectric JUnit test built on JobTestBase: each activity is built with the intent that
 * started it and set up through resume, and its visible texts go to standard out as one SCREEN
 * line.
 */
package org.obrebex.obrebex;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): the stub backend, then the launcher activity as Android's
 * launcher starts it, following each activity it starts and printing the screen each one shows.
 */
public class StartApp extends JobTestBase {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(CheckServicesActivity.class).setup().get();
		print(activity);
		while (true) {
			Intent next;
			// An AssertionError from nextStarted ends the loop and the test then passes; any other
			// exception still fails it.
			try {
				next = nextStarted();
			} catch (AssertionError noMore) {
				return;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			waitFor(() -> true);
			print(activity);
		}
	}

	private static void print(Activity activity) {
		System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": "
				+ visibleTexts(activity.getWindow().getDecorView()));
	}
}
