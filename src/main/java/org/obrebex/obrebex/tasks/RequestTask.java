/*
 * Runs one JSON HTTP request off the UI thread and passes the raw response text to a listener on
 * the UI thread, with an optional non-cancelable loading dialog around it. onPreExecute opens the
 * dialog. doInBackground connects, writes the JSON body for POST and PUT, and reads the reply
 * through readBody. onPostExecute closes the dialog and delivers the text. showLoading and
 * readBody are package-level helpers that PostImageTask also calls, so both tasks show the same
 * dialog and decode replies the same way.
 */
package org.obrebex.obrebex.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.obrebex.obrebex.R;

/**
 * Sends one JSON request to the URL given to execute and hands the raw response body to the
 * listener on the UI thread. The body of an HTTP error is delivered too. A request that fails
 * to connect or read delivers "", never null, so listeners that only log or parse it are safe.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

	public enum RequestType {
		/**
		 * setRequestMethod receives these names as they stand, so each constant must be a valid
		 * HTTP method name.
		 */
		GET, POST, PUT
	}

	public interface OnRequestObtainedListener {
		void onRequestObtained(String response);
	}

	private static final String TAG = RequestTask.class.getSimpleName();
	/**
	 * Applied both to connecting and to each read, in milliseconds: 60 000 ms is one minute.
	 */
	private static final int TIMEOUT = 60 * 1000;

	private Context context;
	private OnRequestObtainedListener listener;
	/**
	 * May be null, and it is sent only for POST and PUT.
	 */
	private JSONObject body;
	private RequestType type;
	/**
	 * Read in onPreExecute, so setNeedDialog has an effect only when it is called before execute.
	 */
	private boolean isNeedDialog = true;
	private ProgressDialog progressDialog;

	/**
	 * POST with the given body.
	 */
	public RequestTask(Context context, OnRequestObtainedListener listener, JSONObject body) {
		this(context, listener, body, RequestType.POST);
	}

	public RequestTask(Context context, OnRequestObtainedListener listener, JSONObject body,
			RequestType type) {
		this.context = context;
		this.listener = listener;
		this.body = body;
		this.type = type;
	}

	/**
	 * true (the default) shows a loading dialog while the request runs. Callers that pass a
	 * context that is not an activity must set false.
	 */
	public void setNeedDialog(boolean isNeedDialog) {
		this.isNeedDialog = isNeedDialog;
	}

	@Override
	protected void onPreExecute() {
		if (isNeedDialog)
			progressDialog = showLoading(context);
	}

	/** The loading dialog of the app's requests and uploads. */
	static ProgressDialog showLoading(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.loading));
		// Back cannot close the dialog, so only onPostExecute of the task that opened it takes it
		// down.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			// For example, RequestType.PUT gives "PUT".
			connection.setRequestMethod(type.name());
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setRequestProperty("Accept", "application/json");

			// GET never sends a body even when one is given. A null body sends neither a
			// Content-Type nor any output.
			if (type != RequestType.GET && body != null) {
				// Encoded before the length is set so that the length counts bytes, not chars; an
				// "é" counts as 2.
				byte[] bytes = body.toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.flush();
				out.close();
			}

			// The body of an error reply is returned like a normal one, so the listener must tell
			// the two apart from the text itself.
			return readBody(connection);
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The response body. An HTTP error status makes getInputStream throw, so the body is read from
	 * the error stream instead.
	 */
	static String readBody(HttpURLConnection connection) throws IOException {
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException ex) {
			in = connection.getErrorStream();
		}
		if (in == null)
			return "";

		StringBuilder builder = new StringBuilder();
		// The reply is always decoded as UTF-8, whatever charset the response headers name.
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] buffer = new char[4096];
		int len;
		while ((len = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, len);
		}
		// Closing the reader also closes the underlying stream.
		reader.close();
		return builder.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The listener is optional; without one the response is dropped after the dialog closes.
		if (listener != null)
			listener.onRequestObtained(result);
	}
}
