/*
 * Shared base for the app's map screens. On create it checks Google Play services and connects a
 * LocationClient, or shows the status code and finishes when they are unavailable; the client
 * later supplies the last fix for sendLocation. It turns the server's category JSON into
 * CategoryItem lists, keeps icon URLs in a static map, seeds preference defaults on first start,
 * and refreshes categoriesAdapter only if it was assigned before the call. It also downloads and
 * caches marker icons on disk, drives GCM push registration together with GCMIntentService, and
 * forwards a Twitter sign-in result to the current TwitterTask.
 */
package org.obrebex.obrebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.PlusClient;
import com.perm.kate.api.Api;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.adapters.CategoriesComparator;
import org.obrebex.obrebex.adapters.CategoriesSpinnerAdapter;
import org.obrebex.obrebex.adapters.CategoryItem;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.app.Account;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.app.TwitterTask;
import org.obrebex.obrebex.tasks.BaseRequests;
import org.obrebex.obrebex.tasks.RequestTask;

public class BaseActivity extends FragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private static final String TAG = BaseActivity.class.getSimpleName();
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Stays null when Play services were unavailable in onCreate; onStart, onDestroy and
	 * getLastLocation each check for null before using it.
	 */
	private LocationClient locationClient;
	int responseGoogleServices;
	/**
	 * Static, so the values last given to updatePosition are shared by every instance of this
	 * class; both are 0 until then.
	 */
	public static float longitudeValue = 0;
	public static float latitudeValue = 0;
	public final int REQUEST_LOGIN_VKONTAKTE = 1;
	/**
	 * Static map from category or subcategory id to full icon URL, filled by updateCategories; a
	 * repeated id overwrites the earlier URL.
	 */
	public static HashMap<String, String> mCategoriesPhotos = new HashMap<String, String>();
	public PlusClient mPlusClient;
	/**
	 * Holds this activity itself, so BaseRequests and TwitterTask receive the activity as their
	 * Context.
	 */
	Context context = this;
	public PreferencesLoader prefLoader;
	public Api api;
	public BaseRequests baseRequests;
	public CategoriesSpinnerAdapter categoriesAdapter;
	public CategoriesSpinnerAdapter subcategoriesAdapter;
	/**
	 * Replaced with new lists on each updateCategories call; subCategories.get(i) holds the
	 * children of categories.get(i), since both gain one entry per non-null data item unless
	 * parsing stops partway.
	 */
	public ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	public ArrayList<ArrayList<CategoryItem>> subCategories = new ArrayList<ArrayList<CategoryItem>>();
	public ArrayList<CategoryItem> spinnerSubcategories = new ArrayList<CategoryItem>();
	SimpleFacebook mSimpleFacebook;
	public Account account = new Account();
	public TwitterTask twitterTask;
	DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefLoader = PreferencesLoader.setInstance(this);
		baseRequests = new BaseRequests(context);
		responseGoogleServices = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// On any result other than SUCCESS the location client is never created, so
		// getLastLocation returns null; the toast shows the raw status code before the activity
		// finishes.
		if (responseGoogleServices == ConnectionResult.SUCCESS) {
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		} else {
			Toast.makeText(this,
					"Google Play Service Error " + responseGoogleServices,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient != null)
			locationClient.disconnect();
	}

	@Override
	public void onConnected(Bundle result) {
		Log.e(TAG, "onConnected");
	}

	@Override
	public void onDisconnected() {
		Log.e(TAG, "onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult aConnectionResult) {
		Log.e(TAG, "onConnectionFailed");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reconnects when the screen becomes visible and the client is not connected; skipped
		// entirely when Play services were unavailable.
		if (locationClient != null) {
			if (!locationClient.isConnected())
				locationClient.connect();
		}
	}

	/**
	 * Returns null when there is no client, it is not connected, or it holds no cached fix;
	 * callers must handle null, as sendLocation does.
	 */
	public Location getLastLocation() {
		Location loc = null;
		if (locationClient != null && locationClient.isConnected()) {
			Log.e(TAG, "locationClient OK");
			loc = locationClient.getLastLocation();
			if (loc != null)
				Log.e(TAG, "Last Known Location :" + loc.getLatitude() + ","
						+ loc.getLongitude());
		}
		return loc;
	}

	public void updatePosition(float longitude, float latitude) {
		longitudeValue = longitude;
		latitudeValue = latitude;
	}

	/**
	 * Update Categories with JSON Data and put it to Spinner
	 * 
	 * @param response
	 *            JSON Response
	 * @param isSearch
	 */
	public void updateCategories(String response, boolean isSearch) {
		// Fresh lists are created before parsing, so a response that is not OK leaves them empty,
		// and a parse failure leaves them filled only up to the failing entry.
		categories = new ArrayList<CategoryItem>();
		subCategories = new ArrayList<ArrayList<CategoryItem>>();
		try {
			JSONObject loginObject = new JSONObject(response);
			// Only an error_code of OK, in any case, is parsed; otherwise error_text is logged and
			// an existing adapter is still handed the empty list.
			if (loginObject.optString("error_code")
					.equalsIgnoreCase("OK")) {
				JSONArray dataArray = loginObject.optJSONArray("data");
				if (dataArray != null) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject categoryObject = dataArray.optJSONObject(i);
						if (categoryObject != null) {
							String id = categoryObject.optString("id");
							// The first category id becomes the search category only while the
							// stored value is "0"; once set, later ids leave it unchanged.
							if(prefLoader.getSearchCategory().equalsIgnoreCase("0"))
								prefLoader.setSearchCategory(id);
							String name = "";
							// English and US both have the language code "en", so every English
							// locale picks name_en and every other locale picks name_ru.
							if (Locale
									.getDefault()
									.getLanguage()
									.equalsIgnoreCase(Locale.ENGLISH.getLanguage())
									|| Locale.getDefault()
											.getLanguage()
											.equals(Locale.US.getLanguage())) {
								name = categoryObject.optString("name_en");
							} else
								name = categoryObject.optString("name_ru");

							JSONObject iconObject = categoryObject
									.optJSONObject("icon");
							// The icon path is appended to the server_name string resource; a
							// category without an icon object throws here, the catch below logs
							// it, and the adapter is not refreshed.
							String photo = this.context.getString(R.string.server_name) + iconObject
									.optString("path");
							mCategoriesPhotos.put(id, photo);
							// optInt gives 0 when sort_index is absent, so such items sort as
							// index 0.
							int sortIndex = categoryObject.optInt("sort_index");
							categories.add(new CategoryItem(id, name,
									new SpannableString(""), photo, true, sortIndex));
							ArrayList<CategoryItem> childCategory = new ArrayList<CategoryItem>();
							JSONArray childrenArray = categoryObject
									.optJSONArray("childes");
							// A category without a childes array throws in the same way as a
							// missing icon.
							for (int j = 0; j < childrenArray.length(); j++) {
								JSONObject childObject = childrenArray
										.optJSONObject(j);
								String subId = childObject.optString("id");
								// On first start every subcategory id is stored as both a category
								// id and a push category id; setFirstStart(false) at the end stops
								// this on later calls.
								if (prefLoader.isFirstStart()) {
									prefLoader.putCategoryId(subId);
									prefLoader.putPushCategoryId(subId);
								}
								String subName;
								if (Locale.getDefault().getLanguage()
										.equalsIgnoreCase(Locale.ENGLISH.getLanguage())
										|| Locale.getDefault().getLanguage()
												.equalsIgnoreCase(Locale.US.getLanguage())) {
									subName = childObject.optString("name_en");
								} else
									subName = childObject.optString("name_ru");
								int subSortIndex = childObject
										.optInt("sort_index");
								JSONObject iconSubobject = childObject
										.optJSONObject("icon");
								String subPhoto = this.context.getString(R.string.server_name) + iconSubobject
										.optString("path");
								mCategoriesPhotos.put(subId, subPhoto);
								childCategory.add(new CategoryItem(subId, subName,
										new SpannableString(""), subPhoto, true,
										subSortIndex));
								// The list is re-sorted with CategoriesComparator after each
								// insertion, so it is sorted once the last child is added.
								Collections.sort(childCategory,
										new CategoriesComparator());
							}
							subCategories.add(childCategory);
						}
					}
				}
			} else {
				Log.e(TAG, loginObject.optString("error_text"));
			}
			// Only top-level categories go to the adapter, in server order, since only child lists
			// are sorted.
			if (categoriesAdapter != null) {
				categoriesAdapter.setItems(categories);
				categoriesAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			Log.e(TAG,
					android.util.Log.getStackTraceString(
					ex));
		}
		// Runs even after a parse failure, so first-start seeding happens on the first call only.
		prefLoader.setFirstStart(false);
	}

	@Override
	protected void onResume() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Log.e("flag", extras.toString());
			}
		}
		super.onResume();

	}

	/**
	 * A null date leaves birthDate at the current time, giving 0. The year difference drops by one
	 * while this year's birthday is still ahead: a difference of 24 in the same month with today's
	 * day 10 before birth day 20 gives 23.
	 */
	public int calculateAge(Date dateOfBirth) {
		Calendar today = Calendar.getInstance();
		Calendar birthDate = Calendar.getInstance();
		int age = 0;
		if (dateOfBirth != null)
			birthDate.setTime(dateOfBirth);

		age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

		if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)) {
			age--;
		} else if (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < birthDate
				.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/**
	 * Each call makes a new TwitterTask and keeps it in twitterTask, so a later sign-in result
	 * reaches the latest task through successAuthTwitter; the post content is the fixed text
	 * below.
	 */
	public void postTwitter(TwitterTask.OnUserObtainedListener mUserObtainedListener, int requestCode) {
		twitterTask = new TwitterTask(context, mUserObtainedListener,
				requestCode);
		String message = "new5";
		Toast.makeText(this.context, R.string.loading, Toast.LENGTH_SHORT)
				.show();
		twitterTask.setPostContent(message);
		twitterTask.execute();
	}

	/** Generate Unique Filename from url */
	public String generatePathFromUrl(String url) {
		String fileName = url.replace("://", "_");
		fileName = fileName.replace(".", "_");
		fileName = fileName.replace("/", "_");
		fileName = fileName.substring(0, fileName.lastIndexOf('_')) + "."
				+ fileName.substring(fileName.lastIndexOf('_') + 1, fileName.length());
		// The result lies in the app's cache directory, so the same URL always maps to the same
		// cached file.
		return this.getCacheDir().getPath().toString() + File.separator + fileName;
	}

	/**
	 * Position, title and snippet come from the item, and the bitmap becomes the marker icon.
	 */
	public void addMarkerItemWithBitmap(GoogleMap mMap, MarkerItem mMarkerItem, Bitmap bitmap) {
		LatLng postion = new LatLng(mMarkerItem.getLatitude(), mMarkerItem.getLongitude());
		mMap.addMarker(new MarkerOptions().position(postion)
				.title(mMarkerItem.getName())
				.snippet(mMarkerItem.getDescription())
				.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
	}

	public static void hideKeyboard(Activity activity) {
		// Acts only when the focused view is an EditText; the keyboard is hidden for both that
		// view's window token and its application window token.
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Null input returns false instead of reaching the matcher.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 12345 is forwarded to the Twitter task; every result still reaches the
		// superclass.
		if (requestCode == 12345) {
			successAuthTwitter(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void successAuthTwitter(int requestCode, int resultCode, Intent data) {
		// Ignored when no postTwitter call has created a task yet.
		if (twitterTask != null) {
			twitterTask.activityResult(requestCode, resultCode, data);
		}
	}

	/* *****
	 * PUSH NOTIFICATION ********
	 */

	public class DownloadWebImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * setMarkerItem and setmMap must both be called before execute: doInBackground reads the
		 * item's photo URL and onPostExecute places the marker on that map.
		 */
		private MarkerItem mMarkerItem;
		private GoogleMap mMap;

		@Override
		protected Bitmap doInBackground(String... params) {
			InputStream inputStream = null;
			Bitmap image = null;
			try {
				String imageURL = mMarkerItem.getPhoto();
				String path = generatePathFromUrl(imageURL);
				File f = new File(path);
				// A cached file at the path derived from the URL is decoded first; the network is
				// used only when there is no file or it fails to decode.
				if (f.exists())
					image = BitmapFactory.decodeFile(path);

				if (image == null) {
					URL url = new URL(imageURL);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					inputStream = new BufferedInputStream(
							conn.getInputStream());
					// The downloaded bitmap is written back as PNG at quality 100 to the cache
					// path, so the next request for this URL is read from disk.
					image = BitmapFactory.decodeStream(inputStream);
					try (FileOutputStream out = new FileOutputStream(path)) {
						image.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					conn.disconnect();
				}
			} catch (Exception e) {
				// On any failure the stream is closed and the bitmap decoded so far, possibly
				// null, is returned; a null stream makes close throw, and that exception is
				// swallowed.
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			} finally {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
			return image;
		}

		public void setmMap(GoogleMap mMap) {
			this.mMap = mMap;
		}

		public void setMarkerItem(MarkerItem mMarkerItem) {
			this.mMarkerItem = mMarkerItem;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Nothing is added when no bitmap was obtained; a cancelled task passes a null icon.
			if (bitmap != null) {
				boolean isCanceled = this.isCancelled();

				Bitmap markerBitmap = isCanceled ? null : bitmap;

				addMarkerItemWithBitmap(mMap, mMarkerItem, markerBitmap);
			}
		}
	};

	/**
	 * With no GCM registration id yet, registration starts and the id arrives later in
	 * GCMIntentService.onRegistered; with an id but no server-side flag, the id is sent again
	 * through regDevice and gcmRegisterListener sets the flag on success.
	 */
	public void enablePush() {
		Log.e(TAG, "enable push");

		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
		try {
			// checkDevice and checkManifest throw when the device or manifest cannot use GCM; the
			// catch below logs it and no registration is attempted.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				Log.e(TAG, "registering gcm...");
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					Log.e(TAG, "Alredy registered on gcm server");
				} else {
					Log.e(TAG, "Try to register again...");
					baseRequests.regDevice(regId, gcmRegisterListener);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG,
					android.util.Log.getStackTraceString(
					ex));
		}
	}

	/**
	 * Throws a NullPointerException with the given name if the reference is null.
	 * 
	 * @param reference
	 * @param name
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name);
		}
		return;
	}

	/**
	 * Marks the device as registered on the server in GCMRegistrar's storage only when the backend
	 * answers OK, so the next enablePush call does not resend the id.
	 */
	private RequestTask.OnRequestObtainedListener gcmRegisterListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e("PUSH_WTF", response + " response");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					if (jsonObject.optString("error_code").equalsIgnoreCase(
							"OK")) {
						final Context context = getApplicationContext();
						GCMRegistrar.setRegisteredOnServer(context, true);
					} else {
						Log.e(TAG, jsonObject.optString("error_text"));
					}
				} catch (Exception e) {
					Log.e(TAG, android.util.Log.getStackTraceString(
							e));
				}
		}
	};

	/**
	 * Only logs the outcome of updateUserPlace; no state changes either way.
	 */
	public RequestTask.OnRequestObtainedListener locationListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				JSONObject loginObject = new JSONObject(response);

				if (loginObject
						.optString("error_code")
						.equalsIgnoreCase(
								"OK")) {
					Log.e(TAG, "location send OK");
				} else {
					Log.e(TAG,
							"location error "
									+ loginObject
											.optString("error_text"));
				}
			} catch (Exception e) {
				Log.e(TAG, android.util.Log.getStackTraceString(
						e));
			}
		}
	};

	/**
	 * Does nothing when getLastLocation returns null; coordinates are narrowed from double to
	 * float and passed latitude first, and the static position fields are not updated here.
	 */
	public void sendLocation() {
		Location loc = getLastLocation();
		if (loc != null) {
			baseRequests.updateUserPlace((float) loc.getLatitude(),
					(float) loc.getLongitude(), locationListener);
			Log.e(TAG, loc.getLatitude() + "," + loc.getLongitude());
		}
	}
}
