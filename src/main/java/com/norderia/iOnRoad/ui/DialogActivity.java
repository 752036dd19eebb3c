/*
 * A title-less host for the shared DialogService dialog, configured through static fields set
 * before launch. On each resume it asks the service to show message with the enabled buttons and
 * passes itself as both the click and the cancel listener. Any click or cancel finishes it, and
 * with no service instance it finishes at once.
 */
package com.norderia.iOnRoad.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.service.DialogService;

/**
 * An activity that displays the dialog service's dialog and finishes once the dialog is clicked
 * or cancelled.
 */
public class DialogActivity extends TrackedActivity implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {
	/**
	 * Static and read in onResume, so values set for one launch stay in place for later launches
	 * until they are changed.
	 */
	public static boolean positiveEnabled = false;
	public static boolean negativeEnabled = false;
	public static boolean neutralEnabled = false;
	public static String message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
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

		DialogService service = DialogService.getInstance();
		// With no service there is nothing to show, so the activity closes right away.
		if (service == null)
			finish();
		else
			service.showDialog(this, this, message, true, positiveEnabled, negativeEnabled,
					neutralEnabled);
	}

	/**
	 * Every button closes the activity, whatever which is.
	 */
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
