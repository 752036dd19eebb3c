/*
 * Draws a filled trapezoid for the detected lane and, optionally, four corner guide brackets.
 * updateLane takes the car's bottom corners and the vanishing point in design coordinates, smooths
 * the range, projects a top edge from it, scales all four corners to the screen and invalidates.
 * onDraw fills the lane with a gradient from transparent green at the top to opaque green at the
 * bottom, then strokes each guide. clearLane drops the lane and resets the smoothing;
 * setGuidesVisible builds or drops the guide points.
 */
package com.norderia.iOnRoad.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.stats.MovingAverage;

/**
 * This view draws the detected lane and the corner guide marks.
 */
public final class LaneView extends View {
	// Derived from the camera's vertical field of view
	private static final float focalLength = (float)
			(1.2f / Math.tan(DebugLogger.verticalFovDegrees * Math.PI / 360));

	// Moving average over the last range values
	private MovingAverage smoother = new MovingAverage(5);

	/**
	 * Its shader is set in updateLane; until then no lane exists, so fillPaint is never drawn
	 * unshaded.
	 */
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint blackPaint;

	private Point laneTopLeft;
	private Point laneTopRight;
	private Point laneBottomLeft;
	private Point laneBottomRight;

	private Point[] guidePoints;

	public LaneView(Context context, AttributeSet attrs) {
		super(context, attrs);

		whitePaint.setColor(0xffffffff);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(1);

		blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		blackPaint.setColor(0xff000000);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setStrokeWidth(5);
	}

	public final void onDraw(Canvas canvas) {
		// updateLane sets all four corners together and clearLane clears them together, so
		// checking one covers the rest.
		if (laneTopLeft != null) {
			Path path = new Path();
			path.moveTo(laneTopLeft.x, laneTopLeft.y);
			path.lineTo(laneTopRight.x, laneTopRight.y);
			path.lineTo(laneBottomRight.x, laneBottomRight.y);
			path.lineTo(laneBottomLeft.x, laneBottomLeft.y);
			path.close();
			canvas.drawPath(path, fillPaint);
		}

		if (guidePoints != null) {
			// i takes the values 0, 3, 6 and 9, one bracket per corner, each drawn from point i
			// through i+1 to i+2. The wide black stroke goes first and the thin white one on top,
			// giving an outlined line that shows against any background.
			for (int i = 0; i < 10; i += 3) {
				canvas.drawLine(guidePoints[i].x, guidePoints[i].y, guidePoints[i+1].x,
						guidePoints[i+1].y, blackPaint);
				canvas.drawLine(guidePoints[i+1].x, guidePoints[i+1].y, guidePoints[i+2].x,
						guidePoints[i+2].y, blackPaint);

				canvas.drawLine(guidePoints[i].x, guidePoints[i].y, guidePoints[i+1].x,
						guidePoints[i+1].y, whitePaint);
				canvas.drawLine(guidePoints[i+1].x, guidePoints[i+1].y, guidePoints[i+2].x,
						guidePoints[i+2].y, whitePaint);
			}
		}
	}

	public final void setGuidesVisible(boolean value) {
		if (value) {
			if (guidePoints == null) {
				// The width excludes bottomInset. With width 800, inset 0 and height 480, the
				// top-left bracket runs from (80,96) up to (80,48) and across to (160,48).
				int screenWidth = DebugLogger.screenWidth - DebugLogger.bottomInset;
				int screenHeight = DebugLogger.screenHeight;
				guidePoints = new Point[12];

				guidePoints[0] = new Point(screenWidth / 10, screenHeight / 5);
				guidePoints[1] = new Point(screenWidth / 10, screenHeight / 10);
				guidePoints[2] = new Point(screenWidth / 5, screenHeight / 10);

				guidePoints[3] = new Point(screenWidth - screenWidth / 10, screenHeight / 5);
				guidePoints[4] = new Point(screenWidth - screenWidth / 10, screenHeight / 10);
				guidePoints[5] = new Point(screenWidth - screenWidth / 5, screenHeight / 10);

				guidePoints[6] = new Point(screenWidth - screenWidth / 10, screenHeight -
						screenHeight / 5);
				guidePoints[7] = new Point(screenWidth - screenWidth / 10, screenHeight -
						screenHeight / 10);
				guidePoints[8] = new Point(screenWidth - screenWidth / 5, screenHeight -
						screenHeight / 10);

				guidePoints[9] = new Point(screenWidth / 10, screenHeight - screenHeight / 5);
				guidePoints[10] = new Point(screenWidth / 10, screenHeight - screenHeight / 10);
				guidePoints[11] = new Point(screenWidth / 5, screenHeight - screenHeight / 10);

				// Redraws only when the points are first built, so repeated calls with true do
				// nothing.
				invalidate();
			}
		} else if (guidePoints != null) {
			guidePoints = null;
			invalidate();
		}
	}

	public final void updateLane(int carLeft, int carRight, int carBottom, int vanishX,
			int vanishY, float range) {

		// Lane bottom corners
		laneBottomLeft = new Point(DebugLogger.scaleX(carLeft), DebugLogger.scaleY(carBottom));
		laneBottomRight = new Point(DebugLogger.scaleX(carRight), DebugLogger.scaleY(carBottom));

		// A range of zero or less becomes 50, so after the offset 51.5 enters the average.
		if (range <= 0) range = 50.0f;
		range += 1.5f;

		// Simple smoothing
		smoother.add(range);
		range = smoother.getWindowAverage();

		// Project the smoothed range to get the lane's top coordinates
		int laneTopY = (int) (DebugLogger.designHeight * DebugLogger.previewScale -
				(range - focalLength) / range * (DebugLogger.designHeight *
				DebugLogger.previewScale - vanishY));

		// The top edge moves from the bottom H (designHeight times previewScale) toward vanishY by
		// focalLength/range. With H 480, vanishY 240, range 10 and focalLength 2, laneTopY = 480 -
		// 0.8*240 = 288. Each side runs straight from its bottom corner toward the vanishing
		// point.
		int laneTopLeftOffset = (int)
				((vanishX - carLeft) * (vanishY - laneTopY) /
				(vanishY - DebugLogger.designHeight * DebugLogger.previewScale));

		// With H 480, vanishY 240, laneTopY 288, vanishX 320 and carRight 420, this gives
		// -100*-48/-240 = -20, so the top-right x is 320+20 = 340, 0.8 of the way from 420 to 320.
		int laneTopRightOffset = (int) (
				(vanishX - carRight) * (vanishY - laneTopY) /
				(vanishY - DebugLogger.designHeight * DebugLogger.previewScale));

		// The top corners are worked out in design coordinates and only then scaled, the same way
		// as the bottom corners.
		laneTopY = DebugLogger.scaleY(laneTopY);
		laneTopLeftOffset = DebugLogger.scaleX(vanishX - laneTopLeftOffset);
		laneTopRightOffset = DebugLogger.scaleX(vanishX - laneTopRightOffset);

		laneTopLeft = new Point(laneTopLeftOffset, laneTopY);
		laneTopRight = new Point(laneTopRightOffset, laneTopY);

		// The vertical gradient runs from fully transparent at the top edge to opaque at the car's
		// bottom line.
		fillPaint.setShader(new LinearGradient(0, laneTopY, 0, DebugLogger.scaleY(carBottom),
				0x0000ff00, 0xff00ff00, Shader.TileMode.CLAMP));

		invalidate();
	}

	/**
	 * Does nothing when there is no lane, so repeated calls cause no redraw.
	 */
	public final void clearLane() {
		if (laneTopLeft != null) {
			laneTopLeft = null;
			laneTopRight = null;
			laneBottomLeft = null;
			laneBottomRight = null;

			// A fresh averager keeps a newly detected lane from being pulled toward ranges from
			// the lost one.
			smoother = new MovingAverage(5);

			invalidate();
		}
	}

	public final boolean hasLane() {
		return (laneTopLeft != null);
	}
}
