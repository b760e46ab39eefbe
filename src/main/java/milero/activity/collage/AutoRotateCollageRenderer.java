/*
 * Renders a grid collage through the inherited engine, one item per layout cell in index order.
 * The cell rectangles are first centered into the configured output size, and their joint bounding
 * box decides which cell edges are inner and which are outer. For each item, drawTo asks the
 * listener for a bitmap, crops it to the cell's region, and applies the cell's recorded rotations
 * and flips. It then insets the inner edges by the scaled margin and, if a corner radius is set,
 * rounds the corners before drawing. saveBitmap writes the engine's result to a file and then
 * releases the engine.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.exif.ExifWrapper;
import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;
import com.ui.collage.CollageFrameTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AutoRotateCollageRenderer extends CollageDrawer{

	    public AutoRotateCollageRenderer(CollageBounds config,PuzzleLayout2 params,ArrayList itemPaths)
		{
	    	super(config,params,itemPaths);
		}
		
		/**
		 * Returns how many items were actually drawn. An item whose bitmap fails to load is
		 * skipped and not counted.
		 */
		@Override
		public int drawTo(Paint mask, Canvas canvas)
		{
			// With no listener no bitmap is ever loaded, so every item is skipped and the result
			// is 0.
			if(null!=listener)
			{
				listener.onDrawStart();	
			}
			
			//backup mapping, which is needed to shuffle position
			HashMap<Integer,Rect> intentToAbsDstRectMap=new HashMap<Integer,Rect>(params.getCellLocationMap());

			Size2 expectSize = new Size2(config.width, config.height);
			// Every later read of the map comes after this call, so each one sees its result.
			CollageFrameTool.centerRectMap(expectSize, intentToAbsDstRectMap);
			
			PuzzleLayout layout = (PuzzleLayout)params;
			// The margin is scaled from the original width to the output width in float and
			// truncated: margin 10 going from 1000 to 500 gives 5, and margin 3 gives 1.5, which
			// becomes 1.
			int margin = (int)(layout.getMargin() * 1.0f * config.width / config.originalWidth);
			// Unlike the margin, the corner radius is used without scaling.
			int corner = layout.getCellRound();
	    	// 计算所有的cell组合的大小	
	    	Rect wholeAreaRect = new Rect();
	    	// Builds the bounding box of all cells. The first cell initializes each side,
	    	// and with no items the box stays empty.
	    	for (int i = 0; i < items.size(); i++) {
	    		// Example: cells (0,0,100,100) and (100,0,200,150) give a box of (0,0,200,150).
	    		Rect tempRect = new Rect(intentToAbsDstRectMap.get(i));
	    		
	    		if (i == 0 || wholeAreaRect.left > tempRect.left) {
	    			wholeAreaRect.left = tempRect.left;
				}
	    		if (i == 0 ||wholeAreaRect.top > tempRect.top) {
	    			wholeAreaRect.top = tempRect.top;
				}
	    		if (i == 0 ||wholeAreaRect.right < tempRect.right) {
	    			wholeAreaRect.right = tempRect.right;
				}
	    		if (i == 0 ||wholeAreaRect.bottom < tempRect.bottom) {
	    			wholeAreaRect.bottom = tempRect.bottom;
				}
	    	}
	    	
	    	int totalRuns = 0;
	    	Bitmap bitmap = null;
			for(int index = 0; index < items.size(); index++){
				// Each cell must be a RotateRecordImageView, or the cast throws.
				RotateRecordImageView rrImage = (RotateRecordImageView)params.getCell(index);
			    // This rect is in the coordinate space of srcWH and is mapped to the loaded
			    // bitmap's pixels below.
			    Rect itemDstRect = rrImage.getDstRect();
			    Rect absItemDstRect = new Rect(intentToAbsDstRectMap.get(index));
				String itemPath = (String)items.get(index);
				Size2 srcWH = AspectRatioUtil.clampAspectRatio(BitmapUtils.getImageSize(itemPath));
				//1.get src file rotate angle
				int angle=ExifWrapper.getRotationDegrees(itemPath);
				// if the photo has been saved with a rotation degree,swap the src W and H value
				if(angle%180!=0)
				{
					// Example: a 4000x3000 image tagged 90 or 270 becomes 3000x4000. A 180 tag
					// leaves it unchanged.
					srcWH=new Size2(srcWH.height,srcWH.width);
				}
				if(listener!=null){
					// The load size uses the raw image size, not the clamped or swapped srcWH.
					Size2 expectedSize = BitmapUtils.getImageSize(itemPath);
					int dstAreaWidth = 0;
					int dstAreaHeight = 0;
					// An image larger than the output in either dimension gets one side fitted.
					// For a portrait output of 1080x1920 and a 4000x3000 image, the width is 1080
					// and the height is 1080*3000/4000 = 810. For a landscape output of 1920x1080,
					// the height is 1080 and the width is 1440.
					if(expectedSize.width > config.width || expectedSize.height > config.height){
						boolean isPortrait = (config.width < config.height);
						if(isPortrait){
				    		dstAreaWidth = config.width;
				    		dstAreaHeight = dstAreaWidth * expectedSize.height / expectedSize.width;
				    	}else{
				    		dstAreaHeight = config.height;
				    		dstAreaWidth = dstAreaHeight * expectedSize.width / expectedSize.height;
				    	}	
					}else{
						dstAreaWidth = expectedSize.width;
						dstAreaHeight = expectedSize.height;
					}
					
					bitmap = listener.loadBitmap(itemPath, expectedSize, dstAreaWidth, dstAreaHeight);
				}
				
				if(bitmap!=null && !bitmap.isRecycled() && srcWH!=null){
					// 1.scale src file to src mapping size
					Rect dstRect = new Rect(itemDstRect);
					// This scales the crop from srcWH units to bitmap pixels, multiplying before
					// dividing to keep precision. With srcWH width 4000, a bitmap width of 1000
					// and left 800, the new left is 200.
					dstRect.left = dstRect.left*bitmap.getWidth()/srcWH.width;
					dstRect.right = dstRect.right*bitmap.getWidth()/srcWH.width;
					dstRect.top = dstRect.top*bitmap.getHeight()/srcWH.height;
					dstRect.bottom = dstRect.bottom*bitmap.getHeight()/srcWH.height;
					
					Bitmap tmpBitmap = BitmapUtils.copyRegion(bitmap, dstRect);
					// The old bitmap is recycled only when a distinct copy came back. If the copy
					// were the same object, recycling it would destroy the bitmap still in use.
					if(null != tmpBitmap && tmpBitmap != bitmap){
						bitmap.recycle();
						bitmap = tmpBitmap;
					}
					
					// 2.get src file rotate angle
					ArrayList<Float> rotation = rrImage.getRotateRecords();
					// 3.rotate bitmap
					if(!rotation.isEmpty()){
						tmpBitmap = rotateBitmap(bitmap, rotation);
						if(null != tmpBitmap && tmpBitmap != bitmap){
							bitmap.recycle();
							bitmap = tmpBitmap;
						}
					}
					
					// 内侧边缩进margin，最外侧边不变
					absItemDstRect.left = absItemDstRect.left > wholeAreaRect.left ? absItemDstRect.left + margin : absItemDstRect.left;
					absItemDstRect.top = absItemDstRect.top > wholeAreaRect.top ? absItemDstRect.top + margin : absItemDstRect.top;
					absItemDstRect.right = (absItemDstRect.right < wholeAreaRect.right) ? absItemDstRect.right - margin : absItemDstRect.right;
					absItemDstRect.bottom = absItemDstRect.bottom < wholeAreaRect.bottom ? absItemDstRect.bottom - margin : absItemDstRect.bottom;
					
					// 4.draw scaled and rotated bitmap to canvas
					if (corner != 0) 
					{
						// The rounded copy is sized to the destination rect and recycled right
						// after drawing. The source bitmap is recycled at the end of the
						// iteration.
						tmpBitmap = roundBitmapCorners(bitmap, absItemDstRect, corner);
						engine.drawBitmap(tmpBitmap, null, absItemDstRect, 1);
						BitmapUtils.recycleBitmap(tmpBitmap);
					}
					else
					{
						Log.w(TAG, "src_bitmap:"+ bitmap.getWidth() + "," + bitmap.getHeight());
						engine.drawBitmap(bitmap, null, absItemDstRect, 1);
					}
				
					if(listener!=null)
					{
						listener.onItemDrawn();
					}
					totalRuns++;
				}
				
				// This runs for every item, drawn or not, so no loaded bitmap outlives its
				// iteration.
				BitmapUtils.recycleBitmap(bitmap);
				bitmap = null;
			}
			
			if(listener!=null)
			{
				listener.onDrawFinish();
			}

		
			return totalRuns;
		}
		
		/**
		 * Builds one matrix by post-concatenating each record, so later records act on the result
		 * of earlier ones. For example, [90, -1] rotates by 90 and then mirrors horizontally.
		 * Angles are truncated to int, so 45.7 becomes 45. The method returns null on a null input
		 * or OutOfMemoryError, and the caller then keeps the unrotated bitmap.
		 */
		private Bitmap rotateBitmap(Bitmap bitmap, ArrayList<Float> rotation){
			if(bitmap!=null){
				Matrix matrix = new Matrix();
				Iterator<Float> iterator = rotation.iterator();
				while(iterator.hasNext()){
					int angle = (int)(iterator.next().floatValue());
					// -1 and -2 mark a horizontal and a vertical flip
					if(angle==-1)
					{
						matrix.postScale(-1, 1);
					}
					else if(angle==-2)
					{
						matrix.postScale(1, -1);
					}
					else
					{
						matrix.postRotate(angle);
					}
				}
				Bitmap dst = null;
				try {
					// With a rotation matrix, the new bitmap takes the rotated bounds: a 300x200
					// source rotated 90 becomes 200x300.
					dst = Bitmap.createBitmap(bitmap, 0, 0, 
								bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				return dst;
			}
			return null;
		}
		
		/**
		 * Scales the whole bitmap into a new ARGB_8888 bitmap the size of the destination rect. It
		 * then erases the four corner wedges with DST_OUT, which leaves them transparent. The
		 * radius is clamped to half the shorter side: a 200x120 rect with corner 80 gets 60. The
		 * caller owns the result, and the input is not recycled here.
		 */
		protected Bitmap roundBitmapCorners( Bitmap bitmap, Rect absItemDstRect, int corner )
		{
			Bitmap output = Bitmap.createBitmap(absItemDstRect.width(), absItemDstRect.height(),  
					Bitmap.Config.ARGB_8888);  
	        Canvas canvas = new Canvas(output);//建立画布  
	        Paint paint = new Paint();  
	        canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(0,0,absItemDstRect.width(),absItemDstRect.height()), paint);
	        int width = absItemDstRect.width();
			int height = absItemDstRect.height();
			int smaller = width < height ? width : height;
			int roundSize = corner > (smaller / 2) ? (smaller / 2) : corner;
			if (roundSize != 0) 
			{
				paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				drawTopLeftCorner(canvas, paint, width, height, roundSize);
				drawTopRightCorner(canvas, paint, width, height, roundSize);
				drawBottomLeftCorner(canvas, paint, width, height, roundSize);
				drawBottomRightCorner(canvas, paint, width, height, roundSize);
			}
	        return output;
		}
		/**
		 * Traces a closed path from the corner point along both edges and back along the quarter
		 * arc of a circle of radius roundSize. Painting it with DST_OUT clears the area outside
		 * the arc. The other three helpers do the same for their own corners.
		 */
		protected void drawTopLeftCorner(Canvas canvas,Paint paint,int width,int height,int roundSize) 
		{
			Path path1 = new Path();
			path1.moveTo(0, roundSize);
			path1.lineTo(0, 0);
			path1.lineTo(roundSize, 0);
			RectF rectf = new RectF(0, 0, roundSize * 2, roundSize * 2);
			path1.arcTo(rectf, -90, -90);
			path1.close();
			canvas.drawPath(path1, paint);
		}

		protected void drawBottomLeftCorner(Canvas canvas,Paint paint,int width,int height,int roundSize)
		{
			Path path2 = new Path();
			path2.moveTo(0, height - roundSize);
			path2.lineTo(0, height);
			path2.lineTo(roundSize, height);
			RectF rectf = new RectF(0, height - roundSize * 2, 0 + roundSize * 2,height);
			path2.arcTo(rectf, 90, 90);
			path2.close();
			canvas.drawPath(path2, paint);
		}

		protected void drawTopRightCorner(Canvas canvas, Paint paint,int width, int height,int roundSize)
		{
			Path path3 = new Path();
			path3.moveTo(width, roundSize);
			path3.lineTo(width, 0);
			path3.lineTo(width - roundSize, 0);
			RectF rectf = new RectF(width - roundSize * 2, 0, width, 0 + roundSize * 2);
			path3.arcTo(rectf, -90, 90);
			path3.close();
			canvas.drawPath(path3, paint);
		}

		protected void drawBottomRightCorner(Canvas canvas, Paint paint, int width, int height, int roundSize) 
		{
			Path path4 = new Path();
			path4.moveTo(width - roundSize, height);
			path4.lineTo(width, height);
			path4.lineTo(width, height - roundSize);
			RectF rectf = new RectF(width - roundSize * 2, height - roundSize * 2,width, height);
			path4.arcTo(rectf, 0, 90);
			path4.close();
			canvas.drawPath(path4, paint);
		}
	
		/**
		 * Writes the engine's content to dstPath, where an error code of 0 means success. The
		 * engine is released whatever the result, so this must be the last call that uses it.
		 */
		@Override
		public boolean saveBitmap(Bitmap bitmap, String dstPath, int erase_color) 
		{
			int errorCode=engine.saveFile(dstPath);
			boolean success=(errorCode==0);
			engine.release();
			return success;
		}
	
}
