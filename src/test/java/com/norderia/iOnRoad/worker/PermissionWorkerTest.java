/*
 * Runs PermissionWorker synchronously against a started DetectorService and reads the message it
 * leaves in DialogActivity.message once the main looper drains. By default nothing answers at the
 * stats address, so a check must rely on the PermissionData.dat file in the service's data
 * directory. Tests either get that file from a real server refusal or write it themselves,
 * scrambled with StatsClient.scramble. NotificationTime.dat and UpdateRequestTime.dat hold when a
 * warning was last shown, and rewriting them moves that time back to test the repeat intervals.
 */
package com.norderia.iOnRoad.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.service.DialogService;
import com.norderia.iOnRoad.service.DialogServiceTest;
import com.norderia.iOnRoad.service.StatsClient;
import com.norderia.iOnRoad.stats.PermissionData;
import com.norderia.iOnRoad.stats.StatsCollector;
import com.norderia.iOnRoad.ui.DialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionWorkerTest {
	private ServiceController<DetectorService> controller;
	private DetectorService service;
	private File dataDir;

	@Before
	public void startService() {
		// No server answers unless a test starts one.
		System.setProperty("ionroad.stats_server", "http://127.0.0.1:1");
		controller = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		service = controller.get();
		// The service's private "data" directory holds the permission cache and both time files.
		dataDir = service.getDir("data", Context.MODE_PRIVATE);
	}

	@After
	public void stopService() {
		controller.destroy();
		System.clearProperty("ionroad.stats_server");
	}

	/** Runs one check as the service starts it and returns the message the user then sees. */
	private String check() {
		// Reset before every run, so a check that shows nothing returns this value and not the
		// previous message.
		DialogActivity.message = "";
		// run is called directly on the test thread, so the worker has finished when it returns.
		new PermissionWorker(service, DialogService.getInstance(), false).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The worker's static running flag must be cleared once a check returns.
		assertFalse(PermissionWorker.running);
		return DialogActivity.message;
	}

	@Test
	public void theServerRefusesAndItsCachedDenialHoldsOffline() throws Exception {
		StatsServer server = new StatsServer(0);
		System.setProperty("ionroad.stats_server", server.getUrl());
		String denied = service.getString(R.string.dialog_permission_denied);
		assertEquals(denied, check());
		// The request was made during the synchronous run, so next is given no wait.
		assertEquals("/permission", server.next(0).path);
		server.stop();

		// The cached answer is scrambled: a second pass gives the decision's text back.
		byte[] file = Files.readAllBytes(new File(dataDir, "PermissionData.dat").toPath());
		assertFalse(new String(file).contains("granted"));
		StatsClient.scramble(file);
		assertTrue(new String(file).contains("granted=false"));
		// Read back, it stops a drive that got behind the integrity gate.
		DialogServiceTest.behindGate(service);
		assertEquals(denied, check());
		// A denial read from the cache clears DetectorService.active.
		assertFalse(DetectorService.active);
		// It is no answer for another user or device, whose check goes to the server again.
		StatsCollector stats = StatsCollector.getInstance();
		String user = stats.userId;
		// With a different userId the cache does not apply, and the check goes to the stopped
		// server and shows nothing. The same holds for a different deviceId.
		stats.userId = "another";
		assertEquals("", check());
		stats.userId = user;
		stats.deviceId = "another";
		assertEquals("", check());
	}

	/**
	 * Writes a granted cache for the current user and device. expiresIn 0 stores expiryTime 0; any
	 * other value stores an absolute time that far ahead. updateDays sets the update-request
	 * interval. The serialized text is scrambled, as the worker expects to read it.
	 */
	private void cache(long expiresIn, int updateDays) throws Exception {
		StatsCollector stats = StatsCollector.getInstance();
		PermissionData pd = new PermissionData();
		pd.userId = stats.userId;
		pd.deviceId = stats.deviceId;
		pd.granted = true;
		pd.expiryTime = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn;
		pd.verifiedTime = System.currentTimeMillis();
		pd.updateIntervalDays = updateDays;
		byte[] bytes = pd.serialize().getBytes();
		StatsClient.scramble(bytes);
		Files.write(new File(dataDir, "PermissionData.dat").toPath(), bytes);
	}

	/**
	 * Stores a single long, the time ago ms before now, as an object stream.
	 */
	private void lastShown(String file, long ago) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dataDir, file)));
		out.writeLong(System.currentTimeMillis() - ago);
		out.close();
	}

	@Test
	public void expiryWarnedEveryFourDaysThenDailyAndUpdatesRequestedPerInterval() throws Exception {
		long day = DebugLogger.daysToMillis(1), hour = day / 24;
		String fiveDays = service.getString(R.string.dialog_permission_expiring, 5);
		// With 5 days and an hour left and no time file yet, the first check warns; 5.04 days
		// shows as 5.
		cache(5 * day + hour, 0);
		assertEquals(fiveDays, check());
		// 4 days minus an hour since the last warning is too soon, and 4 days plus an hour warns
		// again.
		lastShown("NotificationTime.dat", 4 * day - hour);
		assertEquals("", check());
		lastShown("NotificationTime.dat", 4 * day + hour);
		assertEquals(fiveDays, check());

		// With 2 days and an hour left the repeat interval drops to 1 day.
		cache(2 * day + hour, 0);
		lastShown("NotificationTime.dat", day - hour);
		assertEquals("", check());
		lastShown("NotificationTime.dat", day + hour);
		assertEquals(service.getString(R.string.dialog_permission_expiring, 2), check());

		// With no expiry but a 3-day update interval, the update request shows. 3 days minus an
		// hour later it is held back.
		cache(0, 3);
		String update = service.getString(R.string.dialog_update_request);
		assertEquals(update, check());
		lastShown("UpdateRequestTime.dat", 3 * day - hour);
		assertEquals("", check());
	}
}
