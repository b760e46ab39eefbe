package com.camera.anim;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

import com.touch.LegacyTouchCompat;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class TouchEventHelper {
    /**
     * This is CUPCAKE safe replacement for MotionEvent.getPointerCount().
     *
     * @param event Motion Event
     * @return Number of pointers
     * @see android.view.MotionEvent#getPointerCount
     */
    public static int getPointerCount(MotionEvent event) {
        // On ECLAIR and later the multi-touch MotionEvent API is used. Older releases go through
        // LegacyTouchCompat.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? event.getPointerCount() : LegacyTouchCompat.getPointerCount(event);
    }

    /**
     * This is CUPCAKE safe replacement for MotionEvent.getX(int).
     *
     * @param event Motion Event
     * @param pointerIndex The index.
     * @return the axis value
     * @see android.view.MotionEvent#getX
     */
    public static float getX(MotionEvent event, int pointerIndex) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? event.getX(pointerIndex) : LegacyTouchCompat.getX(event, pointerIndex);
    }
    
    /**
     * Same version switch as getX, for the vertical axis.
     */
    public static float getY(MotionEvent event, int pointerIndex) {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
    			? event.getY(pointerIndex): LegacyTouchCompat.getY(event, pointerIndex);
    }
}
