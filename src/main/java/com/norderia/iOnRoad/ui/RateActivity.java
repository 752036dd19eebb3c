/*
 * Opens a store page and closes at once. The first launch opens the rating URI and records
 * app_rated; once that flag is set, later launches open the like URI and record app_liked. Each
 * launch logs a tracking event for the path taken, and Flurry sessions bracket start and stop.
 */
package com.norderia.iOnRoad.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.TrackingLabels;

public class RateActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Once app_rated is true, every later launch takes the like path; app_liked is only
		// written here, never read.
		boolean alreadyRated = prefs.getBoolean("app_rated", false);

		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(alreadyRated
				? AppStrings.likeUri : AppStrings.rateUri))));

		// commit writes synchronously, so the flag is stored before finish.
		prefs.edit().putBoolean(alreadyRated ? "app_liked" : "app_rated", true).commit();

		TrackingLabels.trackEvent(TrackingLabels.notificationLabel,
				alreadyRated ? TrackingLabels.likedLabel : TrackingLabels.ratedLabel, "");

		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(AppStrings.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
