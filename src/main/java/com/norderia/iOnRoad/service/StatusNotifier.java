/*
 * Wraps NotificationManager with one fixed id per notification kind, so posting again under an id
 * replaces the earlier notification of that kind. Every notification goes through post on the
 * single channel created in the constructor. A tap opens an activity through an intent built by
 * activity, or opens a share chooser. The state notification follows start, setState and stop
 * through the started flag.
 */
package com.norderia.iOnRoad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.carlocator.CarLocatorActivity;
import com.norderia.iOnRoad.ui.DetectorClientActivity;
import com.norderia.iOnRoad.ui.RateActivity;

/**
 * Posts the service's notifications: the drive state while the service runs, the prompt to open
 * the main screen, the saved parking spot, the safety points and the rate/like/share prompt.
 */
public final class StatusNotifier {
	static final int STATE_ID = 1;
	static final int PROMPT_ID = 2;
	static final int PARKING_ID = 3;
	static final int POINTS_ID = 4;
	static final int RATING_ID = 5;
	private static final String CHANNEL = "drive";

	private final Context context;
	private final NotificationManager manager;
	/**
	 * Stays Idle until the first setState, so calling start alone shows the idle text.
	 */
	private DriveState state = DriveState.Idle;
	private boolean started;

	public StatusNotifier(Context context) {
		this.context = context;
		manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists does not add a second one, so every notifier
		// posts to the same drive channel.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
	}

	/**
	 * Shows the state notification, which stays until stop.
	 */
	public final void start() {
		started = true;
		showState();
	}

	/**
	 * Removes the state notification and a pending prompt. The parking, points and rating
	 * notifications outlive the service.
	 */
	public final void stop() {
		started = false;
		manager.cancel(STATE_ID);
		manager.cancel(PROMPT_ID);
	}

	/**
	 * The state is remembered before start and shown from then on.
	 */
	public final void setState(DriveState state) {
		this.state = state;
		
		if (started) {
			showState();
		}
	}

	/**
	 * Asks the user to open the main screen for a drive that started in the background.
	 */
	public final void showPrompt() {
		post(PROMPT_ID, context.getString(R.string.notify_prompt_text), activity(DetectorClientActivity.class), false);
	}

	public final void showParkingNotification() {
		post(PARKING_ID, context.getString(R.string.notify_parking_text), activity(CarLocatorActivity.class), false);
	}

	public final void showSafetyPoints(int points) {
		TrackingLabels.trackEvent(TrackingLabels.notificationLabel, TrackingLabels.summaryLabel, "");
		post(POINTS_ID, context.getString(R.string.notify_safety_points_text, points), null, false);
	}

	/**
	 * Rate and Like open RateActivity, which picks the store or the like page itself. Share opens
	 * a chooser to share the app.
	 */
	public final void showRatingPrompt(RatingPrompt prompt, int hours) {
		Intent intent;
		
		if (prompt == RatingPrompt.Share) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.notify_share_message));
			// The chooser gets a null title; NEW_TASK goes on the chooser itself because it is
			// started from a notification, outside any activity.
			intent = Intent.createChooser(send, null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent = activity(RateActivity.class);
		}
		
		// The same three-way choice picks both the tracking label and the text below, with Share
		// as the fallback for each.
		TrackingLabels.trackEvent(TrackingLabels.notificationLabel, prompt == RatingPrompt.Rate ? TrackingLabels.askedToRateLabel : prompt == RatingPrompt.Like ? TrackingLabels.askedToLikeLabel : TrackingLabels.askedToShareLabel, "");
		int text = prompt == RatingPrompt.Rate ? R.string.notify_rate_text : prompt == RatingPrompt.Like ? R.string.notify_like_text : R.string.notify_share_text;
		// hours is passed as the format argument of whichever of the three texts is chosen.
		post(RATING_ID, context.getString(text, hours), intent, false);
	}

	private void showState() {
		int text;
		
		switch (state) {
		case Detecting_Drive:
			text = R.string.notify_state_detecting_drive;
			break;
		case Active:
			text = R.string.notify_state_active;
			break;
		case No_GPS:
			text = R.string.notify_state_no_gps;
			break;
		// Idle, and any state not listed, fall back to the idle text.
		default:
			text = R.string.notify_state_idle;
			break;
		}
		
		// Only the state notification is ongoing, so the user cannot swipe it away while the
		// service runs.
		post(STATE_ID, context.getString(text), activity(DetectorClientActivity.class), true);
	}

	private Intent activity(Class<?> activityClass) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, activityClass.getName());
		// NEW_TASK is needed because the intent is started from a notification, outside any
		// existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * An ongoing notification stays until cancelled; any other closes when tapped.
	 */
	private void post(int id, String text, Intent intent, boolean ongoing) {
		Notification.Builder builder = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(DrawableIds.appIcon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		
		if (intent != null) {
			// Using id as the request code keeps the PendingIntents of different kinds apart, and
			// FLAG_UPDATE_CURRENT refreshes the extras when the same kind is posted again.
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		
		// Posting under an id that is already shown replaces that notification.
		manager.notify(id, builder.build());
	}
}
