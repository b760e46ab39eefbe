/*
 * Draws this view's area either with the inner bitmap stretched to fill it, or, when both the
 * inner and side bitmaps are set and not recycled, with the bands of the shared frame tool. The
 * frame tool's draw returns without drawing until its top, middle and bottom bands exist.
 */
package com.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CollageImageView extends View {

	private Bitmap inner;
	private Bitmap side;
	private Paint paint = new Paint();
	private Rect srcRect;
	private Rect innerRect;
	/**
	 * The frame tool is a shared singleton, so the bands it draws here are whatever its last
	 * prepareFrame call built.
	 */
	private CollageFrameTool frameTool = CollageFrameTool.getInstance();
	
	public CollageImageView(Context context) {
		super(context);
		srcRect = new Rect();
	}

	public CollageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		srcRect = new Rect();
	}

	public void setFrame(Bitmap bmpInner, Bitmap bmpSide) {
		this.inner = bmpInner;
		this.side = bmpSide;
		if (inner != null) {
			int innerWidth = inner.getWidth();
			int innerHeight = inner.getHeight();

			innerRect = new Rect(0, 0, innerWidth, innerHeight);
		}

		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int sc = canvas.save();

		int w = getWidth();
		int h = getHeight();
		// Left and top stay 0 from the constructor, so this rect covers the whole view.
		srcRect.right = w;
		srcRect.bottom = h;

		if (srcRect == null || srcRect.width() * srcRect.height() == 0) {

		} else if (inner == null || inner.isRecycled()
				|| side == null || side.isRecycled()) {

			if (inner != null && !inner.isRecycled()) {

				canvas.save();
				canvas.drawBitmap(inner, innerRect, srcRect, paint);
				canvas.restore();
			}
		} else {
			// The side bitmap is not passed on; it only decides whether this branch is taken.
			frameTool.draw(canvas, srcRect.width(), srcRect.height());
		}
		canvas.restoreToCount(sc);
		

	}

}
