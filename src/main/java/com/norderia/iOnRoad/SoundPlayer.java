/*
 * Plays short alert sounds from one shared SoundPool and manages the music stream's routing and
 * volume. initSounds must run first because it builds the pool and loads every sound, and the play
 * methods use soundPool, which is null until then. Beep, click and alert play at the current
 * volume. The others first call raiseStreamVolume, which jumps the stream to maximum and schedules
 * a message to volumeRestoreHandler one second later. enableSpeakerphone and disableSpeakerphone
 * share speakerphoneForced, so only a speakerphone this class switched on gets switched off.
 */
package com.norderia.iOnRoad;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

public final class SoundPlayer {
	static AudioManager audioManager = null;
	private static SoundPool soundPool = null;
	private static int beepSoundId = 0;
	private static int clickSoundId = 0;
	private static int alertSoundId = 0;
	private static int warningSoundId = 0;
	private static int chimeSoundId = 0;
	private static int hornSoundId = 0;
	private static int bellSoundId = 0;
	private static int alarmSoundId = 0;
	private static int maxVolume = 0;
	/**
	 * Created during class loading, so it binds to that thread's Looper, which that thread must
	 * have.
	 */
	private static Handler volumeRestoreHandler = new Handler(new volumeRestoreAction());
	private static boolean speakerphoneForced = false;
	static boolean volumeAdjustEnabled = true;
	static int savedVolume = Integer.MIN_VALUE;

	public static void initSounds(Context context) {
		// The null check makes repeat calls no-ops, keeping the first pool and sound ids.
		if (audioManager == null) {
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// A maxStreams of 1 limits the pool to one active stream.
			soundPool = new SoundPool(1 /*maxStreams*/, AudioManager.STREAM_MUSIC, 100 /*srcQuality*/);
			beepSoundId = soundPool.load(context, RawIds.beepSound, 1);
			clickSoundId = soundPool.load(context, RawIds.clickSound, 1);
			alertSoundId = soundPool.load(context, RawIds.alertSound, 1);
			warningSoundId = soundPool.load(context, RawIds.warningSound, 1);
			chimeSoundId = soundPool.load(context, RawIds.chimeSound, 1);
			hornSoundId = soundPool.load(context, RawIds.hornSound, 1);
			bellSoundId = soundPool.load(context, RawIds.bellSound, 1);
			alarmSoundId = soundPool.load(context, RawIds.alarmSound, 1);

			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
	}

	public static void setVolumeAdjustEnabled(boolean enabled) {
		volumeAdjustEnabled = enabled;
	}

	public static void playBeep() {
		// Both channels play at full pool volume, with priority 1, no loop and normal rate.
		soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playClick() {
		soundPool.play(clickSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playAlert() {
		soundPool.play(alertSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	/** Plays the sound after temporarily jumping up the playback volume. */
	public static void playWarning() {
		raiseStreamVolume();
		soundPool.play(warningSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playChime() {
		raiseStreamVolume();
		soundPool.play(chimeSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playHorn() {
		raiseStreamVolume();
		soundPool.play(hornSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playBell() {
		raiseStreamVolume();
		soundPool.play(bellSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void playAlarm() {
		raiseStreamVolume();
		soundPool.play(alarmSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	/** Loads a sound into a new pool; the listener handles it once loading completes. */
	public static void preloadSound(Context context) {
		SoundPool tempSoundPool = new SoundPool(1 /*maxStreams*/, AudioManager.STREAM_MUSIC, 100 /*srcQuality*/);
		tempSoundPool.setOnLoadCompleteListener(new SendSoundToSerialPortListener());
		tempSoundPool.load(context, RawIds.preloadedSound, 1);
	}

	/**
	 * False before initSounds, because audioManager is still null then.
	 */
	public static boolean isInternalSpeakerOnly() {
		return (audioManager != null && !audioManager.isSpeakerphoneOn() &&
				!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn());
	}

	public static void enableSpeakerphone() {
		// Not forced while Bluetooth A2DP or a wired headset carries the audio.
		if (!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
			audioManager.setSpeakerphoneOn(true);
			speakerphoneForced = true;
		}
	}

	public static void disableSpeakerphone() {
		if (speakerphoneForced) {
			audioManager.setSpeakerphoneOn(false);
			speakerphoneForced = false;
		}
	}

	private static void raiseStreamVolume() {
		if (volumeAdjustEnabled && !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
			// Only the first raise in a burst records the level, while savedVolume still holds the
			// Integer.MIN_VALUE sentinel, so later raises don't save the maximum.
			if (savedVolume == Integer.MIN_VALUE) {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			// Dropping the pending message restarts the one-second delay, so repeated alerts push
			// the message back to one second after the last one.
			volumeRestoreHandler.removeMessages(0);
			volumeRestoreHandler.sendEmptyMessageDelayed(0, 1000 /*delayMillis*/);
		}
	}
}
