/*
 * Robolectric tests of GCM push registration, push notifications and location reporting against
 * the backend at SERVER. Robolectric only records the services an app starts. nextService
 * therefore picks up each started GCMIntentService or LocationService intent, and the test builds
 * the service and calls onHandleIntent itself. Results are checked through GCMRegistrar's state,
 * PreferencesLoader, the shadow NotificationManager and the log lines the app writes, which logged
 * searches by tag.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.fragments.ChatFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PushLocationTest extends JobTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for the next service the app starts, checking its class. */
	private static Intent nextService(Class<?> expected) throws Exception {
		// A one-slot array, because the lambda cannot assign a local variable. It ends up holding
		// the first service intent that is not null.
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(expected.getName(), found[0].getComponent().getClassName());
		return found[0];
	}

	/** Whether a log line of the tag contains the text. */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	private static Location fix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// A current time makes the fix look recent.
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	private static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void splashRegistersDeviceWithGcmAndServer() throws Exception {
		String email = uniqueEmail();
		// signIn returns the user's profile id, which the server's answer is later checked
		// against.
		register(email, "secret1", "Pusher");
		String profileId = signIn(email, "secret1");
		Robolectric.buildActivity(SplashscreenActivity.class).setup();
		Intent registration = nextService(GCMIntentService.class);
		// Hands the registration intent to the service, which reports the id to the server.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().get()
				.onHandleIntent(registration);
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app()));
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app()));
		// the server's answer names the signed-in user as the device's owner
		assertTrue(logged("GCMIntentService", "\"user_id\":" + profileId));
	}

	@Test
	public void knownIdNotOnServerIsSentAgainAtNextStart() throws Exception {
		String email = uniqueEmail();
		register(email, "secret1", "Pusher");
		String profileId = signIn(email, "secret1");
		// a registration id from an earlier start whose report to the server failed
		app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
				.putString("regId", "gcm-known").commit();
		Robolectric.buildActivity(SplashscreenActivity.class).setup();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app()));
		// No new GCM registration is started; the known id is only reported to the server again.
		assertNull(shadowOf(app()).getNextStartedService());
		// The log tag is used as the app spells it.
		assertTrue(logged("PUSH_WTF", "\"token\":\"gcm-known\",\"user_id\":" + profileId));
	}

	/** A chat of a need of the signed-in owner with a volunteer, and the notification of a push for it. */
	private static Intent pushForNewChat(long[] chatId) throws Exception {
		// chatId is an output parameter: slot 0 receives the chat id the server creates when the
		// volunteer replies.
		String owner = uniqueEmail();
		register(owner, "secret1", "Owner");
		String volunteer = register(uniqueEmail(), "secret1", "Volunteer");
		signIn(owner, "secret1");
		PreferencesLoader prefs = PreferencesLoader.setInstance(app());
		// Uses the first child of the first category in the cached categories response, so the
		// need has a category the server accepts.
		String category = new JSONObject(prefs.getCategoriesResponse()).getJSONArray("data").getJSONObject(0)
				.getJSONArray("childes").getJSONObject(0).getString("id");
		JSONObject need = call("POST", "/api/need?token=" + prefs.getToken(), new JSONObject().put("need_form",
				new JSONObject().put("name", "Firewood").put("category", category).put("lat", 55.7).put("long", 37.6)));
		String needId = need.getJSONObject("need").getString("id");
		chatId[0] = call("POST", "/api/need/volunteer/" + needId + "?token=" + volunteer, new JSONObject())
				.getJSONObject("data").getLong("id");

		// Builds the GCM message broadcast for this app's package. The receiver turns it into a
		// GCMIntentService start, and the test then runs that service by hand.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app().getPackageName());
		push.putExtra("message", "Volunteer responded");
		push.putExtra("needId", needId);
		push.putExtra("chatId", String.valueOf(chatId[0]));
		app().sendBroadcast(push);
		Intent received = nextService(GCMIntentService.class);
		Robolectric.buildIntentService(GCMIntentService.class, received).create().get().onHandleIntent(received);

		// Handling the push stores its chat and need ids in the preferences.
		assertEquals(String.valueOf(chatId[0]), prefs.getPushChatId());
		assertEquals(needId, prefs.getPushNeedId());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Still 1 when called twice in a row, because the second push's notification replaces the
		// first.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Volunteer responded", shadowOf(notification).getContentText());
		// The notification's intent opens MainActivity with the need id, and that intent is
		// returned so the callers can start or resume MainActivity with it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(needId, open.getStringExtra("needId"));
		return open;
	}

	/** Waits until MainActivity shows the chat with this id, opened from the messages tab. */
	private static void assertChatOpens(MainActivity main, long chatId) throws Exception {
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ChatFragment);
		Fragment chat = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
		assertEquals(chatId, chat.getArguments().getLong("idChat"));
		// Reads the stored chat id through getPushChatId2 and expects it cleared once the chat has
		// been opened.
		assertNull(main.prefLoader.getPushChatId2());
	}

	@Test
	public void pushNotificationOpensItsChat() throws Exception {
		long[] chatId = new long[1];
		// The chat id from this first call is overwritten by the second, so only the later chat is
		// expected.
		pushForNewChat(chatId); // an earlier push, whose notification this one replaces
		Intent open = pushForNewChat(chatId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertChatOpens(main, chatId[0]);
	}

	@Test
	public void pushNotificationOpensItsChatInRunningMainActivity() throws Exception {
		long[] chatId = new long[1];
		Intent open = pushForNewChat(chatId);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A condition that holds at once, so this wait returns straight away and serves only to
		// let startup work run before the intent is delivered.
		waitFor(() -> true);
		// Delivers the notification's intent to the running activity, not through a new launch.
		controller.newIntent(open);
		assertChatOpens(controller.get(), chatId[0]);
	}

	@Test
	public void loginSendsFixAndMainActivityFeedsLocationService() throws Exception {
		// Set before login so the app finds this fix when it reports the user's location after
		// signing in.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.75, 37.62));
		String email = uniqueEmail();
		register(email, "secret1", "Walker");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etLogin)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.buttonEnter).performClick();
		follow(MainActivity.class);
		// The wait lasts until the send has succeeded; the following check then looks for the
		// coordinates of that fix.
		waitFor(() -> logged("BaseActivity", "location send OK"));
		assertTrue(logged("BaseActivity", "55.75,37.62"));

		// MainActivity then starts LocationService, which the test runs by hand to make it report
		// the fix as well.
		Intent update = nextService(LocationService.class);
		Robolectric.buildIntentService(LocationService.class, update).create().get().onHandleIntent(update);
		waitFor(() -> logged("LocationService", "\"error_code\":\"OK\""));
		assertTrue(logged("LocationService", "55.75,37.62"));
	}

	@Test
	public void laterFixesReachLocationService() throws Exception {
		String email = uniqueEmail();
		register(email, "secret1", "Walker");
		signIn(email, "secret1");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> true);
		// A new fix arriving after startup makes the app start LocationService with it.
		shadowOf(locationManager()).simulateLocation(fix(48.85, 2.35));
		Intent update = nextService(LocationService.class);
		Robolectric.buildIntentService(LocationService.class, update).create().get().onHandleIntent(update);
		waitFor(() -> logged("LocationService", "\"error_code\":\"OK\""));
		assertTrue(logged("LocationService", "48.85,2.35"));
	}
}
