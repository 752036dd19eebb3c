/*
 * Checks that SoundPlayer raises the music volume to the maximum for alerts and restores the saved
 * level only once, after the last of two close alerts. It also checks that turning adjustment off
 * leaves the volume alone.
 */
package com.norderia.iOnRoad;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	@Test
	public void backToBackAlertsRestoreTheVolumeOnceAfterTheLast() {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// SoundPlayer's static fields outlive a single test, so the audio manager and the saved
		// level are reset before initSounds.
		ReflectionHelpers.setStaticField(SoundPlayer.class, "audioManager", null);
		SoundPlayer.savedVolume = Integer.MIN_VALUE;
		SoundPlayer.setVolumeAdjustEnabled(true);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		SoundPlayer.initSounds(context);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		SoundPlayer.playWarning();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		SoundPlayer.playHorn();
		// The volume is raised to the maximum as soon as an alert plays.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// 1.2 s after the first raise but 0.6 s after the last one, the volume is still raised.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The checks before and after this step pin the restore between 0.6 s and 1.1 s after the
		// last raise.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With adjusting turned off an alert leaves the volume alone.
		SoundPlayer.setVolumeAdjustEnabled(false);
		SoundPlayer.playAlarm();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SoundPlayer.setVolumeAdjustEnabled(true);
	}
}
