/*
 * Key handler for the EULA dialog that sends the Back key down the same path as the Decline
 * button: it logs a disagreed event, dismisses the dialog and finishes the intro activity.
 */
package com.norderia.iOnRoad.intro;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.norderia.iOnRoad.TrackingLabels;

/**
 * Keys on the EULA dialog, which is not cancelable: Back closes the dialog and leaves the intro
 * without agreeing, like Decline. Other keys go to the dialog.
 */
final class EulaKeyListener implements DialogInterface.OnKeyListener {

	EulaKeyListener(IntroductionActivity activity) {

		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Back sends a down and an up event; the intro is left once, on the up event.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			TrackingLabels.trackEvent(TrackingLabels.disclaimerLabel,
					TrackingLabels.disagreedLabel, "");
			dialog.dismiss();
			activity.finish();
		}
		// Returning true for both the down and the up event keeps the dialog from handling Back
		// itself.
		return true;
	}

	private final IntroductionActivity activity;
}
