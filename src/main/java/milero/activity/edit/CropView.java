/*
 * Shows a crop rectangle over an image area that the user can move and resize. The rectangle is a
 * child view for its body plus four corner handle views, and one touch listener drives all five.
 * Dragging the body moves the rectangle, and dragging a handle resizes it, optionally at a fixed
 * aspect ratio. Every change goes through applyCropRect, which clamps the rectangle into imageRect
 * and stores it in gridRect. During a drag the children are laid out directly; on release or
 * programmatic setup the position is committed as layout margins and the CropListener is told.
 * dispatchDraw shades the image outside gridRect and draws the border, a thirds grid and the
 * corner dots.
 */
package milero.activity.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.camera.anim.BitmapUtils;
import milero.activity.R;

/**
 * setImageBounds or setCropTypeBounds must fill imageRect before the user can drag, because every
 * clamp compares against it. A handle drag also reads cropType, so setCropTypeBounds or
 * resetCropType has to run before one.
 */
public class CropView extends RelativeLayout {
    private static final int HANDLE_ID_BOTTOM_LEFT = 1043155;
    private static final int HANDLE_ID_BOTTOM_RIGHT = 1043156;
    private static final int HANDLE_ID_TOP_LEFT = 1043153;
    private static final int HANDLE_ID_TOP_RIGHT = 1043154;
    /**
     * Order matters: each id's index here becomes the handle's tag, which is stored in
     * touchedHandle and picks the highlighted dot in dispatchDraw (0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right).
     */
    private static final int[] handleIds = {HANDLE_ID_TOP_LEFT, HANDLE_ID_TOP_RIGHT, HANDLE_ID_BOTTOM_LEFT, HANDLE_ID_BOTTOM_RIGHT};
    private View cropView;
    /**
     * Current size of the rectangle. Moves keep it fixed, handle drags refresh it from gridRect
     * afterwards, and margin commits use it as the body view's width and height.
     */
    private int cropWidth;
    private CropListener listener;
    /**
     * Area the displayed image covers; the rectangle is kept inside it and the shading fills it.
     */
    private Rect imageRect = null;
    /**
     * Live crop rectangle in this view's coordinates, written only by applyCropRect. getGridRect
     * and the listener receive this same object.
     */
    private Rect gridRect = null;
    private View[] handles = null;
    private boolean cropRectChangedByUser = false;
    private Bitmap[] gridDots = null;
    private Bitmap backgroundBitmap = null;
    private CropType cropType = null;
    private int cropHeight = 0;
    private int minWidth = 0;
    private int minHeight = 0;
    /**
     * -1 while no handle is held, otherwise the held handle's tag.
     */
    private int touchedHandle = -1;
    /**
     * NaN until setImageScaleRatio is called; getResultSizeText returns null while it is NaN.
     */
    private float imageScaleRatio = Float.NaN;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Grab offset recorded on ACTION_DOWN and subtracted from later positions, so the
        // rectangle does not jump to the finger. The four edge fields are scratch values for a
        // handle drag, built and clamped before being passed to resizeCropRect.
        int[] downPoint = {0, 0};
        int top, left, right, bottom;

        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View view, MotionEvent event) {
            int x = Math.round(event.getRawX());
            int y = Math.round(event.getRawY());
            if (view == CropView.this.cropView) {
                // Action codes are MotionEvent constants: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 4
                // OUTSIDE.
                switch (event.getAction()) {
                    case 0:
                        this.downPoint[0] = Math.round(event.getX());
                        this.downPoint[1] = y - view.getTop();
                        break;
                    // Ending the gesture recommits gridRect through margins, so a later layout
                    // pass keeps the position and the listener is notified.
                    case 1:
                    case 3:
                    case 4:
                        CropView.this.cropRectChangedByUser = true;
                        CropView.this.refreshCropRect(true);
                        break;
                    case 2:
                        CropView.this.cropRectChangedByUser = true;
                        // The new top-left is the finger position minus the grab offset.
                        // moveCropRect keeps the current size, and applyCropRect pushes the
                        // rectangle back inside imageRect.
                        CropView.this.moveCropRect(x - this.downPoint[0], y - this.downPoint[1]);
                        break;
                }
            } else {
                switch (event.getAction()) {
                    case 0:
                        CropView.this.touchedHandle = ((Integer) view.getTag()).intValue();
                        // Redraw so the held handle's dot switches to the touch bitmap.
                        CropView.this.invalidate();
                        this.downPoint[0] = Math.round(event.getX());
                        this.downPoint[1] = y - view.getTop();
                        break;
                    case 1:
                    case 3:
                    case 4:
                        // touchedHandle is cleared before invalidate so the normal dot is drawn
                        // again.
                        CropView.this.touchedHandle = -1;
                        CropView.this.cropRectChangedByUser = true;
                        CropView.this.refreshCropRect(true);
                        CropView.this.invalidate();
                        break;
                    case 2:
                        // Handles are 50px squares centred on the grid corners, hence the 25px offsets.
                        switch (view.getId()) {
                            case CropView.HANDLE_ID_TOP_LEFT /* 1043153 */:
                                this.left = (x - this.downPoint[0]) + 25;
                                this.top = (y - this.downPoint[1]) + 25;
                                // The opposite corner stays at the current gridRect edges; only
                                // the dragged corner's two edges move.
                                this.right = CropView.this.gridRect.right;
                                this.bottom = CropView.this.gridRect.bottom;
                                clampTopLeft();
                                // A drag that makes the rectangle narrower than minWidth leaves
                                // the left edge where it was. The height check does the same for
                                // the top, so each axis is rejected on its own.
                                if (this.right - this.left < CropView.this.minWidth) {
                                    this.left = CropView.this.gridRect.left;
                                }
                                if (this.bottom - this.top < CropView.this.minHeight) {
                                    this.top = CropView.this.gridRect.top;
                                    break;
                                }
                                break;
                            case CropView.HANDLE_ID_TOP_RIGHT /* 1043154 */:
                                this.top = (y - this.downPoint[1]) + 25;
                                // The handle's right edge minus 25 is also its centre, which
                                // becomes the grid's new right edge.
                                this.right = ((x + view.getWidth()) - this.downPoint[0]) - 25;
                                this.left = CropView.this.gridRect.left;
                                this.bottom = CropView.this.gridRect.bottom;
                                clampTopRight();
                                if (this.right - this.left < CropView.this.minWidth) {
                                    this.right = CropView.this.gridRect.right;
                                }
                                if (this.bottom - this.top < CropView.this.minHeight) {
                                    this.top = CropView.this.gridRect.top;
                                    break;
                                }
                                break;
                            case CropView.HANDLE_ID_BOTTOM_LEFT /* 1043155 */:
                                this.left = (x - this.downPoint[0]) + 25;
                                this.bottom = ((y + view.getHeight()) - this.downPoint[1]) - 25;
                                this.top = CropView.this.gridRect.top;
                                this.right = CropView.this.gridRect.right;
                                clampBottomLeft();
                                if (this.right - this.left < CropView.this.minWidth) {
                                    this.left = CropView.this.gridRect.left;
                                }
                                if (this.bottom - this.top < CropView.this.minHeight) {
                                    this.bottom = CropView.this.gridRect.bottom;
                                    break;
                                }
                                break;
                            case CropView.HANDLE_ID_BOTTOM_RIGHT /* 1043156 */:
                                this.right = ((x + view.getWidth()) - this.downPoint[0]) - 25;
                                this.bottom = ((y + view.getHeight()) - this.downPoint[1]) - 25;
                                this.left = CropView.this.gridRect.left;
                                this.top = CropView.this.gridRect.top;
                                clampBottomRight();
                                if (this.right - this.left < CropView.this.minWidth) {
                                    this.right = CropView.this.gridRect.right;
                                }
                                if (this.bottom - this.top < CropView.this.minHeight) {
                                    this.bottom = CropView.this.gridRect.bottom;
                                    break;
                                }
                                break;
                        }
                        CropView.this.cropRectChangedByUser = true;
                        CropView.this.resizeCropRect(this.left, this.top, this.right, this.bottom);
                        // The resulting size is stored so later moves and the margin commit on
                        // release use the resized dimensions.
                        CropView.this.cropWidth = CropView.this.gridRect.width();
                        CropView.this.cropHeight = CropView.this.gridRect.height();
                        break;
                }
            }
            return true;
        }

        // With a fixed ratio, the left edge is kept inside the image and the top is derived from
        // width / ratio. If that top leaves the image, the top is pinned and the left is
        // recomputed from height * ratio. Example with ratio 1, right=bottom=500, image left 0 and
        // top 100: left 200 gives top 200. Left 50 gives top 50 < 100, so top becomes 100 and left
        // becomes 500-400=100.
        private void clampTopLeft() {
            // A negative ratio marks a free crop type, so the dragged corner is left
            // unconstrained.
            if (CropView.this.cropType.aspectRatio < 0.0f) {
                return;
            }
            this.left = Math.max(this.left, CropView.this.imageRect.left);
            int top = this.bottom - Math.round((this.right - this.left) / CropView.this.cropType.aspectRatio);
            if (top < CropView.this.imageRect.top) {
                this.top = CropView.this.imageRect.top;
                this.left = this.right - Math.round((this.bottom - this.top) * CropView.this.cropType.aspectRatio);
            } else {
                this.top = top;
            }
        }

        // Mirror of clampTopLeft for the top-right corner: the right edge is capped at the image's
        // right side, and the fixed left edge anchors any recomputed width.
        private void clampTopRight() {
            if (CropView.this.cropType.aspectRatio < 0.0f) {
                return;
            }
            this.right = Math.min(this.right, CropView.this.imageRect.right);
            int top = this.bottom - Math.round((this.right - this.left) / CropView.this.cropType.aspectRatio);
            if (top < CropView.this.imageRect.top) {
                this.top = CropView.this.imageRect.top;
                this.right = this.left + Math.round((this.bottom - this.top) * CropView.this.cropType.aspectRatio);
            } else {
                this.top = top;
            }
        }

        // Mirror for bottom-left: the height is width / ratio added to the fixed top. If the
        // bottom would pass the image bottom, it is pinned there and the left edge is recomputed.
        private void clampBottomLeft() {
            if (CropView.this.cropType.aspectRatio < 0.0f) {
                return;
            }
            this.left = Math.max(this.left, CropView.this.imageRect.left);
            int bottom = this.top + Math.round((this.right - this.left) / CropView.this.cropType.aspectRatio);
            if (bottom > CropView.this.imageRect.bottom) {
                this.bottom = CropView.this.imageRect.bottom;
                this.left = this.right - Math.round((this.bottom - this.top) * CropView.this.cropType.aspectRatio);
            } else {
                this.bottom = bottom;
            }
        }

        // Mirror for bottom-right: it pins the bottom and pulls in the right edge when the derived
        // height overflows the image.
        private void clampBottomRight() {
            if (CropView.this.cropType.aspectRatio < 0.0f) {
                return;
            }
            this.right = Math.min(this.right, CropView.this.imageRect.right);
            int bottom = this.top + Math.round((this.right - this.left) / CropView.this.cropType.aspectRatio);
            if (bottom > CropView.this.imageRect.bottom) {
                this.bottom = CropView.this.imageRect.bottom;
                this.right = this.left + Math.round((this.bottom - this.top) * CropView.this.cropType.aspectRatio);
            } else {
                this.bottom = bottom;
            }
        }
    };

    public interface CropListener {
        /**
         * Receives the live gridRect and imageRect fields, and is called only from the margin path
         * of applyCropRect.
         */
        void onCropRectChanged(Rect rect, Rect rect2);
    }

    public CropView(Context context, CropListener cropListener) {
        super(context);
        this.listener = cropListener;
        initViews();
    }

    /**
     * Starts GONE with a 200x200 body and an 80x80 minimum. The views have not been laid out yet,
     * so gridRect begins as an empty rect at the origin until bounds are set.
     */
    private void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // This runs before cropView exists, which is why setVisibility checks cropView for null.
        setVisibility(8);
        this.cropWidth = 200;
        this.cropHeight = 200;
        this.minHeight = 80;
        this.minWidth = 80;
        this.cropView = new View(getContext());
        this.cropView.setId(1043152);
        RelativeLayout.LayoutParams cropRect = new RelativeLayout.LayoutParams(this.cropWidth, this.cropHeight);
        this.cropView.setLayoutParams(cropRect);
        addView(this.cropView);
        this.imageRect = new Rect();
        this.gridRect = new Rect();
        this.gridRect.left = this.cropView.getLeft();
        this.gridRect.right = this.cropView.getRight();
        this.gridRect.top = this.cropView.getTop();
        this.gridRect.bottom = this.cropView.getBottom();
        this.handles = new View[4];
        for (int i = 0; i < this.handles.length; i++) {
            this.handles[i] = new View(getContext());
            this.handles[i].setId(handleIds[i]);
            // The tag is the handle's index, read back into touchedHandle.
            this.handles[i].setTag(Integer.valueOf(i));
            this.handles[i].setLayoutParams(new RelativeLayout.LayoutParams(50, 50));
            addView(this.handles[i]);
            // Body and handles share one listener, which tells them apart by comparing the view
            // with cropView.
            this.handles[i].setOnTouchListener(this.touchListener);
        }
        this.cropView.setOnTouchListener(this.touchListener);
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the shading and lines land on top of them.
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-1440603614);
        // Four strips cover the image outside gridRect without overlapping: a full-width band
        // above it, then left, right and bottom pieces running from gridRect's top or bottom to
        // the image bottom.
        canvas.drawRect(new Rect(this.imageRect.left, this.imageRect.top, this.imageRect.right, this.gridRect.top), paint);
        canvas.drawRect(new Rect(this.imageRect.left, this.gridRect.top, this.gridRect.left, this.imageRect.bottom), paint);
        canvas.drawRect(new Rect(this.gridRect.right, this.gridRect.top, this.imageRect.right, this.imageRect.bottom), paint);
        canvas.drawRect(new Rect(this.gridRect.left, this.gridRect.bottom, this.gridRect.right, this.imageRect.bottom), paint);
        paint.setColor(-1184275);
        canvas.drawLine(this.gridRect.left, this.gridRect.top, this.gridRect.left, this.gridRect.bottom, paint);
        canvas.drawLine(this.gridRect.left, this.gridRect.top, this.gridRect.right, this.gridRect.top, paint);
        // The right and bottom border lines sit one pixel in so they stay inside gridRect.
        canvas.drawLine(this.gridRect.right - 1, this.gridRect.top, this.gridRect.right - 1, this.gridRect.bottom, paint);
        canvas.drawLine(this.gridRect.left, this.gridRect.bottom - 1, this.gridRect.right, this.gridRect.bottom - 1, paint);
        paint.setColor(-1145324613);
        // Thirds grid: for a grid 300 wide at left 100, x1=100, x2=200 and x3=300.
        float x1 = this.gridRect.width() / 3.0f;
        float x2 = this.gridRect.left + x1;
        float x3 = x1 + x2;
        float y1 = this.gridRect.height() / 3.0f;
        float y2 = this.gridRect.top + y1;
        float y3 = y1 + y2;
        canvas.drawLine(x2, this.gridRect.top, x2, this.gridRect.bottom, paint);
        canvas.drawLine(x3, this.gridRect.top, x3, this.gridRect.bottom, paint);
        canvas.drawLine(this.gridRect.left, y2, this.gridRect.right, y2, paint);
        canvas.drawLine(this.gridRect.left, y3, this.gridRect.right, y3, paint);
        paint.setColor(-1);
        // Dots exist only after the view has first been made VISIBLE. Each dot is centred on a
        // corner by subtracting half its size.
        if (this.gridDots != null) {
            int w = this.gridDots[0].getWidth() / 2;
            int h = this.gridDots[0].getHeight() / 2;
            canvas.drawBitmap(gridDotFor(this.touchedHandle == 0), this.gridRect.left - w, this.gridRect.top - h, paint);
            canvas.drawBitmap(gridDotFor(this.touchedHandle == 1), this.gridRect.right - w, this.gridRect.top - h, paint);
            canvas.drawBitmap(gridDotFor(this.touchedHandle == 2), this.gridRect.left - w, this.gridRect.bottom - h, paint);
            canvas.drawBitmap(gridDotFor(this.touchedHandle == 3), this.gridRect.right - w, this.gridRect.bottom - h, paint);
        }
    }

    @Override // android.view.View
    public void setVisibility(int visibility) {
        // 0 is VISIBLE, which decodes the dot bitmaps on demand. Any other state drops and
        // recycles the background bitmap.
        if (visibility == 0) {
            loadGridDots();
        } else if (this.cropView != null) {
            this.cropView.setBackgroundDrawable(null);
            if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
                this.backgroundBitmap.recycle();
                this.backgroundBitmap = null;
            }
        }
        super.setVisibility(visibility);
    }

    public Rect getGridRect() {
        return this.gridRect;
    }

    public boolean isCropRectChangedByUser() {
        return this.cropRectChangedByUser;
    }

    public void setCropRectChangedByUser(boolean changed) {
        this.cropRectChangedByUser = changed;
    }

    /**
     * srcRect is relative to the image, so it is offset by imageLeft and imageTop. For example, an
     * image at (40,100) with srcRect (10,20)-(310,220) gives a 300x200 rectangle at (50,120). A
     * null srcRect changes nothing. The move commits through margins only while the view is not
     * VISIBLE.
     */
    public void setImageBounds(int imageLeft, int imageTop, int imageRight, int imageBottom, Rect srcRect) {
        if (srcRect != null) {
            this.imageRect.left = imageLeft;
            this.imageRect.top = imageTop;
            this.imageRect.right = imageRight;
            this.imageRect.bottom = imageBottom;
            this.cropWidth = srcRect.width();
            this.cropHeight = srcRect.height();
            moveCropRect(srcRect.left + imageLeft, srcRect.top + imageTop);
        }
    }

    /**
     * Fits the largest rectangle of the chosen ratio into the image, centres it and commits it
     * through margins. For a 1000x600 image and type 2 (4:3), the width derived from the height is
     * round(600*1.333)=800, which fits. That gives 800x600 at left+100, top+0, with a minimum of
     * 80x60. Type 0 keeps the whole image and an 80x80 minimum.
     */
    public void setCropTypeBounds(int imageLeft, int imageTop, int imageRight, int imageBottom, byte cropType) {
        this.imageRect.left = imageLeft;
        this.imageRect.top = imageTop;
        this.imageRect.right = imageRight;
        this.imageRect.bottom = imageBottom;
        int maxWidth = imageRight - imageLeft;
        int maxHeight = imageBottom - imageTop;
        this.cropType = CropType.fromType(cropType);
        this.cropWidth = this.imageRect.width();
        this.cropHeight = this.imageRect.height();
        this.minHeight = 80;
        this.minWidth = 80;
        if (cropType != 0) {
            // This local holds the width derived from the full height. If it exceeds the image
            // width, the width is pinned instead and the height is derived from it.
            int cropHeight = Math.round(this.cropHeight * this.cropType.aspectRatio);
            int cropHeight2 = this.cropHeight;
            if (cropHeight > this.cropWidth) {
                cropHeight = this.cropWidth;
                cropHeight2 = Math.round(this.cropWidth / this.cropType.aspectRatio);
            }
            this.cropHeight = cropHeight2;
            this.cropWidth = cropHeight;
            // The same fit is applied to the 80x80 minimum, so the minimum keeps the ratio and
            // stays at most 80 on each side.
            int minWidth = Math.round(this.minHeight * this.cropType.aspectRatio);
            int minHeight = this.minHeight;
            if (minWidth > this.minWidth) {
                minWidth = this.minWidth;
                minHeight = Math.round(this.minWidth / this.cropType.aspectRatio);
            }
            this.minHeight = Math.min(minHeight, this.minHeight);
            this.minWidth = Math.min(minWidth, this.minWidth);
        }
        int ml = imageLeft + ((maxWidth - this.cropWidth) / 2);
        int mt = imageTop + ((maxHeight - this.cropHeight) / 2);
        applyCropRect(ml, mt, this.cropWidth + ml, this.cropHeight + mt, false, true);
    }

    public void resetCropType() {
        // Switches to a free ratio without moving the rectangle.
        this.cropType = CropType.fromType((byte) 0);
        this.minHeight = 80;
        this.minWidth = 80;
    }

    public CropType getCurrentCropType() {
        return this.cropType;
    }

    public void clearCropType() {
        // With no crop type, getResultSizeText returns null.
        this.cropType = null;
    }

    public void setCropViewBackgroundBitmap(Bitmap bitmap) {
        // Recycles the previous bitmap before taking the new one, then fades the body in over 300
        // ms. The bitmap is dropped again once the user drags or the view is hidden.
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            this.backgroundBitmap.recycle();
        }
        this.backgroundBitmap = bitmap;
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300L);
        this.cropView.clearAnimation();
        this.cropView.setAnimation(fadeIn);
        this.cropView.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    public void setImageScaleRatio(float ratio) {
        this.imageScaleRatio = ratio;
    }

    private void moveCropRect(int l, int t) {
        // Keeps the current cropWidth x cropHeight and places its top-left at (l, t).
        applyCropRect(l, t, this.cropWidth + l, this.cropHeight + t, false, false);
    }

    private void resizeCropRect(int l, int t, int r, int b) {
        // Resize path: when an edge is clamped, its partner edge falls back to its current
        // gridRect value instead of keeping the size.
        applyCropRect(l, t, r, b, true, false);
    }

    private void refreshCropRect(boolean useMargin) {
        // Reapplies gridRect unchanged. With useMargin true, this commits the rectangle as layout
        // params and notifies the listener.
        applyCropRect(this.gridRect.left, this.gridRect.top, this.gridRect.right, this.gridRect.bottom, false, useMargin);
    }

    /**
     * Clamps the edges into imageRect in the order left, top, right, bottom. A move keeps the size
     * by shifting: with an image spanning 0..1000 and cropWidth 300, l=-40 becomes 0..300 and
     * r=1030 becomes 700..1000. A resize instead reverts the partner edge to gridRect. The result
     * is stored in gridRect, and the children are then either laid out directly or given new
     * margins.
     */
    private void applyCropRect(int l, int t, int r, int b, boolean resize, boolean byMargin) {
        if (l < this.imageRect.left) {
            l = this.imageRect.left;
            if (resize) {
                r = this.gridRect.right;
            } else {
                r = this.cropWidth + l;
            }
        }
        if (t < this.imageRect.top) {
            t = this.imageRect.top;
            if (resize) {
                b = this.gridRect.bottom;
            } else {
                b = this.cropHeight + t;
            }
        }
        if (r > this.imageRect.right) {
            r = this.imageRect.right;
            l = resize ? this.gridRect.left : r - this.cropWidth;
        }
        if (b > this.imageRect.bottom) {
            b = this.imageRect.bottom;
            t = resize ? this.gridRect.top : b - this.cropHeight;
        }
        // While dragging a visible view, children are moved directly; otherwise their margins are updated.
        boolean needLayout = byMargin || getVisibility() != 0;
        // Direct layouts happen only while a visible view is being dragged, so the preview
        // background is discarded and recycled at that point.
        if (!needLayout && this.cropView.getBackground() != null) {
            this.cropView.setBackgroundDrawable(null);
            if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
                this.backgroundBitmap.recycle();
                this.backgroundBitmap = null;
            }
        }
        this.gridRect.left = l;
        this.gridRect.top = t;
        this.gridRect.right = r;
        this.gridRect.bottom = b;
        if (needLayout) {
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this.cropView.getLayoutParams();
            lp1.setMargins(l, t, lp1.rightMargin, lp1.bottomMargin);
            // Width and height come from cropWidth and cropHeight, not r-l, so those fields must
            // already match the rectangle when it is committed.
            lp1.width = this.cropWidth;
            lp1.height = this.cropHeight;
            this.cropView.setLayoutParams(lp1);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this.handles[0].getLayoutParams();
            // Each handle is a 50x50 square whose margins put its centre on a grid corner.
            lp2.setMargins(l - 25, t - 25, 0, 0);
            lp2.width = 50;
            lp2.height = 50;
            this.handles[0].setLayoutParams(lp2);
            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) this.handles[1].getLayoutParams();
            lp3.setMargins(r - 25, t - 25, 0, 0);
            lp3.width = 50;
            lp3.height = 50;
            this.handles[1].setLayoutParams(lp3);
            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) this.handles[2].getLayoutParams();
            lp4.setMargins(l - 25, b - 25, 0, 0);
            lp4.width = 50;
            lp4.height = 50;
            this.handles[2].setLayoutParams(lp4);
            RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) this.handles[3].getLayoutParams();
            lp5.setMargins(r - 25, b - 25, 0, 0);
            lp5.width = 50;
            lp5.height = 50;
            this.handles[3].setLayoutParams(lp5);
            if (this.listener != null) {
                this.listener.onCropRectChanged(this.gridRect, this.imageRect);
            }
        } else {
            // layout() moves the children at once without a layout pass; refreshCropRect(true) on
            // release turns this position into margins.
            this.cropView.layout(l, t, r, b);
            this.handles[0].layout(l - 25, t - 25, l + 25, t + 25);
            this.handles[1].layout(r - 25, t - 25, r + 25, t + 25);
            this.handles[2].layout(l - 25, b - 25, l + 25, b + 25);
            this.handles[3].layout(r - 25, b - 25, r + 25, b + 25);
        }
    }

    private void loadGridDots() {
        // Decoded once: index 0 is the normal dot and index 1 the touched dot, matching
        // gridDotFor.
        if (this.gridDots == null) {
            this.gridDots = new Bitmap[2];
            this.gridDots[0] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_crop_grid_dot_normal);
            this.gridDots[1] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_crop_grid_dot_touch);
        }
    }

    private Bitmap gridDotFor(boolean touched) {
        return this.gridDots[touched ? (char) 1 : (char) 0];
    }

    String getResultSizeText() {
        BitmapUtils.Size2 size;
        // Converts the grid size from screen pixels back to image pixels by dividing by
        // imageScaleRatio. For example, a 400x300 grid at ratio 0.5 passes 800x600 to
        // FilterUtils.fitCropSize with the type's aspect values, and the result is formatted as
        // width*height. Returns null without a ratio, without a crop type, or when fitCropSize
        // returns null.
        if (!Float.isNaN(this.imageScaleRatio) && this.cropType != null && (size = FilterUtils.fitCropSize((int) (this.gridRect.width() / this.imageScaleRatio), (int) (this.gridRect.height() / this.imageScaleRatio), this.cropType.aspectX, this.cropType.aspectY, 0)) != null) {
            return size.width + "*" + size.height;
        }
        return null;
    }

    public static class CropType {
        int aspectX;
        int aspectY;
        float aspectRatio;

        /**
         * Maps 1 to 1:1, 2 to 4:3, 3 to 3:2, 4 to 16:9, and any other value to a free type.
         */
        private static CropType fromType(byte cropType) {
            switch (cropType) {
                case 1:
                    return new CropType(1, 1);
                case 2:
                    return new CropType(4, 3);
                case 3:
                    return new CropType(3, 2);
                case 4:
                    return new CropType(16, 9);
                default:
                    return new CropType(-1, -1);
            }
        }

        private CropType(int x, int y) {
            this.aspectX = x;
            this.aspectY = y;
            // aspectRatio is width over height. -1 marks a free ratio, which is what the clamp
            // methods test for.
            if (x >= 0 && y >= 0) {
                this.aspectRatio = (float) x / y;
            } else {
                this.aspectRatio = -1.0f;
            }
        }
    }
}
