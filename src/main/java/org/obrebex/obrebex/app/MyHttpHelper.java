/*
 * Uploads content URIs to a server as multipart/form-data POSTs, one request per URI.
 * sendInMainThread runs on the calling thread and adds description and ID fields. It stops once
 * more than SEND_TIMEOUT ms have passed since the current URI's upload began. sendMedia sends only
 * an image part, on a new thread; it can show a modal progress dialog and reports failures through
 * errorHandler as a toast. Both take a part file name from getRealPathFromURI, which uses the
 * constructor's context, while each method opens its streams with the context passed to it.
 */
package org.obrebex.obrebex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.tasks.RequestTask;

public class MyHttpHelper {

	private RequestTask.OnRequestObtainedListener mRequestObtainedListener;
	Context context;
	/**
	 * 60 seconds. It serves as the connect and read timeout and as the total per-URI budget that
	 * checkTime enforces in sendInMainThread; sendMedia sets no timeouts.
	 */
	private static final int SEND_TIMEOUT = 60 * 1000;

	ProgressDialog progressDialog;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this helper, and the toast shows on that thread. Only what == 0 is handled.
	 */
	Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(context, R.string.error_connection,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private static final String TAG = MyHttpHelper.class.getSimpleName();

	public MyHttpHelper(Context context) {
		this.context = context;
	}

	/**
	 * A failure or a timeout returns from the whole method, so the URIs after it in the list are
	 * not sent.
	 */
	public void sendInMainThread(String urlAddr, ArrayList<Uri> uris,
			String description, String requestId, Context context) {
		Log.e(TAG, uris.size() + " size");
		for (Uri uri : uris) {
			// Taken anew for each URI, so the 60-second budget applies per upload and not to the
			// whole batch.
			long currTime = System.currentTimeMillis();
			String photoDescr;
			File file = new File(getRealPathFromURI(uri));
			// When no local file exists, the part name is the URI path with ".png" appended.
			if (file.exists())
				photoDescr = file.getName();
			else
				photoDescr = uri.getPath() + ".png";

			String requestString = urlAddr;
			String descrString = photoDescr;

			URLConnection connection = null;
			DataOutputStream outputStream = null;
			InputStream inputStream = null;

			String boundry = String.valueOf(System.currentTimeMillis());

			int bufferSize;
			byte[] buffer;
			int maxBufferSize = 2 * 1024 * 1024;

			String fieldHeader = "Content-Disposition: form-data;  name='ID'\n\n";

			String fileDescription = "Content-Disposition: form-data;  name='description'\n\n"
					+ descrString + "\n";

			String headers = "Content-Disposition: form-data; name=\"photo\"; filename=\""
					+ descrString + "\"";

			String headersContentType = "Content-Type: application/octet-stream\nContent-Transfer-Encoding: binary";

			// the ID field carries the description argument
			StringBuffer buf = new StringBuffer();
			// Body order: description part, ID part, then the photo part header. Each part starts
			// with "--" plus the boundary, and its headers end with a blank line.
			buf.append("--");
			buf.append(boundry);
			buf.append('\n');
			buf.append(fileDescription);
			buf.append("--");
			buf.append(boundry);
			buf.append('\n');
			buf.append(fieldHeader);
			buf.append(description + "\n");
			
			buf.append("--");
			buf.append(boundry);
			buf.append('\n');
			buf.append(headers);
			buf.append('\n');
			buf.append(headersContentType);
			buf.append('\n');
			buf.append('\n');
			Log.e(TAG, description + " id");
			Log.e(TAG, photoDescr + " description");
			try {

				connection = new URL(requestString).openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) connection;
				httpConn.setRequestMethod("POST");
				httpConn.setReadTimeout(SEND_TIMEOUT);
				httpConn.setConnectTimeout(SEND_TIMEOUT);

				httpConn.setUseCaches(false);
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);

				httpConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundry);

				int fileSize = 0;
				
				inputStream = context.getContentResolver().openInputStream(uri);
				fileSize = inputStream.available();

				bufferSize = Math.min(fileSize, maxBufferSize);
				buffer = new byte[bufferSize];

				// Declared length is header + size + 6 + boundary length. The 6 covers "\n", "--",
				// "--" and "\n" around the closing boundary. A 1000-byte file with a 13-digit
				// boundary adds 1000 + 19. The loop below streams the whole file.
				httpConn.setRequestProperty("Content-Length",
						String.valueOf(buf.toString().length() + fileSize
								+ (6 + boundry.length())));

				httpConn.connect();

				outputStream = new DataOutputStream(
						httpConn.getOutputStream());
				outputStream.writeBytes(buf.toString());

				// checkTime is tested before the file, during each 1024-byte chunk, after the
				// closing boundary and while reading the response. On true the method returns; the
				// finally block still closes both streams.
				if (checkTime(currTime)) {
					return;
				}

				byte[] bytes = new byte[1024];
				int len;
				while ((len = inputStream.read(bytes, 0, bytes.length)) != -1) {
					if (checkTime(currTime)) {
						return;
					}
					outputStream.write(bytes, 0, len);
				}

				// The closing delimiter; these 6 characters plus the boundary are what the
				// declared Content-Length adds after the file.
				outputStream.writeBytes("\n");
				outputStream.writeBytes("--");
				outputStream.writeBytes(boundry);
				outputStream.writeBytes("--");
				outputStream.writeBytes("\n");

				if (checkTime(currTime)) {
					return;
				}

				inputStream.close();
				InputStream is = null;
				// HttpURLConnection throws IOException from getInputStream on an error status, so
				// the error body is read instead and parsed the same way.
				try {
					is = httpConn.getInputStream();
					if (checkTime(currTime)) {
						return;
					}
				} catch (IOException ex) {
					Log.e(TAG + " first step", Log.getStackTraceString(ex));
					is = httpConn.getErrorStream();
				}

				StringBuilder strBuilder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String line = "";
				while ((line = reader.readLine()) != null) {
					if (checkTime(currTime)) {
						return;
					}
					strBuilder.append(line);
				}
				reader.close();
				Log.e(TAG, strBuilder.toString() + " answer");

				Log.e("send time", System.currentTimeMillis() - currTime + "");

				// The reply must be a JSON object; otherwise JSONException reaches the catch below
				// and the method returns. A "result" of "OK" is only logged and changes nothing
				// else.
				JSONObject answerObject = new JSONObject(strBuilder.toString());
				String result = answerObject.optString("result");
				Log.e(TAG, result + "");
				if (result.equalsIgnoreCase("OK")) {
					Log.e(TAG, "file send ok");
				}
			} catch (Exception ex) {
				Log.e(TAG + " second step", Log.getStackTraceString(ex));
				return;
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
				} catch (IOException ex) {
				}
			}
			System.gc();
		}
	}

	/**
	 * With isNeedDialog the dialog is shown at once on the caller's thread and cannot be cancelled
	 * by the user; it is dismissed from the worker thread once all URIs are done.
	 */
	public void sendMedia(String urlAddr, ArrayList<Uri> uris, Context context,
			boolean isNeedDialog) {

		if (isNeedDialog) {
			progressDialog = new ProgressDialog(context);
			if (progressDialog == null) {
				progressDialog.setIndeterminate(true);
			}
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// Copied into final locals so the anonymous Runnable can capture them.
		final ArrayList<Uri> elements = uris;
		final Context resolverContext = context;

		final String serverAddress = urlAddr;

		Log.e(TAG, uris.size() + " size");

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Set by a failure on any URI, but the loop goes on with the rest, unlike
				// sendInMainThread.
				boolean isFail = false;
				for (Uri uri : elements) {
					
					String photoDescr;
					File file = new File(getRealPathFromURI(uri));
					if (file.exists())
						photoDescr = file.getName();
					else
						photoDescr = uri.getPath();
					
					String requestString = serverAddress;
					String descrString = photoDescr;

					URLConnection connection = null;
					DataOutputStream outputStream = null;
					InputStream inputStream = null;

					String boundry = String.valueOf(System.currentTimeMillis());
					
					int bufferSize;
					byte[] buffer;
					int maxBufferSize = 2 * 1024 * 1024;
					
					StringBuffer buf = new StringBuffer();
					// A single part named "image"; no description or ID fields are sent.
					String headers = "Content-Disposition: form-data; name=\"image\"; filename=\""+ descrString + "\"";
					String headersContentType = "Content-Type: application/octet-stream\nContent-Transfer-Encoding: binary";
					buf.append("--");
					buf.append(boundry);
					buf.append('\n');
					buf.append(headers);
					buf.append('\n');
					buf.append(headersContentType);
					buf.append('\n');
					buf.append('\n');
					
					Log.e(TAG, photoDescr + " description");
					try {
						connection = new URL(requestString).openConnection();
						
						HttpURLConnection httpConn = (HttpURLConnection) connection;
						httpConn.setRequestMethod("POST");

						httpConn.setUseCaches(false);
						httpConn.setDoOutput(true);
						httpConn.setDoInput(true);

						httpConn.setRequestProperty("Content-Type",
								"multipart/form-data; boundary=" + boundry);

						int fileSize = 0;
						int closingLength = 0;
						
						// If the stream cannot be opened, fileSize and closingLength stay 0. The declared
						// length then covers only the part header, and neither file bytes nor a
						// closing boundary are written.
						try {
							inputStream = resolverContext.getContentResolver()
									.openInputStream(uri);
							fileSize = inputStream.available();
							closingLength = 6 + boundry.length();
						} catch (Exception ex) {
							Log.e(TAG, Log.getStackTraceString(ex));
						}

						bufferSize = Math.min(fileSize, maxBufferSize);
						buffer = new byte[bufferSize];

						httpConn.setRequestProperty("Content-Length",
								String.valueOf(buf.toString().length() + fileSize
										+ closingLength));
						
						httpConn.connect();

						outputStream = new DataOutputStream(
								httpConn.getOutputStream());

						outputStream.writeBytes(buf.toString());
						
						// A null stream means opening failed above, so the body is only the part
						// header with no closing boundary.
						if (inputStream != null) {
							// Reads of at most bufferSize bytes until the whole stream is sent.
							int bytesRead;
							while ((bytesRead = inputStream.read(buffer, 0,
									bufferSize)) > 0) {
								Log.e(TAG, bytesRead + "");
								outputStream.write(buffer, 0, bytesRead);
							}
							
							outputStream.writeBytes("\n");
							outputStream.writeBytes("--");
							outputStream.writeBytes(boundry);
							outputStream.writeBytes("--");
							outputStream.writeBytes("\n");
							
							inputStream.close();
						}
						
						// The output is closed before the response is read, which ends the request
						// body.
						outputStream.flush();
						outputStream.close();
						
						InputStream is = null;
						try {
							is = httpConn.getInputStream();
						} catch (IOException ex) {
							Log.e(TAG, Log.getStackTraceString(ex));
							is = httpConn.getErrorStream();
						}

						StringBuilder strBuilder = new StringBuilder();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is, "UTF-8"));
						String line = "";
						while ((line = reader.readLine()) != null) {
							strBuilder.append(line);
						}
						reader.close();
						Log.e(TAG, strBuilder.toString() + " answer");

						// a response that is not valid JSON counts as a failure
						JSONObject answerObject = new JSONObject(
								strBuilder.toString());
					} catch (Exception ex) {
						isFail = true;
						Log.e(TAG, Log.getStackTraceString(ex));
					}
					System.gc();
				}
				// Runs after every URI is handled, whether or not any failed.
				if (progressDialog != null)
					progressDialog.dismiss();
				// One toast per call, no matter how many URIs failed.
				if (isFail)
					errorHandler.sendEmptyMessage(0);
			}
		};

		// Each call starts its own thread with no way to cancel it; concurrent calls share the
		// progressDialog field.
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Returns the DATA column of the first row, or the URI's own path when the query gives no
	 * cursor, no row or no DATA value.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = context.getContentResolver().query(contentURI, null,
				null, null, null);
		if (cursor == null) {
			return contentURI.getPath();
		} else {
			boolean hasRow = cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			// A row with a DATA value returns that value. A missing DATA column gives idx -1,
			// which falls back to contentURI.getPath().
			String s = hasRow && idx >= 0 ? cursor.getString(idx) : null;
			cursor.close();
			return s == null ? contentURI.getPath() : s;
		}
	}

	/**
	 * The test is strictly greater than: with startTime 1000, a nowTime of 61000 gives 60000 and
	 * false, while 61001 gives 60001 and true.
	 */
	public boolean checkTime(long startTime) {
		long nowTime = System.currentTimeMillis();
		if (nowTime - startTime > SEND_TIMEOUT) {
			return true;
		}
		return false;
	}
}
