// Stand-in for the Google Maps screen projection (the real SDK needs Google Play services):
// a plain linear mapping, the camera target at the view's centre, 256 * 2^zoom pixels per 360 degrees.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final LatLng target;
	private final double pixelsPerDegree;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		target = camera.target;
		pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng point) {
		return new Point(
				(int) Math.round(width / 2.0 + (point.longitude - target.longitude) * pixelsPerDegree),
				(int) Math.round(height / 2.0 - (point.latitude - target.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
				target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0)));
	}
}
