/*
 * Keeps a circular crop region as a centre and radius in view pixels, draws it, and edits it from
 * gestures. One-finger drags move the centre, clamped so the circle stays inside the image.
 * Two-finger spreads grow or shrink the radius within the image bounds. getState and restore
 * convert to and from percentages of the image size, so reset or restore must run before any
 * drawing or editing.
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
 * A circular cropping shape.
 */
class CircleCropShape extends CropOverlay
{
    private float centerX;
    private float centerY;
    private float radius;
    private boolean dimOutside=false; //是否将剪切区域外变暗

    private Paint paint2;

    public CircleCropShape(boolean dimOutside) {
        super(dimOutside);
        this.dimOutside=dimOutside;
    }

    @Override
    void reset()
    {
        // The circle starts centred, with a radius of 40% of the shorter side: 120 px on a 400x300
        // image.
        centerX = width / 2;
        centerY = height / 2;
        radius = Math.min(width, height) * 0.4f;
        paint2=new Paint();
        paint2.setAntiAlias(true);
    }

    @Override
    void restore(CropState state)
    {
        centerX = state.x * width / 100;
        centerY = state.y * height / 100;
        // state.width is the diameter as a percent of the longer side. 60 on a 400 px wide image
        // gives 60 * 400 / 200 = 120.
        radius = state.width * Math.max(width, height) / 200f;
        paint2=new Paint();
        paint2.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Tints an offscreen copy with translucent white and clears the circle from it with
        // DST_OUT, so only the outside is tinted on the canvas.
        if(dimOutside) {
            Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bgCanvasCopy = new Canvas(bgBitmap);
            RectF imageRect = new RectF(0, 0, 1.0f * width, 1.0f * height);
            paint2 = new Paint();
            paint2.setColor(0x64FFFFFF);
            bgCanvasCopy.drawRect(imageRect, paint2);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            bgCanvasCopy.drawCircle(centerX, centerY, radius, paint);
            canvas.drawBitmap(bgBitmap, new Matrix(), new Paint());
        }
        else
        {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    @Override
    protected boolean moveBy(float fromX, float fromY, float toX, float toY)
    {
        float xOffset = toX - fromX;
        float yOffset = toY - fromY;

        // Moves of 1 px or less in both axes are left unconsumed.
        if (Math.abs(xOffset) > 1 || Math.abs(yOffset) > 1)
        {
            float oldX = centerX;
            float oldY = centerY;

            centerY += yOffset;
            centerX += xOffset;

            // Each clamp keeps one edge of the circle inside the image. If the radius exceeds half
            // a dimension, the later clamp on that axis wins.
            if (centerY < radius)
            {
                centerY = radius;
            }
            if (centerY + radius > height)
            {
                centerY = height - radius;
            }
            if (centerX < radius)
            {
                centerX = radius;
            }
            if (centerX + radius > width)
            {
                centerX = width - radius;
            }

            if (oldY != centerY || oldX != centerX)
            {
                invalidateView();
            }
            return true;
        }
        return false;
    }

    @Override
    boolean resize(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
    {

        // The radius changes by the full change in finger distance. Fingers moving from 100 px
        // apart to 130 px apart add 30 px.
        float deltaR = distance(x2, y2, x4, y4) - distance(x1, y1, x3, y3);

        if (Math.abs(deltaR) > 1)
        {
            float oldR = radius;
            radius += deltaR;

            // The minimum of 10% of the shorter side is applied first. The edge clamps after it
            // can still shrink the radius below that when the centre is near a border.
            if (radius < Math.min(width, height) * 0.1f)
            {
                radius = Math.min(width, height) * 0.1f;
            }
            if (centerY < radius)
            {
                radius = centerY;
            }
            if (centerX + radius > width)
            {
                radius = width - centerX;
            }
            if (centerX < radius)
            {
                radius = centerX;
            }
            if (centerY + radius > height)
            {
                radius = height - centerY;
            }
            if (oldR != radius)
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
        // width is the truncated diameter percent of the longer side, so radius 120 on 400x300
        // saves 60.
        CropState state = new CropState((byte) 3);
        state.x = 100 * centerX / width;
        state.y = 100 * centerY / height;
        state.width = (int) (200 * radius / Math.max(width, height)) ;
        state.mode = 3;

        return state;
    }

    private static float distance(float x1, float y1, float x2, float y2)
    {
        float xDelta = x1 - x2;
        float yDelta = y1 - y2;

        return (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
    }

}
