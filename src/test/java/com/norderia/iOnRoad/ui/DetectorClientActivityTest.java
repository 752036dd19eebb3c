/*
 * Tests the main driving screen against a real DetectorService in the same process. The service is
 * created and started and its binder is registered, so the activity's bindService connects to it;
 * the activity is then built and the main looper drained so the connection arrives. Tests either
 * act through the service (location fixes, GPS state, stopTracking) and read the screen, or call
 * the screen's listener methods directly with hand-built DetectorState objects. Preferences are
 * committed before the step that reads them. Teardown destroys the service and resets its static
 * active flag.
 */
package com.norderia.iOnRoad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.carlocator.CarLocatorActivity;
import com.norderia.iOnRoad.intro.IntroductionActivity;
import com.norderia.iOnRoad.service.AlertType;
import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.service.DetectorState;
import com.norderia.iOnRoad.service.DialogServiceTest;
import com.norderia.iOnRoad.stats.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import weather.GeocoderStandIn;
import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class DetectorClientActivityTest {
	private Application app;
	private SharedPreferences preferences;
	private ServiceController<DetectorService> serviceController;
	private DetectorService service;
	private ActivityController<DetectorClientActivity> controller;
	private DetectorClientActivity activity;

	@Before
	public void openScreen() {
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, so the service
		// is both created and started, as when the app launches it.
		serviceController = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		service = serviceController.get();
		// Robolectric does not bind to services on its own. This maps the service's component to
		// the binder it returns, so the activity's bindService receives that binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.onBind(null));
		controller = Robolectric.buildActivity(DetectorClientActivity.class).setup();
		activity = controller.get();
		// The connection callback is posted to the main looper, and the activity is not attached
		// to the service until this drain.
		idle();
	}

	@After
	public void stopService() {
		serviceController.destroy();
		DetectorService.active = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Location stores speed in m/s, so 100 km/h becomes 100 / 3.6 = 27.78 m/s, which the screen
	 * shows back as "100".
	 */
	private static Location fix(double latitude, double longitude, float kmh) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(kmh / 3.6f);
		return location;
	}

	/**
	 * Left and right lane indices, heading and level come from the arguments, and the other fields
	 * are fixed. In these tests heading 1.0 shows the red crash image, heading 2.0 shows the
	 * yellow one, and a right index of 0 leaves no lane drawn.
	 */
	private DetectorState state(int left, int right, float heading, int level) {
		DetectorState state = new DetectorState(service);
		state.lastIndex = left;
		state.thirdIndex = right;
		state.secondIndex = 400;
		state.bestFix = 320;
		state.peakIndex = 240;
		state.smoothedSpeed = 20;
		state.heading = heading;
		state.level = level;
		return state;
	}

	@Test
	public void bindsTheServiceAttachesWhileShownAndHandsItThePreview() {
		// The activity starts the service as well as binding it, so the service is running on its
		// own and not only while bound.
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The GPS-off text appears only because the service reports the change to its attached
		// screen.
		service.setGpsEnabled(false);
		assertEquals(View.VISIBLE, visibility(R.id.gpsOffText));

		// The camera control: off, then on again in the camera view mode.
		preferences.edit().putInt("display_mode", 1).commit();
		click(R.id.cameraButton);
		// The fallback of true means a missing key would fail, so this proves the click stored
		// false.
		assertFalse(preferences.getBoolean("use_camera", true));
		assertEquals(View.GONE, visibility(R.id.cameraPreview));
		click(R.id.cameraButton);
		assertEquals(View.VISIBLE, visibility(R.id.cameraPreview));
		// Showing the preview is not enough; the service is not ready until a surface exists.
		assertFalse(service.isReady());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder();
		// Robolectric never creates the surface. Calling surfaceCreated on every registered
		// callback acts it out, and the activity then hands the holder to the service.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// camera is a private field of the service, read by reflection to confirm the holder
		// became its preview display.
		Camera camera = ReflectionHelpers.getField(service, "camera");
		assertSame(holder, shadowOf(camera).getPreviewDisplay());

		// Leaving for another screen of the app pauses detection: the camera is freed, and the
		// screen hears nothing more.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		// GPS goes back on after the pause, yet the GPS-off text stays visible: the paused screen
		// no longer receives service updates.
		service.setGpsEnabled(true);
		assertEquals(View.VISIBLE, visibility(R.id.gpsOffText));
	}

	@Test
	public void showsWhatTheServiceReports() {
		service.onLocationChanged(fix(10, 10, 100));
		assertEquals("100", text(R.id.speedText));
		assertEquals(app.getString(AppStrings.metricLabel), text(R.id.speedUnitsText));

		// Heading 1.0 shows the red crash image, and indices 100 and 500 give the lane view a lane
		// to draw.
		activity.onStateUpdate(state(100, 500, 1.0f, 0));
		assertEquals(View.VISIBLE, visibility(MessageCodes.redCrashImage));
		assertTrue(((LaneView) activity.findViewById(R.id.laneView)).hasLane());
		// A red alert at level 5 replaces the crash image with the right lane-departure image.
		activity.onAlert(state(100, 500, 0, 5), AlertType.RedAlert);
		assertEquals(View.GONE, visibility(MessageCodes.redCrashImage));
		assertEquals(View.VISIBLE, visibility(MessageCodes.ldwRightImage));
		// 100 km/h is 27.78 m/s, and 20 / 27.78 = 0.72 s. The text shows one decimal, "0.7 s".
		activity.onAlert(state(100, 500, 0, 0), AlertType.YellowDist);
		// 20 m at 100 km/h is 0.72 s. Back in the lane, the departure shows no more (a test run never
		// reports the lane alert's end).
		assertEquals("0.7 s", text(R.id.distanceText));
		assertEquals(View.GONE, visibility(MessageCodes.ldwRightImage));
		// An LDW alert at level 0 keeps the departure image hidden and also hides the distance
		// text.
		activity.onAlert(state(100, 500, 0, 0), AlertType.LDWAlert);
		assertEquals(View.GONE, visibility(MessageCodes.ldwRightImage));
		assertEquals(View.GONE, visibility(R.id.distanceText));

		activity.onImageBlackChanged(true);
		assertEquals(View.VISIBLE, visibility(R.id.darkCameraHint));
		// Zero motion on both axes counts as idle and shows the idle indicator.
		activity.onMotion(0, 0);
		assertEquals(View.VISIBLE, visibility(MessageCodes.idleIndicator));

		activity.onDriveEnded();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the end-of-drive dialog closes the screen. Idling drains whatever
		// the click posted before the finishing check.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void controlsOpenTheirScreensAndApps() {
		click(R.id.snapshotButton);
		// Each snapshot click is counted in the shared DeviceInfo.
		assertEquals(1, DeviceInfo.get().snapshotCount);

		click(R.id.carLocatorButton);
		assertEquals(CarLocatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(R.id.phoneButton);
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		// With no navigation app chosen, the button uses mapsApp, an entry of
		// label|package|activity. The started intent targets that package and class.
		SettingsActivity.navigationApp = null;
		SettingsActivity.mapsApp = "Maps|com.example.maps|com.example.maps.Main";
		click(R.id.navigationButton);
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), shadowOf(activity).getNextStartedActivity().getComponent());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuIntro));
		Intent intro = shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.getBooleanExtra("RunByMain", false));
		// Sets ANDROID_ID so that the help link's a= parameter has a value to carry.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(app.getString(R.string.main_help_address) + "?a="));

		// Exit stops the service explicitly, unlike the back test below.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuExit));
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesTheDriveRunning() {
		preferences.edit().putBoolean("use_camera", false).commit();
		activity.onBackPressed();
		// Even a full pause, stop and destroy of the activity after back must not stop the
		// service.
		controller.pause().stop().destroy();
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(DetectorService.serviceRunning);
		// A notification asks to open the screen again.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.anyMatch(shown -> app.getString(R.string.notify_prompt_text).equals(shown.extras.getString(Notification.EXTRA_TEXT))));
	}

	@Test
	public void aDriveStoppingWithAutoCloseClosesTheScreen() {
		preferences.edit().putBoolean("auto_close_app", true).commit();
		// The service is put behind the integrity gate before stopTracking, as in the stats tests.
		// With auto_close_app set, stopping the drive finishes the screen.
		DialogServiceTest.behindGate(service);
		service.stopTracking(false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void weatherOfTheFirstPlaceShowsItsIconAndPlaceInTheChosenScale() throws Exception {
		WeatherServer server = new WeatherServer(0);
		try {
			// The weather URL points at the local server's port, and the US scale makes the
			// temperature show in Fahrenheit.
			preferences.edit().putString("weather_server", "http://127.0.0.1:" + server.getPort() + "/ig/api")
					.putString("list_temperature_scale", app.getString(AppStrings.temperatureScaleUs)).commit();
			// The place name comes from the GeocoderStandIn shadow named in @Config, and the
			// weather comes from the local server.
			service.onLocationChanged(fix(48.86, 2.35, 50));
			// The fetch completes in real time, so the loop polls up to 100 times at 50 ms each,
			// about 5 s. It idles the main looper on every pass so the result can reach the
			// screen.
			for (int i = 0; i < 100 && visibility(R.id.weatherPanel) != View.VISIBLE; i++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals("Paris", text(R.id.weatherPlace));
			assertEquals("59°F", text(R.id.weatherTemperature));
			assertEquals(DrawableIds.weatherPartlyCloudy, shadowOf(((ImageView) activity.findViewById(R.id.weatherIcon)).getDrawable()).getCreatedFromResId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void speedIsShownInTheChosenUnitsAndRedOverTheLimit() {
		preferences.edit().putString("list_speed_units", app.getString(AppStrings.speedUnitsUs)).commit();
		// The units are read on resume, so the screen is paused and resumed after the new
		// preference is stored.
		controller.pause().resume();
		assertEquals(app.getString(AppStrings.imperialLabel), text(R.id.speedUnitsText));
		// 100 km/h is 62.1 mph and shows as "62". 130 km/h is 80.8 mph and shows as "81", so the
		// value is rounded, not truncated. The last argument marks the speed as over the limit and
		// turns the text red.
		activity.onLocationUpdate(0, 0, 0, 0, 100, false);
		assertEquals("62", text(R.id.speedText));
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.speedText)).getCurrentTextColor());
		activity.onLocationUpdate(0, 0, 0, 0, 130, true);
		assertEquals("81", text(R.id.speedText));
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.speedText)).getCurrentTextColor());
	}

	@Test
	public void tiltShowsAfterItsHoldAndKeepsTheSmallerActiveDeadZone() throws Exception {
		// The first tilt of 20 only starts the hold, so the guide stays hidden. After a real 3000
		// ms sleep the same tilt shows it, so the hold is measured in wall-clock time and lasts at
		// most 3 s.
		activity.onMotion(20, 0);
		assertEquals(View.GONE, visibility(MessageCodes.horizontalGuide));
		Thread.sleep(3000);
		activity.onMotion(20, 0);
		assertEquals(View.VISIBLE, visibility(MessageCodes.horizontalGuide));
		assertEquals(View.GONE, visibility(MessageCodes.idleIndicator));
		// 6 is inside the idle dead zone (7) but outside the active one (5).
		activity.onMotion(6, 0);
		assertEquals(View.VISIBLE, visibility(MessageCodes.horizontalGuide));
		// Once the tilt drops to 4 on one axis and 7 on the other, the guide hides and the idle
		// indicator returns.
		activity.onMotion(4, 7);
		assertEquals(View.GONE, visibility(MessageCodes.horizontalGuide));
		assertEquals(View.VISIBLE, visibility(MessageCodes.idleIndicator));
	}

	@Test
	public void laneIsClearedWithoutStateOrCar() {
		LaneView lane = (LaneView) activity.findViewById(R.id.laneView);
		// An alert of kind None still draws the lane from its state. A null state clears the lane,
		// and so does a right index of 0.
		activity.onAlert(state(100, 500, 0, 0), AlertType.None);
		assertTrue(lane.hasLane());
		activity.onAlert(null, AlertType.NoDist);
		assertFalse(lane.hasLane());
		activity.onStateUpdate(state(100, 500, 2.0f, 0));
		assertEquals(View.VISIBLE, visibility(MessageCodes.yellowCrashImage));
		activity.onAlert(state(100, 0, 0, 0), AlertType.None);
		assertFalse(lane.hasLane());
	}
}
