/*
 * Gesture callbacks for collage cells with empty default bodies, so a listener overrides only what
 * it needs; checkScale allows any scale by default.
 */
package milero.activity.collage;

import android.view.View;

public class ImageTouchListener {

    public enum ScaleLimit {
        NORMAL,
        TOO_LARGE,
        TOO_SMALL;

        /**
         * Enum constants are single shared instances, so a scaleValue set on one is seen by every
         * user of that constant.
         */
        float scaleValue = Float.NaN;
    }

    public void onScale(View image, float scale) {
    }

    public void onTouchDown(View image) {
    }

    public void onGestureStart(View image) {
    }

    public void onDrag(float x, float y, float deltaX, float deltaY) {
    }

    public void onRotate(View image, double angle) {
    }

    public void onMove(View image, float x, float y, float distance, float length) {
    }

    public void onGestureEnd(View image) {
    }

    public void onTouchUp(View image) {
    }

    public ScaleLimit checkScale(View image, float nextScale) {
        return ScaleLimit.NORMAL;
    }
}
