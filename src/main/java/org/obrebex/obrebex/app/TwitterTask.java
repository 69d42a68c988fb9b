/*
 * Signs a user in to Twitter and fetches their name and id off the UI thread, then hands both to
 * an OnUserObtainedListener on the UI thread. doInBackground calls shareToTwitter. If an access
 * token is already saved in the default shared preferences, shareToTwitter looks the user up at
 * once. Otherwise it gets an OAuth request token and starts TwitterWebViewActivity for a result.
 * When the host Activity forwards that result to onActivityResult, a worker thread trades the
 * returned verifier for an access token, saves it, and runs the same lookup. The twitter field
 * carries the request token between these steps, so the result must reach the same instance that
 * started the login.
 */
package org.obrebex.obrebex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.obrebex.obrebex.R;
import org.obrebex.obrebex.TwitterWebViewActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterTask extends AsyncTask<Void, Void, Void> implements PreferenceManager.OnActivityResultListener{


        /**
         * Consumer credentials used both for the request-token step in shareToTwitter and for the
         * authenticated configuration built in updateTwitterStatus.
         */
        protected static final class TwitterConstant {

                static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; // Twitter
                                                                                                                                                                                // API
                                                                                                                                                                                // key;
                static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; // Twitter
                                                                                                                                                                                                                // API
                                                                                                                                                                                                                // secret;
        }

        /**
         * Set by shareToTwitter; its authentication URL is the page handed to the web view
         * activity.
         */
        private RequestToken requestToken;
        /**
         * First created in shareToTwitter with only the consumer pair, and that instance is the
         * one activityResult uses to finish the OAuth exchange. updateTwitterStatus then replaces
         * it with a fully authenticated instance.
         */
        private Twitter twitter;
        private Context context;
        private OnUserObtainedListener mUserObtainedListener;
        private String text;
        private String oauthVerifier;
        /**
         * Static, so every constructor call overwrites it with the simple class name.
         */
        private static String TAG;
        private String accessToken;
        private String accessTokenSecret;
        /**
         * Holds -1 when no user id has been saved yet.
         */
        private long userId;
        private String userIdString;
        private String userNameString;
        /**
         * Name and id joined by spaces, for example "Ann 42 ", set only when the lookup runs.
         */
        String answer = "";
        boolean isPosted = false;
        ProgressDialog progressDialog;
        /**
         * Request code passed to startActivityForResult and matched again in activityResult to
         * recognise the login result.
         */
        public int TWITTER_AUTH;

        /**
         * Called on the UI thread through runOnUiThread in updateTwitterStatus.
         */
        public interface OnUserObtainedListener {
                void onUserObtained(String userId, String userName);
        }

        /**
         * The context must be an Activity, because shareToTwitter and updateTwitterStatus cast it
         * to start the login screen and to reach the UI thread.
         */
        public TwitterTask(Context context, OnUserObtainedListener mUserObtainedListener, int requestCode) {
                this.context = context;
                this.mUserObtainedListener = mUserObtainedListener;
                TwitterTask.TAG = this.getClass().getSimpleName();
                this.TWITTER_AUTH = requestCode;
        }

        /**
         * The user lookup in updateTwitterStatus runs only once this holds a non-null value.
         */
        public void setPostContent(String content) {
                text = content;
        }

        /**
         * Runs on the UI thread before doInBackground. It shows a progress dialog the user cannot
         * cancel, then reads the saved credentials. Nothing here runs when the context is null.
         */
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                if (this.context != null) {
                        progressDialog = new ProgressDialog(context);
                        if (progressDialog == null) {
                                progressDialog.setIndeterminate(true);
                        }
                        progressDialog.setMessage(context.getString(R.string.loading));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // shareToTwitter reads these keys again on the background thread, so those
                        // later reads are the values actually used.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        accessToken = settings.getString("twitter_access_token", null);
                        accessTokenSecret = settings.getString("twitter_access_token_secret", null);
                        userId = settings.getLong("twitter_user_id", -1);
                }
        }

        @Override
        protected Void doInBackground(Void... params) {
                publishProgress();
                // Runs on the background thread, so the network call for the request token stays
                // off the UI thread.
                shareToTwitter();
                return null;
        }

        @Override
        protected void onPostExecute(Void result) {
                // The dialog stays null when onPreExecute had no context. It is dismissed as soon
                // as shareToTwitter returns, which can be before the web login finishes.
                if (progressDialog != null) {
                        progressDialog.dismiss();
                }
                super.onPostExecute(result);
        }

        public void shareToTwitter() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                accessToken = settings.getString("twitter_access_token", null);
                accessTokenSecret = settings.getString("twitter_access_token_secret", null);
                userId = settings.getLong("twitter_user_id", -1);

                // Both the token and the secret must be saved to skip the login. The user id is
                // not checked here.
                if((accessToken != null) && (accessTokenSecret != null)){
                        updateTwitterStatus();
                }else {
                        try {
                                // This instance gets only the consumer pair. It keeps the request
                                // token that activityResult later exchanges.
                                twitter = new TwitterFactory().getInstance();
                                requestToken = null;
                                twitter.setOAuthConsumer(TwitterConstant.CONSUMER_KEY, TwitterConstant.CONSUMER_SECRET);
                                String callbackURL = "twitter-callback:///";

                                // The callback URL is sent with the request, so after login
                                // Twitter redirects to it along with the verifier.
                                requestToken = twitter.getOAuthRequestToken(callbackURL);

                                if (requestToken != null) {
                                        Intent intent = new Intent(context, TwitterWebViewActivity.class);
                                        // The login activity receives the page to open under the
                                        // "URL" extra.
                                        intent.putExtra("URL", requestToken.getAuthenticationURL());
                                        ((Activity) context).startActivityForResult(intent, TWITTER_AUTH);
                                }
                        } catch (TwitterException e) {
                                // A failure here is only logged; no login screen opens and the
                                // listener is never called.
                                Log.d("TwitterException", "TwitterException");
                                e.printStackTrace();
                        }
                }
        }

        private boolean checkInternetConnection() {
                return true;
        }

        /**
         * Returns true only for this task's request code combined with RESULT_OK. It then returns
         * at once, while the token exchange continues on a new thread. The verifier is read from
         * the "oauth_verifier" extra.
         */
        public boolean activityResult(int requestCode, int resultCode, Intent intent) {
                if ((requestCode == TWITTER_AUTH)  && (resultCode == Activity.RESULT_OK)) {
                        oauthVerifier = (String) intent.getExtras().get("oauth_verifier");
                        // getOAuthAccessToken and the user lookup are network calls, so they run
                        // on a plain thread rather than the caller's thread.
                        Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        try {
                                                // Relies on the twitter instance created in
                                                // shareToTwitter, which holds the matching request
                                                // token.
                                                AccessToken accessToken = twitter.getOAuthAccessToken(oauthVerifier);
                                                String theToken = accessToken.getToken();
                                                String theTokenSecret = accessToken.getTokenSecret();
                                                long theUserId = accessToken.getUserId();

                                                PreferenceManager.getDefaultSharedPreferences(context);

                                                // Stores the token under the same keys that
                                                // shareToTwitter checks, so later runs skip the web
                                                // login.
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                                editor.putString("twitter_access_token", theToken);
                                                editor.putString("twitter_access_token_secret", theTokenSecret);
                                                editor.putLong("twitter_user_id", theUserId);
                                                // commit writes synchronously, so the preference
                                                // reads at the start of updateTwitterStatus see the
                                                // new values.
                                                editor.commit();

                                                updateTwitterStatus();
                                        } catch (Exception e) {
                                                // Any failure in the exchange or the lookup is
                                                // logged, and the listener is not called.
                                                Log.e(TAG, Log.getStackTraceString(e));
                                        }
                                }
                        });
                        thread.start();
                        return true;
                }
                return false;
        }

        /**
         * Called from either doInBackground or the worker thread in activityResult, never on the
         * UI thread. It rereads the saved credentials and builds a fresh client from the consumer
         * pair plus the access token. It then looks up the saved user id and posts the result to
         * the listener.
         */
        private void updateTwitterStatus() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                accessToken = settings.getString("twitter_access_token", null);
                accessTokenSecret = settings.getString("twitter_access_token_secret", null);
                userId = settings.getLong("twitter_user_id", -1);

                if (checkInternetConnection()) {

                        ConfigurationBuilder cb = new ConfigurationBuilder();
                        cb.setOAuthConsumerKey(TwitterConstant.CONSUMER_KEY);
                        cb.setOAuthConsumerSecret(TwitterConstant.CONSUMER_SECRET);
                        cb.setOAuthAccessToken(accessToken);
                        cb.setOAuthAccessTokenSecret(accessTokenSecret);

                        Configuration mConfiguration = cb.build();
                        twitter = new TwitterFactory(mConfiguration).getInstance();

                        if (twitter != null) {
                                try {
                                        if (text != null) {
                                                // Network call keyed by the saved user id; when no
                                                // id was saved, -1 is passed as the id.
                                                User user = twitter.showUser(userId);
                                                answer = user.getName() + " " + user.getId() + " ";
                                                Log.e(TAG, user.getName() + " " + user.getId() + " ");
                                                // String concatenation turns the numeric id into
                                                // text, for example 42 becomes "42".
                                                userIdString = "" + user.getId();
                                                userNameString = user.getName();

                                        }
                                } catch (Exception e) {
                                        Log.d(TAG + ".updateTwitterStatus()", "TwitterException");
                                        e.printStackTrace();
                                        // Returning here means the listener is not called after a
                                        // failed lookup.
                                        return;
                                }
                                ((Activity)context).runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                                // Runs on the UI thread, so the listener may update
                                                // views directly.
                                                mUserObtainedListener.onUserObtained(userIdString + "", userNameString);
                                        }
                                });
                        }
                }

        }

        /**
         * The host Activity must forward its own onActivityResult calls here; otherwise the login
         * never completes.
         */
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return activityResult(requestCode, resultCode, data);
        }
}
