/*
 * Robolectric tests of the need detail screen, run against the backend at SERVER through the
 * JobTestBase helpers. Each test first calls seed, which creates an owner and a need on the
 * server, signs in a second user and places that user's device next to the need. openList then
 * starts MainActivity on the list tab, and clickRow opens the need. These steps must run in that
 * order because they share the fields a, needId, ownerToken and lat. The tests then check the
 * rendered text, gallery, maps, reply buttons, complaint dialog and closed-need placeholder, and
 * confirm server-side effects with call.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meetme.android.horizontallistview.HorizontalListView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.fragments.ChatFragment;
import org.obrebex.obrebex.fragments.MainListFragment;
import org.obrebex.obrebex.fragments.NeedInfoFragment;
import org.obrebex.obrebex.fragments.NeedInfoMapFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NeedInfoTest extends JobTestBase {
	/**
	 * Static, so every seed in the same JVM gets a new number and its need sits at a new latitude.
	 * Needs from earlier tests therefore never share a spot with the current one.
	 */
	private static final AtomicInteger spot = new AtomicInteger();
	/**
	 * Written by seed and read by every later helper and assertion, so no helper works before seed
	 * has run.
	 */
	private String ownerToken, needId;
	private double lat;
	/**
	 * Set by openList. row, current, confirmation and the assertions on its reply views and title
	 * bar all read it.
	 */
	private MainActivity a;

	/**
	 * An all-black RGB PNG of the given size. Tests recognise it later by its dimensions, for
	 * example the 40 by 30 gallery image.
	 */
	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A multipart upload to the backend, as the app's own uploads send it. */
	private static void upload(String path, byte[] bytes) throws Exception {
		// A single form part named image with a fixed boundary, written by hand. The closing
		// delimiter is the boundary with a trailing "--".
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = c.getOutputStream();
		// The blank line after the part header (\r\n\r\n) separates the headers from the raw PNG
		// bytes.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n\r\n").getBytes("UTF-8"));
		out.write(bytes);
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		out.close();
		// The request is only sent and answered once the response is read. HttpURLConnection's
		// getInputStream throws on an error status, so a rejected upload fails the test here.
		InputStream in = c.getInputStream();
		in.close();
	}

	/**
	 * An owner (with the given profile fields) posts a need 0.02 degrees north of a fresh spot; a
	 * second user signs in on a device standing at that spot.
	 */
	private void seed(JSONObject profile, int give, boolean image) throws Exception {
		// For example, the third seed in a run gives lat 11.5 and puts the need at 11.52.
		lat = 10 + spot.incrementAndGet() * 0.5;
		ownerToken = register(uniqueEmail(), "secret1", "Olga");
		// Only when a profile is given; the other tests leave the owner's profile at the server's
		// defaults.
		if (profile != null)
			call("PUT", "/api/user/profile?token=" + ownerToken, new JSONObject().put("profile_user", profile));
		SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// The need lies 0.02 degrees of latitude from the device, about 2.2 km, which the first
		// test expects to see as " 2 km from you".
		JSONObject form = new JSONObject().put("name", "Lift to clinic").put("description", "Tuesday at nine")
				.put("category", "11").put("lat", lat + 0.02).put("long", 40.5).put("active", true)
				.put("give", "" + give).put("payment", "1")
				.put("dateDestroy", t.format(new Date(System.currentTimeMillis() + 10 * 24 * 3600000L)));
		needId = call("POST", "/api/need?token=" + ownerToken, new JSONObject().put("need_form", form))
				.getJSONObject("need").getString("id");
		// The image goes to slot 0; the gallery tests expect exactly one photo from it.
		if (image)
			upload("/api/need/" + needId + "/image/0?token=" + ownerToken, png(40, 30));
		String email = uniqueEmail();
		// The second user's token is not kept; the session comes from signIn, and the app reads
		// its token later through PreferencesLoader.
		register(email, "secret2", "Ivan");
		signIn(email, "secret2");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(40.5);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Placed at lat and 40.5, the need's own longitude, so the only offset is the 0.02 degrees
		// of latitude.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * flContent holds the current screen, so this returns whatever screen MainActivity shows at
	 * that moment.
	 */
	private Fragment current() {
		return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private void waitCurrent(final Class<?> type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(current());
			}
		});
	}

	/** Starts the app's main screen and opens the list tab, showing the seeded need's row. */
	private NeedInfoTest openList() throws Exception {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.tvTabList).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list may show before the seeded need has loaded, so the wait also needs the
				// need to appear in a.items.
				return current() instanceof MainListFragment && row() >= 0;
			}
		});
		return this;
	}

	/** Taps the seeded need's row (the refresh header shifts rows by one) and waits for its info. */
	private NeedInfoFragment clickRow() throws Exception {
		ListView list = ((PullToRefreshListView) current().getView().findViewById(R.id.lvMain)).getRefreshableView();
		// The view and id arguments are not needed; only the position selects the item.
		list.performItemClick(null, row() + 1, 0);
		waitCurrent(NeedInfoFragment.class);
		final View v = current().getView();
		// The screen appears before its data loads, so the wait lasts until the owner's name line
		// has text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) v.findViewById(R.id.tvName)).getText().length() > 0;
			}
		});
		return (NeedInfoFragment) current();
	}

	/**
	 * Looks in MainActivity's item list by need id and returns -1 when the need is missing.
	 * openList waits on that -1.
	 */
	private int row() {
		for (int i = 0; i < a.items.size(); i++)
			if (needId.equals(a.items.get(i).getNeedId()))
				return i;
		return -1;
	}

	/** Taps the title bar's complaint button and returns the confirmation dialog's view. */
	private View confirmation(NeedInfoFragment f) {
		// Each call taps the button again, so every call opens a fresh dialog; the complaint test
		// relies on this when it calls twice.
		a.buttonTitleBarRight.performClick();
		// Runs the queued main-thread work so the dialog fragment has a view before the search.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment d : f.getChildFragmentManager().getFragments())
			if (d instanceof YesNoDialogFragment)
				return d.getView();
		// Null means no dialog was shown; callers would then fail with a NullPointerException.
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The map is looked up inside the given fragment, so the same helper serves both the small map
	 * and the full map.
	 */
	private static GoogleMap mapIn(Fragment f) {
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Returns the first marker with this exact title, or null. Callers use that null as "not drawn
	 * yet" while they wait.
	 */
	private static Marker titled(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	@Test
	public void needInfoShowsTheNeedItsOwnerGalleryAndSmallMap() throws Exception {
		Calendar birth = Calendar.getInstance();
		// Thirty years plus ten days back keeps the birthday away from today, so the age is 30 and
		// not 29.
		birth.add(Calendar.YEAR, -30);
		birth.add(Calendar.DAY_OF_MONTH, -10);
		String birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birth.getTime());
		// give 2 later shows the ic_give type icon. The phone is given without show_phone, which
		// is why reply by phone must be disabled.
		seed(new JSONObject().put("sex", 0).put("birth", birthDate).put("phone", "+100200300"), 2, true);
		upload("/api/user/photo?token=" + ownerToken, png(60, 40));
		// a third user thanks the owner for answering their need
		String thanker = register(uniqueEmail(), "secret3", "Petr");
		JSONObject other = new JSONObject().put("name", "Other").put("category", "12").put("lat", 0).put("long", 0);
		String otherId = call("POST", "/api/need?token=" + thanker, new JSONObject().put("need_form", other)).getJSONObject("need").getString("id");
		// The owner volunteers for the other need so that the thanker can name the owner in a
		// thanks for it.
		call("POST", "/api/need/volunteer/" + otherId + "?token=" + ownerToken, new JSONObject());
		String ownerId = call("GET", "/api/user/profile?token=" + ownerToken, null).getJSONObject("data").getString("id");
		// One thanks from one user gives "Thanked 1 times by 1 people" on the owner's line.
		call("POST", "/api/thanks?token=" + thanker, new JSONObject().put("thanks",
				new JSONObject().put("volunteers", new JSONArray().put(Long.parseLong(ownerId))).put("id", otherId)));

		final NeedInfoFragment f = openList().clickRow();
		final View v = f.getView();
		assertEquals("Lift to clinic", text(v, R.id.tvSpecificNeeds));
		assertEquals("Tuesday at nine", text(v, R.id.tvDetails));
		assertEquals("Olga, Female, 30 years old", text(v, R.id.tvName));
		assertEquals("Thanked 1 times by 1 people", text(v, R.id.tvValue));
		assertEquals(" 2 km from you", text(v, R.id.tvPlace));
		assertEquals(" 0 days ago", text(v, R.id.tvDateCreate));
		assertEquals(" 10 days left", text(v, R.id.tvDateExpire));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.ivPayment).getVisibility());
		assertEquals(R.drawable.ic_give, shadowOf(((ImageView) v.findViewById(R.id.ivNeedType)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.llReply.getVisibility());
		assertFalse(a.tvReplyByPhone.isEnabled());
		assertEquals(1, ((HorizontalListView) v.findViewById(R.id.hlvGallery)).getCount());
		// the owner's avatar is loaded and cropped to a square; the small map shows the need by its category icon
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The progress bar turns invisible when the avatar has loaded. The need's marker
				// only appears once its category icon is ready.
				return v.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE
						&& titled(mapIn(f.getChildFragmentManager().findFragmentById(R.id.flFragment)), "Lift to clinic") != null;
			}
		});
		BitmapDrawable avatar = (BitmapDrawable) ((ImageView) v.findViewById(R.id.ivAvatar)).getDrawable();
		// The uploaded photo is 60 by 40, so equal sides prove it was cropped to a square.
		assertEquals(avatar.getBitmap().getWidth(), avatar.getBitmap().getHeight());
		Fragment small = f.getChildFragmentManager().findFragmentById(R.id.flFragment);
		// The need's marker plus one more.
		assertEquals(2, mapIn(small).getMarkers().size());
		// Zoom buttons are hidden on the small map; the full map test clicks them.
		assertEquals(View.GONE, small.getView().findViewById(R.id.ivZoomPlus).getVisibility());
	}

	@Test
	public void galleryPhotoOpensTheViewerAndBackClosesIt() throws Exception {
		seed(null, 1, true);
		NeedInfoFragment f = openList().clickRow();
		((HorizontalListView) f.getView().findViewById(R.id.hlvGallery)).getChildAt(0).performClick();
		// The viewer is started by intent, so it is built by hand from that intent to run it.
		Intent intent = nextStarted();
		assertEquals(PhotoInfoActivity.class.getName(), intent.getComponent().getClassName());
		PhotoInfoActivity p = Robolectric.buildActivity(PhotoInfoActivity.class, intent).setup().get();
		assertEquals("1 of 1", text(p.getWindow().getDecorView(), R.id.tvTitleBarTitle));
		final ImageViewTouch photo = (ImageViewTouch) p.findViewById(R.id.ivPhoto);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matches the 40 by 30 PNG uploaded to the need by seed.
				return photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 40;
			}
		});
		assertEquals(30, photo.getDrawable().getIntrinsicHeight());
		p.findViewById(R.id.buttonTitleBarLeft).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void smallMapOpensTheFullMapWithBothMarkersAndBackReturns() throws Exception {
		seed(null, 1, false);
		// Tapping the small map's holder opens the full map in flContent.
		openList().clickRow().getView().findViewById(R.id.llListHolder).performClick();
		waitCurrent(NeedInfoMapFragment.class);
		Fragment full = current();
		// The full map hides the title bar, the main bar and the reply bar; the back press later
		// shows them again.
		assertEquals(View.GONE, a.titleBar.getVisibility());
		assertEquals(View.GONE, a.llMain.getVisibility());
		assertEquals(View.GONE, a.llReply.getVisibility());
		final GoogleMap map = mapIn(full);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titled(map, "Lift to clinic") != null;
			}
		});
		assertEquals(2, map.getMarkers().size());
		// The category 11 icon was saved to the file path the activity derives from its URL.
		assertTrue(new File(a.generatePathFromUrl(SERVER + "/icons/category_11.png")).exists());
		// The camera is centred on the need, 0.02 degrees from the device.
		assertEquals(lat + 0.02, map.getCameraPosition().target.latitude, 1e-6);
		full.getView().findViewById(R.id.ivZoomPlus).performClick();
		full.getView().findViewById(R.id.ivZoomPlus).performClick();
		full.getView().findViewById(R.id.ivZoomMinus).performClick();
		// Starting from zoom z, plus, plus, minus gives z + 1 = 13, so the map opened at 12.
		assertEquals(13f, map.getCameraPosition().zoom, 0.01);
		full.getView().findViewById(R.id.ivCenter).performClick();
		// Centre returns the camera to the opening zoom of 12.
		assertEquals(12f, map.getCameraPosition().zoom, 0.01);

		a.onBackPressed();
		waitCurrent(NeedInfoFragment.class);
		assertEquals(View.VISIBLE, a.titleBar.getVisibility());
		assertEquals(View.VISIBLE, a.llReply.getVisibility());
	}

	@Test
	public void replyByMessageOpensTheChatTheOwnerSees() throws Exception {
		seed(null, 1, false);
		openList().clickRow();
		a.tvReplyByMessage.performClick();
		waitCurrent(ChatFragment.class);
		// The chat screen gets its chat and need ids as fragment arguments.
		long chatId = current().getArguments().getLong("idChat");
		assertTrue(chatId > 0);
		assertEquals(Long.parseLong(needId), current().getArguments().getLong("idNeed"));
		// The owner's first chat must be the one just opened, with Ivan as the one who replied.
		JSONObject chat = call("GET", "/api/chats?token=" + ownerToken, null).getJSONArray("data").getJSONObject(0);
		assertEquals(chatId, chat.getLong("chat_id"));
		assertEquals("Ivan", chat.getString("resp_name"));
		// Replying also puts Ivan on the need's volunteer list; the path segment is used as the
		// server spells it.
		assertEquals("Ivan", call("GET", "/api/need/" + needId + "/volunnteers?token=" + ownerToken, null)
				.getJSONArray("data").getJSONObject(0).getString("name"));
	}

	@Test
	public void replyWithAnEndedSessionLogsOut() throws Exception {
		seed(null, 1, false);
		openList().clickRow();
		// Ends the signed-in user's session on the server while the app still holds the token.
		call("POST", "/api/user/logout?token=" + PreferencesLoader.setInstance(a).getToken(), new JSONObject());
		a.tvReplyByMessage.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The failed reply is shown as this toast, after which the app finishes
				// MainActivity and starts LoginActivity.
				return "Permission denied".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void replyByPhoneDialsTheNumberTheOwnerShows() throws Exception {
		// show_phone 1 is what enables the phone reply; the first test gives a phone without it
		// and expects the button to be disabled.
		seed(new JSONObject().put("phone", "+100200300").put("show_phone", 1), 1, false);
		openList().clickRow();
		assertTrue(a.tvReplyByPhone.isEnabled());
		a.tvReplyByPhone.performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+100200300", dial.getData().toString());
	}

	@Test
	public void complaintAsksFirstThenIsSentAndGoesBack() throws Exception {
		seed(null, 1, false);
		final NeedInfoFragment f = openList().clickRow();
		assertEquals("Complain", a.buttonTitleBarRight.getText().toString());
		assertEquals("Complain about this need?", text(confirmation(f), R.id.tvMessage));
		confirmation(f).findViewById(R.id.ivCancel).performClick();
		// Runs a second of main-thread time, so any delayed navigation after Cancel would already
		// have happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(current() == f);
		confirmation(f).findViewById(R.id.ivOk).performClick();
		// Confirming sends the complaint and returns to the list.
		waitCurrent(MainListFragment.class);
		String third = register(uniqueEmail(), "secret3", "Petr");
		// A third user's complaint brings the count to 2, which proves the app's own complaint
		// reached the server.
		assertEquals(2, call("POST", "/api/need/" + needId + "/complaint?token=" + third, new JSONObject())
				.getJSONObject("data").getInt("complaints"));
	}

	@Test
	public void needClosedBeforeItOpensShowsThePlaceholderWithoutReplies() throws Exception {
		seed(null, 1, false);
		openList();
		// The need is closed after the list has loaded but before the row is tapped, so the row is
		// still there while the server now treats the need as closed.
		call("POST", "/api/need/" + needId + "/close?token=" + ownerToken, new JSONObject());
		View v = clickRow().getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.flEmptyList).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.scrollView1).getVisibility());
		// Both reply buttons and the complaint button are hidden for a closed need.
		assertEquals(View.INVISIBLE, a.tvReplyByMessage.getVisibility());
		assertEquals(View.INVISIBLE, a.tvReplyByPhone.getVisibility());
		assertEquals(View.INVISIBLE, a.buttonTitleBarRight.getVisibility());
	}
}
