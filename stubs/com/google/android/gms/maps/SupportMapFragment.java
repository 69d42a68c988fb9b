// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain FrameLayout; getMap() is never null (the map is made on first use and gets the view once it exists).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		getMap().setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) {
			map.setView(null);
		}
	}

	public final GoogleMap getMap() {
		// A map is made even before onCreateView here, unlike Google Maps, whose getMap returns
		// null until the fragment's view exists.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
