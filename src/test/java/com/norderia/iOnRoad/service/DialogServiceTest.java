/*
 * Tests how DialogService turns messages into dialogs. With no screen attached, a low-battery
 * warning is shown through DialogActivity; with DetectorClientActivity bound, dialogs appear over
 * that screen. A fresh DetectorService is created before each test and destroyed after it, and
 * DialogService.getInstance is read only after the service is created. behindGate is shared with
 * DetectorServiceTest to fake a run that has passed the integrity gate.
 */
package com.norderia.iOnRoad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.ui.DetectorClientActivity;
import com.norderia.iOnRoad.ui.DialogActivity;
import com.norderia.iOnRoad.worker.PermissionWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class DialogServiceTest {
	private Application app;
	private ServiceController<DetectorService> controller;
	private DetectorService service;
	private DialogService dialogs;

	@Before
	public void startService() {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		service = controller.get();
		dialogs = DialogService.getInstance();
	}

	@After
	public void stopService() {
		controller.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tracking as the integrity gate leaves it after passing (the native check here always refuses). */
	public static void behindGate(DetectorService service) {
		// The wake lock is acquired before it is stored in the private wakeLock field, so a run
		// stopped later finds a lock that is held.
		DetectorService.active = true;
		PowerManager.WakeLock lock = ((PowerManager)service.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t");
		lock.acquire();
		ReflectionHelpers.setField(service, "wakeLock", lock);
	}

	/**
	 * Drains every queued started-activity intent, so later checks see only intents caused by the
	 * test's own action.
	 */
	private void clearStarted() {
		while (shadowOf(app).getNextStartedActivity() != null);
	}

	@Test
	public void lowBatteryWithNoScreenShowsThroughDialogActivity() {
		BatteryReceiver receiver = ReflectionHelpers.getField(service, "batteryReceiver");
		receiver.setActive(true);
		clearStarted();
		// Level 9 of 100 produces the low-battery message, while 300 tenths keeps temperature out
		// of it.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 9).putExtra("scale", 100).putExtra("temperature", 300));
		idle();

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is formatted with the percent, and the negative button is hidden so the
		// positive one is the only choice; pressing it finishes DialogActivity.
		assertEquals(app.getString(R.string.dialog_battery_low, 9), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inTheAttachedScreenUpdateOpensTheStorePageAndIntegrityFailureCloses() {
		// Binding returns this service's binder so the screen attaches, which makes dialogs show
		// in it and not through DialogActivity.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.onBind(null));
		DetectorClientActivity screen = Robolectric.buildActivity(DetectorClientActivity.class).setup().get();
		idle();
		clearStarted();

		dialogs.sendEmptyMessage(MessageCodes.updateRequest);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_update_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		// Accepting the update opens the market page for this package and leaves the screen open.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertFalse(screen.isFinishing());

		// A failed integrity check stops the run.
		behindGate(service);
		// arg1 of 3 is formatted into the integrity message; confirming it finishes the screen and
		// clears active.
		dialogs.sendMessage(dialogs.obtainMessage(MessageCodes.MSG_INTEGRITY, 3, 0));
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_integrity, 3), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertFalse(DetectorService.active);
	}

	@Test
	public void permissionRetryStartsANewCheck() throws Exception {
		// Uploads go to a local StatsServer through the system property, which is cleared in
		// finally.
		StatsServer server = new StatsServer(0);
		System.setProperty("ionroad.stats_server", server.getUrl());
		try {
			dialogs.sendEmptyMessage(MessageCodes.permissionRetry);
			idle();
			// The retry must send a request to /permission, which shows that a new check started.
			assertEquals("/permission", server.next(5000).path);
			// Every running PermissionWorker thread is joined so none outlives the server being
			// stopped.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof PermissionWorker) {
					thread.join();
				}
			}
		} finally {
			server.stop();
			System.clearProperty("ionroad.stats_server");
		}
	}
}
