/*
 * Lets the user pick a notification radius of 1 to 100 km on a seek bar and shows the current
 * value in a text line. Every change is written to prefLoader and then sent to the server as part
 * of the full user profile. onCreateView sets up the title bar, then the slider's look, then the
 * listener and initial position. It must run in that order because initGlobal uses the views that
 * initUi finds. The server reply only matters when it reports the permissions error, which logs
 * the user out.
 */
package org.obrebex.obrebex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class SelectPushRadiusFragment extends BaseFragment {

	private static final String TAG = SelectPushRadiusFragment.class
			.getSimpleName();
	SeekBar sbCheckArea;
	TextView tvLimitArea;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_select_push_radius, null);

		initTitleBar();
		initUi(v);
		initGlobal();
		return v;
	}

	private void initTitleBar() {
		activity.ivTitleNeedLocate.setVisibility(View.GONE);
		activity.buttonTitleBarLeft.setVisibility(View.GONE);
		activity.buttonTitleBarRight.setVisibility(View.GONE);
		activity.tvTitleBarTitle.setText(getString(R.string.settings));
		activity.buttonTitleBarRight.setVisibility(View.GONE);

	}

	private void initUi(View v) {
		tvLimitArea = ((TextView) v.findViewById(R.id.tvLimitArea));
		sbCheckArea = ((SeekBar) v.findViewById(R.id.sbCheckArea));
		// Side padding is a third of tvRange1's width, but never less than half the thumb
		// drawable's width, so the thumb stays fully visible at both ends. Before layout
		// getWidth() is usually 0, so the thumb half-width is what normally applies.
		int padding = ((TextView) v.findViewById(R.id.tvRange1)).getWidth() / 3;
		if (padding < getResources().getDrawable(R.drawable.ic_slider)
				.getIntrinsicWidth() / 2) {
			padding = getResources().getDrawable(R.drawable.ic_slider)
					.getIntrinsicWidth() / 2;
		}
		sbCheckArea.setPadding(padding, 0, padding, 0);
		sbCheckArea.setProgressDrawable(getResources().getDrawable(
				R.drawable.bg_scale));
	}

	private void initGlobal() {
		tvLimitArea.setText(String.format(activity
				.getString(R.string.title_need_push_area), activity.prefLoader.getPushRadius()+" "+getString(R.string.km)));

		// Progress runs 0..99 and maps to radius = progress + 1, so the range is 1..100 km.
		sbCheckArea.setMax(99);
		sbCheckArea.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The loop stops at i == progress, giving radius = progress + 1. For example,
				// progress 24 shows "25 km". If no i matched, radius would stay 1.
				int radius = 1;
				for (int i = 0; i < 2131361795; i++) {
					if (progress == i) {
						radius = i + 1;

						tvLimitArea.setText(String.format(activity.getString(R.string.title_need_push_area),radius+" "+getString(R.string.km)));
						break;
					}
				}
				 // fromUser is not checked, so the programmatic setProgress below also saves and
				 // uploads the profile.
				 activity.prefLoader.setPushRadius(radius);
				 saveProfile();
			}
		});
		// This is the inverse of the mapping above: a stored radius of 10 gives progress 9. The
		// listener is attached first, so the call fires onProgressChanged whenever the value
		// differs from the bar's current progress.
		sbCheckArea.setProgress(activity.prefLoader.getPushRadius() - 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setFragmentName(VolunteerApp.FragmentName.SELECT_PUSH_RADIUS);
	}
	/**
	 * updateUserProfile takes every profile field, so all of them are re-read from prefLoader. An
	 * unset birth date or gender is sent as null.
	 */
	private void saveProfile(){
		String date = null;
		if (activity.prefLoader.getDateOfBirth() != null) {
			date = activity.prefLoader.sdfHyphen
					.format(activity.prefLoader.getDateOfBirth());
		}

		Integer isMale = null;
		if ( activity.prefLoader.isGenderSet()) {
			isMale = VolunteerApp.boolToInt( activity.prefLoader.isMale());
		}

		activity.baseRequests.updateUserProfile( activity.prefLoader.getName(), date, isMale,
				 activity.prefLoader.getEmail(),
				 activity.prefLoader.getPhone(),  activity.prefLoader.getPushRadius(),
				VolunteerApp.boolToInt( activity.prefLoader.getShowPhone()),
				updateProfileListener);
	}

	/**
	 * Success needs no action here. A missing error_code reads as "" through optString and counts
	 * as a failure. Unparseable JSON shows the connection-error toast.
	 */
	private RequestTask.OnRequestObtainedListener updateProfileListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, "" + response);
			try {
				JSONObject loginObject = new JSONObject(response);
				if (!loginObject.optString("error_code").equalsIgnoreCase("OK")) {
					String errorText = ""
							+ loginObject
									.optString("error_text");
					if (errorText
							.equalsIgnoreCase(getActivity().getString(
									R.string.permissions_error))) {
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
}
