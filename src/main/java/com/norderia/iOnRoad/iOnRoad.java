/*
 * A launcher activity that caches the screen size, starts AppListLoader, and at once hands off to
 * the introduction or the detector client before finishing itself. While show_intro is still true
 * it also presets speed and temperature units from the SIM or network country. It opens and closes
 * a Flurry session from its own start and stop. Static helpers read CPU frequency and core count
 * through /system/bin/cat.
 */
package com.norderia.iOnRoad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.worker.AppListLoader;
import com.norderia.iOnRoad.intro.IntroductionActivity;
import com.norderia.iOnRoad.ui.DetectorClientActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class iOnRoad extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cacheScreenSize(this);

		AppListLoader.create(this).start();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("show_intro", true)) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				// The SIM country is preferred, with the network country as fallback. With
				// neither, the unit preferences are left untouched.
				String countryCode = telephonyManager.getSimCountryIso();
				if (countryCode == null || countryCode.equals("")) {
					countryCode = telephonyManager.getNetworkCountryIso();
				}
				if (countryCode != null && !countryCode.equals("")) {
					// Only "us", in any case, selects the US unit strings; every other country
					// gets the international ones.
					boolean usesMiles = countryCode.toLowerCase().equals("us");

					preferences.edit().putString("list_speed_units", getString(usesMiles ? AppStrings.speedUnitsUs : AppStrings.speedUnitsIntl)).commit();
					preferences.edit().putString("list_temperature_scale", getString(usesMiles ? AppStrings.temperatureScaleUs : AppStrings.temperatureScaleIntl)).commit();
				}
			}
			startActivityNamed(IntroductionActivity.class.getName());
        } else {
			startActivityNamed(DetectorClientActivity.class.getName());
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period counts as one session.
		FlurryAgent.onStartSession(this, getString(AppStrings.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void startActivityNamed(String activityName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, activityName);
		startActivity(intent);
		// finish removes this launcher from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}

	public static void cacheScreenSize(Context context) {
		// Runs once per process, because a positive screenWidth means the values are already
		// cached. The sides are swapped when needed so width is the larger: a 480x800 portrait
		// display is stored as 800x480.
		if (DebugLogger.screenWidth <= 0) {
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DebugLogger.screenWidth = display.getWidth();
			DebugLogger.screenHeight = display.getHeight();
			if (DebugLogger.screenWidth < DebugLogger.screenHeight) {
				DebugLogger.screenWidth = display.getHeight();
				DebugLogger.screenHeight = display.getWidth();
			}
		}
	}

	public static String getCpuSpec() {
        String cpuFreq = readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        String availCores = readSysFile("/sys/devices/system/cpu/present");

        int maxCoreIndex = 0;
        for (int index = 0; index < availCores.length(); ++index) {
        	char nextChar = availCores.charAt(index);
        	// Takes the highest single digit in the present range, so "0-3" gives index 3 and "0"
        	// gives 0.
        	if (nextChar >= '0' && nextChar <= '9' && (nextChar - '0') > maxCoreIndex) {
        		maxCoreIndex = (nextChar - '0');
        	}
        }

        if (maxCoreIndex > 0) {
        	// A frequency of 1512000 with "0-3" gives 1512000x4, and Locale.US keeps the digits
        	// ASCII.
        	return String.format(Locale.US, "%sx%d", cpuFreq, maxCoreIndex + 1);
        }
        return cpuFreq;
	}

    private static String readSysFile(String filename) {
        String result = "";
        Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(new String[] {"/system/bin/cat", filename});
			process = pb.start();
	        InputStream is = process.getInputStream();
	        byte[] buffer = new byte[16];
	        int readSize = is.read(buffer);

	        if (readSize != -1) {
	        	String text = new String(buffer);
	        	int eolIndex = text.indexOf('\n');

	            // Leading newlines are stripped and the text is cut at the next one, so
	            // "\n1512000\n" becomes 1512000.
	            while (eolIndex == 0) {
	            	text = text.substring(1);
	            	eolIndex = text.indexOf('\n');
	        	}
	            if (eolIndex != -1) {
	            	text = text.substring(0, eolIndex);
	            }
	            result = text;
	        }

	        is.close();
        } catch (IOException ioe) {
        	// whatever was read so far is returned
        } finally {
        	// destroy also closes the process's streams when the read threw
        	if (process != null) {
        		process.destroy();
        	}
        }
        return result;
    }
}
