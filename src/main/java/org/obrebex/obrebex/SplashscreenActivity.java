/*
 * Runs at app start and decides whether the user goes to the main screen or the login form. It
 * wipes the tmp folder, makes sure the avatars folder exists and resets the search radius and
 * stored photos. If a token is stored, it logs in again: social login when an openId is saved,
 * otherwise login and password. requestListener handles the login reply and, on success, chains a
 * categories request to categoriesListener. Only categoriesListener opens MainActivity. Every
 * failure path, and the delayed STOPSPLASH message sent when no token exists, opens LoginActivity
 * and finishes this activity.
 */
package org.obrebex.obrebex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class SplashscreenActivity extends BaseActivity {
    Context context;
    /**
     * Delay in milliseconds before the login form opens when no token is stored.
     */
    private final static long SPLASHTIME = 1000;
    /**
     * Message code that handler turns into a switch to LoginActivity.
     */
    private final static int STOPSPLASH = 0;

    private static final String TAG = SplashscreenActivity.class.getSimpleName();

    /**
     * Static flag written just before the login request is sent and read in requestListener to
     * choose where the profile sits in the reply, so it must be set before the request goes out.
     */
    private static boolean isSocial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        Log.e(TAG, getClass().getSimpleName() + " oncreate");
        context = this;

        enablePush();

        //deleting tmp and creating avatars folder
        VolunteerApp.deleteDirectory(new File(getExternalFilesDir(null) + "/tmp"));
        // tmp is cleared on every launch, while avatars persists and is only created if missing;
        // mkdirs also creates any missing parent folders.
        File avatarsFolder = new File(getExternalFilesDir(null) + "/avatars");
        if (!avatarsFolder.exists()) {
            avatarsFolder.mkdirs();
        }

        // These two preferences are reset at every start, so each session begins with a zero
        // search radius and no stored photos.
        prefLoader.setSearchRadius(0);
        prefLoader.clearPhotos();

        //Если есть токен
        if (prefLoader.getToken().length() != 0) {
        //если токен есть и Инфа об аккаунте сохранена, то пробуем логиниться.
            if (prefLoader.getOpenId() != null && prefLoader.getOpenId().length() > 0) {
                Log.e(TAG, "splash social");
                isSocial = true;
                baseRequests.loginSocial(prefLoader.getOpenId(), requestListener, false);
            } else {
                Log.e(TAG, "splash login");
                isSocial = false;
                baseRequests.login(prefLoader.getLogin(), prefLoader.getPassword(), requestListener, false);
            }
        } else {
        //убираем заставку и показываем форму логина
            handler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stores the screen size in pixels in preferences each time window focus changes.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        prefLoader.setDisplayWidth(displaymetrics.widthPixels);
        prefLoader.setDisplayHeight(displaymetrics.heightPixels);
    }

    /**
     * Handles the login reply. On an error_code of "OK" (any case), the profile is read from
     * profile.profile for social login or from data.profile for password login. The profile id and
     * new token are stored, the map-update flag is set and categories are requested. Any other
     * code clears the token and opens LoginActivity. Any exception does the same, such as invalid
     * JSON or a missing profile object making optJSONObject return null.
     */
    private RequestTask.OnRequestObtainedListener requestListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String response) {
            JSONObject loginObject, profileObject;
            // optString returns an empty string for a missing key, so a reply without error_code
            // takes the failure branch.
            String errorCode = "EMPTY";
            try {
                Log.e(TAG, response);
                loginObject = new JSONObject(response);
                errorCode = loginObject.optString("error_code");

                if (errorCode.equalsIgnoreCase("OK")) {
                    if (isSocial) {
                        profileObject = loginObject.optJSONObject("profile").optJSONObject("profile");
                    } else {
                        profileObject = loginObject.optJSONObject("data").optJSONObject("profile");
                    }

                    //установить флаг что можно обновить карту.
                    prefLoader.setMapUpdate(true);
                    prefLoader.setProfileId(profileObject.optString("id"));
                    prefLoader.setToken(loginObject.optString("token"));
                    // The splash stays open until categoriesListener finishes it.
                    baseRequests.receiveAllCategories(categoriesListener);
                }
                else {
                    prefLoader.setToken("");
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                //Удаляет токен.
                prefLoader.setToken("");
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * If the categories reply has error_code "OK", the raw JSON is cached in preferences and
     * MainActivity opens. Otherwise, or if parsing throws, LoginActivity opens and the token stays
     * stored. Both paths finish the splash.
     */
    private RequestTask.OnRequestObtainedListener categoriesListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String response) {
            Intent intent;
            boolean isCategoriesReceived = false;
            try {
                JSONObject categoriesObject = new JSONObject(response);
                if (categoriesObject.optString("error_code").equalsIgnoreCase("OK")) {
                    prefLoader.setCategoriesResponse(response);
                    isCategoriesReceived = true;
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
            if (isCategoriesReceived) {
                intent = new Intent(context, MainActivity.class);
            } else {
                intent = new Intent(context, LoginActivity.class);
            }
            context.startActivity(intent);
            finish();
        }
    };

    /**
     * Only STOPSPLASH is acted on, and it is posted only from the no-token branch of onCreate.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Intent intent;

            switch(msg.what){
                case STOPSPLASH:
                    intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    finish();
                    break;
            }

            super.handleMessage(msg);
        }
    };
}
