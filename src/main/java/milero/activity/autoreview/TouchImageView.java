/*
 * Shows a bitmap the user can drag, pinch-zoom, fling and double-tap to refit, with one Matrix as
 * the transform applied through setImageMatrix. onTouch updates touchMode and that matrix, then
 * passes each event to a GestureDetector, where double-tap refits with an animation and fling
 * stores damped velocities. On finger up, handleTouchUp either snaps the image back inside
 * displayRect with a translate animation or posts message 0, whose handleMessage loop calls
 * stepFling every 30 ms while flinging is set. displayRect is the bounds rectangle shared by
 * fitting, zooming, snapping and flinging. When blur is enabled, setImageBitmap first composites
 * the image onto a copy of a blur source. release() nulls the matrix, handler, detector and
 * points, so it ends the view's use.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.camera.util.WeakCallbackHandler;
import com.camera.anim.BitmapUtils;
import com.touch.LegacyTouchCompat;

/**
 * Handler.Callback receives the fling-loop messages, and the view registers itself as its own
 * OnTouchListener in the constructor.
 */
public class TouchImageView extends ImageView implements Handler.Callback,
        View.OnTouchListener {
    /**
     * Length in milliseconds of the zoom, scale and translate animations.
     */
    private long animationDuration = 200;
    /**
     * Bitmap currently shown, which is the blur composite when blur applies. It is handed to
     * recycleBitmap when a different bitmap replaces it.
     */
    private Bitmap bitmap;
    /**
     * Last bitmap given to setImageBitmap before any blur, kept so setBlurSource can rebuild the
     * composite from the original rather than from a previous composite.
     */
    private Bitmap sourceBitmap;
    /**
     * Background that applyBlur copies for each composite. It is recycled when replaced, when blur
     * is toggled, and in release().
     */
    private Bitmap blurSource;
    private Matrix matrix = new Matrix();
    private RectF displayRect = new RectF();
    /**
     * Pixel size of the displayed bitmap; multiplied by the matrix scale, it gives the on-screen
     * extent used by every bounds check.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Fit scale chosen by fitImage; at most 1, so fitting only shrinks.
     */
    private float scale = 1;
    /**
     * Sets how large the image is drawn on the blur background: percent = 40 + level * 0.6.
     */
    private int blurLevel;
    /**
     * Integer.MIN_VALUE means no fallback is set, and then the real size is returned even when it
     * is zero.
     */
    private int fallbackWidth = Integer.MIN_VALUE;
    private int fallbackHeight = Integer.MIN_VALUE;
    private boolean blurEnabled = false;
    private boolean animationEnabled = false;
    /**
     * One-shot flag set by setThumb and cleared at the end of setImageBitmap.
     */
    private boolean thumbMode = false;
    /**
     * Message 0 sent through this handler drives the fling loop in handleMessage.
     */
    private Handler handler = new WeakCallbackHandler(this);
    private GestureDetector gestureDetector;
    {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouch return true for ACTION_DOWN, so the view keeps
                // receiving the rest of the gesture that double-tap and fling need.
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Resets touchMode so a trailing move does not drag, snapshots the zoomed matrix,
                // refits, then animates from the old scale to the fitted one.
                touchMode = 0;
                ImageMatrix before = new ImageMatrix(matrix);
                fitImage();
                ImageMatrix after = new ImageMatrix(matrix);
                animateZoomFrom(before, after);
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                // Only a component above 500 px/s starts the fling loop, but the velocities are
                // stored either way.
                if (Math.abs(velocityX) > 500 || Math.abs(velocityY) > 500) {
                    flinging = true;
                }
                // Damps each component to its magnitude to the power 0.6 and restores the sign;
                // 2000 px/s becomes about 95.6.
                TouchImageView.this.velocityX = (float) Math.pow(Math
                        .abs(velocityX), 0.6f);
                if (velocityX < 0) {
                    TouchImageView.this.velocityX = -TouchImageView.this.velocityX;
                }
                TouchImageView.this.velocityY = (float) Math.pow(Math
                        .abs(velocityY), 0.6f);
                if (velocityY < 0) {
                    TouchImageView.this.velocityY = -TouchImageView.this.velocityY;
                }
                // Scales velocity by sqrt(view area / 480000): an 800x600 view gives factor 1, a
                // 1600x1200 view gives 2.
                float pixels = 1f * getViewWidth() * getViewHeight();
                float velocity = pixels / 480000f;
                velocity = (float) Math.sqrt(velocity);
                TouchImageView.this.velocityX = TouchImageView.this.velocityX
                        * velocity;
                TouchImageView.this.velocityY = TouchImageView.this.velocityY
                        * velocity;
                return true;
            }
        });
    }
    /**
     * Current touch mode: 0 none, 1 drag, 2 zoom
     */
    private int touchMode = 0;
    /**
     * Previous distance between two touch points
     */
    private float lastDistance = 1f;
    /**
     * Last motion x and y
     */
    private PointF lastPoint = new PointF();
    /**
     * Motion mid point between two points
     */
    private PointF midPoint = new PointF();
    /**
     * Damped per-step pixel offsets set by onFling and decayed by stepFling.
     */
    private float velocityX;
    private float velocityY;
    /**
     * Gate for the fling loop; ACTION_DOWN and the end of stepFling clear it.
     */
    private boolean flinging;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Release resources used and clean up any remaining events created by the
     * view.
     */
    public void release() {
        // Goes through the overridden setImageBitmap, so the view stops drawing the bitmap before
        // it is recycled.
        setImageBitmap((Bitmap) null);
        BitmapUtils.recycleBitmap(bitmap);
        bitmap = null;
        BitmapUtils.recycleBitmap(blurSource);
        blurSource = null;
        setOnTouchListener(null);
        // Drops any queued fling step before the handler is nulled.
        handler.removeMessages(0);
        handler = null;
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector = null;
        matrix = null;
        displayRect = null;
        lastPoint = null;
        midPoint = null;
        clearAnimation();
    }

    public void setThumb(Bitmap bm) {
        // Makes the next setImageBitmap use FIT_CENTER without fitting the matrix.
        thumbMode = true;
        setImageBitmap(bm);
    }

    public void setBlurSource(Bitmap bm, int level) {
        // Recycles the old source unless the same bitmap is passed again, then re-renders the
        // last image passed in with the new source.
        if (blurSource != null && blurSource != bm) {
            blurSource.recycle();
        }
        blurSource = bm;
        blurLevel = level;
        // Rebuilds the composite from the pre-blur original with the new source and level.
        setImageBitmap(sourceBitmap);
    }

    /**
     * 设置动画
     *
     * @param isAnimation
     *            true
     */
    public void setmIsAnimation(boolean isAnimation) {
        // Read only by applyBlur; when true, the composite is the plain blur copy with no image
        // drawn on it.
        animationEnabled = isAnimation;
    }

    /**
     * 设置模糊图片可用
     *
     * @param isBlur
     *            true
     */
    public void setmIsBlur(boolean isBlur) {
        blurEnabled = isBlur;
        // Without a blur source, applyBlur returns its input unchanged until setBlurSource
        // supplies another.
        if (blurSource != null) {
            blurSource.recycle();
            blurSource = null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Recorded before blurring so sourceBitmap always holds the caller's original.
        sourceBitmap = bm;
        // A null or recycled bitmap skips sizing, so imageWidth and imageHeight keep their
        // previous values, yet it is still passed to super.
        if (bm != null && !bm.isRecycled()) {
            if (blurEnabled) {
                // The composite replaces bm, so the sizes taken below are those of the blur source
                // copy.
                bm = applyBlur(bm);
            }
            if (!thumbMode) {
                setScaleType(ScaleType.MATRIX);
                imageWidth = bm.getWidth();
                imageHeight = bm.getHeight();
                // Refits immediately so the new bitmap starts centered and shrunk to fit.
                fitImage();
            } else {
                setScaleType(ScaleType.FIT_CENTER);
                imageWidth = bm.getWidth();
                imageHeight = bm.getHeight();
            }
        }
        super.setImageBitmap(bm);
        // Passing the same bitmap again must not release the one being shown.
        if (bitmap != bm) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        bitmap = bm;
        thumbMode = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public Bitmap applyBlur(Bitmap bm) {
        // Without a live blur source, the image is returned as is.
        if (bm != null && blurSource != null && !blurSource.isRecycled()) {
            Bitmap blurImage = null;
            try {
                // A mutable ARGB_8888 copy is needed to draw on it; if memory runs out, the plain
                // image is shown instead.
                blurImage = blurSource.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError err) {
                return bm;
            }
            if (blurImage != null && !blurImage.isRecycled()) {
                Canvas canvas = new Canvas(blurImage);
                if (!animationEnabled) {
                    int canvasWidth = blurImage.getWidth();
                    int canvasHeight = blurImage.getHeight();
                    int bmWidth = bm.getWidth();
                    int bmHeight = bm.getHeight();
                    // Level 0 gives 40 percent, level 50 gives 70, level 100 gives 100.
                    int percent = (int) (40 + blurLevel * 0.6);
                    int dWidth;
                    int dHeight;
                    // The longer side of bm becomes percent of the canvas width and the other side
                    // keeps the aspect ratio. With canvas width 1000, bm 800x600 and 70 percent:
                    // dWidth 700, dHeight 1000*600/800*70/100 = 525, in integer arithmetic.
                    if (bmWidth > bmHeight) {
                        dWidth = canvasWidth * percent / 100;
                        dHeight = canvasWidth * bmHeight / bm.getWidth() * percent
                                / 100;
                    } else {
                        dHeight = canvasWidth * percent / 100;
                        dWidth = canvasWidth * bmWidth / bm.getHeight() * percent
                                / 100;
                    }
                    if (bm != null) {
                        // Centers the inset; the local matrix scales bm to dWidth x dHeight, then
                        // moves it to that offset.
                        int left = (canvasWidth - dWidth) / 2;
                        int top = (canvasHeight - dHeight) / 2;
                        Matrix matrix = new Matrix();
                        matrix.postScale(1f * dWidth / bm.getWidth(), 1f * dHeight
                                / bm.getHeight());
                        matrix.postTranslate(left, top);
                        canvas.drawBitmap(bm, matrix, null);
                    }
                }
            }
            // The composite has the blur source's size, not the image's.
            return blurImage;
        }
        return bm;
    }

    /**
     * Width of the view, or fallbackWidth when the view has no size yet.
     */
    private int getViewWidth() {
        int width = super.getWidth();
        // Falls back only when the view reports no size and a fallback has been set.
        return width <= 0 && fallbackWidth != Integer.MIN_VALUE ? fallbackWidth
                : width;
    }

    /**
     * Height of the view, or fallbackHeight when the view has no size yet.
     */
    private int getViewHeight() {
        int height = super.getHeight();
        return height <= 0 && fallbackHeight != Integer.MIN_VALUE ? fallbackHeight
                : height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits for the new view size, since fits made before layout used a zero size.
        fitImage();
    }

    private void fitImage() {
        // Discards any zoom or pan before computing the fit.
        matrix.reset();

        // get scale
        float horizontalScale = 1f;
        // Each axis scale stays 1 unless the image exceeds the view, and the smaller one wins.
        // Image 2000x1000 in a 1000x800 view: 0.5 and 0.8 give 0.5, a 1000x500 image at left 0,
        // top 150.
        if (imageWidth > getViewWidth()) {
            horizontalScale = 1f * getViewWidth() / imageWidth;
        }
        float verticalScale = 1f;
        if (imageHeight > getViewHeight()) {
            verticalScale = 1f * getViewHeight() / imageHeight;
        }
        if (horizontalScale < verticalScale) {
            scale = horizontalScale;
        } else {
            scale = verticalScale;
        }

        // set at the horizontal center
        float left = (getViewWidth() - imageWidth * scale) / 2f;
        float top = (getViewHeight() - imageHeight * scale) / 2f;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        setImageMatrix(matrix);
        // displayRect becomes the fitted image rectangle, later used as the bounds for snap-back
        // and fling.
        displayRect.set(left, top, left + imageWidth * scale, top + imageHeight
                * scale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();

        // Masking strips the pointer index so multi-touch actions match their cases.
        switch (eventAction & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Clearing flinging stops the loop, because handleMessage reposts only while it is
            // set.
            flinging = false;
            touchMode = 1;
            lastPoint.set(event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_UP:
            handleTouchUp(event);
            break;

        case MotionEvent.ACTION_POINTER_UP: {
            final ImageMatrix before = new ImageMatrix(matrix);
            // After a pinch ends below natural size, the image refits with a scale animation.
            // touchMode 0 keeps the remaining finger from dragging from a stale lastPoint.
            if (before.scaleX < 1) {
                fitImage();
                final ImageMatrix after = new ImageMatrix(matrix);
                animateScaleCenter(before, after);
            }
            touchMode = 0;
            break;
        }

        case MotionEvent.ACTION_POINTER_DOWN:
            // Midpoint and spacing become the baseline for the pinch that follows.
            computeMidPoint(midPoint, event);
            lastDistance = LegacyTouchCompat.getSpacing(event);
            touchMode = 2;
            break;

        case MotionEvent.ACTION_MOVE:
            if (touchMode == 1) {
                dragImage(event);
            } else if (touchMode == 2) {
                zoomImage(event);
            }
            break;

        case MotionEvent.ACTION_OUTSIDE:
            break;

        default:
            break;
        }

        // Applied after every event so each drag or zoom step shows at once.
        setImageMatrix(matrix);
        // The detector sees the same stream, so it can report double-tap and fling.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * get mid point
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        // Needs at least two pointers; it is called only on ACTION_POINTER_DOWN.
        float x = LegacyTouchCompat.getX(event, 0)
                + LegacyTouchCompat.getX(event, 1);
        float y = LegacyTouchCompat.getY(event, 0)
                + LegacyTouchCompat.getY(event, 1);
        point.set(x / 2f, y / 2f);
    }

    /**
     * drag image
     */
    private void dragImage(MotionEvent event) {
        // Moves by the offset since the last event, then updates lastPoint so each move applies
        // only its own delta.
        float dx = event.getX() - lastPoint.x;
        float dy = event.getY() - lastPoint.y;
        matrix.postTranslate(dx, dy);
        lastPoint.set(event.getX(), event.getY());
    }

    /**
     * zoom image
     */
    private void zoomImage(MotionEvent event) {
        ImageMatrix before = new ImageMatrix(matrix);

        // get scale
        float distance = LegacyTouchCompat.getSpacing(event);
        // Ratio to the last applied spacing; a spacing going from 200 to 220 gives 1.1.
        float scale = distance / lastDistance;
        // Past 6x while spreading or below 0.3x while pinching, the step is ignored and
        // lastDistance is kept.
        if (before.scaleX > 6 && scale > 1 || before.scaleX < .3f
                && scale < 1) {
            // do nothing
        } else {
            // The ratio is clamped so the result lands on the limit: scale 5 with ratio 1.5 gives
            // ratio 1.2, and scale 0.4 with ratio 0.5 gives 0.75.
            if (before.scaleX * scale > 6) {
                scale = 6f / before.scaleX;
            } else if (scale < 1 && before.scaleX * scale < .3f) {
                scale = .3f / before.scaleX;
                // This clamp never enlarges the image during an inward pinch.
                if (scale > 1) {
                    scale = 1;
                }
            }
            lastDistance = distance;

            // Scales about the midpoint recorded at ACTION_POINTER_DOWN, which is not updated
            // during the pinch.
            matrix.postScale(scale, scale, midPoint.x, midPoint.y);

            // set center
            float left = getViewWidth() - imageWidth * before.scaleX * scale;
            float top = getViewHeight() - imageHeight * before.scaleY * scale;
            float right = imageWidth * before.scaleX * scale;
            float bottom = scale * (before.scaleY * imageHeight);
            if (left > 0) {
                left = left / 2f;
                right = right + left;
            }
            if (top > 0) {
                top = top / 2f;
                bottom = bottom + top;
            }
            displayRect.set(left, top, right, bottom);
        }
    }

    /**
     * Touch up event
     */
    private void handleTouchUp(MotionEvent event) {
        // Ending a pinch leaves the position as is; only drags snap back or fling.
        if (touchMode != 2) {
            ImageMatrix before = new ImageMatrix(matrix);
            if (before.isOutOfBounds(imageWidth, imageHeight, displayRect)) {
                keepInBounds();
                animateToBounds(before);
            } else {
                // Starts the fling loop, which advances only if onFling has set flinging.
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Steps about every 30 ms until stepFling or ACTION_DOWN clears the flag.
        if (flinging) {
            stepFling();
            handler.sendEmptyMessageDelayed(0, 30);
        }
        return true;
    }

    /**
     * Translates the matrix so that the image lies within displayRect.
     */
    private void keepInBounds() {
        // Each edge uses the pre-move snapshot, so the corrections are computed from one position.
        // transX -700 with left -500 moves the image 200 right.
        ImageMatrix before = new ImageMatrix(matrix);
        if (before.transX < displayRect.left) {
            matrix.postTranslate(displayRect.left - before.transX, 0);
        }
        if (before.transX + before.scaleX * imageWidth > displayRect.right) {
            matrix.postTranslate(displayRect.right - before.scaleX
                    * imageWidth - before.transX, 0);
        }
        if (before.transY < displayRect.top) {
            matrix.postTranslate(0, displayRect.top - before.transY);
        }
        if (before.transY + before.scaleY * imageHeight > displayRect.bottom) {
            matrix.postTranslate(0, displayRect.bottom - before.scaleY
                    * imageHeight - before.transY);
        }
        setImageMatrix(matrix);
        if (before.scaleX * imageWidth < getViewWidth()) {

        }
    }

    /**
     * animate fit screen
     */
    private void animateZoomFrom(ImageMatrix before, ImageMatrix after) {

        float end = 1f;
        // The matrix already holds the fitted state; the animation starts at the old/new scale
        // ratio and ends at 1. The pivot is the view center as a fraction of the old image's
        // on-screen size measured from its origin.
        float left = getViewWidth() / 2 - before.transX;
        float top = getViewHeight() / 2 - before.transY;
        float px = left / (before.scaleX * imageWidth);
        float py = top / (before.scaleY * imageHeight);
        ScaleAnimation animation = new ScaleAnimation((1f * before.scaleX)
                / after.scaleX, end, (1f * before.scaleY) / after.scaleY, end,
                Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF, py);
        animation.setDuration(animationDuration);
        clearAnimation();
        startAnimation(animation);
    }

    /**
     * animate image back to fit within the bounds of the view.
     */
    private void animateToBounds(ImageMatrix before) {
        // Overshoot per axis, checking only one edge each. transX -700 against left -500 gives
        // -200, which is -0.2 of a 1000 px view, so the view starts offset there and slides to 0
        // over the snapped matrix.
        float x = 0f;
        float y = 0f;

        if (before.transX < displayRect.left) {
            x = before.transX - displayRect.left;

        } else if (before.transX + imageWidth * before.scaleX > displayRect.right) {
            x = before.transX + imageWidth * before.scaleX
                    - displayRect.right;
        }

        if (before.transY < displayRect.top) {
            y = before.transY - displayRect.top;

        } else if (before.transY + imageHeight * before.scaleY > displayRect.bottom) {
            y = before.transY + imageHeight * before.scaleY
                    - displayRect.bottom;
        }

        float px = (1f * x) / getWidth();
        float py = 1f * y / getHeight();

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, py,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(animationDuration);
        clearAnimation();
        startAnimation(animation);
    }

    /**
     * animate released image to minimum scale that will allow it to fit within
     * the viewport.
     *
     * @param before
     *            Image matrix before scale has occurred
     */
    private void animateScaleCenter(ImageMatrix before, ImageMatrix after) {
        // Like the double-tap animation but pivoted on the view center; going from 0.5x to a fit
        // of 1x starts at 0.5 and grows to 1.
        ScaleAnimation animation = new ScaleAnimation((1f * before.scaleX)
                / after.scaleX, 1f, (1f * before.scaleY) / after.scaleY, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f);
        animation.setDuration(animationDuration);
        clearAnimation();
        startAnimation(animation);
    }

    /**
     * Snapshot of a Matrix's translation and scale taken from its nine values.
     */
    class ImageMatrix {
        public float transX;
        public float transY;
        public float scaleX;
        public float scaleY;
        private float[] values = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                0f, 0f };

        public ImageMatrix(Matrix matrix) {
            // Indices 0, 4, 2 and 5 are scale X, scale Y, translate X and translate Y in Android's
            // Matrix layout.
            matrix.getValues(values);
            transX = values[2];
            transY = values[5];
            scaleX = values[0];
            scaleY = values[4];
            // When a scale entry is zero, as under a 90-degree rotation, the skew entry in the
            // same row is used as the scale.
            if (scaleX == 0) {
                scaleX = values[1];
            }
            if (scaleY == 0) {
                scaleY = values[3];
            }
        }

        /**
         * True when the image's origin is before the rect's left or top, or its far edge is past
         * the right or bottom.
         */
        public boolean isOutOfBounds(int width, int height, RectF displayRect) {
            boolean result = false;
            if (transX < displayRect.left || transY < displayRect.top) {
                result = true;
            } else if (transX + scaleX * width > displayRect.right
                    || transY + scaleY * height > displayRect.bottom) {
                result = true;
            }
            return result;
        }

        @Override
        public String toString() {
            return scaleX + "," + scaleY + " / " + transX + "," + transY;
        }
    }

    private void stepFling() {
        // Uses displayRect's edges as the image rectangle for each correction step.
        if (displayRect != null) {
            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();
            RectF image = displayRect;
            float difX = 0;
            float difY = 0;

            // An axis larger than the view is corrected only when one edge shows a gap and the
            // other overhangs, using the smaller move. left 50, right 1550 in a 1000 view gives
            // max(-50, -550) = -50. A smaller axis is moved to center.
            if (image.width() > viewWidth && image.height() > viewHeight) {
                // Horizontal Scroll
                if (image.left > 0 && image.right > viewWidth) {
                    difX = Math.max(-image.left, viewWidth - image.right);
                } else if (image.right < viewWidth && image.left < 0) {
                    difX = Math.min(-image.left, viewWidth - image.right);
                }
                // Vertical Scroll
                if (image.top > 0 && image.bottom > viewHeight) {
                    difY = Math.max(-image.top, viewHeight - image.bottom);
                } else if (image.bottom < viewHeight && image.top < 0) {
                    difY = Math.min(-image.top, viewHeight - image.bottom);
                }
            } else if (image.width() > viewWidth) {
                // Horizontal Scroll
                if (image.left > 0 && image.right > viewWidth) {
                    difX = Math.max(-image.left, viewWidth - image.right);
                } else if (image.right < viewWidth && image.left < 0) {
                    difX = Math.min(-image.left, viewWidth - image.right);
                }
                difY = viewHeight / 2 - (image.bottom + image.top) / 2;
            } else if (image.height() > viewHeight) {
                // Vertical Scroll
                difX = viewWidth / 2 - (image.right + image.left) / 2;
                if (image.top > 0 && image.bottom > viewHeight) {
                    difY = Math.max(-image.top, viewHeight - image.bottom);
                } else if (image.bottom < viewHeight && image.top < 0) {
                    difY = Math.min(-image.top, viewHeight - image.bottom);
                }
            } else {
                difX = viewWidth / 2 - (image.right + image.left) / 2;
                difY = viewHeight / 2 - (image.bottom + image.top) / 2;
            }

            float viewFactorX = difX;
            float viewFactorY = difY;
            // With a correction pending, both velocity and correction are replaced by easeCurve
            // values, which lie between 0 and 1.
            if (Math.abs(difX) > 1) {
                velocityX = easeCurve(velocityX);
                viewFactorX = easeCurve(difX);
            }
            if (Math.abs(difY) > 1) {
                velocityY = easeCurve(velocityY);
                viewFactorY = easeCurve(difY);
            }
            // Decay: above 10 loses 10 per step, otherwise it is multiplied by 0.2. 95.6 falls to
            // 5.6 in nine steps, then to 1.12 and 0.224, which ends it.
            if (Math.abs(velocityX) > 1) {
                viewFactorX += velocityX;
                if (velocityX > 10) {
                    velocityX -= 10;
                } else if (velocityX < -10) {
                    velocityX += 10;
                } else {
                    velocityX *= 0.2f;
                }
            }
            if (Math.abs(velocityY) > 1) {
                viewFactorY += velocityY;
                if (velocityY > 10) {
                    velocityY -= 10;
                } else if (velocityY < -10) {
                    velocityY += 10;
                } else {
                    velocityY *= 0.2f;
                }
            }
            boolean keepFlinging = false;
            // The step applies only while in bounds, and the loop continues while any residual
            // exceeds 1 px.
            if (new ImageMatrix(matrix).isOutOfBounds(imageWidth,
                    imageHeight, displayRect) == false) {
                matrix.postTranslate(viewFactorX, viewFactorY);
                setImageMatrix(matrix);
                if (Math.abs(difX) > 1 || Math.abs(difY) > 1
                        || Math.abs(velocityX) > 1 || Math.abs(velocityY) > 1) {
                    keepFlinging = true;
                }
            }
            // Stopping clears velocities and flinging, which ends handleMessage's reposting, then
            // snaps back if the image ended out of bounds.
            if (!keepFlinging) {
                velocityX = 0;
                velocityY = 0;
                flinging = false;
                ImageMatrix before = new ImageMatrix(matrix);
                if (before.isOutOfBounds(imageWidth, imageHeight, displayRect)) {
                    keepInBounds();
                    animateToBounds(before);
                }
            }
        }
    }

    /**
     * Equals (1 - cos(pi * x)) / 2: 0.5 gives 0.5, 1 gives 1, 2 gives 0.
     */
    private float easeCurve(float x) {
        return (float) (Math.cos((1f + x) * Math.PI) / 2.0) + 0.5f;
    }
}
