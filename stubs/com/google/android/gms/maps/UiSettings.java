// Stand-in for the Google Maps UI switches (the real SDK needs Google Play services); it only keeps them.
package com.google.android.gms.maps;

public final class UiSettings {

	public boolean compassEnabled;
	public boolean zoomControlsEnabled;

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
