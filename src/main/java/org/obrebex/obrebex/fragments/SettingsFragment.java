/*
 * Shows and edits the signed-in user's profile and notification settings, with activity.prefLoader
 * as the state shared by the widgets, the server calls and the sub-screens. On creation the screen
 * fills widgets from the cached values in prefLoader, then asks the server for the profile; a good
 * response is written into prefLoader and shown again by updateUiData. Name, phone and show-phone
 * edits are debounced through a handler message, while gender and birth-date changes save at once;
 * saveProfile copies the text fields into prefLoader and sends the whole profile. Avatar changes
 * go through a camera or gallery intent, are cropped into a temporary PNG and uploaded. Logout
 * clears the local session and opens the login screen.
 */
package org.obrebex.obrebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.obrebex.obrebex.LoginActivity;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.CategoryItem;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.dialogs.DatePickerDialogFragment;
import org.obrebex.obrebex.dialogs.ImageDialogFragment;
import org.obrebex.obrebex.dialogs.ListDialogFragment;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.tasks.PostImageTask;
import org.obrebex.obrebex.tasks.RequestTask;

/**
 * One click listener serves the title-bar buttons, the phone label and frame, the avatar and the
 * setting rows; onClick dispatches on the view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * The message code the handler turns into saveProfile; the text watchers and the checkbox
	 * cancel and re-post it under this code.
	 */
	private static final int UPDATE_PROFILE = 101;

	/**
	 * This is the shared loader instance, so init must run before updateUiData calls displayImage.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Read from the arguments. False means a reduced first-run mode: tabs are hidden and the Save
	 * button is shown. saveProfile sets it back to true, so the next onResume shows the main tabs.
	 */
	public boolean allData = true;

	/**
	 * The debounce delay in milliseconds. If a user types three letters 300 ms apart, each
	 * keystroke drops the pending save, so only one save runs, 1000 ms after the last letter.
	 */
	private static final long UPDATE_DELAY = 1000;

	ImageView ivAvatar;
	ImageView ivPhoneSwitch;

	EditText etPhone;
	FrameLayout flPhone;
	CheckBox cbPhone;
	EditText etName;
	Spinner spinnerSex;
	TextView tvThanks, tvTitleAvatar;
	TextView tvPhone, tvLimitArea, tvAge, tvCategoriesState;
	LinearLayout llLimitArea, llSocialAccount, llLogOff, llNotifyCategory;
	ProgressBar progressBar;

	DatePickerDialogFragment picker;

	/**
	 * This is the URI the camera or gallery writes the new avatar to, or the picked image's URI.
	 * When it is null, successPhotoAndGalleryResult reads the file at the stored avatar path.
	 */
	Uri uriSavedImage;
	/**
	 * The temporary PNG for the new avatar. A fresh one is made for each choice in the avatar
	 * dialog, and the previous one is deleted.
	 */
	File tmpIcon;

	DisplayImageOptions imageOptions;

	Date dateForSave;

	/**
	 * Hides the keyboard through the activity on the main thread. onResume sends it an empty
	 * message.
	 */
	Handler keyboardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MainActivity.hideKeyboard(activity);
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs the debounced profile save. Any other message code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROFILE:
				saveProfile();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_settings_profile, null);

		// The loader must be set up here, before initGlobal reaches updateUiData and displayImage.
		imageLoader
				.init(ImageLoaderConfiguration.createDefault(activity));

		// The default avatar is used while loading, for an empty URI and on failure. RGB_565
		// stores 2 bytes per pixel instead of 4, which halves the memory for cached avatars.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				.showImageForEmptyUri(R.drawable.ic_avatar)
				.showImageOnFail(R.drawable.ic_avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Without arguments, allData stays true and tab visibility is left alone here; onResume
		// sets it anyway.
		if (getArguments() != null) {
			allData = getArguments().getBoolean("allData", true);
			if (!allData) {
				activity.hideAllTabs();
			} else {
				activity.showMainTabs();
			}
		}

		// initUi must run before initGlobal and updateSubmenuesTitle, because both use the view
		// fields it finds.
		initTitleBar();
		initUi(v);
		getProfile();

		initGlobal();

		updateSubmenuesTitle(v);

		return v;
	}

	/**
	 * Each section header is an included layout that has its own tvTitle, so the id is looked up
	 * inside each include and not in the root.
	 */
	private void updateSubmenuesTitle(View v) {
		TextView tv = ((TextView) v.findViewById(R.id.includeProfileTitle)
				.findViewById(R.id.tvTitle));
		tv.setText(getString(R.string.title_profile));
		tv = ((TextView) v.findViewById(R.id.includePersonalStatisticsTitle)
				.findViewById(R.id.tvTitle));
		tv.setText(getString(R.string.title_personal_statistics));
		tv = ((TextView) v.findViewById(R.id.includePhoneCallsTitle)
				.findViewById(R.id.tvTitle));
		tv.setText(getString(R.string.title_phone_calls));
		tv = ((TextView) v.findViewById(R.id.includePushNotificationsTitle)
				.findViewById(R.id.tvTitle));
		tv.setText(getString(R.string.title_push_notifications));
		tv = ((TextView) v.findViewById(R.id.includeSocialAccountTitle)
				.findViewById(R.id.tvTitle));
		tv.setText(getString(R.string.title_account));
	}

	/**
	 * The left button is hidden, and the right one gets the Save label but ends up hidden too.
	 * initUi shows it again only in reduced mode.
	 */
	private void initTitleBar() {
		activity.ivTitleNeedLocate.setVisibility(View.GONE);

		activity.buttonTitleBarLeft.setVisibility(View.GONE);
		activity.buttonTitleBarRight.setVisibility(View.VISIBLE);
		activity.tvTitleBarTitle.setText(getString(R.string.settings));
		activity.buttonTitleBarRight.setText(getString(R.string.save));

		activity.buttonTitleBarLeft.setOnClickListener(this);
		activity.buttonTitleBarRight.setOnClickListener(this);
		// This overrides the earlier VISIBLE, so the Save button starts hidden unless allData is
		// false.
		activity.buttonTitleBarRight.setVisibility(View.GONE);
	}

	private void initUi(View v) {
		if (!allData) {
			activity.buttonTitleBarRight.setVisibility(View.VISIBLE);
		}
		ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		etName = (EditText) v.findViewById(R.id.etName);
		// Every change to the name cancels any pending save and schedules a new one, so a save
		// runs only after typing stops.
		etName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				handler.removeMessages(UPDATE_PROFILE);
				handler.sendEmptyMessageDelayed(UPDATE_PROFILE, UPDATE_DELAY);
			}
		});
		tvAge = (TextView) v.findViewById(R.id.tvAge);
		spinnerSex = (Spinner) v.findViewById(R.id.spinnerSex);
		tvThanks = (TextView) v.findViewById(R.id.tvThanks);
		tvPhone = (TextView) v.findViewById(R.id.tvPhone);
		flPhone = (FrameLayout) v.findViewById(R.id.flPhone);
		etPhone = (EditText) v.findViewById(R.id.etPhone);
		// The phone field uses the same debounce as the name. Its text is trimmed and stored only
		// when saveProfile runs.
		etPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				handler.removeMessages(UPDATE_PROFILE);
				handler.sendEmptyMessageDelayed(UPDATE_PROFILE, UPDATE_DELAY);
			}
		});
		cbPhone = (CheckBox) v.findViewById(R.id.cbPhone);
		tvLimitArea = (TextView) v.findViewById(R.id.tvLimitArea);
		tvCategoriesState = (TextView) v.findViewById(R.id.tvCategoriesState);
		llLimitArea = (LinearLayout) v.findViewById(R.id.llLimitArea);
		llSocialAccount = (LinearLayout) v.findViewById(R.id.llSocialAccount);
		llLogOff = (LinearLayout) v.findViewById(R.id.llLogOff);
		llNotifyCategory = (LinearLayout) v.findViewById(R.id.llNotifyCategory);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		tvTitleAvatar = (TextView) v.findViewById(R.id.tvTitleAvatar);
	}

	private void initGlobal() {
		try {
			// This local variable hides the field of the same name. Decoding the cached avatar URL
			// can fail; the failure is only logged, and updateUiData later loads the avatar
			// through the image loader anyway.
			Uri uriSavedImage = Uri
					.parse(activity.prefLoader.getAvatarUrl());
			Bitmap bmp = VolunteerApp.createCropBitmap(VolunteerApp
					.decodeUri(activity, uriSavedImage,
							getResources().getInteger(
									R.integer.icon_standart_width)));
			ivAvatar.setImageBitmap(bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		llLimitArea.setOnClickListener(this);
		llSocialAccount.setOnClickListener(this);
		llLogOff.setOnClickListener(this);
		llNotifyCategory.setOnClickListener(this);

		// Spinner positions must match R.array.sex as used below: 0 sets female, 1 sets male, 2
		// marks gender as unset. updateUiData selects position 2 for unset, and the result of
		// boolToInt otherwise.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.item_spinner_simple,
				getResources().getStringArray(R.array.sex));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerSex.setAdapter(adapter);

		// Each selection writes the gender flags and saves right away, without the debounce. A
		// programmatic setSelection in updateUiData that changes the position also lands here and
		// sends a save.
		spinnerSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					activity.prefLoader.genderIsSet(true);
					activity.prefLoader.setMale(false);
					saveProfile();
					break;
				case 1:
					activity.prefLoader.genderIsSet(true);
					activity.prefLoader.setMale(true);
					saveProfile();
					break;
				case 2:
					// Only the "is set" flag is cleared. The stored male value stays, but
					// saveProfile sends null for gender.
					activity.prefLoader.genderIsSet(false);
					saveProfile();
					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		tvAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// offer to pick a birth date or clear it
				Bundle args;
				// The dialog item order must match R.array.date_dialog: position 0 opens a date
				// picker, and position 1 clears the birth date.
				FragmentTransaction ft = getChildFragmentManager()
						.beginTransaction();

				ListDialogFragment dateDialog = new ListDialogFragment();
				dateDialog.setListener(new ListDialogFragment.OnItemClickListener() {

					@Override
					public void confirmClick(int position) {
						switch (position) {
						case 0:
							picker = new DatePickerDialogFragment();
							picker.setListener(new DatePickerDialogFragment.DateListener() {

								@Override
								public void setDate(final Calendar date) {
									// The picked date is stored first, so getAge and saveProfile
									// both see it.
									activity.prefLoader
											.setDateOfBirth(date.getTime());
									tvAge.setText(activity.prefLoader
											.getAge() + "");
									saveProfile();
								}
							});
							picker.show(getChildFragmentManager(), "datePicker");
							break;
						case 1:
							// With no birth date, saveProfile sends a null date.
							activity.prefLoader
									.setDateOfBirth(null);
							tvAge.setText("");
							saveProfile();
							break;

						default:
							break;
						}
					}
				});

				args = new Bundle();
				args.putStringArray("elems",
						getResources().getStringArray(R.array.date_dialog));
				dateDialog.setArguments(args);
				ft.add(dateDialog, null);
				// Committing while allowing state loss lets the dialog open even after the state
				// has been saved; such a dialog may not be restored.
				ft.commitAllowingStateLoss();

			}
		});
		cbPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// saveProfile reads the show-phone flag from prefLoader. Setting it right after
				// posting the delayed message still comes before the save runs, because both
				// happen on the same thread 1000 ms apart.
				boolean isChecked = cbPhone.isChecked();
				handler.removeMessages(UPDATE_PROFILE);
				handler.sendEmptyMessageDelayed(UPDATE_PROFILE, UPDATE_DELAY);

				activity.prefLoader.setShowPhone(isChecked);

			}
		});
		tvPhone.setOnClickListener(this);
		flPhone.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		// The widgets are filled from cached values at once, and the server response in getProfile
		// refreshes them later.
		updateUiData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener runs on every layout pass. It keeps the avatar square at the title's
		// height, for example 120 px high gives 120 x 120; new params ask for another layout
		// pass, so they are set only when the height changed.
		tvTitleAvatar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (ivAvatar.getLayoutParams().height != tvTitleAvatar.getHeight())
							setAvatarSize(tvTitleAvatar.getHeight());
					}
				});
	}

	/**
	 * Both views get one params object with no placement rules, so they share the parent's
	 * top-left corner at the same square size.
	 */
	public void setAvatarSize(int height) {
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(height, height);
		ivAvatar.setLayoutParams(rlParams);
		progressBar.setLayoutParams(rlParams);
	}

	/**
	 * A non-null response is parsed into prefLoader, which also refreshes the widgets. A null
	 * response is only logged, and the cached values stay on screen.
	 */
	public void getProfile() {
		activity.baseRequests
				.getUserProfile(new RequestTask.OnRequestObtainedListener() {

					@Override
					public void onRequestObtained(String response) {
						if (response != null) {
							parseProfileResponse(response);
							Log.e(TAG, response);
						} else {
							Log.e(TAG, "response == null");
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setFragmentName(VolunteerApp.FragmentName.SETTINGS);
		if (allData) {
			activity.showMainTabs();
		} else {
			activity.hideAllTabs();
		}
		// The keyboard is hidden once now and again after 500 ms for both fields, which covers a
		// field that takes focus after the first layout pass.
		etPhone.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
			}
		}, 500);
		etName.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
			}
		}, 500);
		keyboardHandler.sendEmptyMessage(0);
	}

	/**
	 * The image is read from uriSavedImage if it is set, otherwise from the file at the stored
	 * avatar path. It is scaled to the icon width, cropped, shown, written over tmpIcon and
	 * uploaded. Any exception is logged and nothing is uploaded.
	 */
	public void successPhotoAndGalleryResult() {
		Bitmap bmp;
		try {
			if (uriSavedImage != null) {
				bmp = VolunteerApp.createCropBitmap(VolunteerApp.decodeUri(
						activity, uriSavedImage,
						getResources().getInteger(R.integer.icon_standart_width)));
			} else {
				tmpIcon = new File(activity.prefLoader
						.getAvatarFilePath());
				bmp = VolunteerApp
						.createCropBitmap(VolunteerApp.decodeSampledBitmapFromFile(
								tmpIcon, getResources().getInteger(R.integer.icon_standart_width),
								getResources().getInteger(R.integer.icon_standart_width)));
			}
			ivAvatar.setImageBitmap(bmp);
			// This step needs tmpIcon, which the avatar dialog set before starting the picker. The
			// cropped bitmap replaces that file's contents.
			FileOutputStream fOut = new FileOutputStream(tmpIcon);
			// PNG is lossless, so the quality value 85 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();

			// The upload URL is server_name followed by request_load_photo formatted with the
			// session token.
			new PostImageTask(getActivity(), new PhotoListener(), tmpIcon)
					.execute(activity.getString(R.string.server_name)
							+ String.format(
									activity.getString(R.string.request_load_photo),
									activity.prefLoader
											.getToken()));

		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ImageDialogFragment.PHOTO_RESULT_CODE:
		case ImageDialogFragment.GALLERY_RESULT_CODE: {
			// A gallery that hands the pick back in the intent, not in EXTRA_OUTPUT, is read from
			// there.
			if (requestCode == ImageDialogFragment.GALLERY_RESULT_CODE && data != null && data.getData() != null)
				uriSavedImage = data.getData();
			// A cancelled or failed result uploads nothing, but the temporary file path stays
			// stored in prefLoader.
			if (resultCode == Activity.RESULT_OK)
				successPhotoAndGalleryResult();
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAvatar:
			try {
				Bundle args;
				FragmentTransaction ft = getChildFragmentManager()
						.beginTransaction();

				ListDialogFragment imageDialog = new ListDialogFragment();
				imageDialog.setListener(new ListDialogFragment.OnItemClickListener() {
					@Override
					public void confirmClick(int position) {
						// Each choice starts from a fresh temporary file. The old one is deleted,
						// and a new one is named after the current time in milliseconds, for
						// example <externalFiles>/tmp/<millis>.png. The path is saved so
						// successPhotoAndGalleryResult can find it when uriSavedImage is null.
						if (tmpIcon != null) {
							tmpIcon.delete();
							tmpIcon = null;
						}

						File folder = new File(activity
								.getExternalFilesDir(null) + "/tmp");
						if (!folder.exists())
							folder.mkdirs();
						String filePath = folder.getAbsolutePath()
								+ "/" + System.currentTimeMillis()
								+ ".png";
						activity.prefLoader
								.setAvatarFilePath(filePath);
						tmpIcon = new File(filePath);
						switch (position) {
						case 0:
							Intent intent;
							// The camera writes its picture to the temporary file through
							// EXTRA_OUTPUT. The extras ask for a square crop at the icon width.
							uriSavedImage = Uri.fromFile(tmpIcon);
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra("outputX",
									getResources().getInteger(
											R.integer.icon_standart_width));
							intent.putExtra("outputY",
									getResources().getInteger(
											R.integer.icon_standart_width));
							intent.putExtra("aspectX", 1);
							intent.putExtra("aspectY", 1);
							intent.putExtra("scale", true);
							intent.putExtra("outputFormat",
									Bitmap.CompressFormat.PNG.toString());
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									uriSavedImage);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivityForResult(intent, ImageDialogFragment.PHOTO_RESULT_CODE);
							break;
						case 1:
							// The gallery pick asks for a square crop into the same file.
							// onActivityResult replaces the URI when the result intent carries
							// one.
							uriSavedImage = Uri.fromFile(tmpIcon);
							intent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setType("image/*");
							intent.putExtra("crop", "true");
							intent.putExtra("outputX", getResources()
									.getInteger(R.integer.icon_standart_width));
							intent.putExtra("outputY", getResources()
									.getInteger(R.integer.icon_standart_width));
							intent.putExtra("aspectX", 1);
							intent.putExtra("aspectY", 1);
							intent.putExtra("scale", true);
							intent.putExtra("outputFormat",
									Bitmap.CompressFormat.PNG.toString());
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									uriSavedImage);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivityForResult(intent, ImageDialogFragment.GALLERY_RESULT_CODE);
							break;
						// Removing the avatar clears the pending URI and file, shows the default
						// image, and uploads with no file, so PostImageTask receives null.
						case 2:
							if (uriSavedImage != null) {
								uriSavedImage = null;
							}
							tmpIcon = null;
							ivAvatar.setImageResource(R.drawable.ic_avatar);
							new PostImageTask(getActivity(),
									new PhotoListener(), tmpIcon)
									.execute(activity.getString(R.string.server_name)
											+ String.format(
													activity.getString(R.string.request_load_photo),
													activity.prefLoader
															.getToken()));
							break;

						default:
							break;
						}
					}
				});

				args = new Bundle();
				// The dialog reads its items from "elems" and its heading from "title". Item order
				// must match R.array.take_images: camera, gallery, remove.
				args.putStringArray("elems",
						getResources().getStringArray(R.array.take_images));
				args.putString("title",
						getString(R.string.message_add_avatar));
				imageDialog.setArguments(args);
				ft.add(imageDialog, null);
				ft.commitAllowingStateLoss();
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
			break;
		case R.id.tvPhone:
		case R.id.flPhone:
			// Tapping the label or the frame focuses the phone field, asks for the keyboard, and
			// puts the cursor at the end; for text "12345" the selection becomes 5.
			etPhone.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etPhone, InputMethodManager.SHOW_IMPLICIT);
			etPhone.setSelection(etPhone.getText().toString().length());
			break;
		case R.id.llLimitArea:
			SelectPushRadiusFragment fragmentPush = new SelectPushRadiusFragment();
			// Each settings row opens its sub-screen on the back stack, so the back button returns
			// here and onResume runs again.
			activity.addCurrentFragmentWithStack(fragmentPush,
					VolunteerApp.FragmentName.SELECT_PUSH_RADIUS);
			break;
		case R.id.llNotifyCategory:
			SelectCategoriesFragment fragmentCategories = new SelectCategoriesFragment();
			activity.addCurrentFragmentWithStack(fragmentCategories,
					VolunteerApp.FragmentName.SELECT_CATEGORIES);
			break;
		case R.id.llSocialAccount:
			SelectSocialAccountFragment fragmentSocial = new SelectSocialAccountFragment();
			activity.addCurrentFragmentWithStack(fragmentSocial,
					VolunteerApp.FragmentName.SELECT_SOCIAL);
			break;
		case R.id.llLogOff:
			logoutDialog();
			break;
		case R.id.buttonTitleBarLeft:
			activity.onBackPressed();
			break;
		// The Save button saves immediately, switches to the map tab and hides itself.
		case R.id.buttonTitleBarRight:
			saveProfile();
			activity.onClickMapTab();
			activity.buttonTitleBarRight.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	/**
	 * After the user confirms, a device registered with the push server logs out on the server
	 * first, and local cleanup waits for logoutListener to see OK. Otherwise the device is
	 * unregistered and cleaned up locally at once, with the same steps.
	 */
	public void logoutDialog() {
		Bundle args;
		FragmentTransaction fTrans = getChildFragmentManager()
				.beginTransaction();

		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {

			@Override
			public void refuseClick() {
			}

			@Override
			public void confirmClick() {
				if (GCMRegistrar.isRegisteredOnServer(activity)) {
					final String regId = GCMRegistrar
							.getRegistrationId(activity);
					activity.baseRequests
							.userLogout(regId, logoutListener);
				} else {
					GCMRegistrar.unregister(activity);
					activity.prefLoader
							.cleanProfile();
					PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(activity).edit();
					// The stored Twitter tokens are overwritten with null, and commit writes them
					// synchronously before the login screen starts.
					editor.putString("twitter_access_token", null);
					editor.putString("twitter_access_token_secret", null);
					editor.commit();
					Intent intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					// Finishing the activity keeps Back from returning to the logged-out screen.
					activity.finish();
				}
			}
		});

		args = new Bundle();
		args.putString("message", activity.getString(R.string.message_logout));
		yesNoDialog.setArguments(args);

		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();
	}

	/**
	 * Success needs error_code equal to "OK", ignoring case. getString, getLong and getInt throw
	 * if a key is missing, which skips the remaining fields and updateUiData; values already
	 * written stay in prefLoader.
	 */
	private void parseProfileResponse(final String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject != null
					&& jsonObject.optString("error_code")
							.equalsIgnoreCase("OK")) {
				JSONObject jsonProfile = jsonObject.optJSONObject("data");
				if (jsonProfile != null) {

					// A birth date that can't be parsed keeps the previously stored date.
					try {

						activity.prefLoader
								.setDateOfBirth(activity.prefLoader.sdfHyphen
										.parse(jsonProfile
												.optString("birth_date")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The same id is stored twice, once as a string and once as a long.
					activity.prefLoader
							.setProfileId(jsonProfile.getString("id"));
					activity.prefLoader.setId(jsonProfile
							.getLong("id"));
					activity.prefLoader.setName(jsonProfile
							.optString("name"));

					activity.prefLoader.setEmail(jsonProfile
							.optString("email"));
					// A JSON null for sex means gender is unset. Otherwise the value is read as a
					// boolean, true meaning male.
					if (jsonProfile.isNull("sex")) {
						activity.prefLoader.genderIsSet(false);
					} else {
						activity.prefLoader.genderIsSet(true);
						activity.prefLoader
								.setMale(jsonProfile.optBoolean("sex"));
					}

					// With no photo object, the avatar URL becomes an empty string. updateUiData
					// then requests just the server name, and the placeholder shows when that
					// fails.
					JSONObject jsonPhoto = jsonProfile.optJSONObject("photo");
					if (jsonPhoto != null) {
						activity.prefLoader
								.setAvatarUrl(jsonPhoto.optString("path"));
					} else {
						activity.prefLoader.setAvatarUrl("");
					}

					activity.prefLoader
							.setThanksCount(jsonProfile.getInt("all_thanks"));
					activity.prefLoader
							.setPeopleThanksCount(jsonProfile
									.getInt("thanks_from"));
					activity.prefLoader
							.setPhone(VolunteerApp.isNullJSONString(
									jsonProfile, "phone"));
					activity.prefLoader
							.setShowPhone(jsonProfile.optBoolean("show_phone"));
					activity.prefLoader
							.setPushRadius(jsonProfile.optInt("radius"));
					updateUiData();
				}

			} else {
				// A failure whose text matches the permissions error string logs the user out; any
				// other failure is ignored.
				String errorText = jsonObject.optString("error_text") + "";
				if (errorText.equalsIgnoreCase(getActivity().getString(
						R.string.permissions_error)))
					activity.logout();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateUiData() {
		// This method is also reached from the profile response, when the fragment may be
		// detached; getString and resources need it attached.
		if (isAdded()) {
			etName.setText(activity.prefLoader.getName());

			// Position 2 is the "not set" entry of the gender spinner.
			Integer sexPosition = 2;
			if (activity.prefLoader.isGenderSet())
				sexPosition = VolunteerApp
						.boolToInt(activity.prefLoader
								.isMale());

			spinnerSex.setSelection(sexPosition);
			if (activity.prefLoader.getDateOfBirth() == null) {
				tvAge.setText("");
			} else {
				tvAge.setText(activity.prefLoader.getAge()
						+ "");
			}
			int color = activity.getResources().getColor(R.color.text_blue);

			if (activity.prefLoader.getPeopleThanksCount() == 0) {
				tvThanks.setText(getString(R.string.no_thanks_from_people));
			} else {
				String textString = activity
						.getString(
								R.string.got_thanks_from_people,
								activity.prefLoader
										.getThanksCount(),
								activity.prefLoader
										.getPeopleThanksCount());
				Spannable fromText = new SpannableString(textString);
				String thanksCount = activity.prefLoader
						.getThanksCount() + "";
				String peopleCount = activity.prefLoader
						.getPeopleThanksCount() + "";

				// The thanks count is found with indexOf and the people count with lastIndexOf, so
				// equal numbers still get two spans. For 7 thanks from 7 people, the first "7" and
				// the last "7" are both colored and made bold, provided the format puts the thanks
				// count first.
				fromText.setSpan(new ForegroundColorSpan(color),
						textString.indexOf(thanksCount), textString
								.indexOf(thanksCount) + thanksCount.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				fromText.setSpan(new ForegroundColorSpan(color),
						textString.lastIndexOf(peopleCount), textString
								.lastIndexOf(peopleCount) + peopleCount.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				fromText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						textString.indexOf(thanksCount), textString
								.indexOf(thanksCount) + thanksCount.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				fromText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						textString.lastIndexOf(peopleCount), textString
								.lastIndexOf(peopleCount) + peopleCount.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				tvThanks.setText(fromText);
			}
			tvPhone.setText(activity.getString(R.string.mobile_phone) + ": ");
			// A missing phone, or the text "null", leaves the field as it is, so earlier text
			// stays.
			if (activity.prefLoader.getPhone() != null
					&& !activity.prefLoader.getPhone()
							.equals("null")) {
				etPhone.setText(activity.prefLoader.getPhone()
						+ "");
			}

			cbPhone.setChecked(activity.prefLoader
					.getShowPhone());

			// The radius is shown with the unit string, for example 10 becomes "10 " plus the km
			// label.
			tvLimitArea
					.setText(activity.prefLoader.getPushRadius()
							+ " " + getString(R.string.km));
			setCategoriesState();

			// The avatar URL is server_name plus the stored relative path. On success or failure
			// the avatar is shown and the progress bar is hidden.
			imageLoader.displayImage(activity.getString(R.string.server_name)
					+ activity.prefLoader.getAvatarUrl(),
					ivAvatar, imageOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							ivAvatar.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							ivAvatar.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
		}
	}

	/**
	 * A non-OK reply whose text matches the permissions error logs the user out. A reply that
	 * can't be parsed, including null, shows a connection-error toast.
	 */
	private RequestTask.OnRequestObtainedListener updateProfileListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, (response + ""));
			try {
				JSONObject loginObject = new JSONObject(response);
				if (!loginObject.optString("error_code")
						.equalsIgnoreCase("OK")) {
					String errorText = loginObject.optString("error_text") + "";
					if (errorText.equalsIgnoreCase(getActivity().getString(
							R.string.permissions_error)))
						activity.logout();
				}
			} catch (Exception ex) {
				Toast.makeText(activity,
						activity.getString(R.string.error_connection),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, Log.getStackTraceString(ex));
			}

		}
	};

	/**
	 * Only an OK reply clears the session locally, with the same steps as the unregistered branch
	 * of logoutDialog. A permissions error logs out through the activity, and a parse failure
	 * shows a toast.
	 */
	private RequestTask.OnRequestObtainedListener logoutListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, (response + ""));
			try {
				JSONObject loginObject = new JSONObject(response);
				if (loginObject.optString("error_code")
						.equalsIgnoreCase("OK")) {
					GCMRegistrar.unregister(activity);
					activity.prefLoader
							.cleanProfile();
					PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(activity).edit();
					editor.putString("twitter_access_token", null);
					editor.putString("twitter_access_token_secret", null);
					editor.commit();
					Intent intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					activity.finish();
				} else {
					String errorText = loginObject.optString("error_text") + "";
					if (errorText.equalsIgnoreCase(getActivity().getString(
							R.string.permissions_error)))
						activity.logout();
				}
			} catch (Exception ex) {
				Toast.makeText(activity,
						activity.getString(R.string.error_connection),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

	private void saveProfile() {
		// Any save counts as leaving reduced mode, so the next onResume shows the main tabs.
		allData = true;
		String date = null;
		// The date is formatted with sdfHyphen, the same formatter parseProfileResponse parses
		// birth_date with, so the value survives a round trip.
		if (activity.prefLoader.getDateOfBirth() != null) {
			date = activity.prefLoader.sdfHyphen
					.format(activity.prefLoader
							.getDateOfBirth());
		}
		// Gender is sent as null when unset, and otherwise as boolToInt of isMale.
		Integer isMale = null;
		if (activity.prefLoader.isGenderSet())
			isMale = VolunteerApp
					.boolToInt(activity.prefLoader.isMale());
		// The trimmed name and phone are stored first and then read back for the request, so
		// prefLoader and the server receive the same values.
		activity.prefLoader.setName(etName.getText()
				.toString().trim());
		activity.prefLoader.setPhone(etPhone.getText()
				.toString().trim());

		activity.baseRequests
				.updateUserProfile(activity.prefLoader
						.getName(), date, isMale,
						activity.prefLoader.getEmail(),
						activity.prefLoader.getPhone(),
						activity.prefLoader.getPushRadius(),
						VolunteerApp
								.boolToInt(activity.prefLoader
										.getShowPhone()), updateProfileListener);
	}

	/**
	 * Counts every subcategory item and how many of them are selected for push. For example, 12
	 * items with 5 selected shows "multiple", 0 selected shows "none", and all 12 shows "all".
	 * With no items at all, 0 equals 0, which also shows "all".
	 */
	private void setCategoriesState() {
		int selectAll = 0;
		int selectPart = 0;

		for (ArrayList<CategoryItem> childItem : activity.subCategories) {
			for (CategoryItem child : childItem) {
				if (activity.prefLoader
						.isPushCategorySelected(child.getId())) {
					selectPart++;
				}
				selectAll++;
			}
		}

		if (selectAll == selectPart) {
			tvCategoriesState.setText(R.string.all);
		} else {
			if (selectPart == 0) {
				tvCategoriesState.setText(R.string.none);
			} else {
				tvCategoriesState.setText(R.string.multiple);
			}
		}
	}

	/**
	 * Receives the end of an avatar upload and does nothing, because the avatar was already shown
	 * before the upload started.
	 */
	public class PhotoListener
			implements
				PostImageTask.OnRequestObtainedListener {

		@Override
		public void onRequestObtained() {

		}

	}
}
