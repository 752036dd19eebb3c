/*
 * Stand-in for MyLocationOverlay of the Google Maps add-on for Android (com.google.android.maps),
 * which cannot be had here. It takes its fix from LocationManager (the last known location of the
 * enabled providers, then their updates); it draws nothing on the map.
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private Location fix;

	/** The map is kept by the real overlay to draw on; the stand-in draws nothing. */
	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Returns false when no provider is enabled. */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && (fix == null || last.getTime() > fix.getTime())) {
				fix = last;
			}
			// Registers every enabled provider, where the real overlay listens only to GPS and
			// network.
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		runFirstFixTasks();
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Null until there is a fix. */
	public GeoPoint getMyLocation() {
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/** Runs the task at once when there is a fix (and returns true), else on the first fix. */
	public boolean runOnFirstFix(Runnable task) {
		firstFixTasks.add(task);
		runFirstFixTasks();
		return fix != null;
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
		runFirstFixTasks();
	}

	private void runFirstFixTasks() {
		if (fix != null) {
			for (Runnable task : firstFixTasks) {
				task.run();
			}
			firstFixTasks.clear();
		}
	}
}
