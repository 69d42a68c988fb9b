/*
 * Runs the sign-in screen: users log in with email and password, or through Facebook, Twitter,
 * Google+ or VKontakte. Each social path first gathers the user's identity, then opens
 * UserAgreementActivity for a result under that provider's request code; onActivityResult then
 * calls registrationSocial with socialListener. A successful login or registration stores the
 * profile in PreferencesLoader, then opens MainActivity at once if a categories response is
 * cached, or first fetches categories through categoriesListener. Both login listeners end by
 * calling sendLocation whatever the outcome.
 */
package org.obrebex.obrebex;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.app.TwitterTask;
import org.obrebex.obrebex.tasks.RequestTask;

public class LoginActivity extends BaseActivity implements View.OnClickListener, 
	GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	
	TextView title;
	ImageButton buttonTitleBarLeft;
	ImageView buttonFacebook;
	ImageView buttonTwitter;
	ImageView buttonGoogle;
	ImageView buttonVk;
	Button buttonRegistration;
	Button buttonEnter;
	Button buttonRestore;
	EditText etLogin;
	EditText etPassword;
    /**
     * Request codes for the agreement screen, one per provider; the code tells onActivityResult
     * which stored identity to register. REQUEST_CODE_VKONTAKTE_READY means the VKontakte data is
     * already cached in preferences, so no profile fetch is needed.
     */
    private static final int REQUEST_CODE_FACEBOOK = 201;
    private static final int REQUEST_CODE_TWITTER = 202;
    private static final int REQUEST_CODE_GOOGLE = 203;
    private static final int REQUEST_CODE_VKONTAKTE = 204;
    private static final int REQUEST_CODE_VKONTAKTE_READY = 205;
    /**
     * Identity captured by the Facebook and Twitter callbacks and held until the agreement screen
     * returns OK; while it is still null, onActivityResult skips registration.
     */
    Profile facebookProfile;
    String twitterId;
    String twitterName;
	PreferencesLoader prefLoader;
	/**
	 * Last Google+ connection failure; cleared before reconnecting after a successful resolution.
	 */
	private ConnectionResult mConnectionResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.e(TAG, getClass().getSimpleName() + " oncreate");
		// PreferencesLoader must be set before initUi, which reads the last login and password
		// from it.
		prefLoader = PreferencesLoader.setInstance(this);
		// Clears the stored profile each time the screen is created, so a session exists again
		// only after one of the listeners below saves it.
		prefLoader.cleanProfile();
		
		initUi();
		initGlobal();
	}
	
	
	
	private void initUi() {
		title = (TextView) findViewById(R.id.tvTitleBarTitle);
		title.setText(getString(R.string.authorization));
		buttonTitleBarLeft = (ImageButton) findViewById(R.id.buttonTitleBarLeft);
		buttonTitleBarLeft.setVisibility(View.GONE);
		buttonFacebook = (ImageView) findViewById(R.id.buttonFacebook);
		buttonTwitter = (ImageView) findViewById(R.id.buttonTwitter);
		buttonGoogle = (ImageView) findViewById(R.id.buttonGoogle);
		buttonVk = (ImageView) findViewById(R.id.buttonVk);
		buttonRegistration = (Button) findViewById(R.id.buttonRegistration);
		buttonEnter = (Button) findViewById(R.id.buttonEnter);
		buttonRestore = (Button) findViewById(R.id.buttonRestore);
		etLogin = (EditText) findViewById(R.id.etLogin);
		etLogin.setText(prefLoader.getLastLogin());
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.setText(prefLoader.getLastPassword());
		// Builds the Google+ client with this activity as both connection callbacks; it stays
		// unconnected until the Google button is tapped.
		mPlusClient = new PlusClient.Builder(this, this, this).build();
	}

	private void initGlobal() {
		buttonFacebook.setOnClickListener(this);
		buttonTwitter.setOnClickListener(this);
		buttonGoogle.setOnClickListener(this);
		buttonVk.setOnClickListener(this);
		buttonRegistration.setOnClickListener(this);
		buttonEnter.setOnClickListener(this);
		buttonRestore.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();		
		// Fetches the SimpleFacebook instance with this activity on every resume, before login or
		// onActivityResult use it.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results run the registration paths; cancelling the agreement screen leaves the
		// stored identity unused.
		if (resultCode == RESULT_OK) {
			// Returning from registration with exit set: go straight to MainActivity if categories
			// are cached, otherwise fetch them and let categoriesListener open it.
			if ((requestCode == getResources().getInteger(R.integer.APP_EXIT)) && (data.getBooleanExtra("exit", false))) {
				if(prefLoader.getCategoriesResponse().length() > 0){
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
					finish();
				}else{
					prefLoader.setMapUpdate(true);
					baseRequests.receiveAllCategories(categoriesListener);
				}
			}
			switch(requestCode){
				case REQUEST_CODE_FACEBOOK:				
					if(facebookProfile != null){
						String open_id = facebookProfile.getId();
						String name = facebookProfile.getName();
						String birth_date = null;
						// Sex sent to the server: -1 when Facebook gives no gender, 1 for "male",
						// 0 for any other value.
						int sex = -1;
						if(facebookProfile.getGender() != null){
							if(facebookProfile.getGender().equalsIgnoreCase("male"))
								sex = 1;
							else
								sex = 0;
						}
						String email = facebookProfile.getEmail();
						String phone = null;
						baseRequests.registrationSocial(open_id, name, birth_date, sex, email, phone, socialListener);
					}
					break;
				case REQUEST_CODE_TWITTER:	
					if(twitterId != null && twitterName != null){				
						String birth_date = null;
						String email = null;
						String phone = null;
						// Twitter supplies only id and name, so sex is sent as -1 and the other
						// fields as null.
						baseRequests.registrationSocial(twitterId, twitterName, birth_date, -1, email, phone, socialListener);
					}
					break;
				case REQUEST_CODE_GOOGLE:				
					if(mPlusClient != null && mPlusClient.isConnected()){					
						String open_id = mPlusClient.getCurrentPerson().getId();
						String name = mPlusClient.getCurrentPerson().getName().getGivenName();
						String birth_date = mPlusClient.getCurrentPerson().getBirthday();
						// Sex starts at 0 and becomes 1 only for the male value, so every other
						// gender value sends 0.
						int sex = 0;
						// Google+ gender 0 is male
						if(mPlusClient.getCurrentPerson().getGender() == 0)
							sex = 1;					
						// The connected client's account name is sent as the email.
						String email = mPlusClient.getAccountName();
						String phone = null;
						baseRequests.registrationSocial(open_id, name, birth_date, sex, email, phone, socialListener);
					}
					break;
				case REQUEST_CODE_VKONTAKTE:				
					// The VKontakte profile fetch runs off the main thread; updateVkontakteInfo
					// registers the user when it finishes.
					new updateVkontakteInfo().execute("");
					break;
				case REQUEST_CODE_VKONTAKTE_READY:				
					// Uses the cached VKontakte data, with the cached sex shifted down by one as
					// in updateVkontakteInfo; for example a stored 2 is sent as 1 and a stored 0
					// as -1.
					baseRequests.registrationSocial(prefLoader.getVkontakteId(),
							prefLoader.getVkontakteName(), null, prefLoader.getVkontakteSex() - 1, null, null, socialListener);
					break;
			}			
		}
		// Request code 0 is the one passed to postTwitter, so the result goes to the Twitter task
		// whatever the result code.
		if(requestCode == 0){
			if(twitterTask != null){
				twitterTask.activityResult(requestCode, resultCode, data);
			}			
    	} 
		// request code used by the Facebook SDK login
		if (requestCode == 64206) {
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        }
		
		// The VKontakte login screen returns a token and user id; they are saved to the account
		// and a fresh Api is built before the agreement screen opens. A missing user_id is read as
		// 0.
		if(requestCode == REQUEST_LOGIN_VKONTAKTE && resultCode == RESULT_OK){
			account.access_token = data.getStringExtra("token");
			account.user_id = data.getLongExtra("user_id", 0);
			account.save(this);
			api = new Api(account.access_token, context.getString(R.string.vkontakte_api_id));
			sendVkontakteRequest();
			
		}
		 // After the user resolves a Google+ connection error, the connection is retried;
		 // onConnected then continues the flow.
		 if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
	            mConnectionResult = null;
	            mPlusClient.connect();
	        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonFacebook:
				Log.e( TAG, "started facebook");
				// Facebook login; on success it requests the listed profile fields, and the
				// agreement screen opens only when that profile arrives.
				mSimpleFacebook.login(new OnLoginListener() {
			
					@Override
					public void onThinking() {
						Log.e( TAG, "thinking");
					}
			
					@Override
					public void onNotAcceptingPermissions(Permission.Type type) {
					}
			
					@Override
					public void onLogin() {
						Log.e( TAG, "Logged in facebook");
						Profile.Properties properties = new Profile.Properties.Builder()
						            .add("id")
						            .add("name")
						            .add("birthday")
						            .add("email")
						            .add("gender")
						            .add("picture")
						            .build();

						OnProfileListener onProfileListener = new OnProfileListener() {
						    @Override
						    public void onComplete(Profile response) {
						    	// Stored before the agreement screen starts because
						    	// onActivityResult reads it under REQUEST_CODE_FACEBOOK.
						    	facebookProfile = response;
						    	Intent intent = new Intent(context, UserAgreementActivity.class);
								startActivityForResult(intent, REQUEST_CODE_FACEBOOK);
						    }			    
					        
						};

						mSimpleFacebook.getProfile(properties, onProfileListener);
						
						
					}
			
					@Override
					public void onException(Throwable throwable) {
						Log.e( TAG, throwable.getMessage() + "");
					}
			
					@Override
					public void onFail(String reason) {
						Log.e( TAG, reason);
					}
				});		
				break;
			case R.id.buttonTwitter:
				Log.e( TAG, "started twitter");
				// The 0 here is the request code that onActivityResult matches;
				// mUserObtainedListener receives the Twitter id and name.
				postTwitter(mUserObtainedListener, 0);
				
				break;
			case R.id.buttonGoogle:
				Toast.makeText(context, R.string.login_google, Toast.LENGTH_LONG).show();
				Log.e( TAG, "started google");
				// Connecting leads to onConnected, which opens the agreement screen, or to
				// onConnectionFailed, which tries a resolution.
				mPlusClient.connect();
				break;
			case R.id.buttonVk:
				Log.e( TAG, "started vkontakte");
				// With complete cached VKontakte data the login and profile fetch are skipped;
				// otherwise checkVkontakteLogin chooses between reusing the api and opening the
				// login screen.
				if(checkVkontaktePreferences()){
					Intent intent = new Intent(context, UserAgreementActivity.class);
					startActivityForResult(intent, REQUEST_CODE_VKONTAKTE_READY);
				}else{
					checkVkontakteLogin();
			}
				break;
			case R.id.buttonEnter:
				Log.e( TAG, "started login");
				// Both fields are trimmed before the checks and before sending; requestListener
				// later saves the same trimmed text as the stored login and password.
				String login = etLogin.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				// The empty password is checked before the email format, so empty fields show the
				// empty-fields message rather than the email error.
				if (password.length() == 0){
					Toast.makeText(context, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
				}else if(!isValidEmail(login)){
					Toast.makeText(context, R.string.error_email_incorrect, Toast.LENGTH_LONG).show();
				}else{
					baseRequests.login(login, password, requestListener, true);
			}
				break;			
			case R.id.buttonRestore:
				Intent intent = new Intent(this, RestoreActivity.class);
				startActivity(intent);
				break;					
			case R.id.buttonRegistration:
				intent = new Intent(this, RegistrationActivity.class);
				// Registration is started for a result under APP_EXIT so onActivityResult can
				// react when it returns with the exit flag.
				startActivityForResult(intent, getResources().getInteger(R.integer.APP_EXIT));
				break;	
		}
	}
	

	/**
	 * An existing api means a VKontakte token is already present, so the login screen is skipped.
	 */
	private void checkVkontakteLogin() {
		if(api != null){
			sendVkontakteRequest();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, LoginVkontakteActivity.class);
			startActivityForResult(intent, REQUEST_LOGIN_VKONTAKTE);
		}
	}
	
	/**
	 * Opens the agreement screen only when the api exists; its OK result starts
	 * updateVkontakteInfo.
	 */
	void sendVkontakteRequest() {
		if(api != null){
			Intent intent = new Intent(context, UserAgreementActivity.class);
			startActivityForResult(intent, REQUEST_CODE_VKONTAKTE);
		}		
	}
	
	/**
	 * Fetches the VKontakte first name and sex for account.user_id, then caches them and
	 * registers. The fields are set at construction, so open_id reflects the account as it was
	 * when the task was created.
	 */
	private class updateVkontakteInfo extends AsyncTask<String, Void, String>{
		
		String name = null;
		int sex = 0;
		String open_id = String.valueOf(account.user_id);
		String birth_date = null;
		String email = null;
		String phone = null;

		@Override
		protected String doInBackground(String... params) {

			Collection<Long> userIds = new ArrayList<Long>();
			ArrayList<User> users = null;
			userIds.add(account.user_id);
			try {
				// A failed request is logged and leaves users null, so name stays null.
				users = api.getProfiles(userIds, null, "first_name,sex", null, null, null);
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			if(users != null){
				name = users.get(0).first_name; 
				sex = users.get(0).sex;
			}
			
			// Results travel through the fields rather than the return value.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null name means the fetch failed; nothing is cached or registered.
			if (name == null) {
				Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
				return;
			}
			// Caching lets the next tap pass checkVkontaktePreferences and use
			// REQUEST_CODE_VKONTAKTE_READY.
			prefLoader.setVkontakteId(open_id);
			prefLoader.setVkontakteName(name);
			prefLoader.setVkontakteSex(sex);
			// Sex is shifted down by one before sending; for example a fetched 2 becomes 1 and a
			// fetched 0 becomes -1.
			baseRequests.registrationSocial(open_id, name, birth_date,
					sex - 1, email, phone, socialListener);
			super.onPostExecute(result);
		}
		
	}
	 /**
	  * Request code for the Google Play services resolution screen, matched in onActivityResult.
	  */
	 private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
		@Override
	    public void onConnectionFailed(ConnectionResult result) {
	        // With a resolution, the user is sent to fix the problem, and if that intent cannot be
	        // sent the connection is retried at once; without one, nothing is shown.
	        if (result.hasResolution()) {
	            try {
	            	result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	                mPlusClient.connect();
	            }
	        }
	        mConnectionResult = result;
	    }
	 
	 	@Override
	    public void onConnected(Bundle connectionHint) {
	        // Guards against a callback after the client was dropped or disconnected.
	        if (mPlusClient != null && mPlusClient.isConnected()) {
	        	
	        	Intent intent = new Intent(context, UserAgreementActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GOOGLE);	        	
	        }
	    }
	    
	    @Override
	    public void onDisconnected() {
	        Log.e(TAG, "disconnected");
	    }
	    
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Releases the Google+ connection together with the activity.
	        mPlusClient.disconnect();
	    }

	    /**
	     * Clears the default Google account only while the client is connected.
	     */
	    public void signOut() {       
	        if (mPlusClient.isConnected()) {          
	        	mPlusClient.clearDefaultAccount();            
	        }    
	    }  
	    
	    /**
	     * Handles the email and password login response. On OK it saves the profile fields and
	     * credentials, then opens MainActivity or fetches categories. On error it shows the server
	     * text only if it equals the blocked-account message, and otherwise a generic login error.
	     */
	    private RequestTask.OnRequestObtainedListener requestListener = new RequestTask.OnRequestObtainedListener() {

			@Override
			public void onRequestObtained(String result) {
				try {
					JSONObject responseObj = new JSONObject(result);
					if (responseObj.optString("error_code").equalsIgnoreCase("OK")) {									
						// Expects data.profile; a missing object throws and ends in the
						// connection-error toast.
						JSONObject userObj = responseObj.optJSONObject("data").optJSONObject("profile");
						prefLoader.setMapUpdate(true);
						prefLoader.setId( userObj.getLong("id"));
						// An empty open id marks a password login; socialListener clears the login
						// and password instead.
						prefLoader.setOpenId("");
						prefLoader.setToken(responseObj.optString("token"));
						prefLoader.setLogin(etLogin.getText().toString().trim());
						prefLoader.setLastLogin(etLogin.getText().toString().trim());
						prefLoader.setPassword(etPassword.getText().toString().trim());
						prefLoader.setLastPassword(etPassword.getText().toString().trim());
						
						prefLoader.setName(userObj.optString("name"));
						prefLoader.setEmail(userObj.optString("email"));
						
						// A null sex marks gender as unset; otherwise the value is read as a
						// boolean for setMale.
						if(userObj.isNull("sex")){
							prefLoader.genderIsSet(false);
						}else{
							prefLoader.genderIsSet(true);
							prefLoader.setMale(userObj.optBoolean("sex"));
						}
						prefLoader.setAvatar(userObj.optString("photo"));									
						prefLoader.setPhone(userObj.optString("phone"));									
						
						// An unparsable birth date is logged, and the rest of the profile is still
						// saved.
						try {
							prefLoader.setDateOfBirth(prefLoader.sdfHyphen.parse(userObj.optString("birth_date")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						prefLoader.setProfileId(userObj.optString("id"));
						
						// photo was already stored as a string above; when it is an object, its
						// path is also stored as the avatar URL.
						JSONObject jsonPhoto = userObj.optJSONObject("photo");
						if(jsonPhoto != null){
							prefLoader.setAvatarUrl(jsonPhoto.optString("path"));
						}
						
						if(prefLoader.getCategoriesResponse().length() > 0){
							Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);
							finish();
						}else{
							baseRequests.receiveAllCategories(categoriesListener);
						}										
					} else {
						String error_text = responseObj.optString("error_text") + "";
						if(!error_text.equalsIgnoreCase(context.getString(R.string.blocked_error)))
							error_text = context.getString(R.string.error_login);
						Toast.makeText(context,	error_text, Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
					Log.e(TAG, Log.getStackTraceString(e));
				}
				// Runs after both success and failure, including parse errors.
				sendLocation();
			}
		};
	    
		/**
		 * Caches the raw categories response only when error_code is OK, then opens MainActivity
		 * and finishes this screen; any other outcome shows a not-received toast and stays here.
		 */
		private RequestTask.OnRequestObtainedListener categoriesListener = new RequestTask.OnRequestObtainedListener() {
			@Override
			public void onRequestObtained(String result) {
				boolean isCategoriesReceived = false;
				try {				
					JSONObject responseObj = new JSONObject(result);
					if (responseObj.optString("error_code").equalsIgnoreCase("OK")) {
						prefLoader.setCategoriesResponse(result);
						isCategoriesReceived = true;
					}
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}			
				if (isCategoriesReceived) {
					Intent intent = new Intent(context, MainActivity.class);
					context.startActivity(intent);
					finish();
				} else {
					Toast.makeText(context, R.string.data_not_received, Toast.LENGTH_LONG).show();
				}
			}
		};    
	    
		/**
		 * Handles registrationSocial responses for every provider. The profile is read from user
		 * and user.profile and stored with an empty login and password, and navigation follows the
		 * same cached-categories rule as requestListener.
		 */
		private RequestTask.OnRequestObtainedListener socialListener = new RequestTask.OnRequestObtainedListener() {

			@Override
			public void onRequestObtained(String result) {
				try {
					JSONObject responseObj = new JSONObject(result);
					JSONObject userObj = responseObj.optJSONObject("user");
					// userProfile is null when the response has no user object.
					JSONObject userProfile = userObj == null ? null : userObj.optJSONObject("profile");
					if (responseObj.optString("error_code").equalsIgnoreCase("OK")) {
						prefLoader.setMapUpdate(true);
						prefLoader.setId( userProfile.optLong("id"));
						prefLoader.setLogin("");
						prefLoader.setPassword("");
						prefLoader.setToken(responseObj.optString("token"));
						prefLoader.setName(userObj.optString("name"));
						prefLoader.setEmail(userObj.optString("email"));
						
						if(userObj.isNull("sex")){
							prefLoader.genderIsSet(false);
						}else{
							prefLoader.genderIsSet(true);
							prefLoader.setMale(userObj.optBoolean("sex"));
						}
						prefLoader.setAvatar(userObj.optString("photo"));									
						prefLoader.setPhone(userObj.optString("phone"));									
						prefLoader.setOpenId(userObj.optString("open_id"));
						// A birth date parse failure is logged and does not stop the profile from
						// being saved.
						try {
							String DOB = userObj.optString("birth_date");
							if(DOB != null)
								prefLoader.setDateOfBirth(prefLoader.sdfHyphen.parse(DOB + ""));
						} catch (Exception e) {
							Log.e(TAG, Log.getStackTraceString(e));
						}
						
						prefLoader.setProfileId(userProfile.optString("id"));
						Log.e( TAG, userProfile.optString("id") + " profile");
						JSONObject jsonPhoto = userObj.optJSONObject("photo");
						if(jsonPhoto != null){
							prefLoader.setAvatarUrl(jsonPhoto.optString("path"));
						}
						
						if(prefLoader.getCategoriesResponse().length() > 0){
							Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);
							finish();
						}else{
							baseRequests.receiveAllCategories(categoriesListener);
						}													
					} else {
						Toast.makeText(context,	responseObj.optString("error_text") + "", Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
					Log.e(TAG, Log.getStackTraceString(e));
				}
				// Called after success and failure alike.
				sendLocation();
			}
		};  
		
		/**
		 * Receives the Twitter identity, keeps it in fields for onActivityResult and opens the
		 * agreement screen under REQUEST_CODE_TWITTER.
		 */
		private TwitterTask.OnUserObtainedListener mUserObtainedListener = new TwitterTask.OnUserObtainedListener() {			
			@Override
			public void onUserObtained(String user_id, String name) {
				Log.e( TAG, user_id + " " + name);
				twitterId = user_id;
				twitterName = name;
				Intent intent = new Intent(context, UserAgreementActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TWITTER);							
			}
		};    

		/**
		 * True only when the cached VKontakte id and name are non-empty and sex is not negative;
		 * for example an empty stored name forces the full login path.
		 */
		private boolean checkVkontaktePreferences(){
			if(prefLoader.getVkontakteId() != null && prefLoader.getVkontakteId().length() > 0 && 
					prefLoader.getVkontakteName() != null && prefLoader.getVkontakteName().length() > 0 && 
					prefLoader.getVkontakteSex() >= 0)
				return true;
			return false;
		}

}
