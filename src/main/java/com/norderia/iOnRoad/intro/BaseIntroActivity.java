package com.norderia.iOnRoad.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AnimationIds;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.ViewScaler;
import com.norderia.iOnRoad.ui.ButtonBinder;
import com.norderia.iOnRoad.ui.TtsSetupListener;

/**
 * Unified base for the app's introduction screens. Maintains common 'pages' of
 * UI and page-turning logic.
 */
public abstract class BaseIntroActivity extends TrackedActivity implements
		TextWatcher, View.OnClickListener {

	/**
	 * Subclasses must call setContentView before calling this, because every findViewById below
	 * reads the current layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageThree = findViewById(MessageCodes.pageThree);
		pageFour = findViewById(MessageCodes.pageFour);
		speakerIcon = (ImageView) findViewById(MessageCodes.speakerIcon);
		title = (TextView) findViewById(MessageCodes.titleText);
		slideInAnimation = AnimationUtils.loadAnimation(this,
				AnimationIds.slideInRes);
		slideOutAnimation = AnimationUtils.loadAnimation(this,
				AnimationIds.fadeRes);

		// Bind other UI controls
		new ButtonBinder(this, this, MessageCodes.nextButton,
				DrawableIds.nextNormal, DrawableIds.nextPressed);
		findViewById(MessageCodes.speakerIcon).setOnClickListener(this);
		new ButtonBinder(this, this, MessageCodes.ttsButton,
				DrawableIds.ttsNormal, DrawableIds.ttsPressed);
		speedLimitField = (EditText) findViewById(MessageCodes.speedLimitField);
		speedLimitField.addTextChangedListener(this);

		// The TTS helper handles the voice data check started from the TTS button and its result
		// in onActivityResult.
		speechHelper = new TtsSetupListener(this);

		// Scale the views, then show the first step
		configureViews(new ViewScaler(this));
		// The first step is shown only after configureViews, so page one appears with scaled
		// views. Steps count from 1.
		currentStep = 1;
		updateStepView();
	}

	/**
	 * Apply position, scaling, and padding values to the targeted views. Called
	 * as one of the last steps in {@link #onCreate}.
	 * 
	 * @param vs
	 *            ViewScaler instance to apply scaling values.
	 */
	protected void configureViews(ViewScaler vs) {

		// Scale the next arrow
		vs.scaleImageView(MessageCodes.nextButton);

		// Scale the title line
		vs.scaleMargins(MessageCodes.av);
		vs.scaleMargins(MessageCodes.titleText);
		vs.scaleTextSize(MessageCodes.titleText);
	}

	/**
	 * @return Label under which this screen's events are tracked.
	 */
	protected abstract String getTrackingLabel();

	@Override
	public void onStart() {

		super.onStart();

		// Start the FlurryAnalytics service
		FlurryAgent.onStartSession(this,
				getString(AppStrings.flurryApiKey));
		// The label comes from the subclass, so start and stop events are tracked per intro
		// screen.
		TrackingLabels.trackEvent(this.getTrackingLabel(),
				TrackingLabels.startedLabel, "");
	}

	@Override
	public void onStop() {

		// The stop event is tracked before the Flurry session ends.
		TrackingLabels.trackEvent(this.getTrackingLabel(),
				TrackingLabels.stoppedLabel, "");

		// Stop the FlurryAnalytics service
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Set initial states for voice and speed limit settings.

		useSpeaker = prefs.getBoolean("use_speaker", true);
		speakerIcon
				.setImageResource(useSpeaker ? DrawableIds.speakerOnIcon
						: DrawableIds.speakerOffIcon);

		// A stored 0, or a missing value, shows as an empty field. afterTextChanged stores an
		// empty field as 0, so the two stay consistent.
		int speedLimit = prefs.getInt("speed_limit", 0);
		speedLimitField.setText(speedLimit > 0 ? Integer.toString(speedLimit)
				: "");

		// A missing units preference counts as metric, because the default passed in equals the
		// value it is compared with.
		boolean metric = prefs
				.getString("list_speed_units",
						getString(AppStrings.speedUnitsIntl))
				.equals(getString(AppStrings.speedUnitsIntl));
		((TextView) findViewById(MessageCodes.speedUnitsText))
				.setText(metric ? AppStrings.metricLabel
						: AppStrings.imperialLabel);
	}

	@Override
	protected void onPause() {

		// This runs on every pause. Any resultCode other than RESULT_OK, including the initial 0
		// (RESULT_CANCELED), gets the back transition and logs the early-exit event.
		if (resultCode == Activity.RESULT_OK) {
			overridePendingTransition(AnimationIds.enterForwardRes,
					AnimationIds.exitForwardRes);
		} else {
			overridePendingTransition(AnimationIds.enterBackRes, AnimationIds.exitBackRes);
			FlurryAgent.logEvent(TrackingLabels.exitBeforeIntroEndLabel);
		}

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue = true;

		// Back is consumed (returns true) and handed to the subclass's step logic instead of
		// closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	@Override
	public void onClick(View v) {

		// Handle mouse clicks on the non-subclass controls.

		int vid = v.getId();
		if (vid == MessageCodes.nextButton) {
			TrackingLabels.trackEventWithValue(this.getTrackingLabel(),
					TrackingLabels.buttonLabel, TrackingLabels.nextLabel,
					currentStep);
			this.advanceStep();
		} else if (vid == MessageCodes.speakerIcon) {
			// The toggle is committed at once, so the preference always matches the icon.
			useSpeaker = !useSpeaker;
			speakerIcon
					.setImageResource(useSpeaker ? DrawableIds.speakerOnIcon
							: DrawableIds.speakerOffIcon);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("use_speaker", useSpeaker).commit();
		} else if (vid == MessageCodes.ttsButton) {
			speechHelper.checkTtsData();
		}
	}

	/**
	 * Returning from another activity (such as the voice data check): restore
	 * the step view and pass the result code on to the speech helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The step is reset to getStepCount() whatever the request code, then the pages are
		// redrawn.
		currentStep = this.getStepCount();
		updateStepView();

		speechHelper.handleTtsResult(resultCode);
	}

	/**
	 * @return Step to show again after returning from another activity.
	 */
	protected abstract int getStepCount();

	/**
	 * Move an internal counter up one step whenever this is called, and update
	 * the UI accordingly.
	 */
	protected abstract void advanceStep();

	/**
	 * Move an internal counter back one step whenever this is called, and
	 * update the UI accordingly.
	 */
	protected abstract void goBack();

	/**
	 * Set the title and UI elements for the current step.
	 */
	protected abstract void updateStepView();

	/**
	 * Plays the designated transition animation style.
	 * 
	 * @param hideView
	 *            Page view to hide.
	 * @param showView
	 *            Page view to show.
	 */
	protected final void crossFade(View hideView, View showView) {

		// Both animations are shared instances. Page visibility itself is set by updateStepView,
		// not here.
		hideView.startAnimation(slideOutAnimation);
		showView.startAnimation(slideInAnimation);
	}

	/**
	 * Helper method to set intent result (success or fail) and finish the
	 * activity.
	 * 
	 * @param result
	 *            If Activity.RESULT_OK, return result code for successful
	 *            intro. Otherwise, return fail code.
	 */
	protected final void finishWithResult(int result) {

		// The code is stored before finish() so that onPause picks the matching transition and
		// exit logging.
		resultCode = result;
		setResult(resultCode);
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {

		// Update the speed limit setting whenever the field is edited.

		int speedLimit = 0;
		// Empty, non-numeric or out-of-int-range text stores 0. For example "" gives 0 and "65"
		// gives 65. "-5" is stored as -5 but shows as empty on the next resume.
		try {
			speedLimit = Integer.parseInt(s.toString());
		} catch (Exception e) {
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("speed_limit", speedLimit).commit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Do nothing. Not used in this case.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing. Not used in this case.
	}

	private EditText speedLimitField;
	protected View pageThree, pageFour;
	protected int resultCode;
	protected int currentStep;
	protected TextView title;
	private boolean useSpeaker;
	private Animation slideInAnimation, slideOutAnimation;
	private ImageView speakerIcon;
	private TtsSetupListener speechHelper;
}
