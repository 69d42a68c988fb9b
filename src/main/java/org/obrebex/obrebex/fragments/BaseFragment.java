/*
 * Gives every screen a typed reference to its hosting MainActivity and a marker-image task bound
 * to that activity.
 */
package org.obrebex.obrebex.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.obrebex.obrebex.BaseActivity;
import org.obrebex.obrebex.MainActivity;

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
		// The cast requires MainActivity as the host; any other activity throws ClassCastException
		// here.
		activity = (MainActivity) getActivity();
	}

	/**
	 * BaseActivity's marker task for the maps of the fragments: it loads a marker's image from the
	 * cache file, else downloads and caches it, then adds the marker to the map.
	 */
	class DownloadWebImageTask extends BaseActivity.DownloadWebImageTask {
		DownloadWebImageTask() {
			// The qualified super call makes activity the task's enclosing instance, so activity
			// must already be set, after onAttach, or this throws NullPointerException.
			activity.super();
		}
	}
}
