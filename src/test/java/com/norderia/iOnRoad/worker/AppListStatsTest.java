/*
 * Registers three launcher activities with Robolectric's package manager, runs AppListLoader and
 * checks what it produces. The static SettingsActivity lists must be sorted by label with this
 * app's own package left out, mapsApp must get its default, and the list must be posted in a stats
 * request to a local StatsServer. It then checks that creating a loader alone restores the saved
 * list into the static fields. Teardown resets those fields, because statics outlive the test in
 * the same JVM.
 */
package com.norderia.iOnRoad.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.stats.DeviceInfo;
import com.norderia.iOnRoad.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

/** The launcher app list as AppListLoader sends it to the stats stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppListStatsTest {
	private StatsServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		server = new StatsServer(0);
		System.setProperty("ionroad.stats_server", server.getUrl());
		app = RuntimeEnvironment.getApplication();
		// Only user_id is seeded, and the posted stats must carry it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", "u1").commit();
	}

	@After
	public void stopServer() {
		System.clearProperty("ionroad.stats_server");
		server.stop();
		SettingsActivity.appLabels = null;
		SettingsActivity.appEntries = null;
		SettingsActivity.mapsApp = null;
		SettingsActivity.musicApp = null;
	}

	/**
	 * The label is set as nonLocalizedLabel so no resources are needed. The activity name is the
	 * package plus ".Main", matching the expected entry strings.
	 */
	private static ResolveInfo launcherApp(String label, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void appListIsSortedWithoutThisAppSavedAndSentWithTheStats() throws Exception {
		DeviceInfo.clear();
		Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("Music", "com.music"));
		// This app's own launcher entry, which must not appear in any output.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("iOnRoad", "com.norderia.iOnRoad"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("Maps", "com.maps"));

		AppListLoader.create(app).run();

		// Sorted by label, so Maps comes before Music even though the apps were registered as
		// Music, iOnRoad, Maps.
		assertArrayEquals(new CharSequence[] { "Maps", "Music" }, SettingsActivity.appLabels);
		assertArrayEquals(new CharSequence[] { "Maps|com.maps|com.maps.Main", "Music|com.music|com.music.Main" }, SettingsActivity.appEntries);
		assertEquals("Maps|com.maps|com.maps.Main", SettingsActivity.mapsApp);
		StatsServer.Received stats = server.next(5000);
		assertEquals("/stats", stats.path);
		assertTrue(stats.text(), stats.text().contains("\"userId\":\"u1\""));
		// The posted list keeps registration order and holds label|package pairs without the
		// activity, again without this app.
		assertTrue(stats.text(), stats.text().contains("\"installedApps\":\"Music|com.music,Maps|com.maps\""));

		// The next start has the saved list before its own run.
		SettingsActivity.appLabels = null;
		SettingsActivity.appEntries = null;
		// Only create is called, with no run, yet the saved list fills the cleared fields.
		AppListLoader.create(app);
		assertArrayEquals(new CharSequence[] { "Maps", "Music" }, SettingsActivity.appLabels);
		assertEquals(2, SettingsActivity.appEntries.length);
	}
}
