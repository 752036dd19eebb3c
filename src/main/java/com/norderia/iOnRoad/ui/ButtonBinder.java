/*
 * Wraps one ImageView as a button whose image follows its state. Clicks go straight to the given
 * listener, or, when a reported view is named, through this binder, which passes that view
 * instead. Construction installs the listener and the images at once, and setDisabledImage
 * rebuilds the images. getId gives the id the listener will see.
 */
package com.norderia.iOnRoad.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Binds an image button: the normal image, the pressed image while it is held, an optional
 * disabled image, and the click listener that handles it, optionally reporting the clicks as
 * coming from another view.
 */
public final class ButtonBinder implements View.OnClickListener
{
	private final ImageView	button;
	private final View.OnClickListener	listener;
	private final View		reportedView;
	private final int		normalRes;
	private final int		pressedRes;
	private int				disabledRes;

	public ButtonBinder(Activity activity, View.OnClickListener listener, int viewId, int normalRes, int pressedRes)
	{
		// The view must exist in the layout. A missing id gives null here, and the constructor
		// then fails at setOnClickListener.
		this((ImageView) activity.findViewById(viewId), listener, null, normalRes, pressedRes);
	}

	public ButtonBinder(Dialog dialog, View.OnClickListener listener, int viewId, int normalRes, int pressedRes)
	{
		this((ImageView) dialog.findViewById(viewId), listener, null, normalRes, pressedRes);
	}

	/**
	 * Clicks reach the listener as clicks on the view reportedId (for example the frame that holds
	 * the button), so the listener tells the buttons apart by that id.
	 */
	public ButtonBinder(Activity activity, View.OnClickListener listener, int viewId, int normalRes, int pressedRes, int reportedId)
	{
		this((ImageView) activity.findViewById(viewId), listener, activity.findViewById(reportedId), normalRes, pressedRes);
	}

	private ButtonBinder(ImageView button, View.OnClickListener listener, View reportedView, int normalRes, int pressedRes)
	{
		this.button = button;
		this.listener = listener;
		this.reportedView = reportedView;
		this.normalRes = normalRes;
		this.pressedRes = pressedRes;
		// Without a reported view the binder stays out of the click path entirely.
		button.setOnClickListener(reportedView == null ? listener : this);
		updateImages();
	}

	@Override
	public final void onClick(View v)
	{
		// The clicked view v is ignored; the listener always receives reportedView.
		listener.onClick(reportedView);
	}

	/**
	 * The disabled image shows while the button is disabled; without one the normal image stays.
	 */
	public final void setDisabledImage(int disabledRes)
	{
		// Passing 0 removes the disabled image again, since updateImages treats 0 as none.
		this.disabledRes = disabledRes;
		updateImages();
	}

	public final void setOnLongClickListener(View.OnLongClickListener listener)
	{
		button.setOnLongClickListener(listener);
	}

	public final void setEnabled(boolean enabled)
	{
		button.setEnabled(enabled);
	}

	/**
	 * The id the listener sees: the reported view's, if one was given.
	 */
	public final int getId()
	{
		return reportedView != null ? reportedView.getId() : button.getId();
	}

	private void updateImages()
	{
		final Resources resources = button.getResources();
		final StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first state that matches. Disabled therefore goes first, so
		// a disabled button never shows the pressed image.
		if (disabledRes != 0)
		{
			// The minus sign marks the state as absent, that is, not enabled.
			states.addState(new int[] { -android.R.attr.state_enabled }, resources.getDrawable(disabledRes));
		}
		states.addState(new int[] { android.R.attr.state_pressed }, resources.getDrawable(pressedRes));
		// The empty state set matches every state, so it must come last as the fallback.
		states.addState(new int[0], resources.getDrawable(normalRes));
		button.setImageDrawable(states);
	}
}
