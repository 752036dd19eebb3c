/*
 * Keeps process-wide static settings and small helpers: pixel scaling against a base resolution,
 * day and millisecond conversion, a device query string, an id check, and an optional verbose file
 * logger. screenWidth and screenHeight stay 0 until iOnRoad.cacheScreenSize fills them, so scaleX,
 * scaleY and ViewScaler give 0 before that. The logger is off until startLogging opens logWriter.
 * log and saveImage do nothing while it is null, and stopLogging closes it and nulls it again.
 */
package com.norderia.iOnRoad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.Toast;

import com.norderia.iOnRoad.service.DetectorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

public final class DebugLogger {
	public static final int[] driveHourSteps = { 2, 5, 10, 20, 50 };

	public static float previewScale = 1.0F;

	public static int minCpuFrequency = 950000;

	public static int targetWidth = 800;
	public static int baseHeight = 480;
	public static int baseWidth = 640;
	public static int designHeight = 480;

	public static int screenWidth;
	public static int screenHeight;
	public static int bottomInset = 0;

	public static String logTag;
	public static boolean largePreview = false;

	public static float horizontalFovDegrees = 54.4F;
	public static float verticalFovDegrees = 37.8F;
	public static boolean verboseLogEnabled;

	/**
	 * Non-null only between a successful startLogging and the next stopLogging.
	 */
	private static PrintWriter logWriter;
	/**
	 * Its %d receives milliseconds since logStartTime, and startLogging swaps in a timestamped
	 * pattern.
	 */
	private static String imageFileName = "image%d.dat";
	private static long logStartTime;

	public static String buildQueryString(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = DetectorService.getDeviceId(context, preferences);
		String query = "?a=";

		// each character is followed by a random digit
		Random random = new Random(System.nanoTime());
		for (int index = 0; index < deviceId.length(); ++index) {
			query = query + deviceId.charAt(index) + Integer.toString(Math.abs(random.nextInt() % 10));
		}

		query = query + "&m=" + Build.MODEL;
		return query;
	}

	/**
	 * With screenWidth 800, bottomInset 0, previewScale 1 and value 320, this gives 800*320/640 =
	 * 400. The product is formed as an int before the float division.
	 */
	public static int scaleX(int value) {
		return (int) ((screenWidth - bottomInset) * value / (baseWidth * previewScale));
	}

	/**
	 * With screenHeight 720 and value 240, this gives 720*240/480 = 360.
	 */
	public static int scaleY(int value) {
		return (int) (screenHeight * value / (designHeight * previewScale));
	}

	public static long daysToMillis(long days) {
		return days * (1000 * 60 * 60 * 24);
	}

	/**
	 * Integer division truncates, so 1.5 days of milliseconds returns 1.
	 */
	public static int millisToDays(long millis) {
		return (int) (millis / daysToMillis(1));
	}

	/**
	 * True only for an exact match with one listed id; a null argument throws.
	 */
	public static boolean isWhitelistedDevice(String imei) {
	    return (imei.equals("356440042333508")
	    		|| imei.equals("355310043261936")
	    		|| imei.equals("352961041128627")
	    		|| imei.equals("355031040620896")
	    		|| imei.equals("357116040051032")
	    		|| imei.equals("354957030825635")
	    		|| imei.equals("356516040253671")
	    		|| imei.equals("357841031021377")
	    		|| imei.equals("355031041071420")
	    		|| imei.equals("358490046273588")
	    		|| imei.equals("49dbae7beee7ffd0-244003895745")
	    		|| imei.equals("359605045960633")
	    		|| imei.equals("359605045960603"));
	}

	public static void startLogging(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		verboseLogEnabled = sharedPrefs.getBoolean("verbose_log_mode", false);

		if (verboseLogEnabled) {
			try {
				// Without mounted storage it returns after a toast and logWriter stays null, so
				// logging stays off.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(context, "iOnRoad Logger\nSD card not mounted", Toast.LENGTH_LONG).show();
					return;
				}

				File folder = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.iOnRoad/files");

				if ((folder.exists()) || (folder.mkdirs()))	{
					Time time = new Time();
					time.set(System.currentTimeMillis());
					// The first 15 characters of Time.toString form its yyyyMMddTHHmmss stamp,
					// which the log name and the image pattern share.
					String logFilename = "log-" + time.toString().substring(0, 15) + ".txt";
					imageFileName = "image-" + time.toString().substring(0, 15) + "-%d.dat";

					File logFile = new File(folder, logFilename);
					if (!(logFile.exists())) {
						logFile.createNewFile();
					}
					// Append mode means a restart within the same second adds to that file.
					logWriter = new PrintWriter(new FileWriter(logFile, true));
					logStartTime = System.nanoTime() / 1000000l;
				} else {
					Toast.makeText(context, "iOnRoad Logger\nFolder doesn't exist or failed creation", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, "iOnRoad Logger\n" + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void stopLogging() {
		if (logWriter != null) {
			logWriter.flush();
			logWriter.close();
			logWriter = null;
		}
	}

	public static void log(String logMessage) {
		if (logWriter != null) writeLogLine(logMessage);
	}

	/**
	 * Synchronized so lines from different threads don't interleave. Each line is flushed at once
	 * so it is written out even if the process later dies.
	 */
	private static synchronized void writeLogLine(String logMessage) {
		Time time = new Time();
		time.set(System.currentTimeMillis());
		int elapsedMillis = (int) (System.nanoTime() / 1000000l - logStartTime);
		logWriter.println(String.format("[%s],%d,%s", time.toString().substring(0, 15), elapsedMillis, logMessage));
		logWriter.flush();
	}

	public static void saveImage(byte[] frameData) {
		if (logWriter != null) {
			try {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return;

				File folder = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/com.norderia.iOnRoad/files");

				if ((folder.exists()) || (folder.mkdirs()))	{
					int elapsedMillis = (int) (System.nanoTime() / 1000000l - logStartTime);

					// With 2500 ms since logging began this gives image-<stamp>-2500.dat, and a
					// second frame in the same millisecond overwrites it.
					File imageFile = new File(folder, String.format(imageFileName, elapsedMillis));
					imageFile.createNewFile();
					try (FileOutputStream fos = new FileOutputStream(imageFile)) {
						fos.write(frameData);
						fos.flush();
					}
				}
			} catch (Exception e) {
				// image dumps are best effort
			}
		}
	}
}
