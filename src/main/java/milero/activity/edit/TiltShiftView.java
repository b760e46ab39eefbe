/*
 * A View that hosts a CropOverlay chosen by CropOverlayFactory for the given mode, handing it the
 * canvas on each draw and every touch event. The overlay gets its size once, from the first
 * non-null layout params set on this view; setInitialTsParam and updateParams push state into it.
 * Touches are swallowed while the capture controller reports its menu as shown. A
 * GestureTouchListener built over this view routes single taps to the optional SingleTapListener,
 * and its other callbacks return false.
 */
package milero.activity.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import milero.activity.capture.CaptureMenu;
import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.GestureTouchListener;
import milero.activity.crop.CropOverlay;
import milero.activity.crop.CropOverlayFactory;
import milero.activity.crop.CropState;

public class TiltShiftView extends View {
    private EffectCaptureLayout captureController;
    private CropOverlay renderer;
    private int tiltShiftMode;
    private boolean sizeApplied;
    private SingleTapListener singleTapListener;
    protected GestureTouchListener touchDetector;

    public interface SingleTapListener {
        public void onSingleTap();
    }


    public TiltShiftView(Context context, int tiltShiftMode,
                         CropOverlay.CropListener renderingBoardListener, boolean enabled, EffectCaptureLayout effectCaptureController) {
        super(context);
        this.tiltShiftMode = tiltShiftMode;
        this.captureController = effectCaptureController;
        // obtain may return null, which the null checks below allow for.
        this.renderer = CropOverlayFactory.obtain(tiltShiftMode, renderingBoardListener, enabled);
        if (this.renderer != null) {
            this.renderer.setView(this);
        }
        this.sizeApplied = false;
        this.touchDetector = new GestureTouchListener(this, new GestureListener());
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }


    public void setInitialTsParam(CropState crop) {
        if (this.renderer != null)
            this.renderer.setState(crop);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // sizeApplied limits this to the first call, so later layout params do not resize the
        // overlay.
        if (!sizeApplied && params != null && renderer != null) {
            renderer.setSize(params.width, params.height);
            sizeApplied = true;
        }
        super.setLayoutParams(params);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // setMenu(null) runs on every event before menuShown is read.
        if (captureController != null)
            captureController.setMenu((CaptureMenu) null);
        if (captureController == null || !captureController.menuShown) {
            if (renderer != null) {
                // The overlay sees the event first, then normal View handling decides the return
                // value.
                renderer.onTouchEvent(event);
            }
            return super.onTouchEvent(event);
        } else {
            // The event is consumed without reaching the overlay while the menu is shown.
            return true;
        }
    }

    public int getCurrentTsMode() {
        return tiltShiftMode;
    }

    public void updateParams(int offsetX, int offsetY, int angle) {
        // Passes the offset and angle to the overlay and invalidates so the next draw renders the
        // change.
        renderer.setRotation(offsetX, offsetY, angle);
        invalidate();
    }

    /**
     * Only single taps are acted on; the double-tap, touch and fling callbacks return false.
     */
    private class GestureListener implements GestureTouchListener.GestureCallback {

        @Override
        public boolean onSingleTap(MotionEvent event, View view) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap2(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouch2(MotionEvent event, View view) {
            return false;
        }

        @Override
        public boolean onFling2(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY, View view) {
            return false;
        }

    }
}
