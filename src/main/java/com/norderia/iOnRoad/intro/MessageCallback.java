/*
 * Handler callback that reacts only to the splash-done message and uses its arg1 flag to choose
 * between showing the EULA dialog and fading out the splash so the intro can go on.
 */
package com.norderia.iOnRoad.intro;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norderia.iOnRoad.MessageCodes;

/**
 * Handles the splash message of {@link IntroductionActivity}: on the first run (arg1 = 1) the
 * EULA dialog shows over the splash, otherwise the splash fades out and the intro moves on.
 */
final class MessageCallback implements Handler.Callback {

	MessageCallback(IntroductionActivity activity) {

		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what != MessageCodes.MSG_SPLASH_DONE) {
			// Returning false leaves every other message to the Handler's own handling.
			return false;
		}
		if (msg.arg1 == 1) {
			// The splash stays until the EULA is accepted.
			activity.showEula();
		} else {
			View splash = activity.findViewById(MessageCodes.splashView);
			splash.startAnimation(activity.fadeAnimation);
			splash.setVisibility(View.GONE);
			activity.routeToNextScreen();
		}
		return true;
	}

	private final IntroductionActivity activity;
}
