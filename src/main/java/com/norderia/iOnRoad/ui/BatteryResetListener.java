/*
 * Resets the battery thresholds when a dialog button is clicked. It stores 20 for the high level
 * and 10 for the low level in the settings activity's preferences, commits them, and reloads both
 * seek-bar preferences.
 */
package com.norderia.iOnRoad.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class BatteryResetListener implements DialogInterface.OnClickListener {
    final SettingsActivity settingsActivity;

    BatteryResetListener(final SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final SharedPreferences.Editor edit = this.settingsActivity.getPreferenceManager().getSharedPreferences().edit();
        edit.putInt("battery_level_high", 20);
        edit.putInt("battery_level_low", 10);
        // The commit comes before the reloads, so the widgets are refreshed after the new values
        // are stored.
        edit.commit();
        ((IntSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("battery_level_high")).reload();
        ((IntSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("battery_level_low")).reload();
    }
}
