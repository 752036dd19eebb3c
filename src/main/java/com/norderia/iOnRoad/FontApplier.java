/*
 * Loads the condensed font assets once per instance and sets them on TextViews looked up by id in
 * the activity or dialog it was built with; the activity wins when set.
 */
package com.norderia.iOnRoad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public final class FontApplier {
	private Typeface regularFont;
	private Typeface boldFont;
	private Activity activity;
	private Dialog dialog;

	public FontApplier(Activity activity, boolean boldIncluded) {
		this.activity = activity;
		loadFonts(activity, boldIncluded);
	}

	public FontApplier(Dialog dialog) {
		this.dialog = dialog;
		loadFonts(dialog.getContext(), false);
	}

	private void loadFonts(Context context, boolean boldIncluded) {
		this.regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Condensed.ttf");
		// boldFont stays null unless requested, and the dialog constructor never requests it.
		if (boldIncluded)
		this.boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
	}

	public final void applyFont(int textViewId, boolean boldStyle)
	{
		TextView label;
		if (this.activity != null) {
			 // The id must name a TextView in the current layout, or the cast or setTypeface
			 // fails.
			 label = (TextView)this.activity.findViewById(textViewId);
		} else {
			label = (TextView)this.dialog.findViewById(textViewId);		
		}
		label.setTypeface(boldStyle ? boldFont : regularFont);
	}
}
