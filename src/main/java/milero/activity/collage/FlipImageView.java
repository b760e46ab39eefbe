/*
 * A collage cell that shows one image scaled to cover the cell and can mirror it horizontally and
 * vertically. setImage fits the bitmap with fitBitmap and, when keepState is set after the first
 * layout, reapplies the mirrors stored in flipH and flipV. flipHorizontal and flipVertical change
 * the matrix directly and push it to the view through handler2, while the flags change only
 * through the toggle and setscaleState methods, so the two are separate state. A long press
 * switches to drag mode and stops a parent ScrollView from taking the touch, and rounded corners
 * are drawn through an offscreen cache.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;

public class FlipImageView extends CollageCell {
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private boolean firstLayout;
    private boolean flipH;
    private boolean flipV;
    private Handler handler2;
    private ScrollView scrollParent;

    /**
     * Applies the current matrix and redraws; returning false lets the Handler also run its own
     * handleMessage, which does nothing by default.
     */
    class RefreshMatrixCallback implements Handler.Callback {
        RefreshMatrixCallback() {
        }

        public boolean handleMessage(Message msg) {
            FlipImageView.this.setImageMatrix(FlipImageView.this.curMatrix);
            FlipImageView.this.invalidate();
            return false;
        }
    }

    public FlipImageView(Context context) {
        super(context);
        this.flipH = false;
        this.flipV = false;
        this.firstLayout = true;
        // The Handler is built without an explicit Looper, so messages run on the looper of the
        // thread that constructs the view.
        this.handler2 = new Handler(new RefreshMatrixCallback());
        this.context = context;
        this.visibleRect = new Rect();
    }

    public void setImage(String imagePath, Bitmap image) {
        if (imagePath != null) {
            this.imagePath = imagePath;
        }
        this.bitmap = image;
        setImageBitmap(image);
        // A null image clears the matrix and skips all fitting.
        if (image == null) {
            setImageMatrix(null);
            return;
        }
        // With a zero-sized destination nothing is fitted yet; the bitmap is only stored and
        // shown.
        if (this.dstHeight * this.dstWidth != 0) {
            if (this.thumbFlag) {
                setScaleType(ScaleType.CENTER_CROP);
                return;
            }
            setScaleType(ScaleType.MATRIX);
            this.srcWidth = image.getWidth();
            this.srcHeight = image.getHeight();
            fitBitmap(image);
            // fitBitmap has just rebuilt the matrix as a plain scale, so the stored mirrors must
            // be applied again. Mirroring about dstWidth / 2 maps x to dstWidth - x, e.g. with
            // dstWidth 400, x 100 becomes 300, so the image stays inside the cell.
            if (this.keepState && !this.firstLayout) {
                if (this.flipH) {
                    this.curMatrix.postScale(-1.0f, 1.0f, ((((float) this.dstWidth) * 1.0f) / 2.0f) , 0.0f);
                    setImageMatrix(this.curMatrix);
                }
                if (this.flipV) {
                    this.curMatrix.postScale(1.0f, -1.0f, 0.0f, ((((float) this.dstHeight) * 1.0f) / 2.0f) );
                    setImageMatrix(this.curMatrix);
                    return;
                }
                return;
            }
            // Without keepState, or on the first layout, the image starts unmirrored and the flags
            // are cleared to match.
            this.firstLayout = false;
            this.flipH = false;
            this.flipV = false;
            float[] matrixValues = new float[9];
            this.curMatrix.getValues(matrixValues);
            // A negative x scale means the matrix is still mirrored; undo it.
            if (matrixValues[0] < 0.0f) {
                this.curMatrix.postScale(-1.0f, 1.0f, ((((float) this.dstWidth) * 1.0f) / 2.0f) , 0.0f);
                setImageMatrix(this.curMatrix);
            }
        }
    }

    /**
     * Replaces curMatrix with a uniform scale that makes the bitmap cover the whole cell, then
     * refreshes the visible rect.
     */
    private void fitBitmap(Bitmap image) {
        int rot;
        float scale;
        Size2 size = BitmapUtils.getImageSize(this.imagePath);
        if (this.rotation % 180 != 0) {
            rot = 1;
        } else {
            rot = 0;
        }
        if (rot != 0) {
            size = new Size2(size.height, size.width);
        }
        AspectRatioUtil.clampAspectRatio(size);
        // Fill the width when the image is relatively taller than the cell, otherwise the height.
        // Example: source 1000x2000 in a 400x400 cell gives 1000*400 < 2000*400, so scale 0.4 and
        // a 400x800 image overflowing vertically.
        if (this.srcWidth * this.dstHeight < this.srcHeight * this.dstWidth) {
            scale = ((float) this.dstWidth) / ((float) this.srcWidth);
        } else {
            scale = ((float) this.dstHeight) / ((float) this.srcHeight);
        }
        // The matrix is replaced only for a non-null bitmap with non-zero area; otherwise
        // curMatrix is left as it was.
        if (image != null && this.srcWidth * this.srcHeight != 0) {
            this.curMatrix.reset();
            this.curMatrix.postScale(scale, scale);
            setImageMatrix(this.curMatrix);
            updateVisibleRect();
        }
    }

    /**
     * Mirrors about the cell's vertical center line; the zero-delay message applies the matrix on
     * a later looper pass. flipH is not changed here, so callers use toggleFlipH to keep the flag
     * in step for setImage.
     */
    public void flipHorizontal() {
        this.curMatrix.postScale(-1.0f, 1.0f, ((((float) this.dstWidth) * 1.0f) / 2.0f) , 0.0f);
        this.handler2.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Mirrors about the horizontal center line y = dstHeight / 2; flipV is kept separately through
     * toggleFlipV.
     */
    public void flipVertical() {
        this.curMatrix.postScale(1.0f, -1.0f, 0.0f, ((((float) this.dstHeight) * 1.0f) / 2.0f) );
        this.handler2.sendEmptyMessageDelayed(0, 0);
    }

    public void toggleFlipH() {
        this.flipH = !this.flipH;
    }

    public boolean isFlipH() {
        return this.flipH;
    }

    public void toggleFlipV() {
        this.flipV = !this.flipV;
    }

    public boolean isFlipV() {
        return this.flipV;
    }

    /**
     * Encodes the flags as 0 for none, 1 for horizontal only, 2 for vertical only and 3 for both.
     */
    public int getScaleState() {
        int isFilpH = 0;
        if (this.flipH && !this.flipV) {
            isFilpH = 1;
        } else if (!this.flipH && this.flipV) {
            isFilpH = 2;
        } else if (this.flipH && this.flipV) {
            isFilpH = 3;
        }
        return isFilpH;
    }

    /**
     * Inverse of getScaleState; any other value leaves both flags unchanged.
     */
    public void setscaleState(int state) {
        if (state == 0) {
            this.flipH = false;
            this.flipV = false;
        } else if (state == 1) {
            this.flipH = true;
            this.flipV = false;
        } else if (state == 2) {
            this.flipH = false;
            this.flipV = true;
        } else if (state == 3) {
            this.flipH = true;
            this.flipV = true;
        }
    }

    /**
     * Resets visibleRect to the full view bounds and returns a copy, so callers cannot change the
     * field.
     */
    public Rect getDstRect() {
        this.visibleRect.left = 0;
        this.visibleRect.top = 0;
        this.visibleRect.right = getWidth();
        this.visibleRect.bottom = getHeight();
        return new Rect(this.visibleRect);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollParent = scrollView;
    }

    public void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
        // Deltas use raw screen coordinates against downPoint, which the superclass sets.
        float deltaX = event.getRawX() - this.downPoint.x;
        float deltaY = event.getRawY() - this.downPoint.y;
        // Mode 5 becomes 1 on the first move; only mode 3, entered by a long press, forwards the
        // drag to the listener.
        if (this.touchMode == 5 || this.touchMode == 1) {
            this.touchMode = 1;
        } else if (this.touchMode == 3 && this.listener != null) {
            this.listener.onDrag(event.getX(), event.getY(), deltaX, deltaY);
        }
        // onGestureEnd is sent on every move event while a listener is set, not only when the
        // gesture finishes.
        if (this.listener != null) {
            this.listener.onGestureEnd(this);
        }
    }

    protected void onLongPress2() {
        super.onLongPress2();
        this.touchMode = 3;
        // Stops the ScrollView from intercepting the following moves so the long-press drag
        // reaches this view.
        if (this.scrollParent != null) {
            this.scrollParent.requestDisallowInterceptTouchEvent(true);
        }
        if (this.listener != null) {
            this.listener.onGestureStart(this);
        }
    }

    /**
     * On OutOfMemoryError cacheCanvas is null and onDraw draws nothing for that frame.
     */
    private void createCache(int width, int height) {
        try {
            this.cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.cacheCanvas = new Canvas(this.cacheBitmap);
        } catch (OutOfMemoryError e) {
            this.cacheCanvas = null;
        }
    }

    /**
     * With cornerRadius 0 the image is drawn directly. Otherwise the image and corners are drawn into
     * an offscreen bitmap first, so erasing with bitmapPaint (DST_OUT clears pixels under what it
     * draws) touches only this cell's pixels.
     */
    public void onDraw(Canvas canvas) {
        if (this.cornerRadius == 0) {
            super.onDraw(canvas);
            return;
        }
        // Both paints are created once, on the first rounded draw; borderPaint has no transfer
        // mode, so the cache is composited normally onto the target canvas.
        if (this.bitmapPaint == null) {
            this.bitmapPaint = new Paint();
            this.bitmapPaint.setColor(-1);
            this.bitmapPaint.setAntiAlias(true);
            this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            this.borderPaint = new Paint();
            this.borderPaint.setXfermode(null);
        }
        int width = getWidth();
        int height = getHeight();
        // A fresh view-sized cache is made on every draw and recycled once copied; a zero-sized
        // view draws nothing.
        if (width > 0 && height > 0) {
            createCache(width, height);
            if (this.cacheCanvas != null) {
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
}
