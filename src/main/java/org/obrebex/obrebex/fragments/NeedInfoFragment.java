/*
 * Shows the details of one need. The arguments supply a first view: name, description, ids,
 * coordinates and distance. initUi then asks the server for the full record, and
 * getOneNeedListener fills in the owner, day counts, payment and type icons, gallery and avatar,
 * then calls initGlobal again so the small map gets the server's coordinates and category icon.
 * The title bar and reply tabs belong to the host activity, and this fragment is their click
 * listener. Replying by message opens a chat only after the server returns a chat id. A complaint
 * is sent only after a yes/no dialog is confirmed.
 */
package org.obrebex.obrebex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.PhotoInfoActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.GallerySimpleAdapter;
import org.obrebex.obrebex.adapters.PhotoItem;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.tasks.RequestTask;

/**
 * One object serves as click listener for the activity's title bar and reply views, item listener
 * for the gallery and touch listener for the map holder; each handler switches on the view id.
 */
public class NeedInfoFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Expects a numeric zone offset such as +0300. A date string that does not match fails to
	 * parse, and the day count keeps its default of 30.
	 */
	private static final String formatString = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Computed in int arithmetic: 1000*60*60*24 = 86,400,000, which still fits in an int.
	 */
	private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

	private static final String TAG = NeedInfoFragment.class.getSimpleName();

	/**
	 * scrollView is hidden and flEmptyList shown when the server reports the need as inactive;
	 * progressBar is hidden once the avatar finishes loading or fails.
	 */
	ScrollView scrollView;
	ProgressBar progressBar;
	FrameLayout flEmptyList;

	HorizontalListView hlvGallery;
	GallerySimpleAdapter photoAdapter;

	DisplayImageOptions imageOptions;
	/**
	 * A shared singleton; onCreateView initialises it before any displayImage call.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	CameraPosition defaultCameraPosition;
	/**
	 * Reused by initGlobal and complaintDialog, each of which starts a fresh transaction in it.
	 */
	FragmentTransaction fTrans;
	SupportMapFragment mMapFragment;
	NeedInfoMapFragment mapFragment;
	private GoogleMap mMap;

	/**
	 * Created in onCreateView and used by getOneNeedListener to parse date_create and
	 * date_destroy.
	 */
	SimpleDateFormat sdf;

	TextView tvName, tvValue, tvPlace, tvImages, tvSpecificNeeds, tvDetails,
			tvDateCreate, tvDateExpire;
	ImageView ivAvatar;
	ImageView ivPayment, ivNeedType;

	LinearLayout llListHolder;
	RelativeLayout flFragment;

	/**
	 * Owner name from the server response; passed to ChatFragment as the volunteer name.
	 */
	String userName;
	String nameString = "";
	String descriptionString = "";

	/**
	 * Start from the needLat/needLon arguments and are overwritten by the server's lat/long;
	 * initGlobal and the full map read whichever values are current.
	 */
	double longitude = 0;
	double latitude = 0;

	/**
	 * Kept as strings from the arguments; respondListener parses them with Long.parseLong, and a
	 * non-numeric value ends in its catch with the connection error toast.
	 */
	String needId = "";
	String ownerId = "";
	/**
	 * Category icon URL (server name plus icon path) handed to the map fragments; stays empty when
	 * the response has no category icon.
	 */
	String photo = "";
	String phoneString = "";

	/**
	 * Kilometres, taken from the arguments; the response listener computes its own local value and
	 * does not update this field.
	 */
	double distance = 0;

	/**
	 * The same list object is given to photoAdapter and indexed by onItemClick, so it must stay in
	 * step with what the gallery shows.
	 */
	ArrayList<PhotoItem> photoArray = new ArrayList<PhotoItem>();

	/**
	 * Overwritten from "active" with a default of false, so a response without that key hides the
	 * content.
	 */
	private boolean isActive = true;

	/**
	 * On an OK reply it reads the chat id from "data" (0 if absent) and pushes a ChatFragment with
	 * that id, the need and owner ids and the owner's name. A missing "data" object throws here
	 * and lands in the catch below.
	 */
	private RequestTask.OnRequestObtainedListener respondListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				JSONObject loginObject = new JSONObject(response);
				JSONObject dataObject = loginObject.optJSONObject("data");
				Log.e(TAG, loginObject.toString());
				if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
					long idChat = dataObject.optLong("id", 0);
					Bundle args = new Bundle();
					args.putLong("idChat", idChat);
					args.putString("volonteurName", userName);
					args.putLong("idNeed", Long.parseLong(needId));
					args.putLong("idVolonteur", Long.parseLong(ownerId));
					Log.e(TAG, idChat + " " + needId + " " + ownerId);
					ChatFragment fragment = new ChatFragment();
					fragment.setArguments(args);
					activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.CHAT);
				} else {
					Toast.makeText(
							activity,
							loginObject.optString("error_text") + "",
							Toast.LENGTH_LONG).show();
					String errorText = loginObject.optString("error_text") + "";
					// Only an error text equal to the permissions_error string, ignoring case,
					// logs the user out; other errors just show the toast.
					if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
						activity.logout();
					}
				}
			} catch (Exception ex) {
				Toast.makeText(activity,
						activity.getString(R.string.error_connection),
						Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	};

	private RequestTask.OnRequestObtainedListener getOneNeedListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			// Cleared first so that a repeated response does not append the same photos twice.
			photoArray.clear();
			try {
				JSONObject needObject = new JSONObject(response);
				if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
					Log.e(TAG, needObject.toString() + " needObject");
					JSONObject dataObject = needObject.optJSONObject("data");
					if (dataObject != null) {
						// Date and days
						String dateDestroyString = dataObject.optString("date_destroy");
						
						SimpleDateFormat originSDF = new SimpleDateFormat(formatString, Locale.getDefault());
						
						// 30 is shown when date_destroy is missing or unparseable: optString gives
						// "" for an absent key, and sdf.parse throws on it.
						int daysCount = 30;
						try { // we count days left before the need expires
			                  Calendar calNow = Calendar.getInstance(), calDestroy = Calendar.getInstance();
			                  calDestroy.setTime(sdf.parse(dateDestroyString));
			                  daysCount = VolunteerApp.daysBetweenDates(calNow, calDestroy);
						} catch (Exception ex) {}
						// false selects the "days left" wording in setDaysInfo.
						setDaysInfo(daysCount, tvDateExpire, false);
						
						String dateCreateString = dataObject.optString("date_create");
						daysCount = 30;
						try { // we count days between creation date and current date
			                  Calendar calNow = Calendar.getInstance(), calCreate = Calendar.getInstance();
			                  calCreate.setTime(sdf.parse(dateCreateString));
			                  daysCount = VolunteerApp.daysBetweenDates(calNow, calCreate);
						} catch (Exception ex) {}
						// true selects the "days ago" wording.
						setDaysInfo(daysCount, tvDateCreate, true);

						// Payment 1, or a missing key, hides the payment icon; any other value
						// shows it.
						int payment = dataObject.optInt("payment", 1);
						if (payment == 1) {
							ivPayment.setVisibility(View.INVISIBLE);
						} else {
							ivPayment.setVisibility(View.VISIBLE);
						}
						
						// give = 1 (also the default) shows the need icon; any other value shows
						// the give icon.
						int needType = dataObject.optInt("give", 1);
						if (needType == 1) {
							ivNeedType.setImageResource(R.drawable.ic_need);
						} else {
							ivNeedType.setImageResource(R.drawable.ic_give);
						}
						isActive = dataObject.optBoolean("active", false);
						longitude = dataObject.optDouble("long", 0);
						latitude = dataObject.optDouble("lat", 0);
						// The distance is recomputed only when the activity has a last known
						// location. distanceTo returns metres, so 2,350 m becomes 2.35 km and is
						// shown as 2 km.
						Location loc = activity.getLastLocation();
		                if (loc != null) {
		                	Location needLocation = new Location("need");
		    				needLocation.setLatitude(latitude);
		    				needLocation.setLongitude(longitude);
		    				double distance = (double) needLocation.distanceTo(loc)  / 1000;
		    				updateDistanceInfo(distance);
		                }

						JSONObject categoryObject = dataObject.optJSONObject("category");
						if (categoryObject != null) {
							JSONObject iconObject = categoryObject.optJSONObject("icon");
							if (iconObject != null) {
								photo = (getActivity().getString(R.string.server_name) + iconObject
										.optString("path"));
							}
						}
						// Each entry's nested image.path is prefixed with the server name; a
						// missing id becomes -1.
						JSONArray imagesArray = dataObject.optJSONArray("images");
						if (imagesArray != null) {
							for (int i = 0; i < imagesArray.length(); i++) {
								JSONObject imagesObject = imagesArray.optJSONObject(i);
								if (imagesObject != null) {
									JSONObject imageObject = imagesObject.optJSONObject("image");
									String photo = activity.getString(R.string.server_name)
											+ imageObject.optString("path", "");
									int photoId = imagesObject.optInt("id", -1);
									photoArray.add(new PhotoItem(photo, photoId));
								}
							}
						}

						// A response without an owner object throws on the next line, so the outer
						// catch shows the connection error and skips the gallery and map updates
						// below.
						JSONObject profileObject = dataObject.optJSONObject("owner");
						userName = profileObject.optString("name");
						String birthDate = profileObject.optString("birth_date");
						phoneString = profileObject.optString("phone");
						// Android's optString returns the text "null" for a JSON null, so that
						// text is turned into an empty phone number.
						if (phoneString != null && phoneString.equalsIgnoreCase("null")) {
							phoneString = "";
						}
						boolean isShowPhone = profileObject.optBoolean("show_phone", false);
						// Phone reply is enabled only when the owner allows it and a non-empty
						// number was sent.
						if (phoneString != null && isShowPhone && phoneString.length() > 0) {
							activity.tvReplyByPhone.setEnabled(true);
						} else {
							activity.tvReplyByPhone.setEnabled(false);
						}
						String sexString = "";
						// A null or missing sex leaves the sex out of the name line; true maps to
						// male and false to female.
						if (!profileObject.isNull("sex")) {
							if (profileObject.optBoolean("sex")) {
								sexString = activity.getString(R.string.male);
							} else {
								sexString = activity.getString(R.string.female);
							}
						}

						int allThanks = profileObject.optInt("all_thanks");
						int thanksFrom = profileObject.optInt("thanks_from");

						// Without a photo object the URL is just the server name; imageOptions
						// then decide what the avatar shows.
						String photoString = getActivity().getString(R.string.server_name);
						JSONObject iconObject = profileObject.optJSONObject("photo");
						if (iconObject != null) {
							photoString += iconObject.optString("path");
						}

						StringBuilder strBuilder = new StringBuilder();
						strBuilder.append(userName);
						if (!profileObject.isNull("sex")) {
							strBuilder.append(", ").append(sexString);
						}
						// The age is appended only when birth_date parses with sdfHyphen, giving
						// for example "<name>, <sex>, 30 <years_old>". A failure is logged and the
						// age is omitted.
						try {
							Date date = activity.prefLoader.sdfHyphen.parse(birthDate);
							int age = activity.calculateAge(date);
							strBuilder.append(", ").append(age).append(" ").append(activity.getString(R.string.years_old));
						} catch (Exception ex) {
							Log.e(TAG, Log.getStackTraceString(ex));
						}
						tvName.setText(strBuilder.toString());
						int color = activity.getResources().getColor(R.color.text_blue);
						// A zero count of thanking people shows the plain "no thanks" text,
						// whatever allThanks holds.
						if (thanksFrom == 0) {
							tvValue.setText(getString(R.string.no_thanks_from_people));
						} else {
							String textString = activity.getString(R.string.got_thanks_from_people, allThanks, thanksFrom);
							Spannable fromText = new SpannableString(textString);
							String thanksCount = allThanks + "";
							String peopleCount = thanksFrom + "";
							// Colour and bold go on the first occurrence of the total and the last
							// occurrence of the people count. With 12 and 5, "12" and the last "5"
							// are styled; with equal counts such as 3 and 3, the two spans still
							// land on different digits.
							fromText.setSpan(new ForegroundColorSpan(color), textString.indexOf(thanksCount), textString.indexOf(thanksCount) + thanksCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							fromText.setSpan(new ForegroundColorSpan(color), textString.lastIndexOf(peopleCount), textString.lastIndexOf(peopleCount) + peopleCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							fromText.setSpan (new StyleSpan (Typeface.BOLD), textString.indexOf(thanksCount), textString.indexOf(thanksCount) + thanksCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							fromText.setSpan (new StyleSpan (Typeface.BOLD), textString.lastIndexOf(peopleCount), textString.lastIndexOf(peopleCount) + peopleCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							tvValue.setText(fromText);
						}

						imageLoader.displayImage(photoString, ivAvatar,
								imageOptions, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										// crop the avatar to a centered square
										Bitmap dstBmp;
										// For 300×200 the crop starts at x = 150-100 = 50 and
										// takes 200×200; for 200×300 it starts at y = 50. Integer
										// division keeps the square in bounds: for 301×200 the
										// offset is 50, and 50+200 stays within 301.
										if (loadedImage.getWidth() >= loadedImage
												.getHeight()) {

											dstBmp = Bitmap
													.createBitmap(
															loadedImage,
															loadedImage.getWidth()
																	/ 2
																	- loadedImage.getHeight()
																	/ 2,
															0, loadedImage.getHeight(),
															loadedImage.getHeight());

										} else {

											dstBmp = Bitmap
													.createBitmap(
															loadedImage,
															0,
															loadedImage.getHeight()
																	/ 2
																	- loadedImage.getWidth()
																	/ 2,
															loadedImage.getWidth(),
															loadedImage.getWidth());
										}
										ivAvatar.setImageBitmap(dstBmp);
										ivAvatar.setVisibility(View.VISIBLE);
										progressBar.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
										// On failure the avatar view is still revealed (showing
										// the fail drawable from imageOptions) and the spinner
										// hidden.
										ivAvatar.setVisibility(View.VISIBLE);
										progressBar.setVisibility(View.INVISIBLE);
									}

								});
						// An inactive need hides the complaint button, both reply tabs and the
						// details, and shows the empty-state frame instead.
						if (!isActive) {
                            activity.buttonTitleBarRight.setVisibility(View.INVISIBLE);
							activity.tvReplyByMessage.setVisibility(View.INVISIBLE);
							activity.tvReplyByPhone.setVisibility(View.INVISIBLE);
                            scrollView.setVisibility(View.GONE);
							flEmptyList.setVisibility(View.VISIBLE);
						}
					}
				} else {

					// Unlike the other listeners, no toast is shown here; only a permissions error
					// has any effect.
					String errorText = needObject.optString("error_text") + "";
					if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
						activity.logout();
					}
				}

				// Runs for error replies too, so the gallery header is hidden and the adapter gets
				// the cleared list.
				if (photoArray.size() == 0) {
					tvImages.setVisibility(View.GONE);
				} else {
					tvImages.setVisibility(View.VISIBLE);
				}
				photoAdapter.setItems(photoArray);
				photoAdapter.notifyDataSetChanged();
				// Called again so the map is rebuilt with the server's coordinates and icon.
				initGlobal();

			} catch (Exception ex) {
				Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

	/**
	 * A successful complaint leaves this screen through onBackPressed.
	 */
	private RequestTask.OnRequestObtainedListener complaintListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				Log.e(TAG, response + "");
				JSONObject needObject = new JSONObject(response);
				if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
					activity.onBackPressed();
				} else {
					String errorText = needObject.optString("error_text") + "";
					if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
						activity.logout();
					}
				}
			} catch (Exception ex) {
				Toast.makeText(activity,
						activity.getString(R.string.error_connection),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_need_info, null);

		// Re-initialised with the default configuration on every view creation, before the
		// response listener displays the avatar.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		sdf = new SimpleDateFormat(formatString, Locale.getDefault());

		// ic_avatar stands in while loading, for an empty URI and on failure. RGB_565 uses 2 bytes
		// per pixel instead of 4 for ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.ic_avatar)
				// resource or drawable
				.showImageOnFail(R.drawable.ic_avatar)
				// resource or drawable
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Order matters: initUi assigns the views and sends the request, then initGlobal shows the
		// map at the argument coordinates before the server replies.
		initTitleBar();
		initUi(v);
		initGlobal();

		return v;
	}

	/**
	 * Phone reply starts disabled; the response listener enables it only when a phone number may
	 * be shown.
	 */
	private void initTitleBar() {
		activity.ivTitleNeedLocate.setVisibility(View.GONE);
        activity.buttonTitleBarLeft.setVisibility(View.VISIBLE);
        activity.buttonTitleBarRight.setVisibility(View.VISIBLE);
        activity.tvTitleBarTitle.setText(getString(R.string.need));
        activity.buttonTitleBarRight.setText(getString(R.string.complaint));

        activity.buttonTitleBarLeft.setOnClickListener(this);
        activity.buttonTitleBarRight.setOnClickListener(this);
		activity.tvReplyByPhone.setOnClickListener(this);
		activity.tvReplyByMessage.setOnClickListener(this);
        activity.tvReplyByPhone.setEnabled(false);
	}

	/**
	 * Requires arguments. A needId that is not a number, or is null, is stored in prefLoader as 0.
	 */
	private void initUi(View v) {
		Bundle args = getArguments();
		nameString = args.getString("name");
		descriptionString = args.getString("description");
		needId = args.getString("needId");
		int needIntId = 0;
		try {
			needIntId = Integer.parseInt(needId);
		} catch (Exception ex) {
			
		}
		activity.prefLoader.putNeedId(needIntId);

		ownerId = args.getString("ownerId");
		latitude = args.getDouble("needLat", 0);
		longitude = args.getDouble("needLon", 0);
		distance = args.getDouble("distance", 0);


		tvSpecificNeeds = (TextView) v.findViewById(R.id.tvSpecificNeeds);
		tvDetails = (TextView) v.findViewById(R.id.tvDetails);
		tvSpecificNeeds.setText(nameString);
		tvDetails.setText(descriptionString);


		tvName = (TextView) v.findViewById(R.id.tvName);
		tvValue = (TextView) v.findViewById(R.id.tvValue);
		tvPlace = (TextView) v.findViewById(R.id.tvPlace);
		tvImages = (TextView) v.findViewById(R.id.tvImages);
		ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		hlvGallery = (HorizontalListView) v.findViewById(R.id.hlvGallery);
		hlvGallery.setOnItemClickListener(this);

		// The listener uses views assigned further down, such as tvDateExpire, ivPayment and
		// progressBar, so it relies on the response arriving after initUi returns.
		activity.baseRequests.receiveOneNeed(needId, getOneNeedListener);

		// The map takes a quarter of the display height, e.g. 1920 px gives 480 px. The avatar is
		// a square a third of the width (360 px on a 1080 px screen), and the gallery a quarter
		// (270 px), which is also the item size given to the adapter.
		int mapHeight = activity.prefLoader.getDisplayHeight() * 1 / 4;
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, mapHeight);

		llListHolder = (LinearLayout) v.findViewById(R.id.llListHolder);
		llListHolder.setOnClickListener(this);

		flFragment = (RelativeLayout) v.findViewById(R.id.flFragment);
		flFragment.setLayoutParams(rlParams);
		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				activity.prefLoader.getDisplayWidth() / 3, activity.prefLoader.getDisplayWidth() / 3);
		ivAvatar.setLayoutParams(llParams);
		hlvGallery.getLayoutParams().height = activity.prefLoader.getDisplayWidth() / 4;
		hlvGallery.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

		photoAdapter = new GallerySimpleAdapter(activity, photoArray, activity.prefLoader.getDisplayWidth() / 4, 1);
		hlvGallery.setAdapter(photoAdapter);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		scrollView = (ScrollView) v.findViewById(R.id.scrollView1);
		flEmptyList = (FrameLayout) v.findViewById(R.id.flEmptyList);
		
		tvDateCreate = (TextView) v.findViewById(R.id.tvDateCreate);
		tvDateExpire = (TextView) v.findViewById(R.id.tvDateExpire);
		ivNeedType = (ImageView) v.findViewById(R.id.ivNeedType);
		ivPayment = (ImageView) v.findViewById(R.id.ivPayment);

		// Shows the argument distance until the response recalculates it from the current
		// location.
		updateDistanceInfo(distance);
	}

	/**
	 * Builds a new small map fragment from the current fields; "isFull" is not put into these
	 * arguments.
	 */
	private void initGlobal() {
		mapFragment = new NeedInfoMapFragment();
		Bundle args = new Bundle();
		args.putString("name", nameString);
		args.putString("description", descriptionString);
		args.putString("needId", needId);
		args.putString("ownerId", ownerId);
		args.putDouble("needLon", longitude);
		args.putDouble("needLat", latitude);
		args.putString("photo", photo);
		args.getBoolean("isFull", false);

		mapFragment.setArguments(args);

		fTrans = getChildFragmentManager().beginTransaction();
		// The transaction is committed only when the child manager holds no fragment with the map
		// id.
		if (getChildFragmentManager().findFragmentById(R.id.map) == null) {
			fTrans.replace(R.id.flFragment, mapFragment);
			fTrans.commit();
		}
	}

	/**
	 * Runs on every return to this screen, so the fragment name, reply tabs and title bar are
	 * restored after a pushed screen is popped.
	 */
	@Override
	public void onResume() {
		super.onResume();
        activity.setFragmentName(VolunteerApp.FragmentName.NEED_INFO);
		activity.showReplyTabs();
        activity.titleBar.setVisibility(View.VISIBLE);
	}

	public void onWindowFocusChanged(boolean hasFocus) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvReplyByMessage:
			// When opened from a chat, replying by message goes back to it instead of asking the
			// server for a new chat.
			if (getArguments().getBoolean("fromChat")) {
				activity.onBackPressed();
			} else {
				activity.baseRequests.respondForNeed(needId, respondListener);
			}
			break;
		case R.id.tvReplyByPhone:
			String requestString = "tel:" + phoneString;

			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(requestString));
			activity.startActivity(intent);
			break;
		case R.id.llListHolder:
			// The touch listener is attached only on the first click; it does not consume events.
			llListHolder.setOnTouchListener(this);

			Bundle args = new Bundle();
			args.putString("name", nameString);
			args.putString("description", descriptionString);
			args.putString("needId", needId);
			args.putString("ownerId", ownerId);
			args.putDouble("needLon", longitude);
			args.putDouble("needLat", latitude);
			args.putString("photo", photo);
			// isFull true asks NeedInfoMapFragment for its full-screen form, pushed onto the back
			// stack.
			args.putBoolean("isFull", true);

			NeedInfoMapFragment fragment = new NeedInfoMapFragment();
			fragment.setArguments(args);
			activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.NEED_INFO_MAP);
			break;
		case R.id.buttonTitleBarLeft:
			activity.onBackPressed();
			break;
		case R.id.buttonTitleBarRight:
			complaintDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch (parent.getId()) {
		case R.id.hlvGallery:
			// The tapped photo's path is passed to PhotoInfoActivity under "imageUri"; the
			// position indexes photoArray directly.
			Intent intent = new Intent(activity, PhotoInfoActivity.class);
			intent.putExtra("imageUri", photoArray.get(position).getPath());
			activity.startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.getId();
		}
		// Returning false leaves the touch unconsumed, so the click on llListHolder still fires.
		return false;
	}
	
	/**
	 * The dialog is added without a container through the child fragment manager.
	 * commitAllowingStateLoss lets it commit even after the state has been saved. Only
	 * confirmClick sends the complaint; refusing does nothing.
	 */
	public void complaintDialog() {
		fTrans = getChildFragmentManager().beginTransaction();
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {
			
			@Override
			public void refuseClick() {
			}
			
			@Override
			public void confirmClick() {
				activity.baseRequests.complaintNeed(needId, complaintListener);
			}
			
		});
		Bundle args = new Bundle();
		args.putString("message", activity.getString(R.string.message_complain));
		yesNoDialog.setArguments(args);
		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();
	}
	
	/**
	 * Picks a plural noun by count: 1 uses days_one, anything below 5 (including 0 and negatives)
	 * uses days_two, and 5 or more uses days_five. So 3 gets days_two and 11 or 21 get days_five.
	 * The template receives the count and then the noun, and the text starts with a space.
	 */
	public void setDaysInfo(int count, TextView textView, boolean isCreated) {
		StringBuilder strBuilder = new StringBuilder(" ");
        if (count == 1) {
        	if (isCreated) {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_ago), count, getActivity().getString(R.string.days_one)));
        	} else {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_left), count, getActivity().getString(R.string.days_one)));
        	}
        } else if (count < 5) {
        	if (isCreated) {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_ago), count, getActivity().getString(R.string.days_two)));
        	} else {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_left), count, getActivity().getString(R.string.days_two)));
        	}
        } else {
        	if (isCreated) {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_ago), count, getActivity().getString(R.string.days_five)));
        	} else {
        		strBuilder.append(String.format(getActivity().getString(R.string.label_day_info_left), count, getActivity().getString(R.string.days_five)));
        	}
        }
        textView.setText(strBuilder.toString());
	}
	
	// distance is given in kilometers
	private void updateDistanceInfo(double distance) {
		String distString;
		// Below 1 km the value is shown in rounded metres: 0.4567 becomes 457 m. Negative values
		// also land here.
		if (distance < 1) {
			long dist = Math.round(distance * 1000);
			distString = " " + dist + " " + getActivity().getString(R.string.m);
		} else if (distance == Double.MAX_VALUE) {
			long dist = Math.round(0);
			distString = " " + dist + " " + getActivity().getString(R.string.km);
		} else {
			// Math.round rounds halves up, so 2.5 km is shown as 3 km.
			long dist = Math.round(distance);
			distString = " " + dist + " " + getActivity().getString(R.string.km);
		}
		// The distance string already starts with a space; the for_you text is appended after one
		// more.
		tvPlace.setText(distString + " " + getActivity().getString(R.string.for_you));
	}

}
