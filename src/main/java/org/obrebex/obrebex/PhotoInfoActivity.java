/*
 * Shows a single photo, given by the imageUri extra, in a pinch-zoomable view loaded through
 * Universal Image Loader, under a title bar with a back button and an optional delete button. The
 * delete button is visible only when the isNeedDelete extra is true, and it opens a yes/no dialog.
 * On confirmation, an imageId of 0 means the photo is only removed from the stored preferences;
 * any other id first sends a server request built from the token, the need id and that image id,
 * then removes the stored entry. Both paths close the screen, and both rely on prefLoader having
 * been set in initUi.
 */
package org.obrebex.obrebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

import org.obrebex.obrebex.app.MyHttpHelper;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;

public class PhotoInfoActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = PhotoInfoActivity.class.getSimpleName();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	Button buttonTitleBarRight;
	ImageButton buttonTitleBarLeft;
	TextView tvTitleBarTitle;
	Context context;
	ImageViewTouch ivPhoto;
	DisplayImageOptions imgOptions;
	PreferencesLoader prefLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_info);
		// The activity context is kept so initUi can build the image loader's default
		// configuration from it.
		context = this;
		initTitleBar();
		initUi();
	}

	private void initTitleBar() {
		buttonTitleBarLeft = (ImageButton) findViewById(R.id.buttonTitleBarLeft);
		buttonTitleBarRight = (Button) findViewById(R.id.buttonTitleBarRight);
		tvTitleBarTitle = (TextView) findViewById(R.id.tvTitleBarTitle);
		buttonTitleBarLeft.setVisibility(View.VISIBLE);

		boolean isNeedDelete = getIntent().getBooleanExtra("isNeedDelete",
				false);

		if (isNeedDelete) {
			buttonTitleBarRight.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the button's space so the title stays in the same place.
			buttonTitleBarRight.setVisibility(View.INVISIBLE);
		}

		tvTitleBarTitle.setText(getString(R.string.one_of_one));
		buttonTitleBarRight.setText(getString(R.string.delete));

		buttonTitleBarLeft.setOnClickListener(this);
		buttonTitleBarRight.setOnClickListener(this);
	}

	private void initUi() {
		// prefLoader is kept as a field because the delete confirmation later reads the token and
		// removes the photo through it.
		prefLoader = PreferencesLoader.setInstance(this);
		ivPhoto = (ImageViewTouch) findViewById(R.id.ivPhoto);
		// ImageLoader is a process-wide singleton; it must be initialised before displayImage is
		// called.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The launcher icon stands in while the image loads, when the URI is empty and when
		// loading fails. RGB_565 uses 2 bytes per pixel instead of 4, and EXIF parameters are
		// honoured so rotated camera shots display upright.
		imgOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		String imageUri = getIntent().getStringExtra("imageUri");
		imageLoader.displayImage(imageUri, ivPhoto, imgOptions);
		// FIT_IF_BIGGER scales down only images larger than the view and leaves smaller ones at
		// their own size.
		ivPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonTitleBarLeft:
			onBackPressed();
			break;

		case R.id.buttonTitleBarRight:
			deleteDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * The dialog is added as a fragment without a container, and commitAllowingStateLoss lets the
	 * commit go through even after the activity's state has been saved.
	 */
	public void deleteDialog() {

		FragmentTransaction fTrans = getSupportFragmentManager()
				.beginTransaction();
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {

			@Override
			public void refuseClick() {
			}

			@Override
			public void confirmClick() {
				// An imageId of 0, which is also the result when the extra is absent, marks a
				// photo that exists only locally.
				if (getIntent().getIntExtra("imageId", 0) == 0) {
					prefLoader.delPhoto(getIntent().getStringExtra("imageUri"));
					onBackPressed();
				} else {
					String method = "";
					// Appending "" turns a missing needId into the text "null" instead of a null
					// reference.
					String id = getIntent().getStringExtra("needId") + "";
					ArrayList<Uri> photo = new ArrayList<Uri>();
					photo.add(Uri.parse(""));

					int attach = getIntent().getIntExtra("imageId", 0);

					// The format string is filled in the order token, need id, image id, and the
					// result is appended to the server address.
					method = getString(R.string.server_name)
							+ String.format(
									getString(R.string.request_attach_image_to_need),
									prefLoader.getToken(), id, attach);
					Log.e(TAG, "attach image request for need " + id);
					
					MyHttpHelper mHttp = new MyHttpHelper(
							getApplicationContext());
					mHttp.sendMedia(method, photo, getApplicationContext(), false);
					
					// The stored entry is removed right after the request is issued; the code does
					// not wait for any response.
					prefLoader.delPhoto(getIntent().getStringExtra("imageUri"));
					onBackPressed();
				}
			}
		});

		Bundle args = new Bundle();
		args.putString("message", getString(R.string.message_photo_delete));
		yesNoDialog.setArguments(args);
		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();

	}

	/**
	 * This override only delegates, so the back button and the successful delete both behave like
	 * the system back action.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
