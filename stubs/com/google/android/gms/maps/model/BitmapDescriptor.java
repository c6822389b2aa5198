// Stand-in for a Google Maps marker image (the real SDK needs Google Play services); it keeps the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
