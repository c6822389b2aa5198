// Stand-in for the Google Maps visible area (the real SDK needs Google Play services).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.farRight = farRight;
	}
}
