/*
 * Shows one full-screen alert picture, chosen by the static alertType, and closes itself half a
 * second after the latest update. onCreate sizes the four images, publishes the activity through
 * the static instance and arms a 500 ms timeout on its handler. onResume, or any caller holding
 * instance, runs updateAlertViews, which shows only the matching image and restarts that timeout.
 * When the timeout message arrives, the handler clears instance and finishes the activity; Flurry
 * sessions bracket each start and stop.
 */
package com.norderia.iOnRoad.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.LayoutIds;
import com.norderia.iOnRoad.MessageCodes;

/**
 * A full screen activity that displays the alert image for the current crash or lane departure
 * alert and closes itself shortly afterwards.
 */
public class AlertActivity extends TrackedActivity {
	/**
	 * Assigned in onCreate once the views exist; cleared when the alert closes, so the next alert
	 * starts a new activity.
	 */
	public static AlertActivity instance = null;

	/**
	 * Read on every updateAlertViews call, so set it before starting or updating the activity;
	 * null or any other value hides all four images.
	 */
	public static AlertKind alertType;

	private ImageView redCrashView;
	private ImageView yellowCrashView;
	private ImageView ldwRightView;
	private ImageView ldwLeftView;

	private AlertHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.alertActivity);

		// Find view components
		redCrashView = (ImageView) findViewById(MessageCodes.redCrashImage);
		// Width is four thirds of the screen height, so each image covers at least a 4:3 area: a
		// height of 480 gives a minimum width of 640.
		redCrashView.setMinimumWidth(DebugLogger.screenHeight * 4 / 3);
		redCrashView.setMinimumHeight(DebugLogger.screenHeight);

		yellowCrashView = (ImageView) findViewById(MessageCodes.yellowCrashImage);
		yellowCrashView.setMinimumWidth(DebugLogger.screenHeight * 4 / 3);
		yellowCrashView.setMinimumHeight(DebugLogger.screenHeight);

		ldwRightView = (ImageView) findViewById(MessageCodes.ldwRightImage);
		ldwRightView.setMinimumWidth(DebugLogger.screenHeight * 4 / 3);
		ldwRightView.setMinimumHeight(DebugLogger.screenHeight);

		ldwLeftView = (ImageView) findViewById(MessageCodes.ldwLeftImage);
		ldwLeftView.setMinimumWidth(DebugLogger.screenHeight * 4 / 3);
		ldwLeftView.setMinimumHeight(DebugLogger.screenHeight);

		// Published only after all four views are found, so a caller of updateAlertViews through
		// instance never meets unset views.
		instance = this;
		handler = new AlertHandler();
		// updateAlertViews, run from onResume, replaces this message, so the close comes 500 ms
		// after the latest update.
		handler.sendMessageDelayed(Message.obtain(handler, MessageCodes.alertTimeout), 500);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(AppStrings.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateAlertViews();
	}

	public final void updateAlertViews() {
		// Set visibility accordingly;
		redCrashView.setVisibility(alertType == AlertKind.RedCrashAlert ? View.VISIBLE : View.GONE);
		yellowCrashView.setVisibility(alertType == AlertKind.YellowCrashAlert ? View.VISIBLE
				: View.GONE);
		ldwRightView.setVisibility(alertType == AlertKind.LDWRightAlert ? View.VISIBLE : View.GONE);
		ldwLeftView.setVisibility(alertType == AlertKind.LDWLeftAlert ? View.VISIBLE : View.GONE);

		// Removing the pending timeout first leaves exactly one close message queued, so repeated
		// alerts extend the display instead of closing it early.
		handler.removeMessages(MessageCodes.alertTimeout);
		handler.sendMessageDelayed(Message.obtain(handler, MessageCodes.alertTimeout), 500);
	}

	/**
	 * Created on the thread that runs onCreate, so handleMessage runs there too and may call
	 * finish directly.
	 */
	private class AlertHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MessageCodes.alertTimeout:
					removeMessages(MessageCodes.alertTimeout);
					// Cleared before finish, so other code stops sending updates to an activity
					// that is closing.
					instance = null;
					finish();
					break;
			}
		}
	};

}
