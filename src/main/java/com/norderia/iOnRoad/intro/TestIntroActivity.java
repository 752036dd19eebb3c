/*
 * Subclass that keeps the smart intro's step logic and swaps only its data: the constructor
 * replaces layout, first page and titles, and storeChoice sets test_mode instead of use_camera.
 */
package com.norderia.iOnRoad.intro;

import android.preference.PreferenceManager;

import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;

/**
 * Implement the test drive intro: one run that works without driving, in the
 * service's test mode. It runs like the smart driving intro, with its own pages,
 * titles and tracking label.
 */
public class TestIntroActivity extends SmartIntroActivity {

	public TestIntroActivity() {

		// Superclass field initializers run before this constructor body, and onCreate runs later,
		// so setContentView and findViewById use these values.
		layoutId = R.layout.test_intro_layout;
		pageOneId = R.id.test_page_one;
		stepTitles = new int[] { R.string.test_step_one_title, R.string.test_step_two_title, R.string.test_step_three_title };
	}

	/**
	 * The next run is a test; the service clears test_mode after it.
	 */
	@Override
	void storeChoice() {

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("test_mode", true).commit();
	}

	@Override
	protected final String getTrackingLabel() {

		return TrackingLabels.testIntroLabel;
	}
}
