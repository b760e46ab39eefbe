package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a background bitmap stretched over the view and an image bitmap fitted inside the padding,
 * both turned by the image angle about the view's centre. A quarter turn swaps the sides the image
 * is fitted to, so it keeps its aspect ratio.
 */
public class FaceRectView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private Bitmap image;
	private Bitmap background;
	private int angle;

	public FaceRectView(Context context) {
		this(context, null);
	}

	public FaceRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmap(Bitmap bitmap) {
		image = bitmap;
		invalidate();
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}

	public void setImageAngle(int angle) {
		this.angle = ((angle % 360) + 360) % 360;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		boolean quarter = angle == 90 || angle == 270;
		if (background != null && !background.isRecycled()) {
			drawFitted(canvas, background, new RectF(0, 0, width, height), quarter, false);
		}
		if (image != null && !image.isRecycled()) {
			RectF box = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
					height - getPaddingBottom());
			if (box.width() > 0 && box.height() > 0) {
				drawFitted(canvas, image, box, quarter, true);
			}
		}
	}

	/**
	 * Centres the bitmap on the box centre, scales it to the box (keeping its ratio when keepRatio)
	 * and turns it by the angle.
	 */
	private void drawFitted(Canvas canvas, Bitmap bitmap, RectF box, boolean quarter, boolean keepRatio) {
		float boxWidth = quarter ? box.height() : box.width();
		float boxHeight = quarter ? box.width() : box.height();
		float sx = boxWidth / bitmap.getWidth();
		float sy = boxHeight / bitmap.getHeight();
		if (keepRatio) {
			sx = sy = Math.min(sx, sy);
		}
		matrix.reset();
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		matrix.postScale(sx, sy);
		matrix.postRotate(angle);
		matrix.postTranslate(box.centerX(), box.centerY());
		canvas.drawBitmap(bitmap, matrix, paint);
	}
}
