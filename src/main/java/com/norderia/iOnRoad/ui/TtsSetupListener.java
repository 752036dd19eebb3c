package com.norderia.iOnRoad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.TrackingLabels;

/**
 * Walks the user through text-to-speech setup: checks engine data, offers an install when it is
 * missing, then opens accessibility settings. It is also the click listener for its own dialogs.
 */
public final class TtsSetupListener implements DialogInterface.OnClickListener {
    private Activity _parentActivity;

    public TtsSetupListener(Activity parentActivity) {
        this._parentActivity = parentActivity;
    }

    public final void checkTtsData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_parentActivity);
        // Once has_tts is stored, the data check is skipped and settings open directly.
        if (sharedPreferences.getBoolean("has_tts", false)) {
            this.openAccessibilitySettings();
            return;
        }
        // startActivityForResult throws when no activity handles the check action; the catch shows
        // a notice instead.
        try {
            final Intent intent = new Intent();
            intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
            // Request code for the TTS data check result
            this._parentActivity.startActivityForResult(intent, 12321);
        } catch (Exception e) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this._parentActivity);
            alertDialogBuilder.setMessage(AppStrings.ttsCheckUnavailableMessage);
            alertDialogBuilder.setNeutralButton(AppStrings.okButton, null);
            alertDialogBuilder.show();
        }
    }

    /**
     * A result of 1 is a passed check. Returns true only when accessibility settings were opened
     * directly; a result of 0 shows nothing.
     */
    public final boolean handleTtsResult(final int result) {
        if (result == 1) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this._parentActivity);
            if (sharedPreferences.getBoolean("has_tts", false)) {
                openAccessibilitySettings();
                return true;
            }
            else {
                // First pass only: explain the next step, then store has_tts so later passes skip
                // this dialog.
                TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.askToOpenAccessibilityLabel);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this._parentActivity);
                alertDialogBuilder.setMessage(AppStrings.openAccessibilityMessage);
                // The neutral button reaches onClick with -3, which opens accessibility settings.
                alertDialogBuilder.setNeutralButton(AppStrings.okButton, this);
                alertDialogBuilder.show();
                sharedPreferences.edit().putBoolean("has_tts", true).commit();
            }
        }
        else if (result != 0) {
            // Any result other than 0 or 1 offers to install the data.
            TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.askToInstallTtsLabel);
            final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this._parentActivity);
            alertDialogBuilder2.setMessage(AppStrings.installTtsMessage);
            alertDialogBuilder2.setPositiveButton(AppStrings.installButton, this);
            // Cancel has no listener, so onClick never sees the negative button.
            alertDialogBuilder2.setNegativeButton(AppStrings.cancelButton, null);
            alertDialogBuilder2.show();
        }
        return false;
    }

    private void openAccessibilitySettings() {
        TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.openAccessibilityLabel);
        final Intent intent = new Intent();
        intent.setAction("android.settings.ACCESSIBILITY_SETTINGS");
        this._parentActivity.startActivity(intent);
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // -3 and -1 are DialogInterface.BUTTON_NEUTRAL and BUTTON_POSITIVE; other buttons are
        // ignored.
        switch (which) {
            case -3: {
                openAccessibilitySettings();
                break;
            }
            case -1: {
                TrackingLabels.trackEvent(TrackingLabels.settingsMenuLabel, TrackingLabels.narratorLabel, TrackingLabels.installTtsLabel);
                final Intent intent = new Intent();
                intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                this._parentActivity.startActivity(intent);
                break;
            }
        }
    }
}
