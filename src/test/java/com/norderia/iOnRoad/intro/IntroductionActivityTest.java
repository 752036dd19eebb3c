/*
 * Robolectric tests of the introduction screen. A first launch waits out the splash, then shows
 * the EULA dialog, and the answer is stored in the "eula_agreed" preference. Later launches skip
 * the dialog and only hide the splash. The main looper is advanced by hand in 1500 ms and 500 ms
 * steps, so the 2 s splash delay is checked from both sides. Each chooser button is checked by the
 * activity it starts.
 */
package com.norderia.iOnRoad.intro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.iOnRoadTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
	/**
	 * The activity under test, set by eulaAfterSplash or directly in a test so assertions can read
	 * its views and finishing state.
	 */
	private IntroductionActivity intro;

	/** First run: the EULA shows only once the splash has had its 2 s. */
	private AlertDialog eulaAfterSplash() {
		intro = Flow.open(iOnRoadTest.launch("de", ""), IntroductionActivity.class);
		// At 1.5 s of the 2 s splash no dialog may be up yet: either none has been created or the
		// latest one is not showing.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		AlertDialog early = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(early == null || !early.isShowing());
		// The remaining 500 ms brings the total to exactly 2 s, when the EULA must be showing.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		return eula;
	}

	@Test
	public void firstRunShowsTheEulaAndAcceptOpensTheChooser() throws IOException {
		AlertDialog eula = eulaAfterSplash();
		// The dialog message must equal the raw eula resource decoded as UTF-8; both sides are
		// trimmed so leading or trailing whitespace doesn't break the match.
		String text = new String(intro.getResources().openRawResource(R.raw.eula).readAllBytes(), UTF_8);
		assertEquals(text.trim(), shadowOf(eula).getMessage().toString().trim());
		// The splash stays visible behind the dialog until the user agrees.
		assertEquals(View.VISIBLE, intro.findViewById(MessageCodes.splashView).getVisibility());

		// Accepting stores the agreement, hides the splash and keeps the activity open, so the
		// chooser becomes usable.
		Flow.click(eula, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Flow.prefs().getBoolean("eula_agreed", false));
		assertEquals(View.GONE, intro.findViewById(MessageCodes.splashView).getVisibility());
		assertFalse(intro.isFinishing());
	}

	@Test
	public void declineAndBackLeaveWithoutAgreeing() {
		// Declining finishes the activity.
		Flow.click(eulaAfterSplash(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(intro.isFinishing());

		// A second fresh launch checks the back key separately; it sends both the down and the up
		// event, and like declining it must finish without storing agreement.
		AlertDialog eula = eulaAfterSplash();
		eula.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		eula.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(eula.isShowing());
		assertTrue(intro.isFinishing());
		assertFalse(Flow.prefs().getBoolean("eula_agreed", false));
	}

	@Test
	public void laterRunsHideTheSplashAfterTwoSecondsThenTheButtonsOpenTheIntrosAndTheShop() throws InterruptedException {
		// With the agreement already stored, no EULA dialog may appear at all, so the latest
		// dialog must stay null.
		Flow.prefs().edit().putBoolean("eula_agreed", true).commit();
		intro = Flow.open(iOnRoadTest.launch("de", ""), IntroductionActivity.class);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, intro.findViewById(MessageCodes.splashView).getVisibility());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, intro.findViewById(MessageCodes.splashView).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The two arrays are index-aligned: button i must start activity i. getNextStartedActivity
		// consumes each started intent, so every click is checked on its own.
		int[] buttons = { MessageCodes.testIntroButton, MessageCodes.smartIntroButton, MessageCodes.fullIntroButton };
		Class<?>[] intros = { TestIntroActivity.class, SmartIntroActivity.class, FullIntroActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			intro.findViewById(buttons[i]).performClick();
			assertEquals(intros[i].getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		}
		// The mount button leads to the shop instead of an intro, which Flow.assertShopOpened
		// checks.
		intro.findViewById(MessageCodes.getMountButton).performClick();
		Flow.assertShopOpened(intro);
	}
}
