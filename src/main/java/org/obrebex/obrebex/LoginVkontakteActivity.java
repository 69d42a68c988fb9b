/*
 * Shows the VK sign-in page in a WebView and turns its redirect into an activity result. The page
 * comes from Auth.getUrl with the app id from resources. Every URL the WebView is about to follow
 * or starts loading goes through parseUrl, which ignores anything but the redirect URL. For the
 * redirect it sets the result and finishes the activity.
 */
package org.obrebex.obrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.perm.kate.api.Auth;

/**
 * VK sign-in page. On the redirect it returns RESULT_OK with the "token" (String) and "user_id"
 * (long) extras; a refused sign-in or back returns RESULT_CANCELED.
 */
public class LoginVkontakteActivity extends Activity {

	private static final String TAG = LoginVkontakteActivity.class.getSimpleName();

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return parseUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Page starts are checked too, not only overridden loads, so one URL may reach
				// parseUrl twice.
				parseUrl(url);
			}
		});
		webView.loadUrl(Auth.getUrl(getString(R.string.vkontakte_api_id), Auth.getSettings()));
	}

	/**
	 * Returns true when the url is the redirect, which ends this activity.
	 */
	private boolean parseUrl(String url) {
		if (url == null || !url.startsWith(Auth.redirect_url)) {
			return false;
		}
		// A redirect carrying "error=" skips the result, so finishing below reports a refusal as
		// RESULT_CANCELED.
		if (!url.contains("error=")) {
			try {
				String[] auth = Auth.parseRedirectUrl(url);
				Intent intent = new Intent();
				intent.putExtra("token", auth[0]);
				// A user id that is not a number throws here; the catch logs it, no result is set,
				// and the caller gets RESULT_CANCELED.
				intent.putExtra("user_id", Long.parseLong(auth[1]));
				setResult(RESULT_OK, intent);
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		// Without a result set, the activity returns RESULT_CANCELED.
		finish();
		return true;
	}
}
