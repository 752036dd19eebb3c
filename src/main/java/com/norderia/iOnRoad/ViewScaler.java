/*
 * Rescales views laid out for a 480-pixel-high design by one factor, screenHeight / 480, read from
 * DebugLogger when the scaler is built. Each public method finds its view by id in the activity if
 * set, else in the dialog. It then multiplies one property: text size, image matrix, measured
 * size, margins, padding, width or absolute position. Every call multiplies the view's current
 * values, so applying a method twice to one view compounds the factor, and 1.5 becomes 2.25.
 */
package com.norderia.iOnRoad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewScaler {
	private Dialog dialog;
	private Activity activity;
	private Matrix scaleMatrix;
	private float scale;

	public ViewScaler(Activity activity) {
		this.activity = activity;
		computeScale();
	}

	public ViewScaler(Dialog dialog) {
		this.dialog = dialog;
		computeScale();
	}

	/**
	 * The given scale replaces the screen factor for every method except scaleImageView, whose
	 * scaleMatrix was already built from the screen factor.
	 */
	public ViewScaler(Activity activity, float scale) {
		this.activity = activity;
		computeScale();
		this.scale = scale;
	}

	private void computeScale() {
		// A screenHeight of 720 gives 1.5. The height is 0 if iOnRoad.cacheScreenSize has not run,
		// which collapses every scaled value to 0.
		scale = DebugLogger.screenHeight / 480.0F;
		scaleMatrix = new Matrix();
		scaleMatrix.postScale(scale, scale);
	}

	public final void scaleTextSize(int textViewId) {
		TextView label;
		if (this.activity != null) {
			label = (TextView)this.activity.findViewById(textViewId);
		} else {
			label = (TextView)this.dialog.findViewById(textViewId);
		}
		// getTextSize returns pixels, so the new size is set in pixels too: 20 px at 1.5 becomes
		// 30 px.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * scale);
	}

	public final void scaleImageView(int viewId) {
		ImageView imageView;
		if (this.activity != null) {
			imageView = (ImageView)this.activity.findViewById(viewId);
		} else {
			imageView = (ImageView)this.dialog.findViewById(viewId);
		}
		// The matrix affects drawing only when the ImageView's scale type is MATRIX.
		imageView.setImageMatrix(scaleMatrix);
		this.remeasureView(imageView);
	}

	public final void scaleViewSize(int viewId) {
		View view;
		if (this.activity != null) {
			view = (View)this.activity.findViewById(viewId);
		} else {
			view = (View)this.dialog.findViewById(viewId);
		}
		this.remeasureView(view);
	}

	public final void scaleMargins(int viewId) {
		View view;
		if (this.activity != null) {
			view = (View)this.activity.findViewById(viewId);
		} else {
			view = (View)this.dialog.findViewById(viewId);
		}
		// The layout params must be MarginLayoutParams, or the cast throws. Each margin is
		// truncated, so 15 at 1.5 becomes 22.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		params.topMargin = (int)(params.topMargin * scale);
		params.bottomMargin = (int)(params.bottomMargin * scale);
		params.leftMargin = (int)(params.leftMargin * scale);
		params.rightMargin = (int)(params.rightMargin * scale);
		view.setLayoutParams(params);
	}

	public final void scalePadding(int viewId) {
		View view;
		if (this.activity != null) {
			view = (View)this.activity.findViewById(viewId);
		} else {
			view = (View)this.dialog.findViewById(viewId);
		}
		view.setPadding((int)(view.getPaddingLeft() * scale), (int)(view.getPaddingTop() * scale),
				(int)(view.getPaddingRight() * scale), (int)(view.getPaddingBottom() * scale));
	}

	private void remeasureView(View view) {
		// Zero specs are UNSPECIFIED, so the view reports its natural size. Width is then capped
		// at screenWidth: 600 at 1.5 is 900, but 800 on an 800-pixel screen.
		view.measure(0, 0);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = Math.min((int)(view.getMeasuredWidth() * scale), DebugLogger.screenWidth);
		params.height = (int)(view.getMeasuredHeight() * scale);
		view.setLayoutParams(params);
	}

	public final void scaleWidth(int resourceId) {
		View resourceView;
		if (this.activity != null) {
			resourceView = (View)this.activity.findViewById(resourceId);
		} else {
			resourceView = (View)this.dialog.findViewById(resourceId);
		}
		ViewGroup.LayoutParams params = resourceView.getLayoutParams();
		params.width = (int)(params.width * scale);
		resourceView.setLayoutParams(params);
	}

	public final void scalePosition(int viewId) {
		View view;
		if (this.activity != null) {
			view = (View)this.activity.findViewById(viewId);
		} else {
			view = (View)this.dialog.findViewById(viewId);
		}
		// Only views inside an AbsoluteLayout qualify; other params make the cast throw.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		params.x = (int)(params.x * scale);
		params.y = (int)(params.y * scale);
		view.setLayoutParams(params);
	}
}
