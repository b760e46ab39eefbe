/*
 * A TextView that paints its own layers instead of TextView's drawing: four bitmaps fitted and
 * rotated into boxes, a fifth drawn at its own size in the top-right corner, then the text,
 * truncated and placed by its own gravity field. Setters store a bitmap or angle and call
 * invalidate only when the value changes, so onDraw repaints from the current fields. imageAngle
 * turns the fitted layers and the text, while contentAngle is added to it only for the content and
 * selected layers.
 */
package com.quavovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class EffectView extends TextView {

	/**
	 * Turns on anti-aliasing and bitmap filtering for every draw on the canvas, so scaled and
	 * rotated bitmaps are smoothed.
	 */
	protected PaintFlagsDrawFilter drawFilter;

	/**
	 * Shared by every drawFittedBitmap call and reset before each one, so no transform carries
	 * over between layers.
	 */
	protected Matrix matrix;

	protected Bitmap content;
	protected Bitmap selected;
	protected Bitmap frame;
	protected Bitmap select;
	protected Bitmap newMark;

	protected Rect bounds;

	protected int textColor;
	protected int gravity;

	protected int contentAngle;

	protected int imageAngle;

	protected int effectId;

	private int viewPadding;

	public EffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFields();
	}

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields();
	}

	public EffectView(Context context) {
		super(context);
		initFields();
	}

	private void initFields() {
		this.drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		matrix = new Matrix();
		this.bounds = new Rect();

		this.contentAngle = 0;
		this.imageAngle = 0;
	}

	@Override
	public void setGravity(int gravity) {
		// Only this field changes; super.setGravity is not called, so TextView's own gravity stays
		// as it was and the value only steers drawAlignedText.
		this.gravity = gravity;
	}

	@Override
	public int getGravity() {
		return this.gravity;
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.textColor = color;
	}

	public void setViewPadding(int padding) {
		viewPadding = padding;
	}
	
	/**
	 * Drops the content, frame and select references without invalidating; selected and newMark
	 * stay set.
	 */
	public void clearBitmaps(){
		this.content = null;
		this.frame = null;
		this.select = null;
	}

	public void setContentAngle(int angle) {
		if (this.contentAngle != angle) {
			this.contentAngle = angle;
			invalidate();
		}
	}
	
	public void setContent(Bitmap bmp) {
		if (this.content != bmp) {
			this.content = bmp;
			invalidate();
		}
	}
	
	public void setSelected(Bitmap bmp){
		if (this.selected != bmp) {
			this.selected = bmp;
			invalidate();
		}
	}

	public void setFrame(Bitmap bmp) {
		if (this.frame != bmp) {
			this.frame = bmp;
			invalidate();
		}
	}

	public void setSelect(Bitmap bmp) {
		if (this.select != bmp) {
			this.select = bmp;
			invalidate();
		}
	}

	public void setNew(Bitmap bmp) {
		if (this.newMark != bmp) {
			this.newMark = bmp;
			invalidate();
		}
	}
	
	public void setImageAngle(int angle) {
		// Wraps into 0..359 for inputs from -360 upward, e.g. -90 gives 270 and 450 gives 90;
		// values below -360 stay negative.
		int a = (angle + 360) % 360;
		if (this.imageAngle != a) {
			this.imageAngle = a;
			invalidate();
		}
	}

	public void setEffectId(int id) {
		this.effectId = id;
	}

	public int getEffectId() {
		return this.effectId;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		Paint paint = this.getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.setDrawFilter(drawFilter);

		// Layers paint in the order content, selected, frame, select, newMark, text, so each later
		// one covers the earlier; recycled bitmaps are skipped because drawing them throws.
		if (content != null && !content.isRecycled()) {
			bounds.set(this.getPaddingLeft(), this.getPaddingTop(), w
					- this.getPaddingRight(), w - this.getPaddingBottom());
			drawFittedBitmap(canvas, content, paint, bounds, imageAngle
					+ contentAngle);
		}
		if (selected != null && !selected.isRecycled()) {
			bounds.set(this.getPaddingLeft(), this.getPaddingTop(), w
					- this.getPaddingRight(), w - this.getPaddingBottom());
			drawFittedBitmap(canvas, selected, paint, bounds, imageAngle
					+ contentAngle);
		}
		// The frame fills the whole view and select a w-by-w square from the top-left, both turned
		// by imageAngle alone.
		if (frame != null && !frame.isRecycled()) {
			bounds.set(0, 0, w, h);
			drawFittedBitmap(canvas, frame, paint, bounds, imageAngle);
		}
		if (select != null && !select.isRecycled()) {
			bounds.set(0, 0, w, w);
			drawFittedBitmap(canvas, select, paint, bounds, imageAngle);
		}

		// Not scaled or rotated: its top-right corner sits at the padded top-right of the view.
		if (newMark != null && !newMark.isRecycled()) {
			canvas.drawBitmap(newMark,
					w - this.getPaddingRight() - newMark.getWidth(),
					this.getPaddingTop(), paint);
		}

		if (this.getText() != null) {
			paint.setColor(getCurrentTextColor());
			drawAlignedText(canvas, this.getText().toString(), paint, gravity,
					imageAngle);
		}
	}

	/**
	 * Centres bmp on bounds, rotates it about that centre, then scales it about the same point so
	 * the result fills bounds exactly; the aspect ratio is not kept.
	 */
	protected void drawFittedBitmap(Canvas canvas, Bitmap bmp, Paint paint,
			Rect bounds, int angle) {

		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		float bw = bounds.width();
		float bh = bounds.height();
		float sw = bmp.getWidth();
		float sh = bmp.getHeight();

		float x = cx - sw / 2;
		float y = cy - sh / 2;
		float scaleX = bw / sw;
		float scaleY = bh / sh;

		angle = (angle + 360) % 360;
		// A quarter turn swaps width and height on screen, so the scales use the swapped sides: a
		// 50x100 bitmap at 90 into a 200x100 box gets scaleX 200/100 = 2 and scaleY 100/50 = 2,
		// ending 200x100.
		if (angle == 270 || angle == 90) {
			scaleX = bw / sh;
			scaleY = bh / sw;
		} else {
			scaleX = bw / sw;
			scaleY = bh / sh;
		}

		matrix.reset();

		// setTranslate replaces any earlier transform; the post calls then rotate and scale after
		// the translation, both about the box centre.
		matrix.setTranslate(x, y);
		matrix.postRotate(angle, cx, cy);
		matrix.postScale(scaleX, scaleY, cx, cy);

		canvas.drawBitmap(bmp, matrix, paint);
	}

	/**
	 * save and restore keep the rotation applied below from reaching later drawing.
	 */
	protected void drawAlignedText(Canvas canvas, CharSequence text,
			Paint paint, int gravity, int angle) {
		if (text == null || text.length() <= 0) {
			return;
		}
		canvas.save();

		float viewW = this.getWidth();
		float viewH = this.getHeight();
		float textW = 0;
		float textH = 0;

		textW = measureTextWidth(text);
		textH = this.getFontHeight();

		float x = viewW / 2;
		// With Align.CENTER, x is the middle of the text; a quarter of the font height below
		// centre is the default baseline.
		float y = viewH / 2 + textH / 4;
		canvas.rotate(angle, viewW / 2, viewH / 2);

		// At 0 or 180 the text runs along the view width; any other angle is treated as a quarter
		// turn, where it runs along the view height.
		if (angle == 0 || angle == 180) {
			float padding = viewH / 10;
			// Keeps characters in proportion to the width that fits, less two for the ellipsis: 20
			// characters measuring 250 in a 100-wide view keep 20*100/250 - 2 = 6.
			if (textW > viewW) {
				// truncate so the text fits the width, then append an ellipsis
				text = text.subSequence(0, Math.max(0, (int) (text.length() * viewW / textW) - 2)) + "...";
				textW = this.measureTextWidth(text);
			}

			// BOTTOM is tested before TOP and LEFT before RIGHT, so if both of a pair are set the
			// first wins; with neither, the centred default stays.
			if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				y = viewH - padding;
			} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
				y = textH;
			}

			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				x = textW / 2;
			} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				x = viewW - textW / 2;
			}
		} else {
			float padding = viewW / 10;
			float dx = viewH / 2 - viewW / 2;
			float dy = viewH / 2 - viewW / 2;
			if (textW > viewH) {
				// truncate so the text fits the rotated width, then append an ellipsis
				text = text.subSequence(0, Math.max(0, (int) (text.length() * viewH / textW) - 2)) + "...";
				textW = this.measureTextWidth(text);
			}
			if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				y = viewH / 2 + viewW / 2 - padding;
			} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
				y = dy + textH;
			}
			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				x = textW / 2 - dx;
			} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				x = viewW + dx - textW / 2;
			}
		}

		paint.setTextAlign(Align.CENTER);

		canvas.drawText(text, 0, text.length(), x, y, paint);

		canvas.restore();
	}

	public float getFontHeight() {
		Paint pen = this.getPaint();
		FontMetrics fm = pen.getFontMetrics();
		// Top of the tallest glyph to the lowest descent, rounded up plus two: top -20.3 and
		// descent 5.1 give ceil(25.4) + 2 = 28.
		float h = (float) Math.ceil(fm.descent - fm.top) + 2;
		return h;
	}

	public float measureTextWidth(CharSequence text) {
		Paint pen = this.getPaint();
		float w = pen.measureText(text, 0, text.length());
		
		return  w;
	}

	public float getStringWidth() {
		String text = (String) this.getText();

		if (text != null) {
			Paint pen = this.getPaint();
			return pen.measureText(text);
		} else {
			return 0;
		}
	}

}
