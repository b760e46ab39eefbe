/*
 * Masks a camera-style preview: on each draw it reads saved preferences (capture mode, aspect
 * model, grid type) and the mode index stored by setMode, then paints filled shapes over
 * everything outside the active frame or grid cell. Every branch ends by setting topMask and
 * bottomMask, which are painted last with the one shared paint; some branches first paint extra
 * rectangles, triangles or circles, or fill the frame and clear a cell out of it. The paint's
 * xfermode is changed inside some branches and set back to null at the end of onDraw. Calling
 * setMode with needDraw true triggers a redraw that uses the new index.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.camera.Size;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ApplicationUtils;

/**
 * Only a Context constructor exists, so the view is built in code; layout inflation needs a
 * constructor that also takes an AttributeSet.
 */
public class GridOverlayView extends View {

	/**
	 * Shared by every shape drawn in onDraw; branches that change its xfermode rely on it being
	 * null again before the next draw.
	 */
	private Paint paint = new Paint();
	/**
	 * Rebuilt on every draw; despite the names, in landscape and side-cropped layouts this is the
	 * left bar and bottomMask the right bar.
	 */
	private Rect topMask;
	private Rect bottomMask;
	/**
	 * Meaning depends on the grid type: for example art_12 reads 0 to 8 as nine cells, and art_2
	 * reads 0 to 3 as corners and any other value as all four corners.
	 */
	private int mode;
	public GridOverlayView(Context context){
		super(context);
		paint.setColor(0xff272b32);
		paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * With needDraw false the value is only stored and takes effect on the next draw from any
	 * cause.
	 */
	public void setMode(int mode, boolean needDraw) {
		this.mode = mode;
		if(needDraw) {
			invalidate();
		}
	}
	
	/**
	 * Returns the index set through setMode.
	 */
	public int getNum() {
		return mode;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Read fresh each time, so the masks follow size changes; before layout both are 0 and
		// every rect is empty.
		final int height = getHeight();
		final int width = getWidth();

		// Capture mode 0 keeps a centred square. For 1080x1920 the top bar spans 0..420 and the
		// bottom bar 1500..1920, leaving a 1080 square.
		if(PrefsUtil.getInt("capture_mode", 0) == 0) {
			if(height > width) {
				topMask = new Rect(0, 0, width, (height-width)/2);
				bottomMask = new Rect(0, (height+width)/2, width, height);
			} else {
				// Landscape puts the bars at the sides: for 1920x1080 they span x 0..420 and
				// 1500..1920.
				topMask = new Rect(0, 0, (width-height)/2, height);
				bottomMask = new Rect((width+height)/2, 0, width, height);
			}
		} else {
			 // An unset model defaults to 4:3; only an exact "1:1" takes the square path, and any
			 // other value falls through to the grid type.
			 String multi_grid_model = PrefsUtil.getString("multi_grid_model", "4:3");
			 if("1:1".equals(multi_grid_model)) {
				 if(height > width) {
						topMask = new Rect(0, 0, width, (height-width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
				 } else {
						topMask = new Rect(0, 0, (width-height)/2, height);
						bottomMask = new Rect((width+height)/2, 0, width, height);
				 }
			 } else {
				 String grid_type = PrefsUtil.getString("multi_grid_type", "2x2");
				// Names containing "art" pick a hand-built layout; anything else is parsed as a
				// Size in the final branch.
				if(grid_type.contains("art")) {
					if(grid_type.equals("art_1")) {
						switch(mode) {
						case 0:
						case 2:{
							// Modes 0 and 2 keep a centred band of height width/2. For 1080x1920,
							// topHeight = (1920-540)/2 = 690, so the band runs from 690 to 1230.
							final int topHeight = (height-width/2)/2;
							topMask = new Rect(0, 0, width, topHeight);
							bottomMask = new Rect(0, height - topHeight, width, height);
						}break;
						case 1:
						case 3:{
							// Modes 1 and 3 keep a column width/2 wide inside the centred square.
							// For 1080x1920, leftWidth = 270 and topHeight = 420, leaving x
							// 270..810 and y 420..1500. The two rects drawn here cover above and
							// below the square, while topMask and bottomMask become the side bars.
							final int leftWidth = (width-width/2)/2;
							final int topHeight = (height-width)/2;
							Rect leftTopMask = new Rect(0, 0, width, topHeight);
							Rect rightTopMask = new Rect(0, height - topHeight, width, height);
							topMask = new Rect(0, topHeight, leftWidth, height - topHeight);
							bottomMask = new Rect(width - leftWidth, topHeight, width, height - topHeight);
							canvas.drawRect(leftTopMask, paint);
							canvas.drawRect(rightTopMask, paint);
						}break;
						default:{
							if(height > width) {
								topMask = new Rect(0, 0, width, (height-width)/2);
								bottomMask = new Rect(0, (height+width)/2, width, height);
							} else {
								topMask = new Rect(0, 0, (width-height)/2, height);
								bottomMask = new Rect((width+height)/2, 0, width, height);
							}
						}break;
					}
					}else if(grid_type.equals("art_2")) {
						Path path = new Path();
						// Vertical offset of the centred width-by-width square that every art_2
						// shape is placed in.
						final int topHeight = (height - width)/2;
						// Leg length of the corner triangle; for width 1080 it is
						// (int)(1.38*1080/2) = 745.
						final int triangleLength = (int) (1.38 * width / 2);
						switch(mode) {
						case 0:{
							//右下
							path.moveTo(width, height - triangleLength - topHeight);
							path.lineTo(width - triangleLength, height - topHeight );
							path.lineTo(width, height - topHeight );
							path.close();
						} break;
						case 1:{
							//左下
							path.moveTo(0, height - triangleLength - topHeight);
							path.lineTo(triangleLength, height - topHeight);
							path.lineTo(0, height - topHeight);
							path.close();
						}break;
						case 2:{
							//左上
							path.moveTo(0, topHeight);
							path.lineTo(triangleLength, topHeight);
							path.lineTo(0, triangleLength + topHeight);
							path.close();
						}break;
						case 3:{
							//右上
							path.moveTo(width - triangleLength, topHeight);
							path.lineTo(width, topHeight);
							path.lineTo(width, triangleLength + topHeight);
							path.close();
						}break;
						// Any other mode cuts all four corners of the square with triangles
						// meeting at the midpoints of its sides, leaving a diamond; height/2 is
						// the square's centre row because the square is centred vertically.
						default:{
							path.moveTo(0, topHeight);
							path.lineTo(width/2, topHeight);
							path.lineTo(0, height/2);
							path.close();
							// Each of the first three triangles must be drawn and the path reset
							// here, since only the last path survives to the shared draw below.
							canvas.drawPath(path, paint);
							path.reset();
							//左下
							path.moveTo(0, height/2);
							path.lineTo(0, height - topHeight);
							path.lineTo(width/2,height - topHeight);
							path.close();
							canvas.drawPath(path, paint);
							path.reset();
							//右下
							path.moveTo(width/2,height - topHeight);
							path.lineTo(width, height - topHeight);
							path.lineTo(width,height/2);
							path.close();
							canvas.drawPath(path, paint);
							path.reset();
							//右上
							path.moveTo(width,height/2);
							path.lineTo(width,topHeight);
							path.lineTo(width/2,topHeight);
							path.close();
						}break;
						}
						// Draws the single corner triangle, or the fourth triangle of the default
						// case.
						canvas.drawPath(path, paint);
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, height - topHeight, width, height);
					} else if(grid_type.equals("art_3")) {
						// art_3, art_6 and art_7 only keep the centred square, with no shapes
						// inside it.
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					} else if(grid_type.equals("art_4")) {//2x3
						// This local shadows the mode field and is the size of one unit of the
						// largest 2-wide by 3-tall frame that fits. For 1080x1920, min(540, 640) =
						// 540, giving a 1080x1620 frame with bars 0..150 and 1770..1920 and
						// zero-width side bars.
						final int mode = Math.min(width / 2, height / 3);
						final int realWidth = mode * 2;
						final int realHeight = mode * 3;
						topMask = new Rect(0, 0, width, (height-realHeight)/2);
						bottomMask = new Rect(0, (height+realHeight)/2, width, height);
						final Rect leftMask = new Rect(0, (height-realHeight)/2, (width-realWidth)/2, (height+realHeight)/2);
						final Rect rightMask = new Rect((realWidth + width)/2, (height - realHeight)/2, width, (realHeight + height)/2);
						canvas.drawRect(leftMask, paint);
						canvas.drawRect(rightMask, paint);
					} else if(grid_type.equals("art_5")) {//3x2
						// Same fitting for a 3-wide by 2-tall frame: for 1080x1920, min(360, 960)
						// = 360, giving 1080x720 with bars 0..600 and 1320..1920.
						final int mode = Math.min(width / 3, height / 2);
						final int realWidth = mode * 3;
						final int realHeight = mode * 2;
						topMask = new Rect(0, 0, width, (height-realHeight)/2);
						bottomMask = new Rect(0, (height+realHeight)/2, width, height);
						final Rect leftMask = new Rect(0, (height-realHeight)/2, (width-realWidth)/2, (height+realHeight)/2);
						final Rect rightMask = new Rect((realWidth + width)/2, (height - realHeight)/2, width, (realHeight + height)/2);
						canvas.drawRect(leftMask, paint);
						canvas.drawRect(rightMask, paint);
					} else if(grid_type.equals("art_6")) {
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					} else if(grid_type.equals("art_7")) {
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					} else if(grid_type.equals("art_8")) {
						// Modes 0 and 1 keep the centred square; others keep a centred column
						// height/2 wide. For 1080x1920, adjustWidth = 120, so the side bars span
						// 0..60 and 1020..1080.
						switch (mode) {
						case 0:
						case 1:{
							topMask = new Rect(0, 0, width, (height - width)/2);
							bottomMask = new Rect(0, (height+width)/2, width, height);
						}break;
						default:{
							final int adjustWidth = width - height/2;
							topMask = new Rect(0, 0, adjustWidth/2, height);
							bottomMask = new Rect(width - adjustWidth / 2, 0, width, height);
						}break;
						}
					}else if(grid_type.equals("art_9")) {
						// Paints one quarter of the square: mode 0 bottom right, 1 bottom left, 2
						// top left, 3 top right; any other mode leaves paintRect null and paints
						// no quarter.
						final int topHeight = (height - width)/2;
						Rect paintRect = null;
						switch(mode) {
						case 0:
							paintRect = new Rect(width/2, height/2, width, height-topHeight);
							break;
						case 1:
							paintRect = new Rect(0, height/2, width/2, height-topHeight);
							break;
						case 2:
							paintRect = new Rect(0, topHeight, width/2, height/2);
							break;
						case 3:
							paintRect = new Rect(width/2, topHeight, width, height/2);
							break;
						}
						if(paintRect != null) {
							canvas.drawRect(paintRect, paint);
						}
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					}else if(grid_type.equals("art_11")) {
						// Modes 0 to 3 paint a disc centred on one corner of the square. The
						// radius divides first as an integer: for width 1080 it is 540*1.3 = 702.
						final int topHeight = (height - width)/2;
						switch(mode) {
						case 0:{
							//右下
							canvas.drawCircle(width, height - topHeight , (float) (width / 2 * 1.3), paint);
						} break;
						case 1:{
							//左下
							canvas.drawCircle(0,  height - topHeight, (float) (width / 2 * 1.3), paint);
						}break;
						case 2:{
							//左上
							canvas.drawCircle(0,  topHeight, (float) (width / 2 * 1.3), paint);
						}break;
						case 3:{
							//右上
							canvas.drawCircle(width,  topHeight, (float) (width / 2 * 1.3), paint);
						}break;
						// Any other mode fills the square, then switches to CLEAR so the following
						// circle of diameter width erases a round window.
						default:{
							canvas.drawRect(new Rect(0, topHeight, width, height - topHeight), paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							canvas.drawCircle(width/2, height/2, width/2, paint);
						}break;
						}
						// This xfermode applies to the two masks drawn at the end; it is reset
						// after them.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					} else if(grid_type.equals("art_12")) {
						final int topHeight = (height - width)/2;
						// For width 1080: partWidth = 432, extraHeight = 864, partHeight = 2376.
						// The Point pairs below are end points of slanted grid lines, and crossA
						// to crossD come from intersectLines on two such pairs; with the corner
						// and origin points they form a grid of nine cells.
						final int partWidth = (int) (width * 0.4f);
						final int extraHeight = (int) (width * 0.8f);
						final int partHeight = partWidth + extraHeight + width;
						// corners of the selected cell of the slanted grid:
						// a top left, b top right, c bottom left, d bottom right
						Point a = new Point();
						Point b = new Point();
						Point c = new Point();
						Point d = new Point();
						Point origin_0_0 = new Point(0, 0);
						Point crossLineOffset_0_2 = new Point(partWidth, 0);
						Point crossLineOffset_1_1 = new Point(0, width);
						Point crossLineOffset_1_2 = new Point(partHeight, partWidth);
						Point crossLineOffset_2_1 = new Point(width, partHeight);
						Point crossA = ApplicationUtils.intersectLines(crossLineOffset_0_2, crossLineOffset_2_1, crossLineOffset_1_1, crossLineOffset_1_2);
						Point crossLineOffset_0_3 = new Point(partWidth + extraHeight, 0);
						Point crossLineOffset_2_2 = new Point(width + extraHeight, partHeight);
						Point crossB = ApplicationUtils.intersectLines(crossLineOffset_0_3, crossLineOffset_2_2, crossLineOffset_1_1, crossLineOffset_1_2);
						Point origin_0_1 = new Point(partHeight, 0);
						Point crossLineOffset_1_3 = new Point(0, width + extraHeight);
						Point crossLineOffset_1_4 = new Point(partHeight, partWidth + extraHeight);
						Point crossC = ApplicationUtils.intersectLines(crossLineOffset_0_2, crossLineOffset_2_1, crossLineOffset_1_3, crossLineOffset_1_4);
						Point crossD = ApplicationUtils.intersectLines(crossLineOffset_0_3, crossLineOffset_2_2, crossLineOffset_1_3, crossLineOffset_1_4);
						Point origin_1_0 = new Point(0, partHeight);
						Point origin_1_1 = new Point(partHeight, partHeight);
						int xOffset;
						int yOffset;
						// Each case takes one cell (0 to 7, default for the ninth) and writes its
						// four corners relative to the cell's left edge and top, then sets xOffset
						// and yOffset to the space left over between the cell and a width-sized
						// square. For case 0: a = (0,0), b = (432,0), c = (0,1080), so yOffset =
						// 0.
						switch(mode) {
						case 0:
							a.x = origin_0_0.x - origin_0_0.x;
							a.y = origin_0_0.y - crossLineOffset_0_2.y;
							b.x = crossLineOffset_0_2.x - origin_0_0.x;
							b.y = crossLineOffset_0_2.y - crossLineOffset_0_2.y;
							c.x = crossLineOffset_1_1.x - origin_0_0.x;
							c.y = crossLineOffset_1_1.y - crossLineOffset_0_2.y;
							d.x = crossA.x - origin_0_0.x;
							d.y = crossA.y - crossLineOffset_0_2.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 1:
							a.x = crossLineOffset_0_2.x - crossLineOffset_0_2.x;
							a.y = crossLineOffset_0_2.y - crossLineOffset_0_3.y;
							b.x = crossLineOffset_0_3.x - crossLineOffset_0_2.x;
							b.y = crossLineOffset_0_3.y - crossLineOffset_0_3.y;
							c.x = crossA.x - crossLineOffset_0_2.x;
							c.y = crossA.y - crossLineOffset_0_3.y;
							d.x = crossB.x - crossLineOffset_0_2.x;
							d.y = crossB.y - crossLineOffset_0_3.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 2:
							a.x = crossLineOffset_0_3.x - crossLineOffset_0_3.x;
							a.y = crossLineOffset_0_3.y - origin_0_1.y;
							b.x = origin_0_1.x - crossLineOffset_0_3.x;
							b.y = origin_0_1.y - origin_0_1.y;
							c.x = crossB.x - crossLineOffset_0_3.x;
							c.y = crossB.y - origin_0_1.y;
							d.x = crossLineOffset_1_2.x - crossLineOffset_0_3.x;
							d.y = crossLineOffset_1_2.y - origin_0_1.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 3:
							a.x = crossLineOffset_1_1.x - crossLineOffset_1_1.x;
							a.y = crossLineOffset_1_1.y - crossA.y;
							b.x = crossA.x - crossLineOffset_1_1.x;
							b.y = crossA.y - crossA.y;
							c.x = crossLineOffset_1_3.x - crossLineOffset_1_1.x;
							c.y = crossLineOffset_1_3.y - crossA.y;
							d.x = crossC.x - crossLineOffset_1_1.x;
							d.y = crossC.y - crossA.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 4:
							a.x = crossA.x - crossA.x;
							a.y = crossA.y - crossB.y;
							b.x = crossB.x - crossA.x;
							b.y = crossB.y - crossB.y;
							c.x = crossC.x - crossA.x;
							c.y = crossC.y - crossB.y;
							d.x = crossD.x - crossA.x;
							d.y = crossD.y - crossB.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 5:
							a.x = crossB.x - crossB.x;
							a.y = crossB.y - crossLineOffset_1_2.y;
							b.x = crossLineOffset_1_2.x - crossB.x;
							b.y = crossLineOffset_1_2.y - crossLineOffset_1_2.y;
							c.x = crossD.x - crossB.x;
							c.y = crossD.y - crossLineOffset_1_2.y;
							d.x = crossLineOffset_1_4.x - crossB.x;
							d.y = crossLineOffset_1_4.y - crossLineOffset_1_2.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 6:
							a.x = crossLineOffset_1_3.x - crossLineOffset_1_3.x;
							a.y = crossLineOffset_1_3.y - crossC.y;
							b.x = crossC.x - crossLineOffset_1_3.x;
							b.y = crossC.y - crossC.y;
							c.x = origin_1_0.x - crossLineOffset_1_3.x;
							c.y = origin_1_0.y - crossC.y;
							d.x = crossLineOffset_2_1.x - crossLineOffset_1_3.x;
							d.y = crossLineOffset_2_1.y - crossC.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 7:
							a.x = crossC.x - crossC.x;
							a.y = crossC.y - crossD.y;
							b.x = crossD.x - crossC.x;
							b.y = crossD.y - crossD.y;
							c.x = crossLineOffset_2_1.x - crossC.x;
							c.y = crossLineOffset_2_1.y - crossD.y;
							d.x = crossLineOffset_2_2.x - crossC.x;
							d.y = crossLineOffset_2_2.y - crossD.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						default:
							a.x = crossD.x - crossD.x;
							a.y = crossD.y - crossLineOffset_1_4.y;
							b.x = crossLineOffset_1_4.x - crossD.x;
							b.y = crossLineOffset_1_4.y - crossLineOffset_1_4.y;
							c.x = crossLineOffset_2_2.x - crossD.x;
							c.y = crossLineOffset_2_2.y - crossLineOffset_1_4.y;
							d.x = origin_1_1.x - crossD.x;
							d.y = origin_1_1.y - crossLineOffset_1_4.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						}
						// Half of the leftover centres the cell horizontally and vertically within
						// the square, and topHeight moves it down into the square's place in the
						// view.
						a.x += xOffset/2;
						a.y += yOffset/2 + topHeight;
						b.x += xOffset/2;
						b.y += yOffset/2 + topHeight;
						c.x += xOffset/2;
						c.y += yOffset/2 + topHeight;
						d.x += xOffset/2;
						d.y += yOffset/2 + topHeight;
						// The path visits a, b, d, c so it follows the quadrilateral's outline
						// instead of crossing between diagonal corners.
						Path path = new Path();
						path.moveTo(a.x, a.y);
						path.lineTo(b.x, b.y);
						path.lineTo(d.x, d.y);
						path.lineTo(c.x, c.y);
						path.close();
						// Fills the whole square, then erases the cell path with CLEAR so only the
						// chosen cell stays uncovered; the xfermode is cleared again before the
						// masks are painted.
						canvas.drawRect(new Rect(0, topHeight, width, height - topHeight), paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
						paint.setXfermode(null);
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					}else if(grid_type.equals("art_13")) {
						// The same scheme with one interior crossing, giving four cells (0 to 2,
						// default for the fourth). For width 1080: partWidth = 864 and partHeight
						// = 1944.
						final int topHeight = (height - width)/2;
						final int partWidth = (int) (width * 0.8f);
						final int partHeight = partWidth + width;
						// corners of the selected cell of the slanted grid:
						// a top left, b top right, c bottom left, d bottom right
						Point a = new Point();
						Point b = new Point();
						Point c = new Point();
						Point d = new Point();
						Point crossLineOffset_0_1 = new Point(0, 0);
						Point crossLineOffset_0_2 = new Point(partWidth, 0);
						Point crossLineOffset_0_3 = new Point(partHeight, 0);
						Point crossLineOffset_1_1 = new Point(0, width);
						Point crossLineOffset_1_2 = new Point(partHeight, partWidth);
						Point crossLineOffset_1_3 = new Point(0, partHeight);
						Point crossLineOffset_2_1 = new Point(width, partHeight);
						Point crossLineOffset_2_2 = new Point(partHeight, partHeight);
						Point crossA = ApplicationUtils.intersectLines(crossLineOffset_0_2, crossLineOffset_2_1, crossLineOffset_1_1, crossLineOffset_1_2);
						int xOffset;
						int yOffset;
						switch(mode) {
						case 0:
							a.x = crossLineOffset_0_1.x - crossLineOffset_0_1.x;
							a.y = crossLineOffset_0_1.y - crossLineOffset_0_2.y;
							b.x = crossLineOffset_0_2.x - crossLineOffset_0_1.x;
							b.y = crossLineOffset_0_2.y - crossLineOffset_0_2.y;
							c.x = crossLineOffset_1_1.x - crossLineOffset_0_1.x;
							c.y = crossLineOffset_1_1.y - crossLineOffset_0_2.y;
							d.x = crossA.x - crossLineOffset_0_1.x;
							d.y = crossA.y - crossLineOffset_0_2.y;
							xOffset = width -  d.x;
							yOffset = width - c.y;
							break;
						case 1:
							a.x = crossLineOffset_0_2.x -  crossLineOffset_0_2.x ;
							a.y = crossLineOffset_0_2.y -  crossLineOffset_0_3.y ;
							b.x = crossLineOffset_0_3.x -  crossLineOffset_0_2.x;
							b.y = crossLineOffset_0_3.y -  crossLineOffset_0_3.y;
							c.x = crossA.x -  crossLineOffset_0_2.x;
							c.y = crossA.y -  crossLineOffset_0_3.y;
							d.x = crossLineOffset_1_2.x - crossLineOffset_0_2.x;
							d.y = crossLineOffset_1_2.y - crossLineOffset_0_3.y;
							xOffset = width -  d.x ;
							yOffset = width - c.y ;
							break;
						case 2:
							a.x = crossLineOffset_1_1.x -  crossLineOffset_1_1.x ;
							a.y = crossLineOffset_1_1.y -  crossA.y ;
							b.x = crossA.x -  crossLineOffset_1_1.x;
							b.y = crossA.y -  crossA.y;
							c.x = crossLineOffset_1_3.x - crossLineOffset_1_1.x;
							c.y = crossLineOffset_1_3.y -  crossA.y;
							d.x = crossLineOffset_2_1.x -  crossLineOffset_1_1.x;
							d.y = crossLineOffset_2_1.y -  crossA.y;
							xOffset = width -  d.x;
							yOffset = width -  c.y ;
							break;
						default:
							a.x = crossA.x -  crossA.x ;
							a.y = crossA.y -  crossLineOffset_1_2.y;
							b.x = crossLineOffset_1_2.x -  crossA.x;
							b.y = crossLineOffset_1_2.y -  crossLineOffset_1_2.y;
							c.x = crossLineOffset_2_1.x -  crossA.x;
							c.y = crossLineOffset_2_1.y -  crossLineOffset_1_2.y;
							d.x = crossLineOffset_2_2.x -  crossA.x;
							d.y = crossLineOffset_2_2.y -  crossLineOffset_1_2.y;
							xOffset = width -  d.x ;
							yOffset = width -  c.y ;
							break;
						}
						a.x += xOffset/2;
						a.y += yOffset/2 + topHeight;
						b.x += xOffset/2;
						b.y += yOffset/2 + topHeight;
						c.x += xOffset/2;
						c.y += yOffset/2 + topHeight;
						d.x += xOffset/2;
						d.y += yOffset/2 + topHeight;
						Path path = new Path();
						path.moveTo(a.x, a.y);
						path.lineTo(b.x, b.y);
						path.lineTo(d.x, d.y);
						path.lineTo(c.x, c.y);
						path.close();
						canvas.drawRect(new Rect(0, topHeight, width, height - topHeight), paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
						paint.setXfermode(null);
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					}else if(grid_type.equals("art_14")) {
						// Mode 0 keeps a centred column height/2 wide, as art_8 does for its
						// higher modes; every other mode keeps the centred square.
						switch (mode) {
						case 0: {
							final int adjustWidth = width - height/2;
							topMask = new Rect(0, 0, adjustWidth/2, height);
							bottomMask = new Rect(width - adjustWidth / 2, 0, width, height);
						}break;
						default:{
							topMask = new Rect(0, 0, width, (height - width)/2);
							bottomMask = new Rect(0, (height+width)/2, width, height);
						}break;
						
						}
					}else {
						// Any other name containing "art" falls back to the centred square.
						topMask = new Rect(0, 0, width, (height - width)/2);
						bottomMask = new Rect(0, (height+width)/2, width, height);
					}
					
				} else {
					// Grid names without "art" are parsed into a Size whose width and height
					// fields choose between a horizontal band and a vertical column.
					final Size type = new Size(grid_type);
					if(type.width == 1) {
							// A width of 1 keeps a centred band of height width/type.height. For
							// 1080x1920 with type.height 2, topHeight = (1920-540)/2 = 690.
							final int topHeight = (height - width / type.height )/2;
							topMask = new Rect(0, 0, width, topHeight);
							bottomMask = new Rect(0, height - topHeight, width, height);
					} else {
							// Otherwise keeps a centred column of width height/type.width. For
							// 1080x1920 with type.width 2, leftWidth = (1080-960)/2 = 60.
							final int leftWidth = (width - height / type.width)/2;
							topMask = new Rect(0, 0, leftWidth, height);
							bottomMask = new Rect(width - leftWidth, 0, width, height);
					}
				}
			 }
		}
		// The masks are drawn last, over any cell shapes drawn above, using whatever xfermode the
		// paint holds at this point; later draws start without one.
		canvas.drawRect(topMask, paint);
		canvas.drawRect(bottomMask, paint);
		paint.setXfermode(null);
	}

}
