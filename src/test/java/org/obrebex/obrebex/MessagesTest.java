/*
 * Drives the messages tab and the chat screen of MainActivity against the backend at SERVER.
 * Static helpers set up the backend's side: they register users, create a need, reply to it, send
 * messages and upload images, through call or raw multipart POSTs. Each test then signs in, opens
 * the tab and checks the rendered rows. seed fills the shared owner, volunteer, need and chat
 * fields, and openMessages replaces a, which current, list and field read. So seed and
 * openMessages must run before any screen helper. The app loads its data asynchronously, so every
 * check on the screen is polled with waitFor.
 */
package org.obrebex.obrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obrebex.obrebex.fragments.ChatFragment;
import org.obrebex.obrebex.fragments.MyNeedFragment;
import org.obrebex.obrebex.fragments.MessagesFragment;
import org.obrebex.obrebex.fragments.NeedInfoFragment;
import org.obrebex.obrebex.views.CustomEditText;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessagesTest extends JobTestBase {
	/**
	 * Every account registered here uses this password, so openMessages can sign any of them in.
	 */
	static final String PASS = "secret";
	/**
	 * Filled by seed from the registration answers and reused by the backend helpers and by
	 * messages().
	 */
	String ownerEmail, volunteerEmail, ownerToken, volunteerToken;
	long needId, chatId;
	/**
	 * Rebuilt by every openMessages call, so the screen helpers always read the activity of the
	 * latest sign-in.
	 */
	MainActivity a;

	/** A woman of 30. */
	static String registerUser(String email, String name) throws Exception {
		// Going back thirty years and three more days keeps the computed age at 30, clear of the
		// birthday boundary. Sex 0 is what the first test expects to see shown as "Female".
		JSONObject user = new JSONObject().put("email", email).put("pass", PASS).put("name", name).put("sex", 0)
				.put("birth", LocalDate.now().minusYears(30).minusDays(3).toString());
		// The registration answer carries the new account's token, which the other helpers pass as
		// a query parameter.
		return call("POST", "/api/user/registration", new JSONObject().put("reg_user", user)).getString("token");
	}

	static long newNeed(String token, String name) throws Exception {
		// Fixed coordinates and an empty description. Category, give and payment go as strings, as
		// the need form takes them.
		JSONObject need = new JSONObject().put("name", name).put("description", "").put("category", "11")
				.put("lat", 55.75).put("long", 37.61).put("active", true).put("give", "1").put("payment", "1");
		// The created need comes back under "need", and only its id is kept.
		return call("POST", "/api/need?token=" + token, new JSONObject().put("need_form", need))
				.getJSONObject("need").getLong("id");
	}

	static JSONObject respond(String token, long need) throws Exception {
		// The volunteer's reply opens the chat. The tests read the chat id from this data object's
		// "id" and the volunteer's id from "volunteer_id".
		return call("POST", "/api/need/volunteer/" + need + "?token=" + token, new JSONObject().put("_format", "json"))
				.getJSONObject("data");
	}

	static long send(String token, long need, long chat, String text) throws Exception {
		// A message names both its need and its chat. The returned id lets a test attach an image
		// to that message afterwards.
		JSONObject form = new JSONObject().put("need", need).put("chat", chat).put("content", text);
		return call("POST", "/api/message?token=" + token, new JSONObject().put("message_form", form))
				.getJSONObject("message").getLong("id");
	}

	/** A PNG the backend serves: category icons have 48 px, the default avatar 64. */
	static byte[] file(String path) throws Exception {
		// Reads the whole body at once. try-with-resources closes the stream even when the read
		// throws.
		try (InputStream in = new URL(SERVER + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Uploads the backend's file from as the one multipart file of a POST to path. */
	static void upload(String path, String from) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setDoOutput(true);
		// The boundary given here must match the "--xx" delimiter lines written below, or the
		// backend finds no part.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream out = c.getOutputStream();
		// The part is named "image", which is the field name the image endpoints read.
		out.write("--xx\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\n\n".getBytes());
		out.write(file(from));
		out.write("\n--xx--\n".getBytes());
		out.close();
		// Opening the response stream finishes the exchange. HttpURLConnection throws on an error
		// status, so a refused upload fails the test right here.
		c.getInputStream().close();
	}

	/** The chat's messages as the backend holds them (read by the owner). */
	JSONArray messages() throws Exception {
		// Always reads with the owner's token, so it shows the messages from both sides whoever
		// sent them.
		return call("GET", "/api/chat/" + chatId + "?token=" + ownerToken, null).getJSONArray("data");
	}

	/** An owner with a need "Walk the dog" and a volunteer, Vera, who replied to it. */
	void seed() throws Exception {
		ownerEmail = uniqueEmail();
		volunteerEmail = uniqueEmail();
		ownerToken = registerUser(ownerEmail, "Oleg");
		volunteerToken = registerUser(volunteerEmail, "Vera");
		needId = newNeed(ownerToken, "Walk the dog");
		// Only the volunteer's reply creates the chat, so the chat id becomes known only at this
		// point.
		chatId = respond(volunteerToken, needId).getLong("id");
	}

	void openMessages(String email) throws Exception {
		// The sign-in happens before the activity is built, so MainActivity starts with that
		// account.
		signIn(email, PASS);
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.tvTabMessages).performClick();
		// Waits for the resumed state as well as the type, because the fragment is added before
		// its view and data are ready.
		waitFor(() -> current() instanceof MessagesFragment && current().isResumed());
	}

	Fragment current() {
		// flContent holds whichever screen is shown, so this returns the list or the chat
		// depending on the last navigation.
		return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	ListView list() {
		// Both the chat list and a chat use the id lvMain, so this helper serves either screen.
		return (ListView) current().getView().findViewById(R.id.lvMain);
	}

	/** Waits until the shown list has at least n rows. */
	void waitRows(final int n) throws Exception {
		// The null check covers the moment after a fragment swap, before its view exists. The
		// count is of laid-out child rows.
		waitFor(() -> current().getView() != null && list().getChildCount() >= n);
	}

	/** Clicks the first chat row and waits for the chat with at least n rows. */
	void openChat(int n) throws Exception {
		waitRows(1);
		// The click goes to llMessage inside the row, the view that handles clicks in the chat
		// list.
		list().getChildAt(0).findViewById(R.id.llMessage).performClick();
		waitFor(() -> current() instanceof ChatFragment && current().isResumed());
		// With n of 0 it skips the row wait, for chats that are expected to be empty.
		if (n > 0)
			waitRows(n);
	}

	String rowText(int i) {
		return ((TextView) list().getChildAt(i).findViewById(R.id.tvMessage)).getText().toString();
	}

	boolean isSent(int i) {
		// Sent messages are right-aligned. The mask drops the vertical bits, so
		// RIGHT|CENTER_VERTICAL still compares equal to RIGHT.
		return (((LinearLayout) list().getChildAt(i)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
	}

	CustomEditText field() {
		return (CustomEditText) current().getView().findViewById(R.id.etMessage);
	}

	void tap(View v, float x) {
		// A down and an up 50 ms apart at height 5 make a short tap. The x position picks the part
		// of the field that is hit: width - 2 lands on the right drawable and 2 on the left one.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	DialogFragment childDialog() {
		// Takes the first child fragment. This assumes the chooser or confirmation dialog is the
		// only one the chat has added.
		return (DialogFragment) current().getChildFragmentManager().getFragments().get(0);
	}

	/** Attaches a photo through the photo button: camera (0) writes the file, gallery (1) picks one. */
	void attachPhoto(int source) throws Exception {
		// The idle lets the chooser dialog fragment be created and shown before its list is read.
		current().getView().findViewById(R.id.ibPhoto).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = (ListView) childDialog().getView().findViewById(R.id.lvMain);
		// Position 0 is the camera and position 1 the gallery, as the Javadoc above says. The
		// click starts the activity whose result is sent back below.
		choices.performItemClick(null, source, 0);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent data = null;
		if (source == 0) {
			// the camera writes the file that the media store was asked to scan
			writePng(new File(MediaStand.scanned));
		} else {
			assertEquals(Intent.ACTION_PICK, intent.getAction());
			// A gallery pick answers with a content URI in its data. The camera path answers with
			// null data, because the image is in the file it was given.
			data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		}
		// Sends the result straight to the activity. The idle then lets the attachment reach the
		// field as a thumbnail.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void writePng(File f) throws Exception {
		try (OutputStream out = new FileOutputStream(f)) {
			// The backend's icon bytes make the written file a real PNG that the app can decode.
			out.write(file("/icons/category_11.png"));
		}
	}
	@Test
	public void messagesTabListsChatsAndPlaceholder() throws Exception {
		// The row's expected text combines age and sex from registration, a thanks count, the need
		// name and an unread count of 2. Each of these is prepared below.
		seed();
		// the volunteer was thanked once for another of the owner's needs
		long other = newNeed(ownerToken, "Carry boxes");
		// The reply to the second need provides the volunteer_id that the thanks body must list.
		long volunteerId = respond(volunteerToken, other).getLong("volunteer_id");
		// The need is closed before it is thanked, and this gives the volunteer the "Thanked 1
		// times by 1 people" line.
		call("POST", "/api/need/" + other + "/close?token=" + ownerToken, new JSONObject().put("_format", "json"));
		call("POST", "/api/thanks?token=" + ownerToken, new JSONObject().put("thanks",
				new JSONObject().put("volunteers", new JSONArray().put(volunteerId)).put("id", other)));
		// The 64 px avatar is uploaded so its width can be told apart from the 48 px placeholder
		// later.
		upload("/api/user/photo?token=" + volunteerToken, "/icons/avatar.png");
		send(volunteerToken, needId, chatId, "Hi");
		send(volunteerToken, needId, chatId, "I can help");
		openMessages(ownerEmail);
		waitRows(1);
		assertEquals("[Vera, 30, Female] [Thanked 1 times by 1 people] [Walk the dog] [2] ",
				visibleTexts(list().getChildAt(0)));
		assertFalse(current().getView().findViewById(R.id.flEmptyList).isShown());
		// her avatar (64 px, the placeholder has 48) is loaded into the row
		waitFor(() -> {
			ImageView avatar = (ImageView) list().getChildAt(0).findViewById(R.id.ivAvatar);
			return avatar.isShown() && avatar.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64;
		});

		// A new account with no chats, opened in a new activity, must show the placeholder instead
		// of rows.
		String nobody = uniqueEmail();
		register(nobody, PASS, "Nobody");
		openMessages(nobody);
		waitFor(() -> current().getView().findViewById(R.id.flEmptyList).isShown());
		assertEquals(a.getString(R.string.placeholder_messages),
				((TextView) current().getView().findViewById(R.id.tvEmptyList)).getText().toString());
	}

	@Test
	public void unreadCountOnTabFallsAsChatsAreRead() throws Exception {
		seed();
		long second = newNeed(ownerToken, "Fix a shelf");
		long secondChat = respond(volunteerToken, second).getLong("id");
		send(volunteerToken, needId, chatId, "One");
		send(volunteerToken, needId, chatId, "Two");
		send(volunteerToken, second, secondChat, "Three");
		openMessages(ownerEmail);
		final TextView badge = (TextView) a.findViewById(R.id.tvMessagesCount);
		waitFor(() -> badge.isShown() && badge.getText().toString().equals("3"));
		// Opening the top chat reads its messages. The badge falling to 2 means that chat held one
		// unread message, which is the chat with "Three".
		openChat(1);
		// The left title button goes back to the list, which reloads the count.
		a.buttonTitleBarLeft.performClick();
		waitFor(() -> current() instanceof MessagesFragment && badge.getText().toString().equals("2"));
		assertTrue(badge.isShown());
	}

	@Test
	public void deletingAChatBlocksIt() throws Exception {
		seed();
		// The owner writes so that the volunteer has a chat row to delete.
		send(ownerToken, needId, chatId, "Are you coming?");
		openMessages(volunteerEmail);
		waitRows(1);
		// A programmatic long click opens the row's menu. The touch-driven long press is covered
		// by the next test.
		list().getChildAt(0).findViewById(R.id.llMessage).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		// The test expects a deleted chat's row to take this grey as a solid ColorDrawable
		// background. The cast below assumes that kind of background.
		final int grey = a.getResources().getColor(R.color.divider_light_gray);
		waitFor(() -> {
			View row = list().getChildAt(0);
			return row != null && ((ColorDrawable) row.getBackground()).getColor() == grey;
		});

		// Two rows are waited for: the owner's message and, second, the notice that the chat was
		// removed.
		openChat(2);
		assertEquals(a.getString(R.string.message_chat_was_removed), rowText(1));
		assertFalse(field().isEnabled());
		// A removed chat hides the details button and disables the input field.
		assertFalse(a.buttonTitleBarRight.isShown());
	}

	@Test
	public void longPressByTouchAsksToDeleteWithoutOpeningTheChat() throws Exception {
		seed();
		openMessages(volunteerEmail);
		waitRows(1);
		View message = list().getChildAt(0).findViewById(R.id.llMessage);
		long t = SystemClock.uptimeMillis();
		message.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The down is held for one second of looper time, past the long-press timeout, before the
		// up is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		message.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A shown dialog while the list stays on screen means the up after the long press did not
		// count as a click that opens the chat.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(current() instanceof MessagesFragment);
	}

	@Test
	public void chatShowsMessagesWithDatesAndPhotosAndPollsForNew() throws Exception {
		seed();
		// The message id is kept so that an image can be uploaded to this message.
		long withPhoto = send(ownerToken, needId, chatId, "Here is the dog");
		upload("/api/message/" + withPhoto + "/image?token=" + ownerToken, "/icons/category_11.png");
		send(volunteerToken, needId, chatId, "Nice dog");
		openMessages(volunteerEmail);
		openChat(2);
		assertEquals("Oleg", a.tvTitleBarTitle.getText().toString());
		assertEquals("Here is the dog", rowText(0));
		// Seen by the volunteer, the owner's message is a received, left-aligned row, and its
		// rlMain (the photo area) is shown.
		assertFalse(isSent(0));
		assertTrue(list().getChildAt(0).findViewById(R.id.rlMain).isShown());
		assertEquals("Nice dog", rowText(1));
		assertTrue(isSent(1));
		assertTrue(((TextView) list().getChildAt(1).findViewById(R.id.tvDate)).getText().toString()
				.matches("(\\d\\d-\\d\\d-\\d{4} )?\\d\\d:\\d\\d"));

		// No user action follows this send. The third row must arrive because the open chat
		// fetches new messages by itself.
		send(ownerToken, needId, chatId, "When?");
		waitRows(3);
		assertEquals("When?", rowText(2));
	}

	@Test
	public void blockedNeedShowsItsNoticeAndLocksTheChat() throws Exception {
		seed();
		// The test expects three complaints, each from a separate new account, to block the need.
		for (int i = 0; i < 3; i++) {
			String token = registerUser(uniqueEmail(), "C" + i);
			call("POST", "/api/need/" + needId + "/complaint?token=" + token, new JSONObject().put("_format", "json"));
		}
		openMessages(volunteerEmail);
		waitRows(1);
		// The blocked chat's row uses the same grey background as a deleted one.
		assertEquals(a.getResources().getColor(R.color.divider_light_gray),
				((ColorDrawable) list().getChildAt(0).getBackground()).getColor());
		openChat(1);
		assertEquals(a.getString(R.string.message_need_was_blocked), rowText(0));
		assertFalse(field().isEnabled());
	}

	@Test
	public void sendingTextWithACameraPhoto() throws Exception {
		seed();
		setUpMediaStore();
		openMessages(volunteerEmail);
		openChat(0);
		field().setText("See the photo");
		attachPhoto(0);
		// Index 0 of the compound drawables is the left one, where the attached photo appears as a
		// thumbnail.
		assertNotNull(field().getCompoundDrawables()[0]);
		current().getView().findViewById(R.id.buttonSend).performClick();
		// Polls the backend until the single message carries its one image. Text and photo must
		// arrive together as one message.
		waitFor(() -> {
			JSONArray m = messages();
			return m.length() == 1 && m.getJSONObject(0).getJSONArray("images").length() == 1;
		});
		assertEquals("See the photo", messages().getJSONObject(0).getString("content"));
		waitRows(1);
		assertEquals("See the photo", rowText(0));
		assertTrue(isSent(0));
		// After a send both the text and the thumbnail are cleared.
		assertEquals("", field().getText().toString());
		assertNull(field().getCompoundDrawables()[0]);
	}

	@Test
	public void fieldGreetsClearsAndSendsNothingEmpty() throws Exception {
		seed();
		// A temporary real PNG serves as the gallery's picked file.
		File picture = File.createTempFile("gallery", ".png");
		picture.deleteOnExit();
		writePng(picture);
		setUpMediaStore();
		MediaStand.picked = picture.getAbsolutePath();
		openMessages(volunteerEmail);
		openChat(0);
		// an empty chat offers the greeting; the right cross clears it
		waitFor(() -> a.getString(R.string.message_hello).equals(field().getText().toString()));
		assertNotNull(field().getCompoundDrawables()[2]);
		// Tapping near the right edge hits the clearing cross, which is compound drawable index 2.
		tap(field(), field().getWidth() - 2);
		assertEquals("", field().getText().toString());
		assertNull(field().getCompoundDrawables()[2]);

		// a gallery photo shows as the left thumbnail; tapping it asks to remove it
		attachPhoto(1);
		assertNotNull(field().getCompoundDrawables()[0]);
		// Tapping at x = 2 hits the left thumbnail, and that opens the confirmation dialog instead
		// of editing the text.
		tap(field(), 2);
		shadowOf(Looper.getMainLooper()).idle();
		View ask = childDialog().getView();
		assertEquals(a.getString(R.string.delete_photo), ((TextView) ask.findViewById(R.id.tvMessage)).getText());
		ask.findViewById(R.id.ivOk).performClick();
		assertNull(field().getCompoundDrawables()[0]);

		// with no text and no photo, send does nothing
		current().getView().findViewById(R.id.buttonSend).performClick();
		// No dialog is showing, and the backend still holds no message, so the empty send was
		// ignored.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, messages().length());

		// a picked item whose row gives no file path is read from its content
		MediaStand.pathShown = false;
		attachPhoto(1);
		assertNotNull(field().getCompoundDrawables()[0]);
	}

	@Test
	public void detailsOpensOwnNeedForEditingAndOthersNeedInfo() throws Exception {
		seed();
		send(volunteerToken, needId, chatId, "Hello");
		openMessages(ownerEmail);
		openChat(1);
		// In a chat the right title button opens the need's details.
		assertTrue(a.buttonTitleBarRight.isShown());
		a.buttonTitleBarRight.performClick();
		waitFor(() -> current() instanceof MyNeedFragment);
		// The owner gets the editor in edit mode.
		assertTrue(current().getArguments().getBoolean("isEdit"));

		// Signs in as the volunteer with a new activity. The same button then opens the read-only
		// need info, marked as opened from a chat.
		openMessages(volunteerEmail);
		openChat(1);
		assertTrue(a.buttonTitleBarRight.isShown());
		a.buttonTitleBarRight.performClick();
		waitFor(() -> current() instanceof NeedInfoFragment);
		assertEquals("Walk the dog", current().getArguments().getString("name"));
		assertTrue(current().getArguments().getBoolean("fromChat"));
	}
}
