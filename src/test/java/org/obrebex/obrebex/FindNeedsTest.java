/*
 * Robolectric tests that drive MainActivity and MapActivity against the stub backend. Each test
 * registers and signs in a fresh account, places the shadowed GPS fix, and seeds needs on the
 * backend through call. It then opens the activity and polls with waitFor until markers, list
 * items or fragments appear. Every longitude is shifted east by E, and most tests use their own
 * area or a unique name tag, so needs left by other tests or runs on a shared backend do not show
 * up. The checks read GoogleMap markers and the camera, MainActivity's items, page and categories,
 * the preferences, and the search requests that BaseRequests logs.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.fragments.AllNeedsMapFragment;
import org.obrebex.obrebex.fragments.MainListFragment;
import org.obrebex.obrebex.fragments.NeedInfoFragment;
import org.obrebex.obrebex.fragments.NeedsLocateFragment;
import org.obrebex.obrebex.tasks.BaseRequests;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Finding needs: the map tab, the list tab, the search filters and MapActivity. */
public class FindNeedsTest extends JobTestBase {
	/** Longitude offset of this run, so that needs of an earlier run on a still-running backend lie elsewhere. */
	private static final double E = 0.01 * (System.currentTimeMillis() / 1000 % 500);
	/**
	 * The Z pattern writes a numeric zone offset, so the backend receives an explicit zone with
	 * dateDestroy.
	 */
	private static final SimpleDateFormat T = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * Both are set by signedInAt. seed needs token, so every test signs in before seeding.
	 */
	private String token;
	private PreferencesLoader prefs;

	/** A signed-in account whose device stands at (lat, E + lon); no fix when lat is NaN. */
	private void signedInAt(double lat, double lon) throws Exception {
		// A new unique email per test keeps accounts apart on a backend shared across tests.
		String email = uniqueEmail();
		token = register(email, "secret1", "Finder");
		signIn(email, "secret1");
		prefs = PreferencesLoader.getInstance();
		// With NaN, no last-known location is set, so the app falls back to its saved map
		// position.
		if (!Double.isNaN(lat))
			moveDevice(lat, lon);
	}

	private static void moveDevice(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		// E is added here, so callers pass longitudes in the unshifted test area.
		fix.setLongitude(E + lon);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Sets what LocationManager.getLastKnownLocation returns for GPS inside Robolectric.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static JSONObject form(String name, String category, double lat, double lon, int give, int payment) throws Exception {
		// The longitude goes under "long" with the same E shift, and give and payment are sent as
		// strings.
		return new JSONObject().put("name", name).put("description", name + " text").put("category", category)
				.put("lat", lat).put("long", E + lon).put("active", true).put("give", "" + give).put("payment", "" + payment);
	}

	/** A need made on the backend by the signed-in user; returns its id. */
	private String seed(JSONObject form) throws Exception {
		// The form is wrapped under "need_form", and the new id is read from the reply's "need"
		// object.
		return call("POST", "/api/need?token=" + token, new JSONObject().put("need_form", form)).getJSONObject("need").getString("id");
	}

	private String seed(String name, String category, double lat, double lon, int give, int payment) throws Exception {
		return seed(form(name, category, lat, lon, give, payment));
	}

	private static GoogleMap mapOf(Fragment parent) {
		return ((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Fragment current(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private static Marker marker(GoogleMap map, String title) {
		// Returns the first marker with that title, or null. Untitled markers never match because
		// title.equals(null) is false.
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	private static void waitMarker(GoogleMap map, String title) throws Exception {
		waitFor(() -> marker(map, title) != null);
	}

	private static void waitShown(MainActivity a, Class<? extends Fragment> type) throws Exception {
		// Waits until the fragment is resumed, not just attached, so its views and requests are
		// live.
		waitFor(() -> type.isInstance(current(a)) && current(a).isResumed());
	}

	private static List<String> names(MainActivity a) {
		List<String> out = new ArrayList<String>();
		for (MarkerItem item : a.items)
			out.add(item.getName());
		return out;
	}

	private static void waitItems(MainActivity a, int atLeast) throws Exception {
		// "At least", because a later page may bring more items than the test asked for.
		waitFor(() -> a.items.size() >= atLeast);
	}

	private static ListView openList(MainActivity a) throws Exception {
		a.findViewById(R.id.tvTabList).performClick();
		waitShown(a, MainListFragment.class);
		// The refreshable view is the inner ListView. Its adapter puts a header row first, so item
		// 0 is at position 1 below.
		return ((PullToRefreshListView) a.findViewById(R.id.lvMain)).getRefreshableView();
	}

	private static int resOf(View image) {
		// The resource id the drawable was inflated from, so icons can be compared by resource.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		// Runs the main-thread tasks that are due now without moving the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapTabShowsNeedsAroundTheDeviceAndOpensThem() throws Exception {
		// The device is at -41.30. The second need is 0.3 degrees of latitude (about 33 km)
		// further south, outside the searched area.
		signedInAt(-41.30, 174.80);
		String id = seed("Map bike", "11", -41.301, 174.801, 1, 1);
		seed("Map out of view", "11", -41.60, 174.801, 1, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMap map = mapOf(current(a));
		waitMarker(map, "Map bike");
		assertEquals(-41.30, map.getCameraPosition().target.latitude, 1e-4);
		assertNull(marker(map, "Map out of view"));
		// The category icon has been downloaded to the file path that generatePathFromUrl derives
		// from its URL.
		assertTrue(new File(a.generatePathFromUrl(SERVER + "/icons/category_11.png")).exists());

		a.findViewById(R.id.ivZoomPlus).performClick();
		// One zoom-in reaching 13 shows the map starts at 12, so two zoom-outs end at 11.
		assertEquals(13f, map.getCameraPosition().zoom, 0.01);
		a.findViewById(R.id.ivZoomMinus).performClick();
		a.findViewById(R.id.ivZoomMinus).performClick();
		assertEquals(11f, map.getCameraPosition().zoom, 0.01);
		moveDevice(-41.35, 174.85);
		a.findViewById(R.id.ivCenter).performClick();
		// The centre button follows the new fix, including the E shift.
		assertEquals(E + 174.85, map.getCameraPosition().target.longitude, 1e-4);

		Marker m = marker(map, "Map bike");
		// A marker tap opens its info window, and a tap on the window opens NeedInfoFragment for
		// that need.
		map.performMarkerClick(m);
		assertTrue(m.isInfoWindowShown());
		map.performInfoWindowClick(m);
		waitShown(a, NeedInfoFragment.class);
		assertEquals(id, current(a).getArguments().getString("needId"));
	}

	@Test
	public void mapKeepsOnlyTheMarkersOfTheLatestSearch() throws Exception {
		signedInAt(-40.20, 175.50);
		seed("Map twice", "11", -40.201, 175.501, 1, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AllNeedsMapFragment map = (AllNeedsMapFragment) current(a);
		waitMarker(mapOf(map), "Map twice");
		ArrayList<MarkerItem> found = new ArrayList<MarkerItem>();
		// Built to match the seeded need, so both searches deliver the same marker.
		found.add(new MarkerItem(-40.201, E + 175.501, "Map twice", "", "1", "1", "11", SERVER + "/icons/category_11.png"));
		// a second search ends before the first one's marker images are in
		map.infoReceived(found);
		map.infoReceived(found);
		// Waits until both searches have finished loading their marker images. The map must then
		// hold exactly one marker with this title.
		finishRequests();
		int twice = 0;
		for (Marker m : mapOf(map).getMarkers())
			twice += "Map twice".equals(m.getTitle()) ? 1 : 0;
		assertEquals(1, twice);
	}

	@Test
	public void mapWithoutFixSearchesAroundTheSavedPosition() throws Exception {
		// No fix at all, so the camera and the search must use the saved map position.
		signedInAt(Double.NaN, 0);
		prefs.setMapLatitude(-42.5f);
		prefs.setMapLongitude((float) (E + 171.2));
		seed("Saved spot need", "12", -42.501, 171.201, 1, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMap map = mapOf(current(a));
		waitMarker(map, "Saved spot need");
		// The position was saved as a float, which keeps about 1e-5 here, inside the 1e-4
		// tolerance.
		assertEquals(E + 171.2, map.getCameraPosition().target.longitude, 1e-4);
	}

	@Test
	public void mapWithRefusedTokenLogsOut() throws Exception {
		signedInAt(-41.30, 174.80);
		// The backend does not know this token. The app must go to LoginActivity, finish itself
		// and clear the saved token.
		prefs.setToken("refused-token");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("", prefs.getToken());
	}

	@Test
	public void listTabShowsNeedsByDistanceAndOpensARow() throws Exception {
		signedInAt(-44.00, 169.00);
		String near = seed("List near", "11", -44.001, 169.0, 1, 1);
		// The far need ends three days from now and has give 2 and payment 2, so its row differs
		// from the near one in every checked view.
		String far = seed(form("List far", "14", -44.05, 169.0, 2, 2)
				.put("dateDestroy", T.format(new Date(System.currentTimeMillis() + 3 * 86400000L))));
		// With this payment filter, both payment 1 and payment 2 are listed.
		prefs.setSearchPayment("0");
		// Marks the near need as already seen, so only the far row shows the ivNew badge.
		prefs.putNeedId(Integer.parseInt(near));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openList(a);
		waitItems(a, 2);
		assertEquals("List near", a.items.get(0).getName());
		assertEquals("List far", a.items.get(1).getName());

		View row0 = list.getAdapter().getView(1, null, list);
		View row1 = list.getAdapter().getView(2, null, list);
		// 0.001 degrees of latitude is about 111 m, so any "1xx m" passes. 0.05 degrees is about
		// 5.6 km, which shows as "6 km".
		assertTrue(visibleTexts(row0), visibleTexts(row0).matches("\\[List near\\] \\[0 d ago\\] \\[1\\d\\d m\\] "));
		assertEquals("[List far] [0 d ago / 3 d left] [6 km] ", visibleTexts(row1));
		// give 1 maps to ic_need and give 2 to ic_give. Payment 1 hides ivPayment but keeps its
		// space, while payment 2 shows it.
		assertEquals(R.drawable.ic_need, resOf(row0.findViewById(R.id.ivNeedType)));
		assertEquals(R.drawable.ic_give, resOf(row1.findViewById(R.id.ivNeedType)));
		assertEquals(View.INVISIBLE, row0.findViewById(R.id.ivPayment).getVisibility());
		assertEquals(View.VISIBLE, row1.findViewById(R.id.ivPayment).getVisibility());
		assertEquals(View.GONE, row0.findViewById(R.id.ivNew).getVisibility());
		assertEquals(View.VISIBLE, row1.findViewById(R.id.ivNew).getVisibility());
		assertEquals(SERVER + "/icons/category_11.png", a.items.get(0).getPhoto());

		// Position 2 is the far row, which comes after the header and the near row.
		list.performItemClick(row1, 2, 2);
		waitShown(a, NeedInfoFragment.class);
		assertEquals(far, current(a).getArguments().getString("needId"));
	}

	@Test
	public void listAddsTheNextPageAtTheEndAndPullReloadsPageOne() throws Exception {
		signedInAt(-46.00, 167.00);
		// 51 needs stepping 0.001 degrees south, so distance order is index order. Fifty fit on
		// page one and one is left for page two.
		for (int i = 0; i < 51; i++)
			seed("Paged " + i, "15", -46.0 - i * 0.001, 167.0, 1, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openList(a);
		waitItems(a, 50);
		assertEquals(50, a.items.size());
		assertEquals("Paged 0", a.items.get(0).getName());
		// Selecting near the end of the list makes the list ask for page 2.
		list.setSelection(list.getCount() - 2);
		waitItems(a, 51);
		assertEquals(2, a.page);
		assertTrue(names(a).contains("Paged 50"));
		// the short second page was the last: scrolling to its end asks for no third
		list.scrollListBy(5000);
		assertEquals(2, a.page);

		String fresh = "Fresh " + System.nanoTime();
		// Seeded right at the device, so it sorts first on page one.
		seed(fresh, "15", -46.0, 167.0, 1, 1);
		// A pull only refreshes when the list is at its top, so the list is scrolled there and the
		// layout is settled first.
		list.setSelection(0);
		idle();
		pull(a.findViewById(R.id.lvMain));
		waitFor(() -> names(a).contains(fresh));
		assertEquals(1, a.page);
		// The reload replaces the items with page one alone: 50 items, and the page counter back
		// at 1.
		assertEquals(50, a.items.size());
	}

	/** A finger dragging the list down from its top and letting go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// Three moves 20 ms apart drag the finger down by 690 px in total, and the finger lifts at
		// t+100 ms.
		float[] ys = {10, 40, 60, 700};
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 700, 0));
	}

	@Test
	public void listWithNothingFoundShowsThePlaceholder() throws Exception {
		signedInAt(-44.00, 169.00);
		// A phrase that no need matches, so the search comes back empty.
		prefs.setSearchPhrase("nothing-is-called-this");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		openList(a);
		View empty = a.findViewById(R.id.flEmptyList);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertTrue(visibleTexts(empty).contains(a.getString(R.string.placeholder_needs)));
	}

	@Test
	public void pullThatFindsNothingLeavesNoOldRow() throws Exception {
		signedInAt(-44.00, 169.00);
		String tag = "gone" + System.nanoTime();
		String id = seed(tag, "11", -44.001, 169.0, 1, 1);
		prefs.setSearchPhrase(tag);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openList(a);
		waitItems(a, 1);
		// getCount includes header and footer rows, so only the change of one row is checked
		// below.
		int shown = list.getCount();
		// Closing the need on the backend takes it out of later searches.
		call("POST", "/api/need/" + id + "/close?token=" + token, new JSONObject());
		pull(a.findViewById(R.id.lvMain));
		waitFor(() -> a.findViewById(R.id.flEmptyList).getVisibility() == View.VISIBLE);
		assertEquals(shown - 1, list.getCount());
	}

	@Test
	public void filtersFromTheListNarrowItsSearch() throws Exception {
		signedInAt(-47.50, 166.50);
		String tag = "q" + System.nanoTime();
		seed(tag + " zebra offer", "16", -47.501, 166.5, 2, 2);
		seed(tag + " zebra need", "16", -47.502, 166.5, 1, 1);
		seed(tag + " plain offer", "16", -47.503, 166.5, 2, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		openList(a);
		waitItems(a, 2);
		// Under the default filters, the need with payment 2 is not listed.
		assertFalse(names(a).contains(tag + " zebra offer"));

		a.ivTitleNeedLocate.performClick();
		waitShown(a, NeedsLocateFragment.class);
		// Opened from the list, the other-countries box is shown. Opened from the map, it is gone,
		// as checked in the category test.
		assertEquals(View.VISIBLE, a.findViewById(R.id.cbOtherCountries).getVisibility());
		((Spinner) a.findViewById(R.id.spinnerNeedType)).setSelection(2);
		EditText phrase = (EditText) a.findViewById(R.id.etPinpoint);
		phrase.setText("wrong");
		// The pinpoint button clears both the field and the saved phrase.
		a.findViewById(R.id.ivPinpoint).performClick();
		assertEquals("", phrase.getText().toString());
		assertEquals("", prefs.getSearchPhrase());
		phrase.setText(tag + " zebra");
		// The monetary box sets the payment filter to "0" so that payment 2 qualifies. The
		// other-countries box turns the country search off.
		a.findViewById(R.id.cbMonetaryRelations).performClick();
		a.findViewById(R.id.cbOtherCountries).performClick();
		idle();
		assertEquals(2, prefs.getSearchGive());
		assertEquals("0", prefs.getSearchPayment());
		assertFalse(prefs.isSearchCountry());

		// The right title button applies the filters and returns to the list, where only the tag
		// with give 2 and "zebra" matches.
		a.buttonTitleBarRight.performClick();
		waitShown(a, MainListFragment.class);
		List<String> only = Collections.singletonList(tag + " zebra offer");
		waitFor(() -> names(a).equals(only));
	}

	@Test
	public void mapAndListSearchesSendTheSearchCategory() throws Exception {
		signedInAt(-49.50, 170.50);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		openList(a);
		String category = prefs.getSearchCategory();
		assertEquals(a.categories.get(0).getId(), category);
		// The map's "rect" search and the list's "search_need" search must both send the category
		// that the preferences hold.
		waitFor(() -> searchSent("rect", category) && searchSent("search_need", category));
	}

	private static boolean searchSent(String kind, String category) throws Exception {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BaseRequests.class.getName())) {
			// Only log lines that start with "{" are parsed as JSON, and each one's object under
			// kind is checked.
			JSONObject search = item.msg.startsWith("{") ? new JSONObject(item.msg).optJSONObject(kind) : null;
			if (search != null && category.equals(search.optString("category")))
				return true;
		}
		return false;
	}

	private static ImageView groupCheck(MainActivity a, String title) {
		// Scans only the rows the expandable list has laid out, and fails when no row has that
		// title.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.elvMain);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
			if (text != null && title.equals(text.getText().toString()))
				return (ImageView) list.getChildAt(i).findViewById(R.id.ivCategory);
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void categoryChecksFromTheMapDropNeedsOfUncheckedCategories() throws Exception {
		signedInAt(-48.50, 168.50);
		seed("Cat help", "11", -48.501, 168.501, 1, 1);
		seed("Cat things", "14", -48.502, 168.502, 1, 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMap map = mapOf(current(a));
		waitMarker(map, "Cat help");
		waitMarker(map, "Cat things");

		a.ivTitleNeedLocate.performClick();
		waitShown(a, NeedsLocateFragment.class);
		// Gone when the filters are opened from the map.
		assertEquals(View.GONE, a.findViewById(R.id.cbOtherCountries).getVisibility());
		View all = a.findViewById(R.id.ivCategorySelected);
		assertEquals(R.drawable.cb_gallery_on, resOf(all));
		// The all-categories box turns off and then back on; the second click restores every
		// category.
		all.performClick();
		idle();
		assertEquals(R.drawable.cb_gallery_off, resOf(all));
		all.performClick();
		// Opens the category groups and waits until a row title has been laid out.
		a.findViewById(R.id.llAllCategories).performClick();
		waitFor(() -> a.findViewById(R.id.tvTitle) != null);
		assertEquals(R.drawable.cb_gallery_on, resOf(groupCheck(a, "Help")));
		groupCheck(a, "Help").performClick();
		idle();
		// With one group unchecked, the overall box shows the partly checked state.
		assertEquals(R.drawable.cb_gallery_partly, resOf(all));
		assertEquals(R.drawable.cb_gallery_off, resOf(groupCheck(a, "Help")));

		a.onBackPressed();
		waitShown(a, AllNeedsMapFragment.class);
		// Unchecking the Help group must drop category "11" from the saved categories, and the map
		// then drops that need's marker.
		assertFalse(prefs.getCategoriesArray().toString().contains("\"11\""));
		waitFor(() -> marker(map, "Cat help") == null && marker(map, "Cat things") != null);
	}

	@Test
	public void mapActivityShowsTheNeedAndTheDevice() throws Exception {
		signedInAt(-43.50, 172.60);
		String id = seed("Shown need", "13", -43.52, 172.62, 1, 1);
		// The intent carries everything MapActivity shows; no list or map search is involved.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("name", "Shown need")
				.putExtra("description", "Shown need text").putExtra("needId", id).putExtra("ownerId", prefs.getProfileId())
				.putExtra("needLat", -43.52).putExtra("needLon", E + 172.62).putExtra("photo", SERVER + "/icons/category_13.png");
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitMarker(map, "Shown need");
		assertEquals(E + 172.62, marker(map, "Shown need").getPosition().longitude, 1e-6);
		assertEquals(-43.52, map.getCameraPosition().target.latitude, 1e-6);
		Marker device = null;
		// The device marker is the only one without a title.
		for (Marker x : map.getMarkers())
			if (x.getTitle() == null)
				device = x;
		assertNotNull(device);
		assertEquals(-43.50, device.getPosition().latitude, 1e-6);
	}
}
