/*
 * Static helpers shared by the car locator tests: fixed parking records, a tiny JPEG, view text
 * readers, a main-looper drain and a search through the tracker log.
 */
package com.norderia.iOnRoad.carlocator;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Test data and views of the car locator tests. */
final class Parking {
	/**
	 * The time is fixed so that a record never depends on the clock; the snapshot is not part of
	 * the record and is passed to saveToStorage.
	 */
	static ParkingRecord record(double latitude, double longitude, String name) {
		ParkingRecord record = new ParkingRecord();
		record.latitude = latitude;
		record.longitude = longitude;
		record.timeMillis = 1700000000000L;
		record.name = name;
		return record;
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8×8 blank bitmap is compressed as a JPEG at quality 90; tests check the decoded width
		// of 8.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Runs what the dialogs posted (their dismiss listeners). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An event matches only when followed by "/", so "CarLocator/LoadParkingData/NoSnapshot" does
	 * not match a line for "NoSnapshotAndLocation".
	 */
	static boolean tracked(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.startsWith(event + "/")) {
				return true;
			}
		}
		return false;
	}
}
