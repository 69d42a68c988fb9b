// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker images from a drawable resource id or a Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** Keeps the resource id; the drawable is not decoded. */
	public static BitmapDescriptor fromResource(int resourceId) {
		// Works without Maps initialization, unlike Google Maps, which throws before then.
		return new BitmapDescriptor(resourceId, null);
	}

	/** Accepts null (no image). */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(0, image);
	}
}
