/*
 * A collage cell that paints nothing of its own and turns touches into listener callbacks for
 * drag, two-finger rotation and pinch scale. onTouchPointerDown records both fingers' start points
 * and the cell's center in its parent. onTouchMove measures each finger's turn around that center
 * with angleBetween and reports it along with the pinch ratio. zoomTarget lets the listener's
 * checkScale bound the zoom before the superclass computes it.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.touch.LegacyTouchCompat;

public class RotateImageView2 extends CollageCell implements View.OnTouchListener {
    private int angle;
    private PointF rotateCenter;
    private PointF secondPoint;

    public RotateImageView2(Context context) {
        super(context);
        this.secondPoint = new PointF();
        this.context = context;
        this.visibleRect = new Rect();
    }

    /**
     * The bitmap is shown only once the destination has a non-zero size; no matrix is fitted here.
     */
    public void setImage(String imagePath, Bitmap image) {
        if (imagePath != null) {
            this.imagePath = imagePath;
        }
        this.bitmap = image;
        if (this.dstHeight * this.dstWidth != 0) {
            setScaleType(ScaleType.MATRIX);
            setImageBitmap(image);
        }
    }

    public void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        this.downPoint.set(event.getX(), event.getY());
    }

    public void onTouchMove(MotionEvent event) {
        // Moves are ignored while a double tap is in progress.
        if (!this.doubleTapping) {
            super.onTouchMove(event);
            float deltaX = event.getX() - this.downPoint.x;
            float deltaY = event.getY() - this.downPoint.y;
            if (this.touchMode == 5 || this.touchMode == 1) {
                this.touchMode = 1;
                if (this.listener != null) {
                    this.listener.onDrag(event.getX(), event.getY(), deltaX, deltaY);
                }
            } else if (this.touchMode == 2 && LegacyTouchCompat.getPointerCount(event) == 2) {
                PointF noPhoto0 = new PointF();
                PointF noPhoto1 = new PointF();
                noPhoto0.x = LegacyTouchCompat.getX(event, 0);
                noPhoto0.y = LegacyTouchCompat.getY(event, 0);
                noPhoto1.x = LegacyTouchCompat.getX(event, 1);
                noPhoto1.y = LegacyTouchCompat.getY(event, 1);
                // Each finger's turn from its start point is truncated to whole degrees and the
                // two are summed modulo 360; e.g. both fingers turning 30 degrees gives 60, and
                // onRotate receives -60. A degenerate vector adds -1.
                double angle = ((int) angleBetween(this.rotateCenter, this.downPoint, noPhoto0) + (int) angleBetween(this.rotateCenter, this.secondPoint, noPhoto1)) % 360.0d;
                if (this.listener != null) {
                    this.listener.onRotate(this, -angle);
                }
                float newDist = getSpacing(event);
                // Spacings of 10 pixels or less are skipped, so a ratio is taken only when the
                // fingers are apart.
                if (newDist > 10.0f) {
                    onZoomChanged(newDist / this.spacing);
                    if (!this.zoomIn) {
                        this.zoomIn = true;
                    }
                }
            }
            if (this.listener != null) {
                this.listener.onGestureEnd(this);
            }
        }
    }

    // Angle in degrees between center->start and center->end; -1 if either vector is empty.
    private double angleBetween(PointF center, PointF start, PointF end) {
        float i = start.x - center.x;
        float j = start.y - center.y;
        float k = end.x - center.x;
        float m = end.y - center.y;
        float magSpStart = (float) Math.sqrt((double) ((i * i) + (j * j)));
        float magSpEnd = (float) Math.sqrt((double) ((k * k) + (m * m)));
        float factorSp = magSpStart * magSpEnd;
        if (factorSp == 0.0f) {
            return -1.0d;
        }
        // acos of the normalized dot product gives 0 to 180 degrees; the side of the line through
        // start and end on which the center lies then picks the turn direction. Example: center
        // (0,0), start (1,0), end (0,1) gives 90, and a*0 + b*0 + c = 1 > 0, so 270 is returned.
        double result = Math.acos((double) (((i * k) + (j * m)) / factorSp)) * 180.0d / 3.141592653589793d;
        double aV = (double) (start.y - end.y);
        double bV = (double) (end.x - start.x);
        double cV = (double) ((start.x * end.y) - (end.x * start.y));
        if ((aV * ((double) center.x)) + (bV * ((double) center.y)) + cV > 0.0d) {
            return 360.0d - result;
        }
        return result;
    }

    protected void onLongPress2() {
        super.onLongPress2();
        if (this.listener != null) {
            this.listener.onGestureStart(this);
        }
    }

    protected void onZoomChanged(float value) {
        if (this.listener != null) {
            this.listener.onScale(this, value);
        }
    }

    /**
     * The body is empty, so this view draws nothing itself.
     */
    public void onDraw(Canvas canvas) {
    }

    /**
     * TOO_SMALL sets zoomIn; TOO_LARGE returns the listener's scaleValue when it is set and above
     * 1.2, otherwise clears zoomIn; NORMAL and both flag cases then defer to the superclass.
     */
    protected float zoomTarget(float scale) {
        if (this.listener != null) {
            ImageTouchListener.ScaleLimit limit = this.listener.checkScale(this, scale);
            switch (limit) {
                case TOO_SMALL:
                    this.zoomIn = true;
                    break;
                case TOO_LARGE:
                    if (!Float.isNaN(limit.scaleValue) && ((double) limit.scaleValue) > 1.2d) {
                        return limit.scaleValue;
                    }
                    this.zoomIn = false;
                    break;
            }
        }
        return super.zoomTarget(scale);
    }

    public void onTouchPointerUp(MotionEvent event) {
        super.onTouchPointerUp(event);
        if (this.listener != null) {
            this.listener.onTouchUp(this);
        }
    }

    public void onTouchPointerDown(MotionEvent e) {
        // Pointer 1's start and pointer 0's start (getX and getY read the first pointer) are the
        // reference points for the rotation angles in onTouchMove.
        this.secondPoint.x = LegacyTouchCompat.getX(e, 1);
        this.secondPoint.y = LegacyTouchCompat.getY(e, 1);
        this.downPoint.set(e.getX(), e.getY());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // The center is the cell's middle in parent coordinates, from its margins and size, so the
        // layout params must be FrameLayout.LayoutParams or the cast throws.
        this.rotateCenter = new PointF((params.leftMargin + (params.width / 2)), (params.topMargin + (params.height / 2)));
        super.onTouchPointerDown(e);
    }

    public Rect getDstRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public void setAngle(int i) {
        // The remainder keeps the sign, so the angle lies between -359 and 359; e.g. 450 gives 90
        // and -90 stays -90.
        this.angle = i % 360;
    }

    public int getAngle() {
        return this.angle;
    }

    /**
     * Returning false leaves the event unconsumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
