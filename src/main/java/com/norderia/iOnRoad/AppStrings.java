/*
 * Names the string resources used across the app; each field holds the R.string id of the
 * resource, so callers still need getString or a setter that takes an id to get the text.
 */
package com.norderia.iOnRoad;

/**
 * String resources.
 */
public final class AppStrings {
	public static final int acceptLabel = R.string.accept_label;
	public static final int appName = R.string.app_name;
	/**
	 * The no-credits dialog in CarLocatorActivity uses this for its negative button, which has no
	 * listener and so only closes the dialog.
	 */
	public static final int cancelLabel = R.string.cancel_label;
	public static final int cpuWarningMessage = R.string.cpu_warning_message;
	public static final int declineLabel = R.string.decline_label;
	public static final int eulaTitle = R.string.eula_title;
	/**
	 * Each activity reads this string in onStart and passes it when it opens its analytics
	 * session; onStop ends that session.
	 */
	public static final int flurryApiKey = R.string.flurry_key;
	public static final int imperialLabel = R.string.imperial_label;
	public static final int installButton = R.string.install_button;
	public static final int installTtsMessage = R.string.install_tts_message;
	/**
	 * SaveParkingActivity shows this when saving the new record returns DataCurrupted, which
	 * validate gives for a name over 30 characters.
	 */
	public static final int invalidParkingName = R.string.invalid_parking_name;
	public static final int likeUri = R.string.like_uri;
	public static final int metricLabel = R.string.metric_label;
	public static final int okLabel = R.string.button_ok;
	public static final int openAccessibilityMessage = R.string.open_accessibility_message;
	public static final int rateUri = R.string.rate_uri;
	public static final int shareParkingChooserTitle = R.string.share_parking_chooser_title;
	public static final int shareParkingSubject = R.string.share_parking_subject;
	public static final int shopTitle = R.string.shop_title;
	/**
	 * Speed and temperature labels come in pairs: the Intl one for metric units and Celsius, the
	 * Us one for imperial and Fahrenheit.
	 */
	public static final int speedUnitsIntl = R.string.settings_speed_units_metric;
	public static final int speedUnitsUs = R.string.settings_speed_units_imperial;
	public static final int stepFourTitle = R.string.step_four_title;
	public static final int stepOneTitle = R.string.step_one_title;
	public static final int stepThreeTitle = R.string.step_three_title;
	public static final int stepTwoTitle = R.string.step_two_title;
	public static final int temperatureScaleIntl = R.string.settings_temperature_celsius;
	public static final int temperatureScaleUs = R.string.settings_temperature_fahrenheit;
	public static final int ttsCheckUnavailableMessage = R.string.tts_check_unavailable_message;
}
