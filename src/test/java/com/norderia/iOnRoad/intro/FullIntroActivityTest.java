/*
 * Tests FullIntroActivity, a four-page intro reached from the intro chooser through Flow. PAGES
 * and TITLES list the page views and their titles in page order, indexed by step minus one. The
 * tests cover paging back and forward, the preferences written on finishing, the chooser starting
 * the main screen from the intro's result, the shop and sound buttons, the toggle and speed-limit
 * settings, and the voice-data check with its follow-up dialogs.
 */
package com.norderia.iOnRoad.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.RawIds;
import com.norderia.iOnRoad.SoundPlayer;
import com.norderia.iOnRoad.ui.DetectorClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullIntroActivityTest {
	/**
	 * Both arrays follow page order; assertPage reads entry step - 1 for steps 1 to 4.
	 */
	private static final int[] PAGES = { MessageCodes.pageOne, MessageCodes.pageTwo, MessageCodes.pageThree, MessageCodes.pageFour };
	private static final int[] TITLES = { R.string.step_one_title, R.string.step_two_title, R.string.step_three_title, R.string.step_four_title };
	private IntroductionActivity chooser;
	private FullIntroActivity full;

	/**
	 * Next is pressed pagesOn times; with four pages, a pagesOn of 4 presses next on the last page
	 * and finishes the intro.
	 */
	private void open(String simCountry, int pagesOn) {
		chooser = Flow.chooser(simCountry);
		full = Flow.tap(chooser, MessageCodes.fullIntroButton, FullIntroActivity.class);
		for (int i = 0; i < pagesOn; i++) {
			full.findViewById(MessageCodes.nextButton).performClick();
		}
	}

	private void assertPage(int step) {
		for (int i = 0; i < PAGES.length; i++) {
			// Exactly one page is visible, the one for this step; the others are GONE.
			assertEquals(i == step - 1 ? View.VISIBLE : View.GONE, full.findViewById(PAGES[i]).getVisibility());
		}
		assertEquals(full.getString(TITLES[step - 1]), ((TextView) full.findViewById(MessageCodes.titleText)).getText().toString());
	}

	@Test
	public void backTurnsThePagesBackAndOnPageOneCancels() {
		open("de", 3);
		// Three presses of next leave the intro on page 4; each back press turns one page back,
		// and back on page 1 cancels the intro.
		for (int step = 4; step >= 1; step--) {
			assertPage(step);
			full.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());
		// A canceled intro gives the chooser nothing to start and leaves show_full_intro
		// unwritten.
		assertNull(Flow.finishInto(chooser, full));
		assertFalse(Flow.prefs().contains("show_full_intro"));
	}

	@Test
	public void finishingStoresTheCameraSettingsAndOpensTheMainScreen() {
		// The fourth next ends the intro with RESULT_OK, stores show_full_intro as false and
		// use_camera as true, but does not yet write display_mode.
		open("de", 4);
		assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
		assertFalse(Flow.prefs().getBoolean("show_full_intro", true));
		assertTrue(Flow.prefs().getBoolean("use_camera", false));
		assertFalse(Flow.prefs().contains("display_mode"));

		// Only when the chooser receives the OK result does it store display_mode 1, start the
		// main screen with RunByIntro and finish.
		Intent main = Flow.finishInto(chooser, full);
		assertEquals(DetectorClientActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("RunByIntro", false));
		assertTrue(chooser.isFinishing());
		assertEquals(1, Flow.prefs().getInt("display_mode", 0));
	}

	@Test
	public void openedFromTheMainScreenTheIntroSetsTheDisplayModeItself() {
		Flow.prefs().edit().putBoolean("eula_agreed", true).commit();
		Intent fromMain = new Intent(Intent.ACTION_VIEW).setClassName("com.norderia.iOnRoad", IntroductionActivity.class.getName());
		// Opened with RunByMain, the chooser hides its splash and the intro has no chooser result
		// to wait for, so it stores display_mode 1 itself.
		chooser = Flow.open(fromMain.putExtra("RunByMain", true), IntroductionActivity.class);
		assertEquals(View.GONE, chooser.findViewById(MessageCodes.splashView).getVisibility());
		full = Flow.tap(chooser, MessageCodes.fullIntroButton, FullIntroActivity.class);
		for (int i = 0; i < 4; i++) {
			full.findViewById(MessageCodes.nextButton).performClick();
		}
		assertEquals(1, Flow.prefs().getInt("display_mode", 0));
	}

	@Test
	public void theShopButtonOpensTheShopAndEachSoundButtonPlaysItsOwnSound() throws InterruptedException {
		open("de", 0);
		full.findViewById(MessageCodes.shopButton).performClick();
		Flow.assertShopOpened(full);
		full.findViewById(MessageCodes.nextButton).performClick();
		// The two arrays are matched by index; both lane buttons play alarmSound, so for them the
		// alarm counts as their own sound.
		int[] buttons = { MessageCodes.hornTestButton, MessageCodes.warningTestButton, MessageCodes.chimeTestButton, MessageCodes.laneLeftTestButton, MessageCodes.laneRightTestButton };
		int[] sounds = { RawIds.hornSound, RawIds.warningSound, RawIds.chimeSound, RawIds.alarmSound, RawIds.alarmSound };
		// The private static soundPool of SoundPlayer is read by reflection. Clearing its record
		// before each click makes the check see only that click's sound.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool"));
		for (int i = 0; i < buttons.length; i++) {
			pool.clearPlayed();
			full.findViewById(buttons[i]).performClick();
			for (int sound : sounds) {
				assertEquals(sound == sounds[i], pool.wasResourcePlayed(sound));
			}
		}
	}

	@Test
	public void togglesAndSpeedLimitStoreTheirSettingsAndUnitsFollowTheSim() {
		// A "us" SIM gives imperial units, and two presses of next reach the page with these
		// toggles.
		open("us", 2);
		ImageView speaker = full.findViewById(MessageCodes.speakerIcon), autoRun = full.findViewById(MessageCodes.autoRunIcon);
		// Each click flips its setting: use_speaker goes to false and auto_run_service to true,
		// and each icon shows the matching on or off speaker image.
		speaker.performClick();
		autoRun.performClick();
		assertFalse(Flow.prefs().getBoolean("use_speaker", true));
		assertTrue(Flow.prefs().getBoolean("auto_run_service", false));
		assertEquals(R.drawable.speaker_off_icon, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.speaker_on_icon, shadowOf(autoRun.getDrawable()).getCreatedFromResId());

		((EditText) full.findViewById(MessageCodes.speedLimitField)).setText("65");
		assertEquals(65, Flow.prefs().getInt("speed_limit", 0));
		assertEquals(full.getString(R.string.imperial_label), ((TextView) full.findViewById(MessageCodes.speedUnitsText)).getText().toString());
	}

	@Test
	public void theVoiceButtonChecksVoiceDataThenOffersInstallAndAccessibility() {
		open("de", 2);
		// The voice button starts the voice-data check; the page is then moved on, to show that
		// the result brings the intro back to this page.
		full.findViewById(MessageCodes.ttsButton).performClick();
		Intent check = shadowOf(full).getNextStartedActivity();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
		full.findViewById(MessageCodes.nextButton).performClick();
		shadowOf(full).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		// Back from the check, the page with the voice button shows again.
		assertPage(3);
		// Missing voice data raises a dialog whose positive button starts the voice-data install.
		Flow.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(full).getNextStartedActivity().getAction());

		full.findViewById(MessageCodes.ttsButton).performClick();
		// When the check passes, the dialog's neutral button opens the accessibility settings
		// instead.
		shadowOf(full).receiveResult(shadowOf(full).getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		Flow.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(full).getNextStartedActivity().getAction());
	}
}
