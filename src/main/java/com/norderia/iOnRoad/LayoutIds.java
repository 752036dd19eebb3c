/*
 * Names five layout resources in one place; each value is the R.layout id of the layout with the
 * matching name.
 */
package com.norderia.iOnRoad;

/**
 * Layout resources.
 */
public final class LayoutIds {
	public static final int alertActivity = R.layout.alert_activity;
	public static final int floatSeekBarPreference = R.layout.float_seek_bar_preference;
	public static final int fullIntroLayout = R.layout.full_intro_layout;
	public static final int introLayout = R.layout.intro_layout;
	public static final int parkingNameDialog = R.layout.parking_name_dialog;
}
