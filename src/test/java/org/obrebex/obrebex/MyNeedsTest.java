/*
 * Exercises the "my needs" list, the need editor with its maps and photos, and the close-and-thank
 * flow of MainActivity against the backend. The backend helpers at the bottom create needs,
 * volunteers and uploads and read results back. The screen helpers read the fragment in flContent
 * and count rows through rows(). account() sets token, and openMyNeeds builds main once unless a
 * test has already started it. The emulated looper's clock only moves when told, so after clicks
 * that post delayed work the tests call settle or idleFor. Examples are spinner selection reports,
 * dialogs and the thanks screen's title re-set after a second.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.json.*;
import org.junit.*;
import org.obrebex.obrebex.adapters.NeedItem;
import org.obrebex.obrebex.fragments.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MyNeedsTest extends JobTestBase {

	/**
	 * Built lazily by openMyNeeds, or by a test that needs MainActivity to start only after
	 * backend changes.
	 */
	private MainActivity main;
	/**
	 * The token of the account made by account(). Every backend helper that acts as the owner uses
	 * it.
	 */
	private String token;

	@Test
	public void listShowsTheUsersNeedsAndARowOpensIt() throws Exception {
		account();
		openMyNeeds(0);
		assertEquals("[" + main.getString(R.string.placeholder_my_needs) + "] ", visibleTexts(main.findViewById(R.id.flEmptyList)));
		need("Walk the dog", 11, 1, 1);
		// A need expiring 60 hours ahead shows "3 d left", so the two and a half days are rounded
		// up. Give 2 and payment 2 show ic_give and the payment icon.
		long offer = need("Old sofa", 13, 2, 2);
		openMyNeeds(2);
		ListView list = (ListView) main.findViewById(R.id.lvMain);
		View row = list.getChildAt(0);
		// The need created last is on top.
		assertEquals("[Old sofa] [0 d ago / 3 d left] ", visibleTexts(row));
		assertEquals(R.drawable.ic_give, drawable(row.findViewById(R.id.ivNeedType)));
		assertTrue(row.findViewById(R.id.ivPayment).isShown());
		// A need with no photo of its own takes its category icon from the server as its photo.
		assertEquals(SERVER + "/icons/category_13.png", ((NeedItem) list.getAdapter().getItem(0)).getPhoto());
		assertEquals(R.drawable.ic_need, drawable(list.getChildAt(1).findViewById(R.id.ivNeedType)));
		assertFalse(list.getChildAt(1).findViewById(R.id.ivPayment).isShown());
		openRow();
		// Joining three values checks the edit title, the loaded name and the needId argument (the
		// id as a string) in one assertion.
		assertEquals(main.getString(R.string.edit_need) + " Old sofa " + offer, main.tvTitleBarTitle.getText() + " "
				+ text(R.id.etSpecificNeeds) + " " + editor().getArguments().getString("needId"));
	}

	@Test
	public void listEmptiedOnResumeKeepsNoOldRow() throws Exception {
		account();
		long need = need("Walk the dog", 11, 1, 1);
		// A controller is kept so that the test can pause and resume the same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Gives the first start a second of looper time, as openMyNeeds does for its own first
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		openMyNeeds(1);
		// The need is closed behind the app's back. The resume must reload the list and drop the
		// row.
		call("POST", "/api/need/" + need + "/close?token=" + token, new JSONObject());
		controller.pause().resume();
		waitFor(() -> rows() == 0);
		// Checks the adapter count as well as the screen, so no stale item is left in the adapter.
		assertEquals(0, ((ListView) main.findViewById(R.id.lvMain)).getAdapter().getCount());
	}

	@Test
	public void createdNeedIsPublishedWithPlaceAndPhotos() throws Exception {
		String id = account();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		// The shadow LocationManager's last known position becomes the editor's starting marker,
		// which the small map is checked for below.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openMyNeeds(0);
		main.buttonTitleBarRight.performClick();
		waitFor(() -> editor() != null);
		assertEquals(main.getString(R.string.add_need), main.tvTitleBarTitle.getText().toString());
		type(R.id.etSpecificNeeds, "Groceries");
		// "Groceries" has 9 characters, shown against the field's 60-character limit.
		assertEquals("9/60", text(R.id.tvSpecificNeeds));
		type(R.id.etDetails, "Milk and bread");
		chooseCategory(1, 1);
		((Spinner) main.findViewById(R.id.spinnerNeedType)).setSelection(1);
		main.findViewById(R.id.cbMonetaryRelations).performClick();
		main.findViewById(R.id.tvPostingTime).performClick();
		settle();
		// The posting-time dialog's choice is found by view id 5, which gives "5 days".
		dialog().getDialog().findViewById(5).performClick();
		assertEquals("5 days", text(R.id.tvPostingTime));
		addPhoto(true);
		addPhoto(false);
		assertEquals(2, ((AdapterView<?>) main.findViewById(R.id.hlvGallery)).getAdapter().getCount());
		final GoogleMap small = map(R.id.flFragment);
		// The marker starts at the faked location.
		waitFor(() -> small.getMarkers().get(0).getPosition().latitude == 48.85);
		main.findViewById(R.id.llListHolder).performClick();
		settle();
		GoogleMap full = map(R.id.rlFullMap);
		// Moving the full map's camera moves the marker to its target, and the small map follows
		// the same position.
		full.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(new LatLng(50.45, 30.52)).zoom(12f).build()));
		settle();
		assertEquals(50.45, full.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(50.45, small.getMarkers().get(0).getPosition().latitude, 1e-9);
		main.buttonTitleBarRight.performClick(); // "set" closes the full map
		main.buttonTitleBarRight.performClick();
		// Polls until the need exists with both photos, since the images upload after the need is
		// created.
		waitFor(() -> needs(id).length() == 1 && needs(id).getJSONObject(0).getJSONArray("images").length() == 2);
		JSONObject n = needs(id).getJSONObject(0);
		long picked = new File(MediaStand.picked).length();
		// 2 << 20 is 2,097,152 bytes (2 MiB). The gallery file is larger than that, so the size
		// match below shows it was uploaded at full size.
		assertTrue(picked > 2 << 20);
		Set<Long> uploaded = new HashSet<Long>();
		for (int i = 0; i < 2; i++)
			uploaded.add(new URL(SERVER + n.getJSONArray("images").getJSONObject(i).getJSONObject("image").getString("path"))
					.openConnection().getContentLengthLong());
		assertTrue(uploaded.contains(picked));
		assertEquals("Milk and bread 13 2 2 50.45 30.52", n.getString("description") + " " + n.getJSONObject("category")
				.getInt("id") + " " + n.getInt("give") + " " + n.getInt("payment") + " " + (float) n.getDouble("lat") + " " + (float) n.getDouble("long"));
		waitFor(() -> content() instanceof MyNeedsListFragment && rows() == 1);
		assertEquals("[Groceries] [0 d ago / 5 d left] ", visibleTexts(((ListView) main.findViewById(R.id.lvMain)).getChildAt(0)));
	}

	@Test
	public void emptyNameOrNoSubcategoryIsRefused() throws Exception {
		String id = account();
		openMyNeeds(0);
		main.buttonTitleBarRight.performClick();
		waitFor(() -> editor() != null);
		type(R.id.etDetails, "Milk");
		chooseCategory(1, 1);
		main.buttonTitleBarRight.performClick();
		assertEquals(main.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		// Resetting makes the second assertion about a new toast, not the first one left over.
		ShadowToast.reset();
		type(R.id.etSpecificNeeds, "Groceries");
		// Subcategory 0 counts as no choice, so the second save is refused too.
		chooseCategory(2, 0);
		main.buttonTitleBarRight.performClick();
		assertEquals(main.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		settle();
		// settle lets any request from the refused saves run before the backend is checked for no
		// needs.
		assertEquals(0, needs(id).length());
	}

	@Test
	public void editedNeedIsLoadedAndUpdatedAndItsPhotoDeletedAfterConfirmation() throws Exception {
		account();
		// Category 12 and payment 2 are given so the editor's loaded spinner and checkbox can be
		// checked. The uploaded photo makes the gallery hold one item.
		long need = need("Fix a bike", 12, 1, 2);
		upload(need);
		openMyNeeds(1);
		openRow();
		final AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.hlvGallery);
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals("Details", text(R.id.etDetails));
		// The 60-hour lifetime is shown in the editor as "3 days".
		assertEquals("3 days", text(R.id.tvPostingTime));
		assertTrue(((CheckBox) main.findViewById(R.id.cbMonetaryRelations)).isChecked());
		// The subcategory is set only after its list loads, so it is polled.
		waitFor(() -> ((Spinner) main.findViewById(R.id.spinnerSubcategory)).getSelectedItemPosition() == 2);
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerCategory)).getSelectedItemPosition());
		final GoogleMap small = map(R.id.flFragment);
		waitFor(() -> small.getMarkers().get(0).getPosition().latitude == 40.0);
		// The delete request's "photo" is the empty uri, which no provider serves on a device.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(Uri.EMPTY, () -> {
			throw new IllegalStateException();
		});
		// Clicking the gallery item opens the photo viewer, which holds the delete button.
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		PhotoInfoActivity photo = follow(PhotoInfoActivity.class);
		// Cancel must keep the viewer open, and OK must finish it after the delete.
		for (boolean ok : new boolean[] {false, true}) {
			photo.findViewById(R.id.buttonTitleBarRight).performClick();
			settle();
			answer(photo.getSupportFragmentManager().getFragments().get(0), ok);
			assertEquals(ok, photo.isFinishing());
		}
		waitFor(() -> needOf(need).getJSONArray("images").length() == 0);
		type(R.id.etSpecificNeeds, "Fix two bikes");
		// A new photo is attached after the old one is deleted, so the saved need ends with
		// exactly one image.
		addPhoto(true);
		main.buttonTitleBarRight.performClick();
		waitFor(() -> needOf(need).getJSONArray("images").length() == 1);
		JSONObject n = needOf(need);
		// Category, payment and latitude come through the edit unchanged, and only the name is
		// new.
		assertEquals("Fix two bikes 12 2 40.0", n.getString("name") + " " + n.getJSONObject("category").getInt("id")
				+ " " + n.getInt("payment") + " " + (float) n.getDouble("lat"));
	}

	@Test
	public void closingANeedThanksTheCheckedVolunteers() throws Exception {
		account();
		long need = need("Move boxes", 11, 1, 1);
		// Two volunteers make the close lead to the thanks screen and not close at once.
		String bob = volunteer(need, "Bob");
		String carl = volunteer(need, "Carl");
		openMyNeeds(1);
		openRow();
		main.findViewById(R.id.flDeleteRed).performClick();
		settle();
		answer(dialog(), true);
		waitFor(() -> content() instanceof ThanksFragment && rows() == 2);
		assertEquals(main.getString(R.string.say_thanks), main.tvTitleBarTitle.getText().toString());
		View bobRow = ((ListView) main.findViewById(R.id.lvMain)).getChildAt(0);
		// Volunteers registered by volunteer() are male and born in 1990. The age is matched by
		// pattern so the test does not depend on today's date.
		assertTrue(visibleTexts(bobRow).matches("\\[Bob, Male, \\d+ years old\\] \\[No thanks yet\\] "));
		assertEquals(R.drawable.cb_gallery_off, drawable(bobRow.findViewById(R.id.ivCheck)));
		bobRow.findViewById(R.id.llMain).performClick();
		settle();
		// Clicking the row toggles its check from off to on.
		assertEquals(R.drawable.cb_gallery_on, drawable(bobRow.findViewById(R.id.ivCheck)));
		// the screen sets its title again a second after it shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The left title button sends the thanks for the checked rows and closes the need.
		main.buttonTitleBarLeft.performClick();
		waitFor(() -> !needOf(need).getBoolean("active"));
		// Only the checked volunteer, Bob, got a thanks.
		assertEquals("1 0", thanksOf(bob) + " " + thanksOf(carl));
		waitFor(() -> content() instanceof MyNeedsListFragment && rows() == 0);
	}

	@Test
	public void offersAndNeedsWithoutVolunteersCloseAtOnceAfterConfirmation() throws Exception {
		account();
		long offer = need("Old sofa", 13, 2, 1);
		volunteer(offer, "Bob");
		long lonely = need("Walk the dog", 11, 1, 1);
		// Goes through a need with no volunteers and an offer that has one. The test expects
		// neither to open the thanks screen.
		for (long need : new long[] {lonely, offer}) {
			// -1 accepts any number of rows, since the second round starts with one need fewer
			// than the first.
			openMyNeeds(-1);
			openRow();
			for (boolean ok : new boolean[] {false, true}) {
				main.findViewById(R.id.flDeleteRed).performClick();
				settle();
				answer(dialog(), ok);
				// After a cancel the need must still be active with the editor open. After OK
				// nothing is checked until the wait below.
				assertTrue(ok || needOf(need).getBoolean("active") && editor() != null);
			}
			waitFor(() -> !needOf(need).getBoolean("active") && content() instanceof MyNeedsListFragment);
		}
	}

	@Test
	public void mustThankOpensAtStartAndThanksEachPair() throws Exception {
		account();
		long need = need("Move boxes", 11, 1, 1);
		String bob = volunteer(need, "Bob");
		String carl = volunteer(need, "Carl");
		// The need is closed with volunteers before the app starts, so thanking becomes due at
		// start-up.
		call("POST", "/api/need/" + need + "/close?token=" + token, new JSONObject());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> content() instanceof ThanksFragment && rows() == 2);
		assertTrue(content().getArguments().getBoolean("isMustThank"));
		ListView list = (ListView) main.findViewById(R.id.lvMain);
		assertTrue(visibleTexts(list.getChildAt(1)).startsWith("[Carl, Male, "));
		// Checks only the first row, Bob, before leaving.
		list.getChildAt(0).findViewById(R.id.llMain).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title's second re-set
		// Back submits the thanks, and the backend's list of thanks still due must become empty.
		main.onBackPressed();
		waitFor(() -> call("GET", "/api/thanks/must?token=" + token, null).getJSONArray("data").length() == 0);
		waitFor(() -> !(content() instanceof ThanksFragment));
		assertEquals("1 0", thanksOf(bob) + " " + thanksOf(carl));
	}

	@Test
	public void mustThankLeftAtOnceWithAnEndedSessionLogsOut() throws Exception {
		account();
		long need = need("Move boxes", 11, 1, 1);
		volunteer(need, "Bob");
		call("POST", "/api/need/" + need + "/close?token=" + token, new JSONObject());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> content() instanceof ThanksFragment && rows() == 1);
		// A token the backend refuses makes the submit on leaving fail for the session.
		main.prefLoader.setToken("refused-token");
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the title's re-set
		// The refused session sends the user to the login screen, with no connection-error toast.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(main.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- screens ----

	private String account() throws Exception {
		// The token from registration is kept for the backend calls. signIn's result is returned,
		// and tests use it as the user id in needs().
		String email = uniqueEmail();
		token = register(email, "secret", "Anna");
		return signIn(email, "secret");
	}

	/**
	 * Opens the "my needs" tab and waits for its rows (-1: some). A started MainActivity's map first gets a user's
	 * time: its delayed search, whose answer sets the shared position, is then answered before the tab's request.
	 */
	private void openMyNeeds(int rows) throws Exception {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// The fragment shown before is kept so the wait needs a new list fragment, not the
		// previous one.
		Fragment before = content();
		main.findViewById(R.id.tvTabMyNeeds).performClick();
		// A negative rows argument accepts any positive row count. Otherwise the count must match
		// exactly.
		waitFor(() -> content() != before && content() instanceof MyNeedsListFragment
				&& (rows < 0 ? rows() > 0 : rows() == rows));
	}

	/**
	 * Opens the first row in the editor and waits for its fields. The answer waits until the form is laid out, as
	 * with a device's network delay (the host's slow first layout takes no time on the looper's clock).
	 */
	private void openRow() throws Exception {
		// The latch holds the serial AsyncTask executor, so tasks queued behind it cannot run
		// until the click and settle have laid out the form.
		CountDownLatch network = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				network.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interruption is not lost.
				Thread.currentThread().interrupt();
			}
		});
		try {
			ListView list = (ListView) main.findViewById(R.id.lvMain);
			list.performItemClick(list.getChildAt(0), 0, 0);
			settle();
		} finally {
			// Released in finally, because an exception above would otherwise leave the serial
			// executor blocked for the rest of the run.
			network.countDown();
		}
		waitFor(() -> editor() != null && text(R.id.etSpecificNeeds).length() > 0);
	}

	/** The rows of the list on screen, 0 for the placeholder, -1 before the answer. */
	private int rows() {
		ListView list = (ListView) main.findViewById(R.id.lvMain);
		if (list == null)
			return -1;
		View empty = main.findViewById(R.id.flEmptyList);
		// The placeholder is checked first: while it shows, any child views of the list do not
		// count as rows.
		if (empty != null && empty.isShown())
			return 0;
		// A null adapter means no answer yet, which is -1, so waits for 0 do not pass before the
		// data arrives.
		return list.getAdapter() == null ? -1 : list.getChildCount();
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private MyNeedFragment editor() {
		// Returns null while any other screen is shown, so it can be used as a wait condition.
		return content() instanceof MyNeedFragment ? (MyNeedFragment) content() : null;
	}

	private void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int drawable(View image) {
		// The resource id the drawable was created from, for comparing against R.drawable
		// constants.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Lets the main looper's clock run a few frames, for the layout passes that report selections. */
	private static void settle() {
		// 200 ms of looper time, which lets the posted layout and selection work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void chooseCategory(int category, int subcategory) {
		((Spinner) main.findViewById(R.id.spinnerCategory)).setSelection(category);
		// Setting the category first and settling lets the subcategory spinner refill before its
		// own selection is set.
		settle();
		((Spinner) main.findViewById(R.id.spinnerSubcategory)).setSelection(subcategory);
		settle();
	}

	private DialogFragment dialog() {
		// Picks the first showing dialog among the editor's child fragments. It throws when none
		// shows, so a missing dialog fails clearly.
		for (Fragment f : editor().getChildFragmentManager().getFragments())
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing())
				return (DialogFragment) f;
		throw new AssertionError("no dialog");
	}

	private static void answer(Fragment yesNo, boolean ok) throws Exception {
		((DialogFragment) yesNo).getDialog().findViewById(ok ? R.id.ivOk : R.id.ivCancel).performClick();
		// Lets the dismissal and what follows the answer run.
		settle();
	}

	private GoogleMap map(int container) {
		Fragment holder = editor().getChildFragmentManager().findFragmentById(container);
		// The map is held by a SupportMapFragment nested inside the fragment in the given
		// container.
		return ((SupportMapFragment) holder.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Attaches a photo through the editor's list dialog: from the gallery or from the camera. */
	private void addPhoto(boolean gallery) throws Exception {
		setUpMediaStore();
		// Position 1 of the dialog's list is the gallery and 0 the camera. The asserted action
		// shows which activity each one starts.
		main.findViewById(R.id.ivAttachPhoto).performClick();
		settle();
		((ListView) dialog().getDialog().findViewById(R.id.lvMain)).performItemClick(null, gallery ? 1 : 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(gallery ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// The picked path is set in both cases, but the large file is written only for a gallery
		// pick. A camera pick writes a small PNG to MediaStand.scanned.
		MediaStand.picked = main.getExternalFilesDir(null) + "/picked.png";
		if (gallery)
			writeLargePhoto(MediaStand.picked);
		else
			writePng(MediaStand.scanned);
		// A gallery result carries a content URI. A camera result carries no data, because the
		// image is in the file.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
				gallery ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null);
		settle();
		Thread.sleep(2);
	}

	/** A photo of noise, over 2 MiB as a PNG. */
	private static void writeLargePhoto(String path) throws Exception {
		// Random pixels from a fixed seed barely compress, so the 1000 × 1000 PNG ends up over 2
		// MiB and is the same on every run.
		BufferedImage photo = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
		Random noise = new Random(1);
		for (int y = 0; y < 1000; y++)
			for (int x = 0; x < 1000; x++)
				photo.setRGB(x, y, noise.nextInt());
		ImageIO.write(photo, "png", new File(path));
	}

	private static void writePng(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// ---- backend ----

	/** A need of the signed-in account at 40/20, for two and a half days. */
	private long need(String name, int category, int give, int payment) throws Exception {
		// 60L * 60 * 60 * 1000 is 216,000,000 ms, or 60 hours. The L keeps the product in long,
		// and the US locale keeps the digits ASCII.
		String destroy = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
				.format(new Date(System.currentTimeMillis() + 60L * 60 * 60 * 1000));
		// Every need made here sits at latitude 40 and longitude 20 with the description
		// "Details", which the editor tests check.
		JSONObject form = new JSONObject().put("name", name).put("description", "Details").put("category", "" + category)
				.put("lat", 40.0).put("long", 20.0).put("give", "" + give).put("payment", "" + payment)
				.put("dateDestroy", destroy);
		return call("POST", "/api/need?token=" + token, new JSONObject().put("need_form", form))
				.getJSONObject("need").getLong("id");
	}

	/** Another account (male, born 1990) that responds to the need; returns its token. */
	private static String volunteer(long need, String name) throws Exception {
		// Sex 1 and the 1990 birth date are what the thanks rows show as "Male" and an age in
		// years.
		JSONObject user = new JSONObject().put("email", uniqueEmail()).put("pass", "secret").put("name", name)
				.put("sex", 1).put("birth", "1990-05-01");
		String t = call("POST", "/api/user/registration", new JSONObject().put("reg_user", user)).getString("token");
		// Responding makes this account a volunteer of the need. Its token is returned so the test
		// can read its thanks later.
		call("POST", "/api/need/volunteer/" + need + "?token=" + t, new JSONObject());
		return t;
	}

	private static int thanksOf(String volunteer) throws Exception {
		// Reads all_thanks from the volunteer's own profile.
		return call("GET", "/api/user/profile?token=" + volunteer, null).getJSONObject("data").getInt("all_thanks");
	}

	private JSONObject needOf(long need) throws Exception {
		return call("GET", "/api/need/" + need + "?token=" + token, null).getJSONObject("data");
	}

	private JSONArray needs(String id) throws Exception {
		// id is the user id returned by signIn in account().
		return call("GET", "/api/user/" + id + "/needs?token=" + token, null).getJSONArray("data");
	}

	/** Attaches a photo to the need on the backend, as a multipart upload. */
	private void upload(long need) throws Exception {
		// The image goes to slot 0 of the need.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/api/need/" + need + "/image/0?token=" + token)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		OutputStream out = c.getOutputStream();
		out.write("--b\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\n\n".getBytes("UTF-8"));
		// The PNG bytes are written straight into the part after its headers.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// getResponseCode completes the request, and a status of 200 confirms the photo was stored
		// before the editor opens.
		assertEquals(200, c.getResponseCode());
	}
}
