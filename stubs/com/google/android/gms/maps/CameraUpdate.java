// Stand-in for Google Maps' CameraUpdate: a camera move, either to a whole CameraPosition or to a zoom level at the current target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	private final CameraPosition position;
	private final float zoom;

	CameraUpdate(CameraPosition position, float zoom) {
		this.position = position;
		this.zoom = zoom;
	}

	/** The camera after this update is applied to current. */
	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition.Builder().target(current.target).zoom(zoom).build();
	}
}
