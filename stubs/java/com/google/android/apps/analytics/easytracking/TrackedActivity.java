/*
 * Stand-in for the Google Analytics EasyTracking activity base class, which cannot be had here.
 * It points the tracker at the activity; analytics itself is not rebuilt.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike the real class, it tracks nothing in onStart or onStop.
 */
public class TrackedActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyTracker.getTracker().setContext(this);
	}
}
