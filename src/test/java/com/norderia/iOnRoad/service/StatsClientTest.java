/*
 * Checks three stats paths: ending a detection run posts that run's stats to a local StatsServer,
 * the opt-out preference stops that post, and the install-referrer broadcast posts an install
 * report and also broadcasts a home-screen shortcut request. Each test starts a server on port 0
 * and points the app at it through the ionroad.stats_server system property. The user and hardware
 * ids are seeded in the default preferences. Teardown clears the property and the static
 * DetectorService.active flag so that the next test in the same JVM starts clean.
 */
package com.norderia.iOnRoad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.stats.DeviceInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

/** Run-end stats and the install report, as the app sends them to the stats stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatsClientTest {
	private StatsServer server;
	private Application app;
	private SharedPreferences preferences;

	@Before
	public void startServer() throws Exception {
		server = new StatsServer(0);
		System.setProperty("ionroad.stats_server", server.getUrl());
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the ids are stored before any code under test reads
		// them. The assertions below look for "u1" and "h1" in the posted bodies.
		preferences.edit().putString("user_id", "u1").putString("hardware_id", "h1").commit();
	}

	@After
	public void stopServer() {
		// The active flag is static, so a run ended here would otherwise still count as active in
		// the next test.
		DetectorService.active = false;
		System.clearProperty("ionroad.stats_server");
		server.stop();
	}

	/** A test-mode run behind the integrity gate, 10 s long, ended by stopTracking. */
	private DeviceInfo endRun() {
		// Test mode is committed before the service is built and before stopTracking, so both read
		// it.
		preferences.edit().putBoolean("test_mode", true).commit();
		DetectorService service = Robolectric.buildService(DetectorService.class).create().get();
		DialogServiceTest.behindGate(service);
		DeviceInfo info = DeviceInfo.get();
		// Moving the recorded start 10000 ms earlier gives the run a length without sleeping the
		// test.
		info.runStartTime -= 10000;
		// Marks the current alert record red, which the posted JSON must then carry as "red":true.
		info.startAlertRecord().red = true;
		service.stopTracking(false);
		return info;
	}

	@Test
	public void runEndSendsTheRunsStats() throws Exception {
		DeviceInfo info = endRun();

		// Waits at most 5000 ms for the first request the server receives.
		StatsServer.Received stats = server.next(5000);
		assertEquals("/stats", stats.path);
		assertTrue(stats.text(), stats.text().contains("\"userId\":\"u1\""));
		assertTrue(stats.text().contains("\"mountState\":\"Unmounted\""));
		assertTrue(stats.text().contains("\"red\":true"));
		// Once the run has ended, DeviceInfo.get() returns a different instance from the one the
		// run used, and the identity check proves that replacement.
		assertTrue(DeviceInfo.get() != info);
	}

	@Test
	public void runEndSendsNothingWhenTheUserOptedOut() throws Exception {
		preferences.edit().putBoolean("dont_send_stats", true).commit();
		endRun();

		// A null result is the expected outcome here, so a short 500 ms wait is enough and keeps
		// the test fast.
		assertNull(server.next(500));
	}

	@Test
	public void installReportCarriesTheReferrerAndAsksForAShortcut() throws Exception {
		// Calls the receiver directly with the install-referrer action and a referrer extra, with
		// no broadcast dispatch in between.
		new PostInstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The shortcut request must be the last broadcast the application sent.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("iOnRoad", shortcut.getStringExtra("android.intent.extra.shortcut.NAME"));
		Intent opens = shortcut.getParcelableExtra("android.intent.extra.shortcut.INTENT");
		assertEquals("com.norderia.iOnRoad.iOnRoad", opens.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, opens.getAction());

		StatsServer.Received install = server.next(5000);
		assertEquals("/install", install.path);
		// The body is form-encoded with referral first and then hw from the seeded hardware_id.
		// The referrer value appears as given, so "utm_source=ad" is not escaped.
		assertTrue(install.text(), install.text().startsWith("referral=utm_source=ad&hw=h1&"));
		assertTrue(install.text().contains("&app=com.norderia.iOnRoad&"));
	}
}
