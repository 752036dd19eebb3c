/*
 * Tests the preference screen: the defaults stored on first open, the seek-bar rows that turn bar
 * progress into stored values, the reset dialogs, the text-to-speech check, the app chooser lists
 * and a listener that vetoes a change. open sets the static app lists before the activity is
 * built, so the screen is built with them; null lists mean none has been loaded yet. Rows are
 * fetched by binding a preference's view against the list view. bar reaches the SeekBar as the
 * first child of a row's seek-bar container.
 */
package com.norderia.iOnRoad.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity open(CharSequence[] labels, CharSequence[] entries) {
		SettingsActivity.appLabels = labels;
		SettingsActivity.appEntries = entries;
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	private static SharedPreferences prefs(SettingsActivity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Binds a fresh row of the preference under key and returns it. */
	private static View row(SettingsActivity activity, String key) {
		// A null convertView makes a new row on every call, so two calls for the same key give
		// separate views. The reset test passes an old row back in to see it rebound.
		return activity.findPreference(key).getView(null, activity.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static SeekBar bar(View row) {
		return (SeekBar) ((ViewGroup) row.findViewById(MessageCodes.seekBarContainer)).getChildAt(0);
	}

	@Test
	public void firstOpenStoresTheReadersDefaultsAndListsTheComparedValues() {
		SettingsActivity activity = open(null, null);
		SharedPreferences prefs = prefs(activity);

		// Each default-true key is read with a false fallback, so a key left unstored fails the
		// test.
		for (String key : ("bubble_alert ldw_alert active_sound use_speaker use_camera show_levels auto_run_app "
				+ "parking_notification summary_notification show_intro").split(" ")) {
			assertTrue(key, prefs.getBoolean(key, false));
		}
		// Here the fallback is true, so only a stored false passes.
		for (String key : ("opposite_display burst_mode auto_run_service auto_close_app share_on_facebook "
				+ "dont_send_stats verbose_log_mode").split(" ")) {
			assertFalse(key, prefs.getBoolean(key, true));
		}
		assertEquals(2.5f, prefs.getFloat("yellow_alert", 0), 0);
		assertEquals(1.5f, prefs.getFloat("red_alert", 0), 0);
		// The tolerance allows for a value derived from bar progress that differs from the literal
		// 0.7f in its last bits.
		assertEquals(0.7f, prefs.getFloat("bubble_alert_time", 0), 1e-6);
		assertEquals(0, prefs.getInt("speed_limit", -1));
		assertEquals(20, prefs.getInt("battery_level_high", 0));
		assertEquals(10, prefs.getInt("battery_level_low", 0));
		assertEquals(0, prefs.getInt("dist_change", -1));
		assertEquals("km/h", prefs.getString("list_speed_units", ""));
		assertEquals("Celsius", prefs.getString("list_temperature_scale", ""));
		assertEquals("None", prefs.getString("list_hood_visibility", ""));
		assertEquals("Ask me", prefs.getString("save_parking", ""));
		// Alert mode keeps the service's "" until the user picks a mode.
		assertFalse(prefs.contains("a"));
		// The alert-mode list stores the localized strings themselves as its values.
		assertArrayEquals(new CharSequence[] { activity.getString(R.string.settings_alert_mode_notifications),
				activity.getString(R.string.settings_alert_mode_full_screen) },
				((ListPreference) activity.findPreference("a")).getEntryValues());
		assertArrayEquals(new CharSequence[] { "km/h", "mph" },
				((ListPreference) activity.findPreference("list_speed_units")).getEntryValues());
		// Without an app list yet, the button board lists cannot open.
		assertFalse(activity.findPreference("navigation_app").isEnabled());
	}

	@Test
	public void seekBarRowsShowValueUnitsAndProgressFromTheMinimumAndSnapToTheirStep() {
		SettingsActivity activity = open(null, null);

		View yellow = row(activity, "yellow_alert");
		assertEquals("2.5", text(yellow, MessageCodes.seekBarValue));
		assertEquals("sec", text(yellow, MessageCodes.seekBarUnitsRight));
		// Tenths above the 0.5 minimum, up to 4.0.
		assertEquals(20, bar(yellow).getProgress());
		assertEquals(35, bar(yellow).getMax());
		// 0.7 above a 0.1 minimum is progress 6, not a truncated 5 that would store 0.6.
		assertEquals(6, bar(row(activity, "bubble_alert_time")).getProgress());
		assertEquals(0.7f, prefs(activity).getFloat("bubble_alert_time", 0), 1e-6);

		View battery = row(activity, "battery_level_high");
		assertEquals("20", text(battery, MessageCodes.seekBarValue));
		assertEquals("%", text(battery, MessageCodes.seekBarUnitsRight));
		// Progress counts whole percent above the minimum 5, so a value of 20 is progress 15.
		assertEquals(15, bar(battery).getProgress());
		// Battery levels step by 5: progress 18 above the minimum 5 is 23, stored as 25.
		bar(battery).setProgress(18);
		assertEquals(25, prefs(activity).getInt("battery_level_high", 0));
		assertEquals("25", text(battery, MessageCodes.seekBarValue));
		// The distance correction runs below zero: progress 0 is -50.
		bar(row(activity, "dist_change")).setProgress(0);
		assertEquals(-50, prefs(activity).getInt("dist_change", 0));
	}

	@Test
	public void resetDialogsRestoreTheDefaultsAndTheBarsShowThemAtOnce() {
		SettingsActivity activity = open(null, null);
		View yellow = row(activity, "yellow_alert");
		// Progress 30 on the yellow bar is 0.5 + 3.0 = 3.5. Progress 20 on the low-battery bar is
		// 5 + 20 = 25, already a multiple of 5.
		bar(yellow).setProgress(30);
		View low = row(activity, "battery_level_low");
		bar(low).setProgress(20);
		assertEquals(3.5f, prefs(activity).getFloat("yellow_alert", 0), 1e-6);
		assertEquals(25, prefs(activity).getInt("battery_level_low", 0));

		// Each reset preference opens a confirm dialog. Idling after the positive click drains
		// what the click posted before the next dialog is opened.
		activity.findPreference("reset_alerts").performClick(activity.getPreferenceScreen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findPreference("reset_battery").performClick(activity.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.pref_reset_battery_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2.5f, prefs(activity).getFloat("yellow_alert", 0), 0);
		assertEquals(10, prefs(activity).getInt("battery_level_low", 0));
		// The old row views are passed back as convertView, so these checks prove a reused row is
		// rebound with the reset values: "2.5", and progress 10 - 5 = 5.
		assertEquals("2.5", text(activity.findPreference("yellow_alert").getView(yellow, activity.getListView()),
				MessageCodes.seekBarValue));
		assertEquals(5, bar(activity.findPreference("battery_level_low").getView(low, activity.getListView())).getProgress());
	}

	@Test
	public void narratorChecksVoiceDataAndHandsTheResultOn() {
		SettingsActivity activity = open(null, null);

		activity.findPreference("narrator").performClick(activity.getPreferenceScreen());
		ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());

		// A passed check (1) explains the accessibility step and remembers the voice data.
		shadowOf(activity).receiveResult(check.intent, 1, null);
		assertEquals(activity.getString(R.string.open_accessibility_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(prefs(activity).getBoolean("has_tts", false));
	}

	@Test
	public void chosenButtonBoardAppIsStoredUnderTheKeyTheMainScreenOpens() {
		SettingsActivity activity = open(new CharSequence[] { "Maps App", "Navigation App" },
				new CharSequence[] { "Maps App|com.example.maps|com.example.maps.Main", "Navigation App|com.example.navigation|com.example.navigation.Main" });
		ListPreference navigation = (ListPreference) activity.findPreference("navigation_app");
		// The list's entries are exactly the static labels set by open.
		assertArrayEquals(SettingsActivity.appLabels, navigation.getEntries());

		navigation.performClick(activity.getPreferenceScreen());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is "Navigation App", and the preference stores its whole entry string, not just
		// the label.
		shadowOf(list).clickOnItem(1);
		// The list posts its dismiss to a window Robolectric leaves unattached: close it as that post would.
		list.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Navigation App|com.example.navigation|com.example.navigation.Main", prefs(activity).getString("navigation_app", ""));
	}

	@Test
	public void rejectedChangeMovesTheBarBackAndStoresNothing() {
		SettingsActivity activity = open(null, null);
		Preference red = activity.findPreference("red_alert");
		// A listener that returns false vetoes every change to this preference.
		red.setOnPreferenceChangeListener((preference, value) -> false);
		SeekBar seek = bar(row(activity, "red_alert"));

		seek.setProgress(20);

		// Progress 20 would be 0.5 + 2.0 = 2.5. After the veto the bar is back at 10, that is 1.5
		// - 0.5 = 1.0 in tenths, and the stored 1.5 is unchanged.
		assertEquals(10, seek.getProgress());
		assertEquals(1.5f, prefs(activity).getFloat("red_alert", 0), 0);
	}
}
