/*
 * Takes AlertActivity through one alert and then a replacement alert on the paused main looper. It
 * checks that only the current alert kind's image is visible and that the activity closes 500 ms
 * after the latest alert. The kind is passed through the static alertType field before the
 * activity is built or updated. The static instance reference shows whether an alert screen is
 * still open.
 */
package com.norderia.iOnRoad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.norderia.iOnRoad.MessageCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
	/**
	 * Advances the paused main looper's clock by ms and runs every delayed message due within that
	 * span. The activity's close timer runs on this clock, not on real time.
	 */
	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsTheKindsImageFollowsUpdatesAndClosesAfterTheLast() {
		// As the service does with no screen attached: the kind first, then the activity.
		AlertActivity.alertType = AlertKind.LDWLeftAlert;
		AlertActivity activity = Robolectric.buildActivity(AlertActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(MessageCodes.ldwLeftImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(MessageCodes.ldwRightImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(MessageCodes.redCrashImage).getVisibility());

		// A new alert 400 ms later updates the open activity and restarts its 500 ms.
		wait(400);
		AlertActivity.alertType = AlertKind.RedCrashAlert;
		AlertActivity.instance.updateAlertViews();
		assertEquals(View.VISIBLE, activity.findViewById(MessageCodes.redCrashImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(MessageCodes.ldwLeftImage).getVisibility());
		// This is 800 ms after the first alert, so the first alert's 500 ms has already passed.
		// The activity staying open proves that the update restarted the timer.
		wait(400);
		assertFalse(activity.isFinishing());
		// This is now 550 ms after the update, just past its 500 ms.
		wait(150);
		assertTrue(activity.isFinishing());
		// The next alert starts a new activity.
		assertNull(AlertActivity.instance);
	}
}
