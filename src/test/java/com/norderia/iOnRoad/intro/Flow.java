/*
 * Helpers that walk from the launcher to the intro screens. chooser marks the EULA as agreed,
 * launches with a SIM country, opens IntroductionActivity from the launcher's intent and lets two
 * seconds of main-looper time pass for the splash. open, tap and finishInto pass control from
 * screen to screen by checking and building each started intent and returning results. click and
 * assertShopOpened handle dialogs whose work is posted to the main looper.
 */
package com.norderia.iOnRoad.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.iOnRoadTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Walks from the launcher activity to the intro screens, as a user does. */
final class Flow {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The intro chooser of a returning user, once the splash is gone; the phone's SIM is from this country. */
	static IntroductionActivity chooser(String simCountry) {
		// With the EULA marked as agreed before the launch, the chooser opens for a returning
		// user.
		prefs().edit().putBoolean("eula_agreed", true).commit();
		IntroductionActivity chooser = open(iOnRoadTest.launch(simCountry, ""), IntroductionActivity.class);
		// Two seconds of main-looper time are let pass so that the splash's delayed work runs
		// before the chooser is returned.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return chooser;
	}

	/**
	 * Checks the intent's target class first, then builds and sets up that activity with the
	 * intent so its extras reach it.
	 */
	static <T extends Activity> T open(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps a view and opens the screen it starts. */
	static <T extends Activity> T tap(Activity from, int viewId, Class<T> type) {
		from.findViewById(viewId).performClick();
		return open(shadowOf(from).getNextStartedActivity(), type);
	}

	/** Hands a finished intro's result to the chooser; returns what the chooser starts, or null. */
	static Intent finishInto(IntroductionActivity chooser, Activity intro) {
		assertTrue(intro.isFinishing());
		// The intro's own starting intent stands for the request, with its result code and no
		// data, as the chooser would receive it.
		shadowOf(chooser).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), null);
		return shadowOf(chooser).getNextStartedActivity();
	}

	/** Taps a dialog button; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The shop shows its screen, or its loading dialog while no products are loaded. No shop server
	 * runs here, so the failed load closes the dialog from its thread; waiting for that keeps the
	 * close out of later tests.
	 */
	static void assertShopOpened(Activity from) throws InterruptedException {
		Intent shop = shadowOf(from).getNextStartedActivity();
		if (shop != null) {
			// The class name is only checked against the shop's views package prefix.
			assertTrue(shop.getComponent().getClassName().startsWith("com.norvetec.views."));
		} else {
			ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// The wait is bounded at 240 rounds of 50 ms, about 12 seconds, and each round drains
			// the main looper so the dismiss posted from the loading thread can run.
			for (int i = 0; i < 240 && loading.isShowing(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertFalse(loading.isShowing());
		}
	}
}
