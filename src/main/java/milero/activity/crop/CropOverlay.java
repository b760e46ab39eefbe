/*
 * Base for the crop overlays. It turns raw touch events into subclass calls, moveBy for one finger
 * and resize for two, and advances its saved finger positions only when the subclass reports a
 * move as consumed. setSize must run once the view size is known. It resets or restores the
 * subclass layout, then ends a gesture, which fades the view, reports the state to the listener
 * and saves it for the next setSize.
 */
package milero.activity.crop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.camera.anim.TouchEventHelper;
import milero.activity.edit.TiltShiftView;

public abstract class CropOverlay {

	/**
	 * Overlay size in pixels, set only by setSize and used by subclasses for layout.
	 */
	protected int width;
	protected int height;

	/**
	 * Last consumed position of pointer 0; the second pair below is for pointer 1.
	 */
	private float downX;
	private float downY;
	private float secondX;
	private float secondY;
	/**
	 * Set once a second finger goes down and cleared only on up or cancel, so a finger left after
	 * a pinch does not drag the shape.
	 */
	private boolean multiTouch;

	protected Paint paint;
	protected CropListener listener;

	private TiltShiftView view;

	private CropState state;

	private boolean readOnly = false;

	public CropOverlay(boolean readOnly) {
		paint = new Paint();
		paint.setColor(0xdddddddd);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2f);

		this.readOnly = readOnly;
	}

	public void setView(TiltShiftView view) {
		this.view = view;
	}

	public void setListener(CropListener listener) {
		this.listener = listener;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// With a saved state, a read-only overlay keeps its current layout while an editable one
		// is laid out again from that state.
		if (readOnly) {
			if (state == null)
				reset();
		} else {
			if (state == null)
				reset();
			else
				restore(state);
		}
		// Also saves the new layout as the state and reports it.
		onGestureEnd();
	}

	public void setState(CropState state) {
		this.state = state;
	}

	abstract void reset();

	abstract void restore(CropState state);

	public abstract void draw(Canvas canvas);

	public void setRotation(int angle, int rotation, int mirror) {
	}

	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any fade still running on the view.
			cancelAnimation();
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			// Only pointer indices 0 and 1 are tracked; a third finger updates neither.
			int pId0 = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (pId0 == 1) {
				secondX = TouchEventHelper.getX(event, pId0);
				secondY = TouchEventHelper.getY(event, pId0);
			} else if (pId0 == 0) {
				downX = TouchEventHelper.getX(event, pId0);
				downY = TouchEventHelper.getY(event, pId0);
			}
			onPointerDown();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int pId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			onPointerUp();
			if (TouchEventHelper.getPointerCount(event) <= 1) {
				onGestureEnd();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			multiTouch = false;
			if (TouchEventHelper.getPointerCount(event) <= 1) {
				onGestureEnd();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int pcount = TouchEventHelper.getPointerCount(event);
			if (!multiTouch && pcount == 1) {
				float x = event.getX();
				float y = event.getY();
				// A false return keeps the old start point so small moves accumulate.
				boolean consumed = moveBy(downX, downY, x, y);
				if (consumed) {
					downX = x;
					downY = y;
				}
			} else if (pcount == 2) {
				float x0 = TouchEventHelper.getX(event, 0);
				float y0 = TouchEventHelper.getY(event, 0);
				float x1 = TouchEventHelper.getX(event, 1);
				float y1 = TouchEventHelper.getY(event, 1);
				// Pointer 0 pairs with the down point and pointer 1 with the second point.
				boolean consumed = resize(downX, downY, x0, y0, secondX,
						secondY, x1, y1);
				if (consumed) {
					downX = x0;
					downY = y0;
					secondX = x1;
					secondY = y1;
				}
			}
			break;
		}
		return true;
	}

	abstract boolean moveBy(float startx, float starty, float x, float y);

	abstract boolean resize(float fx1, float fy1, float lx1, float ly1,
			float fx2, float fy2, float lx2, float ly2);

	protected void onPointerDown() {
	}

	protected void onPointerUp() {
	}

	protected void onGestureEnd() {
		if (view != null && view.getVisibility() == View.VISIBLE && !readOnly) {
			// Fades the overlay out over two seconds and keeps it hidden afterwards; read-only
			// overlays do not fade.
			Animation a = new AlphaAnimation(1f, 0f);
			a.setDuration(2000);
			a.setFillAfter(true);
			view.startAnimation(a);
		}
		CropState newState = getState();
		if (listener != null && newState != null)
			listener.onStateChanged(newState);
		// An equal new state leaves the stored object in place.
		if (newState == null || !newState.equals(state)) {
			state = newState;
		}
	}

	protected void invalidateView() {
		if (view != null)
			view.invalidate();
	}

	protected void cancelAnimation() {
		if (view != null)
			view.clearAnimation();
	}

	public abstract CropState getState();

	public interface CropListener {
		void onStateChanged(CropState state);
	}
}
