/*
 * A collage cell that fits its image to cover the cell, lets the user pan, pinch and double-tap
 * zoom within limits, and keeps a reversible history of rotations and flips. recordRotate appends
 * to rotateRecords, and restoreRecords replays a saved list onto rotation and flipHorizontal.
 * Gestures start from lastMatrix, so each move or pinch is computed from the state at gesture
 * start, and fitMatrix holds the fitted matrix that zoom-out snaps back to. The zoom limits are
 * multiples of zoomScale, the cover scale that fitBitmap computes. Rounded corners go through an
 * offscreen bitmap.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.exif.ExifWrapper;
import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;

import java.util.ArrayList;
import java.util.Iterator;

public class RotateRecordImageView extends CollageCell implements View.OnTouchListener {
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float lastScale;
    private boolean needsReset;
    private ArrayList rotateRecords;

    public RotateRecordImageView(Context context) {
        super(context);
        this.rotateRecords = new ArrayList();
        this.context = context;
        this.visibleRect = new Rect();
    }

    // -1 and -2 are flip markers, other values are rotation angles; a record that cancels the last one removes it.
    public void recordRotate(float angle) {
        // On an empty list both last and lastIdx stay 0.
        float last = 0.0f;
        int lastIdx = 0;
        if (!this.rotateRecords.isEmpty()) {
            lastIdx = this.rotateRecords.size() - 1;
            last = ((Float) this.rotateRecords.get(lastIdx)).floatValue();
        }
        // e.g. [90] then -90 gives 90 + -90 = 0, so the 90 is removed and the list is empty; [-1]
        // then -1 likewise removes the marker, while [-1] then -2 appends.
        if (angle == -1.0f || angle == -2.0f) {
            if (angle == last) {
                this.rotateRecords.remove(lastIdx);
                return;
            } else {
                this.rotateRecords.add(Float.valueOf(angle));
                return;
            }
        } else if (angle + last == 0.0f) {
            this.rotateRecords.remove(lastIdx);
            return;
        } else {
            this.rotateRecords.add(Float.valueOf(angle));
            return;
        }
    }

    /**
     * Returns a copy, so callers cannot change the history.
     */
    public ArrayList getRotateRecords() {
        return new ArrayList(this.rotateRecords);
    }

    public void reset() {
        this.flipHorizontal = false;
        this.rotation = 0;
        this.rotateRecords.clear();
    }

    /**
     * Replays on top of the current rotation and flip rather than replacing them; only -1 toggles
     * flipHorizontal, while -2 stays in the list without changing any state here.
     */
    public void restoreRecords(ArrayList records) {
        this.rotateRecords = new ArrayList(records);
        Iterator it = records.iterator();
        while (it.hasNext()) {
            Float rotate = (Float) it.next();
            if (rotate.floatValue() == -1.0f || rotate.floatValue() == -2.0f) {
                if (rotate.floatValue() == -1.0f) {
                    this.flipHorizontal = !this.flipHorizontal;
                }
            } else {
                setRotate((int) rotate.floatValue());
            }
        }
    }

    public int getRotate() {
        return this.rotation;
    }

    /**
     * The remainder keeps the sign, so rotation stays between -359 and 359; e.g. 270 + 180 = 450
     * gives 90.
     */
    private void setRotate(int angle) {
        this.rotation += angle;
        this.rotation %= 360;
    }

    public void setImage(String imagePath, Bitmap image) {
        if (imagePath != null) {
            this.imagePath = imagePath;
        }
        this.bitmap = image;
        // With a zero-sized destination the image is only stored.
        if (this.dstHeight * this.dstWidth != 0) {
            setImageBitmap(image);
            // A null image keeps the current matrix as the base for later gestures.
            if (image == null) {
                this.lastMatrix.set(this.curMatrix);
            } else if (this.thumbFlag) {
                setScaleType(ScaleType.CENTER_CROP);
            } else {
                setScaleType(ScaleType.MATRIX);
                this.srcWidth = image.getWidth();
                this.srcHeight = image.getHeight();
                // keepState restores the previous matrix and refits it instead of resetting.
                // clampMatrix takes the same codes as touchMode, 2 for zoom and 1 for drag, and
                // zoom is clamped first.
                if (this.keepState) {
                    this.curMatrix.set(this.lastMatrix);
                    fitInside();
                    clampMatrix(2);
                    clampMatrix(1);
                    setImageMatrix(this.curMatrix);
                    applyFitScale();
                    return;
                }
                // Without keepState the rotate history and flip are cleared before the image is
                // fitted fresh.
                reset();
                fitBitmap(image);
            }
        }
    }

    private void fitBitmap(Bitmap image) {
        if (image != null && this.srcWidth * this.srcHeight != 0) {
            Size2 size = BitmapUtils.getImageSize(this.imagePath);
            // Each quarter turn, from EXIF or from rotation, swaps width and height, so two swaps
            // cancel out.
            if (ExifWrapper.getRotationDegrees(this.imagePath) % 180 != 0) {
                size = new Size2(size.height, size.width);
            }
            if (this.rotation % 180 != 0) {
                size = new Size2(size.height, size.width);
            }
            size = AspectRatioUtil.clampAspectRatio(size);
            // Cover scale: fill the width when the image is relatively taller than the cell,
            // otherwise the height. fitScale relates the bitmap's size to the clamped original
            // size along the same axis, using the other axis when rotated a quarter turn.
            if (this.srcWidth * this.dstHeight < this.srcHeight * this.dstWidth) {
                this.zoomScale = ((float) this.dstWidth) / ((float) this.srcWidth);
                this.fitScale = ((float) this.srcWidth) / ((float) size.width);
                if (this.rotation % 180 != 0) {
                    this.fitScale = ((float) this.srcWidth) / ((float) size.height);
                }
            } else {
                this.zoomScale = ((float) this.dstHeight) / ((float) this.srcHeight);
                this.fitScale = ((float) this.srcHeight) / ((float) size.height);
                if (this.rotation % 180 != 0) {
                    this.fitScale = ((float) this.srcHeight) / ((float) size.width);
                }
            }
            // transX and transY are the spare room in bitmap units, and translating by half of it
            // before scaling centers the image. Example: source 1000x2000 in a 400x400 cell gives
            // zoomScale 0.4 and transY = 1000 - 2000 = -1000, so a shift of -500 then scale 0.4
            // places the image from y -200 to 600, cropping 200 off each end.
            this.transX = (((float) this.dstWidth) / this.zoomScale) - this.srcWidth;
            this.transY = (((float) this.dstHeight) / this.zoomScale) - this.srcHeight;
            this.curMatrix.reset();
            this.curMatrix.setTranslate(this.transX / 2.0f, this.transY / 2.0f);
            this.curMatrix.postScale(this.zoomScale, this.zoomScale);
            clampMatrix(2);
            setImageMatrix(this.curMatrix);
            // fitMatrix is the target for zoom-out resets, and lastMatrix is the base for the next
            // gesture.
            this.fitMatrix.set(this.curMatrix);
            this.lastMatrix.set(this.curMatrix);
            updateVisibleRect();
            this.matrixValues.scaleX = this.zoomScale;
            this.matrixValues.scaleY = this.zoomScale;
            this.zoomIn = true;
        }
    }

    public void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
        float deltaX = event.getRawX() - this.downPoint.x;
        float deltaY = event.getRawY() - this.downPoint.y;
        if (this.touchMode == 5 || this.touchMode == 1) {
            this.touchMode = 1;
            // The pan is always lastMatrix plus the total offset since touch down, so deltas never
            // accumulate across move events.
            this.curMatrix.set(this.lastMatrix);
            this.curMatrix.postTranslate(deltaX, deltaY);
            clampMatrix(this.touchMode);
        } else if (this.touchMode == 2) {
            float newDist = getSpacing(event);
            // Spacings of 10 pixels or less are skipped, so a ratio is taken only when the fingers
            // are apart.
            if (newDist > 10.0f) {
                onZoomChanged(newDist / this.spacing);
                if (!this.zoomIn) {
                    this.zoomIn = true;
                }
            }
            clampMatrix(this.touchMode);
        } else if (this.touchMode == 3 && this.listener != null) {
            this.listener.onDrag(event.getX(), event.getY(), deltaX, deltaY);
        }
        if (this.listener != null) {
            this.listener.onGestureEnd(this);
        }
    }

    protected void onLongPress2() {
        super.onLongPress2();
        this.touchMode = 3;
        if (this.listener != null) {
            this.listener.onGestureStart(this);
        }
    }

    /**
     * Doubles the scale when zoomIn is set, otherwise halves it, then flips zoomIn. Because
     * doubleTapping is set first, onZoomChanged snaps a result below the fit scale straight to
     * fitMatrix.
     */
    public void toggleZoom() {
        this.doubleTapping = true;
        this.handler.sendEmptyMessageDelayed(1, 400);
        this.moved = true;
        float newZoom = this.zoomIn ? 2.0f : 0.5f;
        this.zoomIn = !this.zoomIn;
        onZoomChanged(newZoom);
        clampMatrix(2);
        clampMatrix(1);
    }

    public void onTouchPointerUp(MotionEvent event) {
        super.onTouchPointerUp(event);
        // A pinch that ended below the fit scale animates back to fitMatrix from the last ratio.
        if (this.needsReset) {
            this.needsReset = false;
            animateScale(this.lastScale);
        }
        clampMatrix(1);
    }

    /**
     * Scales relative to the gesture's starting matrix, around doubleTapPoint. Example with
     * zoomScale 0.4 and a base scale of 0.4: value 10 gives 4 > 3.2 and is ignored, while value
     * 0.5 gives 0.2 < 0.4 and sets needsReset.
     */
    protected void onZoomChanged(float value) {
        this.lastScale = value;
        this.curMatrix.set(this.lastMatrix);
        updateMatrixValues();
        // Above 8 times the cover scale the change is dropped: curMatrix stays at lastMatrix and
        // the listener is not told.
        if (Math.abs(this.matrixValues.scaleX * value) > this.zoomScale * 8.0f || Math.abs(this.matrixValues.scaleY * value) > this.zoomScale * 8.0f) {
            return;
        }
        if (Math.abs(this.matrixValues.scaleX * value) < this.zoomScale || Math.abs(this.matrixValues.scaleY * value) < this.zoomScale) {
            this.needsReset = true;
        }
        this.curMatrix.postScale(value, value, this.doubleTapPoint.x, this.doubleTapPoint.y);
        if (this.doubleTapping && this.needsReset) {
            this.needsReset = false;
            this.curMatrix.set(this.fitMatrix);
            clampMatrix(2);
        }
        if (this.listener != null) {
            this.listener.onScale(this, value);
        }
    }

    private void animateScale(float value) {
        this.curMatrix.set(this.fitMatrix);
        clampMatrix(2);
        clearAnimation();
        // The view is already set to fitMatrix, and the animation scales it from the pinched ratio
        // back to 1 around doubleTapPoint over 200 ms, so the snap-back is visible; clearAnimation
        // first cancels any running animation.
        Animation anim = new ScaleAnimation(value, 1.0f, value, 1.0f, this.doubleTapPoint.x, this.doubleTapPoint.y);
        anim.setDuration(200);
        startAnimation(anim);
    }

    private void createCache(int w, int h) {
        this.cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.cacheCanvas = new Canvas(this.cacheBitmap);
    }

    public void onDraw(Canvas canvas) {
        if (this.cornerRadius == 0) {
            super.onDraw(canvas);
            return;
        }
        if (this.bitmapPaint == null) {
            this.bitmapPaint = new Paint();
            this.bitmapPaint.setColor(-1);
            this.bitmapPaint.setAntiAlias(true);
            this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            this.borderPaint = new Paint();
            this.borderPaint.setXfermode(null);
        }
        int w = getWidth();
        int h = getHeight();
        // A view-sized cache is made on each draw and recycled after it is copied; a zero-sized
        // view draws nothing.
        if (w > 0 && h > 0) {
            createCache(w, h);
            super.onDraw(this.cacheCanvas);
            drawTopLeftCorner(this.cacheCanvas);
            drawTopRightCorner(this.cacheCanvas);
            drawBottomLeftCorner(this.cacheCanvas);
            drawBottomRightCorner(this.cacheCanvas);
            canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, this.borderPaint);
            this.cacheBitmap.recycle();
        }
    }
}
