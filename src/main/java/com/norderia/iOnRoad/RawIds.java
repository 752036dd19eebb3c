/*
 * Names the raw resources in one place; each value is the R.raw id of the file with the matching
 * name, to be opened as a stream or loaded into a sound player.
 */
package com.norderia.iOnRoad;

/**
 * Raw resources: the sounds and the EULA text.
 */
public final class RawIds {
	public static final int alarmSound = R.raw.alarm_sound;
	public static final int alertSound = R.raw.alert_sound;
	public static final int beepSound = R.raw.beep_sound;
	public static final int bellSound = R.raw.bell_sound;
	public static final int chimeSound = R.raw.chime_sound;
	public static final int clickSound = R.raw.click_sound;
	public static final int eula = R.raw.eula;
	public static final int hornSound = R.raw.horn_sound;
	public static final int preloadedSound = R.raw.preloaded_sound;
	public static final int warningSound = R.raw.warning_sound;
}
