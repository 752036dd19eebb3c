/*
 * Stand-in for MapView of the Google Maps add-on for Android (com.google.android.maps), which
 * cannot be had here. It keeps the map's centre; no map is drawn (the renderer is not rebuilt).
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);

	/**
	 * No MapActivity or API key check, which the real constructor enforces.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}
}
