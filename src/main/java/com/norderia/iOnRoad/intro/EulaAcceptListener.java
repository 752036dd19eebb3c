/*
 * Click handler for the EULA dialog's Accept button: it logs an agreed event under the disclaimer
 * label, then hands control back to the intro activity through acceptEula.
 */
package com.norderia.iOnRoad.intro;

import android.content.DialogInterface;

import com.norderia.iOnRoad.TrackingLabels;

/**
 * The EULA dialog's Accept button: stores the agreement and moves on.
 */
final class EulaAcceptListener implements DialogInterface.OnClickListener {

	EulaAcceptListener(IntroductionActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		TrackingLabels.trackEvent(TrackingLabels.disclaimerLabel,
				TrackingLabels.agreedLabel, "");
		activity.acceptEula();
	}

	private final IntroductionActivity activity;
}
