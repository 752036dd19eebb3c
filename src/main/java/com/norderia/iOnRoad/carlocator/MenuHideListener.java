/*
 * Reads menu.isExpanded and writes menu.toggleImage on the CarLocatorMenu it was built with, and
 * keeps no state of its own; only the end of the animation matters.
 */
package com.norderia.iOnRoad.carlocator;

import android.view.animation.Animation;

import com.norderia.iOnRoad.R;

/**
 * Listens to the menu's slide-out: once the panel has slid away, the toggle shows its collapsed
 * image again (expanding sets the expanded one).
 */
final class MenuHideListener implements Animation.AnimationListener
{
	final CarLocatorMenu	menu;

	MenuHideListener(CarLocatorMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// A tap during the slide-out may have expanded the menu again.
		if (!menu.isExpanded())
			menu.toggleImage.setImageResource(R.drawable.menu_toggle_collapsed);
	}

	/**
	 * Start and repeat are required by AnimationListener and do nothing.
	 */
	@Override
	public final void onAnimationStart(Animation animation)
	{}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{}
}
