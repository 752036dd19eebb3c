/*
 * Robolectric tests of DetectorService as a whole: its status notification, sensors, GPS, battery
 * receiver, camera frames, alerts, snapshots and end-of-run bookkeeping. start() prepares mounted
 * storage, an orientation sensor and an enabled GPS provider before creating the service, then
 * sends one cool, nearly full battery broadcast and idles the looper. reachGate adds the app file
 * and signature that the integrity gate reads. Tests feed tilt angles, GPS fixes and synthetic
 * NV21 frames straight into the service and check notifications, started activities and
 * preferences.
 */
package com.norderia.iOnRoad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.RawIds;
import com.norderia.iOnRoad.SoundPlayer;
import com.norderia.iOnRoad.carlocator.CarLocatorActivity;
import com.norderia.iOnRoad.carlocator.CreditManager;
import com.norderia.iOnRoad.stats.DeviceInfo;
import com.norderia.iOnRoad.ui.AlertActivity;
import com.norderia.iOnRoad.ui.AlertKind;
import com.norderia.iOnRoad.ui.DetectorClientActivity;
import com.norderia.iOnRoad.ui.DialogActivity;
import com.norderia.iOnRoad.ui.RateActivity;
import com.norderia.iOnRoad.worker.GpsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class DetectorServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Shadow of the system notification manager; text() and opens() read the notifications the
	 * service posts through it.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Set by start(); tearDown destroys it unless a test has already done so and set it to null.
	 */
	private ServiceController<DetectorService> controller;
	private DetectorService service;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		// These static flags outlive the service instance, so they are cleared after every test.
		DetectorService.debugMode = false;
		DetectorService.active = false;
	}

	private void start() {
		// Mounted storage lets snapshots be written, and the orientation sensor is added before
		// the service is created, so it exists when the tracker registers its listener.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Clearing the static audioManager field starts each test's SoundPlayer without one left
		// over from a previous test.
		ReflectionHelpers.setStaticField(SoundPlayer.class, "audioManager", null);
		controller = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		service = controller.get();
		// Level 90 of 100 and 300 tenths (30 degrees) stay clear of every battery and temperature
		// warning.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100).putExtra("temperature", 300));
		// Idling delivers the broadcast and any posted startup work before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the gate reads: an app file holding classes.dex, and a signature. */
	private void reachGate() throws Exception {
		// The temporary file is a zip holding one empty classes.dex entry, and the package's
		// sourceDir is pointed at it.
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		app.getApplicationInfo().sourceDir = apk.getPath();
		// The package info gets a one-entry signature array, so the gate has a signature to read.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
	}

	private String text(int id) {
		return notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
	}

	private String opens(int id) {
		// Returns the target activity class of the intent wrapped in the notification's content
		// PendingIntent.
		return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private void tilt(float angle) {
		// The angle goes in the third value of an orientation event; the first two stay zero.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] {0, 0, angle}).build());
	}

	private static Location fix(float kmh) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Location speed is in metres per second, so km/h is divided by 3.6: 72 km/h becomes 20
		// m/s.
		location.setSpeed(kmh / 3.6f);
		location.setLatitude(32.5);
		location.setLongitude(34.8);
		return location;
	}

	/** NV21 frames: bright sky over a grey road from row 200, with a dark car ending at row bottom (0: none). */
	private void feed(int bottom, int count) throws InterruptedException {
		// Allocates 640×480 luma bytes followed by half as many chroma bytes, all preset to 128;
		// only the luma plane is then drawn.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte)128);
		for (int i = 0; i < 640 * 480; i++) {
			int x = i % 640, y = i / 640;
			// Pixels in the 20 rows above bottom and in columns 240 to 399 are 20, forming the
			// car; otherwise rows above 200 are 220 and the rest are 100. With bottom 0 the car
			// band is empty, giving a frame with no car.
			frame[i] = (byte)(y >= bottom - 20 && y < bottom && x >= 240 && x < 400 ? 20 : y < 200 ? 220 : 100);
		}
		for (int i = 0; i < count; i++) {
			Thread.sleep(3);
			service.onPreviewFrame(frame, service.camera);
		}
	}

	@Test
	public void startShowsTheRunningNotificationAndDestroyUndoesIt() {
		start();
		// The private motionTracker field is read by reflection so its sensor registration can be
		// checked.
		MotionTracker tracker = ReflectionHelpers.getField(service, "motionTracker");
		assertEquals("Idle", text(StatusNotifier.STATE_ID));
		assertEquals(DetectorClientActivity.class.getName(), opens(StatusNotifier.STATE_ID));
		assertNotNull(GpsTracker.getInstance());
		assertTrue(shadowOf(sensors).hasListener(tracker));
		// Exactly one battery-change receiver is registered while the service runs, and none after
		// destroy.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
		// Stopped and started again, the tracker listens again.
		tracker.stop();
		assertFalse(shadowOf(sensors).hasListener(tracker));
		tracker.start(service, service, false);
		assertTrue(shadowOf(sensors).hasListener(tracker));
		// Destroying here instead of in tearDown lets the test check the cleanup; nulling
		// controller keeps tearDown from destroying a second time.
		controller.destroy();
		controller = null;
		assertFalse(DetectorService.serviceRunning);
		assertEquals(0, notifications.size());
		assertNull(GpsTracker.getInstance());
		assertFalse(shadowOf(sensors).hasListener(tracker));
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void gpsTakesRequestsRightAfterItIsCreated() {
		// register is called directly on the tracker that create returns, so it must accept a
		// request at once; shutdown then clears the singleton.
		GpsTracker.create(app).register(new MotionTracker(null), 1000);
		GpsTracker.shutdown();
		assertNull(GpsTracker.getInstance());
	}

	@Test
	public void mountFollowsTheTiltHeldThreeSecondsAndTheSpeedAndLayingDownStops() throws Exception {
		prefs.edit().putBoolean("dont_send_stats", true).commit();
		start();
		reachGate();
		service.enableCamera();
		MotionTracker tracker = ReflectionHelpers.getField(service, "motionTracker");
		// The tilt of 70 is sent twice, 3 s apart, to show that a held tilt alone isn't enough
		// when it isn't steep.
		tilt(70);
		Thread.sleep(3000);
		tilt(70);
		tilt(80);
		assertEquals("70 is not steep, 80 is not held yet", "Idle", text(StatusNotifier.STATE_ID));
		// 80 held for 3 s moves the status to Detecting drive.
		Thread.sleep(3000);
		tilt(80);
		assertEquals("Detecting drive", text(StatusNotifier.STATE_ID));
		// With GPS off the status reads No GPS until GPS is back on.
		service.setGpsEnabled(false);
		assertEquals("No GPS", text(StatusNotifier.STATE_ID));
		service.setGpsEnabled(true);
		tilt(65);
		assertTrue("mounted and still, 65 stays above 60", tracker.isMounted(true));
		// 15 km/h doesn't start tracking and 36 does. startTracking then posts MSG_INTEGRITY to
		// DialogService because the gate refuses, leaving the service inactive.
		tracker.onLocationChanged(fix(15));
		assertFalse(DialogService.getInstance().hasMessages(MessageCodes.MSG_INTEGRITY));
		tracker.onLocationChanged(fix(36));
		assertTrue("startTracking meets the gate", DialogService.getInstance().hasMessages(MessageCodes.MSG_INTEGRITY));
		assertFalse(service.isActive());

		// behindGate forces the state the gate leaves on success, so the laying-down rule can be
		// checked while the service is active.
		DialogServiceTest.behindGate(service);
		tilt(50);
		assertTrue("moving, 50 stays above 45", tracker.isMounted(true));
		// 40 is below 45, and held for 3 s the phone counts as laid down, so the run stops.
		tilt(40);
		Thread.sleep(3000);
		tilt(40);
		assertFalse(service.isActive());
	}

	@Test
	public void theGateRefusesWhateverTheSettings() throws Exception {
		// Test mode, debug mode and the camera setting are all changed, yet startTracking still
		// fails the gate.
		prefs.edit().putBoolean("test_mode", true).putBoolean("debug_mode", true).putBoolean("use_camera", false).commit();
		start();
		reachGate();
		service.startTracking(true, 50);
		assertFalse(service.isActive());
		assertEquals("Idle", text(StatusNotifier.STATE_ID));
		// The refusal reaches the user through DialogActivity once the looper runs the posted
		// message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void framesBehindTheGateAlertSnapShareAndGetTheBufferBack() throws Exception {
		// A speed limit of 60 against 72 km/h fixes puts the car over the limit; two fixes are
		// sent, but the bell may sound only once.
		prefs.edit().putInt("speed_limit", 60).putBoolean("share_on_facebook", true).commit();
		start();
		assertTrue(service.enableCamera());
		service.onLocationChanged(fix(72));
		service.onLocationChanged(fix(72));
		SoundPool sounds = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
		assertEquals("the bell rings once past the limit", 1, shadowOf(sounds).getResourcePlaybacks(RawIds.bellSound).size());
		// A local StatsServer receives the uploads; the system property points the service at it
		// and is cleared in finally so later tests aren't affected.
		StatsServer server = new StatsServer(0);
		System.setProperty("ionroad.stats_server", server.getUrl());
		try {
			service.requestSnapshot();
			// After requestSnapshot, one carless frame and then two frames with a car ending at
			// row 230 produce the saved snapshot.
			feed(0, 1);
			feed(230, 2);
			File[] shots = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norderia.iOnRoad/iOnRoad Snapshots").listFiles();
			// The fix's latitude of 32.5 is stored in EXIF as degree, minute and second rationals:
			// 32, 30 and 0.
			assertEquals("32/1,30/1,0/1000", new ExifInterface(shots[0].getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			assertEquals(app.getString(R.string.shared_message), ShadowToast.getTextOfLatestToast());
			StatsServer.Received upload = server.next(0);
			assertEquals("/snapshot", upload.path);
			// The upload query carries the position with six decimals.
			assertTrue(upload.query, upload.query.contains("&lat=32.500000&lon=34.800000&"));
			// With no server to take it, the next share fails.
			System.setProperty("ionroad.stats_server", "http://127.0.0.1:1");
			service.requestSnapshot();
			feed(230, 1);
			assertEquals(app.getString(R.string.share_failed_message), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
			System.clearProperty("ionroad.stats_server");
		}

		// A car ending at row 340 raises the red crash alert in AlertActivity.
		feed(340, 1);
		assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AlertKind.RedCrashAlert, AlertActivity.alertType);
		// The camera buffer isn't handed back at once; after 100 ms of looper time it is
		// re-queued, adding exactly one callback buffer.
		assertFalse(service.bufferQueued);
		int given = shadowOf(service.camera).getAddedCallbackBuffers().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(service.bufferQueued);
		assertEquals(given + 1, shadowOf(service.camera).getAddedCallbackBuffers().size());
	}

	@Test
	public void processAlertsGradesTheGapAndScoresIt() throws Exception {
		start();
		service.enableCamera();
		// Binding is routed to this service's binder, so the activity attaches to the running
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.onBind(null));
		DetectorClientActivity screen = Robolectric.buildActivity(DetectorClientActivity.class).setup().get();
		TextView gap = screen.findViewById(R.id.distanceText);
		service.onLocationChanged(fix(72));
		// The clock moves 1 s between the two 72 km/h fixes, so the service sees time pass between
		// them.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		service.onLocationChanged(fix(72));
		// Two carless frames, then two with the car: these first car frames give no grade, and the
		// next one does.
		feed(0, 2);
		feed(230, 2);
		assertEquals("the first frames with the car ahead give no grade", View.GONE, gap.getVisibility());
		feed(230, 1);
		// The grade follows the car's bottom row: 230 gives green, 250 yellow and 340 red, with
		// each set starting after one carless frame.
		assertEquals(Color.GREEN, ((ColorDrawable)gap.getBackground()).getColor());
		// A green grade earns safety points.
		assertTrue(DeviceInfo.get().safetyPoints > 0);
		feed(0, 1);
		feed(250, 3);
		assertEquals(Color.YELLOW, ((ColorDrawable)gap.getBackground()).getColor());
		feed(0, 1);
		feed(340, 3);
		assertEquals(Color.RED, ((ColorDrawable)gap.getBackground()).getColor());
		feed(0, 1);
		// Going straight from row 230 to 340 shows the red crash image on the attached screen.
		feed(230, 1);
		feed(340, 1);
		assertEquals(View.VISIBLE, screen.findViewById(MessageCodes.redCrashImage).getVisibility());
		Thread.sleep(1100);
		feed(340, 1);
		assertEquals("the red alert has ended", View.GONE, screen.findViewById(MessageCodes.redCrashImage).getVisibility());
		assertEquals("a red alert costs 100, floored at 0", 0, DeviceInfo.get().safetyPoints, 0);
	}

	@Test
	public void aStopOpensBelow2KmhAfterPassing20AndClosesAbove2() {
		start();
		// 10 km/h never passes 20, so dropping to 1 opens no stop. After 25, dropping to 1 opens
		// currentRange, and 5, being above 2, closes it.
		service.onLocationChanged(fix(10));
		service.onLocationChanged(fix(1));
		assertNull(ReflectionHelpers.getField(service, "currentRange"));
		service.onLocationChanged(fix(25));
		service.onLocationChanged(fix(1));
		assertNotNull(ReflectionHelpers.getField(service, "currentRange"));
		service.onLocationChanged(fix(5));
		assertNull(ReflectionHelpers.getField(service, "currentRange"));
	}

	@Test
	public void runEndSavesStateAndParkingAndShowsPointsAndOnlyTheFirstMilestoneCrossed() throws Exception {
		// Seeds 7000 s of drive time and 5 safety points, and sets the parking preference to save
		// the current location.
		prefs.edit().putInt("total_drive_time", 7000).putInt("total_safety_points", 5).putBoolean("dont_send_stats", true)
				.putString("save_parking", app.getString(R.string.settings_save_parking_my_location)).commit();
		start();
		service.enableCamera();
		DialogServiceTest.behindGate(service);
		tilt(80);
		Thread.sleep(3000);
		tilt(80);
		service.onLocationChanged(fix(72));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		service.onLocationChanged(fix(20));
		feed(0, 2);
		Thread.sleep(1100);
		tilt(10);
		// runStartTime is moved back 11000 s, so the stored 7000 becomes about 18000, checked
		// within 20. That is 5 hours, yet the rating notification names only 2 hours.
		DeviceInfo.get().runStartTime -= 11000 * 1000L;
		service.stopTracking(false);
		assertFalse(service.isActive());
		// The saved result_data holds 12 comma-separated values, the same count that
		// DetectorState.toArray fills.
		assertEquals(12, prefs.getString("result_data", "").split(",").length);
		assertEquals(18000, prefs.getInt("total_drive_time", 0), 20);
		assertEquals("a credit pays for the parking spot", 4, CreditManager.getCredits(app));
		assertEquals(CarLocatorActivity.class.getName(), opens(StatusNotifier.PARKING_ID));
		assertEquals("Safety points: 5", text(StatusNotifier.POINTS_ID));
		assertTrue(text(StatusNotifier.RATING_ID).startsWith("2 hours"));
		assertEquals(RateActivity.class.getName(), opens(StatusNotifier.RATING_ID));

		String saved = prefs.getString("result_data", "");
		controller.destroy();
		assertEquals("the parking, points and rating notifications outlive the service", 3, notifications.size());
		start();
		float[] restored = new float[12];
		((DetectorState)ReflectionHelpers.getField(service, "state")).toArray(restored);
		// Index 3 of the saved values, the pitch, must come back as the same float text after a
		// fresh start restores the state.
		assertEquals("the next start restores the pitch", saved.split(",")[3], Float.toString(restored[3]));
	}
}
