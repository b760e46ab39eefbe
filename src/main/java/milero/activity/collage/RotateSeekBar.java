/*
 * Draws a horizontal slider by hand, with a background track, a fill proportional to progress and
 * a thumb, all rotated by angle about the view's centre. updateProgress converts touch positions
 * to progress, mirroring them when angle is exactly 180 so the slider still follows the finger
 * when drawn upside down. The view registers itself as the base SeekBar listener and forwards
 * start, stop and progress events to a ChangeListener. The setters decode the bitmaps, and this
 * view owns them until recycleBitmaps.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.camera.anim.BitmapUtils;

/**
 * SeekBar that can rotate
 */
public class RotateSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private Context context = null;
    private Paint paint = null;

    private Bitmap progressBitmap = null;
    private Bitmap progress2Bitmap = null;
    private NinePatch progressPatch = null;
    private NinePatch progress2Patch = null;
    private Bitmap thumbBitmap = null;
    private Bitmap touchThumbBitmap = null;
    /**
     * Horizontal room reserved for the thumb; the track is inset by half of it on each side. It
     * comes from the thumb bitmap's width or from setPadding, whichever ran last.
     */
    private int thumbWidth = 0;
    /**
     * Width of the last drawn frame; frames narrower than it are skipped, so this value never
     * decreases.
     */
    private int lastWidth;

    private int angle = 0;

    private ChangeListener listener = null;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Set by touch down and move, and cleared by the first progress change that follows when angle
     * is 180.
     */
    private boolean isDragging = false;
    /**
     * Extra inset that keeps the thumb centre away from both ends.
     */
    private int thumbOffset;

    public RotateSeekBar(Context context) {
        super(context);

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);

        this.setOnSeekBarChangeListener(this);
    }

    /**
     * Draw passes skip null or recycled bitmaps, but adjustLayoutHeight needs them, so the
     * resource setters must run again before it is called.
     */
    public void recycleBitmaps() {
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }

        if (touchThumbBitmap != null) {
            touchThumbBitmap.recycle();
            touchThumbBitmap = null;
        }

        if (progressBitmap != null) {
            progressBitmap.recycle();
            progressBitmap = null;
        }

        if (progress2Bitmap != null) {
            progress2Bitmap.recycle();
            progress2Bitmap = null;
        }
    }

    /**
     * Overload taking a ChangeListener. The base SeekBar listener stays this view; replacing it
     * through the base setter would stop the forwarding.
     */
    public void setOnSeekBarChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setAngle(int angle) {
        // The % keeps the sign, so 450 becomes 90 and -180 stays -180; only exactly 180 turns on
        // mirrored touch handling.
        this.angle = angle % 360;
    }

    public void setThumb(int resId) {
        BitmapUtils.recycleBitmap(thumbBitmap);
        this.thumbBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Setting the thumb overrides any width set earlier by setPadding.
        this.thumbWidth = thumbBitmap.getWidth();
    }

    public void setPadding(int padding) {
        this.thumbWidth = padding;
    }

    public void setTouchThumb(int resId) {
        BitmapUtils.recycleBitmap(touchThumbBitmap);
        this.touchThumbBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void setProgressResource(int resId) {
        BitmapUtils.recycleBitmap(progressBitmap);

        progressBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The resource must carry nine-patch data for the patch to stretch it.
        progressPatch =
                new NinePatch(progressBitmap, progressBitmap.getNinePatchChunk(), null);
    }

    public void setProgress2Resource(int resId) {
        BitmapUtils.recycleBitmap(progress2Bitmap);

        progress2Bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        progress2Patch =
                new NinePatch(progress2Bitmap, progress2Bitmap.getNinePatchChunk(), null);
    }

    public void adjustLayoutHeight() {
        final ViewGroup.LayoutParams params = this.getLayoutParams();

        if (params == null) {
            return;
        }

        int height;
        if (progressBitmap != null) {
            // progress2Bitmap and thumbBitmap must be set on both branches. The height is the
            // tallest of the tracks and the thumb, and the width always fills the parent.
            height = Math.max(progressBitmap.getHeight(), progress2Bitmap.getHeight());
        } else {
            height = progress2Bitmap.getHeight();
        }

        height = Math.max(thumbBitmap.getHeight(), height);
        params.height = height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);
    }

    private void updateProgress(float xPos, float yPos, boolean start) {
        // Maps x to progress across width - thumbWidth: width 500, thumbWidth 40 and max 100 give
        // a range of 460, and x 250 gives 50. When start is true the position is measured from the
        // right, so x 100 gives 82 instead of 17.
        final float activeRegion = this.getWidth() - thumbWidth;
        float newPos = xPos - thumbWidth / 2;
        if (start) {
            newPos = this.getWidth() - xPos - thumbWidth / 2;
        }

        if (newPos < 0) {
            newPos = 0;
        } else if (newPos > activeRegion) {
            newPos = activeRegion;
        }

        final int newProgress = (int) (newPos * this.getMax() / activeRegion);
        // setProgress runs only on a real change, and it fires onProgressChanged through the base
        // listener.
        if (newProgress != this.getProgress()) {
            this.setProgress(newProgress);
        }
    }

    @Override
    public void setThumbOffset(int offset) {
        this.thumbOffset = offset;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Every return path restores the canvas so the rotation does not carry over into later
        // drawing.
        canvas.save();
        final int width = this.getWidth();
        final int height = this.getHeight();

        if (width < lastWidth) {
            canvas.restore();
            return;
        }
        lastWidth = width;
        // Rotating about the centre lets an angle of 180 flip the bar in place.
        canvas.rotate(angle, width / 2, height / 2);

        if (progress2Bitmap != null && !progress2Bitmap.isRecycled()) {
            int bottomBitmapWidth = progress2Bitmap.getWidth();
            final int bottomBitmapHeight = progress2Bitmap.getHeight();
            // The track is stretched to width - thumbWidth and centred, leaving half the thumb
            // width free at each end.
            if (bottomBitmapWidth != width - thumbWidth) {
                bottomBitmapWidth = width - thumbWidth;
            }

            srcRect.top = 0;
            srcRect.left = 0;
            srcRect.bottom = bottomBitmapHeight;
            srcRect.right = bottomBitmapWidth;

            dstRect.top = (height - bottomBitmapHeight) / 2;
            dstRect.left = thumbWidth / 2;
            dstRect.bottom = (height + bottomBitmapHeight) / 2;
            dstRect.right = width - thumbWidth / 2;

            // The background is drawn as a bitmap and then again as a nine-patch into the same
            // rect.
            canvas.drawBitmap(progress2Bitmap, srcRect, dstRect, paint);
            progress2Patch.draw(canvas, dstRect);
        }

        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            int bottomBitmapWidth = progressBitmap.getWidth();
            final int bottomBitmapHeight = progressBitmap.getHeight();
            if (bottomBitmapWidth != width - thumbWidth) {
                bottomBitmapWidth = width - thumbWidth;
            }

            srcRect.top = 0;
            srcRect.left = 0;
            srcRect.bottom = bottomBitmapHeight;
            // The fill takes the same share of the source bitmap as of the track: with 460 px of
            // track and progress 25 of 100, that is 115. getMax must not be 0.
            srcRect.right = bottomBitmapWidth * this.getProgress() / this.getMax();

            // Builds on the dstRect left by the background pass and on progress2Bitmap's height to
            // centre the thinner fill inside it. The fill also sits 2 px in from each end, so with
            // thumbWidth 40, width 500 and progress 50 of 100, its right edge is 20 + 230 - 2 =
            // 248.
            dstRect.top = dstRect.top + (progress2Bitmap.getHeight() - bottomBitmapHeight) / 2;
            dstRect.left = thumbWidth / 2 + 2;
            dstRect.bottom = dstRect.bottom - (progress2Bitmap.getHeight() - bottomBitmapHeight) / 2;
            dstRect.right = thumbWidth / 2
                    + (width - thumbWidth) * this.getProgress() / this.getMax() - 2;

            canvas.drawBitmap(progressBitmap, srcRect, dstRect, paint);
            // The nine-patch is drawn over the fill only once the fill's right edge passes the
            // bitmap's own width.
            if (dstRect.right > progressBitmap.getWidth()) {
                progressPatch.draw(canvas, dstRect);
            }
        }

        Bitmap topBitmap = thumbBitmap;
        if (isPressed() && touchThumbBitmap != null) {
            topBitmap = touchThumbBitmap;
        }
        if (topBitmap != null && !topBitmap.isRecycled()) {
            final int topBitmapWidth = topBitmap.getWidth();
            final int topBitmapHeight = topBitmap.getHeight();
            // The thumb centre moves from half its width to width minus half its width: a 40 px
            // thumb at progress 50 of 100 in 500 px sits at 250, and with thumbOffset 10 it is
            // kept within 30..470.
            int resxpos = topBitmapWidth / 2 + (width - topBitmapWidth) * this.getProgress()
                    / this.getMax();

            if (resxpos < topBitmapWidth / 2 + thumbOffset) {
                resxpos = topBitmapWidth / 2 + thumbOffset;
            } else if (resxpos > width - topBitmapWidth / 2 - thumbOffset) {
                resxpos = width - topBitmapWidth / 2 - thumbOffset;
            }

            srcRect.top = 0;
            srcRect.left = 0;
            srcRect.bottom = topBitmapHeight;
            srcRect.right = topBitmapWidth;

            dstRect.top = (height - topBitmapHeight) / 2;
            dstRect.left = resxpos - topBitmapWidth / 2;
            dstRect.bottom = (height + topBitmapHeight) / 2;
            dstRect.right = resxpos + topBitmapWidth / 2;

            canvas.drawBitmap(topBitmap, srcRect, dstRect, paint);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Base handling runs first, even when the view is disabled, and its result is discarded;
        // while enabled, this view always consumes the event.
        super.onTouchEvent(event);

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                isDragging = true;
                this.setPressed(true);
                this.onStartTrackingTouch(this);
                // At 180 degrees x is mirrored before it is converted to progress.
                updateProgress(event.getX(), event.getY(), angle == 180);
                break;

            case MotionEvent.ACTION_MOVE:
                isDragging = true;
                updateProgress(event.getX(), event.getY(), angle == 180);
                break;

            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                // Cancel and up both end tracking and clear the pressed thumb.
                this.onStopTrackingTouch(this);
                this.setPressed(false);
                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;
                this.onStopTrackingTouch(this);
                this.setPressed(false);
                break;
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // At 180, fromUser becomes isDragging and the flag is then cleared, so each down or move
        // event marks at most one change as user-made.
        if (angle == 180) {
            fromUser = isDragging;
            isDragging = false;
        }
        if (listener != null) {
            listener.onProgressChanged2(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTracking(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTracking(this);
        }
    }

    /**
     * Callbacks forwarded from the base SeekBar events, each passing this view.
     */
    public interface ChangeListener {
        public void onProgressChanged2(RotateSeekBar seekBar, int progress, boolean fromUser);

        public void onStartTracking(RotateSeekBar seekBar);

        public void onStopTracking(RotateSeekBar seekBar);
    }
}
