/*
 * Renders a rounded, flippable collage through the inherited engine, one item per cell in index
 * order. When both a frame bitmap and a custom bitmap are given, drawCollage first resizes the
 * shared config with alignSize and scales clipRect to match, then delegates. drawTo scales each
 * cell to the output and centers it horizontally, shifting it down by clipRect's top. It then
 * loads and flips the bitmap and, if a radius is set, rounds its corners before drawing. Every
 * item counts toward the result and triggers onItemDrawn, whether it loaded or not. saveBitmap
 * writes the file and releases the engine.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;
import com.rensabex.BitmapEngine;
import com.ui.collage.CollageFrameTool;

import java.util.ArrayList;
import java.util.HashMap;

public class RoundedCollageRenderer extends CollageDrawer
{
    /**
     * Holds the config size from before alignment, which is needed to rescale clipRect.
     */
    private int savedWidth;
    private int savedHeight;
    public RoundedCollageRenderer(CollageBounds config,PuzzleLayout2 params,ArrayList itemPaths)
    {
         super(config,params,itemPaths);
    }
    
    @Override
    public Canvas drawCollage(Bitmap frameBitmap,Bitmap customBitmap,int erase_color)
    {   
        
        if(null!=frameBitmap && null!=customBitmap)
        {
           savedWidth = config.width;
           savedHeight = config.height;
           // This changes the config object itself, so every later user of config sees the aligned
           // size.
           Size2 newSize = CollageFrameTool.alignSize(config.width,
                 config.height,
                 frameBitmap.getWidth(),
                 frameBitmap.getHeight(),
                 customBitmap.getWidth(),
                 customBitmap.getHeight());
           config.width = newSize.width;
           config.height = newSize.height;
           // Example: a clip left of 100, with the width going from 1000 to 800, becomes 80.
           config.clipRect.left = config.clipRect.left*newSize.width/savedWidth;
           config.clipRect.top = config.clipRect.top*newSize.height/savedHeight;
           config.clipRect.right = config.clipRect.right*newSize.width/savedWidth;
           config.clipRect.bottom = config.clipRect.bottom*newSize.height/savedHeight;
        }
        return super.drawCollage(frameBitmap, customBitmap, erase_color);
    }
    
    @Override
	public int drawTo(Paint mask, Canvas canvas)
	{
    	if(null!=listener)
    	{
    		listener.onDrawStart();	
    	}
    	
    	// absItemDstRect below is not copied, so the writes at 715-718 go to the Rect held by this
    	// map.
    	HashMap<Integer,Rect> intentToAbsDstRectMap=params.getCellLocationMap();
    	int cornerRound=params.getCellRound();
		int totalRuns=0;
		for(int index=0;index<items.size();index++)
		{
			FlipImageView flipImage=((FlipImageView)params.getCell(index));
		    Rect itemDstRect=flipImage.getDstRect();
		    Rect absItemDstRect=intentToAbsDstRectMap.get(index);
		    
		    String itemPath = (String)items.get(index);
		    Size2 srcWH=BitmapUtils.getImageSize(itemPath);
		    Rect dstRect=new Rect(itemDstRect);
		    dstRect.left=dstRect.left*(config.width)/(config.originalWidth);
			dstRect.right=dstRect.right*(config.width)/(config.originalWidth);
			dstRect.top=dstRect.top*(config.height)/(config.originalHeight);
			dstRect.bottom=dstRect.bottom*(config.height)/(config.originalHeight);
			//center the item horizontally in the view
		    int dx = (config.width-dstRect.width())/2;
		    absItemDstRect.left=dx;
		    // Example: top 150, with the height going from 1000 to 2000 and a clip top of 40,
		    // becomes 340.
		    absItemDstRect.top=absItemDstRect.top*(config.height)/(config.originalHeight)+config.clipRect.top;
		    absItemDstRect.right=(config.width)-dx;
		    absItemDstRect.bottom=absItemDstRect.bottom*(config.height)/(config.originalHeight)+config.clipRect.top;
		    
		    Bitmap bitmap = null;
		    // If the size is unknown, nothing is loaded, but the item is still counted and still
		    // reported as drawn.
		    if(listener!=null && srcWH!=null){
		    	int dstAreaWidth=absItemDstRect.width();
		    	int dstAreaHeight=absItemDstRect.height();
		    	bitmap = listener.loadBitmap(itemPath, srcWH, dstAreaWidth, dstAreaHeight);
		    	
		    	boolean bFlipX = flipImage.isFlipH();
		    	boolean bFlipY = flipImage.isFlipV();
				// Both flags select mode 3, vertical only selects 2, and horizontal only selects
				// 1. With neither flag set, no flip is applied.
				if(bFlipX && bFlipY)
				{
					BitmapEngine.flip(bitmap,3);
				}
				else if(bFlipY)
				{
					BitmapEngine.flip(bitmap,2);
				}
				else if(bFlipX)
				{
					BitmapEngine.flip(bitmap,1);
				}
		    }
		    if (bitmap != null) 
		    {
		    	if (cornerRound != 0) 
				{
					// The rounded copy keeps the bitmap's own size. The engine scales it to the
					// rect, and the copy is recycled right after.
					Bitmap scratch = roundBitmapCorners(bitmap,cornerRound);
					engine.drawBitmap(scratch, null, absItemDstRect, 1);
					BitmapUtils.recycleBitmap(scratch);
				}
				else
				{
					engine.drawBitmap(bitmap, null, absItemDstRect, 1);
				}
		    }
            if(listener!=null){
		    	listener.onItemDrawn();
		    }  
			// This counts the item even when its bitmap was null.
			totalRuns++;
			BitmapUtils.recycleBitmap(bitmap);
		}
		
		if(listener!=null){
			listener.onDrawFinish();
		}
	
		return totalRuns;
	}
    
    /**
     * 得到带圆角的图片
     */
    protected Bitmap roundBitmapCorners( Bitmap bitmap,int cornerRound )
	{
		Rect rect=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap,null, rect, new Paint());
		int width = rect.width();
		int height = rect.height();
		int smaller = width < height ? width : height;
		int roundSize = cornerRound > (smaller / 2) ? (smaller / 2)
				: cornerRound;
		if (roundSize != 0) 
		{
			Paint paint = new Paint();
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
	 * Each corner helper clears the wedge between its corner and a quarter arc of radius roundSize
	 * using the DST_OUT paint. Here the arc starts at -90 and sweeps -90 degrees toward the left
	 * edge.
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
     * The engine is released whatever the result, so this must be the last call that uses it.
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
