/*
 * Leads the user through text-to-speech setup with dialogs and system intents. checkTtsData either
 * opens accessibility settings or starts the engine's data check. The parent activity receives
 * that check's result under request code 12321, and handleTtsResult turns the result into a dialog
 * or an action. One instance is the click listener for both of those dialogs: the neutral button
 * opens accessibility settings and the positive button starts the data install. The has_tts
 * preference records that a check has passed and skips later checks.
 */
package com.norderia.iOnRoad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.TrackingLabels;

public final class TtsSetupListener implements DialogInterface.OnClickListener {
    private Activity _parentActivity;

    public TtsSetupListener(Activity parentActivity) {
        this._parentActivity = parentActivity;
    }

    /**
     * Once has_tts is true, this goes straight to accessibility settings with no new check.
     */
    public final void checkTtsData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_parentActivity);
        if (sharedPreferences.getBoolean("has_tts", false)) {
            this.openAccessibilitySettings();
            return;
        }
        try {
            final Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Request code for the TTS data check result
            this._parentActivity.startActivityForResult(intent, 12321);
        } catch (Exception e) {
            // Reached when starting the check activity throws, for example when no activity
            // handles the intent. The user then sees a message with a plain OK button and nothing
            // else happens.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this._parentActivity);
            alertDialogBuilder.setMessage(AppStrings.ttsCheckUnavailableMessage);
            alertDialogBuilder.setNeutralButton(AppStrings.okLabel, null);
            alertDialogBuilder.show();
        }
    }

    /**
     * Returns true only when accessibility settings were opened directly after a passed check; a
     * failed check shows nothing.
     */
    public final boolean handleTtsResult(final int result) {
        if (result == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this._parentActivity);
            // The first passed check shows an explanation dialog and sets has_tts. Each later
            // passed check opens settings directly and returns true.
            if (sharedPreferences.getBoolean("has_tts", false)) {
                openAccessibilitySettings();
                return true;
            }
            else {
                TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.askToOpenAccessibilityLabel);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this._parentActivity);
                alertDialogBuilder.setMessage(AppStrings.openAccessibilityMessage);
                // The neutral button reaches onClick, which opens accessibility settings.
                alertDialogBuilder.setNeutralButton(AppStrings.okLabel, this);
                alertDialogBuilder.show();
                // The flag is written only on this first-pass path, which is what switches both
                // this method and checkTtsData to the direct route next time.
                sharedPreferences.edit().putBoolean("has_tts", true).commit();
            }
        }
        else if (result != TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
            // Any result other than a pass or a fail offers to install the data.
            TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.askToInstallTtsLabel);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this._parentActivity);
            alertDialogBuilder.setMessage(AppStrings.installTtsMessage);
            alertDialogBuilder.setPositiveButton(AppStrings.installButton, this);
            alertDialogBuilder.setNegativeButton(AppStrings.cancelLabel, null);
            alertDialogBuilder.show();
        }
        return false;
    }

    /**
     * Reached from checkTtsData, from a later passed check, and from the neutral button of the
     * explanation dialog. Each route logs the same tracking event before starting the settings
     * activity.
     */
    private void openAccessibilitySettings() {
        TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.openAccessibilityLabel);
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        this._parentActivity.startActivity(intent);
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Other buttons are ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL: {
                openAccessibilitySettings();
                break;
            }
            // Only the install dialog sets a positive button with this listener, so this case
            // follows a check result that was neither a pass nor a fail.
            case DialogInterface.BUTTON_POSITIVE: {
                TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.installTtsLabel);
                final Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                this._parentActivity.startActivity(intent);
                break;
            }
        }
    }
}
