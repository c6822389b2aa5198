// Stand-in for the Google Maps map object: the real one needs Google Play services and draws tiles.
// It keeps the markers, camera and listeners; touches are delivered by calling the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	public OnMapClickListener onMapClickListener;
	public OnMapLongClickListener onMapLongClickListener;
	public OnMarkerDragListener onMarkerDragListener;
	public boolean myLocationEnabled;
	public int mapType;
	private final UiSettings uiSettings = new UiSettings();
	View view;

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		// The camera jumps to the target at once here, unlike the real SDK, which animates it, so
		// getCameraPosition returns the target immediately.
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		// Before the fragment creates its view, the size here is 0 by 0.
		return new Projection(cameraPosition, view == null ? 0 : view.getWidth(),
				view == null ? 0 : view.getHeight());
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}
}
