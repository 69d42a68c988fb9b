// Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners without drawing; camera moves report onCameraChange asynchronously on the main looper. Test hooks: getMarkers, performMarkerClick, performInfoWindowClick.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** View size used while the map has no laid-out view. */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private boolean myLocationEnabled;
	private View view;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap() {
	}

	/** Called by SupportMapFragment when its view is made (or destroyed, with null). */
	void setView(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update);
	}

	/** Moves at once, like moveCamera. */
	public void animateCamera(CameraUpdate update) {
		setCamera(update);
	}

	private void setCamera(CameraUpdate update) {
		CameraPosition next = update.applyTo(camera);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		LatLng target = next.target != null ? next.target : camera.target;
		camera = new CameraPosition.Builder().target(target).zoom(zoom).build();
		final CameraPosition reported = camera;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(reported);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Fixed at 21 in this stub, while Google Maps answers a maximum that depends on the map type
	 * and the place shown.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** The projection of the current camera on the map's view (480x800 px while it has no size). */
	public Projection getProjection() {
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		if (width <= 0 || height <= 0) {
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
		return new Projection(camera, width, height);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only a flag is kept here; no my-location dot or button ever appears, unlike Google Maps.
		myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** Test hook: the markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Test hook: a tap on the marker. The marker-click listener gets it; when there is none or it
	 * answers false, the marker's info window opens. Returns false if the marker is not on the map.
	 */
	public boolean performMarkerClick(Marker marker) {
		if (!markers.contains(marker)) {
			return false;
		}
		// When the listener is missing or returns false, only the info window opens here; Google
		// Maps also centres the camera on the marker.
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
		return true;
	}

	/**
	 * Test hook: a tap on the marker's info window. Delivered to the info-window listener only
	 * while that window is shown; returns whether it was.
	 */
	public boolean performInfoWindowClick(Marker marker) {
		if (!marker.isInfoWindowShown()) {
			return false;
		}
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
		return true;
	}
}
