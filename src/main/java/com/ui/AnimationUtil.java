package com.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Static helpers for the capture and home screens: view lookups by id, layout sizes, the turn
 * and scale animations, and two-state icons.
 */
public final class AnimationUtil {

	private AnimationUtil() {
	}

	/**
	 * Sets the size on the view's existing layout params. A view without params is left as it is.
	 */
	public static void setLayoutSize(View view, int width, int height) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	/**
	 * True when the child is attached directly to the parent.
	 */
	public static boolean containsView(ViewGroup parent, View child) {
		return parent != null && child != null && child.getParent() == parent;
	}

	/**
	 * Turns the view about its centre from one angle to the other and keeps the end angle.
	 */
	public static void rotateView(View view, int fromDegrees, int toDegrees, int duration) {
		if (view == null) {
			return;
		}
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(Math.max(duration, 0));
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	/**
	 * Scales the view about its centre and keeps the end scale.
	 */
	public static void scale(View view, float fromX, float toX, float fromY, float toY, long duration) {
		if (view == null) {
			return;
		}
		ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	/**
	 * Slides the view in from startOffset pixels on the gravity side to its place. Without a side
	 * it only fades in.
	 */
	public static void animateView(View view, int gravity, int startOffset, long duration) {
		if (view == null) {
			return;
		}
		float dx = 0;
		float dy = 0;
		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT) {
			dx = -startOffset;
		} else if (horizontal == Gravity.RIGHT) {
			dx = startOffset;
		}
		if (vertical == Gravity.TOP) {
			dy = -startOffset;
		} else if (vertical == Gravity.BOTTOM) {
			dy = startOffset;
		}
		Animation animation;
		if (dx == 0 && dy == 0) {
			animation = new android.view.animation.AlphaAnimation(0f, 1f);
		} else {
			animation = new TranslateAnimation(dx, 0, dy, 0);
		}
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * An icon that shows the down image while pressed or selected, and the up image otherwise.
	 */
	public static Drawable createStateDrawable(Context context, int upRes, int downRes) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable down = context.getResources().getDrawable(downRes);
		drawable.addState(new int[] { android.R.attr.state_pressed }, down);
		drawable.addState(new int[] { android.R.attr.state_selected }, down);
		drawable.addState(new int[] {}, context.getResources().getDrawable(upRes));
		return drawable;
	}

	public static void setChildVisibility(View parent, int id, int visibility) {
		View child = (parent != null) ? parent.findViewById(id) : null;
		if (child != null) {
			child.setVisibility(visibility);
		}
	}

	public static void setChildEnabled(View parent, int id, boolean enabled) {
		View child = (parent != null) ? parent.findViewById(id) : null;
		if (child != null) {
			child.setEnabled(enabled);
		}
	}
}
