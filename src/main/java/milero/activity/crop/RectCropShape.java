/*
 * Keeps a rectangle in view pixels whose inscribed oval is the crop region, draws that oval, and
 * edits the rectangle from gestures. One-finger drags translate it, clamped inside the image.
 * Two-finger spreads grow or shrink it about its centre on each axis independently. getState
 * stores its centre in percent and its size as fractions of the image, which restore reads back.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * An oval cropping shape inside rectangular bounds.
 */
class RectCropShape extends CropOverlay
{
    private boolean dimOutside=false; //是否将剪切区域外变暗

    private RectF bounds;
    private float[] scratch = new float[4];
    private Paint paint5;

    public RectCropShape(boolean dimOutside) {
        super(dimOutside);
        this.dimOutside=dimOutside;
    }

    @Override
    void reset()
    {
        final float startPercentage = 0.6f;
        // The rectangle starts at 60% of each dimension, centred: 240x180 at (80, 60) on a 400x300
        // image.
        float w = width * startPercentage;
        float h = height * startPercentage;
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        bounds = new RectF(left, top, left + w, top + h);
        paint5=new Paint();
        paint5.setAntiAlias(true);
    }

    @Override
    void restore(CropState state)
    {
        // originX and originY hold the rectangle's width and height as fractions of the image (0
        // to 1), and x, y hold its centre in percent. This is the form getState writes.
        float w = state.originX * width;
        float h = state.originY * height;
        float halfW = w / 2f;
        float halfH = h / 2f;
        float x = state.x * width / 100;
        float y = state.y * height / 100;
        bounds = new RectF(x - halfW, y - halfH, x + halfW, y + halfH);
        paint5=new Paint();
        paint5.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Tints an offscreen copy with translucent white and clears the oval from it with DST_OUT,
        // so only the area outside the oval is tinted.
        if(dimOutside) {
            Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bgCanvasCopy = new Canvas(bgBitmap);
            RectF imageRect = new RectF(0, 0, 1.0f * width, 1.0f * height);
            paint5 = new Paint();
            paint5.setColor(0x64FFFFFF);
            bgCanvasCopy.drawRect(imageRect, paint5);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            bgCanvasCopy.drawOval(bounds, paint);
            canvas.drawBitmap(bgBitmap, new Matrix(), new Paint());
        }
        else
        {
            canvas.drawOval(bounds, paint);
        }
    }

    @Override
    protected boolean moveBy(float fromX, float fromY, float toX, float toY)
    {
        float xOffset = toX - fromX;
        float yOffset = toY - fromY;

        if (Math.abs(xOffset) > 1 || Math.abs(yOffset) > 1)
        {
            float oldTop = bounds.top;
            float oldLeft = bounds.left;
            // The size is captured before moving so the clamps keep it unchanged.
            float cropHeight = bounds.height();
            float cropWidth = bounds.width();

            // Only top/left move here; bottom/right follow once the position changed
            bounds.top += yOffset;
            bounds.left += xOffset;

            if (bounds.top < 0)
            {
                bounds.top = 0;
            }
            if (bounds.top + cropHeight > height)
            {
                bounds.top = height - cropHeight;
            }
            if (bounds.left < 0)
            {
                bounds.left = 0;
            }
            if (bounds.left + cropWidth > width)
            {
                bounds.left = width - cropWidth;
            }

            // Rebuilding right and bottom from the kept size keeps the rectangle's size fixed.
            if (oldTop != bounds.top || oldLeft != bounds.left)
            {
                bounds.bottom = bounds.top + cropHeight;
                bounds.right = bounds.left + cropWidth;

                invalidateView();
            }
            return true;
        }
        return false;
    }

    @Override
    boolean resize(float fromX1, float fromY1, float toX1, float toY1, float fromX2, float fromY2, float toX2, float toY2)
    {
        // Growth of the horizontal finger spread, taken relative to whichever finger started on
        // the left. Fingers at 100 and 300 moving to 90 and 320 give 20 + 10 = 30.
        float fromWidthDiff = 0;
        if (fromX1 < fromX2)
        {
            fromWidthDiff = toX2 - fromX2 + fromX1 - toX1;
        }
        else
        {
            fromWidthDiff = toX1 - fromX1 + fromX2 - toX2;
        }
        float fromHeightDiff = 0;
        if (fromY1 < fromY2)
        {
            fromHeightDiff = toY2 - fromY2 + fromY1 - toY1;
        }
        else
        {
            fromHeightDiff = toY1 - fromY1 + fromY2 - toY2;
        }

        if (Math.abs(fromWidthDiff) > 1 || Math.abs(fromHeightDiff) > 1)
        {
            RectF oldCrop = new RectF(bounds);

            // The change is split over both sides, so the centre stays put. A growth of 30 moves
            // left by -15 and right by +15.
            bounds.left -= fromWidthDiff / 2;
            bounds.right += fromWidthDiff / 2;
            bounds.top -= fromHeightDiff / 2;
            bounds.bottom += fromHeightDiff / 2;

            // A change that would make an axis narrower than 5% of the image is undone on that
            // axis only.
            if (bounds.right - bounds.left < width * 0.05f)
            {
                bounds.left += fromWidthDiff / 2;
                bounds.right -= fromWidthDiff / 2;
            }
            if (bounds.bottom - bounds.top < height * 0.05f)
            {
                bounds.top += fromHeightDiff / 2;
                bounds.bottom -= fromHeightDiff / 2;
            }
            // Clamping to the image edges trims the overflowing side alone, so the centre can
            // shift here.
            if (bounds.top < 0)
            {
                bounds.top = 0;
            }
            if (bounds.left < 0)
            {
                bounds.left = 0;
            }
            if (bounds.bottom > height)
            {
                bounds.bottom = height;
            }
            if (bounds.right > width)
            {
                bounds.right = width;
            }
            // An empty result restores the whole previous rectangle.
            if (bounds.isEmpty())
            {
                bounds.set(oldCrop);
            }

            if (!bounds.equals(oldCrop))
            {
                invalidateView();
            }
            return true;
        }
        return false;
    }

    @Override
    public CropState getState()
    {
        float x = bounds.centerX();
        float y = bounds.centerY();

        CropState state = new CropState((byte) 2);
        state.originX = bounds.width() / width;
        state.originY = bounds.height() / height;
        state.x = 100 * x / width;
        state.y = 100 * y / height;
        // width is the truncated percent of the longer side. The ratio depends on dimOutside:
        // width/height when dimming, height/width otherwise.
        state.width = (int) (100 * bounds.width() / Math.max(width, height));
        if (dimOutside) {
            state.ratio = bounds.width() / bounds.height();
        } else {
            state.ratio = bounds.height() / bounds.width();
        }
        state.mode = 2;

        return state;
    }

}
