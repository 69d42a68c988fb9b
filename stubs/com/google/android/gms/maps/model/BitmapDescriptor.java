// Stand-in for Google Maps' BitmapDescriptor: a marker image, kept as a resource id or a Bitmap (which may be null).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	@Override
	public String toString() {
		return "BitmapDescriptor{resourceId=" + resourceId + ", bitmap=" + bitmap + "}";
	}
}
