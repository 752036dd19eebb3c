/*
 * Runs the entry screen of the intro: a splash, a one-time EULA dialog, and four buttons that open
 * the test, smart or full intro, or the shop. onResume chooses whether the splash stays up, posts
 * MSG_SPLASH_DONE to the handler either at once or after splashDelayMs, or goes straight to
 * routeToNextScreen. Agreeing to the EULA stores "eula_agreed" and hides the splash. A successful
 * child intro comes back through onActivityResult, which launches DetectorClientActivity.
 * pendingTracking holds the exit event that onPause sends to Flurry; each user action replaces it.
 */
package com.norderia.iOnRoad.intro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AnimationIds;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.LayoutIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.RawIds;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.ui.ButtonBinder;
import com.norderia.iOnRoad.ui.DetectorClientActivity;
import com.norvetec.INorveTecDelegate;
import com.norvetec.NorveTec;
import com.norvetec.models.Product;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Implement the first-run 'EULA' and intro chooser screens.
 */
public class IntroductionActivity extends TrackedActivity implements
		View.OnClickListener, INorveTecDelegate {

	/**
	 * Called after the EULA is accepted and on resumes that skip both the splash and the EULA.
	 */
	final void routeToNextScreen() {

		// Unless the mode ends with "p": finish when there is no class to
		// launch, otherwise launch it while the "a" preference is unset.
		if (!DetectorService.getModeSuffix(this).endsWith("p")) {
			// A null DebugLogger.logTag means there is no class to open, so this screen simply
			// closes.
			if (DebugLogger.logTag == null) {
				finish();
			} else {
				// Once "a" holds any non-empty value, nothing is launched and the intro stays on
				// screen.
				if (PreferenceManager
						.getDefaultSharedPreferences(this)
						.getString("a", "").equals("")) {
					Intent doIt = new Intent(Intent.ACTION_VIEW);
					doIt.setClassName(this, DebugLogger.logTag);
					startActivity(doIt);
				}
			}
		}
	}

	/**
	 * Store the EULA agreement, fade out the splash and move on.
	 */
	void acceptEula() {

		// Clearing the flag lets showEula build the dialog again if it is called later.
		eulaDialogShown = false;
		// Replaces the before-EULA exit label set in onResume, so leaving now is logged as an exit
		// after the EULA.
		pendingTracking = TrackingLabels.exitAfterEulaLabel;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("eula_agreed", true).commit();
		// The splash is marked GONE right away, so the next onResume treats it as not visible and
		// skips the splash delay.
		View splash = findViewById(MessageCodes.splashView);
		splash.startAnimation(fadeAnimation);
		splash.setVisibility(View.GONE);
		routeToNextScreen();
	}

	/**
	 * Show the EULA text in a dialog, unless it is already showing.
	 */
	void showEula() {

		// Guards against stacking a second dialog when MSG_SPLASH_DONE is handled more than once.
		if (!eulaDialogShown) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(RawIds.eula)));
			StringBuilder eulaText = new StringBuilder();
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					eulaText.append(line);
					// Each line gets the platform line separator, so the dialog keeps the
					// resource's line breaks.
					eulaText.append(System.getProperty("line.separator"));
				}
			} catch (IOException e) {
				// A read failure shows no dialog and leaves the flag false, so a later call tries
				// again.
				return;
			}
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getText(AppStrings.eulaTitle));
			adb.setMessage(eulaText);
			// Not cancelable, so the user can only accept or decline; key presses go to
			// EulaKeyListener.
			adb.setCancelable(false);
			adb.setPositiveButton(getText(AppStrings.acceptLabel),
					new EulaAcceptListener(this));
			adb.setNegativeButton(getText(AppStrings.declineLabel),
					new EulaDeclineListener(this));
			adb.setOnKeyListener(new EulaKeyListener(this));
			adb.show();
			// Set only after show succeeds, which means a failed read above never blocks a retry.
			eulaDialogShown = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.setContext(this);

		// Remove the title bar & battery indicator.
		Window w = this.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This must come before setContentView, as with FullIntroActivity.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.introLayout);

		// This activity is the billing delegate, and all three purchase callbacks below are empty.
		billing = NorveTec.getInstance(this, this);
		billing.setTitle(this.getString(AppStrings.shopTitle));

		// Bind other UI controls
		new ButtonBinder(this, this, MessageCodes.testIntroButton,
				DrawableIds.testNormal, DrawableIds.testPressed);
		new ButtonBinder(this, this, MessageCodes.getMountButton,
				DrawableIds.purchaseNormal, DrawableIds.purchasePressed);
		new ButtonBinder(this, this, MessageCodes.smartIntroButton,
				DrawableIds.smartNormal, DrawableIds.smartPressed);
		new ButtonBinder(this, this, MessageCodes.fullIntroButton,
				DrawableIds.fullNormal, DrawableIds.fullPressed);

		// Cache the fade animation used when the splash is hidden.
		fadeAnimation = AnimationUtils.loadAnimation(this, AnimationIds.fadeRes);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Start the FlurryAnalytics service
		FlurryAgent.onStartSession(this,
				getString(
						AppStrings.flurryApiKey));
		TrackingLabels.trackEvent(TrackingLabels.introLabel,
				TrackingLabels.startedLabel, "");
	}

	@Override
	public void onStop() {

		TrackingLabels.trackEvent(TrackingLabels.introLabel,
				TrackingLabels.stoppedLabel, "");

		// Stop the FlurryAnalytics service
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();
		FlurryAgent.logEvent(TrackingLabels.mainIntroLabel);

		// First start means the EULA hasn't been agreed to yet.
		boolean firstIntro = !PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("eula_agreed", false);
		boolean showSplash = true;
		// Arriving with RunByMain set to true skips the splash delay.
		if (this.getIntent().getExtras() != null) {
			showSplash = !this.getIntent().getExtras()
					.getBoolean("RunByMain");
		}
		// Button events are grouped under the first-intro label until the EULA has been agreed to.
		flowLabel = firstIntro ? TrackingLabels.firstIntroLabel
				: TrackingLabels.introLabel;
		pendingTracking = firstIntro ? TrackingLabels.exitBeforeEulaLabel
				: null;

		View splash = findViewById(MessageCodes.splashView);
		// The splash is skipped if the launch asked for that, if it is already hidden (for example
		// after acceptEula), or if the user is returning from the shop.
		if (!showSplash || (splash.getVisibility() != View.VISIBLE)
				|| shopOpened) {

			// If the splash isn't shown, hide it and go straight on to the
			// EULA dialog or the next screen.
			splash.setVisibility(View.GONE);
			// The EULA still has to be shown, so MSG_SPLASH_DONE is posted immediately with arg1
			// set to 1 instead of after the delay.
			if (firstIntro) {
				handler.sendMessage(handler.obtainMessage(
						MessageCodes.MSG_SPLASH_DONE, 1, 0));
			} else {
				routeToNextScreen();
			}
		} else {
			// arg1 tells the handler whether this is a first run: 1 before the EULA is agreed, 0
			// after.
			handler.sendMessageDelayed(handler.obtainMessage(
					MessageCodes.MSG_SPLASH_DONE, firstIntro ? 1 : 0, 0), splashDelayMs);
		}

		// The shop flag serves only one resume, so later resumes show the splash again.
		shopOpened = false;
	}

	@Override
	protected void onPause() {

		super.onPause();
		// A delayed splash message must not fire while paused; onResume posts a new one.
		handler.removeMessages(MessageCodes.MSG_SPLASH_DONE);
		// Null after a normal resume with the EULA already agreed, so leaving then logs nothing.
		if (pendingTracking != null) {
			FlurryAgent.logEvent(pendingTracking);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue = true;

		// The back key is always consumed: the screen closes with the backward transition, and
		// later key handling never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back leaves the intro.
			finish();
			overridePendingTransition(AnimationIds.enterBackRes, AnimationIds.exitBackRes);
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	@Override
	public void onClick(View v) {

		// Handle the buttons only if DebugLogger.logTag is unset or the "a"
		// preference is already set.
		if ((DebugLogger.logTag == null)
				|| !PreferenceManager.getDefaultSharedPreferences(this)
						.getString("a", "").equals("")) {
			// Handle mouse clicks on the non-subclass controls.

			int vid = v.getId();
			if (vid == MessageCodes.testIntroButton) {
				TrackingLabels.trackEvent(flowLabel,
						TrackingLabels.buttonLabel, TrackingLabels.testLabel);
				// Each button overwrites pendingTracking, so onPause logs the path chosen instead
				// of an exit.
				pendingTracking = TrackingLabels.testDriveLabel;
				Intent doIt = new Intent(Intent.ACTION_VIEW);
				doIt.setClassName(this, TestIntroActivity.class.getName());
				startActivityForResult(doIt, testIntroRequest);
				overridePendingTransition(AnimationIds.enterForwardRes, AnimationIds.exitForwardRes);
			} else if (vid == MessageCodes.getMountButton) {
				TrackingLabels.trackEvent(flowLabel,
						TrackingLabels.buttonLabel, TrackingLabels.getMountLabel);
				pendingTracking = TrackingLabels.getMountTrackLabel;
				// Makes the next onResume skip the splash and go straight to the EULA or
				// routeToNextScreen.
				shopOpened = true;
				billing.showShop();
			} else if (vid == MessageCodes.smartIntroButton) {
				TrackingLabels.trackEvent(flowLabel,
						TrackingLabels.buttonLabel,
						TrackingLabels.smartDrivingLabel);
				pendingTracking = TrackingLabels.drivingAssistantLabel;
				Intent doIt = new Intent(Intent.ACTION_VIEW);
				doIt.setClassName(this,
						SmartIntroActivity.class.getName());
				startActivityForResult(doIt, smartIntroRequest);
				overridePendingTransition(AnimationIds.enterForwardRes, AnimationIds.exitForwardRes);
			} else if (vid == MessageCodes.fullIntroButton) {
				TrackingLabels.trackEvent(flowLabel,
						TrackingLabels.buttonLabel,
						TrackingLabels.augmentedDrivingLabel);
				pendingTracking = TrackingLabels.augmentedModeLabel;
				Intent doIt = new Intent(Intent.ACTION_VIEW);
				doIt.setClassName(this, FullIntroActivity.class.getName());
				// RunByMain is passed on, defaulting to false, so the full intro can decide
				// whether to set display_mode itself.
				doIt.putExtra("RunByMain", getIntent().getBooleanExtra("RunByMain", false));
				startActivityForResult(doIt, fullIntroRequest);
				overridePendingTransition(AnimationIds.enterForwardRes, AnimationIds.exitForwardRes);
			}
		}
	}

	/**
	 * The RunByIntro extra lets DetectorClientActivity tell it was opened from the intro.
	 */
	private void launchDetector() {

		Intent doIt = new Intent(Intent.ACTION_VIEW);
		doIt.setClassName(IntroductionActivity.this,
				DetectorClientActivity.class.getName());
		doIt.putExtra("RunByIntro", true);
		startActivity(doIt);
		overridePendingTransition(AnimationIds.enterForwardRes, AnimationIds.exitForwardRes);
	}

	/**
	 * Results other than RESULT_OK, such as a cancelled or backed-out intro, leave this screen as
	 * it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// When an intro sequence succeeds, launch the detector. The full intro
		// also sets display_mode; all but the test intro finish this screen.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			// A successful test intro launches the detector but does not finish this screen, so
			// back returns here.
			case testIntroRequest:
				launchDetector();
				return;
			case fullIntroRequest:
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("display_mode", 1).commit();
				break;
			case smartIntroRequest:
				break;
			default:
				// Unknown request codes are ignored, so the detector is never launched for them.
				return;
			}

			launchDetector();
			finish();
		}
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

	/**
	 * Set when the shop opens and cleared at the end of each onResume.
	 */
	private boolean shopOpened;
	/**
	 * Flurry event name logged in onPause; null means nothing is logged.
	 */
	String pendingTracking;
	private String flowLabel;
	Animation fadeAnimation;
	private NorveTec billing;
	/**
	 * Delay in milliseconds before MSG_SPLASH_DONE when the splash stays visible.
	 */
	private final int splashDelayMs = 2000;
	/**
	 * The three request codes are distinct, so onActivityResult can tell which intro returned.
	 */
	private final int fullIntroRequest = 1;
	private final int smartIntroRequest = 2;
	private final int testIntroRequest = 3;
	/**
	 * Created when the activity is constructed, so messages are delivered on the looper of the
	 * thread that constructs it.
	 */
	Handler handler = new Handler(new MessageCallback(this));
	/**
	 * True while the EULA dialog is up; acceptEula clears it.
	 */
	boolean eulaDialogShown;

}
