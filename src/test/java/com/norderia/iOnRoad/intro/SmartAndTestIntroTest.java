/*
 * Tests the smart and test intros reached from the chooser. Each intro is walked page by page by
 * title and must return RESULT_OK, and the chooser then starts DetectorClientActivity with
 * "RunByIntro" set. The smart intro turns "use_camera" off and lets the chooser finish. The test
 * intro sets "test_mode" and keeps the chooser open, and neither touches the other's preference.
 * Flow.tap opens an intro from a chooser button, and Flow.finishInto hands the intro's result to
 * the chooser and returns the intent the chooser started.
 */
package com.norderia.iOnRoad.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.ui.DetectorClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartAndTestIntroTest {
	/**
	 * One chooser per test, opened with the "de" locale; JUnit builds a new instance for each
	 * test, so no chooser state carries over between tests.
	 */
	private final IntroductionActivity chooser = Flow.chooser("de");

	/** Opens an intro from the chooser and taps Next on each titled page; then hands its result to the chooser. */
	private void runThrough(int button, Class<? extends BaseIntroActivity> type, int... titles) {
		BaseIntroActivity intro = Flow.tap(chooser, button, type);
		// Each title is checked before Next is tapped, so a skipped or repeated page fails at that
		// page; the Next on the last page must finish the intro with RESULT_OK.
		for (int title : titles) {
			assertEquals(intro.getString(title), ((TextView) intro.findViewById(MessageCodes.titleText)).getText().toString());
			intro.findViewById(MessageCodes.nextButton).performClick();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
		// The chooser's answer to the intro's result is the intent it started, checked for the
		// main screen and the RunByIntro flag.
		Intent main = Flow.finishInto(chooser, intro);
		assertEquals(DetectorClientActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("RunByIntro", false));
	}

	@Test
	public void smartIntroStartsADriveWithoutTheCamera() {
		runThrough(MessageCodes.smartIntroButton, SmartIntroActivity.class,
				R.string.smart_step_one_title, R.string.smart_step_two_title, R.string.smart_step_three_title);
		assertFalse(Flow.prefs().getBoolean("use_camera", true));
		assertFalse(Flow.prefs().contains("test_mode"));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void testDriveSetsTestModeAndKeepsTheChooser() {
		runThrough(MessageCodes.testIntroButton, TestIntroActivity.class,
				R.string.test_step_one_title, R.string.test_step_two_title, R.string.test_step_three_title);
		assertTrue(Flow.prefs().getBoolean("test_mode", false));
		assertFalse(Flow.prefs().contains("use_camera"));
		assertFalse(chooser.isFinishing());
	}

	@Test
	public void backOnPageOneCancelsAndStoresNothing() {
		SmartIntroActivity smart = Flow.tap(chooser, MessageCodes.smartIntroButton, SmartIntroActivity.class);
		// After one Next the view named pageThree is visible. The first back hides it, and the
		// second back, now on the first page, cancels the intro.
		smart.findViewById(MessageCodes.nextButton).performClick();
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0, smart.findViewById(MessageCodes.pageThree).getVisibility() == View.VISIBLE);
			smart.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(smart).getResultCode());
		// A cancelled intro gives the chooser nothing to start, so finishInto returns null and no
		// preference is written.
		assertNull(Flow.finishInto(chooser, smart));
		assertFalse(Flow.prefs().contains("use_camera"));
	}
}
