/*
 * Robolectric tests drive MainActivity's settings screen against the backend reached through
 * call(), and check each edit both on screen and in the profile the server returns. A test
 * registers and signs in a user, fills PreferencesLoader the way a login would, builds
 * MainActivity, and waits until the settings fragment has logged its thanks load. The shared
 * fields token and main are set by signedInAs and start and are read by profile, view and current,
 * so a test must sign in before it calls profile() and must call start before it looks up any
 * view. Waits poll through waitFor, and an @After hook clears the accounts signed in on the social
 * sign-in classes.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.perm.kate.api.Auth;
import com.sromku.simple.fb.SimpleFacebook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.*;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.obrebex.backend.StubBackend;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.dialogs.*;
import org.obrebex.obrebex.fragments.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends JobTestBase {
	/**
	 * The session token read from preferences right after sign-in. profile() and the log-off
	 * checks query the server with it, so after log-off has cleared preferences it still names the
	 * old session.
	 */
	private String token;
	/**
	 * The activity built by start. Every view and fragment lookup goes through it, so it is null
	 * until start has run.
	 */
	private MainActivity main;

	/**
	 * Runs after every test, whether it passed or failed, so that an account signed in by one test
	 * can't let a later test's social button succeed.
	 */
	@After
	public void signOutStandIns() {
		SimpleFacebook.clearSignedInAccount();
		PlusClient.clearSignedInAccount();
		Auth.clearSignedInAccount();
	}

	/**
	 * Registers a fresh user under a unique email, signs in and opens the settings tab. It is the
	 * common start for tests that need no earlier server data.
	 */
	private SettingsFragment openSettings() throws Exception {
		String email = uniqueEmail();
		register(email, "secret1", "Anna");
		signedInAs(email);
		return start(true);
	}

	/** Signed in, with the profile fields that LoginActivity keeps too. */
	private void signedInAs(String email) throws Exception {
		// signIn leaves the token in preferences. The name, email and gender flag are set after
		// it, so they overwrite whatever the sign-in stored.
		signIn(email, "secret1");
		PreferencesLoader prefs = prefs();
		prefs.setName("Anna");
		prefs.setEmail(email);
		prefs.genderIsSet(false);
		// Read only after signIn, so it holds the token of this session.
		token = prefs.getToken();
	}

	/**
	 * With tab true the settings tab is clicked. With false MainActivity is left on the screen it
	 * opens by itself, which the first-launch test needs because settings is then shown without a
	 * click. Either way, the cast at the end fails unless settings ends up in flContent.
	 */
	private SettingsFragment start(boolean tab) throws Exception {
		// Clearing the log first means logged() sees only this activity's messages. Otherwise an
		// "all_thanks" line from an earlier start would end the wait before the new fragment had
		// loaded.
		ShadowLog.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (tab)
			view(R.id.tvTabSettings).performClick();
		// The fragment counts as loaded once it has logged a message containing the quoted key
		// "all_thanks".
		Callable<Boolean> loaded = () -> logged("SettingsFragment", "\"all_thanks\"");
		try {
			waitFor(loaded);
		} catch (AssertionError slow) {
			// the first start in a JVM instruments many classes on the way, which can outlast one wait
			waitFor(loaded);
		}
		return (SettingsFragment) current();
	}

	/**
	 * Goes through setInstance with the test application on every call, rather than keeping a
	 * reference across tests.
	 */
	private static PreferencesLoader prefs() {
		return PreferencesLoader.setInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * The fragment in flContent, the container that both the tabs and the sub-screens replace.
	 * openSub and the back-press checks poll it.
	 */
	private Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/**
	 * Generic, so the result can be assigned straight to the needed view type. A wrong type fails
	 * with ClassCastException at that assignment.
	 */
	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Reads the profile from the server rather than from the screen, so the assertions check what
	 * was saved. optJSONObject gives null when there is no data object.
	 */
	private JSONObject profile() throws Exception {
		return call("GET", "/api/user/profile?token=" + token, null).optJSONObject("data");
	}

	/**
	 * Clicks a settings row, then polls until flContent holds an instance of screen.
	 */
	private void openSub(int row, Class<? extends Fragment> screen) throws Exception {
		view(row).performClick();
		waitFor(() -> screen.isInstance(current()));
	}

	/**
	 * Finds a resumed child fragment of host of the given type. The one-element array carries the
	 * find out of the lambda, because a lambda can capture only effectively final locals.
	 * Requiring isResumed keeps the dialog from being used before its view exists. If several
	 * fragments match, the last one in list order wins.
	 */
	private static <T extends Fragment> T dialog(Fragment host, Class<T> type) throws Exception {
		final Fragment[] found = new Fragment[1];
		waitFor(() -> {
			for (Fragment f : host.getChildFragmentManager().getFragments())
				if (type.isInstance(f) && f.isResumed())
					found[0] = f;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/**
	 * Clicks the row at position in the list dialog, using a row view built fresh by the adapter.
	 * It then waits until the dialog is no longer added, so the next step sees what the choice
	 * started. For example, choose(settings, 0) on the age row leads to the date picker.
	 */
	private static void choose(Fragment host, int position) throws Exception {
		ListDialogFragment dialog = dialog(host, ListDialogFragment.class);
		ListView list = dialog.getView().findViewById(R.id.lvMain);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> !dialog.isAdded());
	}

	/**
	 * A plain substring test. Callers put quotes into part so that it matches only a JSON key or
	 * value.
	 */
	private static boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(part))
				return true;
		return false;
	}

	/** Which account the backend signs in for this social id (-1: none). */
	private static long holderOf(String openId) throws Exception {
		JSONObject answer = call("POST", "/api/user/social/login", new JSONObject().put("social_login",
				new JSONObject().put("open_id", openId)));
		// An answer carries a token only when the open id is linked. Without one, -1 is returned,
		// so comparing it with a real user id fails while the account is unlinked.
		return answer.has("token") ? answer.getJSONObject("user").getLong("id") : -1;
	}

	@Test
	public void profileEditsAreSavedToBackend() throws Exception {
		// thanked once for a need
		String email = uniqueEmail();
		// A second user creates a need, the first volunteers for it, and the owner thanks that
		// volunteer. The settings screen should then show one thanks from one person.
		String userToken = register(email, "secret1", "Anna");
		String ownerToken = register(uniqueEmail(), "secret1", "Olga");
		String needId = call("POST", "/api/need?token=" + ownerToken, new JSONObject().put("need_form",
				new JSONObject().put("name", "Milk").put("category", "11"))).getJSONObject("need").getString("id");
		long me = call("POST", "/api/need/volunteer/" + needId + "?token=" + userToken, new JSONObject())
				.getJSONObject("data").getLong("volunteer_id");
		call("POST", "/api/thanks?token=" + ownerToken, new JSONObject().put("thanks", new JSONObject()
				.put("id", needId).put("volunteers", new JSONArray().put(me))));
		signedInAs(email);
		SettingsFragment settings = start(true);
		waitFor(() -> main.getString(R.string.got_thanks_from_people, 1, 1).equals(text(R.id.tvThanks)));

		// name and phone go out one second after the last keystroke
		((EditText) view(R.id.etName)).setText("Anna Maria");
		((EditText) view(R.id.etPhone)).setText("+15550100");
		// Advancing the main looper by 900 ms stays short of the one-second delay, so no
		// PROFILE_REQUEST line may carry the new name yet. The following wait lets the delay run
		// out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(logged("PROFILE_REQUEST", "Anna Maria"));
		waitFor(() -> profile().getString("name").equals("Anna Maria") && profile().getString("phone").equals("+15550100"));

		((Spinner) view(R.id.spinnerSex)).setSelection(0);
		waitFor(() -> Boolean.FALSE.equals(profile().opt("sex")));

		view(R.id.tvAge).performClick();
		choose(settings, 0);
		DatePickerDialog picker = (DatePickerDialog) dialog(settings, DatePickerDialogFragment.class).getDialog();
		// DatePicker months count from zero, so 4 is May. That matches the LocalDate built below
		// and the server's "1990-05-20".
		picker.updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected age is whole years by Period.between. The day before the birthday in any
		// year gives one year fewer than the birthday itself.
		String age = "" + Period.between(LocalDate.of(1990, 5, 20), LocalDate.now()).getYears();
		waitFor(() -> age.equals(text(R.id.tvAge)) && "1990-05-20".equals(profile().optString("birth_date")));

		view(R.id.cbPhone).performClick();
		waitFor(() -> profile().getBoolean("show_phone"));

		// Item 1 of the same age list clears the date. The field empties at once, and the server
		// then drops birth_date.
		view(R.id.tvAge).performClick();
		choose(settings, 1);
		assertEquals("", text(R.id.tvAge));
		waitFor(() -> !profile().has("birth_date"));
	}

	@Test
	public void avatarIsCroppedShownUploadedAndDeleted() throws Exception {
		setUpMediaStore();
		SettingsFragment settings = openSettings();
		view(R.id.ivAvatar).performClick();
		choose(settings, 0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file through EXTRA_OUTPUT. The test writes a 300x200
		// PNG there before it returns RESULT_OK.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> profile().has("photo"));
		// the cropped square is what was shown and uploaded
		BufferedImage uploaded = ImageIO.read(new URL(SERVER + profile().getJSONObject("photo").getString("path")));
		// A 300x200 photo comes back as a 200x200 square, with its side taken from the shorter
		// edge.
		assertEquals(200, uploaded.getWidth());
		assertEquals(200, uploaded.getHeight());

		// a gallery hands its pick back in the result
		view(R.id.ivAvatar).performClick();
		choose(settings, 1);
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		// The 120x90 pick is written next to the camera photo, at the path put into
		// MediaStand.picked, before the content uri result is delivered. An upload width of 90
		// again means the square uses the shorter edge.
		MediaStand.picked = photo.getParent() + "/picked.png";
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", new File(MediaStand.picked));
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> ImageIO.read(new URL(SERVER + profile().getJSONObject("photo").getString("path"))).getWidth() == 90);

		view(R.id.ivAvatar).performClick();
		// Item 2 of the avatar list removes the photo from the profile.
		choose(settings, 2);
		waitFor(() -> !profile().has("photo"));
	}

	@Test
	public void pushRadiusSeekBarSavesEachChange() throws Exception {
		openSettings();
		assertEquals("100 km", text(R.id.tvLimitArea));
		openSub(R.id.llLimitArea, SelectPushRadiusFragment.class);
		((SeekBar) view(R.id.sbCheckArea)).setProgress(24);
		assertEquals(main.getString(R.string.title_need_push_area, "25 km"), text(R.id.tvLimitArea));
		waitFor(() -> profile().getInt("radius") == 25);
		// Going back shows settings with its summary rebuilt from the new radius.
		main.onBackPressed();
		waitFor(() -> current() instanceof SettingsFragment && "25 km".equals(text(R.id.tvLimitArea)));
	}

	@Test
	public void pushCategoriesAreStoredAndSubscribedOnLeaving() throws Exception {
		openSettings();
		assertEquals(main.getString(R.string.all), text(R.id.tvCategoriesState));
		openSub(R.id.llNotifyCategory, SelectCategoriesFragment.class);
		// Starts ticked because all categories are selected, which settings shows as "all".
		ImageView all = view(R.id.ivCategorySelected);
		assertEquals(R.drawable.cb_gallery_on, shadowOf(all.getDrawable()).getCreatedFromResId());
		// Unticking the header deselects every category. Leaving then shows "none" and stores an
		// empty array.
		all.performClick();
		waitFor(() -> shadowOf(all.getDrawable()).getCreatedFromResId() == R.drawable.cb_gallery_off);
		main.onBackPressed();
		waitFor(() -> current() instanceof SettingsFragment);
		assertEquals(main.getString(R.string.none), text(R.id.tvCategoriesState));
		assertEquals(0, prefs().getPushCategoriesArray().length());

		// open the tree and tick the first subcategory of the first category: that category is partly on
		openSub(R.id.llNotifyCategory, SelectCategoriesFragment.class);
		ImageView header = view(R.id.ivCategorySelected);
		view(R.id.llAllCategories).performClick();
		ExpandableListView tree = view(R.id.elvMain);
		tree.expandGroup(0);
		// Once group 0 is expanded, child view 1 is that group's row and child view 2 its first
		// subcategory, as the clicks below rely on. The wait for more than three rows makes sure
		// those rows are laid out.
		waitFor(() -> tree.getChildCount() > 3);
		// The expected id is read from main.subCategories, so it doesn't depend on the server's
		// numbering.
		String firstChild = main.subCategories.get(0).get(0).getId();
		tree.getChildAt(2).findViewById(R.id.ivCategory).performClick();
		waitFor(() -> shadowOf(header.getDrawable()).getCreatedFromResId() == R.drawable.cb_gallery_partly);
		ImageView group = tree.getChildAt(1).findViewById(R.id.ivCategory);
		assertEquals(R.drawable.cb_gallery_partly, shadowOf(group.getDrawable()).getCreatedFromResId());

		// Cleared so the subscription message searched for below can only come from this leave.
		ShadowLog.clear();
		main.onBackPressed();
		waitFor(() -> current() instanceof SettingsFragment);
		assertEquals("[\"" + firstChild + "\"]", prefs().getPushCategoriesArray().toString());
		assertEquals(main.getString(R.string.multiple), text(R.id.tvCategoriesState));
		// On leaving, MainActivity logs the subscription it sends, with only the ticked
		// subcategory in "categories".
		waitFor(() -> logged("MainActivity", "\"categories\":[\"" + firstChild + "\"]"));
	}

	@Test
	public void socialAccountsAreLinkedToSignedInUser() throws Exception {
		// nanoTime suffixes keep the open ids unique on a backend shared by every test.
		String fb = "fb" + System.nanoTime(), google = "g" + System.nanoTime(), taken = "t" + System.nanoTime();
		long vk = System.nanoTime();
		String otherToken = register(uniqueEmail(), "secret1", "Olga");
		// Links the id "taken" to another user first, so the last step of the test can show the
		// refusal.
		call("POST", "/api/user/social/add?token=" + otherToken, new JSONObject().put("social_profile",
				new JSONObject().put("open_id", taken)));
		openSettings();
		long me = profile().getLong("id");
		openSub(R.id.llSocialAccount, SelectSocialAccountFragment.class);
		SimpleFacebook.setSignedInAccount(fb, "Fay", "female", uniqueEmail());
		view(R.id.buttonFacebook).performClick();
		waitFor(() -> holderOf(fb) == me);

		// Google+ without an account on the device fails; the resolution's result 9000 connects again
		view(R.id.buttonGoogle).performClick();
		waitFor(() -> true);
		PlusClient.setSignedInAccount(google, "Gus", "1985-03-02", Person.Gender.MALE, uniqueEmail());
		// The resolution result is delivered to main directly with the request code the activity
		// uses for resolving errors.
		main.onActivityResult(BaseActivity.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_OK, null);
		waitFor(() -> holderOf(google) == me);

		Auth.setSignedInAccount(vk, "Vera", 1);
		view(R.id.buttonVk).performClick();
		Intent vkLogin = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginVkontakteActivity page = Robolectric.buildActivity(LoginVkontakteActivity.class, vkLogin).setup().get();
		WebView web = page.findViewById(R.id.webView);
		// Loading the redirect URL through the page's own WebViewClient lets
		// LoginVkontakteActivity set its result. That result is then handed back to main as the
		// system would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Auth.getRedirectUrlForSignedInAccount());
		shadowOf(main).receiveResult(vkLogin, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor(() -> holderOf("" + vk) == me);

		// an account linked to another user is refused with the server's text
		SimpleFacebook.setSignedInAccount(taken, "Fay", "female", uniqueEmail());
		view(R.id.buttonFacebook).performClick();
		// The toast shows the server's error text word for word.
		waitFor(() -> "This social account is linked to another user".equals(ShadowToast.getTextOfLatestToast()));
		// The refused id stays linked to the other user, not to me.
		assertNotEquals(me, holderOf(taken));
	}

	@Test
	public void twitterIsLinkedThroughItsSignInPage() throws Exception {
		// signed in as the account that holds the stand-in's one Twitter user, as LoginActivity keeps it
		JSONObject holder = call("POST", "/api/user/social/registration", new JSONObject().put("social_profile",
				new JSONObject().put("open_id", "" + StubBackend.TWITTER_USER_ID).put("name", StubBackend.TWITTER_NAME)));
		// Preferences are filled as a login would fill them before MainActivity is built.
		prefs().setToken(holder.getString("token"));
		prefs().setFirstLaunch(false);
		prefs().setName(holder.getJSONObject("user").getString("name"));
		prefs().genderIsSet(false);
		start(true);
		openSub(R.id.llSocialAccount, SelectSocialAccountFragment.class);
		view(R.id.buttonTwitter).performClick();
		final Intent[] web = new Intent[1];
		// Polls until an activity has been started. The assignment inside the lambda keeps the
		// intent, and the array makes it reachable from the lambda.
		waitFor(() -> (web[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(TwitterWebViewActivity.class.getName(), web[0].getComponent().getClassName());
		// The "\A" delimiter makes next() return the whole stream, so page holds the entire
		// sign-in page.
		String page = new Scanner(new URL(web[0].getStringExtra("URL")).openStream(), "UTF-8").useDelimiter("\\A").next();
		// Keeps the word characters after oauth_verifier=. If there are none, replaceAll leaves
		// the whole page unchanged.
		String verifier = page.replaceAll("(?s).*oauth_verifier=(\\w+).*", "$1");
		shadowOf(main).receiveResult(web[0], Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", verifier));
		// The linking request sent by the fragment lists the Twitter user's id first in
		// "open_ids".
		waitFor(() -> logged("SelectSocialAccountFragment", "\"open_ids\":[\"" + StubBackend.TWITTER_USER_ID + "\""));
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the log-off confirmation, checks its message, clicks the given button (ivOk or
	 * ivCancel) and waits until the dialog is gone.
	 */
	private void logOff(SettingsFragment settings, int button) throws Exception {
		view(R.id.llLogOff).performClick();
		YesNoDialogFragment dialog = dialog(settings, YesNoDialogFragment.class);
		assertEquals(main.getString(R.string.message_logout), ((TextView) dialog.getView().findViewById(R.id.tvMessage))
				.getText().toString());
		dialog.getView().findViewById(button).performClick();
		waitFor(() -> !dialog.isAdded());
	}

	private void assertBackAtLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Preferences hold an empty token after log-off, while the field token keeps the old one
		// for the server checks.
		assertEquals("", prefs().getToken());
	}

	@Test
	public void logOffOnRegisteredDeviceEndsServerSession() throws Exception {
		SettingsFragment settings = openSettings();
		// Runs the GCM registration by hand: the started service intent is handled by
		// GCMIntentService until the device counts as registered on the server.
		GCMRegistrar.register(main);
		Intent registration = shadowOf(main).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(main));

		// refusing the confirmation keeps the session
		logOff(settings, R.id.ivCancel);
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		logOff(settings, R.id.ivOk);
		assertBackAtLogin();
		// The old token is refused with the permissions_error text, so log-off on a registered
		// device ended the session on the server.
		assertEquals(main.getString(R.string.permissions_error),
				call("GET", "/api/user/profile?token=" + token, null).getString("error_text"));
	}

	@Test
	public void logOffOnUnregisteredDeviceIsLocalOnly() throws Exception {
		logOff(openSettings(), R.id.ivOk);
		assertBackAtLogin();
		// Without registration, log-off only clears local state, and the server still answers OK
		// for the old token.
		assertEquals("OK", call("GET", "/api/user/profile?token=" + token, null).getString("error_code"));
	}

	@Test
	public void endedSessionOnProfileLoadReturnsToLogin() throws Exception {
		openSettings();
		// The session is ended on the server before the tab click. Reloading the profile then
		// fails and sends the app back to login.
		call("POST", "/api/user/logout?token=" + token, new JSONObject());
		view(R.id.tvTabSettings).performClick();
		assertBackAtLogin();
	}

	@Test
	public void firstLaunchAsksForProfileAndSaveOpensMap() throws Exception {
		String email = uniqueEmail();
		register(email, "secret1", "Anna");
		signedInAs(email);
		prefs().setFirstLaunch(true);
		start(false);
		// On first launch the main layout is hidden, and a save button is shown in the title bar.
		assertEquals(View.GONE, view(R.id.llMain).getVisibility());
		Button save = view(R.id.buttonTitleBarRight);
		assertTrue(save.isShown());
		assertEquals(main.getString(R.string.save), save.getText().toString());

		((EditText) view(R.id.etName)).setText("Anna Lee");
		save.performClick();
		// Save sends the profile at once, with no one-second delay, so the request log already
		// holds the name right after the click.
		assertTrue(logged("PROFILE_REQUEST", "Anna Lee"));
		assertFalse(prefs().isFirstLaunch());
		waitFor(() -> current() instanceof AllNeedsMapFragment);
		assertEquals(View.VISIBLE, view(R.id.llMain).getVisibility());
		assertFalse(save.isShown());
		waitFor(() -> profile().getString("name").equals("Anna Lee"));
	}
}
