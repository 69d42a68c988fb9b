// Stand-in for Google Maps' VisibleRegion: the part of the world the map shows, as a LatLngBounds.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	/**
	 * Google Maps also carries the four corner points.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}

	@Override
	public String toString() {
		return "VisibleRegion{latLngBounds=" + latLngBounds + "}";
	}
}
