/*
 * Tests the launcher activity iOnRoad. launch sets the SIM and network country codes on the shadow
 * telephony manager before setup, runs the launcher and returns the intent of the screen it opens.
 * On a first run the launcher stores speed and temperature units from the country. With show_intro
 * off it opens the main screen and writes no units. launch is public and static so the intro tests
 * can walk through the same launcher.
 */
package com.norderia.iOnRoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.norderia.iOnRoad.intro.IntroductionActivity;
import com.norderia.iOnRoad.ui.DetectorClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class iOnRoadTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Starts the launcher activity with these country codes and returns the screen it opens. */
	public static Intent launch(String simCountry, String networkCountry) {
		ActivityController<iOnRoad> launcher = Robolectric.buildActivity(iOnRoad.class);
		// The country codes are set before setup so that the launcher already sees them while it
		// starts.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) launcher.get().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSimCountryIso(simCountry);
		phone.setNetworkCountryIso(networkCountry);
		launcher.setup();
		// The launcher is expected to finish after handing over to the next screen.
		assertTrue(launcher.get().isFinishing());
		return shadowOf(launcher.get()).getNextStartedActivity();
	}

	private void assertUnits(int speed, int temperature) {
		assertEquals(app.getString(speed), prefs.getString("list_speed_units", null));
		assertEquals(app.getString(temperature), prefs.getString("list_temperature_scale", null));
	}

	@Test
	public void firstRunTakesTheUnitsFromTheSimElseTheNetworkAndOpensTheIntro() {
		// The SIM code "US" wins over the network code "de", so imperial speed and Fahrenheit are
		// stored.
		Intent next = launch("US", "de");
		assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
		assertUnits(R.string.settings_speed_units_imperial, R.string.settings_temperature_fahrenheit);
		// With an empty SIM code the network code "de" decides, giving metric and Celsius.
		launch("", "de");
		assertUnits(R.string.settings_speed_units_metric, R.string.settings_temperature_celsius);
		// With no country code at all the stored units stay.
		launch("", "");
		assertUnits(R.string.settings_speed_units_metric, R.string.settings_temperature_celsius);
	}

	@Test
	public void withTheIntroTurnedOffTheMainScreenOpensAndUnitsStay() {
		prefs.edit().putBoolean("show_intro", false).commit();
		// Even a lowercase "us" on both codes writes no units here, because this path skips the
		// first-run unit setup.
		Intent next = launch("us", "us");
		assertEquals(DetectorClientActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs.contains("list_speed_units"));
	}
}
