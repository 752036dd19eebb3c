/*
 * Stand-in for the Google Analytics tracker singleton that the service and the install receiver
 * use. Analytics is not rebuilt: each call is only written to the log (tag "EasyTracker").
 */
package com.google.android.apps.analytics.easytracking;

import android.content.Context;
import android.util.Log;

public final class a {
	private static final a instance = new a();

	private a() {
	}

	public static a a() {
		return instance;
	}

	/** Starts tracking for a context. */
	public void a(Context context) {
		Log.i("EasyTracker", "context " + context.getClass().getSimpleName());
	}

	/** Hands over the drive's tracker. */
	public void a(Object driveTracker) {
		Log.i("EasyTracker", "drive tracker " + driveTracker);
	}

	/** Records a campaign referrer. */
	public void a(String referrer) {
		Log.i("EasyTracker", "referrer " + referrer);
	}

	public void c() {
		Log.i("EasyTracker", "stop");
	}

	public void d() {
		Log.i("EasyTracker", "dispatch");
	}

	public void e() {
		Log.i("EasyTracker", "start");
	}

	public void f() {
		Log.i("EasyTracker", "end");
	}
}
