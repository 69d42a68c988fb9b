package org.obrebex.obrebex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.adapters.MarkerItem;

/**
 * Base of every screen shown in MainActivity. activity is the hosting MainActivity, set when the
 * fragment is attached (child fragments get the same activity) and kept after detach, because
 * delayed handlers still use it.
 */
public class BaseFragment extends Fragment {

	protected MainActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity) getActivity();
	}

	/**
	 * Loads a marker's image from the cache file, else downloads it and caches it as PNG, then adds
	 * the marker (title = name, snippet = description, icon = the image) to the map. No image, no
	 * marker.
	 */
	class DownloadWebImageTask extends AsyncTask<String, Void, Bitmap> {
		private MarkerItem mMarkerItem;
		private GoogleMap mMap;

		public void setMarkerItem(MarkerItem mMarkerItem) {
			this.mMarkerItem = mMarkerItem;
		}

		public void setmMap(GoogleMap mMap) {
			this.mMap = mMap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			InputStream inputStream = null;
			Bitmap image = null;
			try {
				String imageURL = mMarkerItem.getPhoto();
				String path = activity.generatePathFromUrl(imageURL);
				File f = new File(path);
				if (f.exists())
					image = BitmapFactory.decodeFile(path);

				if (image == null) {
					HttpURLConnection conn = (HttpURLConnection) new URL(imageURL)
							.openConnection();
					inputStream = new BufferedInputStream(conn.getInputStream());
					image = BitmapFactory.decodeStream(inputStream);
					FileOutputStream out = new FileOutputStream(path);
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
			} catch (Exception e) {
			} finally {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && !isCancelled() && mMap != null) {
				activity.addMarkerItemWithBitmap(mMap, mMarkerItem, bitmap);
			}
		}
	}
}
