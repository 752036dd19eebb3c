/*
 * Gives each animation resource a name in one place, so other code refers to AnimationIds fields
 * and not to the generated R class; each value is whatever R.anim holds for the resource with the
 * matching name.
 */
package com.norderia.iOnRoad;

/**
 * Animation resources.
 */
public final class AnimationIds {
	public static final int activityEnter = R.anim.activity_enter;
	public static final int activityExit = R.anim.activity_exit;
	public static final int enterBackRes = R.anim.enter_back_res;
	public static final int enterForwardRes = R.anim.enter_forward_res;
	public static final int exitBackRes = R.anim.exit_back_res;
	public static final int exitForwardRes = R.anim.exit_forward_res;
	public static final int fadeRes = R.anim.fade_res;
	public static final int menuSlideIn = R.anim.menu_slide_in;
	public static final int menuSlideOut = R.anim.menu_slide_out;
	public static final int slideInRes = R.anim.slide_in_res;
}
