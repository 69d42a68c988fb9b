// Stand-in for Google Maps' UiSettings: the map's built-in zoom-controls switch.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		// Only stored here; no zoom controls are ever drawn.
		zoomControlsEnabled = enabled;
	}
}
