/*
 * Shows the drive screen and acts as the live client of DetectorService. It starts the service so
 * a drive can outlive the screen, binds to it, and attaches itself for callbacks once both the
 * binding exists and the screen is resumed, whichever comes last. Service callbacks update the
 * speed, tilt, lane, alert and distance views. The first real position starts a one-off weather
 * fetch, whose result comes back through the Handler. The leavingForAppScreen flag is set before
 * opening the app's own screens or exiting, and it tells onPause to pause detection as well as
 * detach.
 */
package com.norderia.iOnRoad.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.iOnRoad;
import com.norderia.iOnRoad.carlocator.CarLocatorActivity;
import com.norderia.iOnRoad.intro.IntroductionActivity;
import com.norderia.iOnRoad.service.AlertType;
import com.norderia.iOnRoad.service.DetectorCallbacks;
import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.service.DetectorState;
import com.norderia.iOnRoad.service.ServiceBinder;
import com.norderia.iOnRoad.stats.DeviceInfo;
import com.norderia.iOnRoad.stats.MountState;
import com.norderia.iOnRoad.worker.WeatherFetcher;
import com.norderia.iOnRoad.worker.WeatherResult;
import com.norvetec.INorveTecDelegate;
import com.norvetec.NorveTec;
import com.norvetec.models.Product;

/**
 * The main screen. It starts and binds DetectorService and receives its events while shown: speed,
 * GPS, lane, alerts, tilt, dark camera, call state and the end of a drive, and the weather of the
 * first known place. Its buttons take snapshots, switch the camera, open the car locator and the
 * phone, navigation, music and gallery apps; its menu opens the intro, settings, share, shop and
 * help, or exits. The service calls back on the main thread.
 */
public class DetectorClientActivity extends TrackedActivity implements DetectorCallbacks, ServiceConnection,
		SurfaceHolder.Callback, View.OnClickListener, DialogInterface.OnClickListener, Handler.Callback,
		INorveTecDelegate {
	private DetectorService service;
	private boolean shown;
	/**
	 * Set when the user leaves for another screen of the app (or exits): detaching then pauses
	 * detection, so the service stops the run and frees the camera until the screen is back.
	 */
	private boolean leavingForAppScreen;
	private SharedPreferences preferences;
	private final Handler handler = new Handler(this);
	private WeatherFetcher weatherFetcher;
	private TiltIndicator tiltIndicator;
	private SurfaceHolder previewHolder;
	private float speedKmh;

	private SurfaceView cameraPreview;
	private LaneView laneView;
	private TextView speedText;
	private TextView speedUnitsText;
	private TextView distanceText;
	private TextView cameraButtonText;
	private TextView weatherTemperature;
	private TextView weatherPlace;
	private ImageView weatherIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lane and tilt views scale by the screen size, which must be known first.
		iOnRoad.cacheScreenSize(this);
		// Keep-screen-on stops the display from sleeping during a drive, when the screen is seldom
		// touched.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.detector_client);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The intro sends RunByIntro when it is done, so the next start comes straight here.
		if (getIntent().getBooleanExtra("RunByIntro", false)) {
			preferences.edit().putBoolean("show_intro", false).commit();
		}

		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
		cameraPreview.getHolder().addCallback(this);
		laneView = (LaneView) findViewById(R.id.laneView);
		speedText = (TextView) findViewById(R.id.speedText);
		speedUnitsText = (TextView) findViewById(R.id.speedUnitsText);
		distanceText = (TextView) findViewById(R.id.distanceText);
		cameraButtonText = (TextView) findViewById(R.id.cameraButtonText);
		weatherTemperature = (TextView) findViewById(R.id.weatherTemperature);
		weatherPlace = (TextView) findViewById(R.id.weatherPlace);
		weatherIcon = (ImageView) findViewById(R.id.weatherIcon);

		// All seven board buttons share the same images and report to this activity's onClick,
		// which tells them apart by view id. The binders need not be kept, because the views hold
		// their listeners.
		for (int id : new int[] { R.id.snapshotButton, R.id.cameraButton, R.id.carLocatorButton, R.id.phoneButton,
				R.id.navigationButton, R.id.musicButton, R.id.galleryButton }) {
			new ButtonBinder(this, this, id, R.drawable.main_button_normal, R.drawable.main_button_pressed);
		}

		// startService keeps the service running after this screen unbinds, so a drive can go on
		// in the background. Binding gives the direct reference used for callbacks.
		Intent intent = new Intent(this, DetectorService.class);
		startService(intent);
		bindService(intent, this, Context.BIND_AUTO_CREATE);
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
		shown = true;

		// Settings may have changed while away: units, tilt levels, camera.
		speedUnitsText.setText(isMetric() ? AppStrings.metricLabel : AppStrings.imperialLabel);
		findViewById(R.id.tiltPanel).setVisibility(preferences.getBoolean("show_levels", true) ? View.VISIBLE : View.GONE);
		tiltIndicator = new TiltIndicator(this);

		// If the binding is not there yet, onServiceConnected attaches once it arrives, so the
		// order of resume and connection does not matter.
		if (service != null) {
			attach();
		}
	}

	@Override
	protected void onPause() {
		shown = false;

		if (service != null) {
			// Only a leave flagged by openAppScreen, the shop or exit pauses detection. Home,
			// another app or the screen turning off only detach, and the drive continues.
			if (leavingForAppScreen) {
				service.pauseDetection();
			}
			service.detachCallbacks();
		}

		// Cleared so the next pause, whatever its cause, starts unflagged.
		leavingForAppScreen = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled. If its result was already posted, it is dropped, so
		// handleMessage never runs on a destroyed screen.
		if (weatherFetcher != null) {
			weatherFetcher.cancel();
		}
		handler.removeMessages(MessageCodes.weatherResult);
		// Unbinding does not stop the service, which was also started with startService.
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * Back leaves the drive running in the background, unless it is not ready (a camera on but
	 * not mounted), in which case detachCallbacks stops it.
	 */
	@Override
	public void onBackPressed() {
		// The back press is labelled as running in the background only when the service is bound,
		// active and ready; otherwise it is labelled as an exit.
		TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.backLabel,
				service != null && service.isActive() && service.isReady() ? TrackingLabels.runInBackgroundLabel : TrackingLabels.exitLabel);
		super.onBackPressed();
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((ServiceBinder) binder).getService();

		// A connection that completes while the screen is paused waits for onResume to attach.
		if (shown) {
			attach();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// Callers check service for null, so the buttons act on nothing until a new connection.
		service = null;
	}

	/**
	 * attachCallbacks also starts a run, if none is active.
	 */
	private void attach() {
		service.attachCallbacks(this);
		showCamera();
	}

	/**
	 * The camera view shows in the augmented display mode (display_mode 1) while the camera is
	 * used; otherwise the service gets no preview surface.
	 */
	private void showCamera() {
		boolean useCamera = preferences.getBoolean("use_camera", true);
		// Both preferences are read fresh each time, so a toggle by the camera button takes effect
		// here at once.
		boolean cameraView = useCamera && preferences.getInt("display_mode", 0) == 1;

		cameraPreview.setVisibility(cameraView ? View.VISIBLE : View.GONE);
		cameraButtonText.setText(useCamera ? R.string.main_camera_off : R.string.main_camera_on);

		if (service != null) {
			// previewHolder is still null if the surface has not been created yet; surfaceCreated
			// then calls this again with the holder.
			service.setPreviewSurface(cameraView ? previewHolder : null, preferences.getBoolean("opposite_display", false));
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can appear before or after attach, so the holder is kept and passed on from
		// here as well.
		previewHolder = holder;

		if (shown) {
			showCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		previewHolder = null;

		if (service != null) {
			// The service is told to stop using a surface that is going away, and the current
			// opposite_display value goes along unchanged.
			service.setPreviewSurface(null, preferences.getBoolean("opposite_display", false));
		}
	}

	private boolean isMetric() {
		// An unset preference defaults to the metric value, so metric is assumed until the user
		// picks otherwise.
		return preferences.getString("list_speed_units", getString(AppStrings.speedUnitsIntl)).equals(getString(AppStrings.speedUnitsIntl));
	}

	public void onGpsEnabledChanged(boolean gpsEnabled) {
		// The service calls this from setGpsEnabled.
		findViewById(R.id.gpsOffText).setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
	}

	/**
	 * The service passes longitude first, then latitude, bearing, bearing rate, the speed in km/h
	 * and whether it is over the speed limit. A position of 0, 0 means no fix yet.
	 */
	public void onLocationUpdate(double longitude, double latitude, float bearing, float bearingRate, float speed, boolean overLimit) {
		// Kept for onAlert, which divides by it to turn the range into seconds.
		speedKmh = speed;
		// For example 100 km/h shows as 62 in mph.
		speedText.setText(Integer.toString(Math.round(isMetric() ? speed : speed * 0.621371f)));
		speedText.setTextColor(overLimit ? Color.RED : Color.WHITE);

		// Only the first real fix starts a fetch. weatherFetcher stays set for the life of this
		// screen, so neither later fixes nor a failed fetch start another.
		if (weatherFetcher == null && (longitude != 0 || latitude != 0)) {
			weatherFetcher = new WeatherFetcher(this, handler, longitude, latitude);
			weatherFetcher.start();
		}
	}

	public void onMotion(float pitch, float roll) {
		boolean cameraView = cameraPreview.getVisibility() == View.VISIBLE;

		// Pitch tilts the screen sideways and roll tilts the camera up or down.
		tiltIndicator.updateTilt(pitch, roll, cameraView);
		// The corner guides help to aim the camera until the phone counts as mounted.
		laneView.setGuidesVisible(cameraView && service != null && !service.isReady());
	}

	/**
	 * Called on each frame of a crash alert: red below the red alert distance, as in the service.
	 */
	public void onStateUpdate(DetectorState state) {
		// The red and yellow crash images exclude each other, so exactly one shows per frame.
		boolean red = state.heading < DeviceInfo.get().redAlertDistance;

		findViewById(MessageCodes.redCrashImage).setVisibility(red ? View.VISIBLE : View.GONE);
		findViewById(MessageCodes.yellowCrashImage).setVisibility(red ? View.GONE : View.VISIBLE);
		showLane(state);
	}

	/**
	 * Called on every other analysed frame, with no state below the analysis speed. A crash or lane
	 * alert type comes when that alert has ended (never in a test run); a nonzero level is an open
	 * lane departure, to the right when positive. The distance types grade the time to the car ahead.
	 */
	public void onAlert(DetectorState state, AlertType alertType) {
		showLane(state);

		// Without a state, the lane departure images keep their previous visibility.
		if (state != null) {
			findViewById(MessageCodes.ldwRightImage).setVisibility(state.level > 0 ? View.VISIBLE : View.GONE);
			findViewById(MessageCodes.ldwLeftImage).setVisibility(state.level < 0 ? View.VISIBLE : View.GONE);
		}

		// An ended alert hides its images even where the state above would show them, since this
		// runs after that step.
		if (alertType == AlertType.RedAlert || alertType == AlertType.YellowAlert) {
			findViewById(MessageCodes.redCrashImage).setVisibility(View.GONE);
			findViewById(MessageCodes.yellowCrashImage).setVisibility(View.GONE);
		} else if (alertType == AlertType.LDWAlert) {
			findViewById(MessageCodes.ldwRightImage).setVisibility(View.GONE);
			findViewById(MessageCodes.ldwLeftImage).setVisibility(View.GONE);
		}

		// Zero stands for no distance grade, and it equals none of the three colours.
		int color = alertType == AlertType.RedDist ? Color.RED : alertType == AlertType.YellowDist ? Color.YELLOW
				: alertType == AlertType.GreenDist ? Color.GREEN : 0;

		// The service grades smoothedSpeed / speed * 3.6, the seconds to the car ahead.
		if (color != 0 && speedKmh > 0) {
			distanceText.setBackgroundColor(color);
			// For example, a range of 30 at 54 km/h gives 30 / 54 * 3.6 = 2.0 s. The speedKmh
			// check above keeps this from dividing by zero when stopped.
			distanceText.setText(getString(R.string.main_distance, state.smoothedSpeed / speedKmh * 3.6f));
			distanceText.setVisibility(View.VISIBLE);
		} else {
			distanceText.setVisibility(View.GONE);
		}
	}

	/**
	 * As the service counts a car: lastIndex and thirdIndex found. They and secondIndex are the
	 * left, right and bottom of the lane at the car, bestFix and peakIndex (the horizon row) the
	 * vanishing point, and smoothedSpeed the range to the car ahead (none gives LaneView's 50).
	 */
	private void showLane(DetectorState state) {
		// Both side indices must be positive; otherwise the frame counts as having no car and the
		// lane is cleared.
		if (state != null && state.lastIndex > 0 && state.thirdIndex > 0) {
			laneView.updateLane(state.lastIndex, state.thirdIndex, state.secondIndex, state.bestFix, state.peakIndex, state.smoothedSpeed);
		} else {
			laneView.clearLane();
		}
	}

	public void onDriveEnded() {
		TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.quitDialogLabel, TrackingLabels.showLabel);
		// This activity answers both buttons through onClick(DialogInterface, int).
		new AlertDialog.Builder(this).setMessage(R.string.main_drive_ended)
				.setPositiveButton(R.string.main_stop, this)
				.setNegativeButton(R.string.main_keep_driving, this)
				.show();
	}

	/**
	 * The drive-ended question: stop exits, keep driving leaves the run as it is.
	 */
	public void onClick(DialogInterface dialog, int which) {
		TrackingLabels.trackEvent(TrackingLabels.quitDialogLabel,
				which == DialogInterface.BUTTON_POSITIVE ? TrackingLabels.exitLabel : TrackingLabels.runInBackgroundLabel, "");

		if (which == DialogInterface.BUTTON_POSITIVE) {
			exit();
		}
	}

	public void onImageBlackChanged(boolean imageBlack) {
		// The service reports here whether the camera image is black.
		findViewById(R.id.darkCameraHint).setVisibility(imageBlack ? View.VISIBLE : View.GONE);
	}

	/**
	 * The service calls this, with false, when a drive stops with auto_close_app on: the app
	 * then closes.
	 */
	public void onActiveChanged(boolean active) {
		// A change to true, or auto_close_app left off (its default), keeps the screen open.
		if (!active && preferences.getBoolean("auto_close_app", false)) {
			finish();
		}
	}

	public Context getContext() {
		return this;
	}

	public boolean handleMessage(Message msg) {
		// Messages other than the weather result return false, so the Handler's own handleMessage
		// may treat them.
		if (msg.what != MessageCodes.weatherResult) {
			return false;
		}

		// A failed fetch still posts a result, with no icon; it shows nothing.
		WeatherResult result = (WeatherResult) msg.obj;

		if (result.iconId != 0) {
			// An unset scale preference defaults to the international value, so the Celsius form
			// shows unless the US value is chosen. a() is shown for Fahrenheit and b() otherwise.
			boolean fahrenheit = preferences.getString("list_temperature_scale", getString(AppStrings.temperatureScaleIntl))
					.equals(getString(AppStrings.temperatureScaleUs));
			String temperature = fahrenheit ? result.data.a() : result.data.b();

			weatherIcon.setImageResource(result.iconId);
			// A missing temperature leaves the text empty, but the icon and place still show.
			weatherTemperature.setText(temperature == null ? "" : getString(fahrenheit ? R.string.main_fahrenheit : R.string.main_celsius, temperature));
			// Falls back to the country when no locality is known.
			weatherPlace.setText(result.locality != null ? result.locality : result.country);
			findViewById(R.id.weatherPanel).setVisibility(View.VISIBLE);
		}

		return true;
	}

	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.snapshotButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonLabel, TrackingLabels.snapshotLabel);
			if (service != null) {
				service.requestSnapshot();
			}
		} else if (id == R.id.cameraButton) {
			// The preference is flipped and committed first, so showCamera below reads the new
			// value. useCamera here is the value after the toggle.
			boolean useCamera = !preferences.getBoolean("use_camera", true);

			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.crashGuardLabel,
					useCamera ? TrackingLabels.activateLabel : TrackingLabels.deactivateLabel);
			preferences.edit().putBoolean("use_camera", useCamera).commit();
			// Without a service, only the preference and the view change.
			if (service != null) {
				if (useCamera) {
					service.enableCamera();
				} else {
					service.disableCamera();
				}
			}
			showCamera();
		} else if (id == R.id.carLocatorButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonLabel, TrackingLabels.carLocatorLabel);
			openAppScreen(new Intent(this, CarLocatorActivity.class));
		} else if (id == R.id.phoneButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonBoardLabel, TrackingLabels.phoneLabel);
			startActivity(new Intent(Intent.ACTION_DIAL));
		} else if (id == R.id.navigationButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonBoardLabel, TrackingLabels.navigationLabel);
			// The default navigation entry is SettingsActivity.navigationApp when set, and its
			// mapsApp otherwise.
			openApp(preferences.getString("navigation_app",
					SettingsActivity.navigationApp != null ? SettingsActivity.navigationApp : SettingsActivity.mapsApp));
		} else if (id == R.id.musicButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonBoardLabel, TrackingLabels.musicLabel);
			openApp(preferences.getString("music_app", SettingsActivity.musicApp));
		} else if (id == R.id.galleryButton) {
			TrackingLabels.trackEvent(TrackingLabels.clientLabel, TrackingLabels.buttonBoardLabel, TrackingLabels.galleryLabel);
			openApp(preferences.getString("gallery_app", SettingsActivity.galleryApp));
		}
	}

	/**
	 * Opens another app of the button board, given as "label|package|class" like the settings
	 * list entries; the drive goes on meanwhile.
	 */
	private void openApp(String app) {
		try {
			// split takes a regular expression, hence the escaped bar. An entry with fewer than
			// three parts throws ArrayIndexOutOfBoundsException, which the catch below handles
			// along with the rest.
			String[] parts = app.split("\\|");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(parts[1], parts[2]);
			// NEW_TASK starts the other app in its own task rather than on top of this screen's
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (RuntimeException e) {
			// No app set (null), or one that is no longer installed.
			Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	private void openAppScreen(Intent intent) {
		// The flag is set before starting the screen because onPause, which reads it, runs as the
		// new screen opens.
		leavingForAppScreen = true;
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detector_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menuIntro) {
			Intent intent = new Intent(this, IntroductionActivity.class);
			intent.putExtra("RunByMain", true);
			openAppScreen(intent);
		} else if (id == R.id.menuSettings) {
			openAppScreen(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.menuShare) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.main_share_text));
			startActivity(Intent.createChooser(intent, getString(R.string.main_menu_share)));
		} else if (id == R.id.menuAccessories) {
			// The shop opens a screen of its own, so this leave is flagged the same way
			// openAppScreen flags it.
			leavingForAppScreen = true;
			NorveTec shop = NorveTec.getInstance(this, this);
			shop.setTitle(getString(AppStrings.shopTitle));
			shop.showShop();
		} else if (id == R.id.menuHelp) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.main_help_address) + DebugLogger.buildQueryString(this))));
		} else if (id == R.id.menuExit) {
			exit();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Stops the drive (stopTracking stops the service too unless auto_run_service keeps it; with no
	 * drive it is stopped here) and closes the screen, freeing the camera.
	 */
	private void exit() {
		// Flagged so the onPause that finish brings also pauses detection.
		leavingForAppScreen = true;

		if (service != null) {
			if (service.isActive()) {
				// Leaving the drive by hand is its end cause, which lets the parking spot be saved.
				DeviceInfo.get().mountState = MountState.Exit;
				// The end cause must be set before stopTracking, which only turns NotSet into
				// Unmounted and so keeps Exit.
				service.stopTracking(false);
			} else {
				// With no active drive, nothing else stops the started service, so it is stopped
				// here directly.
				stopService(new Intent(this, DetectorService.class));
			}
		}

		finish();
	}

	public void purchaseComplete(Product product) {
		// Do nothing. Not used in this case.
	}

	public void purchaseCanceled() {
		// Do nothing. Not used in this case.
	}

	public void purchaseFailed(Product product, int code, String msg) {
		// Do nothing. Not used in this case.
	}
}
