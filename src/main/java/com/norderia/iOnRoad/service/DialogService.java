/*
 * Main-looper handler that turns service message codes into a text and shows it. handleMessage
 * builds the text, records the code in kind, then either calls showDialog with the attached
 * screen's context or hands the text to DialogActivity. Each dialog's buttons go to a
 * ButtonListener that keeps the code and runs its action before the caller's listener. Permission
 * retries start a new PermissionWorker unless one is running.
 */
package com.norderia.iOnRoad.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.ui.DialogActivity;
import com.norderia.iOnRoad.worker.PermissionWorker;

/**
 * Brings the service's messages (battery, temperature, integrity, permission, update) to the
 * user: in the attached screen, or through DialogActivity when no screen is attached. The buttons
 * act on the last message shown.
 */
public final class DialogService extends Handler {
	/**
	 * Replaced by each constructor call, so it always refers to the newest instance.
	 */
	private static DialogService instance;

	private final DetectorService service;
	private DetectorCallbacks callbacks;
	/**
	 * Code of the last message shown; it decides the labels and actions of the next dialog built
	 * by showDialog.
	 */
	private int kind;

	public DialogService(DetectorService service) {
		// Bound to the main looper so that messages sent from any thread are handled, and dialogs
		// built, on the UI thread.
		super(Looper.getMainLooper());
		this.service = service;
		instance = this;
	}

	/**
	 * The last dialog service created; it outlives its service so DialogActivity can still show
	 * the message.
	 */
	public static DialogService getInstance() {
		return instance;
	}

	public final void setCallbacks(DetectorCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public final void clearCallbacks() {
		callbacks = null;
	}

	@Override
	public void handleMessage(Message msg) {
		String text;
		// Only the permission-check failure and the update request get a second button.
		boolean negative = false;

		switch (msg.what) {
			case MessageCodes.BATTERY_LOW:
				text = service.getString(R.string.dialog_battery_low, msg.arg1);
				break;
			case MessageCodes.TEMPERATURE_WARNING:
				text = service.getString(R.string.dialog_temperature_warning, msg.arg1);
				break;
			case MessageCodes.TEMPERATURE_CRITICAL:
				text = service.getString(R.string.dialog_temperature_critical, msg.arg1);
				break;
			case MessageCodes.MSG_INTEGRITY:
				text = service.getString(R.string.dialog_integrity, msg.arg1);
				break;
			case MessageCodes.permissionCheckFailed:
				text = service.getString(R.string.dialog_permission_check_failed);
				negative = true;
				break;
			case MessageCodes.permissionDenied:
				text = service.getString(R.string.dialog_permission_denied);
				break;
			case MessageCodes.permissionExpiring:
				text = service.getString(R.string.dialog_permission_expiring, msg.arg1);
				break;
			case MessageCodes.updateRequest:
				text = service.getString(R.string.dialog_update_request);
				negative = true;
				break;
			case MessageCodes.permissionRetry:
				// Posted by PermissionWorker itself when the server gave no answer.
				if (DetectorService.serviceRunning && !PermissionWorker.running) {
					new PermissionWorker(service, this, false).start();
				}
				// Nothing is shown for a retry or an unknown code, so kind keeps the last shown
				// message.
				return;
			default:
				return;
		}

		// Detection stops as soon as the message arrives, whatever the user then presses.
		if (msg.what == MessageCodes.MSG_INTEGRITY || msg.what == MessageCodes.permissionDenied) {
			service.stopTracking(false);
		}

		// Must be set before showDialog, because the ButtonListener copies it when it is built.
		kind = msg.what;
		// Read once into a local, so the null check and getContext use the same object even if
		// clearCallbacks runs in between.
		DetectorCallbacks callbacks = this.callbacks;

		if (callbacks != null) {
			showDialog(callbacks.getContext(), null, text, true, true, negative, false);
		} else {
			// Without an attached screen, the text and button flags are handed over in
			// DialogActivity's static fields rather than in intent extras.
			DialogActivity.message = text;
			DialogActivity.positiveEnabled = true;
			DialogActivity.negativeEnabled = negative;
			DialogActivity.neutralEnabled = false;
			Intent intent = new Intent(service, DialogActivity.class);
			// A service is not an activity context, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
	}

	/**
	 * Shows text in context with the buttons asked for. The buttons first do what the last
	 * message implies, then are handed to listener (may be null); a cancel counts as the
	 * negative button.
	 */
	public final <T extends DialogInterface.OnClickListener & DialogInterface.OnCancelListener> void showDialog(
			Context context, T listener, String text, boolean cancelable, boolean positive, boolean negative,
			boolean neutral) {
		// One object serves as both the click and the cancel listener, which is why T must
		// implement both interfaces.
		ButtonListener buttons = new ButtonListener(context, kind, listener, listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text).setCancelable(cancelable)
				.setOnCancelListener(buttons);

		if (positive) {
			// For example, kind = updateRequest with negative = true gives dialog_update_button
			// and dialog_later_button; any kind other than the two named gives OK and Cancel.
			int label = kind == MessageCodes.updateRequest ? R.string.dialog_update_button
					: kind == MessageCodes.permissionCheckFailed ? R.string.dialog_retry_button : AppStrings.okLabel;
			builder.setPositiveButton(label, buttons);
		}

		if (negative) {
			builder.setNegativeButton(kind == MessageCodes.updateRequest ? R.string.dialog_later_button
					: AppStrings.cancelLabel, buttons);
		}

		if (neutral) {
			builder.setNeutralButton(AppStrings.okLabel, buttons);
		}

		builder.show();
	}

	private final class ButtonListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final Context context;
		/**
		 * Copied when the dialog is built, so a newer message arriving while the dialog is open
		 * does not change what its buttons do.
		 */
		private final int kind;
		private final DialogInterface.OnClickListener clickListener;
		private final DialogInterface.OnCancelListener cancelListener;

		ButtonListener(Context context, int kind, DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener) {
			this.context = context;
			this.kind = kind;
			this.clickListener = clickListener;
			this.cancelListener = cancelListener;
		}

		public void onClick(DialogInterface dialog, int which) {
			act(which);

			if (clickListener != null) {
				clickListener.onClick(dialog, which);
			}
		}

		public void onCancel(DialogInterface dialog) {
			act(DialogInterface.BUTTON_NEGATIVE);

			if (cancelListener != null) {
				cancelListener.onCancel(dialog);
			}
		}

		private void act(int which) {
			// This happens for any button and for a cancel; a context that is not an Activity is
			// left alone.
			if (kind == MessageCodes.MSG_INTEGRITY || kind == MessageCodes.permissionDenied) {
				// Detection is already stopped: the screen showing the message closes too.
				if (context instanceof Activity) {
					((Activity)context).finish();
				}
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				if (kind == MessageCodes.updateRequest) {
					// Opens the app's own store page through the market: scheme, with NEW_TASK
					// because context need not be an activity.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else if (kind == MessageCodes.permissionCheckFailed && !PermissionWorker.running) {
					new PermissionWorker(service, DialogService.this, true).start();
				}
			}
		}
	}
}
