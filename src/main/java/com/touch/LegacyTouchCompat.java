package com.touch;

import android.view.MotionEvent;

/**
 * Multi-touch readings of a MotionEvent: pointer count, the position of a pointer by index, and
 * the spacing between the first two pointers.
 */
public class LegacyTouchCompat {

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    /**
     * Distance in pixels between pointer 0 and pointer 1.
     */
    public static float getSpacing(MotionEvent event) {
        float x = getX(event, 0) - getX(event, 1);
        float y = getY(event, 0) - getY(event, 1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
