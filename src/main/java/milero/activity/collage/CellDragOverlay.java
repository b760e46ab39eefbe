/*
 * Lets the user drag one collage cell over the others. startDrag hides the cell behind a
 * translucent, downscaled snapshot added to the container, and moveOverlay shifts that snapshot by
 * touch offsets. updateTarget picks the cell under the pointer, and endDrag removes the snapshot
 * and shows the cell again. The owning layout sets fromIndex and reads toIndex, which is -1 when
 * no other cell is hit.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.camera.anim.BitmapUtils;

public class CellDragOverlay {
	public int fromIndex = 0;
	public int toIndex = 0;
	public CollageCell draggedCell;
	public ImageView overlay;
	public PuzzleLayout2 container;
	FrameLayout.LayoutParams cellParams;
	private Bitmap snapshot;
	private int touchSlop;
	
	public CellDragOverlay(PuzzleLayout2 l){
		container = l;
	}
	
	public void setDraggedCell(CollageCell c){
		draggedCell = c;
	}
	
	public CollageCell getDraggedCell(){
		return draggedCell;
	}
	
	public void startDrag(){
		cellParams = (FrameLayout.LayoutParams)draggedCell.getLayoutParams();
		draggedCell.setDrawingCacheEnabled(true);
		// snapshot is taken at a third of the cell size and stretched back by the overlay
		int w = draggedCell.getWidth()/3;
		int h = draggedCell.getHeight()/3;
		snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(snapshot);
		c.drawBitmap(draggedCell.getDrawingCache(),null, new Rect(0,0,w,h), new Paint());
		draggedCell.setDrawingCacheEnabled(false);
		overlay = new ImageView(container.getContext());
		overlay.setImageBitmap(snapshot);
		overlay.setAlpha(208);
		container.addView(overlay);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		params.width = cellParams.width;
		params.height = cellParams.height;
		params.gravity = cellParams.gravity;
		params.topMargin = cellParams.topMargin;
		params.leftMargin = cellParams.leftMargin;
		params.rightMargin = cellParams.rightMargin;
		params.bottomMargin = cellParams.bottomMargin;
		overlay.setLayoutParams(params);
		// INVISIBLE keeps the cell's slot in the layout, so the other cells do not shift during
		// the drag.
		draggedCell.setVisibility(View.INVISIBLE);							
	}
	
	public void moveOverlay(float x, float y){
		if (overlay != null){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
			// x and y are offsets from the cell's original margins, not absolute coordinates.
			params.leftMargin = (int) (cellParams.leftMargin + x);
			params.topMargin = (int) (cellParams.topMargin + y);
			container.updateViewLayout(overlay, params);								
		}
	}
	
	public void endDrag(){
		if (overlay != null){
			overlay.setImageBitmap(null);
			container.removeView(overlay);
			overlay = null;
			draggedCell.setVisibility(View.VISIBLE);	
		}
		BitmapUtils.recycleBitmap(snapshot);
		snapshot = null;
	}

	public void updateTarget(int x, int y) {
		if (draggedCell != null){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) draggedCell.getLayoutParams();
			// The touch point is relative to the dragged cell, so it is moved into container
			// coordinates. Cells containing it are highlighted and all others are reset, and the
			// last matching cell other than the origin becomes toIndex.
			int cx = x+params.leftMargin;
			int cy = y+params.topMargin;
			toIndex = -1;
			for (int i = 0; i < container.getCellViewList().size(); i++){
				CollageCell v = container.getCellViewList().get(i);
				if (hitTest(v,cx,cy)){
					if (fromIndex != i){
						toIndex = i;
					}
					if (v != draggedCell) {
						v.updateBoardBitmap();
					}
				} else {
					v.resetCell(true);
				}
			}
		}
	}
	
	/**
	 * True only when the point lies strictly inside the cell's rectangle shrunk by touchSlop on
	 * each side.
	 */
	private boolean hitTest(CollageCell c, int x, int y){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) c.getLayoutParams();
		if (x > params.leftMargin + touchSlop && x < params.leftMargin+params.width-touchSlop 
				&& y > params.topMargin + touchSlop 
				&& y < params.topMargin + params.height-touchSlop){
			return true;
		} else {
			return false;
		}
	}
}
