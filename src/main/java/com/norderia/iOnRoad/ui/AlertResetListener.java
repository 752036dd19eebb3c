/*
 * Resets the alert settings to fixed defaults when a dialog button is clicked. It writes the
 * yellow and red alert values, the bubble alert time and the speed limit into the settings
 * activity's shared preferences. It commits them, then reloads the matching seek-bar preference on
 * the screen for each key.
 */
package com.norderia.iOnRoad.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class AlertResetListener implements DialogInterface.OnClickListener {
    final SettingsActivity settingsActivity;

    AlertResetListener(final SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final SharedPreferences.Editor edit = this.settingsActivity.getPreferenceManager().getSharedPreferences().edit();
        edit.putFloat("yellow_alert", 2.5F);
        edit.putFloat("red_alert", 1.5F);
        edit.putFloat("bubble_alert_time", 0.7F);
        edit.putInt("speed_limit", 0);
        // The commit comes before the reload calls below, so the values are already stored when
        // each widget is reloaded.
        edit.commit();
        ((FloatSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("yellow_alert")).reload();
        ((FloatSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("red_alert")).reload();
        ((FloatSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("bubble_alert_time")).reload();
        ((IntSeekBarPreference)this.settingsActivity.getPreferenceScreen().findPreference("speed_limit")).reload();
    }
}
