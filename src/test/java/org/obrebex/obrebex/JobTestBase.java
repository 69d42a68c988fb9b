/*
 * Base for the Robolectric job tests. A class-level hook points twitter4j at the local backend and
 * starts StubBackend once. A per-test hook clears the PreferencesLoader singleton, and an after
 * hook waits until the AsyncTask pool drains. Static helpers make accounts and sign in straight
 * against the backend, poll the main looper until a condition holds, follow started activities,
 * flatten visible texts, and register MediaStand as the media store provider. Tests call register,
 * then signIn, then build their activity, because signIn is what stores the session the activities
 * read.
 */
package org.obrebex.obrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.obrebex.backend.StubBackend;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the job tests: the stub backend on the port of server_name, Twitter's sign-in
 * stand-in for twitter4j, accounts made on the backend, and waiting for the app's HTTP tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/**
	 * The app's own requests must reach this same host and port.
	 */
	static final String SERVER = "http://127.0.0.1:" + StubBackend.DEFAULT_PORT;
	/**
	 * Stays null when the port was already bound, in which case the server that already holds the
	 * port is used.
	 */
	static StubBackend backend;
	/**
	 * Shared by all tests of this class loader, so each uniqueEmail call gets a new number.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	@BeforeClass
	public static void startBackend() throws Exception {
		// twitter4j reads these system properties as its configuration, so its OAuth and REST
		// calls go to the local backend.
		System.setProperty("twitter4j.oauth.requestTokenURL", SERVER + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", SERVER + "/twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", SERVER + "/twitter/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", SERVER + "/twitter/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", SERVER + "/twitter/1.1/");
		// Spinners call onItemSelected at the next layout, as on a device, not at once on every setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Started only once per class loader. Later test classes reuse the running server.
		if (backend == null) {
			try {
				backend = StubBackend.start(StubBackend.DEFAULT_PORT);
			} catch (BindException e) {
				// Another sandbox of this JVM already serves it.
			}
		}
	}

	/**
	 * Each test is a fresh process: PreferencesLoader keeps the first context it is given, which would
	 * otherwise carry an earlier test's preferences (saved map centre, one-shot flags) into this one.
	 */
	@Before
	public void forgetPreferences() throws Exception {
		// Reflection sets the private static INSTANCE to null, so the next setInstance builds a
		// new one. This relies on the field keeping that name.
		java.lang.reflect.Field instance = PreferencesLoader.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Lets the app's requests still under way end within this test, not in the next one. The pool must
	 * stay idle over several checks in a row: a task just handed to a new worker thread that has not
	 * started running it yet does not show as active.
	 */
	@After
	public void finishRequests() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] idleChecks = {0};
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any busy check resets the count, so five idle checks must come in a row.
				idleChecks[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idleChecks[0] + 1 : 0;
				return idleChecks[0] >= 5;
			}
		});
	}

	/** Runs the main looper, letting its clock go on, until the condition holds (30 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 30 s limit is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Moving the looper clock by 100 ms fires due and delayed callbacks. The short real
			// sleep lets worker threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Runs whatever the last successful check left queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that the app starts, and returns its intent. */
	static Intent nextStarted() throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so each call consumes one
				// started activity.
				found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Starts the activity the app started next, as Android would, checking its class. */
	static <T extends Activity> T follow(Class<T> expected) throws Exception {
		Intent intent = nextStarted();
		if (!intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		// setup runs create, start and resume, as launching the activity would.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static String uniqueEmail() {
		// The counter keeps emails apart within this JVM, and nanoTime keeps them apart across
		// runs on the same backend.
		return "user" + counter.incrementAndGet() + "_" + System.nanoTime() + "@example.org";
	}

	/** A request straight to the backend, as a test's own check or seed. */
	static JSONObject call(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		// With a null body, no output is opened and the request goes out without a body.
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		// getInputStream throws on an HTTP error status, so a failing backend call fails the test.
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream one token. An empty reply gives "", which
		// JSONObject then rejects.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return new JSONObject(text);
	}

	/** Registers an account on the backend and returns its token. */
	static String register(String email, String password, String name) throws Exception {
		JSONObject user = new JSONObject().put("email", email).put("pass", password).put("name", name);
		return call("POST", "/api/user/registration", new JSONObject().put("reg_user", user)).getString("token");
	}

	/** Stores a signed-in session in the preferences as LoginActivity does, and returns the profile id. */
	static String signIn(String email, String password) throws Exception {
		JSONObject login = call("POST", "/api/user/login", new JSONObject().put("login_user",
				new JSONObject().put("email", email).put("pass", password)));
		// Binds the preferences to the application. This works because forgetPreferences has
		// cleared any earlier instance.
		PreferencesLoader prefs = PreferencesLoader.setInstance(RuntimeEnvironment.getApplication());
		String token = login.getString("token");
		prefs.setToken(token);
		// The profile id is stored both as a string and as a long.
		prefs.setProfileId(login.getJSONObject("data").getJSONObject("profile").optString("id"));
		prefs.setId(login.getJSONObject("data").getJSONObject("profile").optLong("id"));
		prefs.setLogin(email);
		prefs.setPassword(password);
		// Skips the first-launch path and caches the categories reply, so the activities start
		// with categories already present.
		prefs.setFirstLaunch(false);
		prefs.setCategoriesResponse(call("GET", "/api/categories?token=" + token, null).toString());
		return prefs.getProfileId();
	}

	/** The texts of the visible TextViews under a view, in order, for checks and for the start command. */
	static String visibleTexts(View view) {
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			CharSequence h = ((TextView) view).getHint();
			// Text is preferred. An empty field shows its hint as "[(hint)]" instead.
			if (t != null && t.length() > 0)
				sb.append('[').append(t).append("] ");
			else if (h != null && h.length() > 0)
				sb.append("[(").append(h).append(")] ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				sb.append(visibleTexts(group.getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * The device's media store, which Robolectric lacks: it answers the scan that a camera intent
	 * with a file output asks for (on SDK 35, for an app targeting SDK 19), and the file path and
	 * content of the image picked from the gallery; a picker's own provider may give no path.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Static so that tests can set the picked file and read the scanned path, which the
		 * provider instance Android creates also uses.
		 */
		static String picked, scanned;
		static boolean pathShown;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With nothing picked there is no cursor at all. With pathShown false, the cursor has
			// the DATA column but no row.
			if (picked == null)
				return null;
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			if (pathShown)
				c.addRow(new Object[] {picked});
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the picked file read-only and throws FileNotFoundException when it does not
			// exist.
			return ParcelFileDescriptor.open(new File(picked), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Resets the picked file and the path flag, then registers the provider under
	 * MediaStore.AUTHORITY for this test.
	 */
	static void setUpMediaStore() {
		MediaStand.picked = null;
		MediaStand.pathShown = true;
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
	}
}
