/*
 * Keeps a straight crop band spanning the image, horizontal for rotation 0 and 180 and vertical
 * for 90 and 270, and edits it from gestures. size is the band's thickness. offset is its distance
 * from the top edge, the right edge (90) or the left edge (270). updateCorners turns these into
 * the four vertices in corners that draw uses. Every change goes through updateCorners, which also
 * reports getState to listener. ratio remembers size as a fraction of the current dimension, so
 * the band can be rescaled when rotation changes.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class StripCropShape extends CropOverlay
{
    private boolean dimOutside=false; //是否将剪切区域外变暗

    private int rotation = 0;
    private float ratio = 0;
    /**
     * Rotation seen by the previous updateCorners. A difference from rotation triggers the
     * one-time rescale there.
     */
    private int lastRotation = 0;
    private float[] corners = new float[8]; // x1, y1, x2, y2...
    private float size;
    private float offset;
    private Paint paint4;

    public StripCropShape(boolean dimOutside) {
        super(dimOutside);
        this.dimOutside=dimOutside;
        updateCorners();
    }

    @Override
    public void setRotation(int from, int to, int count)
    {
        // Only the target rotation is kept. updateCorners compares it with lastRotation to decide
        // whether to rescale.
        rotation = to;
        updateCorners();
    }

    @Override
    void reset() {

        // The band starts 80 px thick, or the full height if smaller, and centred vertically.
        size = Math.min(height, 80);
        offset = (height - size) / 2;
        paint4=new Paint();
        paint4.setAntiAlias(true);
        updateCorners();
    }

    @Override
    void restore(CropState state) {
        // state.y (or state.x for a vertical band) is the band centre in percent of height (or
        // width), so offset is that centre, measured as in getState, minus half the size.
        size = state.width * Math.max(height, width) / 100f;
        if (rotation == 90 || rotation == 270)
        {
            float x = state.x * width / 100;
            offset = rotation == 90 ? width - x - size / 2 : x - size / 2;
        }
        else
        {
            offset = state.y * height / 100 - size / 2;
        }
        paint4=new Paint();
        paint4.setAntiAlias(true);
        updateCorners();
    }

    @Override
    public void draw(Canvas canvas) {
        // paint4 is created only in reset and restore, so one of them must run before a dimmed
        // draw.
        if(dimOutside) {
            Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bgCanvasCopy = new Canvas(bgBitmap);
            RectF imageRect = new RectF(0, 0, 1.0f * width, 1.0f * height);
            paint4.setColor(0x64FFFFFF);
            bgCanvasCopy.drawRect(imageRect, paint4);
            // DST_OUT clears the band polygon from the translucent tint layer, leaving only the
            // outside tinted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(corners[0], corners[1]);   //第一个顶点坐标
            path.lineTo(corners[2], corners[3]);   //第二个顶点坐标
            path.lineTo(corners[4], corners[5]);   //第三个顶点坐标
            path.lineTo(corners[6], corners[7]);   //第四个顶点坐标
            path.close();
            bgCanvasCopy.drawPath(path, paint);
            canvas.drawBitmap(bgBitmap, new Matrix(), new Paint());
        }
        else
        {
            canvas.drawLine(corners[0],corners[1],corners[2],corners[3],paint);
            canvas.drawLine(corners[4],corners[5],corners[6],corners[7],paint);
        }
    }

    public void updateCorners() {
        switch (rotation) {
            case 0:
            case 180:
                // On a rotation change, size becomes the same fraction of the new dimension (kept
                // at least 80), unless it sat exactly at 80. offset is scaled by the new dimension
                // over the old one.
                if (ratio != 0 && rotation != lastRotation) {
                // Rotated since the last update: rescale to the new dimension
                    if (size != 80)
                    {
                        size = ratio * height;
                    }
                    if (size < 80)
                    {
                        size = 80;
                    }
                    offset = offset * height / width;
                }
                // Keeps the band inside the image after rescaling or an image size change.
                if (offset + size > height)
                {
                    offset = height - size;
                }
                // With offset 100, size 80 and width 400, the vertices are (0,100), (400,100),
                // (400,180), (0,180).
                corners[0] = 0;
                corners[1] = offset;
                corners[2] = width;
                corners[3] = offset;
                corners[4] = width;
                corners[5] = offset + size;
                corners[6] = 0;
                corners[7] = offset + size;
                // The ratio is only recomputed when the dimension is non-zero, which avoids a
                // division by zero.
                if (height != 0)
                {
                    ratio = size / height;
                }
                break;
            case 90:
                if (ratio != 0 && rotation != lastRotation)
                {
                    if (size != 80)
                    {
                        size = ratio * width;
                    }
                    if (size < 80)
                    {
                        size = 80;
                    }
                    offset = offset * width / height;
                }
                if (offset + size > width)
                {
                    offset = width - size;
                }
                // For 90, the offset is counted from the right edge, so the band spans x from
                // width - offset - size to width - offset.
                corners[0] = width - offset - size;
                corners[1] = 0;
                corners[2] = width - offset - size;
                corners[3] = height;
                corners[4] = width - offset;
                corners[5] = height;
                corners[6] = width - offset;
                corners[7] = 0;
                if (width != 0)
                {
                    ratio = size / width;
                }
                break;
            case 270:
                if (ratio != 0 && rotation != lastRotation)
                {
                    if (size != 80)
                    {
                        size = ratio * width;
                    }
                    if (size < 80)
                    {
                        size = 80;
                    }
                    offset = offset * width / height;
                }

                if (offset + size > width)
                {
                    offset = width - size;
                }
                // For 270, the offset is counted from the left edge.
                corners[0] = offset;
                corners[1] = height;
                corners[2] = offset;
                corners[3] = 0;
                corners[4] = offset + size;
                corners[5] = 0;
                corners[6] = offset + size;
                corners[7] = height;
                if (width != 0)
                {
                    ratio = size / width;
                }
                break;
        }

        // Every corner update is reported to the listener, including the one made in the
        // constructor.
        CropState state = getState();
        if (listener != null && state != null)
        {
            listener.onStateChanged(state);
        }
        // This is updated last, so the rescale branch runs only on the first update after a
        // rotation change.
        lastRotation = rotation;
    }

    @Override
    protected boolean moveBy(float fromX, float fromY, float toX, float toY)
    {
        // Only motion across the band counts. It is reversed for 90 because the offset there grows
        // toward the left.
        float sum = toY - fromY;

        if (rotation == 270)
        {
            sum = toX - fromX;
        }
        if (rotation == 90)
        {
            sum = fromX - toX;
        }

        if (Math.abs(sum) > 1)
        {
            float oldOffset = offset;
            // The offset is clamped to [0, dimension - size] so the band stays inside the image.
            offset += sum;
            if (offset < 0)
            {
                offset = 0;
            }
            if (rotation == 0 || rotation == 180)
            {
                if (offset + size > height)
                {
                    offset = height - size;
                }
            }
            else
            {
                if (offset + size > width)
                {
                    offset = width - size;
                }
            }

            if (oldOffset != offset)
            {
                updateCorners();
                invalidateView();
            }
            return true;
        }
        return false;
    }

    @Override
    boolean resize(float fromX1, float fromY1, float toX1, float toY1, float fromX2, float fromY2, float toX2, float toY2)
    {
        // Change in finger spread across the band, relative to whichever finger started first on
        // that axis. Vertical bands use x instead of y.
        float sum = 0;
        if (fromY1 < fromY2)
        {
            sum = toY2 - fromY2 + fromY1 - toY1;
        }
        else
        {
            sum = toY1 - fromY1 + fromY2 - toY2;
        }

        if (rotation == 90 || rotation == 270)
        {
            if (fromX1 < fromX2)
            {
                sum = fromX1 - toX1 + toX2 - fromX2;
            }
            else
            {
                sum = fromX2 - toX2 + toX1 - fromX1;
            }
        }
        if (Math.abs(sum) > 1)
        {
            float oldOffset = offset;
            float oldSize = size;
            size += sum;
            int max = rotation == 90 || rotation == 270 ? width : height;

            // Because of the else-if, only one limit applies. When max - 160 is below the lower
            // limit, the lower limit wins.
            if (size < Math.min(max, 80))
            {
                size = Math.min(max, 80);
            }
            else if (size > max - 160)
            {
                size = max - 160;
            }
            // Moving the offset back by half the growth keeps the band centred. Growing from 80 to
            // 120 reduces offset by 20.
            offset -= (size - oldSize) / 2;

            if (offset < 0)
            {
                offset = 0;
            }
            if (offset + size > max)
            {
                offset = max - size;
            }

            if (oldSize != size || oldOffset != offset)
            {
                updateCorners();
                invalidateView();
            }
            return true;
        }
        return false;
    }

    @Override
    public CropState getState()
    {
        CropState state;
        if ((rotation == 0) || (rotation == 180))
        {
            // Horizontal bands save as kind 5 with angle 0, with the centre at mid-width and y at
            // the band's centre. Offset 110 and size 80 on a 300 px height give y = 50.
            state = new CropState((byte) 5);

            float x = width / 2f;
            float y = offset + size / 2;

            state.x = 100 * x / width;
            state.y = 100 * y / height;
            // Size is saved as a truncated percent of the longer side, which is the inverse of
            // restore.
            state.width = (int) (100 * size / Math.max(height, width));
            state.mode = 0;
            state.angle = 0;
        }
        else
        {
            // Vertical bands save as kind 4 with angle 90, and the centre x depends on which edge
            // the offset is counted from.
            state = new CropState((byte) 4);

            float x;
            float y;
            if (rotation == 270)
            {
                x = offset + size / 2;
                y = height / 2f;
            }
            else
            {
                // Converts the right-edge offset used for 90 back into a left-based x.
                x = width - (offset + size / 2);
                y = height / 2f;
            }

            state.x = 100 * x / width;
            state.y = 100 * y / height;

            state.width = (int) (100 * size / Math.max(height, width));
            state.mode = 0;
            state.angle = 90;
        }

        return state;
    }

}
