/*
 * Hosts every screen of the app in one content frame and keeps the state those screens share.
 * Navigation goes through showRoot for tabs and addCurrentFragmentWithStack for deeper screens;
 * both record fragmentName, which back handling, saveSelections and onClickMapTab read to learn
 * which screen is being left. Category choices live in categoriesSet and pushSet while their
 * screens are open and reach the preferences only through saveSelections, on a tab switch or a
 * back press. A Play Services location client, when available, starts periodic updates that are
 * sent to LocationService. Server replies arrive asynchronously through the listener fields at the
 * end.
 */
package org.obrebex.obrebex;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.fragments.AllNeedsMapFragment;
import org.obrebex.obrebex.fragments.MainListFragment;
import org.obrebex.obrebex.fragments.MessagesFragment;
import org.obrebex.obrebex.fragments.MyNeedFragment;
import org.obrebex.obrebex.fragments.MyNeedsListFragment;
import org.obrebex.obrebex.fragments.NeedInfoFragment;
import org.obrebex.obrebex.fragments.SelectSocialAccountFragment;
import org.obrebex.obrebex.fragments.SettingsFragment;
import org.obrebex.obrebex.fragments.ThanksFragment;
import org.obrebex.obrebex.tasks.RequestTask;

/**
 * The main screen: a shared title bar, the content frame where every fragment is shown, and the
 * bottom bars (main tabs, reply, publish). Tab roots replace the content with an empty back
 * stack; every other screen is pushed with addCurrentFragmentWithStack under its name.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Results with this request code are forwarded to SelectSocialAccountFragment in
	 * onActivityResult.
	 */
	private static final int FACEBOOK_REQUEST_CODE = 64206;
	/**
	 * 5 * 60 * 1000 = 300000 ms: the requested update interval is five minutes.
	 */
	private static final long LOCATION_INTERVAL = 5 * 60 * 1000;
	/**
	 * 60 * 1000 = 60000 ms: updates arrive at most once a minute.
	 */
	private static final long LOCATION_FASTEST_INTERVAL = 60 * 1000;

	public RelativeLayout titleBar;
	public ImageButton buttonTitleBarLeft;
	public Button buttonTitleBarRight;
	public TextView tvTitleBarTitle;
	public ImageView ivTitleNeedLocate;
	public FrameLayout flStripe;
	public LinearLayout llMain;
	public LinearLayout llReply;
	public LinearLayout llPublish;
	public TextView tvReplyByMessage;
	public TextView tvReplyByPhone;
	public TextView tvPublish;
	public TextView tvDelete;
	TextView tvMessagesCount;

	/** Cached need list of MainListFragment, kept while the list screen is replaced. */
	public ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
	public int page = 1;
	public int currentListPosition;
	public boolean isNeedListUpdate = false;
	/** Search subcategory ids chosen in NeedsLocateFragment, saved to preferences on leaving it. */
	public HashSet<String> categoriesSet = new HashSet<String>();
	/** Push subcategory ids chosen in SelectCategoriesFragment, saved on leaving it. */
	public HashSet<String> pushSet = new HashSet<String>();

	/**
	 * Set when a screen is shown, not when one is popped, so after a back press the screen below
	 * must call setFragmentName to record itself.
	 */
	private VolunteerApp.FragmentName fragmentName;
	/**
	 * Guards logout, which several failing responses may call one after another.
	 */
	private boolean isLoggedOut = false;
	/** Own client, because BaseActivity's is private: it feeds LocationService. */
	private LocationClient locationClient;
	/**
	 * Non-null once updates have been requested, which keeps a repeated onConnected from
	 * requesting them again.
	 */
	private PendingIntent locationIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		updateCategories(prefLoader.getCategoriesResponse(), false);

		// On re-creation the FragmentManager restores the shown fragments itself, so a root and
		// the thanks request are added only on a fresh start.
		if (savedInstanceState == null) {
			// A push start wins over the first-launch profile screen.
			if (takePushStart(getIntent())) {
				showRoot(new MessagesFragment(), VolunteerApp.FragmentName.MESSAGES);
			} else if (prefLoader.isFirstLaunch()) {
				SettingsFragment fragment = new SettingsFragment();
				Bundle args = new Bundle();
				args.putBoolean("allData", false);
				fragment.setArguments(args);
				showRoot(fragment, VolunteerApp.FragmentName.SETTINGS);
			} else {
				showRoot(new AllNeedsMapFragment(), VolunteerApp.FragmentName.MAIN_MAP);
			}
			// mustThankListener handles the reply; a non-empty list pushes ThanksFragment over the
			// root chosen above.
			baseRequests.receiveThanks(mustThankListener);
		}

		if (responseGoogleServices == ConnectionResult.SUCCESS) {
			// The activity serves as the client's connection callbacks and failure listener, so
			// onConnected below runs when it connects.
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		}
	}

	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.titleBar);
		buttonTitleBarLeft = (ImageButton) findViewById(R.id.buttonTitleBarLeft);
		buttonTitleBarRight = (Button) findViewById(R.id.buttonTitleBarRight);
		tvTitleBarTitle = (TextView) findViewById(R.id.tvTitleBarTitle);
		ivTitleNeedLocate = (ImageView) findViewById(R.id.ivTitleNeedLocate);
		flStripe = (FrameLayout) findViewById(R.id.flStripe);
		llMain = (LinearLayout) findViewById(R.id.llMain);
		llReply = (LinearLayout) findViewById(R.id.llReply);
		llPublish = (LinearLayout) findViewById(R.id.llPublish);
		tvReplyByMessage = (TextView) findViewById(R.id.tvReplyByMessage);
		tvReplyByPhone = (TextView) findViewById(R.id.tvReplyByPhone);
		tvPublish = (TextView) findViewById(R.id.tvPublish);
		tvDelete = (TextView) findViewById(R.id.tvDelete);
		tvMessagesCount = (TextView) findViewById(R.id.tvMessagesCount);

		findViewById(R.id.tvTabMap).setOnClickListener(this);
		findViewById(R.id.tvTabList).setOnClickListener(this);
		findViewById(R.id.tvTabMyNeeds).setOnClickListener(this);
		findViewById(R.id.tvTabMessages).setOnClickListener(this);
		findViewById(R.id.tvTabSettings).setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this intent from now on, as takePushStart leaves it.
		setIntent(intent);
		// Only a push start changes the screen; any other new intent keeps the current one.
		if (takePushStart(intent)) {
			showRoot(new MessagesFragment(), VolunteerApp.FragmentName.MESSAGES);
		}
	}

	/**
	 * A start from a push notification carries startFlag. The chat id stored by GCMIntentService
	 * is handed to MessagesFragment (which opens that chat), and both are cleared so that the
	 * same push is not handled twice.
	 */
	private boolean takePushStart(Intent intent) {
		if (intent == null || !intent.getBooleanExtra("startFlag", false))
			return false;
		prefLoader.setPushChatId2(prefLoader.getPushChatId());
		prefLoader.setPushChatId(null);
		intent.removeExtra("startFlag");
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The unread badge is refreshed on every resume, so messages read elsewhere are counted.
		updateUnreadCount();
	}

	@Override
	protected void onDestroy() {
		// The client is null when Play Services were not available in onCreate.
		if (locationClient != null)
			locationClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle result) {
		super.onConnected(result);
		if (locationClient != null && locationClient.isConnected() && locationIntent == null) {
			LocationRequest request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			request.setInterval(LOCATION_INTERVAL);
			request.setFastestInterval(LOCATION_FASTEST_INTERVAL);
			// With request code 0 and no flags, the same PendingIntent to LocationService is used
			// on every connection.
			locationIntent = PendingIntent.getService(this, 0,
					new Intent(this, LocationService.class), 0);
			locationClient.requestLocationUpdates(request, locationIntent);
		}
	}

	/* ***** Navigation ***** */

	/**
	 * Shows fragment in place of the current screen and puts the change on the back stack under
	 * name.name(), the name fragments pop with.
	 */
	public void addCurrentFragmentWithStack(Fragment fragment, VolunteerApp.FragmentName name) {
		// commitAllowingStateLoss lets async replies navigate after the state is saved; such a
		// change can be lost if the activity is restored.
		getSupportFragmentManager().beginTransaction()
				.setReorderingAllowed(true)
				.replace(R.id.flContent, fragment)
				.addToBackStack(name.name())
				.commitAllowingStateLoss();
		// The name is recorded at commit, before the queued transaction runs.
		fragmentName = name;
	}

	/**
	 * Clears the back stack and shows a tab root, which is not on the stack.
	 */
	private void showRoot(Fragment fragment, VolunteerApp.FragmentName name) {
		// Runs first, while fragmentName still names the screen being left.
		saveSelections();
		FragmentManager fm = getSupportFragmentManager();
		// With a null name and INCLUSIVE every entry is popped. The pop is queued before the
		// replace below, so the new root ends up alone.
		if (fm.getBackStackEntryCount() > 0)
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
				.setReorderingAllowed(true)
				.replace(R.id.flContent, fragment)
				.commitAllowingStateLoss();
		fragmentName = name;
	}

	public void setFragmentName(VolunteerApp.FragmentName name) {
		fragmentName = name;
		// Opening the messages screen refreshes the badge at once.
		if (name == VolunteerApp.FragmentName.MESSAGES)
			updateUnreadCount();
	}

	public VolunteerApp.FragmentName getFragmentName() {
		return fragmentName;
	}

	public void onClickMapTab() {
		// The first-launch profile screen ends here, through its Save button.
		if (fragmentName == VolunteerApp.FragmentName.SETTINGS && prefLoader.isFirstLaunch())
			prefLoader.setFirstLaunch(false);
		showRoot(new AllNeedsMapFragment(), VolunteerApp.FragmentName.MAIN_MAP);
	}

	@Override
	public void onClick(View v) {
		// Each tap builds a new fragment, so tapping the current tab reloads it from scratch.
		switch (v.getId()) {
		case R.id.tvTabMap:
			onClickMapTab();
			break;
		case R.id.tvTabList:
			showRoot(new MainListFragment(), VolunteerApp.FragmentName.MAIN_LIST);
			break;
		case R.id.tvTabMyNeeds:
			showRoot(new MyNeedsListFragment(), VolunteerApp.FragmentName.NEEDS_LIST);
			break;
		case R.id.tvTabMessages:
			showRoot(new MessagesFragment(), VolunteerApp.FragmentName.MESSAGES);
			break;
		case R.id.tvTabSettings:
			showRoot(new SettingsFragment(), VolunteerApp.FragmentName.SETTINGS);
			break;
		default:
			break;
		}
	}

	public void showMainTabs() {
		llMain.setVisibility(View.VISIBLE);
		llReply.setVisibility(View.GONE);
		llPublish.setVisibility(View.GONE);
	}

	public void hideAllTabs() {
		llMain.setVisibility(View.GONE);
		llReply.setVisibility(View.GONE);
		llPublish.setVisibility(View.GONE);
	}

	public void showReplyTabs() {
		llMain.setVisibility(View.GONE);
		llPublish.setVisibility(View.GONE);
		llReply.setVisibility(View.VISIBLE);
		// NeedInfoFragment hides both for an inactive need; a later need shows them again.
		tvReplyByMessage.setVisibility(View.VISIBLE);
		tvReplyByPhone.setVisibility(View.VISIBLE);
	}

	private Fragment getCurrentFragment() {
		// The fragment in the content frame, whichever way it got there.
		return getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		// Both the name and the fragment type must match, because fragmentName can be stale after
		// a pop. These screens handle back themselves and decide when to leave.
		if (fragmentName == VolunteerApp.FragmentName.MY_NEED
				&& fragment instanceof MyNeedFragment) {
			((MyNeedFragment) fragment).onBackPressed();
			return;
		}
		if (fragmentName == VolunteerApp.FragmentName.THANKS
				&& fragment instanceof ThanksFragment) {
			((ThanksFragment) fragment).onBackPressed();
			return;
		}
		// Selections are written before super pops the screen and the one below resumes.
		saveSelections();
		// Pops the top back-stack entry; with an empty stack the activity finishes.
		super.onBackPressed();
	}

	/**
	 * Writes the category selections of the screen being left to the preferences. It runs before
	 * the screen below resumes, because the map and the list read the search categories at once.
	 */
	private void saveSelections() {
		// Leaving the search screen with categoriesSet {"3", "7"} clears the stored array and
		// writes both ids, so deselected ids are dropped rather than kept.
		if (fragmentName == VolunteerApp.FragmentName.NEEDS_LOCATE) {
			prefLoader.clearCategoriesArray();
			for (String id : categoriesSet) {
				prefLoader.putCategoryId(id);
			}
		} else if (fragmentName == VolunteerApp.FragmentName.SELECT_CATEGORIES) {
			prefLoader.clearPushCategoriesArray();
			for (String id : pushSet) {
				prefLoader.putPushCategoryId(id);
			}
			// The full stored push list is sent to the server each time; subscribeListener only
			// logs the reply.
			baseRequests.subscribeCategories(prefLoader.getPushCategoriesArray(), subscribeListener);
		}
	}

	/**
	 * Ends the session when the server no longer accepts the token. Several responses may call
	 * it; only the first acts.
	 */
	public void logout() {
		if (isLoggedOut)
			return;
		isLoggedOut = true;
		// The profile is cleared before LoginActivity starts, and finish keeps back from returning
		// to this screen.
		prefLoader.cleanProfile();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook and the Google+ resolution report to the activity, not to the fragment that
		// started them.
		if (requestCode == FACEBOOK_REQUEST_CODE || requestCode == REQUEST_CODE_RESOLVE_ERR) {
			// Only a visible SelectSocialAccountFragment gets the result; otherwise it is dropped.
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof SelectSocialAccountFragment)
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Fragment fragment = getCurrentFragment();
		// A fragment that is being replaced or not yet resumed is not told about focus changes.
		if (fragment == null || !fragment.isResumed())
			return;
		if (fragment instanceof MessagesFragment)
			((MessagesFragment) fragment).onWindowFocusChanged(hasFocus);
		else if (fragment instanceof NeedInfoFragment)
			((NeedInfoFragment) fragment).onWindowFocusChanged(hasFocus);
	}

	/* ***** Requests ***** */

	private void updateUnreadCount() {
		baseRequests.getUnreadMessagesCount(unreadListener);
	}

	private RequestTask.OnRequestObtainedListener unreadListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// optString gives "" for a missing code, so any reply without "OK" leaves the
				// badge as it was.
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					int count = 0;
					JSONObject dataObject = jsonObject.optJSONObject("data");
					// Example: {"error_code":"OK","data":{"count":3}} shows "3"; a missing data
					// object or a count of 0 hides the badge.
					if (dataObject != null)
						count = dataObject.optInt("count");
					if (count > 0) {
						tvMessagesCount.setText(String.valueOf(count));
						tvMessagesCount.setVisibility(View.VISIBLE);
					} else {
						tvMessagesCount.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

	/**
	 * A non-empty list of needs still to be thanked for opens ThanksFragment in must-thank mode.
	 */
	private RequestTask.OnRequestObtainedListener mustThankListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			// The reply can arrive after the activity has begun finishing, when pushing a fragment
			// would be pointless.
			if (isFinishing())
				return;
			try {
				JSONObject jsonObject = new JSONObject(response);
				JSONArray dataArray = jsonObject.optJSONArray("data");
				if (dataArray != null && dataArray.length() > 0) {
					Bundle args = new Bundle();
					args.putBoolean("isMustThank", true);
					// The whole response is passed on, and ThanksFragment parses the list itself.
					args.putString("volontersString", response);
					ThanksFragment fragment = new ThanksFragment();
					fragment.setArguments(args);
					// Pushed over whichever root is shown, so back from it returns to that root.
					addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.THANKS);
				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

	private RequestTask.OnRequestObtainedListener subscribeListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			// Every reply is logged at error level, whether or not the subscription succeeded.
			Log.e(TAG, "subscribe categories: " + response);
		}
	};
}
