// Stand-in for Google Maps marker options (the real SDK needs Google Play services); it keeps the values.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	BitmapDescriptor icon;
	String title;
	String snippet;
	boolean draggable;
	LatLng position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
