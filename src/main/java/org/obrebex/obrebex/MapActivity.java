/*
 * Shows one need on a map: the need's name, description, ids, coordinates and photo come from the
 * launching Intent, the camera is centred on those coordinates, and a MarkerItem built from the
 * same extras is handed, together with the map, to a DownloadWebImageTask that runs
 * asynchronously. When the base activity reports a connection, a second marker is placed at the
 * device's last known position. mMap is shared state: initUi assigns it during onCreate, and
 * onConnected relies on it already being set.
 */
package org.obrebex.obrebex;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.obrebex.obrebex.adapters.MarkerItem;

public class MapActivity extends BaseActivity {

	private GoogleMap mMap;

	CameraPosition _cameraPosition;

	/**
	 * These defaults are overwritten in initUi, where getStringExtra returns null for any extra
	 * the Intent lacks, so the fields can end up null rather than empty.
	 */
	String namestring = "", descriptionstring = "", phonestring = "",
			needId = "", ownerId = "", photo = "";
	double longitude = 0, latitude = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		initUi();
	}

	private void initUi() {
		Intent intent = getIntent();
		namestring = intent.getStringExtra("name");
		descriptionstring = intent.getStringExtra("description");

		needId = intent.getStringExtra("needId");
		ownerId = intent.getStringExtra("ownerId");

		// A missing coordinate falls back to 0, so an Intent without both extras centres the map
		// at latitude 0, longitude 0.
		latitude = intent.getDoubleExtra("needLat", 0);
		longitude = intent.getDoubleExtra("needLon", 0);

		photo = intent.getStringExtra("photo");

		// The layout's R.id.map fragment must be a SupportMapFragment, or this cast throws
		// ClassCastException.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map)).getMap();
		// The need's own location is handed to DownloadWebImageTask below.
		LatLng coordinates = new LatLng(latitude, longitude);
		// Zoom 12 frames roughly a city-sized area around the need.
		_cameraPosition = new CameraPosition.Builder().target(coordinates)
				.zoom(12f).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(_cameraPosition));

		final MarkerItem mMarkerItem = new MarkerItem(latitude, longitude,
				namestring, descriptionstring, needId, ownerId, "", photo);
		// The marker item and the map are set on the task before execute, so both are in place
		// before the background work is started.
		DownloadWebImageTask mDownloadTask = new DownloadWebImageTask();
		mDownloadTask.setMarkerItem(mMarkerItem);
		mDownloadTask.setmMap(mMap);
		mDownloadTask.execute();
	}

	/** The device's last known position gets a volunteer marker only when one exists, once the client is connected. */
	@Override
	public void onConnected(Bundle result) {
		// The base class handles the connection first; getLastLocation can be null when no fix is
		// known, hence the check below.
		super.onConnected(result);
		Location loc = getLastLocation();
		if (loc != null) {
			MarkerOptions mMarker = new MarkerOptions().position(
					new LatLng(loc.getLatitude(), loc.getLongitude())).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1));
			mMap.addMarker(mMarker);
		}
	}

}
