/*
 * Opens RateActivity twice on the same default preferences. The first launch opens rate_uri,
 * finishes and sets app_rated. The second launch, with that flag stored, opens like_uri and sets
 * app_liked. The order matters, because the second activity's choice depends on the flag the first
 * one stored.
 */
package com.norderia.iOnRoad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
	@Test
	public void opensTheRatePageFirstAndTheLikePageAfter() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		RateActivity first = Robolectric.buildActivity(RateActivity.class).setup().get();
		assertEquals(app.getString(R.string.rate_uri), shadowOf(first).getNextStartedActivity().getData().toString());
		// The activity finishes right after starting the link and is never left on screen.
		assertTrue(first.isFinishing());
		assertTrue(prefs.getBoolean("app_rated", false));

		RateActivity second = Robolectric.buildActivity(RateActivity.class).setup().get();
		assertEquals(app.getString(R.string.like_uri), shadowOf(second).getNextStartedActivity().getData().toString());
		assertTrue(prefs.getBoolean("app_liked", false));
	}
}
