/*
 * Drives BatteryReceiver with synthetic ACTION_BATTERY_CHANGED intents and reads which warning it
 * posted to a main-looper Handler. The battery test commits thresholds of 30 and 15 to the default
 * preferences before building the receiver, while the temperature test relies on the receiver's
 * own limits. Each warning is expected once per crossing and fires again only after the reading
 * has moved back past a margin.
 */
package com.norderia.iOnRoad.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.MessageCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BatteryReceiver receiver;

	/** Feeds one battery broadcast and returns the message it sent: 0 for none. */
	private int send(int percent, boolean plugged, float celsius) {
		// Scale is fixed at 100, so level equals the percent; temperature is sent in tenths of a
		// degree, so 54.9 becomes 549 after the int cast.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent).putExtra("scale", 100)
				.putExtra("plugged", plugged ? 1 : 0).putExtra("temperature", (int)(celsius * 10));
		receiver.onReceive(app, intent);
		int sent = 0;
		// If several codes are queued, the last one in this order is returned, so a critical
		// temperature outranks a warning, which outranks low battery.
		for (int what : new int[] { MessageCodes.BATTERY_LOW, MessageCodes.TEMPERATURE_WARNING, MessageCodes.TEMPERATURE_CRITICAL }) {
			if (handler.hasMessages(what)) {
				sent = what;
			}
		}
		// Emptying the queue makes each call report only what its own broadcast sent.
		handler.removeCallbacksAndMessages(null);
		return sent;
	}

	@Test
	public void batteryMessagesOncePerCrossingReArmedTwoPointsAbove() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("battery_level_high", 30).putInt("battery_level_low", 15).commit();
		// The receiver is built after the thresholds are committed.
		receiver = new BatteryReceiver(app, handler);
		receiver.setActive(true);
		int low = MessageCodes.BATTERY_LOW;

		// At 29 the high level of 30 warns once and 28 stays quiet. Rising to 32 and 33 re-arms
		// it, so 30, at the level itself, warns again.
		assertEquals(low, send(29, false, 30));
		assertEquals(0, send(28, false, 30));
		assertEquals(0, send(32, false, 30));
		assertEquals(0, send(33, false, 30));
		assertEquals(low, send(30, false, 30));
		// The low level takes precedence over the already sent high one.
		assertEquals(low, send(15, false, 30));
		// 14 repeats nothing because the low warning has already gone out.
		assertEquals(0, send(14, false, 30));
		// Plugged in: only the low level ("battery_level_low", not the high one) still warns.
		assertEquals(0, send(25, true, 30));
		assertEquals(low, send(15, true, 30));
	}

	@Test
	public void temperatureWarningAt55CriticalAt57WithHysteresis() {
		receiver = new BatteryReceiver(app, handler);
		receiver.setActive(true);

		// 549 tenths stays under the 55-degree warning. At 55 the warning fires, 56 repeats
		// nothing and 57 adds the critical one.
		assertEquals(0, send(90, false, 54.9f));
		assertEquals(MessageCodes.TEMPERATURE_WARNING, send(90, false, 55));
		assertEquals(0, send(90, false, 56));
		assertEquals(MessageCodes.TEMPERATURE_CRITICAL, send(90, false, 57));
		// Below 55 the critical one re-arms, the warning only below 53.
		assertEquals(0, send(90, false, 54));
		assertEquals(0, send(90, false, 56));
		assertEquals(MessageCodes.TEMPERATURE_CRITICAL, send(90, false, 57));
		// 52.9 drops below 53, which re-arms the warning, so 55 warns again.
		assertEquals(0, send(90, false, 52.9f));
		assertEquals(MessageCodes.TEMPERATURE_WARNING, send(90, false, 55));
	}
}
