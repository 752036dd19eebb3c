/*
 * Drives the app through its first-run screens under Robolectric, with shop, stats and weather
 * servers on local ports. follow and shoot work as a pair: follow takes the next intent the source
 * activity started, builds that activity with it and has shoot draw the window into an 800 by 480
 * PNG named with a running count. Steps must keep their order: the weather address is stored
 * before the launcher runs, and each click is followed by follow on the activity that started the
 * new screen.
 */
package com.norderia.iOnRoad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.ui.DetectorClientActivity;
import com.norvetec.server.ShopServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stats.StatsServer;
import weather.WeatherServer;

/**
 * The README's start command: starts the stand-in servers, launches the manifest's launcher
 * activity, follows the screens it opens as a first-time user does and writes a PNG of each to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {
	private static ShopServer shop;
	private static StatsServer stats;
	private static WeatherServer weather;
	/**
	 * The path is relative to the working directory the tests run in.
	 */
	private final File folder = new File("target/screens");
	/**
	 * A running count for file names; each shot adds one.
	 */
	private int shots;

	/** The servers start before the application, whose NorveTec.init loads the shop at once. */
	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a free port, and the ports are read back below.
		shop = ShopServer.start(0);
		stats = new StatsServer(0);
		weather = new WeatherServer(0);
		// The app takes its server addresses from these system properties.
		System.setProperty("norvetec.server", shop.address());
		System.setProperty("ionroad.stats_server", "http://127.0.0.1:" + stats.getPort());
		shop.trust();
	}

	@AfterClass
	public static void stopServers() {
		shop.stop();
		stats.stop();
		weather.stop();
	}

	@Test
	public void start() throws Exception {
		// commit writes synchronously, so the address is stored before the launcher reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("weather_server", "http://127.0.0.1:" + weather.getPort() + "/ig/api").commit();
		folder.mkdirs();
		// A phone has its storage mounted: the car locator reads its saved parking there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// setup takes the activity through create, start, post-create and resume.
		Activity launcher = Robolectric.buildActivity(iOnRoad.class).setup().get();
		Activity intro = follow(launcher, "introduction-splash");
		// Moving the clock on 2 s runs the splash screen's delayed work, which shows the licence
		// dialog.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		View dialog = eula.getWindow().getDecorView();
		// The width is fixed at the qualifier's 800; AT_MOST 480 lets the dialog keep its own
		// height up to the screen height.
		dialog.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		dialog.layout(0, 0, 800, dialog.getMeasuredHeight());
		shoot(dialog, "eula");
		// Accepting the dialog lets the intro screen go on.
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shoot(intro, "intro-chooser");

		intro.findViewById(MessageCodes.fullIntroButton).performClick();
		Activity full = follow(intro, "full-intro-1");
		// Pages 2 to 4 each take one next click, with a second of clock for the page change.
		for (int page = 2; page <= 4; page++) {
			full.findViewById(MessageCodes.nextButton).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			shoot(full, "full-intro-" + page);
		}
		// This click on the last page ends the full intro. Robolectric passes no result between
		// activities it builds separately, so the result code is handed to the intro screen by
		// hand below.
		full.findViewById(MessageCodes.nextButton).performClick();
		shadowOf(intro).receiveResult(full.getIntent(), shadowOf(full).getResultCode(), null);
		// Robolectric runs no service by itself: the drive service the main screen starts and binds
		// is created here, as the system would.
		DetectorService service = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1).get();
		// Binding to DetectorService now returns this service's binder, as if the system had
		// started it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DetectorService.class), service.onBind(null));
		Activity main = follow(intro, "main-screen");
		// Checks that finishing the intro opened the main drive screen.
		assertEquals(DetectorClientActivity.class, main.getClass());

		main.findViewById(R.id.carLocatorButton).performClick();
		Activity locator = follow(main, "car-locator");
		locator.findViewById(MessageCodes.settingsButton).performClick();
		follow(locator, "settings");
		// Both the settings screen and the shop are started from the locator, so it stays the
		// source for follow.
		locator.findViewById(MessageCodes.accessoriesButton).performClick();
		follow(locator, "shop");
	}

	/** Opens the screen the activity started last, and writes its picture. */
	private Activity follow(Activity from, String name) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call yields the following
		// screen; with none left it returns null and this line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Building the activity with the intent passes its extras to the new screen.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		shoot(screen, name);
		return screen;
	}

	private void shoot(Activity activity, String name) throws Exception {
		shoot(activity.getWindow().getDecorView(), name);
	}

	private void shoot(View view, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		// A width of 0 means the view was never laid out. It is then laid out at 800 by 480, which
		// at mdpi is the qualifier's 800dp by 480dp.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 800, 480);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Painting black first makes transparent parts of the window come out black rather than
		// clear.
		canvas.drawColor(Color.BLACK);
		view.draw(canvas);
		// The count goes up before formatting, so the tenth shot, settings, becomes
		// "10-settings.png".
		try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("%02d-%s.png", ++shots, name)))) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
