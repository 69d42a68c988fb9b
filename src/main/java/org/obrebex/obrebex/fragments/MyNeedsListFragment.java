/*
 * Lists the current user's needs. Each onResume requests them for the profile id,
 * getUserNeedsListener parses the reply into NeedItem objects and hands them to the adapter, and
 * an empty result shows the placeholder. Tapping a row opens MyNeedFragment in edit mode for that
 * need's id, and the right title button opens it for a new need.
 */
package org.obrebex.obrebex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.NeedItem;
import org.obrebex.obrebex.adapters.UserNeedsListAdapter;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class MyNeedsListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = MyNeedsListFragment.class.getSimpleName();

	ListView lvMain;
	FrameLayout flEmptyList;
	TextView tvEmptyList;

	UserNeedsListAdapter userNeedsAdapter;

	/**
	 * The listener replaces this with a new list on each reply and passes it to the adapter again
	 * through setItems. onItemClick reads positions from it.
	 */
	ArrayList<NeedItem> needItems = new ArrayList<NeedItem>();

	boolean isFirstStart = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_main_list, null);
		initTitleBar();
		initUi(v);
		return v;
	}

	private void initTitleBar() {
		
		activity.ivTitleNeedLocate.setVisibility(View.GONE);
		
		// INVISIBLE keeps the button's space in the title bar, and its click listener still routes
		// to back navigation.
		activity.buttonTitleBarLeft.setVisibility(View.INVISIBLE);
		activity.buttonTitleBarRight.setVisibility(View.VISIBLE);
		activity.tvTitleBarTitle.setText(getString(R.string.my_needs));
		
		activity.buttonTitleBarRight.setText(getString(R.string.add_need));
		activity.buttonTitleBarRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_white_right_next, 0);
		activity.buttonTitleBarRight.setCompoundDrawablePadding(8);

		activity.buttonTitleBarLeft.setOnClickListener(this);
		activity.buttonTitleBarRight.setOnClickListener(this);
	}
	
	private void initUi(View v) {
		lvMain = (ListView) v.findViewById(R.id.lvMain);
		lvMain.setOnItemClickListener(this);
		
		// The adapter gets a sixteenth of the display width, e.g.
		// 1080 gives 67.
		int displayWidth = activity.prefLoader.getDisplayWidth();
		userNeedsAdapter = new UserNeedsListAdapter(activity, needItems, displayWidth / 16);
		
		flEmptyList = (FrameLayout) v.findViewById(R.id.flEmptyList);
		tvEmptyList = (TextView) v.findViewById(R.id.tvEmptyList);
		tvEmptyList.setText(getString(R.string.placeholder_my_needs));
	}

	@Override
	public void onResume() {
		
		activity.setFragmentName(VolunteerApp.FragmentName.NEEDS_LIST);
		activity.showMainTabs();

		// The placeholder is hidden while the request runs and is shown again only if the reply
		// yields no needs.
		flEmptyList.setVisibility(View.GONE);

		activity.baseRequests.receiveUserNeeds(activity.prefLoader.getProfileId(),
				getUserNeedsListener);
		
		activity.showMainTabs();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonTitleBarLeft:
			activity.onBackPressed();
			break;
		case R.id.buttonTitleBarRight:
			newNeed();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes needItems, which matches the adapter rows because the listener
		// gives the adapter that same list.
		editNeed(needItems.get(position).getId());
	}

	private void newNeed() {

		MyNeedFragment fragment = new MyNeedFragment();
        Bundle data = new Bundle();
        data.putBoolean("isEdit", false);
        fragment.setArguments(data);
		
		activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.MY_NEED);

	}
	
	private void editNeed(String needId) {

		MyNeedFragment fragment = new MyNeedFragment();
        Bundle data = new Bundle();
        data.putBoolean("isEdit", true);
        data.putString("needId", needId);
        fragment.setArguments(data);
		
		activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.MY_NEED);

	}

	private RequestTask.OnRequestObtainedListener getUserNeedsListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			// A fresh list is started for every reply, so rows from an earlier load never mix with
			// new ones. On an error reply the list stays empty.
			needItems = new ArrayList<NeedItem>();

			try {
				JSONObject loginObject = new JSONObject(response);
				if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
					Log.e(TAG, loginObject.toString());
					JSONArray dataArray = loginObject.optJSONArray("data");

					if (dataArray != null) {

						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject needObject = dataArray.optJSONObject(i);

							if (needObject != null) {
								String id = needObject.optString("id");
								String name = needObject.optString("name");
								String description = needObject.optString("description");
								// give and payment default to 1 when absent, and date_create
								// defaults to "".
								int needType = needObject.optInt("give", 1);
								int payment = needObject.optInt("payment", 1);
								String dateCreate = needObject.optString("date_create", "");
								String dateDestroy = VolunteerApp.isNullJSONString(needObject, "date_destroy");

								// The icon URL is the server_name string followed by the category
								// icon's path. Without a category or an icon the photo stays "".
								String photo = "";
								JSONObject categoryObject = needObject.optJSONObject("category");
								if (categoryObject != null) {
									JSONObject iconObject = categoryObject.optJSONObject("icon");
									if (iconObject != null) {
										photo = activity.getString(R.string.server_name);
										photo += iconObject.optString("path");
									}
								}

								needItems.add(new NeedItem(id, name, description, photo, needType, payment, dateCreate,
										dateDestroy));
							}
						}
					}

				} else {
					// An error reply shows its error_text as a toast. If that text equals the
					// permissions_error string, the user is also logged out.
					Toast.makeText(activity, loginObject.optString("error_text"), Toast.LENGTH_LONG).show();

                    String error = new String(loginObject.optString("error_text"));
                    if(error.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))){
                        activity.logout();
                    }
				}

				if (needItems.size() > 0) {
					userNeedsAdapter.setItems(needItems);
					// The adapter is attached to the list only here, so a first load with no needs
					// leaves the list without an adapter.
					lvMain.setAdapter(userNeedsAdapter);
					userNeedsAdapter.notifyDataSetChanged();

					flEmptyList.setVisibility(View.GONE);
				} else {
					// The rows go too, so that no old row under the placeholder can be tapped.
					userNeedsAdapter.setItems(needItems);
					userNeedsAdapter.notifyDataSetChanged();
					flEmptyList.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				// Any exception shows the connection error and gives the adapter the list built so
				// far, which is empty if parsing failed at the start.
				userNeedsAdapter.setItems(needItems);
				userNeedsAdapter.notifyDataSetChanged();
				Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};

}
