/*
 * Names the drawable resources in one place: button images in normal and pressed pairs, arrows
 * with a third disabled state, the parking marker, the speaker icons and one image for each
 * weather condition. Each value is the R.drawable id of the resource with the matching name.
 */
package com.norderia.iOnRoad;

/**
 * Drawable resources.
 */
public final class DrawableIds {
	public static final int appIcon = R.drawable.app_icon;
	/**
	 * Normal and pressed images go together: GetCreditsActivity and SaveParkingActivity hand such
	 * a pair, with a button id, to each ButtonBinder they create.
	 */
	public static final int buttonNormal = R.drawable.button_normal;
	public static final int buttonPressed = R.drawable.button_pressed;
	/**
	 * The cancel and confirm pairs are given to the buttons of the save parking screen and its
	 * time dialog; the cancel pair also goes to the get credits screen.
	 */
	public static final int cancelButtonNormal = R.drawable.cancel_button_normal;
	public static final int cancelButtonPressed = R.drawable.cancel_button_pressed;
	public static final int confirmButtonNormal = R.drawable.confirm_button_normal;
	public static final int confirmButtonPressed = R.drawable.confirm_button_pressed;
	public static final int downArrowDisabled = R.drawable.down_arrow_disabled;
	public static final int downArrowNormal = R.drawable.down_arrow_normal;
	public static final int downArrowPressed = R.drawable.down_arrow_pressed;
	public static final int fullNormal = R.drawable.full_normal;
	public static final int fullPressed = R.drawable.full_pressed;
	public static final int menuButtonNormal = R.drawable.menu_button_normal;
	public static final int menuButtonPressed = R.drawable.menu_button_pressed;
	/**
	 * Only the expanded image of the menu toggle is named here; MenuHideListener restores the
	 * collapsed image from R.drawable directly.
	 */
	public static final int menuToggleExpanded = R.drawable.menu_toggle_expanded;
	public static final int menuTopBar = R.drawable.menu_top_bar;
	public static final int nextNormal = R.drawable.next_normal;
	public static final int nextPressed = R.drawable.next_pressed;
	/**
	 * MapCenterPostTask sets the centred marker once the save parking map is centred on the user's
	 * location; from then on, a confirm saves the map centre as the spot.
	 */
	public static final int parkingIconCentered = R.drawable.parking_icon_centered;
	public static final int parkingIconDefault = R.drawable.parking_icon_default;
	/**
	 * The purchase pair is used by both buy buttons of the get credits screen.
	 */
	public static final int purchaseNormal = R.drawable.purchase_normal;
	public static final int purchasePressed = R.drawable.purchase_pressed;
	public static final int shopNormal = R.drawable.shop_normal;
	public static final int shopPressed = R.drawable.shop_pressed;
	public static final int smartNormal = R.drawable.smart_normal;
	public static final int smartPressed = R.drawable.smart_pressed;
	public static final int speakerOffIcon = R.drawable.speaker_off_icon;
	public static final int speakerOnIcon = R.drawable.speaker_on_icon;
	public static final int testNormal = R.drawable.test_normal;
	public static final int testPressed = R.drawable.test_pressed;
	public static final int ttsNormal = R.drawable.tts_normal;
	public static final int ttsPressed = R.drawable.tts_pressed;
	public static final int upArrowDisabled = R.drawable.up_arrow_disabled;
	public static final int upArrowNormal = R.drawable.up_arrow_normal;
	public static final int upArrowPressed = R.drawable.up_arrow_pressed;
	/**
	 * One image per weather condition, named after it; the chance-of variants are separate
	 * resources from the condition itself.
	 */
	public static final int weatherChanceOfRain = R.drawable.weather_chance_of_rain;
	public static final int weatherChanceOfSnow = R.drawable.weather_chance_of_snow;
	public static final int weatherChanceOfStorm = R.drawable.weather_chance_of_storm;
	public static final int weatherChanceOfTStorm = R.drawable.weather_chance_of_t_storm;
	public static final int weatherCloudy = R.drawable.weather_cloudy;
	public static final int weatherDust = R.drawable.weather_dust;
	public static final int weatherFlurries = R.drawable.weather_flurries;
	public static final int weatherFog = R.drawable.weather_fog;
	public static final int weatherHaze = R.drawable.weather_haze;
	public static final int weatherIcy = R.drawable.weather_icy;
	public static final int weatherMist = R.drawable.weather_mist;
	public static final int weatherMostlyCloudy = R.drawable.weather_mostly_cloudy;
	public static final int weatherMostlySunny = R.drawable.weather_mostly_sunny;
	public static final int weatherPartlyCloudy = R.drawable.weather_partly_cloudy;
	public static final int weatherRain = R.drawable.weather_rain;
	public static final int weatherSleet = R.drawable.weather_sleet;
	public static final int weatherSmoke = R.drawable.weather_smoke;
	public static final int weatherSnow = R.drawable.weather_snow;
	public static final int weatherStorm = R.drawable.weather_storm;
	public static final int weatherSunny = R.drawable.weather_sunny;
	public static final int weatherThunderstorm = R.drawable.weather_thunderstorm;
}
