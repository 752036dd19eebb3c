/*
 * Click handler for the EULA dialog's Decline button: it logs a disagreed event under the
 * disclaimer label and finishes the intro activity, so acceptEula is never reached on this path.
 */
package com.norderia.iOnRoad.intro;

import android.content.DialogInterface;

import com.norderia.iOnRoad.TrackingLabels;

/**
 * The EULA dialog's Decline button: leaves the intro without storing the agreement, so the EULA
 * shows again on the next start.
 */
final class EulaDeclineListener implements DialogInterface.OnClickListener {

	EulaDeclineListener(IntroductionActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		TrackingLabels.trackEvent(TrackingLabels.disclaimerLabel,
				TrackingLabels.disagreedLabel, "");
		activity.finish();
	}

	private final IntroductionActivity activity;
}
