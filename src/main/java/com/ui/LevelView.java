/*
 * Draws a level indicator: a short segment with a ring in its middle, tilted by the device's pitch
 * or roll, plus fixed lines that run from its ends to the view edges. The segment's endpoints are
 * two of four grid intersections rebuilt on each draw from the current size and ratio. Which two
 * are used depends on an orientation code derived from rotation callbacks. The sensor callback
 * writes angle and paint color, the rotation callback writes orientation and endpoints, and onDraw
 * reads them all. Sensor updates run only while the view is attached to a window.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.camera.util.OrientationHelper;

import java.util.ArrayList;

import milero.activity.R;

public class LevelView extends View implements SensorEventListener, OrientationHelper.RotationListener {

    private final static String TAG = LevelView.class.getSimpleName();
    private Paint paint;
    private Paint backgroundPaint;
    private SensorManager sensorManager;

    /**
     * angle is the canvas rotation in degrees. The start and end fields are the segment's
     * endpoints in view coordinates.
     */
    private float angle, startX, startY, endX, endY;
    private OrientationHelper orientationProvider;

    /**
     * Selects the grid in computeLayout: 1 and 2 pick fixed fractions, and any other value gives
     * thirds.
     */
    private int ratio;
    /**
     * While true, the next computeLayout copies the endpoints from the fresh grid and then clears
     * this flag.
     */
    private boolean dirty;
    /**
     * Holds four float[]{x, y} points in the order upper left, upper right, lower right, lower
     * left. updateEndpoints reads them by that index.
     */
    ArrayList intersections = new ArrayList();
    // Orientation codes 101..108: screen rotation combined with the rotation it came from
    private int orientation = 107;

    private float[] xPositions = new float[2];
    private float[] yPositions = new float[2];

    public LevelView(Context context) {
        this(context, null);
    }

    public LevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered in onAttachedToWindow and removed in onDetachedFromWindow.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.color_transparent));
        dirty = true;
        ratio = 1;
        // Still null at this point during construction, so listening for rotation starts in
        // setOrientationEx instead.
        if (null != orientationProvider) {
            orientationProvider.addListener(this);
        }
    }
    
    public void setOrientationEx(OrientationHelper helper){
    	orientationProvider = helper;
    	// Rotation changes then arrive through onRotationChanged. This registration is removed
    	// when the view detaches.
    	orientationProvider.addListener(this);
    }

    public void setListInterSection(ArrayList list) {
        // The list given here is cleared and refilled by computeLayout on every draw, so the
        // caller's list is changed too.
        intersections = list;
    }

    private void setPaintColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore around the rotation keep the edge lines drawn after restore
        // upright.
        canvas.save();
        float pivotX = 0;
        float pivotY = 0;
        int direction = 0;
        // The pivot is placed on the segment. For 101/105 and 102/106 it is at the left x and the
        // vertical midpoint; for the horizontal codes it is at the horizontal midpoint and the
        // start y. An unknown code keeps pivot (0,0) and direction 0.
        switch (orientation) {
        case 101:
        case 105: {
            pivotX = startX;
            pivotY = startY + (endY - startY) / 2.0f;
            direction = 1;
        }
            break;
        case 102:
        case 106: {
            pivotX = startX;
            pivotY = endY + (startY - endY) / 2.0f;
            direction = 2;
        }
            break;
        case 103:
        case 104:
        case 107:
        case 108: {
            pivotX = startX + (endX - startX) / 2.0f;
            pivotY = startY;
            direction = 0;
        }
            break;
        default:
            break;
        }
        canvas.rotate(angle, pivotX, pivotY);
        int width = getWidth();
        int height = getHeight();
        // Rebuilding the grid on each draw lets the points follow size changes.
        computeLayout(ratio, width, height);
        // The stroke is 0.5% of the width, kept between 4 and 6. A width of 1080 gives 5.4, 600
        // gives 4, and 2000 gives 6.
        float strokeWidth = Math.max(Math.min(width * 0.005f, 6f), 4f);

        paint.setStrokeWidth(strokeWidth);

        float cx = startX + (endX - startX) / 2.0f;
        float cy = startY + (endY - startY) / 2.0f;
        // The ring's radius is four stroke widths. The fill is drawn first so the outline sits on
        // top of it.
        canvas.drawCircle(cx, cy, 4.0f * strokeWidth, backgroundPaint);
        canvas.drawCircle(cx, cy, 4.0f * strokeWidth, paint);

        // Each branch draws two pieces that stop at the ring's edge, leaving a gap where the ring
        // is. In direction 2 the segment runs upward (startY is greater than endY), so the gap
        // offsets are swapped.
        if (direction == 0) {
            canvas.drawLine(startX, startY, cx - 4.0f * strokeWidth, endY, paint);
            canvas.drawLine(cx + 4.0f * strokeWidth, startY, endX, endY, paint);
        } else if (1 == direction) {
            canvas.drawLine(startX, startY, endX, cy - 4.0f * strokeWidth, paint);
            canvas.drawLine(startX, cy + 4.0f * strokeWidth, endX, endY, paint);
        } else if (2 == direction) {
            canvas.drawLine(startX, startY, endX, cy + 4.0f * strokeWidth, paint);
            canvas.drawLine(startX, cy - 4.0f * strokeWidth, endX, endY, paint);
        }
        canvas.restore();

        // These lines are drawn without rotation, from the view edges to the segment's ends, so
        // they form a fixed reference for the tilted segment.
        if (direction == 0) {
            canvas.drawLine(0, cy, startX, cy, paint);
            canvas.drawLine(endX, cy, width, cy, paint);
        } else if (1 == direction) {
            canvas.drawLine(cx, 0, cx, startY, paint);
            canvas.drawLine(cx, endY, cx, height, paint);
        } else if (2 == direction) {
            canvas.drawLine(cx, height, cx, startY, paint);
            canvas.drawLine(cx, endY, cx, 0, paint);
        }
        super.onDraw(canvas);

    }

    public void setRatio(int ratio) {
        // The endpoints are re-derived at the next draw. No redraw is requested here.
        this.ratio = ratio;
        dirty = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // SENSOR_DELAY_GAME sets how often values arrive. This registration is paired with the
        // unregister in onDetachedFromWindow.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sensorManager.unregisterListener(this);
        if (null != orientationProvider) {
            orientationProvider.removeListener(this);
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ORIENTATION: {
            // For TYPE_ORIENTATION, values[1] is the pitch and values[2] is the roll, both in
            // degrees. The orientation code chooses which of the two to use and with which sign.
            float pitch = event.values[1];
            float roll = event.values[2];
            if (orientation == 107 || orientation == 108) {
                angle = roll;
            } else if (orientation == 103 || orientation == 104) {
                angle = -roll;
            } else if (orientation == 102 || orientation == 106) {
                angle = -pitch;
            } else if (orientation == 101 || orientation == 105) {
                angle = pitch;
            }
            // The level counts as level within 5 degrees either way. An angle of -3 uses
            // level_light, and 7 uses level_heavy.
            if (Math.abs(angle) < 5) {
                setPaintColor(getContext().getResources().getColor(R.color.level_light));
            } else {
                setPaintColor(getContext().getResources().getColor(R.color.level_heavy));
            }
            postInvalidate();
        }
            break;
        default:
            break;
        }

    }

    private void updateEndpoints(int rotation, int previousRotation) {
        // The code is updated first so the endpoint choice below uses the new value.
        computeOrientation(rotation, previousRotation);
        // Nothing moves until onDraw has filled the list with four points.
        if (null != intersections && intersections.size() == 4) {

            float[] ul = (float[]) intersections.get(0);
            float[] ur = (float[]) intersections.get(1);
            float[] lr = (float[]) intersections.get(2);
            float[] ll = (float[]) intersections.get(3);

            // This is the same mapping as computeLayout's dirty branch. 101/105 run down the left
            // column, 102/106 run up the right column, and the rest run along the lower row.
            if (orientation == 105 || orientation == 101) {
                startX = ul[0];
                startY = ul[1];
                endX = ll[0];
                endY = ll[1];
            } else if (orientation == 106 || orientation == 102) {
                startX = lr[0];
                startY = lr[1];
                endX = ur[0];
                endY = ur[1];
            } else if (orientation == 107 || orientation == 103
                    || orientation == 108 || orientation == 104) {
                startX = ll[0];
                startY = ll[1];
                endX = lr[0];
                endY = lr[1];
            }
            postInvalidate();
        }
    }

    /**
     * Combines the new rotation with its change from the previous one. Rotation 90 coming from 0
     * gives 108, and coming from 180 gives 104. Rotation 0 coming from 270 gives 101 and otherwise
     * 102. Any rotation other than 0, 90, 180 or 270 leaves the code unchanged.
     */
    private void computeOrientation(int rotation, int previousRotation) {
        if (90 == rotation) {
            if (rotation - previousRotation == 90) {
                orientation = 108;
            } else {
                orientation = 104;
            }
        } else if (0 == rotation) {
            if (rotation - previousRotation == -270) {
                orientation = 101;
            } else {
                orientation = 102;
            }
        } else if (270 == rotation) {
            if (rotation - previousRotation == 270) {
                orientation = 107;
            } else {
                orientation = 103;
            }
        } else if (180 == rotation) {
            if (rotation - previousRotation == -90) {
                orientation = 105;
            } else {
                orientation = 106;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onRotationChanged(int previousRotation, int rotation) {
        // The callback passes the previous rotation first, while updateEndpoints takes the new
        // rotation first.
        updateEndpoints(rotation, previousRotation);
    }

    /**
     * Type 1 places the lines at about 0.382 and 0.618 of each size, so a width of 1000 gives
     * 381.95 and 618.05. Type 2 uses about 0.276 and 0.724. Thirds use integer division, so a
     * width of 1000 gives 333 and 666.
     */
    private void computeLayout(int gridType, int width, int height) {
        intersections.clear();
        switch (gridType) {
        case 1:
            xPositions[0] = 0.618f * width / 1.618f;
            xPositions[1] = 1.0f * width / 1.618f;
            yPositions[0] = 0.618f * height / 1.618f;
            yPositions[1] = 1.0f * height / 1.618f;
            break;
        case 2:
            xPositions[0] = 0.382f * width / 1.382f;
            xPositions[1] = 1.0f * width / 1.382f;
            yPositions[0] = 0.382f * height / 1.382f;
            yPositions[1] = 1.0f * height / 1.382f;
            break;
        case 3:
            xPositions[0] = (float) (width / 3);
            xPositions[1] = (float) (2 * width / 3);
            yPositions[0] = (float) (height / 3);
            yPositions[1] = (float) (2 * height / 3);
            break;
        default:
            xPositions[0] = (float) (width / 3);
            xPositions[1] = (float) (2 * width / 3);
            yPositions[0] = (float) (height / 3);
            yPositions[1] = (float) (2 * height / 3);
            break;
        }

        float[] ul = new float[] { xPositions[0], yPositions[0] };
        float[] ll = new float[] { xPositions[0], yPositions[1] };
        float[] ur = new float[] { xPositions[1], yPositions[0] };
        float[] lr = new float[] { xPositions[1], yPositions[1] };

        intersections.add(ul); // up left
        intersections.add(ur); // up right
        intersections.add(lr); // low right
        intersections.add(ll); // low left

        // Endpoints are copied only while dirty. After that, only updateEndpoints moves them,
        // unless setRatio sets the flag again.
        if (dirty) {
            if (orientation == 107 || orientation == 103
                    || orientation == 108 || orientation == 104) {
                startX = ll[0];
                startY = ll[1];
                endX = lr[0];
                endY = lr[1];
            } else if (orientation == 105 || orientation == 101) {
                startX = ul[0];
                startY = ul[1];
                endX = ll[0];
                endY = ll[1];
            } else if (orientation == 106 || orientation == 102) {
                startX = lr[0];
                startY = lr[1];
                endX = ur[0];
                endY = ur[1];
            }
            dirty = false;
        }
    }
}
