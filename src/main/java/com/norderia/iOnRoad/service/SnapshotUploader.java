/*
 * Lazily created singleton that sends one snapshot per upload call. It builds the query from the
 * user id and the segment fields, runs the POST on a new thread through StatsClient.request, and
 * writes the reply text back into segment.name.
 */
package com.norderia.iOnRoad.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.stats.RouteSegment;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Shares a snapshot through the stats server (POST /snapshot: the JPEG as the body, where and how
 * fast as the query). The server answers with the shared snapshot's name.
 */
public final class SnapshotUploader {
	private static SnapshotUploader instance;

	private final Context context;

	private SnapshotUploader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SnapshotUploader getInstance(Context context) {
		if (instance == null) {
			instance = new SnapshotUploader(context);
		}

		return instance;
	}

	/**
	 * Reads the segment as DetectorService fills it: startLongitude holds the latitude,
	 * startLatitude the longitude, accuracy the speed, altitude the bearing, segmentIndex the
	 * altitude, speed the GPS accuracy and bearing the tilt. The upload runs on its own thread,
	 * as the caller is the camera's, and the caller waits for its answer, which names the
	 * segment. Returns whether the server took the snapshot.
	 */
	public boolean upload(final byte[] jpeg, final RouteSegment segment, boolean active) {
		try {
			// Locale.US keeps a dot as the decimal point in the %f values, whatever the device
			// locale.
			final String query = String.format(Locale.US, "/snapshot?user=%s&lat=%f&lon=%f&speed=%f&bearing=%f&alt=%d&acc=%f&tilt=%f&active=%d",
					URLEncoder.encode(DetectorService.getUserId(context, PreferenceManager.getDefaultSharedPreferences(context)), "UTF-8"),
					segment.startLongitude, segment.startLatitude, segment.accuracy, segment.altitude, segment.segmentIndex, segment.speed, segment.bearing, active ? 1 : 0);
			final byte[][] answer = new byte[1][];
			Thread thread = new Thread() {
				public void run() {
					answer[0] = StatsClient.request("POST", query, "image/jpeg", jpeg);
				}
			};

			thread.start();
			// join blocks the calling thread until the request has returned.
			thread.join();

			if (answer[0] == null) {
				return false;
			}

			// Decoded with the platform default charset; a null answer or any exception returns
			// false and leaves segment.name unchanged.
			segment.name = new String(answer[0]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
