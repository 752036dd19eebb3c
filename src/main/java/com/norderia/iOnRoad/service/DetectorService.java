/*
 * Runs as a background service that watches the road through the camera during a drive and turns
 * native frame analysis into crash, lane-departure and following-distance alerts, safety points,
 * snapshots and a parking record. startTracking opens a drive: it registers the orientation sensor
 * and location updates, opens the camera and holds a wake lock. stopTracking closes the drive: it
 * saves the detector state, the run summary and parking, and sends stats. Between the two,
 * onLocationChanged supplies speed, bearing and acceleration, onSensorChanged supplies the horizon
 * row, and onPreviewFrame feeds each frame through AnalyzeImage into the shared DetectorState
 * before alerting. The state crosses into native code as a 12-float array and is kept between runs
 * as a comma-separated preference. A bound client activity gets updates through DetectorCallbacks;
 * without one, alerts open AlertActivity.
 */
package com.norderia.iOnRoad.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.SoundPlayer;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.carlocator.CreditManager;
import com.norderia.iOnRoad.carlocator.ParkingRecord;
import com.norderia.iOnRoad.carlocator.SaveParkingActivity;
import com.norderia.iOnRoad.worker.GpsTracker;
import com.norderia.iOnRoad.worker.PermissionWorker;
import com.norderia.iOnRoad.iOnRoad;
import com.norderia.iOnRoad.stats.AlertRecord;
import com.norderia.iOnRoad.stats.AverageSet;
import com.norderia.iOnRoad.stats.DeviceInfo;
import com.norderia.iOnRoad.stats.MountState;
import com.norderia.iOnRoad.stats.MovingAverage;
import com.norderia.iOnRoad.stats.RouteSegment;
import com.norderia.iOnRoad.stats.SensorEvent2;
import com.norderia.iOnRoad.stats.SensorReading;
import com.norderia.iOnRoad.stats.TimeRange;
import com.norderia.iOnRoad.ui.AlertActivity;
import com.norderia.iOnRoad.ui.AlertKind;
import com.norderia.iOnRoad.ui.DetectorClientActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DetectorService extends Service implements Camera.PreviewCallback, SensorEventListener, LocationListener, MediaScannerConnection.MediaScannerConnectionClient, TrackingListener {
	/**
	 * Process-wide flags. serviceRunning is set in onStartCommand and cleared in onDestroy, active
	 * is true between a successful startTracking and the teardown in stopTracking, and debugMode
	 * is reloaded from preferences by every loadDeviceInfo call.
	 */
	public static boolean serviceRunning, serviceStarted, active, debugMode, weakCpuExit;

	private boolean resolutionChecked, imageBlack, gpsEnabled, previewDisplaySet, oppositeDisplay, wasFast, testMode, integrityFailed, burstMode, overSpeedLimit;
	private float lastFollowTime, previousSpeed, speed, acceleration, bearing, bearingRate;
	private double latitude, longitude;
	private int altitude, snapshotsLeft, detectionFrames;
	private float accuracy;
	/**
	 * Every timestamp here is in milliseconds taken from System.nanoTime(), so they can only be
	 * compared with each other and never with wall-clock time.
	 */
	private long lastFrameTime, lastBearingTime, alertStart, alertLast, laneStart, laneLast, lastLaneOffset, lastSpeedHint, lastBlackCheck, lastLocationTime, lastLocationSave, lastSnapshotTime;

	public StatusNotifier notifier;
	/**
	 * bufferQueued is true while the single cameraBuffer is handed back to the camera; paused is
	 * set by pauseDetection and cleared again by both attachCallbacks and detachCallbacks.
	 */
	boolean bufferQueued, paused;
	/**
	 * Detection state shared with the native analyser; onCreate can restore it from the
	 * "result_data" preference.
	 */
	private DetectorState state = new DetectorState(this);
    /**
     * End time of the previous analysis; the gap between two analyses gives the frame rate, and 0
     * means no analysis has run yet.
     */
    long lastAnalysisTime = 0;
	/**
	 * Per-second rate of change of smoothedSpeed over the last five analysed frames; it is
	 * replaced by a fresh average whenever smoothedSpeed drops to zero or below.
	 */
	private MovingAverage accelAverage = new MovingAverage(5);
	/**
	 * The first preview frame after each openCamera is thrown away without analysis.
	 */
	private boolean firstFrame = true;
	/**
	 * Preview row of the horizon, which updateHorizonRow keeps inside the middle two thirds of the
	 * frame.
	 */
	private int horizonRow = 0;
	private int frameCount = 0;
	/**
	 * The open crash alert, or null when there is none; it is closed in processAlerts one second
	 * after the last frame that refreshed it.
	 */
	private AlertRecord activeAlert;
	private SensorReading laneAlert;
	/**
	 * Open stop interval, started when speed falls below 2 km/h after having gone over 20 km/h.
	 */
	private TimeRange currentRange;
	/**
	 * The single preview buffer, sized at 1.5 bytes per pixel for a YUV 4:2:0 frame; the camera
	 * only delivers a frame when this buffer has been queued back to it.
	 */
	byte[] cameraBuffer;
	
	private final IBinder binder = new ServiceBinder(this);
	private Handler messageHandler = new Handler(new FrameHandler(this));
	private DetectorCallbacks callbacks;
	private SurfaceHolder surfaceHolder;
	private DriveTracker driveTracker;
	private DialogService dialogService;
	private MediaScannerConnection mediaScanner;
	private String pendingScanPath;
	private BatteryReceiver batteryReceiver;
	private MotionTracker motionTracker;
	private FrameCache frameCache;
	Camera camera;
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Natives from the library that onCreate loads, so onCreate must run before any of these is
	 * called. AnalyzeImage reads the 12-float state array and writes its results back into the
	 * same array.
	 */
	public native static int Check(int key);
	public native static void AnalyzeImage(byte[] imageData, int width, int height, float camera_angle, int car_speed, int car_accel, boolean debug, boolean right_to_left, int[] pixels, float[] state);
	public native static void CreateSnapshot(byte[] imageData, int width, int height, int[] pixels, boolean debug, boolean adjust_contrast);
	public native static void YUVtoRGB(byte[] imageData, int width, int height, int[] pixels, boolean debug, boolean right_to_left);
	public native static int IsBlackImage(byte[] imageData, int width, int height);
	public native static void Finalize();
	
	@Override
	public void onCreate() {
		Log.i("iOnRoad", "Service Created");

		// Loaded before anything else, since later steps in the service call the native methods;
		// onDestroy calls Finalize as its counterpart.
		System.loadLibrary("norderia-ionroad-jni");

		com.google.android.apps.analytics.easytracking.a.a().a(this);
		iOnRoad.cacheScreenSize(this);
		DebugLogger.startLogging(this);
		// Must come before the testMode read below, because loadDeviceInfo copies the "test_mode"
		// preference into DeviceInfo.
		loadDeviceInfo();
		
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		testMode = DeviceInfo.get().testMode;

		// In test mode no GpsTracker is created, and startTracking and stopTracking skip
		// registering with it, so speed stays at the fixed test value.
		if (!testMode) {
			GpsTracker.create(this);
		}
		
		notifier = new StatusNotifier(this);
		SoundPlayer.initSounds(this);
		SoundPlayer.preloadSound(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// stopTracking writes this as 12 comma-separated floats. Any other field count leaves the
		// state at its defaults, and a field that is not a number makes Float.parseFloat throw out
		// of onCreate.
		String resultData = preferences.getString("result_data", "");
		
		if (!resultData.equals("")) {
			String[] parts = resultData.split(",");
			
			if (parts.length == 12) {
				float[] data = new float[parts.length];
				
				for (int i = 0; i < parts.length; i++) {
					data[i] = Float.parseFloat(parts[i]);
				}
				
				state.restoreFrom(data);
				// Restores the saved values but clears flagged and level, so the last drive's flag
				// and lane offset do not carry into a new one.
				state.flagged = false;
				state.level = 0;
			}
		}

		// Construction order follows the dependencies: BatteryReceiver takes the dialog service
		// and MotionTracker takes the battery receiver.
		dialogService = new DialogService(this);
		batteryReceiver = new BatteryReceiver(this, dialogService);
		batteryReceiver.register();
		motionTracker = new MotionTracker(batteryReceiver);
		frameCache = new FrameCache();
		
		// A fixed 60 km/h keeps speed above the 10 km/h frame-analysis threshold, so detection
		// runs without real movement.
		if (testMode || DetectorService.debugMode) {
			speed = 60;
		}
		
		motionTracker.start(this, this, testMode);
	}

	/**
	 * Fills the shared DeviceInfo, creating it if needed, from preferences, build and account
	 * data, and returns it. It runs in onCreate and again on every startTracking, so changed
	 * settings take effect at the start of each drive.
	 */
	private DeviceInfo loadDeviceInfo() {
		DeviceInfo info = DeviceInfo.get();
		
		if (info == null) {
			info = DeviceInfo.create();
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		debugMode = preferences.getBoolean("debug_mode", false);

		info.userId = getUserId(this, preferences);
		info.deviceId = getDeviceId(this, preferences);
		info.appVersion = getAppVersion(this);
		info.deviceModel = Build.MODEL;
		info.osVersion = Build.VERSION.RELEASE;
		info.cpuSpec = iOnRoad.getCpuSpec();
		info.maxMemory = Runtime.getRuntime().maxMemory();
		info.screenSize = String.format(Locale.US, "%dx%d", DebugLogger.screenWidth, DebugLogger.screenHeight);
		info.previewSize = String.format(Locale.US, "%dx%d", DebugLogger.baseWidth, DebugLogger.designHeight);
		info.bubbleAlertEnabled = preferences.getBoolean("bubble_alert", true);
		info.ldwAlertEnabled = preferences.getBoolean("ldw_alert", true);
		info.activeSoundEnabled = preferences.getBoolean("active_sound", true);
		SoundPlayer.setVolumeAdjustEnabled(info.activeSoundEnabled);
		info.useSpeaker = preferences.getBoolean("use_speaker", true);
		info.yellowAlertDistance = preferences.getFloat("yellow_alert", 2.5f);
		info.redAlertDistance = preferences.getFloat("red_alert", 1.5f);
		info.bubbleAlertTime = preferences.getFloat("bubble_alert_time", 0.7f);
		info.batteryHigh = preferences.getInt("battery_level_high", 20);
		info.batteryLow = preferences.getInt("battery_level_low", 10);
		
		String s = preferences.getString("list_hood_visibility", getString(R.string.settings_hood_visibility_default));
		
		// Maps the hood setting to the percentage of frame rows hidden at the bottom, which is 15,
		// 30 or 0 for any other value; onPreviewFrame uses it to limit the analysed rows.
		info.hoodVisibility = s.equals(getString(R.string.settings_hood_visibility_15)) ? 15 : s.equals(getString(R.string.settings_hood_visibility_30)) ? 30 : 0;		
		info.distanceChange = preferences.getInt("dist_change", 0);
		info.saveParkingMode = preferences.getString("save_parking", getString(R.string.settings_save_parking_activity));
		info.parkingNotification = preferences.getBoolean("parking_notification", true);
		info.summaryNotification = preferences.getBoolean("summary_notification", true);
		
		s = preferences.getString("list_speed_units", getString(R.string.settings_speed_units_metric));
		
		boolean isMetric = s.equals(getString(R.string.settings_speed_units_metric));
		
		// The limit is stored in the user's units. For non-metric units it is turned from mph into
		// km/h so it can be compared with GPS speed: 60 / 0.621371 = 96.56, truncated to 96.
		info.speedLimit = preferences.getInt("speed_limit", 0);
		
		if (!isMetric) {
			info.speedLimit = (int)(info.speedLimit / 0.621371f);
		}
		
		info.testMode = preferences.getBoolean("test_mode", false);

		final Account account = getGoogleAccount(this);
		
		if (account != null) {
			info.accountName = account.name;
			info.accountType = account.type;
			// The chosen account's name is also saved under "email_account".
			preferences.edit().putString("email_account", info.accountName).commit();
		}
		
		// alertMode is only changed when the "a" preference matches one of the two known labels;
		// otherwise it keeps its current value.
		s = preferences.getString("a", "");
		
		if (s.equals(getString(R.string.settings_alert_mode_notifications))) {
			info.alertMode = "Notifications";
		} else if (s.equals(getString(R.string.settings_alert_mode_full_screen))) {
			info.alertMode = "FullScreen";
		}
		
		info.refresh();
		info.initialBearing = preferences.getFloat("initial_bearing", 0.5f);

		com.flurry.android.e.b(info.userId);
		
		return info;
	}

	/**
	 * Returns the stored "user_id". The first time, it builds one from the telephony device ID, or
	 * else from ANDROID_ID, a dash and an account CRC32 (0 to 4294967295) or nanoTime, then stores
	 * it.
	 */
	public static String getUserId(Context context, SharedPreferences preferences) {
		String userId = preferences.getString("user_id", "");
		
		if (userId.equals("")) {
        	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	userId = telephonyManager.getDeviceId();

        	if (userId == null) {
        		long id = 0;
        		final Account account = getGoogleAccount(context);
                
                if (account != null) {
	                CRC32 crc = new CRC32();
	                // CRC32 of the account name followed by its type, encoded with the platform
	                // default charset.
	                crc.update(new StringBuilder().append(account.name).append(account.type).toString().getBytes());
	                id = crc.getValue();
                } else {
                	id = System.nanoTime();
                }
        		
        		userId = new StringBuilder().append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append("-").append(Long.toString(id)).toString();
        	}

        	preferences.edit().putString("user_id", userId).commit();
        	
        	// Credits start at 5 only when a new user ID is created and no "clc" preference exists
        	// yet.
        	if (preferences.getString("clc", null) == null) {
        		CreditManager.init(preferences, userId, 5);
        	}
		}
		
		return userId;
	}
	
	/**
	 * Returns the package's versionName, or "" if the package lookup fails. The ComponentName is
	 * only used to get the package name of the context's class.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		
		try {
			ComponentName component = new ComponentName(context, context.getClass().getName());
			PackageInfo info = context.getPackageManager().getPackageInfo(component.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	/**
	 * Like getUserId, created once and reused from preferences: the telephony device ID, or the
	 * hardware ID on devices without one.
	 */
	public static String getDeviceId(Context context, SharedPreferences preferences) {
		String deviceId = preferences.getString("device_id", "");
		
		if (deviceId.equals("")) {
			deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			
			if (deviceId == null) {
				deviceId = getHardwareId(context, preferences);
			}
			
			preferences.edit().putString("device_id", deviceId).commit();
		}
		
		return deviceId;
	}
	
	/**
	 * Like getUserId, created once and reused from preferences: ANDROID_ID, which belongs to the
	 * device rather than to its phone line or account.
	 */
	public static String getHardwareId(Context context, SharedPreferences preferences) {
		String hardwareId = preferences.getString("hardware_id", "");
		
		if (hardwareId.equals("")) {
			hardwareId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// A device without ANDROID_ID gets nanoTime, as getUserId does without an account.
			if (hardwareId == null) {
				hardwareId = Long.toString(System.nanoTime());
			}
			
			preferences.edit().putString("hardware_id", hardwareId).commit();
		}
		
		return hardwareId;
	}
	
	/**
	 * Returns the package name, or "" when the package cannot be found.
	 */
	public static String getAppId(Context context) {
		String appId = "";
		
		try {
			ComponentName component = new ComponentName(context, context.getClass().getName());
			PackageInfo info = context.getPackageManager().getPackageInfo(component.getPackageName(), 0);
			appId = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return appId;
	}
	
	/**
	 * The build's mode. A published build's mode ends with "p", which keeps the intro chooser open.
	 */
	public static String getModeSuffix(Context context) {
		return context.getString(R.string.mode_suffix);
	}

	/**
	 * Returns the first account of the first type that has any, trying "com.google", then
	 * "com.facebook.auth.login", then every account on the device; returns null when the device
	 * has no accounts.
	 */
	private static Account getGoogleAccount(Context context) {
    	AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		
        if (accounts.length == 0) {
        	accounts = manager.getAccountsByType("com.facebook.auth.login");
        }
        
        if (accounts.length == 0) {
            accounts = manager.getAccounts();
        }
        
		if (accounts.length == 0) {
		    return null;
		}
		
		Account account = accounts[0];
		return account;
	}

	@Override
	public void onDestroy () {
		Log.i("iOnRoad", "Service Destroyed");

		// stopTracking runs before DeviceInfo.clear because its teardown still reads DeviceInfo;
		// it does nothing when no drive is active.
		motionTracker.stop();
		batteryReceiver.unregister();
		stopTracking(false);
		DeviceInfo.clear();
		Finalize();
		GpsTracker.shutdown();

		if (mediaScanner != null) {
			mediaScanner.disconnect();
			mediaScanner = null;
		}

		serviceRunning = false;
		notifier.stop();
		DebugLogger.stopLogging();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		serviceRunning = true;
		
		// Called on every start command, not only the first.
		notifier.start();
		
		// The system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Drive detection only updates the notification while no drive is active, so it cannot replace
	 * the Active state.
	 */
	@Override
	public final void onDetectingDrive() {
		if (!active) {
			setState(DriveState.Detecting_Drive);
		}
	}

	@Override
	public final void onIdle() {
		if (!active) {
			setState(DriveState.Idle);
		}
	}

	/**
	 * Starts a drive unless one is already active. It returns silently without starting when the
	 * package has no classes.dex, when Check does not return 7090, when any exception occurs
	 * during that check, or when the camera is wanted but cannot be opened.
	 */
	@Override
	public final void startTracking(boolean userInteraction, float initialSpeed) {
		if (!active) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    	boolean useCamera = preferences.getBoolean("use_camera", true);
	    	boolean autoRunApp = preferences.getBoolean("auto_run_app", true);
			oppositeDisplay = preferences.getBoolean("opposite_display", false);
	    	
	    	try {
		    	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		    	Signature[] signatures = packageInfo.signatures;
		    	ZipFile zipFile = new ZipFile(this.getApplicationInfo().sourceDir);
		    	ZipEntry classes = zipFile.getEntry("classes.dex");
		    	
		    	if (classes == null) {
		    		return;
		    	}
		    	
		    	// The CRC of classes.dex is combined by XOR with the hash of the first signing
		    	// certificate. Any result other than 7090 is sent to the dialog service as arg1,
		    	// and a result of 0 is also recorded as an event.
		    	int integrity = Check((int)classes.getCrc() ^ signatures[0].hashCode());
		    	
		    	if (integrity != 7090) {
		    		integrityFailed = true;
		    		dialogService.sendMessage(dialogService.obtainMessage(MessageCodes.MSG_INTEGRITY, integrity, 0));
		    		
		    		if (integrity == 0) {
	    				TrackingLabels.trackEvent(TrackingLabels.serviceLabel, TrackingLabels.unauthorizedLabel, "");
	    				com.flurry.android.e.a(TrackingLabels.unauthorizedClickLabel);
		    		}

		    		return;
		    	}
	    	} catch (Exception e) {
	    		return;
	    	}
	    	
	    	integrityFailed = false;
			
			// With "use_camera" off, the camera stays null and the drive runs on location and
			// sensors alone; isReady then returns true.
			if (!useCamera || openCamera()) {
		    	active = true;
		    	driveTracker = new DriveTracker();
		    	com.google.android.apps.analytics.easytracking.a.a().a(driveTracker);
		    	com.flurry.android.e.a(this, getString(R.string.flurry_key));
		    	TrackingLabels.trackEvent(TrackingLabels.serviceLabel, TrackingLabels.startedLabel, "");

		    	if (userInteraction) {
		    		com.flurry.android.e.a(TrackingLabels.addLabel);
		    	}

		    	if (!autoRunApp) {
		    		com.flurry.android.e.a(TrackingLabels.backgroundLabel);
		    	}

		    	// The dim wake lock is held for the whole drive, and only the teardown in
		    	// stopTracking releases it; active is set only on this path, which is why that
		    	// release can rely on the lock existing.
		    	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.wake_lock_tag));
	    		wakeLock.acquire();
	    		// Orientation drives the horizon row; the accelerometer is registered only for
	    		// verbose logging.
	    		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
		    			SensorManager.SENSOR_DELAY_NORMAL);
		    	
		    	if (DebugLogger.verboseLogEnabled) {
		    		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			    			SensorManager.SENSOR_DELAY_NORMAL);
		    	}

		    	// Clears timings left from the previous drive, so the first bearing rate and the
		    	// score deltas in processAlerts do not span two drives.
		    	lastFollowTime = 0;
		    	lastFrameTime = 0;
		    	lastBearingTime = 0;
		    	bearingRate = 0;
		    	
		    	if (!testMode) {
			    	GpsTracker.getInstance().register(this, 0);
		    	}
		    	
		    	// The caller's speed seeds frame analysis until the first location with a speed
		    	// arrives.
		    	this.speed = initialSpeed;
		    	lastSnapshotTime = 0;
		    	frameCache.clear();

		    	DeviceInfo info = loadDeviceInfo();
		    	boolean shouldShowPrompt = false;
				info.onStart(userInteraction, callbacks == null, useCamera);
		    	
		    	// No bound client: either launch the client activity, or show a prompt and leave
		    	// the notification state unchanged for now.
		    	if (callbacks == null) {
			    	if (autoRunApp) {
			    		Intent intent = new Intent(Intent.ACTION_VIEW);
			    		intent.setClassName(this, DetectorClientActivity.class.getName());
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		startActivity(intent);
			    	} else {
			    		shouldShowPrompt = true;
			    		notifier.showPrompt();
			    	}
		    	}
		    	
		    	if (!shouldShowPrompt) {
		    		setState(DriveState.Active);
		    	}

		    	batteryReceiver.setActive(true);
		    	
		    	// PermissionWorker.running keeps more than one worker from running at the same
		    	// time.
		    	if (!PermissionWorker.running) {
		    		new PermissionWorker(this, dialogService, userInteraction).start();
		    	}
		    	
		    	if (info.activeSoundEnabled) {
		    		SoundPlayer.playBeep();
		    	}
		    }
		}			
	}

	@Override
	public final void stopTracking(boolean canceledNotification) {
		if (active) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoClose = preferences.getBoolean("auto_close_app", false);
			
			if (canceledNotification && (!autoClose && callbacks != null || camera == null)) {
				if (callbacks != null && camera != null) {
					callbacks.onDriveEnded();
				}
			} else {
	    		active = false;
		    	wakeLock.release();
	    		sensorManager.unregisterListener(this);
	    		
	    		if (!testMode) {
	    			GpsTracker.getInstance().unregister(this);
	    		}
	    		
				batteryReceiver.setActive(false);
		    	DeviceInfo info = DeviceInfo.get();

		    	// A stop interval still open when the drive ends is closed into the stats here.
		    	if (currentRange != null) {
		    		info.addTimeRange(currentRange);
		    		currentRange = null;
		    	}
		    	
		    	// A mount state never set during the drive is recorded as Unmounted, and
		    	// saveParking checks for that value.
		    	if (info.mountState == MountState.NotSet) {
		    		info.mountState = MountState.Unmounted;
		    	}
		    	
		    	info.oppositeDisplay = oppositeDisplay;
		    	info.longAverage = AverageSet.analysisTime.getTotalAverage();
		    	info.shortAverage = AverageSet.frameRate.getTotalAverage();
		    	info.finishRun();
		    	
		    	if (!testMode) {
		    		com.flurry.android.e.a(canceledNotification ? TrackingLabels.autoCloseLabel : TrackingLabels.exitClickLabel);
		    	}

		    	// Sorts the run for analytics into one label: no camera, no algorithm runs, no
		    	// detections, lane only, car only, or both.
		    	if (camera == null) {
		    		com.flurry.android.e.a(TrackingLabels.crashGuardOffLabel);
		    	} else if (info.algorithmCount == 0) {
		    		com.flurry.android.e.a(TrackingLabels.noAlgorithmLabel);
		    	} else {
		    		if (info.carCount == 0 && info.laneCount == 0) {
		    			com.flurry.android.e.a(TrackingLabels.noDetectionLabel);
		    		} else if (info.carCount == 0){
		    			com.flurry.android.e.a(TrackingLabels.onlyLaneLabel);
		    		} else if (info.laneCount == 0){
		    			com.flurry.android.e.a(TrackingLabels.onlyCarLabel);
		    		} else {
		    			com.flurry.android.e.a(TrackingLabels.fullDetectionLabel);
		    		}
		    	}
		    	
		    	TrackingLabels.trackEvent(TrackingLabels.serviceLabel, TrackingLabels.stoppedLabel, "");
		    	com.google.android.apps.analytics.easytracking.a.a().c();
		    	com.flurry.android.e.a(this);
				driveTracker = null;

		    	// The camera is released only when no client is bound; a bound client keeps the
		    	// preview and gets zero pitch and roll.
		    	if (callbacks == null) {
		    		releaseCamera();
		    	} else {
		    		callbacks.onMotion(0, 0);
		    	}

		    	boolean autoReopen = preferences.getBoolean("auto_run_service", false);
		    	if (autoClose && callbacks != null) callbacks.onActiveChanged(false);
		    	// duration is in milliseconds.
		    	long duration = info.runEndTime - info.runStartTime;

		    	// Parsed as (not test mode, over 60 s and some drive time) or debugMode. The state
		    	// is saved as 12 comma-joined floats such as "1.0,0.0,...", which onCreate reads
		    	// back; the summary and parking are saved only in this case, and saveParking's
		    	// result is ignored.
		    	if (!testMode && duration > 60000 && info.getDriveTime() > 0 || DetectorService.debugMode) {
		    		float data[] = new float[12];
		    		state.toArray(data);

			    	String resultData = Float.toString(data[0]);
			    	for (int i = 1; i < data.length; i++) {
			    		resultData = resultData + "," + data[i];
			    	}

					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("result_data", resultData).commit();

	    			saveRunSummary(preferences, info);
	    			saveParking();
		    	}

		    	// Stats go out for any run longer than 3 s unless "dont_send_stats" is set, test
		    	// mode included.
		    	if (!preferences.getBoolean("dont_send_stats", false) && duration > 3000) {
		    		info.sendStats(this);
		    	}
				
				DeviceInfo.create().refresh();
				// Test mode lasts one drive only: the preference is cleared at every teardown.
				preferences.edit().putBoolean("test_mode", false).commit();
		    	setState(DriveState.Idle);

		    	if (info.activeSoundEnabled) {
		    		SoundPlayer.playClick();
		    	}

		    	// The service stays alive for auto-reopen only outside test mode.
		    	if (!autoReopen || testMode) {
		    		stopSelf();
		    	}
			}
		}
	}
	
	@Override
	public final void setGpsEnabled(boolean enabled) {
		if (callbacks != null) {
			callbacks.onGpsEnabledChanged(enabled);
		}
		
		gpsEnabled = enabled;
		
		if (active) {
			setState(DriveState.Active);
		} else if (motionTracker.isDriving()) {
			setState(DriveState.Detecting_Drive);
		}
	}
	
	@Override
	public final void onCallActiveChanged(boolean inCall) {
		if (!inCall) {
			SoundPlayer.disableSpeakerphone();
		}
		
		if (active) {
			DeviceInfo info = DeviceInfo.get();
			
			if (info != null && info.useSpeaker && inCall) {
				SoundPlayer.enableSpeakerphone();
			}
		}
	}

	@Override
	public final boolean isActive() {
		return active;
	}
	
	/**
	 * Ready means the drive can go on without a client: there is no camera, or the motion tracker
	 * reports a mount or a mount alert.
	 */
	public final boolean isReady() {
		return camera == null || motionTracker.hasMountedAlert() || motionTracker.isMounted(false);
	}

	/**
	 * Binding a client reloads the horizon row and counters, then calls startTracking, which does
	 * nothing if a drive is already active.
	 */
	public final void attachCallbacks(DetectorCallbacks callbacks) {
		this.callbacks = callbacks;
		updateHorizonRow();
		DeviceInfo.get().resetCounters();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		burstMode = preferences.getBoolean("burst_mode", false);
		dialogService.setCallbacks(callbacks);
		startTracking(false, speed);
		paused = false;
	}
	
	/**
	 * When the client leaves while the service runs, the drive is stopped, the camera freed and
	 * GPS paused if the service is not ready or the client asked to pause; otherwise detection
	 * goes on in the background, with a prompt if the mount state is still unset.
	 */
	public final void detachCallbacks() {
		callbacks = null;
    	dialogService.clearCallbacks();
		
		if (serviceRunning) {
	    	DeviceInfo.get().updateRunStats();
			
			if (!isReady() || paused) {
				stopTracking(false);
				releaseCamera();
				motionTracker.pauseGps();
			} else if (DeviceInfo.get().mountState == MountState.NotSet) {
				com.flurry.android.e.a(TrackingLabels.backgroundLabel);
				notifier.showPrompt();
			}
		}
		
		paused = false;
	}
	
	public final void pauseDetection() {
		paused = true;
	}
	
	/**
	 * Records the camera-on choice in DeviceInfo when it exists, then opens the camera; the result
	 * is openCamera's.
	 */
	public final boolean enableCamera() {
		DeviceInfo info = DeviceInfo.get();
		
		if (info != null) {
			info.setCameraOn(true);
		}
		
		return openCamera();
	}

	public final void disableCamera() {
		DeviceInfo info = DeviceInfo.get();
		
		if (info != null) {
			info.setCameraOn(false);
		}
		
		releaseCamera();
	}
	
	/**
	 * Attaches the client's preview surface. With no camera it only remembers the holder and
	 * orientation for openCamera and returns false. Otherwise it returns true once the camera
	 * shows the holder, or shows nothing when holder is null. The same holder and orientation is a
	 * no-op.
	 */
	public final boolean setPreviewSurface(SurfaceHolder holder, boolean oppositeDisplay) {
		boolean ok = false;
		
		if (camera == null) {
			surfaceHolder = holder;
			this.oppositeDisplay = oppositeDisplay;
			return ok;
		}
		
		try {
			if (holder == null) {
				camera.setPreviewDisplay(null);
				ok = true;
				surfaceHolder = null;
			} else if (holder == surfaceHolder && oppositeDisplay == this.oppositeDisplay) {
				ok = true;
			} else {
				// The first surface on a running preview with unchanged orientation is attached
				// directly. A new surface or a new orientation needs a stopped preview, so the
				// callback is removed, the preview restarted and the callback set again.
				if (!previewDisplaySet && oppositeDisplay == this.oppositeDisplay) {
					camera.setPreviewDisplay(holder);
				} else {
					camera.setPreviewCallbackWithBuffer(null);
					camera.stopPreview();
					camera.setPreviewDisplay(holder);
					
					// Rotation is only set when the old or new value is opposite; when both are
					// false it is already 0.
					if (oppositeDisplay || this.oppositeDisplay) {
						camera.setDisplayOrientation(oppositeDisplay ? 180 : 0);
					}
					
					camera.setPreviewCallbackWithBuffer(this);
					camera.startPreview();
					// The buffer is marked not queued, and a single MSG_FRAME_TIMEOUT is posted
					// 500 ms later unless one is already pending.
					bufferQueued = false;
					
					if (!messageHandler.hasMessages(MessageCodes.MSG_FRAME_TIMEOUT)) {
						messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_FRAME_TIMEOUT, 500);
					}
				}
				
				surfaceHolder = holder;
				this.oppositeDisplay = oppositeDisplay;
				previewDisplaySet = true;
				ok = true;
			}
		} catch (Exception e) {
			// Any camera error during the switch releases the camera, and the method returns
			// false.
			Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
			releaseCamera();
		}

		return ok;
	}
	
    /**
     * Ignored while a burst is still pending. A burst is 10 frames for whitelisted users in burst
     * mode, 3 for others, and 1 outside burst mode; onPreviewFrame uses up one per frame.
     */
    public final void requestSnapshot() {
    	if (this.snapshotsLeft > 0) {
    		return;
    	}
    	
    	if (burstMode) {
    		snapshotsLeft = DebugLogger.isWhitelistedDevice(DeviceInfo.get().userId) ? 10 : 3;
    	} else {
    		snapshotsLeft = 1;
    	}
    	
    	if (DeviceInfo.get() != null) {
    		DeviceInfo.get().snapshotCount++;
    	}
    	
    	SoundPlayer.playAlert();
    }

	/**
	 * Maps the average horizon offset onto frame rows and clamps it. With 480 rows and an offset
	 * of 0.25: 0.25 × 240 + 240 = 300. The clamp keeps it within 80 to 399, and an offset of 0
	 * gives row 240.
	 */
	private void updateHorizonRow() {
		horizonRow = (int)(AverageSet.horizonOffset.getTotalAverage() * DebugLogger.designHeight / 2.0f) + DebugLogger.designHeight / 2;
		
		if (horizonRow < DebugLogger.designHeight / 6) {
			horizonRow = DebugLogger.designHeight / 6;
		}
		
		if (horizonRow >= DebugLogger.designHeight - DebugLogger.designHeight / 6) {
			horizonRow = DebugLogger.designHeight - DebugLogger.designHeight / 6 - 1;
		}
	}

	/**
	 * Returns true at once if the camera is already open. Otherwise it opens, configures and
	 * starts the preview; any stage that fails shows a toast, frees the camera and returns false.
	 */
	private boolean openCamera() {
		boolean ok = true;
		
		if (camera == null) {
	    	firstFrame = true;
			
			try {
				camera = Camera.open();
			} catch (Exception e) {
				Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
				return false;
			}

			try {
				if (!configureCamera()) {
		    		throw new Exception();
		    	}
			} catch (Exception e) {
				Toast.makeText(this, R.string.camera_config_failed, Toast.LENGTH_LONG).show();
				
				if (camera != null) {
					camera.release();
					camera = null;
				}
				
				return false;
			}
	    	
			try {
				camera.setPreviewCallbackWithBuffer(this);
		    	
		    	// Allocated once and reused. Its size comes from dimensions that configureCamera
		    	// fixes on its first successful check, for example 640 × 480 × 1.5 = 460800 bytes.
		    	if (cameraBuffer == null) {
		    		cameraBuffer = new byte[(int)(DebugLogger.baseWidth * DebugLogger.designHeight * 1.5)];
		    	}
		    	
		    	camera.addCallbackBuffer(cameraBuffer);
		    	bufferQueued = true;
		    	// The preview starts without a surface when none is known; setPreviewSurface
		    	// attaches one later through its not-yet-set path.
		    	camera.setDisplayOrientation(oppositeDisplay ? 180 : 0);
		    	camera.startPreview();

		    	if (this.surfaceHolder != null) {
		    		camera.setPreviewDisplay(surfaceHolder);
		    		previewDisplaySet = true;
		    	} else {
		    		previewDisplaySet = false;
		    	}
			} catch (Exception e) {
				Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
				
				if (camera != null) {
			    	// releaseCamera already sets camera to null.
			    	releaseCamera();
					camera = null;
				}
				
				ok = false;
			}
		}
		
		return ok;
	}

	/**
	 * Ignores errors so that release is always tried and the fields are always reset. Clearing
	 * surfaceHolder means a client must pass its surface again after the next openCamera.
	 */
	private void releaseCamera() {
		if (camera != null) {
			try {
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
			} catch (Exception e) {
				
			}
			
			try {
				camera.release();
			} catch (Exception e) {
				
			}
	    	
	    	camera = null;
	    	surfaceHolder = null;
	    	previewDisplaySet = false;
		}
	}
	
	/**
	 * Picks the preview size once per service instance: 640x480 when offered, otherwise 800x600
	 * scaled by 0.8. It returns false when neither is offered, and openCamera treats that as
	 * failure. The field of view and infinity focus are set on a best-effort basis.
	 */
	private boolean configureCamera() {
    	Camera.Parameters parameters = camera.getParameters();
    	
		try {
			DeviceInfo.get().fieldOfView = String.format(Locale.US, "%3.2fx%3.2f", parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle());
		} catch (Exception e) {
			
		}

		if (!resolutionChecked) {
	    	DebugLogger.largePreview = true;
	    	
	        for (Camera.Size s: parameters.getSupportedPreviewSizes()) {
	        	// A 640x480 match ends the search; an 800x600 match is only noted, so a 640x480
	        	// size later in the list still wins.
	        	if (s.width == 640 && s.height == 480) {
	        		DebugLogger.largePreview = false;
	        		resolutionChecked = true;
	        		break;
	        	} else if (s.width == 800 && s.height == 600) {
	        		resolutionChecked = true;
	        	}
	        }

	        if (!resolutionChecked) {
	        	return false;
	        }
	        
	        if (DebugLogger.largePreview) {
	        	// 800 × 0.8 and 600 × 0.8 give 640x480, the same output size as the small preview.
	        	DebugLogger.previewScale = 0.8f;
	        	DebugLogger.baseWidth = 800;
	        	DebugLogger.designHeight = 600;
	        } else {
	        	DebugLogger.previewScale = 1;
	        	DebugLogger.baseWidth = 640;
	        	DebugLogger.designHeight = 480;
	        }
		}
		
    	parameters.setPreviewSize(DebugLogger.baseWidth, DebugLogger.designHeight);
    	camera.setParameters(parameters);
    	
		try {
			parameters.set("focus-mode", "infinity");
			camera.setParameters(parameters);
		} catch (Exception e) {
			
		}
		
		return true;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		DebugLogger.log(String.format("F,%d,%f", data.length, speed));

		if (firstFrame) {
			firstFrame = false;
			// Get rid of first frame.
	        this.camera.addCallbackBuffer(cameraBuffer);
	    	bufferQueued = true;
			return;
		}
		
		try {
	    	bufferQueued = false;
	    	
	    	// One full-size snapshot per frame while a burst is pending: a JPEG saved to external
	    	// storage, GPS-tagged, passed to the media scanner and optionally shared.
	    	if (snapshotsLeft > 0) {
	    		snapshotsLeft--;
	    		
	        	try {
	    			String storageState = Environment.getExternalStorageState();
	    		    
	    			if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
	    				Toast.makeText(this, getText(R.string.sd_not_mounted_message), Toast.LENGTH_LONG).show();
	    			} else {
		    			File snapshotsFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.iOnRoad/iOnRoad Snapshots");
		    			
		    			if (!snapshotsFolder.exists() && !snapshotsFolder.mkdirs()) {
		    				Toast.makeText(this, getText(R.string.folder_creation_failed_message), Toast.LENGTH_LONG).show();
		    			} else {
			    			// 640 × 480 = 307200 pixels for either preview size, since the large
			    			// preview is scaled by 0.8.
			    			int[] pixels = new int[(int)(DebugLogger.baseWidth * DebugLogger.previewScale * DebugLogger.designHeight * DebugLogger.previewScale)];
			    			YUVtoRGB(data, DebugLogger.baseWidth, DebugLogger.designHeight, pixels, DebugLogger.largePreview, oppositeDisplay);

			    			Bitmap bitmap;
			    			
			    			if (DebugLogger.largePreview) {
			    				bitmap = Bitmap.createBitmap(pixels, (int)(DebugLogger.baseWidth * DebugLogger.previewScale), (int)(DebugLogger.designHeight * DebugLogger.previewScale), Bitmap.Config.ARGB_8888);
			    			} else {
			    				bitmap = Bitmap.createBitmap(pixels, DebugLogger.baseWidth, DebugLogger.designHeight, Bitmap.Config.ARGB_8888);
			    			}
			    			
			    	        Time time = new Time();
			    	        time.set(System.currentTimeMillis());
			    	        // Time.month counts from 0, hence the +1. In burst mode the last field
			    	        // numbers the shots; a 3-shot burst gives 1, 2 and 3.
			    	        String fileName = String.format("iOnRoad-%d.%02d.%02d-%02d.%02d.%02d-%d.jpg", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second, burstMode ? 3 - snapshotsLeft : 0);
			    	        File snapshotFile = new File(snapshotsFolder, fileName);

			    	        snapshotFile.createNewFile();
			    	        FileOutputStream outputStream = new FileOutputStream(snapshotFile);
			    	        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
			    	        outputStream.close();
			    	        byte[] sharedData;
			    	        
			    	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			    	        boolean doShare = preferences.getBoolean("share_on_facebook", false);
			    	        
			    	        // Only the last shot of a burst is shared, and it is compressed again
			    	        // into memory for that. Otherwise sharedData is the raw frame, which
			    	        // is only uploaded when doShare holds.
			    	        if (doShare && snapshotsLeft == 0) {
			    		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    		        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			    		        sharedData = stream.toByteArray();
			    		        stream.close();
			    	        } else {
			    	        	sharedData = data;
			    	        }

			    	        bitmap.recycle();
			    	        System.gc();
			    	        
			    	        String path = snapshotFile.getPath();
			    	        
			    	        // With no location yet (0, 0), the last known GPS location is used for
			    	        // the EXIF tags.
			    	        if (latitude == 0 && longitude == 0) {
					    	    LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
					    	    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					    	    
					    	    if (location != null) {
					    	    	latitude = location.getLatitude();
					    	    	longitude = location.getLongitude();
					    	    }
			    	        }
			    	        
			    	    	// formatGpsCoordinate drops the sign, so the hemisphere lives only in
			    	    	// the N/S and E/W reference tags; exactly 0 is written as S or W.
			    	    	ExifInterface exif = new ExifInterface(path);
			    	        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatGpsCoordinate(latitude));
			    	        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
			    	        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatGpsCoordinate(longitude));
			    	        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
			    	        exif.saveAttributes();
			    	        
			    	        if (mediaScanner == null) {
			    	        	mediaScanner = new MediaScannerConnection(this, this);
			    	        }
			    	        
			    	        // Connecting is asynchronous, so the path waits in pendingScanPath
			    	        // until onMediaScannerConnected scans it.
			    	        if (mediaScanner.isConnected()) {
			    	        	mediaScanner.scanFile(snapshotFile.getPath(), null);
			    	        } else {
			    	        	pendingScanPath = snapshotFile.getPath();
			    	        	mediaScanner.connect();
			    	        }

			    	        // While a burst goes on, the alert sound marks each shot; after the
			    	        // last shot a toast reports sharing or saving.
			    	        if (snapshotsLeft > 0) {
			    	        	SoundPlayer.playAlert();
			    	        } else if (doShare) {
			    		    	RouteSegment segment = DeviceInfo.get().startRouteSegment();
			    		    	segment.accuracy = speed;
			    		    	segment.altitude = bearing;
			    		    	segment.startLatitude = longitude;
			    		    	segment.startLongitude = latitude;
			    		    	segment.segmentIndex = altitude;
			    		    	segment.speed = accuracy;
			    		    	segment.bearing = AverageSet.horizonOffset.getTotalAverage();
			    		    	
			    		    	if (SnapshotUploader.getInstance(this).upload(sharedData, segment, state.active)) {
			    		    		Toast.makeText(this, getText(R.string.shared_message), Toast.LENGTH_SHORT).show();
			    		    	} else {
				    				Toast.makeText(this, getText(R.string.share_failed_message), Toast.LENGTH_SHORT).show();
			    		    	}
			    	        } else {
	    						Toast.makeText(this, getText(R.string.snapshot_saved_message), Toast.LENGTH_SHORT).show();
			    	        }
		    			}
	    			}
	        	} catch (Exception e) {
					Toast.makeText(this, getText(R.string.folder_creation_failed_message), Toast.LENGTH_LONG).show();
	        	}
	    	}
	    		    	
	    	long t = System.nanoTime() / 1000000L;
	    	
	    	// Cache a snapshot every 4 seconds while slow (under 30 km/h) or without a recent location fix.
	    	if (t - lastSnapshotTime > 4000 && motionTracker.isMounted(true) && (speed < 30 || t - lastLocationTime > 4000 || debugMode)) {
	    		lastSnapshotTime = t;
	    		// Stores a quarter-size JPEG in frameCache; saveParking later fetches the one from
	    		// about a second before the last motion change.
	    		saveSnapshot(data, false, false);
	    	}
	    	
	    	// Analysis runs only at 10 km/h or more, unless test or debug mode is on.
	    	if (speed >= 10 || testMode || debugMode) {
	    		if (DebugLogger.verboseLogEnabled) {
		    		DebugLogger.log(String.format("V0,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d", AverageSet.frameRate.getWindowAverage(), state.active ? 1 : 0, state.smoothedSpeed, state.heading, state.pitch, state.bestFix, state.lastIndex, state.peakIndex, state.secondIndex, state.thirdIndex, state.count, state.flagged ? 1 : 0));
	    		}
	    		
		    	DeviceInfo info = DeviceInfo.get();
		    	info.recordFrame(true);
		    	long ts = System.nanoTime() / 1000000L;
		    	float[] array = new float[12];
		    	
		    	// Limit analysis to the rows above the hood
		    	int stateCount = (int)(DebugLogger.designHeight * DebugLogger.previewScale * (100 - info.hoodVisibility) / 100.0f);
		    	// With 480 rows, scale 1 and 15% hood, 480 × 85 / 100 = 408 rows are analysed. The
		    	// output fields are zeroed so every result is fresh, and the row count goes in
		    	// through count.
		    	state.smoothedSpeed = 0;
		    	state.speed = 0;
		    	state.heading = 0;
		    	state.pitch = 0;
		    	state.count = stateCount;
				state.toArray(array);
	    		// The state travels into the native code as the array and comes back through
	    		// restoreFrom; no pixels are needed for analysis.
	    		AnalyzeImage(data, DebugLogger.baseWidth, DebugLogger.designHeight, AverageSet.frameRate.getWindowAverage(), (int)speed, (int)bearingRate, DebugLogger.largePreview, oppositeDisplay, null, array);
				state.restoreFrom(array);
		    	
		    	long tn = System.nanoTime() / 1000000L;
		    	// Averages the milliseconds spent per analysis; stopTracking records this average
		    	// in DeviceInfo.
		    	AverageSet.analysisTime.add(tn - ts);

	    		if (DebugLogger.verboseLogEnabled) {
		    		DebugLogger.log(String.format("V1,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d", AverageSet.frameRate.getWindowAverage(), state.active ? 1 : 0, state.smoothedSpeed, state.heading, state.pitch, state.bestFix, state.lastIndex, state.peakIndex, state.secondIndex, state.thirdIndex, state.count, state.flagged ? 1 : 0));
	    		}

	    		if (info.distanceChange != 0) {
	    			// "dist_change" scales smoothedSpeed by a percentage: +20 gives × 1.2 and −10
	    			// gives × 0.9.
	    			float ratio = (100 + info.distanceChange) / 100.0f;
	    			state.smoothedSpeed *= ratio;
	    		}
	    		
	    		state.advance();
	    	
	    		if (DebugLogger.verboseLogEnabled) {
		    		DebugLogger.log(String.format("V2,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d", AverageSet.frameRate.getWindowAverage(), state.active ? 1 : 0, state.smoothedSpeed, state.heading, state.pitch, state.bestFix, state.lastIndex, state.peakIndex, state.secondIndex, state.thirdIndex, state.count, state.flagged ? 1 : 0));
	    		}

	    		// Treated as a compromised run: it is reported once through integrityFailed, and
	    		// all alert handling for this frame is skipped.
	    		if (state.pitch > 10000 || DetectorService.weakCpuExit) {
	        		if (!integrityFailed) {
		    			dialogService.sendEmptyMessage(MessageCodes.MSG_INTEGRITY);
	    				TrackingLabels.trackEvent(TrackingLabels.serviceLabel, TrackingLabels.compromisedLabel, "");
	    				com.flurry.android.e.a(TrackingLabels.compromisedClickLabel);
	        			integrityFailed = true;
	        		}
	    		} else {
		    		// ok is a plausibility check; when it ends up false, the crash alert below
		    		// cannot fire for this frame.
		    		boolean ok = true;
		    		
		            if (lastAnalysisTime > 0 && tn > lastAnalysisTime) {
		                // The frame rate comes from the gap between two analysis ends: 50 ms gives
		                // 20 fps. The very first analysis has no gap and sets ok to false.
		                float fps = 1000.0f / (tn - lastAnalysisTime);
		                
		                AverageSet.frameRate.add(fps);
		                
		                if (state.smoothedSpeed <= 0) {
		                	if (accelAverage.hasSamples()) {
		    	                accelAverage = new MovingAverage(5);
		                	}
		                } else {
		                	if (previousSpeed == 0) {
		                		previousSpeed = state.smoothedSpeed;
		                	} else {
		                    	// The per-frame drop in smoothedSpeed times fps gives a per-second
		                    	// rate: 10 → 9.5 at 20 fps gives 10.
		                    	float a = (previousSpeed - state.smoothedSpeed) * AverageSet.frameRate.getWindowAverage();
		                		accelAverage.add(a);
		                		previousSpeed = state.smoothedSpeed;

		                		// Once four or more rates are averaged, diff is smoothedSpeed
		                		// divided by that rate. If diff is at least twice heading, the
		                		// alert is blocked: smoothedSpeed 9 and rate 10 give 0.9, and a
		                		// heading of 0.4 blocks it because 0.8 ≤ 0.9.
		                		if (accelAverage.getCount() >= 4 && accelAverage.getWindowAverage() != 0) {
				                	float diff = state.smoothedSpeed / accelAverage.getWindowAverage();
				                	
				                	if (diff >= state.heading * 2) {
				                		if (state.heading > 0) {
				                			float[] da = accelAverage.getSamples();
				                			DebugLogger.log(String.format("V3,%f,%f,%f,%f,%f,%f,%f", state.heading, diff, da[0], da[1], da[2], da[3], da[4]));
				                		}
				                		
				                    	ok = false;
				                	}
		                		}
		                	}
		                }
		            } else {
		            	ok = false;
		            }

		            lastAnalysisTime = tn;
		    		info.recordActive(state.active);
		    		
		            // The native black-image test runs at most every 500 ms, and the client hears
		            // only when the result changes.
		            if (ts - lastBlackCheck > 500) {
		            	lastBlackCheck = ts;

		            	boolean newValue = IsBlackImage(data, DebugLogger.baseWidth, DebugLogger.designHeight) == 1;
		            	
		            	if (imageBlack != newValue) {
		            		imageBlack = newValue;
		            		
		            		if (callbacks != null) {
		            			callbacks.onImageBlackChanged(newValue);
		            		}
		            	}
		            }
		    		
		    		if (state.flagged) {
		    			// Limit refresh rate to 10 FPS.
		    			messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_FRAME_TIMEOUT, 100);
		    		} else {
			    		// When not flagged, the buffer goes straight back and any pending timeout
			    		// is dropped, so frames come as fast as the camera and analysis allow.
			    		messageHandler.removeMessages(MessageCodes.MSG_FRAME_TIMEOUT);
					    this.camera.addCallbackBuffer(cameraBuffer);
				    	bufferQueued = true;
		    		}
		    	    
		    	    // With no peak row from the analyser, the horizon row is used.
		    	    if (state.peakIndex <= 0) {
		    	    	state.peakIndex = horizonRow;
		    	    }
		    	    
		    	    // Lane levels within ±3 are treated as no departure.
		    	    if (Math.abs(state.level) <= 3) {
		    	    	state.level = 0;
		    	    }
		    	    
		    	    // Counts consecutive frames with positive smoothedSpeed and bestFix;
		    	    // processAlerts needs at least 2 for follow time and 5 for the bubble warning.
		    	    if (state.smoothedSpeed > 0 && state.bestFix > 0) {
		    	    	detectionFrames++;
		    	    } else {
		    	    	detectionFrames = 0;
		    	    }
		    	    
		    	    boolean carDetected = state.lastIndex > 0 && state.thirdIndex > 0;
		    	    boolean laneDetected = state.smoothedSpeed > 0 && state.bestFix > 0;
		    	    
		    	    info.recordCar(carDetected);
		    	    info.recordLane(laneDetected);
		    	    
		    	    // Crash alert: GPS speed at least 25 km/h, or 35 while slowing faster than 3
		    	    // km/h per second, with heading between 0 and the yellow distance (default
		    	    // 2.5) and ok true. Red applies under the red distance (default 1.5): a
		    	    // heading of 2.0 is yellow and 1.2 is red.
		    	    if (speed >= (acceleration < -3 ? 35 : 25) && state.heading > 0 && state.heading < info.yellowAlertDistance && ok) {
		    	    	DebugLogger.saveImage(data);
		    	    	boolean red = state.heading < DeviceInfo.get().redAlertDistance;
		    	    	
		    	    	// The sound plays only when an alert opens or a yellow alert turns red,
		    	    	// not on every frame.
		    	    	if (activeAlert == null || !activeAlert.red && red) {
		    	    		if (red) {
		    	    			SoundPlayer.playChime();
		    	    		} else {
		    	    			SoundPlayer.playWarning();
		    	    		}
		    	    	}
		    	    	
		    	    	// The field is read once, so the null check and the call use the same
		    	    	// reference.
		    	    	DetectorCallbacks callbacks = this.callbacks;

		    	    	if (callbacks != null) {
		    	    		callbacks.onStateUpdate(state);
		    	    	} else {
		    	    		// With no client, the screen is briefly woken bright, the alert type
		    	    		// set and AlertActivity started or refreshed. ON_AFTER_RELEASE keeps
		    	    		// the screen on a little after the immediate release.
		    	    		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(R.string.wake_lock_tag));
			        		wakeLock.acquire();
			        		AlertActivity.alertType = red ? AlertKind.RedCrashAlert : AlertKind.YellowCrashAlert;
			        		
			        		if (AlertActivity.instance == null) {
			        			Intent intent = new Intent(Intent.ACTION_VIEW);
			        			intent.setClassName(this, AlertActivity.class.getName());
			    	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        			startActivity(intent);
			        		} else {
			        			AlertActivity.instance.updateAlertViews();
			        		}

			        		wakeLock.release();
		    	    	}
		    	    	
		        		if (activeAlert == null) {
		        			alertStart = System.nanoTime() / 1000000L;
		        			alertLast = alertStart;
		        			// activeAlert must be set before saveSnapshot, which writes the Base64
		        			// snapshot into it.
		        			activeAlert = DeviceInfo.get().startAlertRecord();
		        			activeAlert.red = red;
		        			activeAlert.startSpeed = state.smoothedSpeed;
		        			activeAlert.startDistance = state.heading;
		        			activeAlert.minSpeed = state.smoothedSpeed;
		        			activeAlert.minDistance = state.heading;
		        			activeAlert.speed = speed;
		        			activeAlert.bearing = bearing;
		        			activeAlert.longitude = longitude;
		        			activeAlert.latitude = latitude;
		        			activeAlert.altitude = altitude;
		        			activeAlert.accuracy = accuracy;

		        			saveSnapshot(data, true, false);
		        		} else {
		        			// While the alert goes on, red never reverts to yellow and the
		        			// minimums are tracked. durationMs stays 0 while the distance keeps
		        			// shrinking and is set to the elapsed time on the first frame where it
		        			// grows.
		        			alertLast = System.nanoTime() / 1000000L;
		        			
		        			if (!activeAlert.red) {
		        				activeAlert.red = red;
		        			}
		        			
		        			if (state.smoothedSpeed < activeAlert.minSpeed) {
		        				activeAlert.minSpeed = state.smoothedSpeed;
		        			}

		        			if (state.heading <= activeAlert.minDistance) {
		        				activeAlert.minDistance = state.heading;
		        				activeAlert.durationMs = 0;
		        			} else if (activeAlert.durationMs == 0){
		        				activeAlert.durationMs = (int) (alertLast - alertStart);
		        			}
		    	    	}
		        	} else {
		        		// Frames outside crash range go to processAlerts for lane, follow-time and
		        		// alert-closing logic.
		        		processAlerts(state, data);
		        	}
	    		}
	    	} else {
	    		DeviceInfo.get().recordFrame(false);
	    		detectionFrames = 0;
	    		// processAlerts with null state closes alerts that have gone stale, scores the
	    		// frame and resets the lane history.
	    		processAlerts(null, null);
	    		
	    		if (imageBlack) {
	    			imageBlack = false;
	    			
	    			if (callbacks != null) {
	    				callbacks.onImageBlackChanged(false);
	    			}
	    		}
	    		
	    		// Car isn't moving yet. Limit refresh rate to 2 FPS.
	    		if (!messageHandler.hasMessages(MessageCodes.MSG_FRAME_TIMEOUT)) {
	    			// No buffer is queued on this path; a timeout is posted only if none is
	    			// pending already.
	    			messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_FRAME_TIMEOUT, 500);
	    		}
	    	}

    		motionTracker.checkStaleFix(t);
		} catch (Exception e) {
			// After any exception, the buffer is queued again if it is not already, so the camera
			// keeps delivering frames.
			if (this.camera != null && !bufferQueued) {
				messageHandler.removeMessages(MessageCodes.MSG_FRAME_TIMEOUT);
			    this.camera.addCallbackBuffer(cameraBuffer);
		    	bufferQueued = true;
			}
		}
	}
	
	/**
	 * Encodes a half-width, half-height JPEG at quality 90 (320 × 240 = 76800 pixels). Plain bytes
	 * go to frameCache; crash and lane records get Base64 text. On failure, the target field gets
	 * "Exception: " and the error instead.
	 */
	private void saveSnapshot(byte[] imageData, boolean saveAlert, boolean saveLane) {
		try {
			int count = (int)(DebugLogger.baseWidth * DebugLogger.previewScale * DebugLogger.designHeight * DebugLogger.previewScale / 4.0f);
			int[] pixels = new int[count];
			
			CreateSnapshot(imageData, DebugLogger.baseWidth, DebugLogger.designHeight, pixels, DebugLogger.largePreview, oppositeDisplay);
			
			Bitmap bitmap;
			
			if (DebugLogger.largePreview) {
				bitmap = Bitmap.createBitmap(pixels, (int)(DebugLogger.baseWidth * DebugLogger.previewScale / 2.0f), (int)(DebugLogger.designHeight * DebugLogger.previewScale / 2.0f), Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(pixels, DebugLogger.baseWidth / 2, DebugLogger.designHeight / 2, Bitmap.Config.ARGB_8888);
			}

			if (!saveAlert && !saveLane) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		        outputStream.close();
		        frameCache.store(outputStream.toByteArray());
			} else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				Base64OutputStream stream = new Base64OutputStream(outputStream, Base64.DEFAULT);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		        // Closing the Base64 stream writes its final padding, so it must be closed before
		        // the text is read.
		        stream.close();
		        outputStream.close();
		        
		        if (saveAlert) {
			        activeAlert.snapshot = outputStream.toString();
		        } else {
		        	laneAlert.label = outputStream.toString();
		        }
			}

	        bitmap.recycle();
		} catch (Exception e) {
			if (saveAlert) {
        		activeAlert.snapshot = "Exception: " + e.toString();
			} else if (saveLane) {
				laneAlert.label = "Exception: " + e.toString();
			} else {
				DeviceInfo.get().snapshotData = "Exception: " + e.toString();
			}
		}
	}

	/**
	 * Records where the car was parked, with a cached frame. It returns false at 30 km/h or more
	 * (unless debug), when no frame is cached, or when saving fails, and true otherwise, including
	 * when saving is skipped for mount state or credits.
	 */
	private boolean saveParking() {
    	if (speed >= 30 && !debugMode) {
			DebugLogger.log("S,HighSpeed");
    		return false;
    	}
		
    	// The frame is taken from one second before the motion tracker's last change time.
    	byte[] snapshotData = frameCache.fetch(motionTracker.getLastChangeTime() - 1000);
    	
    	if (snapshotData == null) {
    		TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.notFoundLabel, "");
			DebugLogger.log("S,NotFound");
    		return false;
    	}
    	
        if (this.latitude == 0 && this.longitude == 0) {
    	    LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    	    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	    
    	    if (location != null) {
    	    	this.latitude = location.getLatitude();
    	    	this.longitude = location.getLongitude();
    	    }
        }
		
		ParkingRecord record = new ParkingRecord();
		record.latitude = this.latitude;
		record.longitude = this.longitude;
		record.timeMillis = System.currentTimeMillis();
		
		try {
	    	DeviceInfo info = DeviceInfo.get();
	    	
	    	// Parsed as (not Unmounted and not Exit) or no credits: in that case nothing is saved,
	    	// but the snapshot is still stored below.
	    	if (info.mountState != MountState.Unmounted && info.mountState != MountState.Exit || CreditManager.getCredits(this) <= 0) {
	    		DebugLogger.log("S,EndCauseOrNoCredits");
	    	} else if (info.saveParkingMode.equals(getString(R.string.settings_save_parking_activity))) {
	    		if (!record.saveSnapshot(snapshotData)) {
	        		TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.errorSavingSnapshotLabel);
	    			DebugLogger.log("S,SaveFailed,ErrorSavingSnapshot");
	    			return false;
	    		}
	    		
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setClassName(this, SaveParkingActivity.class.getName());
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intent.putExtra("RunEndTime", DeviceInfo.get().runEndTime);
        		startActivity(intent);
	    	} else if (info.saveParkingMode.equals(getString(R.string.settings_save_parking_my_location))) {
        		switch (record.saveToStorage(snapshotData)) {
        		case ErrorSavingSnapshot:
        			TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.errorSavingSnapshotLabel);
	    			DebugLogger.log("S,SaveFailed,ErrorSavingSnapshot");
        			return false;
        		case FolderCreationFailed:
        			TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.errorCreatingDirLabel);
	    			DebugLogger.log("S,SaveFailed,ErrorCreatingDir");
        			return false;
        		case SDNotMounted:
        			TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.sdNotMountedLabel);
	    			DebugLogger.log("S,SaveFailed,SDNotMounted");
        			return false;
        		case ErrorSavingData:
            		TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.errorSavingDataLabel);
	    			DebugLogger.log("S,SaveFailed,ErrorSavingData");
        			return false;
				case Exception:
					TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.exceptionLabel);
	    			DebugLogger.log("S,SaveFailed,Exception");
					return false;
				default:
					CreditManager.useCredit(this);
		    		
		    		if (info.parkingNotification) {
		    			notifier.showParkingNotification();
		    		}
					break;
        		}
	    	}
    	
			// Reached on every path that does not fail, so the run stats carry the parking frame.
			DeviceInfo.get().snapshotData = Base64.encodeToString(snapshotData, Base64.DEFAULT);
		} catch (Exception e) {
    		TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotLabel, TrackingLabels.saveFailedLabel, TrackingLabels.exceptionLabel);
			DebugLogger.log("S,SaveFailed,Exception," + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Formats an unsigned coordinate as EXIF degree, minute and milli-second rationals. For
	 * 32.0853: 32 degrees, 1925 % 60 = 5 minutes, and 115507080 % 60000 = 7080, giving
	 * "32/1,5/1,7080/1000".
	 */
	private static String formatGpsCoordinate(double coordinate) {
	    double x = Math.abs(coordinate);
	    int degrees = (int)x;
	    int minutes = (int)(x * 60) % 60;
	    int seconds = (int)(x * 3600000) % 60000;
	    return String.format(Locale.US, "%d/1,%d/1,%d/1000", degrees, minutes, seconds);
	}

	/**
	 * Runs for analysed frames outside crash range, or with null state for slow frames. It handles
	 * lane departure and the following-time warning, closes stale alerts, updates safety points
	 * and reports the alert type to the client.
	 */
	private void processAlerts(DetectorState state, byte[] imageData) {
        DeviceInfo info = DeviceInfo.get();
        
		long t = System.nanoTime() / 1000000L;
		
		if (state != null) {
	        // A new lane alert needs a nonzero level on this frame and on the previous one, and
	        // more than 5 s since the last one ended; an open lane alert keeps updating with each
	        // nonzero level. Crash alerts block lane alerts.
	        if (info.ldwAlertEnabled && activeAlert == null && state.level != 0 && (lastLaneOffset != 0 && t - laneLast > 5000 || laneAlert != null)) {
	            int laneOffset = state.level;
	        	
	            if (laneAlert == null) {
	        		SoundPlayer.playAlarm();
	        		
	            	if (callbacks == null) {
	            		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(R.string.wake_lock_tag));
		        		wakeLock.acquire();
		        		// A positive level is a right-side departure and a negative one a
		        		// left-side departure.
		        		AlertActivity.alertType = laneOffset > 0 ? AlertKind.LDWRightAlert : AlertKind.LDWLeftAlert;
		        		
		        		if (AlertActivity.instance == null) {
		        			Intent intent = new Intent(Intent.ACTION_VIEW);
		        			intent.setClassName(this, AlertActivity.class.getName());
		    	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			startActivity(intent);
		        		} else {
		        			AlertActivity.instance.updateAlertViews();
		        		}

		        		wakeLock.release();
	            	}

        			laneStart = t;
        			laneLast = laneStart;
        			laneAlert = DeviceInfo.get().startLaneRecord();
        			// this.state is the same object as the state parameter passed in from
        			// onPreviewFrame.
        			laneAlert.maxValue = this.state.level;
        			laneAlert.minValue = this.state.level;
        			laneAlert.averageSpeed = speed;
        			laneAlert.peakSpeed = bearing;
        			laneAlert.latitude = longitude;
        			laneAlert.longitude = latitude;
        			laneAlert.phase = altitude;
        			laneAlert.heading = accuracy;

        			// laneAlert is set first, because the lane snapshot is written into its label.
        			saveSnapshot(imageData, false, true);
		        } else {
        			laneLast = t;
        			laneAlert.minValue = this.state.level;
        			// lastValue holds the milliseconds since the lane alert started.
        			laneAlert.lastValue = (int)(laneLast - laneStart);
                	
        			if (AlertActivity.instance != null) {
	        			AlertActivity.instance.updateAlertViews();
        			}
                }

		        lastLaneOffset = state.level;
	        } else {
	        	// Below the alert conditions, the level is remembered for the next frame but
	        	// cleared in the state passed to the client.
	        	lastLaneOffset = state.level;
	        	state.level = 0;
	        }
		} else {
			// Slow frames clear the lane history, so a lane alert cannot start on the first
			// analysed frame after them.
			lastLaneOffset = 0;
		}

		float followTime = 0;
		
        if (state != null && detectionFrames >= 2) {
	        // smoothedSpeed divided by GPS speed in m/s: 20 at 72 km/h gives 20 / 72 × 3.6 = 1.0.
	        followTime = state.smoothedSpeed / speed * 3.6f;
	        info.recordFollowTime(followTime);
        }
        
        // The horn sounds only after a 5 s break with no qualifying frame, because lastSpeedHint
        // moves forward on every qualifying frame; a warning that never stops sounds once.
        if (activeAlert == null && laneAlert == null && info.bubbleAlertEnabled && detectionFrames >= 5 && followTime > 0 && followTime < info.bubbleAlertTime) {
        	if (t - lastSpeedHint > 5000) {
        		++info.speedWarningCount;
        		SoundPlayer.playHorn();
        	}
        	
        	lastSpeedHint = t;
        }
        
		AlertType alertType = AlertType.None;

		// An alert closes 1 s after its last refresh, and its type is reported only on that
		// closing frame.
		if (activeAlert != null) {
			if (activeAlert.durationMs == 0) {
				activeAlert.durationMs = (int)(t - alertStart);
			}
			
			if (t - alertLast > 1000) {
				alertType = activeAlert.red ? AlertType.RedAlert : AlertType.YellowAlert;
				activeAlert.endSpeed = speed;
				activeAlert = null;
			}
		} else if (laneAlert != null) {
			if (t - laneLast > 1000) {
				alertType = AlertType.LDWAlert;
				laneAlert = null;
			}
		} else {
			// With no open alert, after a previous frame at 10 km/h or more, the distance category
			// is set. With a bubble time of 0.7: 0.5 is red, 0.9 is yellow (below 1.0) and 1.2 is
			// green. A missing follow time on this or the previous frame gives NoDist.
			if (lastFrameTime > 0 && speed >= 10) {
				if (followTime > 0 && lastFollowTime > 0) {
					if (followTime < info.bubbleAlertTime) {
						alertType = AlertType.RedDist;
					} else if (followTime < info.bubbleAlertTime + 0.3f) {
						alertType = AlertType.YellowDist;
					} else {
						alertType = AlertType.GreenDist;
					}
				} else {
					alertType = AlertType.NoDist;
				}
			}
		}
		
		// Nothing scores in test mode or before any drive time.
		if (testMode || info.getDriveTime() == 0) {
			alertType = AlertType.None;
		}

		// frameDelta is the time since the previous call. Only the time-based categories use it,
		// and those need lastFrameTime > 0, so the first call cannot add a huge delta.
		long frameDelta = t - lastFrameTime;
		info = DeviceInfo.get();
		
		// Over 100 ms: green adds 0.2 and NoDist 0.1, red distance takes 0.1, while closed yellow
		// or lane alerts take 40 and red crash alerts 100; the total never drops below 0.
		switch (alertType) {
		case NoDist:
			info.safetyPoints += frameDelta / 1000.0f;
			break;
		case GreenDist:
			info.safetyPoints += frameDelta / 500.0f;
			break;
		case YellowAlert:
			info.safetyPoints -= 40;
			break;
		case LDWAlert:
			info.safetyPoints -= 40;
			break;
		case RedAlert:
			info.safetyPoints -= 100;
			break;
		case RedDist:
			info.safetyPoints -= frameDelta / 1000.0f;
			break;
		case None:
			break;
		}
		
		if (info.safetyPoints < 0) {
			info.safetyPoints = 0;
		}

		lastFollowTime = followTime;
		lastFrameTime = t;

		DetectorCallbacks callbacks = this.callbacks;

		if (callbacks != null) {
			callbacks.onAlert(state, alertType);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			DebugLogger.log(String.format("A,%f,%f,%f", event.values[0], event.values[1], event.values[2]));
			break;
		case Sensor.TYPE_ORIENTATION:
			float pitch = event.values[1];
			float roll = event.values[2];
			
			if (pitch > 90) {
				pitch = 180 - pitch;
			} else if(pitch < -90) {
				pitch = -180 - pitch;
			}

			if (Math.abs(event.values[1]) > 90) {
				roll = 90 - event.values[2];
			} else {
				roll = event.values[2] - 90;
			}

			if (Math.abs(pitch) > 90) {
				pitch = 0;
			}

			if (Math.abs(roll) > 90) {
				roll = 0;
			}

			// Horizon offset relative to the camera's vertical field of view
			AverageSet.horizonOffset.add((float)(Math.tan(roll * Math.PI / 180) / Math.tan(DebugLogger.verticalFovDegrees * Math.PI / 360)));

			updateHorizonRow();
				
			// The client gets motion only during an active drive.
			if (callbacks != null && active) {
				callbacks.onMotion(pitch, roll);
			}

    		DebugLogger.log(String.format("O,%f,%f,%f,%f", event.values[1], event.values[2], roll, pitch));
			break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		
		DeviceInfo info = DeviceInfo.get();
		long t = System.nanoTime() / 1000000L;
		float newSpeed;
		
		if (location.hasSpeed()) {
			newSpeed = 3.6f * location.getSpeed();
		} else {
			newSpeed = speed;
		}
		
		if (DetectorService.debugMode) {
			newSpeed = 60;
		}
		
		if (newSpeed > 250) {
			// Ignore implausible speeds.
			return;
		}
		
		if (location.hasSpeed()) {
			if (t > lastLocationTime) {
				// Acceleration is in km/h per second: 50 → 47 over 1000 ms gives −3.
				// lastLocationTime also advances on locations without speed.
				acceleration = (newSpeed - speed) / (t - lastLocationTime) * 1000.0f;
			}
			
			speed = newSpeed;
			
			if (info != null) {
				info.recordSpeed(speed);
			}
		}
		
		if (location.hasBearing()) {
			if (lastBearingTime > 0) {
				// Degrees per second, wrapped into ±180: 350° → 10° over 1000 ms gives −340, which
				// becomes +20.
				bearingRate = 1000 * (location.getBearing() - bearing) / (t - lastBearingTime);

				if (bearingRate > 180) {
					bearingRate -= 360;
				}

				if (bearingRate < -180) {
					bearingRate += 360;
				}
			}
			
			lastBearingTime = t;
			bearing = location.getBearing();
		}
		
		lastLocationTime = t;
		accuracy = location.getAccuracy();

		// A location with a zero coordinate does not change the stored position, the altitude or
		// the 5-second sensor log.
		if (location.getLongitude() != 0 && location.getLatitude() != 0) {
			this.longitude = location.getLongitude();
			this.latitude = location.getLatitude();
			
			if (location.hasAltitude()) {
				this.altitude = (int)location.getAltitude();
			}
			
			if (t - lastLocationSave > 5000) {
				lastLocationSave = t;
				
				if (info != null) {
					SensorEvent2 sensor = info.startSensorEvent();
					sensor.startValue = speed;
					sensor.endValue = bearing;
					sensor.startTime = this.longitude;
					sensor.endTime = this.latitude;
					sensor.state = this.altitude;
					sensor.distance = accuracy;
					sensor.duration = AverageSet.horizonOffset.getTotalAverage();
				}
			}
		}
		
		DebugLogger.log(String.format("L,%f,%f,%f,%f,%d,%f,%f", speed, bearing, this.longitude, this.latitude, this.altitude, accuracy, acceleration));
		
		// After going over 20 km/h, dropping below 2 opens a stop interval, and going back over 2
		// closes it into DeviceInfo.
		if (newSpeed > 20) {
			wasFast = true;
		}
		
		if (wasFast && newSpeed < 2 && currentRange == null) {
			currentRange = info != null ? info.startTimeRange() : null;
			wasFast = false;
		}
		
		if (newSpeed > 2 && currentRange != null) {
			if (info != null) {
				info.addTimeRange(currentRange);
			}
			
			currentRange = null;
		}
		
		// Both values are in km/h. The bell sounds only when the limit is first crossed, not on
		// each update above it.
		boolean overLimit = info.speedLimit > 0 && newSpeed > info.speedLimit;
		
		if (overLimit && !overSpeedLimit) {
			SoundPlayer.playBell();
		}
		
		overSpeedLimit = overLimit;
		
		DetectorCallbacks callbacks = this.callbacks;

		if (callbacks != null) {
			callbacks.onLocationUpdate(this.longitude, this.latitude, bearing, bearingRate, speed, overLimit);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Losing the provider drops speed to 0, or keeps 60 in debug mode, which halts frame
		// analysis.
		speed = debugMode ? 60 : 0;
		setGpsEnabled(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		setGpsEnabled(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onMediaScannerConnected() {
        if (mediaScanner != null) {
        	mediaScanner.scanFile(pendingScanPath, null);
        }

        pendingScanPath = null;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}

	/**
	 * Idle is shown as it is; any other state shows as No_GPS while GPS is off.
	 */
	private void setState(DriveState state) {
		notifier.setState(state == DriveState.Idle ? DriveState.Idle : gpsEnabled ? state : DriveState.No_GPS);
	}

	/**
	 * Only for runs where an algorithm ran. It adds this run's safety points and duration to the
	 * stored totals and shows at most one rating prompt, for the first drive-hour step the total
	 * crosses. With a 5-hour step, 17000 s before and 1000 s added reaches 18000 and triggers it.
	 */
	private void saveRunSummary(SharedPreferences preferences, DeviceInfo info) {
		if (info.algorithmCount == 0) {
			return;
		}
		
		final int points = preferences.getInt("total_safety_points", 0) + (int)info.safetyPoints;
		
		if (preferences.getBoolean("summary_notification", true)) {
			notifier.showSafetyPoints(points);
		}
		
		preferences.edit().putInt("total_safety_points", points).commit();
		boolean rated = preferences.getBoolean("app_rated", false);
		// Share once liked, Like once rated, otherwise Rate.
		RatingPrompt prompt = preferences.getBoolean("app_liked", false) ? RatingPrompt.Share : rated ? RatingPrompt.Like : RatingPrompt.Rate;
		int secondsPrevious = preferences.getInt("total_drive_time", 0);
		// The total uses the run's wall duration in whole seconds, not getDriveTime.
		int secondsTotal = secondsPrevious + (int)((info.runEndTime - info.runStartTime) / 1000L);
		
	    for (int i = 0; i < DebugLogger.driveHourSteps.length; i++) {
	    	int thresholdSeconds = DebugLogger.driveHourSteps[i] * 3600;
	    	
			if (secondsPrevious < thresholdSeconds && secondsTotal >= thresholdSeconds) {
				notifier.showRatingPrompt(prompt, DebugLogger.driveHourSteps[i]);
				break;
			}
	    }
	    
		preferences.edit().putInt("total_drive_time", secondsTotal).commit();
	}
}
