/*
 * Links one of four social accounts to the user's profile: Facebook, Twitter, Google+ or VK. Each
 * button starts that service's login or profile lookup. Every path ends in baseRequests.addSocial
 * with an id, a name, an optional birth date, a sex code (-1 unknown, 1 male, 0 otherwise), an
 * optional email and the shared socialListener. Login results from other activities come back
 * through onActivityResult and are routed by request code. The Google client is created in initUi,
 * connected on click and disconnected in onStop. The Facebook helper is fetched in onResume. A
 * successful link also loads the category list if none is cached.
 */
package org.obrebex.obrebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.perm.kate.api.Api;
import com.perm.kate.api.User;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;
import org.obrebex.obrebex.BaseActivity;
import org.obrebex.obrebex.LoginVkontakteActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.TwitterTask;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.PostImageTask;
import org.obrebex.obrebex.tasks.RequestTask;

public class SelectSocialAccountFragment extends BaseFragment implements
		View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = SelectSocialAccountFragment.class
			.getSimpleName();

	ImageView buttonFacebook;
	ImageView buttonTwitter;
	ImageView buttonGoogle;
	ImageView buttonVk;
	/**
	 * Assigned in onResume. onClick and successAuthFacebook depend on onResume having run first.
	 */
	SimpleFacebook mSimpleFacebook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_select_social, null);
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
		buttonFacebook = ((ImageView) v.findViewById(R.id.buttonFacebook));
		buttonTwitter = ((ImageView) v.findViewById(R.id.buttonTwitter));
		buttonGoogle = ((ImageView) v.findViewById(R.id.buttonGoogle));
		buttonVk = ((ImageView) v.findViewById(R.id.buttonVk));
		// This fragment is passed as both callback listeners, so the connection result arrives in
		// onConnected or onConnectionFailed below. Nothing connects until the Google button is
		// clicked.
		activity.mPlusClient = new PlusClient.Builder(activity, this, this)
		.build();

	}

	private void initGlobal() {
		buttonFacebook.setOnClickListener(this);
		buttonTwitter.setOnClickListener(this);
		buttonGoogle.setOnClickListener(this);
		buttonVk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonFacebook:
			mSimpleFacebook.login(new OnLoginListener() {

				@Override
				public void onException(Throwable error) {
					Log.e(TAG, "" + error.getMessage());
				}

				@Override
				public void onFail(String reason) {
					Log.e(TAG, "" + reason);
				}

				@Override
				public void onThinking() {
				}

				@Override
				public void onLogin() {
					// Birthday is requested, but the completion handler below always sends birth
					// as null.
					Profile.Properties properties = new Profile.Properties.Builder()
							.add("id").add("name")
							.add("birthday").add("email")
							.add("gender").add("picture")
							.build();

					OnProfileListener onProfileListener = new OnProfileListener() {

						@Override
						public void onComplete(Profile profile) {
							String openId = profile.getId();
							String name = profile.getName();
							String birth = null;
							// The sex code stays -1 when no gender is given. It becomes 1 for
							// "male" in any case and 0 for any other gender string.
							int sex = -1;
							if(profile.getGender()!=null){
								if(profile.getGender().equalsIgnoreCase("male")){
									sex = 1;
								}else{
									sex = 0;
								}
							}
							String email = profile.getEmail();
							String phone = null;
							activity.baseRequests.addSocial(openId, name, birth, sex, email, phone,
									socialListener);
						}
					};

					mSimpleFacebook.getProfile(properties, onProfileListener);
				}

				@Override
				public void onNotAcceptingPermissions(Permission.Type type) {
					Log.e(TAG, String.format(
							"You didn't accept %s permissions", type.name()));
				}
			});
			break;
		case R.id.buttonTwitter:
			activity.postTwitter(mUserObtainedListener, 12345);
			break;
		case R.id.buttonGoogle:
			Toast.makeText(activity,R.string.login_google, Toast.LENGTH_LONG).show();
			
			// The profile is read in onConnected once the connection succeeds.
			activity.mPlusClient.connect();
			
			break;
		case R.id.buttonVk:
			// Cached VK data skips the network fetch. The stored sex is sent minus one, as in
			// updateVkontakteInfo, so a stored 2 becomes 1.
			if(checkVkontaktePreferences()){
				activity.baseRequests.addSocial(activity.prefLoader.getVkontakteId(), 
						activity.prefLoader.getVkontakteName(),
						null, activity.prefLoader.getVkontakteSex()-1, 
						null, null, socialListener);
			}else{
				checkVkontakteLogin();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * True only when the cached VK id and name are both non-empty and the stored sex is not
	 * negative.
	 */
	private boolean checkVkontaktePreferences(){
		if(activity.prefLoader.getVkontakteId()==null||activity.prefLoader.getVkontakteId().length()<=0
				||activity.prefLoader.getVkontakteName()==null||activity.prefLoader.getVkontakteName().length()<=0
				||activity.prefLoader.getVkontakteSex()<0){
			return false;
		}
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		activity.setFragmentName(VolunteerApp.FragmentName.SELECT_SOCIAL);

		// The helper is bound to the host activity on every resume.
		mSimpleFacebook = SimpleFacebook.getInstance(activity);
	}

	public void successAuthFacebook(int requestCode, int resultCode, Intent data) {
		mSimpleFacebook.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void successAuthVk(Intent data) {
		// The token and user id (0 if the extra is missing) are saved to the account before the
		// Api is built. sendVkontakteRequest then has a non-null api to use.
		activity.account.access_token = data.getStringExtra("token");
		activity.account.user_id = data.getLongExtra("user_id", 0);
		activity.account.save(activity);
		activity.api = new Api(activity.account.access_token,
				activity.getString(R.string.vkontakte_api_id));
		sendVkontakteRequest();
	}
	public void successAuthGooglePlus() {
		activity.mPlusClient.connect();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one used by checkVkontakteLogin to start the VK login activity.
		// The Google resolution check is a separate if, so it is tested even after the first
		// branches.
		if (requestCode == 64206) {
			successAuthFacebook(requestCode, resultCode, data);
		} else if (requestCode == 1
				&& resultCode == Activity.RESULT_OK) {
			successAuthVk(data);
		}
		if(requestCode == BaseActivity.REQUEST_CODE_RESOLVE_ERR && resultCode ==Activity.RESULT_OK){
			successAuthGooglePlus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private TwitterTask.OnUserObtainedListener mUserObtainedListener = new TwitterTask.OnUserObtainedListener() {

		// The Twitter path supplies only an id and a name, so sex is sent as -1 (unknown).
		@Override
		public void onUserObtained(String idString, String nameString) {
			Log.e(TAG, idString +" "+nameString);
			
			String openId = idString;
			String name = nameString;
			String birth = null;
			int sex = -1;
			String email = null;
			String phone = null;
			activity.baseRequests.addSocial(openId, name, birth, sex, email, phone,
					socialListener);
		}
	};

	/**
	 * On OK it shows a toast and fetches categories only when no response is cached yet. Otherwise
	 * it shows error_text and logs out on the permissions error. A parse failure shows the
	 * connection-error toast.
	 */
	private RequestTask.OnRequestObtainedListener socialListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, "" + response);
			try {
				JSONObject loginObject = new JSONObject(response);
				if (loginObject.optString("error_code")
						.equalsIgnoreCase("OK")) {
					Toast.makeText(activity, "OK", Toast.LENGTH_LONG).show();
					
					if(activity.prefLoader.getCategoriesResponse().length()<=0){
						activity.baseRequests.receiveAllCategories(categoriesListener);
					}
				} else {

					Toast.makeText(activity, "" + loginObject.optString("error_text"), Toast.LENGTH_LONG).show();
					String errorText = ""
							+ loginObject.optString("error_text");
					if (errorText.equalsIgnoreCase(getActivity().getString(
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
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		 // Only failures that have a resolution are handled. The resolution's OK result comes back
		 // in onActivityResult as REQUEST_CODE_RESOLVE_ERR, which reconnects through
		 // successAuthGooglePlus. If the resolution intent cannot be sent, the client simply
		 // connects again. Failures without a resolution are ignored.
		 if (result.hasResolution()) {
	            try {
	                result.startResolutionForResult(activity, BaseActivity.REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	                // Try connecting again.
	                activity.mPlusClient.connect();
	            }
	        }
		
	}
	@Override
	public void onConnected(Bundle arg) {
		if (activity.mPlusClient != null
				&& activity.mPlusClient.isConnected()) {
			String openId = activity.mPlusClient.getCurrentPerson().getId();
			String name = activity.mPlusClient.getCurrentPerson().getName().getGivenName();
			String birth = activity.mPlusClient.getCurrentPerson().getBirthday();
			int sex = activity.mPlusClient.getCurrentPerson().getGender();
			// Person gender 0 (male in the Plus API) becomes 1, matching the Facebook male code.
			// Every other value becomes 0.
			if(sex==0){
				sex = 1;
			}else{
				sex = 0;
			}
			// The email sent is the signed-in account name.
			String email = activity.mPlusClient.getAccountName();
			String phone = null;
			activity.baseRequests.addSocial(openId, name, birth, sex, email, phone,
					socialListener);
		} else {
			Toast.makeText(getActivity(),
					R.string.error_social,
					Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onDisconnected() {
		Log.e(TAG, "disconnected");
	}
	@Override
	public void onStop() {
		super.onStop();
		// Disconnecting on every stop means the next Google click starts a fresh connection.
		activity.mPlusClient.disconnect();
	}

	/**
	 * With an Api already built the profile is fetched directly. Otherwise the login activity
	 * opens, and its OK result reaches successAuthVk through onActivityResult.
	 */
	private void checkVkontakteLogin() {
		if (activity.api != null) {
			sendVkontakteRequest();
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, LoginVkontakteActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	void sendVkontakteRequest() {
		if (activity.api != null) {
			new updateVkontakteInfo().execute("");
		}
	}

	/**
	 * openId is captured when the task is constructed, from the account's user id. If getProfiles
	 * throws, name stays null and sex stays 0.
	 */
	private class updateVkontakteInfo extends AsyncTask<String, Void, String> {
		String openId = activity.account.user_id+"";
		String name = null;
		int sex = 0;
		String email = null;
		String phone = null;
		String birth = null;

		@Override
		protected String doInBackground(String... arg0) {
			Collection<Long> userIds = new ArrayList<Long>();
			ArrayList<User> users = null;
			userIds.add(activity.account.user_id);
			try {
				users = activity.api.getProfiles(userIds, null,
						"first_name,sex", null, null, null);
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
			if (users != null) {
				// Only one id was requested, so the first element is read.
				name = users.get(0).first_name;
				sex = users.get(0).sex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Runs on the main thread. The cached values let a later VK click skip the fetch, but
			// a null name from a failed fetch makes checkVkontaktePreferences fail, so the fetch
			// runs again. Sex is sent minus one: a failed fetch sends -1.
			activity.prefLoader.setVkontakteId(openId);
			activity.prefLoader.setVkontakteName(name);
			activity.prefLoader.setVkontakteSex(sex);
			
			activity.baseRequests.addSocial(openId, name, birth, sex-1, email, phone,
					socialListener);
			super.onPostExecute(result);
		}
	}

	public class PhotoListener implements PostImageTask.OnRequestObtainedListener {
		
		@Override
		public void onRequestObtained() {
		}
	}

	/**
	 * On OK the raw response is cached in prefLoader, which stops socialListener from asking
	 * again. On a failure or parse error the toast says the data was not received, and the
	 * permissions error still logs out.
	 */
	private RequestTask.OnRequestObtainedListener categoriesListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			boolean isCategoriesReceived = false;
			try {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code")
						.equalsIgnoreCase("OK")) {
					activity.prefLoader.setCategoriesResponse(response);

					isCategoriesReceived = true;
				} else {
					String errorText = ""
							+ jsonObject
									.optString("error_text");
					if (errorText
							.equalsIgnoreCase(getActivity().getString(
									R.string.permissions_error))) {
						activity.logout();
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}

			if(isCategoriesReceived){
				Toast.makeText(activity, "OK", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(activity,
						R.string.data_not_received,
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
