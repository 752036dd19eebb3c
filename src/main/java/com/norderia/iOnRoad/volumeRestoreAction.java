/*
 * Restores the saved music volume when SoundPlayer's delayed message arrives.
 */
package com.norderia.iOnRoad;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

/**
 * Handles SoundPlayer's delayed message 0: puts the music volume back to the level saved before
 * the first raise, and clears the saved level so the next alert saves it again.
 */
final class volumeRestoreAction implements Handler.Callback {
	public final boolean handleMessage(Message msg) {
		// Integer.MIN_VALUE marks that no level is saved, so a second message does nothing.
		if (SoundPlayer.savedVolume != Integer.MIN_VALUE) {
			// Flag 0 changes the volume with no volume UI and no sound.
			SoundPlayer.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, SoundPlayer.savedVolume, 0);
			SoundPlayer.savedVolume = Integer.MIN_VALUE;
		}
		return true;
	}
}
