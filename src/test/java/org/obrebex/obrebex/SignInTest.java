/*
 * Robolectric tests walk the sign-in path: the Play services check, splash auto-login, the login,
 * registration and restore forms, and sign-in through Facebook, Twitter, Google+ and VK.
 * Robolectric only records the intents an activity starts. The helpers therefore take the next
 * started intent, build the target activity from it, and hand its result code and result intent
 * back with receiveResult, as the system would. Preferences read through PreferencesLoader show
 * what each flow stored. The @After hook sets Play services back to SUCCESS and clears the
 * accounts signed in by the tests.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.perm.kate.api.Auth;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.obrebex.backend.StubBackend;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.dialogs.InfoDialogFragment;
import org.obrebex.obrebex.dialogs.ListDialogFragment;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends JobTestBase {

	@After
	public void signOutStandIns() {
		// Tests set SERVICE_MISSING, so availability is put back here for the tests that follow.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		SimpleFacebook.clearSignedInAccount();
		PlusClient.clearSignedInAccount();
		Auth.clearSignedInAccount();
	}

	@Test
	public void launcherWithoutPlayServicesShowsErrorAndRetryOpensSplash() throws Exception {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		CheckServicesActivity gate = open(CheckServicesActivity.class);
		// With services missing, the gate shows an error dialog at once. Once it is dismissed, the
		// check button stays visible.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(gate.findViewById(R.id.buttonCheck).isShown());
		// A retry while services are still missing starts nothing and shows the dialog again.
		click(gate, R.id.buttonCheck);
		assertNull(nothingStarted());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		click(gate, R.id.buttonCheck);
		// After availability turns to SUCCESS, a retry opens the splash and finishes the gate.
		assertEquals(SplashscreenActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(gate.isFinishing());
	}

	@Test
	public void playServicesErrorDialogIsShownOnceOverRotations() throws Exception {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		ActivityController<CheckServicesActivity> gate = Robolectric.buildActivity(CheckServicesActivity.class).setup();
		// recreate plays a configuration change. One ErrorDialogFragment after it shows the
		// restored dialog isn't joined by a new one.
		gate.recreate();
		assertEquals(1, errorDialogs(gate.get()).size());
		errorDialogs(gate.get()).get(0).getDialog().dismiss();
		// Idling lets the dismissal remove the fragment before the next recreate, which then shows
		// exactly one dialog again.
		shadowOf(Looper.getMainLooper()).idle();
		gate.recreate();
		assertEquals(1, errorDialogs(gate.get()).size());
	}

	/**
	 * Collects every ErrorDialogFragment in the gate's fragment manager, to count copies across
	 * recreations.
	 */
	private static List<DialogFragment> errorDialogs(CheckServicesActivity gate) {
		List<DialogFragment> found = new ArrayList<DialogFragment>();
		for (Fragment f : gate.getSupportFragmentManager().getFragments())
			if (f instanceof CheckServicesActivity.ErrorDialogFragment)
				found.add((DialogFragment) f);
		return found;
	}

	@Test
	public void splashWithoutTokenOpensLoginAfterOneSecond() throws Exception {
		open(SplashscreenActivity.class);
		// The splash waits one second. At 900 ms nothing has started, and 100 ms later
		// LoginActivity has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(nothingStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), nothingStarted().getComponent().getClassName());
	}

	@Test
	public void splashLogsInAgainWithStoredPasswordAndLoadsCategories() throws Exception {
		String email = uniqueEmail();
		register(email, "secret", "Ann");
		signIn(email, "secret");
		String oldToken = prefs().getToken();
		// Emptying the cached categories forces the splash to fetch them. The checks below look
		// for the "childes" key in the fresh response.
		prefs().setCategoriesResponse("");
		open(SplashscreenActivity.class);
		MainActivity main = follow(MainActivity.class);
		// A different token shows that the splash logged in again with the stored email and
		// password.
		assertNotEquals(oldToken, prefs().getToken());
		assertTrue(prefs().getCategoriesResponse().contains("childes"));
		assertFalse(main.categories.isEmpty());
	}

	@Test
	public void splashLogsInByOpenIdAndDropsARefusedToken() throws Exception {
		String openId = "fb" + System.nanoTime();
		JSONObject social = call("POST", "/api/user/social/registration", new JSONObject().put("social_profile",
				new JSONObject().put("open_id", openId).put("name", "Bob")));
		prefs().setToken(social.getString("token"));
		prefs().setOpenId(openId);
		open(SplashscreenActivity.class);
		follow(MainActivity.class);
		// Signing in by open id stores the profile id that the registration returned.
		assertEquals(social.getJSONObject("user").getJSONObject("profile").optString("id"), prefs().getProfileId());

		// The second run has no open id and a login the server doesn't know. The splash then goes
		// to login and clears the stored token.
		prefs().setOpenId("");
		prefs().setLogin(uniqueEmail());
		prefs().setPassword("wrong");
		open(SplashscreenActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", prefs().getToken());
	}

	@Test
	public void loginStoresProfileLoadsCategoriesSendsLocationAndOpensMain() throws Exception {
		String email = uniqueEmail();
		register(email, "secret", "Carl");
		// A known GPS fix gives the app a location to send after login, and its log line "location
		// send OK" confirms the send.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.etLogin, email);
		type(login, R.id.etPassword, "secret");
		click(login, R.id.buttonEnter);
		MainActivity main = follow(MainActivity.class);
		assertEquals("Carl", prefs().getName());
		assertEquals(email, prefs().getLastLogin());
		assertFalse(main.categories.isEmpty());
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "location send OK".equals(l.msg)));
	}

	@Test
	public void loginRefusesEmptyPasswordBadEmailAndWrongPassword() throws Exception {
		String email = uniqueEmail();
		register(email, "secret", "Dan");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.etLogin, email);
		click(login, R.id.buttonEnter);
		// Empty fields and a malformed email are refused before any request, so these toasts are
		// checked at once. The wrong password goes to the server, which is why it is waited for.
		assertEquals(login.getString(R.string.error_empty_fields), toast());
		type(login, R.id.etLogin, "not-an-email");
		type(login, R.id.etPassword, "secret");
		click(login, R.id.buttonEnter);
		assertEquals(login.getString(R.string.error_email_incorrect), toast());
		type(login, R.id.etLogin, email);
		type(login, R.id.etPassword, "wrong");
		click(login, R.id.buttonEnter);
		waitFor(() -> login.getString(R.string.error_login).equals(toast()));
		assertNull(nothingStarted());
		assertEquals("", prefs().getToken());
	}

	/** Also the backend's done check: register and log in through the forms, categories loaded. */
	@Test
	public void registrationWithAvatarDateAndSexThenLoginReachMain() throws Exception {
		String email = uniqueEmail();
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonRegistration);
		Intent form = nextStarted();
		// The form is built from the intent login started, so its result can be handed back to
		// login below.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
		setUpMediaStore();
		click(reg, R.id.ivAvatar);
		pick(reg, 0);
		takePhoto(reg, MediaStore.ACTION_IMAGE_CAPTURE);
		click(reg, R.id.tvDateOfBirth);
		pick(reg, 0);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so 4 is May, shown as "1990-05-15".
		picker.updateDate(1990, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-15", text(reg, R.id.tvDateOfBirth));
		((Spinner) reg.findViewById(R.id.spinnerSex)).setSelection(1);
		fill(reg, "Eve", email, "secret", "secret");
		click(reg, R.id.tvDoneTitleBar);
		// The YesNo confirmation comes first, then the user agreement.
		dialog(reg, YesNoDialogFragment.class).findViewById(R.id.ivOk).performClick();
		agree(reg);
		waitFor(reg::isFinishing);
		shadowOf(login).receiveResult(form, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		follow(MainActivity.class);
		String profile = "/api/user/profile?token=" + prefs().getToken();
		// The photo is uploaded after sign-in without being waited on, so the test polls until the
		// profile has it.
		waitFor(() -> call("GET", profile, null).getJSONObject("data").has("photo"));
		JSONObject data = call("GET", profile, null).getJSONObject("data");
		assertEquals("Eve", data.getString("name"));
		assertEquals("1990-05-15", data.getString("birth_date"));
		assertTrue(data.getBoolean("sex"));

		// A new login screen shows the last email. Enter is clicked with no password typed and
		// still reaches main with categories loaded.
		LoginActivity again = open(LoginActivity.class);
		assertEquals(email, text(again, R.id.etLogin));
		click(again, R.id.buttonEnter);
		assertFalse(follow(MainActivity.class).categories.isEmpty());
	}

	@Test
	public void registrationTakesGalleryAvatarOrNoneClearsDateAndRefusesBadForms() throws Exception {
		RegistrationActivity reg = open(RegistrationActivity.class);
		click(reg, R.id.ivAvatar);
		pick(reg, 1);
		takePhoto(reg, Intent.ACTION_PICK);
		click(reg, R.id.ivAvatar);
		// Item 2 of the avatar list puts back the default ic_avatar drawable.
		pick(reg, 2);
		ImageView avatar = reg.findViewById(R.id.ivAvatar);
		assertEquals(R.drawable.ic_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		type(reg, R.id.tvDateOfBirth, "1990-05-15");
		click(reg, R.id.tvDateOfBirth);
		pick(reg, 1);
		assertEquals("", text(reg, R.id.tvDateOfBirth));

		// All form errors are gathered into one InfoDialog, naming the empty name and email and
		// the password mismatch.
		fill(reg, "", "", "one", "two");
		click(reg, R.id.tvDoneTitleBar);
		String message = ((TextView) dialog(reg, InfoDialogFragment.class).findViewById(R.id.tvMessage)).getText().toString();
		assertTrue(message.contains(reg.getString(R.string.name)));
		assertTrue(message.contains(reg.getString(R.string.email)));
		assertTrue(message.contains(reg.getString(R.string.error_passwords)));
		// "fred@" gets past the form check. After confirmation it is still refused with
		// error_email_incorrect, and nothing is started.
		fill(reg, "Fred", "fred@", "one", "one");
		click(reg, R.id.tvDoneTitleBar);
		dialog(reg, YesNoDialogFragment.class).findViewById(R.id.ivOk).performClick();
		assertEquals(reg.getString(R.string.error_email_incorrect), toast());
		assertNull(nothingStarted());
	}

	@Test
	public void restoreFromLoginShowsMessageForKnownEmail() throws Exception {
		String email = uniqueEmail();
		register(email, "secret", "Gil");
		click(open(LoginActivity.class), R.id.buttonRestore);
		RestoreActivity restore = follow(RestoreActivity.class);
		type(restore, R.id.etEmail, email);
		click(restore, R.id.buttonRestore);
		// The restore screen finishes and toasts its message once the server knows the email.
		waitFor(restore::isFinishing);
		assertEquals(restore.getString(R.string.message_restore_password), toast());
	}

	@Test
	public void restoreRefusesEmptyFieldAndShowsServerTextForUnknownEmail() throws Exception {
		RestoreActivity restore = open(RestoreActivity.class);
		click(restore, R.id.buttonRestore);
		assertEquals(restore.getString(R.string.error_empty_fields), toast());
		assertFalse(restore.isFinishing());
		type(restore, R.id.etEmail, uniqueEmail());
		click(restore, R.id.buttonRestore);
		// For an unknown email, the toast shows the server's text word for word.
		waitFor(() -> "No user with this e-mail".equals(toast()));
	}

	@Test
	public void facebookSignInOpensMain() throws Exception {
		String id = "fb" + System.nanoTime();
		SimpleFacebook.setSignedInAccount(id, "Fay", "female", uniqueEmail());
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonFacebook);
		agree(login);
		follow(MainActivity.class);
		assertEquals(id, prefs().getOpenId());
		assertEquals("Fay", prefs().getName());
	}

	@Test
	public void blockedSocialAccountIsShownTheServersError() throws Exception {
		String email = uniqueEmail();
		SimpleFacebook.setSignedInAccount("fb" + System.nanoTime(), "Fay", "female", email);
		LoginActivity first = open(LoginActivity.class);
		click(first, R.id.buttonFacebook);
		agree(first);
		follow(MainActivity.class);
		// The first sign-in creates the account. Blocking it by email makes the next Facebook
		// sign-in show blocked_error.
		assertTrue(backend.blockUser(email));
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonFacebook);
		agree(login);
		waitFor(() -> login.getString(R.string.blocked_error).equals(toast()));
	}

	@Test
	public void twitterSignInThroughWebViewOpensMain() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonTwitter);
		Intent web = nextStarted();
		Scanner page = new Scanner(new URL(web.getStringExtra("URL")).openStream(), "UTF-8");
		// Finds the twitter-callback URL in the page, stopping before a quote. Horizon 0 lets the
		// search cover the whole stream.
		String callback = page.findWithinHorizon("twitter-callback:[^\"']+", 0);
		page.close();
		assertEquals(Activity.RESULT_OK, webPage(login, TwitterWebViewActivity.class, web, callback));
		agree(login);
		follow(MainActivity.class);
		assertEquals("" + StubBackend.TWITTER_USER_ID, prefs().getOpenId());
		assertEquals(StubBackend.TWITTER_NAME, prefs().getName());
	}

	@Test
	public void googleSignInOpensMain() throws Exception {
		String id = "g" + System.nanoTime();
		PlusClient.setSignedInAccount(id, "Gus", "1985-03-02", Person.Gender.MALE, uniqueEmail());
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonGoogle);
		// The login_google toast appears at once, before the agreement.
		assertEquals(login.getString(R.string.login_google), toast());
		agree(login);
		follow(MainActivity.class);
		assertEquals(id, prefs().getOpenId());
		assertTrue(prefs().isMale());
		// Birth date and gender come from the Google+ account.
		assertEquals("1985-03-02", prefs().sdfHyphen.format(prefs().getDateOfBirth()));
	}

	@Test
	public void vkSignInThroughWebViewOpensMain() throws Exception {
		// Taking nanoTime modulo 1000000000 keeps the id below that bound while it still varies
		// between runs.
		long userId = System.nanoTime() % 1000000000L;
		Auth.setSignedInAccount(userId, "Vera", 1);
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonVk);
		webPage(login, LoginVkontakteActivity.class, nextStarted(), Auth.getRedirectUrlForSignedInAccount());
		agree(login);
		follow(MainActivity.class);
		assertEquals("" + userId, prefs().getOpenId());
		assertEquals("Vera", prefs().getName());
		assertFalse(prefs().isMale());
	}

	@Test
	public void socialSignInWithoutAccountsStaysOnLoginScreen() throws Exception {
		// No account is signed in. Facebook and Google start nothing, and the VK page ends with
		// RESULT_CANCELED.
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.buttonFacebook);
		click(login, R.id.buttonGoogle);
		assertNull(nothingStarted());
		click(login, R.id.buttonVk);
		Intent vk = nextStarted();
		assertEquals(Activity.RESULT_CANCELED, webPage(login, LoginVkontakteActivity.class, vk, Auth.getRedirectUrlForSignedInAccount()));
		// Even a second later nothing has been started, and login hasn't finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(nothingStarted());
		assertFalse(login.isFinishing());
	}
	private static PreferencesLoader prefs() {
		return PreferencesLoader.setInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() takes the activity through create, start and resume before returning it.
	 */
	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	private static CharSequence toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Takes the next activity intent the application recorded, or null. Each call uses that intent
	 * up, so a second call sees the one after it.
	 */
	private static Intent nothingStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Idling the main looper after the click runs whatever the click posted before the test
	 * asserts.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void fill(Activity reg, String name, String email, String password, String confirm) {
		type(reg, R.id.etName, name);
		type(reg, R.id.etEmail, email);
		type(reg, R.id.etPassword, password);
		type(reg, R.id.etConfirmPassword, confirm);
	}

	/**
	 * The view of the last fragment of type in the activity's manager, or null if there is none.
	 */
	private static View dialog(FragmentActivity activity, Class<? extends Fragment> type) {
		View view = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				view = f.getView();
		return view;
	}

	/**
	 * Clicks the list row at position through the adapter's fresh view, then idles so the choice
	 * takes effect.
	 */
	private static void pick(FragmentActivity activity, int position) {
		ListView list = dialog(activity, ListDialogFragment.class).findViewById(R.id.lvMain);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the camera or gallery app and returns OK: the camera writes a picture where the started
	 * intent asks, the gallery returns the uri of the picture picked.
	 */
	private static void takePhoto(Activity reg, String action) throws Exception {
		Intent request = nextStarted();
		assertEquals(action, request.getAction());
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		boolean gallery = Intent.ACTION_PICK.equals(action);
		// A gallery pick is written next to the output path with a ".picked.png" suffix, so the
		// gallery request must carry EXTRA_OUTPUT too. The picture is a copy of the server's
		// avatar icon.
		File picture = new File(output.getPath() + (gallery ? ".picked.png" : ""));
		try (InputStream in = new URL(SERVER + "/icons/avatar.png").openStream()) {
			Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		shadowOf(reg).receiveResult(request, Activity.RESULT_OK, gallery ? new Intent().setData(Uri.fromFile(picture)) : null);
		ImageView avatar = reg.findViewById(R.id.ivAvatar);
		// A BitmapDrawable that isn't ic_avatar shows the returned picture was decoded and
		// displayed.
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
		assertNotEquals(R.drawable.ic_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	/** Accepts the user agreement that host opened and hands the result back to host. */
	private static void agree(Activity host) throws Exception {
		Intent request = nextStarted();
		assertEquals(UserAgreementActivity.class.getName(), request.getComponent().getClassName());
		Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, request).setup().get();
		click(agreement, R.id.buttonAccept);
		// The agreement's result code and result intent go back to host as the reply to its
		// request.
		shadowOf(host).receiveResult(request, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
	}

	/** Plays a sign-in web page that ends at url, and hands the page's result back to host. */
	private static int webPage(Activity host, Class<? extends Activity> type, Intent request, String url) {
		Activity page = Robolectric.buildActivity(type, request).setup().get();
		WebView view = page.findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		shadowOf(host).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// The result code is returned so callers can assert RESULT_OK or RESULT_CANCELED.
		return shadowOf(page).getResultCode();
	}
}
