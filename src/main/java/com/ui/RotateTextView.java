package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn turned by a multiple of 90 degrees about the view's centre, so a
 * hint can follow the device orientation.
 */
public class RotateTextView extends TextView {

	private int angle;

	public RotateTextView(Context context) {
		this(context, null);
	}

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAngle(int angle) {
		this.angle = ((angle % 360) + 360) % 360;
		invalidate();
	}

	public int getAngle() {
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
