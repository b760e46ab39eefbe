/*
 * An abstract ImageView cell of a collage that shows a bitmap through a matrix and lets the user
 * pan, zoom, flip and rotate it within the cell's bounds. onTouch passes each event to overridable
 * onTouch* hooks, applies curMatrix, then feeds the GestureDetector, which handles long press,
 * double tap (toggleZoom) and confirmed single tap. curMatrix is the live transform and lastMatrix
 * the snapshot taken at gesture start or after an edit. After each edit, clampMatrix either
 * recomputes the translation limits transX/transY or snaps the position into them, then refreshes
 * visibleRect, the shown region scaled by fitScale toward the image file's size. applyFitScale
 * derives zoomScale, the scale at which the image just covers the cell.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.camera.anim.BitmapUtils;
import com.camera.anim.IntPair;
import com.touch.LegacyTouchCompat;
import com.camera.util.WeakCallbackHandler;

import java.util.ArrayList;

/**
 * 类说明： 图像基类
 */
public abstract class CollageCell extends ImageView implements View.OnTouchListener {

    /**
     * Shared by every cell, but each constructor overwrites it with its own class's simple name,
     * so it holds the name of the most recently constructed cell.
     */
    protected static String TAG = "CollageCellBase";

    /**
     * Set by onTouchMove once a drag passes the slop; consumeMoved reads it and clears it.
     */
    protected boolean moved;
    protected boolean thumbFlag;
    /**
     * When false, resetCell puts zoom direction, flips and rotation back to their defaults before
     * reloading.
     */
    protected boolean keepState;

    /**
     * Holds keepState while resetCell runs, so the flag passed to resetCell applies only to that
     * one reload.
     */
    private boolean savedKeepState;

    /**
     * Values seen here: 5 is set on touch down and 2 when a pinch starts; long press is suppressed
     * while it is 2.
     */
    protected int touchMode = 0;    //TouchMode
    protected int dstWidth, dstHeight;
    protected int srcWidth, srcHeight;
    /**
     * Degrees; rotate90 keeps it at 0, 90, 180 or 270, and `% 180 != 0` marks a quarter turn,
     * which swaps width and height.
     */
    protected int rotation;
    protected boolean flipHorizontal;
    protected boolean flipVertical;

    /**
     * Distance between the first two pointers when the second one went down.
     */
    protected float spacing;
    /**
     * Translation limits in source units, set by clampMatrix modes 2, 4, 6 and 7 and enforced by
     * mode 1. A negative value bounds an unflipped axis, a positive one a flipped axis, and 0 pins
     * that edge.
     */
    protected float transX;
    protected float transY;

    /**
     * Not created in this class; updateVisibleRect writes into it, so it must be assigned before
     * any clampMatrix call.
     */
    protected Rect visibleRect;
    protected Matrix curMatrix = new Matrix();
    protected Matrix lastMatrix = new Matrix();
    /**
     * Copy of curMatrix rescaled to zoomScale by applyFitScale and reset to curMatrix by fillCell.
     */
    protected Matrix fitMatrix = new Matrix();   //适合View的移动

    protected PointF centerPoint = new PointF();
    /**
     * Ratio of srcWidth or srcHeight to the image file's size, set by setSourceSize;
     * updateVisibleRect divides by it.
     */
    protected float fitScale = 0;                //适合View的缩放比例
    /**
     * -1 until the first applyFitScale call, which is the first thing setLocation does.
     */
    protected float zoomScale = -1;              //缩放比例
    protected PointF downPoint = new PointF();
    /**
     * Holds the double-tap position and is also reused as the pinch midpoint.
     */
    protected PointF doubleTapPoint = new PointF();

    protected ImageTouchListener listener;

    /**
     * Snapshot of curMatrix; it goes stale as soon as curMatrix changes, so each reader calls
     * updateMatrixValues first.
     */
    protected MatrixValues matrixValues;
    // Bitmaps
    protected Bitmap bitmap;
    protected Bitmap boardBitmap;

    protected String imagePath;

    //ture: zoom in ,false: zoomed out
    protected boolean zoomIn = true;
    /**
     * True from touch down until up, a second pointer, a drag past the slop, or a long press; it
     * gates long-press handling.
     */
    protected boolean pressed = false;
    /**
     * Set by toggleZoom and cleared by message 1 about 400 ms later; until then moves and single
     * taps are ignored.
     */
    protected boolean doubleTapping = false;
    protected Paint borderPaint;
    protected Paint bitmapPaint;

    /**
     * Message 0 fires the long-press hook if the finger is still pressed; message 1 ends the
     * double-tap window.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {    //处理长按事件
                    if (pressed) {
                        onLongPress2();
                    }
                    break;
                }
                case 1: {   //处理双击事件
                    doubleTapping = false;
                    break;
                }
            }
            return true;
        }
    };
    protected Handler handler = new WeakCallbackHandler(callback);

    /**
     * onDown returns true so the detector keeps receiving the rest of each gesture it starts.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            // No long press during a pinch or after pressed was cleared.
            if (touchMode != 2 && pressed) {
                onLongPress2();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTapPoint.set(e.getX(), e.getY());
            toggleZoom();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed taps arrive only after the double-tap timeout, and even then they are
            // dropped while a zoom toggle is in progress.
            if (!doubleTapping) {
                onSingleTap(e); //处理单击事件
            }
            return true;
        }

    });


    public void setCellListener(ImageTouchListener listener) {
        this.listener = listener;
    }

    /**
     * 获取是否移动
     *
     * @return
     */
    public boolean consumeMoved() {
        // Read-and-clear, so each drag is reported only once.
        boolean b = moved;
        moved = false;
        return b;
    }

    /**
     * 设置是否移动
     */
    public void clearMoved() {
        moved = false;
    }

    /**
     * 设置图像的状态
     *
     * @param keepState
     */
    public void setKeepState(boolean keepState) {
        this.keepState = keepState;
    }

    public void setThumbFlag(boolean flag) {
        thumbFlag = flag;
    }


    protected int cornerRadiusX = 0, cornerRadiusY = 0, cornerRadius = 0;
    protected Context context;

    public CollageCell(Context context) {
        super(context);
        TAG = this.getClass().getSimpleName();
        this.context = context;
        // MATRIX scale type is required for setImageMatrix to affect how the bitmap is drawn.
        setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(this);

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Replaces the shown image with a tinted copy; resetCell recycles that copy.
     */
    public void updateBoardBitmap() {
        boardBitmap = getBoardBmp();
        setImageBitmap(boardBitmap);
    }

    //获取画布
    private Bitmap getBoardBmp() {
        // Returns null when no bitmap is loaded. Otherwise it copies the bitmap at full size into
        // an RGB_565 bitmap, which has no alpha, and washes it with a semi-transparent red.
        Bitmap bitmap = null;
        if (this.bitmap != null) {
            int srcFileWidth = this.bitmap.getWidth();
            int srcFileHeight = this.bitmap.getHeight();
            bitmap = Bitmap.createBitmap(srcFileWidth, srcFileHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(this.bitmap, new Rect(0, 0, srcFileWidth, srcFileHeight), new Rect(0, 0, srcFileWidth, srcFileHeight), borderPaint);
            canvas.drawColor(0x90FF0000);
            canvas.save();
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * 重置图像 并清除图片内容
     *
     * @param flag
     */
    public void resetCell(boolean flag) {
        // The reload goes through the subclass's setImage with the same path and bitmap, so the
        // keepState that setImage sees is the flag passed in. The field is restored afterwards.
        // Without a bitmap only the state reset and the recycling happen.
        savedKeepState = keepState;
        keepState = flag;
        if (!keepState) {
            zoomIn = true;
            flipHorizontal = false;
            flipVertical = false;
            rotation = 0;
        }
        if (this.bitmap != null) {
            setImage(imagePath, this.bitmap);
        }
        keepState = savedKeepState;
        // The tinted copy is recycled and dropped; updateBoardBitmap must be called again to show
        // it.
        if (this.boardBitmap != null) {
            this.boardBitmap.recycle();
            this.boardBitmap = null;
        }
    }

    /**
     * 设置图片
     *
     * @param imagePath
     * @param bitmap
     */
    public abstract void setImage(String imagePath, Bitmap bitmap);

    public String getImagePath() {
        return this.imagePath;
    }

    /**
     * Resizes the cell to size (first = width, second = height, as Integers) while keeping the
     * image's position and relative zoom, then commits the result to lastMatrix.
     */
    protected void setLocation(IntPair size) {
        // Half the size change keeps the image centred in the resized cell. Example: width from
        // 300 to 400 gives deltaWidth 50. The limits are shifted in source units by dividing by
        // the scale. The old cell's cover scale is kept for the relative zoom below.
        applyFitScale();
        float lastZoomScale = zoomScale;
        int deltaWidth = ((Integer) size.first - dstWidth) / 2;
        int deltaHeight = ((Integer) size.second - dstHeight) / 2;

        dstWidth = (Integer) size.first;
        dstHeight = (Integer) size.second;

        updateMatrixValues();

        transX += deltaWidth / matrixValues.scaleX;
        transY += deltaHeight / matrixValues.scaleY;

        // Offsets under one source unit are snapped to 0, which clampMatrix(1) reads as pinning
        // the edge.
        if (Math.abs(transX) < 1)
            transX = 0;
        if (Math.abs(transY) < 1)
            transY = 0;

        // A limit whose sign disagrees with the scale's direction is reset to 0, because
        // clampMatrix(1) reads a positive limit as a flipped axis and a negative one as unflipped.
        if (matrixValues.scaleX > 0 && transX > 0)
            transX = 0;
        else if (matrixValues.scaleX < 0 && transX < 0)
            transX = 0;

        if (matrixValues.scaleY > 0 && transY > 0)
            transY = 0;
        else if (matrixValues.scaleY < 0 && transY < 0)
            transY = 0;

        curMatrix.postTranslate(deltaWidth, deltaHeight);
        // The image keeps its zoom relative to the cover scale, so an image that fitted the old
        // cell fits the new one, and the next keep-state reload starts from here.
        applyFitScale();
        // With a zero source size zoomScale would divide by zero, so the relative rescale is
        // skipped. Example: a 1000x1000 source in a cell growing from 300 to 400 wide moves
        // zoomScale from 0.3 to 0.4, so the image is scaled by 1.33 about the cell centre.
        if (srcWidth * srcHeight != 0) {
            curMatrix.postScale(zoomScale / lastZoomScale, zoomScale / lastZoomScale, dstWidth / 2f, dstHeight / 2f);
            // Mode 2 recomputes the limits after the rescale, mode 1 then snaps the position into
            // them, and fillCell enlarges any side that still falls short of the cell.
            clampMatrix(2);
        }
        clampMatrix(1);
        fillCell();
        setImageMatrix(curMatrix);
        // The committed state becomes the starting point of the next gesture.
        lastMatrix.set(curMatrix);

    }

    /**
     * 设置图片的大小
     *
     * @param srcWidth
     * @param srcHeight
     */
    public void setSourceSize(int srcWidth, int srcHeight) {
        // The file's size is read from imagePath and aspect-clamped, and fitScale becomes source
        // size over file size on the axis that limits covering the cell. Example: source 500x1000,
        // file 2000x4000, cell 300x300: 500*300 < 1000*300, so fitScale = 500/2000 = 0.25.
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;

        BitmapUtils.Size2 s = BitmapUtils.getImageSize(imagePath);

        s = AspectRatioUtil.clampAspectRatio(s);

        // On a quarter turn s is swapped and the other side is then read, so the ratio still pairs
        // srcWidth with the file's clamped width and srcHeight with its height.
        if (rotation % 180 != 0) {
            s = new BitmapUtils.Size2(s.height, s.width);
        }

        if (this.srcWidth * dstHeight < this.srcHeight * dstWidth) {
            fitScale = ((float) this.srcWidth / s.width);

            if (rotation % 180 != 0)
                fitScale = ((float) this.srcWidth / s.height);
        } else {
            fitScale = ((float) this.srcHeight / s.height);

            if (rotation % 180 != 0)
                fitScale = ((float) this.srcHeight / s.width);

        }
    }

    public int getDstWidth() {
        return dstWidth;
    }

    public int getDstHeight() {
        return dstHeight;
    }

    public void setTouchMode(int mode) {
        touchMode = mode;
    }

    public boolean isZoomIn() {
        return zoomIn;
    }

    public void setZoom(boolean zoomIn) {
        this.zoomIn = zoomIn;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking separates the action from the pointer index, so the second finger's down and up
        // reach the pointer hooks.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!doubleTapping) {
                    onTouchMove(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                onTouchUp(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                onTouchPointerDown(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onTouchPointerUp(event);
                break;
            }
        }
        // The matrix is applied after every event so the hooks' changes show. Returning the
        // detector's result, which is true for any down, keeps this view receiving the gesture.
        setImageMatrix(curMatrix);
        return gestureDetector.onTouchEvent(event);
    }

    public void onTouchDown(MotionEvent event) {
        pressed = true;
        if (listener != null) {
            listener.onTouchDown(this);
        }
        // Snapshot at gesture start. Raw screen coordinates keep the drag distance independent of
        // the view's own position.
        lastMatrix.set(curMatrix);
        downPoint.set(event.getRawX(), event.getRawY());
        touchMode = 5;

    }

    public void onTouchUp(MotionEvent event) {
        // Commits whatever the gesture did to curMatrix as the new baseline.
        lastMatrix.set(curMatrix);
        pressed = false;
        if (listener != null) {
            listener.onTouchUp(this);
        }
    }

    public void onTouchPointerUp(MotionEvent event) {
        pressed = false;
    }

    public void onSingleTap(MotionEvent e) {
        lastMatrix.set(curMatrix);
        if (listener != null) {
            // Taps are reported through onMove with both view-local and raw screen coordinates.
            listener.onMove(this, e.getX(), e.getY(), e.getRawX(), e.getRawY());
        }
    }

    public void onTouchPointerDown(MotionEvent event) {
        pressed = false;
        spacing = getSpacing(event);
        // A pinch starts only if the fingers are more than 10 px apart, which avoids dividing by a
        // near-zero spacing later. The midpoint goes into doubleTapPoint.
        if (spacing > 10f) {
            lastMatrix.set(curMatrix);
            midpointOf(doubleTapPoint, event);
            touchMode = 2;
        }
    }

    public void onTouchMove(MotionEvent event) {
        float xDiff = event.getRawX() - downPoint.x;
        float yDiff = event.getRawY() - downPoint.y;

        // The edge slop serves as the drag threshold, compared as squared distances to avoid a
        // square root. Example: with a slop of 12, a move of (5, 10) gives 125 < 144 and is
        // ignored.
        int scrollThreshold = android.view.ViewConfiguration.get(getContext()).getScaledEdgeSlop();

        if (Math.pow((double) xDiff, 2) + Math.pow((double) yDiff, 2) < Math.pow((double) scrollThreshold, 2))
            return;

        // The base class only records the drag and cancels a pending long press; it never moves
        // the matrix itself.
        moved = true;
        pressed = false;
    }

    public void toggleZoom() {
        doubleTapping = true;
        // Starts the roughly 400 ms window in which moves and single taps are ignored.
        handler.sendEmptyMessageDelayed(1, 400);

        // The factor is 2 when zooming in and 0.5 when zooming out. A NaN from zoomTarget, which
        // the base class always returns, falls back to that factor.
        float targetScale = zoomTarget(zoomIn ? 2 : 0.5f);

        if (Float.isNaN(targetScale)) {
            targetScale = zoomIn ? 2 : 0.5f;
        }

        // The direction is flipped after the target is chosen, so the next double tap goes the
        // other way.
        zoomIn = !zoomIn;

        onZoomChanged(targetScale);
    }

    protected float zoomTarget(float scale) {
        // Hook for subclasses; NaN means "use the default factor".
        return Float.NaN;
    }

    protected void onLongPress2() {
        // Clearing pressed makes sure neither the detector nor message 0 fires the long press a
        // second time in the same gesture.
        pressed = false;
    }

    protected float getSpacing(MotionEvent event) {
        return LegacyTouchCompat.getSpacing(event);
    }

    protected void onZoomChanged(float targetScale) {

    }

    private void midpointOf(PointF point, MotionEvent event) {

        // Averages pointers 0 and 1, so it must only be called while at least two pointers are
        // down, as on ACTION_POINTER_DOWN.
        float x = LegacyTouchCompat.getX(event, 0) + LegacyTouchCompat.getX(event, 1);
        float y = LegacyTouchCompat.getY(event, 0) + LegacyTouchCompat.getY(event, 1);
        point.set(x / 2, y / 2);
    }

    public Matrix getCurMatrix() {
        // Returns the live matrix, so any changes made to it by the caller affect this cell
        // directly.
        return curMatrix;
    }

    /**
     * Makes lastMatrix current again, scaled up to cover the cell where it falls short and clamped
     * to the cell (scale first, then position), and shows it when apply is set.
     */
    public void updateMatrix(boolean apply) {
        curMatrix.set(lastMatrix);
        fitInside();
        clampMatrix(2);
        clampMatrix(1);
        if (apply) {
            setImageMatrix(curMatrix);
        }
    }

    public void setCurMatrix(Matrix matrix) {
        // Only the baseline is replaced; curMatrix and the display stay unchanged until
        // updateMatrix. zoomScale is recomputed from the old curMatrix.
        lastMatrix.set(matrix);
        applyFitScale();
    }


    /**
     * 获取可见区域在原图中的位置
     *
     * @return
     */
    public Rect getDstRect() {

        // A quarter turn swaps the file's size here before the aspect clamp.
        BitmapUtils.Size2 s = BitmapUtils.getImageSize(imagePath);

        if (rotation % 180 != 0) {
            s = new BitmapUtils.Size2(s.height, s.width);
        }

        s = AspectRatioUtil.clampAspectRatio(s);

        boolean left = false;
        boolean top = false;

        Rect r = new Rect();

        // Negative coordinates come from a flipped axis in updateVisibleRect; adding the file size
        // brings them back into 0..size.
        if (visibleRect.left < 0 || visibleRect.right < 0) {
            left = true;
        }

        if (visibleRect.top < 0 || visibleRect.bottom < 0) {
            top = true;
        }

        r.left = left ? (s.width + visibleRect.left) : visibleRect.left;
        r.right = left ? (s.width + visibleRect.right) : visibleRect.right;

        r.top = top ? (s.height + visibleRect.top) : visibleRect.top;
        r.bottom = top ? (s.height + visibleRect.bottom) : visibleRect.bottom;

        // Reorders the corners so that left <= right and top <= bottom. Example: width 1000, left
        // -800, right -200 becomes 200..800.
        int _left = (r.left < r.right) ? r.left : r.right;
        int _top = (r.top < r.bottom) ? r.top : r.bottom;
        int _right = (_left != r.left) ? r.left : r.right;
        int _bottom = (_top != r.top) ? r.top : r.bottom;

        r = new Rect(_left, _top, _right, _bottom);

        return r;
    }

    protected void updateMatrixValues() {
        matrixValues = new MatrixValues(curMatrix);
    }

    /**
     * zoomScale is the larger of the two cell-to-source ratios, so the image covers the cell; on a
     * quarter turn the source sides swap roles. Example: source 500x1000 in a 300x300 cell:
     * 500*300 < 1000*300, so zoomScale = 300/500 = 0.6 and the height of 600 overflows.
     */
    protected void applyFitScale() {
        fitMatrix.set(curMatrix);

        if (rotation % 180 == 0) {
            if (srcWidth * dstHeight < srcHeight * dstWidth) {
                zoomScale = (float) dstWidth / (float) srcWidth;
            } else {
                zoomScale = (float) dstHeight / (float) srcHeight;
            }
        } else {
            if (srcHeight * dstHeight < srcWidth * dstWidth) {
                zoomScale = (float) dstWidth / (float) srcHeight;
            } else {
                zoomScale = (float) dstHeight / (float) srcWidth;
            }
        }

        updateMatrixValues();
        updateCenterPoint();
        // The absolute ratio keeps any flip in curMatrix, so fitMatrix has curMatrix's orientation
        // at scale zoomScale, centred on the image.
        float wf = zoomScale / matrixValues.scaleX;
        float hf = zoomScale / matrixValues.scaleY;
        wf = Math.abs(wf);
        hf = Math.abs(hf);
        fitMatrix.postScale(wf, hf, centerPoint.x, centerPoint.y);
    }

    // 缩放后图片的显示宽高（旋转时宽高互换）
    private IntPair scaledSize(float _scaleX, float _scaleY)
    {
        // On-screen size of the image as positive floats, swapped on a quarter turn. The IntPair
        // boxes floats, so callers cast to Float.
        float scaleX = _scaleX * srcWidth;
        float scaleY = _scaleY * srcHeight;

        scaleX = Math.abs(scaleX);
        scaleY = Math.abs(scaleY);

        if (rotation % 180 != 0) {

            float rem = scaleX;

            scaleX = scaleY;
            scaleY = rem;
        }

        return new IntPair(scaleX, scaleY);
    }

    /**
     * Reads matrixValues, so it must be refreshed first. A translation at or past the cell's right
     * or bottom edge is taken as the image's far edge, as on a flipped axis, so the centre lies
     * half a size back from it. Otherwise the centre lies half a size forward. Example: width 600,
     * transX -150 gives a centre of 150.
     */
    protected void updateCenterPoint() {

        IntPair scaleds = scaledSize(matrixValues.scaleX, matrixValues.scaleY);

        float scaleX = (Float) scaleds.first;
        float scaleY = (Float) scaleds.second;


        float centerX;
        float centerY;

        if (matrixValues.transX >= dstWidth)
            centerX = (matrixValues.transX + (matrixValues.transX - scaleX)) / 2.f;
        else
            centerX = (matrixValues.transX + (matrixValues.transX + scaleX)) / 2.f;

        if (matrixValues.transY >= dstHeight)
            centerY = (matrixValues.transY + (matrixValues.transY - scaleY)) / 2.f;
        else
            centerY = (matrixValues.transY + (matrixValues.transY + scaleY)) / 2.f;
        centerPoint = new PointF(centerX, centerY);
    }

    protected void fitInside()
    {
        updateMatrixValues();

        float wf = 1.f;
        float hf = 1.f;

        if (rotation % 180 == 0) {
            // Leaves the image alone when both displayed sides exceed the cell by more than 4 px.
            // Otherwise it scales by the larger of the two ratios so that both sides reach the
            // cell. Example: a 250x400 image in a 300x300 cell gives wf 1.2 and hf 0.75, so it
            // becomes 300x480.
            if (Math.abs(srcWidth * matrixValues.scaleX) > dstWidth + 4 && Math.abs(srcHeight * matrixValues.scaleY) > dstHeight + 4)
                {}
            else {
                wf = ((float) 1 * dstWidth) / Math.abs((float)srcWidth * matrixValues.scaleX);
                hf = ((float) 1 * dstHeight) / Math.abs((float)srcHeight * matrixValues.scaleY);
                // Picks the larger ratio; a NaN wf is replaced by hf.
                if (!(wf > hf)) wf = hf;
            }
        } else {
            // On a quarter turn the source width is displayed vertically, so it is compared with
            // the cell height.
            if (Math.abs(srcWidth * matrixValues.scaleY) > dstHeight + 4 && Math.abs(srcHeight * matrixValues.scaleX) > dstWidth + 4)
                {}
            else {
                wf = ((float) 1 * dstHeight) / Math.abs((float)srcWidth * matrixValues.scaleY);
                hf = ((float) 1 * dstWidth) / Math.abs((float)srcHeight * matrixValues.scaleX);
                if (!(wf > hf)) wf = hf;
            }
        }


        updateCenterPoint();
        curMatrix.postScale(wf, wf, centerPoint.x, centerPoint.y);
    }


    protected void fillCell() {
        int realWidth;
        int realHeight;
        float delta;

        if (rotation % 180 == 0) {
            realWidth = srcWidth;
            realHeight = srcHeight;
        } else {
            realWidth = srcHeight;
            realHeight = srcWidth;
        }

        updateMatrixValues();

        // Width is checked first, and height only when width already covers, so one call corrects
        // a single axis. Example: a displayed width of 240 in a 300 cell gives delta 1.25.
        if (Math.abs(realWidth * matrixValues.scaleX) < dstWidth) {
            delta = (float) 1 * dstWidth / Math.abs(realWidth * matrixValues.scaleX);
        } else if (Math.abs(realHeight * matrixValues.scaleY) < dstHeight) {
            delta = (float) 1 * dstHeight / Math.abs(realHeight * matrixValues.scaleY);
        } else {
            delta = 1.f;
        }

        updateCenterPoint();

        curMatrix.postScale(delta, delta, centerPoint.x, centerPoint.y);

        // The covering result becomes the new fitMatrix.
        fitMatrix.set(curMatrix);
    }



    protected void centerImage()
    {

        updateMatrixValues();

        IntPair scaleds = scaledSize(matrixValues.scaleX, matrixValues.scaleY);

        float scaleX = (Float) scaleds.first;
        float scaleY = (Float) scaleds.second;

        updateCenterPoint();

        // Moves the image's top-left corner to the cell origin. On an unflipped axis the
        // translation becomes 0; on a flipped one the far edge is placed at the displayed size.
        float offsetX =
                (matrixValues.scaleX < 0)
                        ? (scaleX - matrixValues.transX)
                        : (-matrixValues.transX);

        float offsetY =
                (matrixValues.scaleY < 0)
                        ? (scaleY - matrixValues.transY)
                        : (-matrixValues.transY);

        curMatrix.postTranslate(offsetX, offsetY);
    }

    /**
     * Maps the cell window back to source units: left = -transX/scale and right = left +
     * dstWidth/scale. Example: scale 0.6, transX -150, width 300 gives 250..750. A flipped axis
     * yields negative values, which getDstRect unwraps.
     */
    protected void updateVisibleRect() {

            updateMatrixValues();

        if (matrixValues.scaleX > 0) {
            visibleRect.left = -(int) ((matrixValues.transX) / (matrixValues.scaleX));
            visibleRect.right = visibleRect.left + (int) (dstWidth / (matrixValues.scaleX));
        } else {
            visibleRect.left = (int) ((dstWidth / (matrixValues.scaleX)) - ((1.f * matrixValues.transX) / (matrixValues.scaleX)));
            visibleRect.right = -(int) (((matrixValues.transX) / (matrixValues.scaleX)));
        }


        if (matrixValues.scaleY > 0) {
            visibleRect.top = -(int) ((matrixValues.transY) / (matrixValues.scaleY));
            visibleRect.bottom = visibleRect.top + (int) (dstHeight / (matrixValues.scaleY));
        } else {
            visibleRect.top = -(int) (((matrixValues.transY) / (matrixValues.scaleY)) - (dstHeight / (matrixValues.scaleY)));
            visibleRect.bottom = -(int) (((matrixValues.transY) / (matrixValues.scaleY)));
        }


        // Divides by fitScale to convert to file units; with fitScale 0.25 the example above
        // becomes 1000..3000.
        visibleRect.left = (int) (visibleRect.left / fitScale);
        visibleRect.top = (int) (visibleRect.top / fitScale);
        visibleRect.right = (int) (visibleRect.right / fitScale);
        visibleRect.bottom = (int) (visibleRect.bottom / fitScale);

        // On a quarter turn the x and y extents are swapped into the file's orientation.
        if (rotation % 180 != 0) {
            visibleRect = new Rect(
                    visibleRect.top,
                    visibleRect.left,
                    visibleRect.bottom,
                    visibleRect.right);
        }
    }

    /**
     * 限制操作
     * @param flag
     */
    protected void clampMatrix(int flag) {

        updateMatrixValues();

        // Mode 1 keeps the translation between the limits. An unflipped axis stays in
        // [-|limit*scale|, 0]; a flipped axis, whose translation is the far edge, stays in
        // [dstWidth, |limit*scale|]. A zero limit pins the edge at 0.
        if (flag == 1) {
            // values[Matrix.MTRANS_X] => translation x
            // values[Matrix.MTRANS_Y] => translation y
            if (transX > 0) {
                if (matrixValues.transX > Math.abs(transX * matrixValues.scaleX))
                    curMatrix.postTranslate(Math.abs(transX * matrixValues.scaleX) - matrixValues.transX, 0);
                else if (matrixValues.transX < dstWidth)
                    curMatrix.postTranslate(dstWidth - matrixValues.transX, 0);
            } else if (transX == 0) {
                curMatrix.postTranslate(-matrixValues.transX, 0);
            } else if (matrixValues.transX < -Math.abs(transX * matrixValues.scaleX)) {
                curMatrix.postTranslate(-Math.abs(transX * matrixValues.scaleX) - matrixValues.transX, 0);
            } else if (matrixValues.transX > 0) {
                curMatrix.postTranslate(-matrixValues.transX, 0);
            }

            if (transY > 0) {
                if (matrixValues.transY > Math.abs(transY * matrixValues.scaleY))
                    curMatrix.postTranslate(0, Math.abs(transY * matrixValues.scaleY) - matrixValues.transY);
                else if (matrixValues.transY < dstHeight)
                    curMatrix.postTranslate(0, (dstHeight - matrixValues.transY));
            } else if (transY == 0) {
                curMatrix.postTranslate(0, -matrixValues.transY);
            } else if (matrixValues.transY < -Math.abs(transY * matrixValues.scaleY)) {
                curMatrix.postTranslate(0, -Math.abs(transY * matrixValues.scaleY) - matrixValues.transY);
            } else if (matrixValues.transY > 0) {
                curMatrix.postTranslate(0, -matrixValues.transY);
            }
        } else if (flag == 2 || flag == 4 || flag == 7 || flag == 6) {
            float realScaledWidth = 0;
            float realScaledHeight = 0;

            if (rotation % 180 == 0) {
                realScaledWidth = srcWidth;
                realScaledHeight = srcHeight;
            } else {
                realScaledWidth = srcHeight;
                realScaledHeight = srcWidth;
            }

            if (matrixValues.scaleX < 0) {
                transX = realScaledWidth;
            } else {
                transX = Math.abs((float) dstWidth / matrixValues.scaleX) - realScaledWidth;
            }

            if (matrixValues.scaleY < 0) {
                transY = realScaledHeight;
            } else {
                transY = Math.abs((float) dstHeight / matrixValues.scaleY) - realScaledHeight;
            }
            // Rounded to two decimals so that float noise does not flip the sign tests in mode 1.
            transX = (float) (Math.round(transX*100) / 100.0);
            transY = (float) (Math.round(transY*100) / 100.0);
        }

        // visibleRect is refreshed in every mode.
        updateVisibleRect();
    }

    /**
     * 水平翻转
     */
    public void flipHorizontal() {
        updateMatrixValues();

        updateCenterPoint();

        flipHorizontal = !flipHorizontal;

        // Mirrors about the image's own centre so it keeps its footprint. Only the limits are
        // recomputed, the result is shown, zoomScale is refreshed and the state is committed.
        curMatrix.postScale(-1.f, 1.f, centerPoint.x, centerPoint.y);

        clampMatrix(7);

        setImageMatrix(curMatrix);

        applyFitScale();
        lastMatrix.set(curMatrix);
    }

    /**
     * 垂直翻转
     */
    public void flipVertical()
    {
        updateMatrixValues();

        updateCenterPoint();

        flipVertical = !flipVertical;
        // Same sequence as flipHorizontal, on the vertical axis.
        curMatrix.postScale(1.f, -1.f, centerPoint.x, centerPoint.y);
        clampMatrix(7);
        setImageMatrix(curMatrix);
        applyFitScale();
        lastMatrix.set(curMatrix);
    }

    /**
     * 旋转图像
     */
    public void rotate90() {

        float wf = 1.f;

        // Only from an upright state, the image is first enlarged so that it will still cover the
        // cell after turning. Example: cell 300x400, displayed 300x600: 300 < 400 gives wf 1.33,
        // so it becomes 400x800 and then 800x400 after the turn.
        if (rotation % 180 == 0) {
            updateMatrixValues();

            if (Math.abs(srcWidth * matrixValues.scaleX) < dstHeight) {
                wf = ((float)1 * dstHeight) / Math.abs(srcWidth * matrixValues.scaleX);
            } else if(Math.abs(srcHeight * matrixValues.scaleY) < dstWidth){
                wf = ((float)1 * dstWidth) / Math.abs(srcHeight * matrixValues.scaleY);
            }

            updateCenterPoint();

            curMatrix.postScale(wf, wf, centerPoint.x, centerPoint.y);
        }

        updateMatrixValues();
        updateCenterPoint();

        // Turns about the image centre. The angle then wraps from 360 to 0, and centerImage moves
        // the result back to the cell origin before the limits are recomputed.
        curMatrix.postRotate(90, centerPoint.x, centerPoint.y);

        rotation += 90;

        if (rotation >= 360)
            rotation = 0;


        centerImage();
        clampMatrix(6);

        setImageMatrix(curMatrix);

        applyFitScale();
        lastMatrix.set(curMatrix);

    }

    public ArrayList getLines() {
        // Builds four zero-thickness rects for the cell's edges in parent coordinates, in the
        // order left, top, right, bottom. It requires FrameLayout.LayoutParams with an exact width
        // and height.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        int left = layoutParams.leftMargin;
        int top = layoutParams.topMargin;
        int right = layoutParams.width + left;
        int bottom = layoutParams.height + top;
        Rect left_line = new Rect(left, top, left, bottom);
        Rect top_line = new Rect(left, top, right, top);
        Rect right_line = new Rect(right, top, right, bottom);
        Rect bottom_line = new Rect(left, bottom, right, bottom);

        ArrayList<Rect> list = new ArrayList<Rect>();
        list.add(left_line);
        list.add(top_line);
        list.add(right_line);
        list.add(bottom_line);
        return list;
    }

    public boolean setCornerRadius(int cornerRadius) {
        // The radius is capped at half the smaller side. Example: a 200x100 view given 80 gets 50;
        // before layout both sides are 0, so the cap is 0.
        int min = getWidth() < getHeight() ? getWidth() : getHeight();
        cornerRadius = cornerRadius > min/2 ? min/2 : cornerRadius;
        boolean flag = true;
        // A request is refused, returning false, when the current radii already exceed half the
        // view size and the new radius is not smaller. Otherwise all three radii are stored and a
        // redraw is requested.
        if ((cornerRadiusX > getWidth()/2 || cornerRadiusY > getHeight()/2) && cornerRadius >= this.cornerRadius) {
            flag = false;
        } else {
            this.cornerRadius = cornerRadius;
            this.cornerRadiusX = cornerRadius;
            this.cornerRadiusY = cornerRadius;
            this.invalidate();
        }
        return flag;
    }

    protected void drawTopLeftCorner(Canvas canvas) {
        // Erases the area outside the quarter arc with bitmapPaint (DST_OUT), rounding the corner.
        Path path = new Path();
        path.moveTo(0,cornerRadiusY);
        path.lineTo(0,0);
        path.lineTo(cornerRadiusX, 0);
        RectF rectF = new RectF(
                0,
                0,
                0+cornerRadiusX*2,
                0+cornerRadiusY*2
        );
        path.arcTo(rectF, -90f, -90f);
        path.close();
        canvas.drawPath(path, bitmapPaint);
    }

    protected void drawBottomLeftCorner(Canvas canvas) {
        // Same wedge as the top-left corner, mirrored to the bottom-left: it starts above the
        // corner and sweeps the arc from 90 degrees back to the left edge.
        Path path = new Path();
        path.moveTo(0, getHeight()-cornerRadiusY);
        path.lineTo(0,getHeight());
        path.lineTo(cornerRadiusX, getHeight());

        RectF rectF = new RectF(
                0,
                getHeight()-cornerRadiusY*2,
                0+cornerRadiusX*2,
                getHeight()
        );
        path.arcTo(rectF, 90f, 90f);
        path.close();
        canvas.drawPath(path, bitmapPaint);
    }

    protected void drawBottomRightCorner(Canvas canvas) {
        // Same wedge mirrored to the bottom-right, with the arc swept from 0 to 90 degrees.
        Path path = new Path();
        path.moveTo(getWidth()-cornerRadiusX, getHeight());
        path.lineTo(getWidth(),getHeight());
        path.lineTo(getWidth(), getHeight()-cornerRadiusY);

        RectF rectF = new RectF(
                getWidth()-cornerRadiusX*2,
                getHeight()-cornerRadiusY*2,
                getWidth(),
                getHeight()
        );
        path.arcTo(rectF, 0f, 90f);
        path.close();
        canvas.drawPath(path, bitmapPaint);
    }

    protected void drawTopRightCorner(Canvas canvas) {
        // Same wedge mirrored to the top-right, with the arc swept from -90 to 0 degrees.
        Path path = new Path();
        path.moveTo(getWidth(), cornerRadiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth()-cornerRadiusX, 0);

        RectF rectF = new RectF(
                getWidth()-cornerRadiusX * 2,
                0,
                getWidth(),
                0+cornerRadiusY*2
        );
        path.arcTo(rectF, -90f, 90f);
        path.close();
        canvas.drawPath(path, bitmapPaint);
    }

    /**
     * Reads translation and scale from a Matrix. When a scale entry is exactly 0, as after a
     * quarter turn, the skew entry in the same row is used instead, so the sign and size of the
     * scale remain available.
     */
    class MatrixValues {

        private float[] values = new float[9];
        public float transX;
        public float transY;
        public float scaleX;
        public float scaleY;

        public MatrixValues(Matrix matrix) {
            matrix.getValues(values);
            transX = values[Matrix.MTRANS_X];
            transY = values[Matrix.MTRANS_Y];
            scaleX = values[Matrix.MSCALE_X];
            scaleY = values[Matrix.MSCALE_Y];

            if (scaleX == 0)
                scaleX = values[Matrix.MSKEW_X];

            if (scaleY == 0)
                scaleY = values[Matrix.MSKEW_Y];
        }

        @Override
        public String toString() {
            // Formats the values as "scaleX,scaleY / transX,transY" for logging.
            return String.format("%s,%s / %s,%s", scaleX, scaleY, transX, transY);
        }
    }

}
