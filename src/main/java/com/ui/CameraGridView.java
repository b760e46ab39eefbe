package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Composition grid over the preview: two vertical and two horizontal lines. Ratio 1 places them
 * by the golden section, 2 at 1/1.382 and 3 at the thirds, the same positions as LevelView.
 */
public class CameraGridView extends View {

	private final Paint paint = new Paint();
	private int ratio = 3;

	public CameraGridView(Context context) {
		this(context, null);
	}

	public CameraGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		setStyle(1);
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
		invalidate();
	}

	/**
	 * Style 1 draws thin translucent white lines; any other style draws solid white ones twice as
	 * thick.
	 */
	public void setStyle(int style) {
		float density = getResources().getDisplayMetrics().density;
		if (style == 1) {
			paint.setColor(Color.argb(160, 255, 255, 255));
			paint.setStrokeWidth(Math.max(1f, density));
		} else {
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(Math.max(2f, 2 * density));
		}
		invalidate();
	}

	/**
	 * The position of the first and second line as a fraction of the side.
	 */
	private float[] fractions() {
		switch (ratio) {
			case 1:
				return new float[] { 0.618f / 1.618f, 1.0f / 1.618f };
			case 2:
				return new float[] { 0.382f / 1.382f, 1.0f / 1.382f };
			default:
				return new float[] { 1.0f / 3, 2.0f / 3 };
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float[] f = fractions();
		for (int i = 0; i < f.length; i++) {
			float x = width * f[i];
			float y = height * f[i];
			canvas.drawLine(x, 0, x, height, paint);
			canvas.drawLine(0, y, width, y, paint);
		}
	}
}
