/*
 * Builds a multipart/form-data body in memory on a worker thread, POSTs it to the URL passed to
 * execute, and then tells the listener on the UI thread that the exchange has ended. onPreExecute
 * may open a loading dialog through RequestTask.showLoading. doInBackground assembles the body,
 * sends it and reads the reply through RequestTask.readBody. onPostExecute closes the dialog and
 * calls the listener whether the upload succeeded or failed. The progressDialog field is the only
 * state carried from one step to the next.
 */
package org.obrebex.obrebex.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file as a multipart POST to the URL given to execute, in the same body format as
 * MyHttpHelper (LF line endings). A null file sends no file part, which the server reads as
 * "remove the avatar". The response is not read by the caller: the listener only learns that the
 * upload has finished.
 */
public class PostImageTask extends AsyncTask<String, Void, String> {

	public interface OnRequestObtainedListener {
		void onRequestObtained();
	}

	private static final String TAG = PostImageTask.class.getSimpleName();
	private static final int TIMEOUT = 60 * 1000;

	private Context context;
	private OnRequestObtainedListener listener;
	private File file;
	/**
	 * Form field name of the file part. Only the String constructor changes it.
	 */
	private String fieldName = "photo";
	/**
	 * Only the boolean constructor clears this, so no single constructor sets both a custom field
	 * name and no dialog.
	 */
	private boolean isNeedDialog = true;
	/**
	 * Set in onPreExecute and read in onPostExecute; it stays null when no dialog was asked for.
	 */
	private ProgressDialog progressDialog;

	public PostImageTask(Context context, OnRequestObtainedListener listener, File file) {
		this.context = context;
		this.listener = listener;
		this.file = file;
	}

	public PostImageTask(Context context, OnRequestObtainedListener listener, File file,
			boolean isNeedDialog) {
		this(context, listener, file);
		this.isNeedDialog = isNeedDialog;
	}

	public PostImageTask(Context context, OnRequestObtainedListener listener, File file,
			String fieldName) {
		this(context, listener, file);
		this.fieldName = fieldName;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the context must be able to show a
		// dialog window.
		if (isNeedDialog)
			progressDialog = RequestTask.showLoading(context);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			// The current time in milliseconds is used as the boundary. It is made of digits only,
			// so it needs no quoting in the Content-Type header.
			String boundary = String.valueOf(System.currentTimeMillis());
			// The whole body is buffered first so that its exact byte count is known for
			// fixed-length streaming. This means the file is held in memory in full.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (file != null) {
				StringBuilder header = new StringBuilder();
				// The part header is the boundary line, the disposition with the field and file
				// names, the type and the encoding, then an empty line before the raw bytes.
				header.append("--").append(boundary).append('\n');
				header.append("Content-Disposition: form-data; name=\"").append(fieldName)
						.append("\"; filename=\"").append(file.getName()).append("\"\n");
				header.append("Content-Type: application/octet-stream\n");
				header.append("Content-Transfer-Encoding: binary\n\n");
				body.write(header.toString().getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				// len is the count actually read, so a short last read writes only those bytes.
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				// Ends the file data so that the closing delimiter starts on a line of its own.
				body.write("\n".getBytes("UTF-8"));
			}
			// Written even with no file, so a null file sends a body that is only this closing
			// delimiter line.
			body.write(("--" + boundary + "--\n").getBytes("UTF-8"));
			byte[] bytes = body.toByteArray();

			// params[0] is the target URL. A missing argument throws and ends in the catch below.
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Must carry the same boundary that was written into the body.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Sends a Content-Length of exactly bytes.length without chunking, so the whole array
			// must be written below.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.flush();
			out.close();

			// On an HTTP error status, readBody returns the error body. The text only reaches the
			// log and onPostExecute, which does not pass it on.
			String result = RequestTask.readBody(connection);
			Log.e(TAG, result + " answer");
			return result;
		} catch (Exception ex) {
			// Any failure, from opening the file to reading the reply, is logged and yields "".
			// The listener is still called afterwards.
			Log.e(TAG, Log.getStackTraceString(ex));
			return "";
		} finally {
			// Runs on every path, including failures after the connection was opened.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (listener != null)
			listener.onRequestObtained();
	}
}
