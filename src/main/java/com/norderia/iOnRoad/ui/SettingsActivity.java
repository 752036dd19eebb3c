/*
 * Shows the preferences screen from its XML resource, routes clicks on the narrator and the two
 * reset entries, and fills the three app lists from the static app arrays when they exist. A
 * narrator click goes to TtsSetupListener, which starts the voice data check; the answer comes
 * back through onActivityResult and is passed to the same listener. Each reset entry opens a
 * confirmation dialog whose OK button carries the matching reset listener.
 */
package com.norderia.iOnRoad.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.R;

/**
 * The settings screen, opened from the main screen and the car locator menu. It also holds the
 * launcher app list that AppListLoader fills and the apps the button board opens.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Launcher app labels sorted alphabetically, and at the same index each app's
	 * "label|package|class" entry. Null until AppListLoader restores or builds them.
	 */
	public static CharSequence[] appLabels;
	/**
	 * Both arrays share one index order, so setEntries and setEntryValues can take them as a pair.
	 */
	public static CharSequence[] appEntries;

	/**
	 * "label|package|class" of the app each button board button opens unless the user chose one
	 * in the lists below: set by AppListLoader from the app labels.
	 */
	public static String navigationApp;
	/**
	 * mapsApp has no list on this screen.
	 */
	public static String mapsApp;
	public static String musicApp;
	public static String galleryApp;

	// The request code TtsSetupListener.checkTtsData starts the voice data check with.
	private static final int ttsCheckRequest = 12321;

	/**
	 * Created in onCreate; it both starts the check and handles the result, so it lives as long as
	 * the activity.
	 */
	private TtsSetupListener ttsSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ttsSetup = new TtsSetupListener(this);
		// findPreference returns null for a key that is missing from R.xml.preferences, and these
		// calls would then throw.
		findPreference("reset_alerts").setOnPreferenceClickListener(this);
		findPreference("reset_battery").setOnPreferenceClickListener(this);
		findPreference("narrator").setOnPreferenceClickListener(this);

		// The main screen opens the app stored under each key. A list cannot open without entries,
		// so the app lists stay disabled until the app list is known.
		for (String key : new String[] { "navigation_app", "music_app", "gallery_app" }) {
			ListPreference list = (ListPreference) findPreference(key);
			if (appLabels == null || appEntries == null) {
				list.setEnabled(false);
			} else {
				list.setEntries(appLabels);
				list.setEntryValues(appEntries);
			}
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (key.equals("narrator")) {
			ttsSetup.checkTtsData();
		} else {
			// The reset runs only from the dialog's OK button.
			boolean alerts = key.equals("reset_alerts");
			// The cast gives both branches of the conditional the listener type that
			// setPositiveButton expects.
			new AlertDialog.Builder(this)
					.setMessage(alerts ? R.string.pref_reset_alerts_message : R.string.pref_reset_battery_message)
					.setPositiveButton(AppStrings.okLabel, alerts ? (DialogInterface.OnClickListener) new AlertResetListener(this)
							: new BatteryResetListener(this))
					.setNegativeButton(AppStrings.cancelLabel, null)
					.show();
		}
		// true tells the framework the click was handled. The Cancel button has a null listener,
		// so it only closes the dialog.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ttsCheckRequest) {
			// Other request codes are left to the superclass, and the returned Intent is never
			// read.
			ttsSetup.handleTtsResult(resultCode);
		}
	}
}
