/*
 * Maintains a crop band bounded by two parallel lines at any angle across the image, draws it, and
 * edits it from touch gestures. The band's centre line is stored as angle plus intercept, so it
 * satisfies y = x / slope + intercept, and thickness is the band's perpendicular width. setAngle
 * keeps the sine, cosine and slope in step with angle. One-finger drags shift the intercept.
 * Two-finger gestures either widen the band or rotate it about anchor, which is the midpoint of
 * the centre line's part inside the image. reset or restore must run before the other methods,
 * because they set the angle, thickness and intercept those methods read.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import milero.activity.edit.FilterUtils;

class AngledLineCropShape extends CropOverlay
{
    private boolean dimOutside=false; //是否将剪切区域外变暗

    /**
     * setAngle sets this to tan(angle). The centre line is y = x / slope + intercept, as
     * edgePointX and draw use it.
     */
    private float slope; // Slope of angled line
    private float intercept; // Y-intercept of angled line
    private float angle; // Angle between the line and y-axis
    private float sinAngle; // Sine of the line angle
    private float cosAngle; // Cosine of the line angle

    private float thickness; // Crop area thickness
    private float diagonal; // Diagonal length of the image


    private PointF anchor; // Midpoint of the line's segment inside the image, pivot for rotating
    private Paint paint3; // Paint for drawing the out-of-crop shadow region

    public AngledLineCropShape(boolean dimOutside) {
        super(dimOutside);
        this.dimOutside=dimOutside;
    }

    @Override
    void reset()
    {

        // 0.75π gives sinAngle ≈ 0.707 and cosAngle ≈ -0.707, so slope = -1 and the line runs at
        // 45 degrees, rising to the right.
        final float DEFAULT_SLOPE = (float) Math.PI * 0.75f;
        setAngle(DEFAULT_SLOPE);

        // On a 400x300 image the band starts 80 px thick. It is thinner only when the image's
        // shorter side is under 80.
        thickness = Math.min(Math.min(width, height), 80);

        // Puts the line through the image centre. For 400x300 with slope -1, intercept = (300 +
        // 400) / 2 = 350, and at x = 200 this gives y = -200 + 350 = 150.
        intercept = (height - width / slope) / 2;

        diagonal = (float) Math.sqrt(width * width + height * height);
        anchor = null;
        paint3=new Paint();
        paint3.setAntiAlias(true);
    }


    @Override
    void restore(CropState state)
    {

        // Converts saved degrees to radians and applies the same mapping that getState uses. That
        // mapping is its own inverse: 45 degrees gives π/2 - π/4 = π/4, and 135 degrees gives 3π/2
        // - 3π/4 = 3π/4.
        double inverseAngleDeg = state.angle * Math.PI / 180d;
        float adjustedAngle = (float) (inverseAngleDeg > Math.PI / 2 ? 3 * Math.PI / 2 - inverseAngleDeg : Math.PI / 2 - inverseAngleDeg);
        setAngle(adjustedAngle);

        // state.width is thickness as a percent of the longer image side, which is the inverse of
        // getState.
        thickness = state.width * Math.max(width, height) / 100f;

        // Passes the line through the saved anchor point (state.x, state.y as percents), using
        // intercept = y - x / slope.
        intercept = state.y * height / 100 - state.x * width / 100 / slope;
        anchor = null;
        paint3=new Paint();
        paint3.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Vertical half-gap between the edge lines that makes their perpendicular distance equal
        // thickness, because the vertical gap times sinAngle is the perpendicular gap. With
        // thickness 80 at 135 degrees, offset = 80 / 0.707 / 2 ≈ 56.6.
        float offset = thickness / sinAngle / 2;
        // y of the centre line at x = width, so both edges span the full image width.
        float shiftedIntercept = intercept + width / slope;
        // Fills an offscreen bitmap with translucent white, punches the band out of it, then draws
        // the bitmap over the canvas, so only the outside area is tinted.
        if(dimOutside) {
            Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bgCanvasCopy = new Canvas(bgBitmap);
            RectF imageRect = new RectF(0, 0, 1.0f * width, 1.0f * height);
            paint3 = new Paint();
            paint3.setColor(0x64FFFFFF);
            bgCanvasCopy.drawRect(imageRect, paint3);

            // DST_OUT clears the destination wherever the band path is painted, leaving the band
            // area of the tint layer transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            // Quadrilateral between the two edge lines, from the left image edge to the right.
            path.moveTo(0, intercept - offset);
            path.lineTo(width, shiftedIntercept - offset);
            path.lineTo(width, shiftedIntercept + offset);
            path.lineTo(0, intercept + offset);
            path.close();
            bgCanvasCopy.drawPath(path, paint);
            canvas.drawBitmap(bgBitmap, new Matrix(), new Paint());
        }
        else
        {
            // Without dimming, only the two edge lines are stroked.
            canvas.drawLine(0, intercept - offset, width, shiftedIntercept - offset, paint);
            canvas.drawLine(0,intercept+offset,width,shiftedIntercept+offset,paint);
        }


    }

    @Override
    protected boolean moveBy(float x1, float y1, float x2, float y2)
    {

        // Rotating by angle maps the line's direction to rx = 0, so the x difference below is
        // motion across the line and motion along it is ignored.
        PointF p1 = rotatePoint(x1, y1);
        PointF p2 = rotatePoint(x2, y2);

        float xMod = p2.x - p1.x;

        // Movements of 1 px or less across the line are not consumed, so the caller can treat them
        // as no drag.
        if (Math.abs(xMod) > 1)
        {
            if (sinAngle != 0)
            {
                // Moving the line by d perpendicular to itself changes its intercept by d /
                // sinAngle. Dividing by sinAngle turns the perpendicular drag into an intercept
                // change.
                float yIntercept = intercept - xMod / sinAngle;
                updateAnchor(yIntercept);
                // If the shifted line's inside midpoint would leave the image, the move is dropped
                // and anchor is rebuilt for the unchanged line.
                if (anchor.x < 0 || anchor.y < 0 || anchor.x > width || anchor.y > height)
                {
                    yIntercept = intercept;
                    updateAnchor(yIntercept);
                }
                if (yIntercept != intercept)
                {
                    intercept = yIntercept;
                    invalidateView();
                }
            }
            // The gesture counts as handled even when the intercept did not change.
            return true;
        }
        return false;
    }

    @Override
    boolean resize(float fromX1, float fromY1, float toX1, float toY1, float fromX2, float fromY2, float toX2, float toY2)
    {
        // Work in coordinates rotated into the line's frame
        updateAnchor(intercept);
        PointF fromP = rotatePoint(fromX1, fromY1);
        PointF toP = rotatePoint(toX1, toY1);
        PointF fromN = rotatePoint(fromX2, fromY2);
        PointF toN = rotatePoint(toX2, toY2);
        // Anchor in the same rotated frame, so each finger's side of the line is a plain x
        // comparison.
        PointF a = rotatePoint(anchor.x, anchor.y);

        float fromXDiff = toP.x - fromP.x;
        float fromYDiff = toP.y - fromP.y;
        float toXDiff = toN.x - fromN.x;
        float toYDiff = toN.y - fromN.y;
        boolean updated = false;

        // A two-finger change counts only when the summed finger motion on either axis exceeds 1
        // px.
        if (Math.abs(fromXDiff) + Math.abs(toXDiff) > 1 || Math.abs(fromYDiff) + Math.abs(toYDiff) > 1)
        {
            float thicknessSum = 0;

            // A finger on the far side of the anchor adds its outward motion, and a finger on the
            // near side adds its motion toward smaller x, so spreading both fingers apart grows
            // thicknessSum.
            if (fromP.x > a.x)
            {
                thicknessSum += fromXDiff;
            }
            else
            {
                thicknessSum -= fromXDiff;
            }

            if (fromN.x > a.x)
            {
                thicknessSum += toXDiff;
            }
            else
            {
                thicknessSum -= toXDiff;
            }

            float angleSum = 0;
            // Each finger's turn around the anchor. The sign is flipped below by which side the
            // finger is on and which way it moved along the line, so that both fingers turning the
            // same way add up.
            final float angleDiffA = FilterUtils.angleBetween(a.x, a.y, fromP.x, fromP.y, toP.x, toP.y);
            final float angleDiffB = FilterUtils.angleBetween(a.x, a.y, fromN.x, fromN.y, toN.x, toN.y);

            if (fromP.x > a.x && fromYDiff > 0 || fromP.x < a.x && fromYDiff < 0)
            {
                angleSum += -angleDiffA;
            }
            else
            {
                angleSum += angleDiffA;
            }
            if (fromN.x > a.x && toYDiff > 0 || fromN.x < a.x && toYDiff < 0)
            {
                angleSum += -angleDiffB;
            }
            else
            {
                angleSum += angleDiffB;
            }

            // Converts the angle sum into an arc length at half the finger distance. This puts it
            // in pixels, so it can be compared with thicknessSum.
            float fromWidth = (float) Math.sqrt((fromP.x - fromN.x) * (fromP.x - fromN.x) + (fromP.y - fromN.y) * (fromP.y - fromN.y));
            float weightedAngle = fromWidth * 0.5f * angleSum;

            // Only one edit is applied per event: the band widens if the finger spread outweighs
            // the turn, and otherwise it rotates.
            if (Math.abs(thicknessSum) > Math.abs(weightedAngle))
            {
                float oldThickness = thickness;
                thickness += thicknessSum;
                // The lower limit is applied first and then width - 160. On an image narrower than
                // 240 px the upper limit therefore wins.
                if (thickness < Math.min(Math.min(width, height), 80))
                {
                    thickness = Math.min(Math.min(width, height), 80);
                }
                if (thickness > width - 160)
                {
                    thickness = width - 160;
                }
                if (thickness != oldThickness)
                {
                    updated = true;
                }
            }
            else
            {
                float newAngle = angle + angleSum;

                // A line's direction repeats every π, so one wrap brings small overshoots back
                // into the [0, π] range that setAngle accepts.
                if (newAngle < 0)
                {
                    newAngle += Math.PI;
                }
                else if (newAngle > Math.PI)
                {
                    newAngle -= Math.PI;
                }
                if (newAngle != angle)
                {
                    setAngle(newAngle);

                    // Recomputes the intercept so the rotated line still passes through the
                    // unrotated anchor, which makes it pivot about that point.
                    intercept = anchor.y - anchor.x / slope;

                    updated = true;
                }
            }

            if (updated)
            {
                invalidateView();
            }
            return true;

        }
        return false;
    }

    @Override
    protected void onPointerDown()
    {
        super.onPointerDown();
        // Refreshes anchor from the current line at the start of a gesture, so it is not null when
        // a gesture starts.
        updateAnchor(intercept);
    }

    /**
     * Angles outside [0, π] are ignored, leaving all four derived fields as they were.
     */
    private void setAngle(float radianAngle)
    {
        if (radianAngle >= 0 && radianAngle <= Math.PI)
        {
            angle = radianAngle;
            sinAngle = (float) Math.sin(angle);
            cosAngle = (float) Math.cos(angle);
            // At cosAngle == 0 (a horizontal line), Float.MAX_VALUE makes x / slope ≈ 0, so the
            // line stays flat at y = intercept.
            slope = cosAngle != 0 ? sinAngle / cosAngle : Float.MAX_VALUE;
        }
    }

    /**
     * Finds where the line enters and leaves the image and stores their midpoint. For 400x300,
     * slope -1, intercept 350: the left-edge y is 350 > 300, so the first point is (50, 300). The
     * right-edge y is -50, so the second point is (350, 0). The anchor is (200, 150).
     */
    private void updateAnchor(float yIntercept)
    {
        PointF cAnchor1, cAnchor2;

        if (yIntercept > height)
        {
            cAnchor1 = edgePointY(height, yIntercept);
        }
        else if (yIntercept >= 0)
        {
            cAnchor1 = new PointF(0, yIntercept);
        }
        else
        {
            cAnchor1 = edgePointY(0, yIntercept);
        }
        cAnchor2 = edgePointX(width, yIntercept);

        if (cAnchor2.y > height)
        {
            cAnchor2 = edgePointY(height, yIntercept);
        }
        else if (!(cAnchor2.y >= 0))
        {
            cAnchor2 = edgePointY(0, yIntercept);
        }
        anchor = FilterUtils.midpoint(cAnchor1, cAnchor2);
    }

    @Override
    public CropState getState()
    {
        // anchor is cleared by reset and restore and only set by gestures, so it can be null here.
        if (anchor == null)
        {
            updateAnchor(intercept);
        }
        // x and y are the anchor in percent of width and height. width is the thickness in
        // truncated percent of the longer side, so 80 px on 400x300 gives 20.
        CropState state = new CropState((byte) 1);
        state.x = 100 * anchor.x / width;
        state.y = 100 * anchor.y / height;

        state.width = (int) (thickness * 100 / Math.max(height, width));
        state.mode = 0;

        // Maps the internal angle to the saved degrees, truncated. For example, 3π/4 gives 3π/2 -
        // 3π/4 = 3π/4, which is 135.
        double actualAngle = angle > Math.PI / 2 ? 3 * Math.PI / 2 - angle : Math.PI / 2 - angle;
        int degAngle = (int) (actualAngle / Math.PI * 180d);

        state.angle = degAngle;

        return state;
    }

    /**
     * Point on the line at a given x.
     */
    private PointF edgePointX(float x, float intercept)
    {
        return new PointF(x, x / slope + intercept);
    }

    /**
     * Point on the line at a given y, solving y = x / slope + intercept for x.
     */
    private PointF edgePointY(float y, float intercept)
    {
        return new PointF((y - intercept) * slope, y);
    }

    /**
     * Rotates by the current angle, so the result changes whenever setAngle succeeds.
     */
    private PointF rotatePoint(float x, float y)
    {
        float rx = cosAngle * x - sinAngle * y;
        float ry = cosAngle * y + sinAngle * x;
        return new PointF(rx, ry);
    }
}
