// Stand-in for Google Maps' Marker: a marker on a map; equal only to itself. Its info window shows only when it has a title or snippet, one window per map at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mapMarkers;
	private LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	/**
	 * Made by GoogleMap.addMarker; mapMarkers is the map's live list of markers, which holds this
	 * one while it is on the map.
	 */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		this.mapMarkers = mapMarkers;
		// The options' icon is not kept, so nothing draws it; Google Maps shows the marker with
		// that icon.
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Hides any other info window of the map; does nothing for a marker without title and snippet, or one no longer on the map. */
	public void showInfoWindow() {
		if ((title == null && snippet == null) || !mapMarkers.contains(this)) {
			return;
		}
		for (Marker other : mapMarkers) {
			other.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown && mapMarkers.contains(this);
	}

	@Override
	public String toString() {
		return "Marker{position=" + position + ", title=" + title + "}";
	}
}
