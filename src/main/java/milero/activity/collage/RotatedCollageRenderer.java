/*
 * Draws items straight onto the given canvas with the mask paint, clipped to config.clipRect.
 * Items are drawn in the sequence from the layout's draw order, so later entries cover earlier
 * ones. For each item, a bitmap sized to the cell is loaded, with width and height swapped for
 * EXIF rotation. It is then scaled to the cell rect converted to output scale, rotated by the
 * cell's angle, and centered on the cell's position. Listener callbacks mark the start, each drawn
 * item and the finish, and the return value counts the drawn items.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.exif.ExifWrapper;
import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;

import java.util.ArrayList;
import java.util.HashMap;

public class RotatedCollageRenderer extends CollageDrawer{

	    public RotatedCollageRenderer(CollageBounds config,PuzzleLayout2 params,ArrayList itemPaths)
		{
	    	super(config,params,itemPaths);
		}
		
		@Override
		public int drawTo(Paint mask, Canvas canvas)
		{
			if(null!=listener)
			{
				listener.onDrawStart();	
			}
			Bitmap bitmap = null;
			// The cell rect is copied below, so offsetting and scaling it leave the map's rects
			// unchanged.
			HashMap<Integer,Rect> intentToAbsDstRectMap=params.getCellLocationMap();
			
			canvas.clipRect(config.clipRect);
			
			int totalRuns = 0;
			for(int reserveOrderInt=0;reserveOrderInt<items.size();reserveOrderInt++){
				// The draw order holds cell indices as Floats, and params must be a CollageView.
				// An order of [2,0,1] draws item 2 first, so item 1 ends up on top.
				int drawOrderIndex = (int) ((Float) ((CollageView)params).getDrawOrder().get(reserveOrderInt)).floatValue();
				//1.get src file position of specific order index
				Rect dstRect = params.getCell(drawOrderIndex).getDstRect();
				Rect absItemDstRect=new Rect(intentToAbsDstRectMap.get(drawOrderIndex));
				String itemPath = (String)items.get(drawOrderIndex);
				//2.get src file size of specific order index
				Size2 srcWH=BitmapUtils.getImageSize(itemPath); 
				
				if(listener!=null){
					int dstAreaWidth=absItemDstRect.width();
					int dstAreaHeight=absItemDstRect.height();
					//1.get src file rotate angle
					int angle=ExifWrapper.getRotationDegrees(itemPath);
					// if the photo has been saved with a rotation degree,swap the dst W and H value
					if(angle%180!=0)
					{
						// A 90 or 270 tag swaps the requested area, so a 300x200 cell asks for
						// 200x300.
						dstAreaWidth=absItemDstRect.height();
						dstAreaHeight=absItemDstRect.width();
					}					
					bitmap =listener.loadBitmap(itemPath, srcWH, dstAreaWidth, dstAreaHeight);
				}
				
				if(bitmap!=null && !bitmap.isRecycled() && srcWH!=null){
				    // These offsets center the layout's area inside the original size: an original
				    // width of 1000 and a layout width of 800 add 100. The offset is applied in
				    // original coordinates, before scaling at 569.
				    int extraLeftOffset=(config.originalWidth-params.getWidth())/2;
				    int extraTopOffset=(config.originalHeight-params.getHeight())/2;				    
					absItemDstRect.left=absItemDstRect.left+extraLeftOffset;
					absItemDstRect.top=absItemDstRect.top+extraTopOffset ;
					absItemDstRect.right=absItemDstRect.right+extraLeftOffset ;
					absItemDstRect.bottom=absItemDstRect.bottom+extraTopOffset;
					
					Rect tmpRect = new Rect(dstRect);
					// The scaled size becomes the bitmap size. A crop 400 wide, going from 1000 to
					// 500, yields 200.
					tmpRect.left=tmpRect.left*(config.width)/(config.originalWidth);
					tmpRect.top=tmpRect.top*(config.height)/(config.originalHeight);
					tmpRect.right=tmpRect.right*(config.width)/(config.originalWidth);
					tmpRect.bottom=tmpRect.bottom*(config.height)/(config.originalHeight);

					//3.scale src file to src mapping size
					Bitmap scratch = Bitmap.createScaledBitmap(bitmap, tmpRect.width(), tmpRect.height(), true);
					if(null!=scratch&&scratch!=bitmap)
					{
					   bitmap.recycle();
					   bitmap=scratch;
					}
					// Example: a left edge of 100 after the offset, scaled by 500/1000, becomes
					// 50.
					absItemDstRect.left=absItemDstRect.left*(config.width)/(config.originalWidth);
					absItemDstRect.top=absItemDstRect.top*(config.height)/(config.originalHeight);
					absItemDstRect.right=absItemDstRect.right*(config.width)/(config.originalWidth);
					absItemDstRect.bottom=absItemDstRect.bottom*(config.height)/(config.originalHeight);

					//2.get src file rotate angle
					int angle=((RotateImageView2)params.getCell(drawOrderIndex)).getAngle();

					
					// This normalizes the angle: -90 becomes 270 and 450 becomes 90.
					if(angle<0)
					{
						angle=angle+360;
					}
					angle=angle%360;

					//3.rotate bitmap
					if(angle!=0)
					{
						scratch=BitmapUtils.rotateAndFlip(bitmap, angle, 0);
						if(null!=scratch&&scratch!=bitmap)
						{
							bitmap.recycle();
							bitmap= scratch;
						}
					}

					//4.draw scaled and rotated bitmap to canvas
					drawRotatedBitmap(canvas, mask, bitmap,tmpRect,absItemDstRect);
				
					if(listener!=null)
					{
						listener.onItemDrawn();
						
					}
						
					totalRuns++;
				}
				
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
		 * Moves the bitmap so its center matches the center of an imgRect-sized box at dstRect's
		 * top-left, drawing it at its own size. A 200x100 crop rotated to 100x200 gets offsets of
		 * left + 50 and top - 50, so the rotation stays about the cell's center.
		 */
		private void drawRotatedBitmap(Canvas canvas, Paint mask, Bitmap bitmap, Rect imgRect, Rect dstRect) 
		{
			if(bitmap==null||dstRect==null){
				return;
			}
			Matrix matrix = new Matrix();  
	           
	        //center the bitmap in the image rect placed at the dst rect's top-left
			matrix.preTranslate(dstRect.left + imgRect.width() / 2 - bitmap.getWidth() / 2,
					dstRect.top + imgRect.height() / 2 - bitmap.getHeight() / 2);
			
			canvas.drawBitmap(bitmap, matrix, mask);
		}

}
