package com.norderia.iOnRoad.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norderia.iOnRoad.service.StatsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {
	@Test
	public void permissionFileReadsBackOnlyForItsUserAndDevice() {
		PermissionData pd = new PermissionData();
		pd.userId = "u1";
		pd.deviceId = "d1";
		pd.granted = true;
		pd.expiryTime = 1234567890123L;
		pd.verifiedTime = 42;
		pd.updateIntervalDays = 14;
		byte[] plain = pd.serialize().getBytes();
		byte[] file = plain.clone();

		StatsClient.scramble(file);
		assertFalse(Arrays.equals(plain, file));
		assertFalse(new String(file).contains("u1"));
		StatsClient.scramble(file);

		PermissionData read = PermissionData.parse(file, file.length, "u1", "d1");
		assertTrue(read.granted);
		assertEquals(1234567890123L, read.expiryTime);
		assertEquals(42, read.verifiedTime);
		assertEquals(14, read.updateIntervalDays);
		assertNull(PermissionData.parse(file, file.length, "u2", "d1"));
		assertNull(PermissionData.parse(file, file.length, "u1", "d2"));
	}

	@Test
	public void driveTimeCountsOnlyWhileAboveStopSpeed() {
		StatsCollector info = DeviceInfo.create();
		info.recordSpeed(0);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		info.recordSpeed(40);
		assertEquals(0, info.getDriveTime());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		info.recordSpeed(1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		info.recordSpeed(30);
		assertEquals(5000, info.getDriveTime());
	}
}
