/*
 * Stand-in for the Flurry analytics library's background entry points (used by the service).
 * Analytics is not rebuilt: calls are only written to the log (tag "Flurry").
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class e {
	private e() {
	}

	/** Logs an event. */
	public static void a(String event) {
		FlurryAgent.logEvent(event);
	}

	/** Sets the user id. */
	public static void b(String userId) {
		Log.i("Flurry", "user " + userId);
	}

	/** Starts a background session. */
	public static void a(Context context, String apiKey) {
		FlurryAgent.onStartSession(context, apiKey);
	}

	/** Ends a background session. */
	public static void a(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
