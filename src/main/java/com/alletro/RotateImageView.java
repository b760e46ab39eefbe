/*
 * An ImageView that draws its drawable rotated about the content centre. It animates toward a
 * target angle along the shorter direction at 540 degrees per second. setDegree starts an
 * animation, and onDraw moves currentDegree forward by elapsed time, invalidating until the end
 * time. setDegreeInstant sets the end time to the start time, so the next draw snaps straight to
 * the target.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class RotateImageView extends ImageView {
	private int currentDegree = 0;
	private int startDegree = 0;
	private int targetDegree = 0;
	private boolean clockwise = false;
	private long animStartTime = 0;
	private long animEndTime = 0;
	
	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Wraps the angle into 0..359, so -90 becomes 270; a value equal to the current target does
	 * nothing.
	 */
	public void setDegree(int degree) {
		if (degree >= 0) {
			degree %= 360;
		} else {
			degree = degree % 360 + 360;
		}

		if (degree != targetDegree) {
			targetDegree = degree;
			startDegree = currentDegree;
			animStartTime = AnimationUtils.currentAnimationTimeMillis();

			// Example: going from 350 to 10 gives -340, then 20, so the turn is clockwise and
			// takes 20*1000/540 = 37 ms. Going from 10 to 350 gives 340, then -20, a
			// counter-clockwise turn.
			int diff = targetDegree - currentDegree;
			diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

			// Make it in range [-179, 180]. That's the shortest distance between the
			// two angles
			diff = diff > 180 ? diff - 360 : diff;

			clockwise = diff >= 0;
			animEndTime = animStartTime + Math.abs(diff) * 1000 / 540;

			invalidate();
		}
	}

	public void setDegreeInstant(int degree) {
		if (degree >= 0) {
			degree %= 360;
		} else {
			degree = degree % 360 + 360;
		}

		if (degree != targetDegree) {
			targetDegree = degree;
			startDegree = currentDegree;
			animStartTime = AnimationUtils.currentAnimationTimeMillis();

			int diff = targetDegree - currentDegree;
			diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

			// Make it in range [-179, 180]. That's the shortest distance between the
			// two angles
			diff = diff > 180 ? diff - 360 : diff;

			clockwise = diff >= 0;
			// A zero-length animation means onDraw's time check fails straight away and it sets
			// currentDegree to the target.
			animEndTime = animStartTime;

			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		Rect bounds = drawable.getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;

		if (w == 0 || h == 0) {
			return; // nothing to draw
		}
		if (currentDegree != targetDegree) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < animEndTime) {
				// The angle advances 540 degrees per second from startDegree in the chosen
				// direction, wrapped into 0..359. invalidate keeps frames coming until the end
				// time is reached.
				int deltaTime = (int) (time - animStartTime);
				int degree = startDegree
						+ ((!clockwise ? -deltaTime : deltaTime) * 540) / 1000;
				degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
				currentDegree = degree;
				invalidate();
			} else {
				currentDegree = targetDegree;
			}
		}

		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		int width = getWidth() - left - right;
		int height = getHeight() - top - bottom;

		// Moves the origin to the padded content centre, rotates by the negated angle, then moves
		// back by half the drawable's size so it turns about its own centre.
		int saveCount = canvas.save();
		canvas.translate(left + width / 2, top + height / 2);
		canvas.rotate(-currentDegree);
		canvas.translate(-w / 2, -h / 2);
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
