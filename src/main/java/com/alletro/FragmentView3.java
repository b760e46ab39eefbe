/*
 * Shows two images in one view: one fills the whole view and the other appears in an inset square,
 * half the view's width wide, that can be dragged. The cameraFront flag decides which slot is the
 * inset: left when true, right when false. setImages decodes the two paths and crops the inset
 * image to a circle, and onDraw lays out the full image, the inset, dark placeholders for missing
 * images, or raw pixels from setPixels. setDeleteImage swaps a slot for an outlined copy kept in
 * overlayBitmap, with undoBitmap holding the replaced bitmap for undoDelete.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;

import java.util.List;

public class FragmentView3 extends View {

	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	private OnFragmentItemClickListener listener;
	private int viewWidth;
	private int viewHeight;
	private Rect viewRect;
	/**
	 * Fill colour for placeholders, and also the mask paint in cropToCircle; onDraw briefly
	 * switches it to a translucent colour and restores it.
	 */
	private Paint paint = new Paint();
	/**
	 * Centre of the inset in view pixels; a value of 0 means it has not been placed yet, and
	 * onDraw then puts it at half the width and three quarters of the height.
	 */
	private int circleX;
	private int circleY;
	private float downX;
	private float downY;
	/**
	 * Centre captured on ACTION_DOWN so that each move is applied as an offset from where the drag
	 * began.
	 */
	private float startCircleX;
	private float startCircleY;
	private boolean touchOnCircle;
	private boolean cameraFront = false;
	private boolean secondaryOnly;
	/**
	 * Set on ACTION_DOWN and returned for every event, so a gesture is only kept when the down
	 * landed on a region that holds an image.
	 */
	private boolean touchHit = false;
	private int[] pixels;
	private int pixelWidth;
	private int pixelHeight;
	private PaintFlagsDrawFilter drawFilter;
	/**
	 * overlayBitmap is the outlined copy made by the draw overlay methods; undoBitmap is the slot
	 * bitmap it replaced.
	 */
	private Bitmap overlayBitmap;
	private Bitmap undoBitmap;
	private boolean touchEnabled = true;

	public FragmentView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(0xff272b32);
		paint.setStyle(Paint.Style.FILL);
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public void setOnFragmentItemClickListener(OnFragmentItemClickListener listener){
		this.listener = listener;
	}

	public void setCameraDirection(boolean front){
		cameraFront = front;
	}
	
	public boolean getCameraDirection(){
		return cameraFront;
	}
	
	/**
	 * Index 0 goes to the left slot and 1 to the right; the inset slot's image is cropped to a
	 * circle, which recycles the decoded original. An empty list clears both slots without
	 * recycling them.
	 */
	public void setImages(List<String> bitmap, boolean secondaryOnly) {
		this.secondaryOnly = secondaryOnly;
		if (bitmap.size() > 0) {
			if (cameraFront) {
				leftBitmap = decodeImage(bitmap.get(0));
				leftBitmap = cropToCircle(leftBitmap);
				rightBitmap = decodeImage(bitmap.get(1));
			} else {
				leftBitmap = decodeImage(bitmap.get(0));
				rightBitmap = decodeImage(bitmap.get(1));
				rightBitmap = cropToCircle(rightBitmap);
			}
		} else {
			leftBitmap = null;
			rightBitmap = null;
		}
		invalidate();
	}
	
	/**
	 * First puts back whichever slot currently shows the overlay, so at most one slot is marked at
	 * a time. It then outlines the chosen slot: a ring for the inset slot, a rectangle for the
	 * full slot. Positions other than 0 and 1 only do the restore.
	 */
	public void setDeleteImage(int position){
		if (overlayBitmap != null) {
			if (leftBitmap == overlayBitmap) {
				leftBitmap = undoBitmap;
			} else if (rightBitmap == overlayBitmap) {
				rightBitmap = undoBitmap;
			}
		}
		switch (position) {
		case 0:
			undoBitmap = leftBitmap;
			if(cameraFront) {
				drawCircleOverlay(leftBitmap);
			}else {
				drawSquareOverlay(leftBitmap);
			}
			leftBitmap = overlayBitmap;
			break;
		case 1:
			undoBitmap = rightBitmap;
			if(cameraFront) {
				drawSquareOverlay(rightBitmap);
			}else {
				drawCircleOverlay(rightBitmap);
			}
			rightBitmap = overlayBitmap;
			break;
		}
		invalidate();
	}
	
	public void undoDelete(int position){
		BitmapUtils.recycleBitmap(overlayBitmap);
		switch (position) {
		case 0:
			leftBitmap = undoBitmap;
			break;
		case 1:
			rightBitmap = undoBitmap;
			break;
		}
		invalidate();
	}
	

	  // 绘制矩形遮罩
    private void drawSquareOverlay(Bitmap originalBitmap) {
    	// A null or recycled source leaves overlayBitmap as it was, and the caller still assigns
    	// it to the slot.
    	if(originalBitmap == null || originalBitmap.isRecycled()) return;
    	BitmapUtils.recycleBitmap(overlayBitmap);
        // 创建一个可修改的Bitmap副本
    	overlayBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(overlayBitmap);

        // 获取Bitmap的尺寸
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 创建矩形框的Paint对象
        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE); // 设置矩形框颜色
        rectPaint.setStrokeWidth(ApplicationUtils.dpToPx(10)); // 设置矩形框线条宽度
        rectPaint.setStyle(Paint.Style.STROKE); // 设置为描边样式

        // 在图像上绘制原始Bitmap
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // 在图像的四周绘制白色矩形框
        canvas.drawRect(0, 0, width, height, rectPaint);
    }
    
    // 绘制圆形遮罩
    private void drawCircleOverlay(Bitmap originalBitmap) {   
    	if(originalBitmap == null || originalBitmap.isRecycled()) return;
    	BitmapUtils.recycleBitmap(overlayBitmap);
        // 创建一个可修改的Bitmap副本
    	overlayBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // 创建圆形框的Paint对象
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE); // 设置圆形框颜色
        float strokeWidth = ApplicationUtils.dpToPx(5);
        circlePaint.setStrokeWidth(strokeWidth); // 设置圆形框线条宽度
        circlePaint.setStyle(Paint.Style.STROKE); // 设置为描边样式
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        // 绘制一个圆形框，圆心坐标与半径取图像宽度的一半
        canvas.drawCircle(originalBitmap.getWidth() / 2, originalBitmap.getWidth() / 2, 
        		originalBitmap.getWidth() / 2 - strokeWidth / 2, circlePaint);

    }
	
	@Override
	public void setEnabled(boolean enable) {
		touchEnabled = enable;
		super.setEnabled(enable);
	}

	/**
	 * Keeps the array by reference and uses postInvalidate, so it can be called off the UI thread.
	 * The pixels are drawn at the inset's top-left corner with pixelWidth as the row stride.
	 */
	public void setPixels(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.pixelWidth = width;
		this.pixelHeight = height;
		this.postInvalidate();
	}
	
	public Bitmap decodeImage(String image){
		return image != null ? BitmapFactory.decodeFile(image) : null;		
	}
	
	/**
	 * Takes the centred square and keeps only the disc inside it. For 640x480, size is 480, x is
	 * 80 and y is 0. The filled circle is drawn first, then SRC_IN keeps only source pixels where
	 * that circle is opaque. The input bitmap is recycled, so callers must use only the returned
	 * bitmap.
	 */
	public Bitmap cropToCircle(Bitmap originalBitmap) {
		if (originalBitmap == null)
			return null;

		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		int size = Math.min(width, height);
		int x = 0;
		int y = 0;

		// 计算裁剪正方形的偏移
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		// The negated offsets shift the source so that its centred square lands at the origin of
		// the new bitmap.
		if (width <= height) {
			top = (height - width) / 2;
			x = 0;
			y = top;
		} else {
			left = (width - height) / 2;
			x = left;
		}

		// 创建一个正方形的 Bitmap
		Bitmap squareBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(squareBitmap);

		// 绘制圆形遮罩
		canvas.drawCircle(size / 2, size / 2, size / 2, paint);

		// 保留圆形区域内的内容
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalBitmap, -x, -y, paint);

		// 清除 Paint 的 Xfermode，以便后续绘制不受影响
		paint.setXfermode(null);
		originalBitmap.recycle();

		return squareBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(drawFilter);
		// Size is reread on every draw. viewWidth also sets the inset's height, so the inset stays
		// square at half the view's width.
		viewHeight = getHeight();
		viewWidth = getWidth();
		viewRect = new Rect(0, 0, viewWidth, viewHeight);
		if (circleX == 0) {
			circleX = viewWidth / 2;
			circleY = viewHeight * 3 / 4;
		}
		// Front camera: right fills the view and left is the inset. The first block handles the
		// secondary-only look, and the !secondaryOnly block then paints the full two-image layout
		// over it.
		if (cameraFront) {
			if(leftBitmap == null){
				if (rightBitmap != null) {
					canvas.drawBitmap(rightBitmap,
							new Rect(0, 0, rightBitmap.getWidth(),
									rightBitmap.getHeight()), viewRect, null);
				} else {
					canvas.drawRect(viewRect, paint);
				}
				
				// With no inset image, the raw pixels take the inset's place.
				if(pixels != null){
					canvas.drawBitmap(pixels, 0, pixelWidth, getCircleLeft(), getCircleTop(), pixelWidth, pixelHeight, true, paint);
				}
			}else {
				if(rightBitmap != null){
					canvas.drawBitmap(rightBitmap,
							new Rect(0, 0, rightBitmap.getWidth(),
									rightBitmap.getHeight()), viewRect, null);
				}
				
				// The destination is a square of side viewWidth/2 centred on the inset centre.
				canvas.drawBitmap(leftBitmap, 
						new Rect(0, 0, leftBitmap.getWidth(), leftBitmap.getHeight()), 
						new Rect(getCircleLeft(), getCircleTop(), circleX + viewWidth / 4, 
								circleY + viewWidth / 4), null);
			}
			
			if(!secondaryOnly) {
				if (rightBitmap == null) {
					canvas.drawRect(viewRect, paint);
				} else {
					canvas.drawBitmap(rightBitmap,
							new Rect(0, 0, rightBitmap.getWidth(),
									rightBitmap.getHeight()), viewRect, null);
				}
				
				if (leftBitmap == null) {
					// Translucent placeholder for an empty inset; the opaque colour is restored
					// because later fills and cropToCircle share this paint.
					paint.setColor(0xbf272b32);
					canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
					paint.setColor(0xff272b32);
				} else {
					canvas.drawBitmap(leftBitmap,
							new Rect(0, 0, leftBitmap.getWidth(),
									leftBitmap.getHeight()), new Rect(
									getCircleLeft(), getCircleTop(), circleX
											+ viewWidth / 4, circleY + viewWidth
											/ 4), null);
				}
			}
			
			
		} else {
			// Back camera: left fills the view and right is the inset.
			if (leftBitmap != null) {
				canvas.drawBitmap(leftBitmap,
						new Rect(0, 0, leftBitmap.getWidth(),
								leftBitmap.getHeight()), viewRect, null);
			}
			// With no inset image, a placeholder circle is drawn unless secondaryOnly is set and a
			// full image exists; in that case the raw pixels are drawn instead.
			if (rightBitmap == null) {				
				if(leftBitmap == null){
					paint.setColor(0xbf272b32);
					canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
					paint.setColor(0xff272b32);
				}else if(!secondaryOnly){
					paint.setColor(0xbf272b32);
					canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
					paint.setColor(0xff272b32);
				}else if(pixels != null){
					canvas.drawBitmap(pixels, 0, pixelWidth, getCircleLeft(), getCircleTop(), pixelWidth, pixelHeight, true, paint);
				}
			}else {
				canvas.drawBitmap(rightBitmap,
						new Rect(0, 0, rightBitmap.getWidth(),
								rightBitmap.getHeight()), new Rect(
								getCircleLeft(), getCircleTop(), circleX
								+ viewWidth / 4, circleY + viewWidth
								/ 4), null);
			}
			
			if(!secondaryOnly) {
				if (leftBitmap == null) {
					canvas.drawRect(viewRect, paint);
				} else {
					canvas.drawBitmap(leftBitmap,
							new Rect(0, 0, leftBitmap.getWidth(),
									leftBitmap.getHeight()), viewRect, null);
				}
				if (rightBitmap == null) {
					paint.setColor(0xbf272b32);
					canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
					paint.setColor(0xff272b32);
				}else {
					canvas.drawBitmap(rightBitmap,
							new Rect(0, 0, rightBitmap.getWidth(),
									rightBitmap.getHeight()), new Rect(
									getCircleLeft(), getCircleTop(), circleX
											+ viewWidth / 4, circleY + viewWidth
											/ 4), null);
				}				
			}
			
		}
	}
	
	/**
	 * Example: viewWidth 1080 and circleX 540 give a left edge of 270.
	 */
	public int getCircleLeft(){
		return circleX - viewWidth / 4;
	}
	
	public int getCircleTop(){
		return circleY - viewWidth / 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, returning false lets the gesture pass to other views.
		if (touchEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				startCircleX = circleX;
				startCircleY = circleY;
				// The hit test is the inset's square bounding box, not the circle itself.
				touchOnCircle = isInsideCircle(downX, downY);
				if (cameraFront) {
					if ((leftBitmap != null && touchOnCircle) 
							|| rightBitmap != null && !touchOnCircle) {
						touchHit = true;
					}else {
						touchHit = false;
					}
				} else {
					if ((rightBitmap != null && touchOnCircle) 
							|| leftBitmap != null && !touchOnCircle) {
						touchHit = true;
					}else {
						touchHit = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					// A touch on the inset counts as a tap only if it moved less than 5 px on each
					// axis; a touch outside is reported on any release. The position is the slot
					// index of the region touched.
					if(touchOnCircle) {
						if (Math.abs(event.getX() - downX) < 5
								&& Math.abs(event.getY() - downY) < 5) {
							listener.onItemClick3(touchOnCircle, cameraFront ? 0 : 1);
						}
					}else {
						listener.onItemClick3(touchOnCircle, cameraFront ? 1 : 0);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag only moves the inset while the full-view slot holds an image.
				Bitmap bitmap = cameraFront ? rightBitmap : leftBitmap;
				if (touchOnCircle && bitmap != null) {
					circleX = (int) (startCircleX + (event.getX() - downX));
					circleY = (int) (startCircleY + (event.getY() - downY));
					// The clamps keep the whole inset inside the view. With a 1080x1920 view,
					// circleX stays in 270..810 and circleY in 270..1650.
					if (circleX < viewWidth / 4) {
						circleX = viewWidth / 4;
					}
					if (circleX > viewWidth * 3 / 4) {
						circleX = viewWidth * 3 / 4;
					}
					if (circleY < viewWidth / 4) {
						circleY = viewWidth / 4;
					}
					if (circleY > viewHeight - viewWidth / 4) {
						circleY = viewHeight - viewWidth / 4;
					}
					invalidate();
					if (listener != null) {
						listener.onDragMove();
					}
				}
				break;
			}

			return touchHit;
		} else {
			return false;
		}
	}

	public boolean isInsideCircle(float x, float y) {
		return x > circleX - viewWidth / 4 && x < circleX + viewWidth / 4
				&& y < (circleY + viewWidth / 4)
				&& y > (circleY - viewWidth / 4);
	}
	
	/**
	 * Frees every held bitmap and clears the references; the view should not show images again
	 * until setImages is called.
	 */
	public void recycle(){
		drawFilter = null;
		viewRect = null;
		BitmapUtils.recycleBitmap(leftBitmap);
		leftBitmap = null;
		BitmapUtils.recycleBitmap(rightBitmap);
		rightBitmap = null;
		BitmapUtils.recycleBitmap(overlayBitmap);
		overlayBitmap = null;
		BitmapUtils.recycleBitmap(undoBitmap);
		undoBitmap = null;
	}

	/**
	 * onItemClick3 gets whether the inset was touched and that region's slot index; onDragMove
	 * fires after each drag step.
	 */
	public interface OnFragmentItemClickListener {
		void onItemClick3(boolean circleTouch, int position);

		void onDragMove();
	}

}
