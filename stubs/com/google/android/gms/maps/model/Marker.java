// Stand-in for a Google Maps marker (the real SDK needs Google Play services and draws it on tiles).
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void showInfoWindow() {
		// nothing is drawn in this stand-in
	}
}
