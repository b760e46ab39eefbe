/*
 * Draws and edits a band bounded by two parallel edges, stored as an offset and a size along one
 * axis: x at rotation 0 or 180, y at 90 or 270. Drags reach moveBy, which slides the offset, and
 * pinches reach resize, which grows the size about the band centre. Both clamp to the view and
 * then call updateCorners, which rebuilds the four-corner polygon, rescales the band when the axis
 * swaps and reports getState to the listener. getState and restore convert between pixels and
 * percentages, so setSize must supply a width and height first.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class ClipOverlay extends CropOverlay {

	/**
	 * Four x,y pairs of the band polygon in drawing order, filled by updateCorners.
	 */
	private float[] corners = new float[8];
	/**
	 * Start of the band in pixels along the active axis.
	 */
	private float offset;
	/**
	 * Band thickness in pixels along the same axis.
	 */
	private float size;
	private Paint maskPaint;
	private int rotation = 0;
	/**
	 * Size as a fraction of the active axis length. It stays 0 until updateCorners runs with a
	 * nonzero length, which keeps the rescale step off until then.
	 */
	private float ratio = 0;
	/**
	 * Rotation seen by the previous updateCorners, compared to tell when the axis has swapped.
	 */
	private int lastRotation = 0;
	private boolean masked;

	public ClipOverlay(boolean masked) {
		// The flag is passed as the base readOnly flag and also selects mask drawing in draw.
		super(masked);
		this.masked = masked;
		updateCorners();
	}

	@Override
	void reset() {
		// Centres a band of at most 80 pixels: with width 400, size is 80 and offset 160.
		size = Math.min(width, 80);

		offset = (width - size) / 2.0f;
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateCorners();
	}

	@Override
	void restore(CropState state) {
		// state.width is a percent of the longer side and state.x (state.y at 90/270) is the band
		// centre. With 400x600, width 20 and x 50, size is 120 and offset 140.
		size = state.width * Math.max(height, width) / 100f;
		if (rotation == 90 || rotation == 270)
			offset = state.y * height / 100f - size / 2.0f;
		else
			offset = state.x * width / 100f - size / 2.0f;
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateCorners();
	}

	@Override
	public void draw(Canvas canvas) {
		if (masked) {
			// A new off-screen bitmap is tinted with translucent white, then the band polygon is
			// cleared from it with DST_OUT, so the image shows untinted only inside the band.
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas offscreenCanvas = new Canvas(bitmap);
			maskPaint.setColor(0x64FFFFFF);
			offscreenCanvas.drawRect(new RectF(0, 0, width, height), maskPaint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);

			Path pathObj = new Path();
			pathObj.moveTo(corners[0], corners[1]);
			pathObj.lineTo(corners[2], corners[3]);
			pathObj.lineTo(corners[4], corners[5]);
			pathObj.lineTo(corners[6], corners[7]);
			pathObj.close();
			offscreenCanvas.drawPath(pathObj, paint);

			canvas.drawBitmap(bitmap, new Matrix(), new Paint());
		} else {
			// Unmasked, only the two band edges are drawn, as full-height lines at offset and at
			// offset plus size.
			canvas.drawLine(offset, 0, offset, height, paint);
			canvas.drawLine(offset + size, 0, offset + size, height, paint);
		}
	}

	@Override
	public void setRotation(int shape, int degrees, int axis) {
		// Shape and axis are ignored; only the angle changes which axis the band uses.
		rotation = degrees;
		updateCorners();
	}

	public void updateCorners() {
		switch (rotation) {
		case 180:
		case 0:
			// On an axis swap the band keeps its share of the new axis, except that a band at the
			// 80 pixel minimum stays there. With width 400 and ratio 0.2, size becomes 80, and
			// offset 210 becomes 140 when height is 600.
			if (ratio != 0 && rotation % 180 != lastRotation % 180) {
				if (size != 80)
					size = width * ratio;
				if (size < 80)
					size = 80;
				offset = (offset * width) / height;
			}

			// Keeps the far edge inside the view.
			if (offset + size > width)
				offset = width - size;
			// Vertical band from top to bottom, corners clockwise from top-left.
			corners[0] = offset;
			corners[1] = 0;
			corners[2] = offset + size;
			corners[3] = 0;
			corners[4] = offset + size;
			corners[5] = height;
			corners[6] = offset;
			corners[7] = height;
			if (width != 0)
				ratio = size / width;
			break;
		case 90:
			if (ratio != 0 && rotation % 180 != lastRotation % 180) {
				if (size != 80)
					size = height * ratio;
				if (size < 80)
					size = 80;
				offset = (offset * height) / width;
			}
			if (offset + size > height)
				offset = height - size;
			// Horizontal band across the full width, listed from the right edge.
			corners[0] = width;
			corners[1] = offset;
			corners[2] = width;
			corners[3] = offset + size;
			corners[4] = 0;
			corners[5] = offset + size;
			corners[6] = 0;
			corners[7] = offset;
			if (height != 0)
				ratio = size / height;
			break;
		case 270:
			if (ratio != 0 && rotation % 180 != lastRotation % 180) {
				if (size != 80)
					size = height * ratio;
				if (size < 80)
					size = 80;
				offset = (offset * height) / width;
			}
			if (offset + size > height)
				offset = height - size;
			// The same horizontal band as at 90, listed from the left edge instead.
			corners[0] = 0;
			corners[1] = offset + size;
			corners[2] = 0;
			corners[3] = offset;
			corners[4] = width;
			corners[5] = offset;
			corners[6] = width;
			corners[7] = offset + size;
			if (height != 0)
				ratio = size / height;
			break;
		}
		// Every update, including those from moveBy and resize, is reported to the listener at
		// once, not only when a gesture ends.
		CropState newState = getState();
		if (listener != null && newState != null)
			listener.onStateChanged(newState);
		// Recorded after the rescale so the next call compares against this angle.
		lastRotation = rotation;
	}

	@Override
	protected boolean moveBy(float startx, float starty, float x, float y) {
		boolean refresh = false;
		// Only the finger's travel along the active axis counts.
		float move = x - startx;
		if (rotation == 90 || rotation == 270)
			move = y - starty;
		// Moves of a pixel or less return false, so the caller keeps its old start point and small
		// steps add up.
		if (Math.abs(move) > 1) {
			refresh = true;
			float oldstart = offset;
			offset += move;
			if (offset < 0)
				offset = 0;
			if (rotation == 0 || rotation == 180) {
				if (offset + size > width)
					offset = width - size;
			} else {
				if (offset + size > height)
					offset = height - size;
			}
			// Redraws only if clamping left the offset changed.
			if (oldstart != offset) {
				updateCorners();
				invalidateView();
			}
		}
		return refresh;
	}

	@Override
	boolean resize(float fx1, float fy1, float lx1, float ly1, float fx2,
			float fy2, float lx2, float ly2) {
		boolean refresh = false;
		// Both branches give the new finger separation minus the old one: fingers at 100 and 300
		// moving to 90 and 320 give a change of 30.
		float change = fx1 < fx2 ? lx2 - fx2 + fx1 - lx1 : lx1 - fx1 + fx2
				- lx2;
		if (rotation == 90 || rotation == 270) {
			change = fy1 < fy2 ? ly2 - fy2 + fy1 - ly1 : ly1 - fy1 + fy2 - ly2;
		}
		if (Math.abs(change) > 1) {
			refresh = true;
			final float oldstart = offset;
			final float oldsize = size;
			size += change;
			// The band stays between 80 pixels, or the whole axis if that is shorter, and the axis
			// length less 160.
			final int minimum = Math
					.min(rotation == 90 || rotation == 270 ? height : width,
							80);
			if (size < minimum) {
				size = minimum;
			} else if ((rotation == 90 || rotation == 270)) {
				if (size > height - 80 * 2)
					size = height - 80 * 2;
			} else if (size > width - 80 * 2)
				size = width - 80 * 2;

			// Half the growth is taken from the start so the centre stays put: growing by 30 moves
			// the offset back 15.
			offset -= (size - oldsize) / 2.0f;
			if (offset < 0) {
				offset = 0;
			}
			if ((rotation != 90 && rotation != 270) && offset + size > width) {
				offset = width - size;
			}
			if ((rotation == 90 || rotation == 270) && offset + size > height) {
				offset = height - size;
			}
			if (oldsize != size || oldstart != offset) {
				updateCorners();
				invalidateView();
			}
		}
		return refresh;
	}

	@Override
	public CropState getState() {
		float x, y;
		CropState state;
		if (rotation == 0 || rotation == 180) {
			state = new CropState(CropOverlayFactory.SHAPE_TYPE_CLIP);
			// With width 400, height 600, offset 140 and size 120 at rotation 0, x is 50, y is 50
			// and width is 20, the values restore reads back.
			x = offset + size / 2.0f;
			y = height / 2.0f;
			state.x = 100 * x / width;
			state.y = 100 * y / height;
			state.width = (int) (100 * size / Math.max(height, width));
			state.mode = 0;
			state.angle = 90;
		} else {
			// At 90 or 270 the state carries the stripe type and angle 0 instead of clip and 90.
			state = new CropState(CropOverlayFactory.SHAPE_TYPE_STRIPE);
			x = width / 2.0f;
			y = offset + size / 2.0f;
			state.x = 100 * x / width;
			state.y = 100 * y / height;
			state.width = (int) (100 * size / Math.max(height, width));
			state.mode = 0;
			state.angle = 0;
		}
		return state;
	}

}
