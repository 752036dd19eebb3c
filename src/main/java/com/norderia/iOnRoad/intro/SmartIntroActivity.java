/*
 * Three-step intro activity with one page per step (pageOne, pageThree, pageFour) and a title from
 * stepTitles. advanceStep and goBack move currentStep by one and cross-fade between the matching
 * pages, and updateStepView shows only the page for the current step. Going forward past step 3
 * stores the choice and finishes with RESULT_OK. Going back from step 1 finishes with
 * RESULT_CANCELED.
 */
package com.norderia.iOnRoad.intro;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.ViewScaler;

/**
 * Implement the smart driving intro: driving assistance without the camera.
 * Its own first and last pages frame the shared settings page.
 */
public class SmartIntroActivity extends BaseIntroActivity {

	/** The layout, its first page and the step titles: the test drive intro gives its own. */
	int layoutId = R.layout.smart_intro_layout;
	int pageOneId = R.id.smart_page_one;
	/**
	 * Index i holds the title for step i + 1.
	 */
	int[] stepTitles = { R.string.smart_step_one_title, R.string.smart_step_two_title, R.string.smart_step_three_title };

	/**
	 * Window features and the layout are set before super.onCreate, which looks up views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Remove the title bar & battery indicator.
		Window w = this.getWindow();
		// The flag and requestFeature must come before setContentView, because a window feature
		// can no longer be requested once content is set.
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		// super.onCreate calls updateStepView, which uses pageOne.
		pageOne = findViewById(pageOneId);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Base scaling (next arrow, title) runs first, then the settings page.
	 */
	@Override
	protected final void configureViews(ViewScaler vs) {

		super.configureViews(vs);

		// Scale the icons, buttons and the edit field
		vs.scaleImageView(MessageCodes.ay);
		vs.scaleImageView(MessageCodes.speakerIcon);
		vs.scaleImageView(MessageCodes.ax);
		vs.scaleImageView(MessageCodes.ttsButton);
		vs.scaleImageView(MessageCodes.az);
		vs.scaleWidth(MessageCodes.speedLimitField);

		// Scale margins
		vs.scaleMargins(MessageCodes.cD);
		vs.scaleMargins(MessageCodes.cC);
		vs.scaleMargins(MessageCodes.cE);
		vs.scaleMargins(MessageCodes.speedUnitsText);

		// Scale text sizes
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
	protected final void advanceStep() {

		// Post-increment, as in the full intro: step 3 becomes 4 and ends the intro.
		switch (currentStep++) {
		// The switch sees the old step while currentStep already holds the new one, so
		// updateStepView shows the new page: from step 1, currentStep becomes 2 and pageThree
		// appears as pageOne fades out.
		case 1:
			updateStepView();
			crossFade(pageOne, pageThree);
			break;
		case 2:
			updateStepView();
			crossFade(pageThree, pageFour);
			break;
		case 3:
			// Only this last step writes the preference, so leaving the intro by Back never stores
			// a choice.
			storeChoice();
			finishWithResult(Activity.RESULT_OK);
			break;
		default:
		}
	}

	@Override
	protected final void goBack() {

		// Going back from step 1 cancels the intro.
		switch (currentStep--) {
		// Post-decrement mirrors advanceStep: from step 2 currentStep becomes 1 before
		// updateStepView, so pageOne shows as pageThree fades; from step 1 it becomes 0 as the
		// activity finishes.
		case 1:
			finishWithResult(Activity.RESULT_CANCELED);
			break;
		case 2:
			updateStepView();
			crossFade(pageThree, pageOne);
			break;
		case 3:
			updateStepView();
			crossFade(pageFour, pageThree);
			break;
		default:
		}
	}

	@Override
	protected final void updateStepView() {

		// At step 0 or 4, the values currentStep reaches when the intro is left, all three pages
		// are GONE.
		pageOne.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
		pageThree.setVisibility(currentStep == 2 ? View.VISIBLE : View.GONE);
		pageFour.setVisibility(currentStep == 3 ? View.VISIBLE : View.GONE);

		// Set the corresponding title text.
		if (currentStep >= 1 && currentStep <= stepTitles.length) {
			// The range check keeps the index valid at step 0 or 4, where the title simply stays
			// as it was.
			title.setText(stepTitles[currentStep - 1]);
		}
	}

	/**
	 * Drives start without the camera (the service reports crash guard off).
	 */
	void storeChoice() {

		// commit writes synchronously, so the preference is stored before advanceStep finishes the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("use_camera", false).commit();
	}

	@Override
	protected String getTrackingLabel() {

		return TrackingLabels.smartIntroLabel;
	}

	@Override
	protected final int getStepCount() {

		// Returning from the voice data check reopens the settings page, where the TTS button
		// lives.
		return 2;
	}

	/**
	 * Found in onCreate from pageOneId; pageThree and pageFour come from the base class.
	 */
	private View pageOne;
}
