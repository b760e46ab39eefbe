/*
 * Draws the whole view in the track colour, then a filled part from the left edge whose width is
 * the progress share of the view width.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar: the track in one colour, the done part (0-100 %) in another.
 */
public class ProcessView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int backColor = Color.LTGRAY;
	private int progressColor = Color.BLUE;
	private int progress;

	public ProcessView(Context context) {
		super(context);
	}

	public ProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProcessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColors(int backColor, int progressColor) {
		this.backColor = backColor;
		this.progressColor = progressColor;
		invalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 draws as a full bar and -5 as an empty one.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		paint.setColor(backColor);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(progressColor);
		// Divides by a float, so a 250-pixel view at 33 % fills 82.5 pixels rather than a
		// truncated whole number.
		canvas.drawRect(0, 0, w * progress / 100f, h, paint);
	}
}
