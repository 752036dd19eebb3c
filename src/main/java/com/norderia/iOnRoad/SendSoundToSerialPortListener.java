/*
 * Starts playback from the load callback, because a SoundPool sample cannot play until its load
 * has completed.
 */
package com.norderia.iOnRoad;

import android.media.SoundPool;

/**
 * Plays a preloaded sound once its pool has loaded it. A status other than 0 means the load
 * failed, and nothing is played.
 */
final class SendSoundToSerialPortListener implements SoundPool.OnLoadCompleteListener {
	public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		if (status == 0) {
			// Full volume on both channels, priority 1, no loop (0) and normal rate (1.0).
			soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}
}
