// Stand-in for Google Maps' Projection: the visible region of a camera on a view of a given size, in web Mercator (at zoom z the world is 256*2^z px wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only getVisibleRegion exists in this stub; the Google Maps Projection also converts between
 * screen points and LatLng with toScreenLocation and fromScreenLocation.
 */
public final class Projection {
	private final VisibleRegion visibleRegion;

	Projection(CameraPosition camera, int widthPx, int heightPx) {
		double world = 256.0 * Math.pow(2.0, camera.zoom);
		double centerX = (camera.target.longitude + 180.0) / 360.0 * world;
		double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
		double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;

		double west = clamp((centerX - widthPx / 2.0) / world * 360.0 - 180.0, -180.0, 180.0);
		double east = clamp((centerX + widthPx / 2.0) / world * 360.0 - 180.0, -180.0, 180.0);
		double north = latitudeAt(clamp(centerY - heightPx / 2.0, 0, world), world);
		double south = latitudeAt(clamp(centerY + heightPx / 2.0, 0, world), world);
		visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	private static double latitudeAt(double y, double world) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
