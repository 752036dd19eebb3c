package com.norderia.iOnRoad.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.MessageCodes;

/**
 * Shows tilt markers only after a tilt has lasted holdDelayMs, and hides them when the device is
 * level again.
 */
public final class TiltIndicator
{
	private final long holdDelayMs;
	private final float idleXDeadZone;
	private final float activeXDeadZone;
	private final float idleYDeadZone;
	private final float activeYDeadZone;

	private boolean indicatorActive;
	private long tiltStartTime;
	private int baseOffset; // top/left margin offset for centering the markers
	private int fixedOffset; // position on the axis the marker does not move along
	private int maxShift; // maximum number of pixels the marker can be moved away from center

	private boolean enabled;
	private View centerIndicator;
	private View horizontalMarker;
	private View verticalMarker;
	private View horizontalGuide;
	private View verticalGuide;
	private View idleIndicator;

	private Point lastHorizontalPoint;
	private Point lastVerticalPoint;

	public TiltIndicator(Activity parentActivity)
	{
		this.holdDelayMs = 3000; // What is minimum duration for activating the tilt indicator (to avoid brief noise triggering).
		this.baseOffset = 124;
		this.fixedOffset = 38;
		this.maxShift = 70;
		this.idleXDeadZone = 7; // What is the size of the neutral tilt zone for displaying the idle (no tilt) ui (binary).
		// Active dead zones are smaller than idle ones, so a tilt that switched the markers on
		// keeps them while it eases back slightly.
		this.activeXDeadZone = 5;
		this.idleYDeadZone = 10; // What is the size of the neutral tilt zone for displaying the idle (no tilt) ui (binary).
		this.activeYDeadZone = 8;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		this.enabled = settings.getBoolean("show_levels", true);

		// When show_levels is off the views are never looked up and stay null, so every public
		// method checks enabled first.
		if (this.enabled)
		{
			// Grab the relevant UI elements.
			this.centerIndicator = parentActivity.findViewById(MessageCodes.centerIndicator);
			this.horizontalGuide = parentActivity.findViewById(MessageCodes.horizontalGuide);
			this.verticalGuide = parentActivity.findViewById(MessageCodes.verticalGuide);
			this.horizontalMarker = parentActivity.findViewById(MessageCodes.horizontalMarker);
			this.verticalMarker = parentActivity.findViewById(MessageCodes.verticalMarker);
			this.idleIndicator = parentActivity.findViewById(MessageCodes.idleIndicator);

			// resize positions for screens higher resolutions
			float screenHeightScaleFactor = DebugLogger.screenHeight / 480f;
			// Scales only upward. For an 800-pixel screen the factor is 800/480 ≈ 1.667, so
			// baseOffset 124 becomes 206, fixedOffset 63 and maxShift 116 (the compound assignment
			// truncates).
			if (screenHeightScaleFactor > 1)
			{
				this.baseOffset *= screenHeightScaleFactor;
				this.fixedOffset *= screenHeightScaleFactor;
				this.maxShift *= screenHeightScaleFactor;
			}

			// Start in the idle state
			this.indicatorActive = true;
			// resetIndicators switches views only while indicatorActive is true, so setting it
			// first forces the idle view to show.
			this.resetIndicators();
		}
	}

	public final void updateTilt(float horizontal, float vertical, boolean altMode)
	{
		if (this.enabled)
		{
			float currentXDeadZone;
			float currentYDeadZone;
			// Dead zones come from the state before this sample, so the sample that activates the
			// markers is still judged by the idle zones.
			if (this.indicatorActive)
			{
				currentXDeadZone = this.activeXDeadZone;
				currentYDeadZone = this.activeYDeadZone;
			}
			else
			{
				currentXDeadZone = this.idleXDeadZone;
				currentYDeadZone = this.idleYDeadZone;
			}

			// If there is no tilt, reset and quit
			if (Math.abs(horizontal) <= currentXDeadZone && Math.abs(vertical) <= currentYDeadZone)
			{
				// Zero means no tilt in progress, so the hold timer restarts on the next tilted
				// sample.
				this.tiltStartTime = 0;
				this.resetIndicators();
				return;
			}

			// Otherwise, check if enough time has passed since the tilt started.
			long currentTime = System.nanoTime() / 1000000;
			if (this.tiltStartTime == 0)
			{
				this.tiltStartTime = currentTime; // Started tilting
				// nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the hold.
				// The markers stay hidden until the hold has passed.
				this.resetIndicators();
			}
			else if (currentTime - this.tiltStartTime >= this.holdDelayMs)
			{
				// ok. tilt is a go.

				// Make indicators visible if they're not. Don't swith them off though.
				if (!this.indicatorActive)
				{
					this.indicatorActive = true;
					// The center indicator appears only when activation happens in altMode;
					// resetIndicators hides it again.
					if (altMode)
					{
						this.centerIndicator.setVisibility(View.VISIBLE);
					}
					this.idleIndicator.setVisibility(View.GONE);
				}

				// Represent horizontal tilt
				if (Math.abs(horizontal) > currentXDeadZone)
				{
					if (this.horizontalGuide.getVisibility() == View.GONE)
					{
						this.horizontalGuide.setVisibility(View.VISIBLE);
					}

					// How far the tilt goes past the active dead zone.
					float deadZoneEdge = (horizontal > 0) ? this.activeXDeadZone : -this.activeXDeadZone;
					// Measured from the active dead zone even while idle zones apply. Horizontal 9
					// gives overboard 4, and 4*5 = 20 px, so x = 124 + 20 = 144. Horizontal 25
					// gives 100, clamped to 70, so x = 194.
					float overboard = horizontal - deadZoneEdge;

					AbsoluteLayout.LayoutParams positionParameters = (AbsoluteLayout.LayoutParams)this.horizontalMarker.getLayoutParams();
					// Never move farther than maxShift pixels away from the base offset.
					positionParameters.x = this.baseOffset + Math.max(-this.maxShift, Math.min(this.maxShift, (int)(overboard * 5)));
					positionParameters.y = this.fixedOffset;
					this.horizontalMarker.setLayoutParams(positionParameters);

					// Make the indicator slide from initial point to current desired point. In 0.1 seconds.
					slideFromPoint(this.horizontalMarker, this.lastHorizontalPoint, positionParameters.x, positionParameters.y);

					// Remember current point for next time.
					this.lastHorizontalPoint = new Point(positionParameters.x, positionParameters.y);
				}
				else
				{
					// Hide the horizontal guide.
					this.resetHorizontal();
				}

				// Represent vertical tilt
				if (Math.abs(vertical) > currentYDeadZone)
				{
					if (this.verticalGuide.getVisibility() == View.GONE)
					{
						this.verticalGuide.setVisibility(View.VISIBLE);
					}

					// How far the tilt goes past the active dead zone.
					float deadZoneEdge = (vertical > 0) ? this.activeYDeadZone : -this.activeYDeadZone;
					float overboard = vertical - deadZoneEdge;

					AbsoluteLayout.LayoutParams positionParameters = (AbsoluteLayout.LayoutParams)this.verticalMarker.getLayoutParams();

					positionParameters.x = this.fixedOffset;
					// Never move farther than maxShift pixels away from the base offset.
					// The sign is inverted, so positive vertical tilt moves the marker up.
					// Vertical 12 gives overboard 4, -20 px, so y = 124 - 20 = 104.
					positionParameters.y = this.baseOffset + Math.max(-this.maxShift, Math.min(this.maxShift, (int)(-overboard * 5)));
					this.verticalMarker.setLayoutParams(positionParameters);

					// Make the indicator slide from initial point to current desired point. In 0.1 seconds.
					slideFromPoint(this.verticalMarker, this.lastVerticalPoint, positionParameters.x, positionParameters.y);

					// Remember current point for next time.
					this.lastVerticalPoint = new Point(positionParameters.x, positionParameters.y);
				}
				else
				{
					// Hide the vertical guide.
					this.resetVertical();
				}
			}
		}
	}

	public final void resetIndicators()
	{
		if (this.enabled)
		{
			if (this.indicatorActive)
			{
				this.indicatorActive = false;
				this.centerIndicator.setVisibility(View.GONE);
				this.idleIndicator.setVisibility(View.VISIBLE);
			}
			this.resetHorizontal();
			this.resetVertical();
		}
	}

	private void resetHorizontal()
	{
		// Clearing the last point makes the next placement jump rather than slide from a stale
		// position.
		this.lastHorizontalPoint = null;
		if (this.horizontalGuide.getVisibility() == View.VISIBLE)
		{
			this.horizontalGuide.setVisibility(View.GONE);
		}
	}

	private void resetVertical()
	{
		this.lastVerticalPoint = null;
		if (this.verticalGuide.getVisibility() == View.VISIBLE)
		{
			this.verticalGuide.setVisibility(View.GONE);
		}
	}

	/**
	 * The view already sits at its new layout position. The animation starts offset by old minus
	 * new and slides to zero over 100 ms. With no previous point the view just appears in place.
	 */
	private static void slideFromPoint(View view, Point fromPoint, int toX, int toY) {
		if (fromPoint != null) {
			final Animation animation = new TranslateAnimation(fromPoint.x - toX, 0.0f, fromPoint.y - toY, 0.0f);
			animation.setDuration(100L);
			view.startAnimation(animation);
		}
	}

}
