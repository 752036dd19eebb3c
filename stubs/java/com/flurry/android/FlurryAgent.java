/*
 * Stand-in for the Flurry analytics library, which cannot be had here. Analytics is an outside
 * service that is not rebuilt: sessions and events are only written to the log (tag "Flurry").
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void a() {
		Log.i("Flurry", "init");
	}

	/**
	 * The context is ignored here, while the real agent needs it for the session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "start session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "end session");
	}

	public static void logEvent(String event) {
		Log.i("Flurry", "event " + event);
	}
}
