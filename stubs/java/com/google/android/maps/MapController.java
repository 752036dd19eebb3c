/*
 * Stand-in for MapController of the Google Maps add-on for Android (com.google.android.maps),
 * which cannot be had here: it moves the centre of its MapView stand-in.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}
}
