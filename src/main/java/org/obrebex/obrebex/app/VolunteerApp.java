/*
 * Application subclass with no lifecycle code of its own. It holds the screen-name enum and shared
 * static helpers for files, JSON, dates and bitmaps. The bitmap helpers first read only the image
 * bounds, choose a power-of-two sample size, then decode again.
 */
package org.obrebex.obrebex.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The application class named in the manifest. It holds the screen names used as back-stack
 * tags and the static helpers shared by the activities, fragments and adapters.
 */
public class VolunteerApp extends Application {
	private static final String TAG = VolunteerApp.class.getSimpleName();
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Screens shown in MainActivity's content frame. name() is the back-stack entry name.
	 */
	public enum FragmentName {
		/**
		 * MainActivity tests the current screen against these values, and name() labels back-stack
		 * entries.
		 */
		MAIN_MAP, MAIN_LIST, NEEDS_LIST, MESSAGES, SETTINGS, NEED_INFO, NEED_INFO_MAP,
		NEEDS_LOCATE, MY_NEED, CHAT, THANKS, SELECT_PUSH_RADIUS, SELECT_CATEGORIES, SELECT_SOCIAL
	}

	/**
	 * Deletes a file or a folder with everything in it. A missing path is not an error.
	 */
	public static boolean deleteDirectory(File path) {
		if (path == null || !path.exists())
			return false;
		// listFiles is null for a plain file or on an I/O error; then the path is deleted
		// directly.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// Only the top-level delete decides the result; a child that cannot be deleted leaves its
		// folder non-empty, so this returns false.
		return path.delete();
	}

	/**
	 * "" for a missing key or a JSON null, otherwise the value as a string.
	 */
	public static String isNullJSONString(JSONObject object, String key) {
		// isNull is true for both a missing key and a JSON null.
		if (object == null || object.isNull(key))
			return "";
		// Non-string values come back as text, e.g. 5 becomes "5".
		return object.optString(key);
	}

	/**
	 * Days between the two dates. A past date counts whole days gone; a future date counts
	 * any part of a day still to come as a day, as MyNeedFragment counts the days left.
	 */
	public static int daysBetweenDates(Calendar now, Calendar other) {
		long diff = other.getTimeInMillis() - now.getTimeInMillis();
		if (diff > 0)
			return (int) ((diff + DAY_MILLIS - 1) / DAY_MILLIS);
		return (int) (-diff / DAY_MILLIS);
	}

	/**
	 * Centred square crop whose side is the shorter edge.
	 */
	public static Bitmap createCropBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width >= height) {
			// 400x300: x = 200 - 150 = 50, giving the 300x300 middle.
			return Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
		} else {
			return Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
		}
	}

	/**
	 * Decodes a content or file URI, scaled down by a power of two towards requiredSize.
	 */
	public static Bitmap decodeUri(Context context, Uri uri, int requiredSize)
			throws FileNotFoundException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The stream is opened twice, because the bounds pass consumes the first one.
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		closeQuietly(in);

		int width = bounds.outWidth;
		int height = bounds.outHeight;
		int scale = 1;
		// 2000x1500 with requiredSize 400: after one halving it is 1000x750 and scale is 2; 375 <
		// 400 stops the loop, so it decodes at 1000x750.
		while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		closeQuietly(in);
		return bitmap;
	}

	public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			// 4000x3000 into 1000x1000: halves 2000 and 1500 pass at 1 and give 2; at 2, 750 <
			// 1000 stops it. The 2000x1500 result stays at least the requested size.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		// Must be reset, or the second decode would return only bounds again.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Byte copy. A failure is only logged.
	 */
	public static void copyFile(String src, String dst) {
		try {
			// copyStream closes the input even if opening the output fails.
			copyStream(new FileInputStream(src), dst);
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	/**
	 * Copies the stream into the file dst, then closes both.
	 */
	public static void copyStream(InputStream in, String dst) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	public static boolean intToBool(int value) {
		// Any value other than 1, e.g. 2 or -1, gives false.
		return value == 1;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception ex) {
		}
	}
}
