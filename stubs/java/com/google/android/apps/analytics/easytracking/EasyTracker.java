/*
 * Stand-in for the Google Analytics EasyTracker, which cannot be had here. Analytics is an outside
 * service that is not rebuilt: events are only written to the log (tag "EasyTracker").
 */
package com.google.android.apps.analytics.easytracking;

import android.content.Context;
import android.util.Log;

public final class EasyTracker {
	private static final EasyTracker tracker = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Empty body, whereas the real EasyTracker reads its settings through the context.
	 */
	public void setContext(Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
