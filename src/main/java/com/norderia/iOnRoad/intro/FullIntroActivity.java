/*
 * Drives a four-page first-run setup with a billing shop, sound tests, an auto-run toggle and a
 * low-CPU warning, on top of the shared page, speaker and speed-limit handling in
 * BaseIntroActivity. Clicks on the next button and the back key reach advanceStep and goBack,
 * which move currentStep and cross-fade between the four page views. updateStepView keeps exactly
 * one page visible for steps 1 to 4. When the last page is passed, it writes the completion
 * preferences and finishes with RESULT_OK. Backing out of page one, or declining the CPU dialog,
 * finishes with RESULT_CANCELED.
 */
package com.norderia.iOnRoad.intro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.LayoutIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.SoundPlayer;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.ViewScaler;
import com.norderia.iOnRoad.iOnRoad;
import com.norderia.iOnRoad.ui.ButtonBinder;
import com.norvetec.INorveTecDelegate;
import com.norvetec.NorveTec;
import com.norvetec.models.Product;

/**
 * Implement the mount and main service auto-launch sequence that appears on
 * first run. Also contains UI training elements.
 */
public class FullIntroActivity extends BaseIntroActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		TextWatcher, View.OnClickListener, INorveTecDelegate {

	/**
	 * The layout must be set and pageOne and pageTwo assigned before super.onCreate runs, because
	 * the base onCreate looks up views in this layout and ends by calling updateStepView, which
	 * touches pageOne and pageTwo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Remove the title bar & battery indicator.
		Window w = this.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to come before setContentView; Android rejects window features once
		// content has been added.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.fullIntroLayout);

		// The billing instance is kept only for showShop; this activity is its delegate, and each
		// purchase callback below is empty.
		billing = NorveTec.getInstance(this, this);
		billing.setTitle(this.getString(AppStrings.shopTitle));

		// Acquire view handles and bind other UI controls
		pageOne = findViewById(MessageCodes.pageOne);
		pageTwo = findViewById(MessageCodes.pageTwo);
		autoRunIcon = (ImageView) findViewById(MessageCodes.autoRunIcon);
		new ButtonBinder(this, this, MessageCodes.shopButton,
				DrawableIds.shopNormal, DrawableIds.shopPressed);
		// The sound-test bindings pass a second id; onClick compares against these hornTest,
		// warningTest, chimeTest and lane ids, not the button ids.
		new ButtonBinder(this, this, MessageCodes.hornTestButton,
				DrawableIds.buttonNormal, DrawableIds.buttonPressed,
				MessageCodes.hornTest);
		new ButtonBinder(this, this, MessageCodes.warningTestButton,
				DrawableIds.buttonNormal, DrawableIds.buttonPressed,
				MessageCodes.warningTest);
		new ButtonBinder(this, this, MessageCodes.chimeTestButton,
				DrawableIds.buttonNormal, DrawableIds.buttonPressed,
				MessageCodes.chimeTest);
		new ButtonBinder(this, this, MessageCodes.laneLeftTestButton,
				DrawableIds.buttonNormal, DrawableIds.buttonPressed,
				MessageCodes.laneLeftTest);
		new ButtonBinder(this, this, MessageCodes.laneRightTestButton,
				DrawableIds.buttonNormal, DrawableIds.buttonPressed,
				MessageCodes.laneRightTest);
		findViewById(MessageCodes.autoRunIcon).setOnClickListener(this);

		SoundPlayer.initSounds(this);
		// Deliberately last, so every view and binding above exists when the base class scales
		// views and shows step 1.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs from the base onCreate after the base scaling has been applied; everything here adds to
	 * it, so the super call must stay.
	 */
	@Override
	protected final void configureViews(ViewScaler vs) {

		super.configureViews(vs);

		// Scale all buttons & icons
		vs.scaleImageView(MessageCodes.shopButton);
		vs.scaleImageView(MessageCodes.aK);
		vs.scaleImageView(MessageCodes.at);
		vs.scaleImageView(MessageCodes.au);
		vs.scaleImageView(MessageCodes.bL);
		vs.scaleImageView(MessageCodes.bM);
		vs.scaleImageView(MessageCodes.bp);
		vs.scaleImageView(MessageCodes.hornTestButton);
		vs.scaleImageView(MessageCodes.bJ);
		vs.scaleImageView(MessageCodes.warningTestButton);
		vs.scaleImageView(MessageCodes.bn);
		vs.scaleImageView(MessageCodes.chimeTestButton);
		vs.scaleImageView(MessageCodes.aH);
		vs.scaleImageView(MessageCodes.laneLeftTestButton);
		vs.scaleImageView(MessageCodes.aE);
		vs.scaleImageView(MessageCodes.laneRightTestButton);
		vs.scaleImageView(MessageCodes.aw);
		vs.scaleImageView(MessageCodes.autoRunIcon);
		vs.scaleImageView(MessageCodes.ay);
		vs.scaleImageView(MessageCodes.speakerIcon);
		vs.scaleImageView(MessageCodes.ax);
		vs.scaleImageView(MessageCodes.ttsButton);
		vs.scaleImageView(MessageCodes.az);

		// Scale the width of the edit field.
		vs.scaleWidth(MessageCodes.speedLimitField);

		// Scale margins
		vs.scaleMargins(MessageCodes.shopButton);
		vs.scaleMargins(MessageCodes.bY);
		vs.scaleMargins(MessageCodes.di);
		vs.scaleMargins(MessageCodes.aK);
		vs.scaleMargins(MessageCodes.eh);
		vs.scaleMargins(MessageCodes.au);
		vs.scaleMargins(MessageCodes.es);
		vs.scaleMargins(MessageCodes.bM);
		vs.scaleMargins(MessageCodes.hornTest);
		vs.scaleMargins(MessageCodes.hornTestButton);
		vs.scaleMargins(MessageCodes.bW);
		vs.scaleMargins(MessageCodes.df);
		vs.scaleMargins(MessageCodes.warningTest);
		vs.scaleMargins(MessageCodes.chimeTest);
		vs.scaleMargins(MessageCodes.ca);
		vs.scaleMargins(MessageCodes.dl);
		vs.scaleMargins(MessageCodes.laneLeftTest);
		vs.scaleMargins(MessageCodes.laneRightTest);
		vs.scaleMargins(MessageCodes.cB);
		vs.scaleMargins(MessageCodes.aw);
		vs.scaleMargins(MessageCodes.cD);
		vs.scaleMargins(MessageCodes.ay);
		vs.scaleMargins(MessageCodes.cC);
		vs.scaleMargins(MessageCodes.ax);
		vs.scaleMargins(MessageCodes.cE);
		vs.scaleMargins(MessageCodes.az);
		vs.scaleMargins(MessageCodes.speedUnitsText);

		// Scale padding inside buttons
		vs.scalePadding(MessageCodes.bJ);
		vs.scalePadding(MessageCodes.bn);
		vs.scalePadding(MessageCodes.aH);
		vs.scalePadding(MessageCodes.aE);

		// Scale text sizes
		vs.scaleTextSize(MessageCodes.di);
		vs.scaleTextSize(MessageCodes.df);
		vs.scaleTextSize(MessageCodes.dl);
		vs.scaleTextSize(MessageCodes.cK);
		vs.scaleTextSize(MessageCodes.cL);
		vs.scaleTextSize(MessageCodes.dQ);
		vs.scaleTextSize(MessageCodes.dR);
		vs.scaleTextSize(MessageCodes.dv);
		vs.scaleTextSize(MessageCodes.dw);
		vs.scaleTextSize(MessageCodes.dT);
		vs.scaleTextSize(MessageCodes.dU);
		vs.scaleTextSize(MessageCodes.speedLimitField);
		vs.scaleTextSize(MessageCodes.speedUnitsText);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Update 'Auto-run service?' button status
		autoRunEnabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("auto_run_service", false);
		// The auto-run toggle reuses the speaker on/off drawables for its two states.
		autoRunIcon
				.setImageResource(autoRunEnabled ? DrawableIds.speakerOnIcon
						: DrawableIds.speakerOffIcon);

		// Assess CPU speed; warn the user if it is too slow.
		boolean showDialog = false;
		// The dialog is considered only when the spec has no "x" and is not empty: "1000" is
		// compared as 1000, while "2x1000" splits into two parts and skips the check entirely.
		String[] cpuSpecs = iOnRoad.getCpuSpec().split("x");
		if ((cpuSpecs.length == 1) && (cpuSpecs[0].length() > 0)) {
			try {
				// The value is compared against DebugLogger.minCpuFrequency. The check runs on every
				// resume, so the dialog can reappear.
				showDialog = Integer.parseInt(cpuSpecs[0]) < DebugLogger.minCpuFrequency;
			} catch (Exception e) {
				// A spec that does not parse as an integer suppresses the warning rather than
				// blocking the intro.
				showDialog = false;
			}
		}

		// This activity listens both to the buttons and to cancellation, so OK keeps the intro
		// running and Cancel or back closes it through the handlers below.
		if (showDialog) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(AppStrings.cpuWarningMessage);
			adb.setOnCancelListener(this);
			adb.setPositiveButton(AppStrings.okLabel, this);
			adb.setNegativeButton(AppStrings.cancelLabel, this);
			adb.show();
		}
	}

	/**
	 * The base class handles next, speaker and TTS clicks first; the ids tested here never match
	 * those, so at most one branch acts per click.
	 */
	@Override
	public void onClick(View v) {

		// Handle mouse clicks on the non-subclass controls.
		super.onClick(v);
		int vid = v.getId();
		if (vid == MessageCodes.shopButton) {
			FlurryAgent.logEvent(
					TrackingLabels.getMountTrackLabel);
			// Setting RESULT_OK before the shop opens makes the base onPause play the forward
			// transition instead of logging an exit before the intro ends.
			resultCode = Activity.RESULT_OK;
			billing.showShop();
		} else if (vid == MessageCodes.hornTest) {
			SoundPlayer.playHorn();
		} else if (vid == MessageCodes.warningTest) {
			SoundPlayer.playWarning();
		} else if (vid == MessageCodes.chimeTest) {
			SoundPlayer.playChime();
		} else if (vid == MessageCodes.laneLeftTest
				|| vid == MessageCodes.laneRightTest) {
			SoundPlayer.playAlarm();
		} else if (vid == MessageCodes.autoRunIcon) {
			// The flipped value is written to "auto_run_service" at once, and onResume reads it
			// back from there.
			autoRunEnabled = !autoRunEnabled;
			autoRunIcon
					.setImageResource(autoRunEnabled ? DrawableIds.speakerOnIcon
							: DrawableIds.speakerOffIcon);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("auto_run_service", autoRunEnabled).commit();
		}
	}

	@Override
	protected final void advanceStep() {

		// Post-increment: the case matches the old step while updateStepView sees the new one.
		// From step 1, currentStep becomes 2, page two is shown with its title, and pageOne fades
		// out as pageTwo slides in.
		switch (currentStep++) {
		case 1:
			updateStepView();
			crossFade(pageOne, pageTwo);
			break;
		case 2:
			updateStepView();
			crossFade(pageTwo, pageThree);
			break;
		case 3:
			updateStepView();
			crossFade(pageThree, pageFour);
			break;
		case 4:
			// This is the end of the intro sequence.

			// Clear the 'show_full_intro' preference.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Each preference is committed separately; on return, IntroductionActivity also writes
			// display_mode 1 for a successful full intro.
			prefs.edit().putBoolean("show_full_intro", false).commit();

			// Also enable the camera view.
			prefs.edit().putBoolean("use_camera", true).commit();

			// The extra may be missing, so getExtras is checked for null before it is read.
			if ((this.getIntent().getExtras() != null)
					&& (this.getIntent().getExtras()
							.getBoolean("RunByMain"))) {
				prefs.edit().putInt("display_mode", 1)
						.commit();
			}

			finishWithResult(Activity.RESULT_OK);
			break;
		// Steps past 4 fall through here, so further next clicks after finishing do nothing.
		default:
		}
	}

	@Override
	protected final void goBack() {

		// Post-decrement mirrors advanceStep: from step 3, currentStep becomes 2, page two is
		// shown and pageThree fades out.
		switch (currentStep--) {
		case 1:
			// Going back from step 1 leaves currentStep at 0, and the cancel result makes the base
			// onPause log an early exit.
			finishWithResult(Activity.RESULT_CANCELED);
			break;
		case 2:
			updateStepView();
			crossFade(pageTwo, pageOne);
			break;
		case 3:
			updateStepView();
			crossFade(pageThree, pageTwo);
			break;
		case 4:
			updateStepView();
			crossFade(pageFour, pageThree);
			break;
		default:
		}
	}

	@Override
	protected final void updateStepView() {

		// For any step outside 1 to 4, all four pages are hidden.
		pageOne.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
		pageTwo.setVisibility(currentStep == 2 ? View.VISIBLE : View.GONE);
		pageThree.setVisibility(currentStep == 3 ? View.VISIBLE : View.GONE);
		pageFour.setVisibility(currentStep == 4 ? View.VISIBLE : View.GONE);

		// Set the corresponding title text.
		int titleCode = -1;
		switch (currentStep) {
		case 1:
			titleCode = AppStrings.stepOneTitle;
			break;
		case 2:
			titleCode = AppStrings.stepTwoTitle;
			break;
		case 3:
			titleCode = AppStrings.stepThreeTitle;
			break;
		case 4:
			titleCode = AppStrings.stepFourTitle;
			break;
		// For any step outside 1 to 4, the method returns early and leaves the previous title in
		// place.
		default:
			return;
		}

		title.setText(titleCode);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Handle the User Had Weak CPU Dialog controls
		switch (which) {
		// Choosing OK only records the choice (value 1); the intro carries on at the current step.
		case DialogInterface.BUTTON_POSITIVE:
			TrackingLabels.trackEventWithValue(this.getTrackingLabel(),
					TrackingLabels.dialogLabel,
					TrackingLabels.weakCpuLabel, 1);
			break;
		// Cancel records value 0 plus an exit event, then leaves the intro with RESULT_CANCELED.
		case DialogInterface.BUTTON_NEGATIVE:
			TrackingLabels.trackEventWithValue(this.getTrackingLabel(),
					TrackingLabels.dialogLabel,
					TrackingLabels.weakCpuLabel, 0);
			FlurryAgent.logEvent(TrackingLabels.exitSinceWeakCpuLabel);
			finishWithResult(Activity.RESULT_CANCELED);
			break;
		}
	}

	/**
	 * Dismissing the dialog with back counts as declining: the intro ends with RESULT_CANCELED,
	 * but no exit event is logged.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		// Handle the User Had Weak CPU Dialog controls
		finishWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected final String getTrackingLabel() {

		return TrackingLabels.fullIntroLabel;
	}

	/**
	 * Mirrors the "auto_run_service" preference; it is reloaded on every resume.
	 */
	private boolean autoRunEnabled;
	private ImageView autoRunIcon;
	private View pageOne, pageTwo;
	private NorveTec billing;

	/**
	 * The base onActivityResult restores this step after another activity returns, so the flow
	 * resumes on page three, and a next click then goes on to page four.
	 */
	@Override
	protected final int getStepCount() {

		return 3;
	}

	@Override
	public void purchaseComplete(Product product) {
		// Do nothing. Not used in this case.
	}

	@Override
	public void purchaseCanceled() {
		// Do nothing. Not used in this case.
	}

	@Override
	public void purchaseFailed(Product product, int code, String msg) {
		// Do nothing. Not used in this case.
	}
}
