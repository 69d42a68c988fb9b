/*
 * Shows the Twitter sign-in page, whose URL comes from the caller, and turns its callback redirect
 * into an activity result. Every URL the WebView follows or starts loading goes through parseUrl,
 * which ignores anything but the callback scheme. It reads the verifier from the callback's query
 * and then finishes the activity.
 */
package org.obrebex.obrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Twitter sign-in page, loaded from the "URL" extra. On the twitter-callback: redirect it returns
 * RESULT_OK with the "oauth_verifier" extra; a denied sign-in or back returns RESULT_CANCELED.
 */
public class TwitterWebViewActivity extends Activity {

	private static final String CALLBACK = "twitter-callback:";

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
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}

	/**
	 * Returns true when the url is the callback, which ends this activity.
	 */
	private boolean parseUrl(String url) {
		if (url == null || !url.startsWith(CALLBACK)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String verifier = uri.getQueryParameter("oauth_verifier");
		// A verifier is returned only when present and with no "denied" parameter; either failing
		// leaves RESULT_CANCELED.
		if (verifier != null && uri.getQueryParameter("denied") == null) {
			Intent intent = new Intent();
			intent.putExtra("oauth_verifier", verifier);
			setResult(RESULT_OK, intent);
		}
		// Without a result set, the activity returns RESULT_CANCELED.
		finish();
		return true;
	}
}
