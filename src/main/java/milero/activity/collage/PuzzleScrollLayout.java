/*
 * Stacks the collage cells in one vertical column inside a scroll view, one full-width cell per
 * image, and lets the user drag cells to swap them. layoutCell sizes each cell from its image's
 * oriented aspect ratio and centers the column. layoutCells gives every cell a listener that
 * drives a CellDragOverlay on gesture start, drag and release, and reports swaps to the listener.
 * While a drag stays near the top or bottom edge, a handler message repeats every 100 ms to scroll
 * the view and keep the overlay under the finger.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.IntPair;

public class PuzzleScrollLayout extends PuzzleLayout2 {

	private ScrollView scrollView;
	private FrameLayout scrollContainer;
	private float lastTouchX;
	private float lastTouchY;
	private float lastScrollY;
	/**
	 * Pixel distance from either visible edge inside which dragging starts auto-scrolling: 140 dp
	 * scaled by the screen density.
	 */
	private float edgeThreshold = 140 * ApplicationUtils.getDensity();
	/*
	if > 0  : scroll down
	if < 0  : scroll up
	if = 0  : don't scroll
	*/
	private int autoScrollSpeed = 0;
	
	private Rect layoutBounds;
	private int layoutSpacing;
	private IntPair viewSize;
	
	public PuzzleScrollLayout(Context context) {
		super(context);
	}

	//自动滚动
	private Handler.Callback scrollCallback  = new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Scrolling stops, and no further message is queued, once the next step would
				// reach 0 or max, which is the content height minus the viewport height.
				int max = (scrollContainer == null ? getHeight() : scrollContainer.getHeight()) - scrollView.getHeight();
				int y = scrollView.getScrollY();
				if (autoScrollSpeed + y <= 0 
						|| autoScrollSpeed + y >= max){
					return true;
				}
				scrollView.scrollTo(0, y+autoScrollSpeed);
				// The content scrolls under a finger that is not moving, so the offset adds the
				// scroll gained since the drag began to keep the overlay under the touch point.
				dragHelper.moveOverlay(lastTouchX, lastTouchY+y+autoScrollSpeed-lastScrollY);
				if (autoScrollSpeed != 0){
					scrollHandler.sendEmptyMessageDelayed(0, 100);
				}
				break;
			}
			return true;
		}};
	private Handler scrollHandler = new WeakCallbackHandler(scrollCallback);	
	
	private CellDragOverlay dragHelper = new CellDragOverlay(this);

	
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void setScrollContainer(FrameLayout scrollContainer) {
		this.scrollContainer = scrollContainer;
	}
	
	@Override
	public void setPuzzleStyle(int length){
		// Only grows the cell list, and each new cell's id equals its index. Each new cell gets
		// whatever scroll view is set at this moment.
		if (cells.size() < length) {
			for(int i = cells.size(); i < length; i ++){
				CollageCell view = new FlipImageView(context); 
				((FlipImageView) view).setScrollView(scrollView);
				cells.add(view);
				cells.get(i).setId(i);
				this.addView(cells.get(i));
			}
		}
	}
	
	@Override
	protected void layoutCells(){
		for (CollageCell cell : cells) {
			cell.setCellListener(new ImageTouchListener(){

				@Override
				public void onMove(View v, float x, float y, float width,
						float height) {
					if (cells == null || listener == null){
						return;
					}
					// Falls back to index 0 if the view is not in cells.
					int index = 0;
					CollageCell cellView = (CollageCell) v;
					for (int i = 0; i < cells.size(); i++) {
						if (cellView == cells.get(i)){
							index = i;
							break;
						}
					}
					listener.onTouch(index, v, x, y);
				}

				@Override
				public void onGestureStart(View v) {
					if (dragHelper == null){
						return;
					}
					dragHelper.setDraggedCell((CollageCell) v);
					dragHelper.startDrag();
					// Recorded so that later overlay offsets can add the scroll that happened
					// since the drag began.
					lastScrollY = scrollView.getScrollY();
					for(int i = 0; i < cells.size(); i++){
						if (dragHelper.getDraggedCell() == cells.get(i)){
							dragHelper.fromIndex = dragHelper.toIndex = i;
							return;
						}
					}			
				}

				@Override
				public void onTouchUp(View v) {
					if (dragHelper == null){
						return;
					}
					autoScrollSpeed = 0;
					dragHelper.endDrag();

					// A swap is reported only when the pointer ended over a different cell;
					// toIndex -1 means no other cell was hit.
					if (dragHelper.fromIndex != dragHelper.toIndex
							&& dragHelper.toIndex != -1){
						if (listener != null) {
							listener.onToggle(true);
							if (dragHelper.draggedCell != null) {
								listener.onSwap(dragHelper.fromIndex, dragHelper.toIndex);
							}
						}
						dragHelper.toIndex = -1;
						dragHelper.draggedCell = null;
					}
				}

				@Override
				public void onDrag(float downx, float downy, float x, float y) {
					changed = true;
					if (listener != null) {
						listener.onToggle(true);
					}
					if (dragHelper == null){
						return;
					}
					lastTouchX = x;
					lastTouchY = y;
					
					dragHelper.updateTarget((int)downx, (int)downy);

					dragHelper.moveOverlay(x,y+scrollView.getScrollY()-lastScrollY);
					Rect overlayVisible = new Rect();
					dragHelper.overlay.getGlobalVisibleRect(overlayVisible);
					
					Rect containerVisible = new Rect();
					dragHelper.container.getGlobalVisibleRect(containerVisible);
					
					float realy = downy-scrollView.getScrollY()+lastScrollY;
					float testy = overlayVisible.top + realy - containerVisible.top;
					
					// Example: at density 2 the threshold is 280 px. In a 1000 px tall view, testy
					// 900 gives (900 + 280 - 1000) / 2 = 90, so the speed is 72 px per tick
					// downward. testy 100 gives (280 - 100) / 2 = 90, so the speed is -72, upward.
					if (testy > scrollView.getHeight() - edgeThreshold){
						float dist2bottom = (testy + (edgeThreshold - scrollView.getHeight()))/2;
						autoScrollSpeed = (int) (0.8 * dist2bottom);
					} else if (testy < edgeThreshold){
						float dist2top = (edgeThreshold - testy)/2;
						autoScrollSpeed = -(int) (0.8 * dist2top);
					} else {
						autoScrollSpeed = 0;
					}
					// hasMessages stops repeated onDrag calls from starting a second
					// self-repeating message chain.
					if (autoScrollSpeed != 0 && !scrollHandler.hasMessages(0)){
						scrollHandler.sendEmptyMessageDelayed(0, 100);
					}
								
				}
				
			});
		}
	}
	
	@Override
	public void setMargin(int margin){
		super.setMargin(margin);
		// Relies on the bounds, spacing and view size stored by an earlier layoutCell call.
		layoutCell(cells.size(), layoutBounds, layoutSpacing, viewSize);
		for (CollageCell cell : cells){
			cell.resetCell(false);
		}
	}
	
	@Override
	public void layoutCell(int num, Rect bounds,
			int spacing, IntPair viewSize) {
		
		layoutBounds = bounds;
		layoutSpacing = spacing;
		this.viewSize = viewSize;
		FileLogger.debug("PuzzleErect", "relayoutTouchViews start");
		if (paths == null || paths.isEmpty()){
			return;
		}
		int containerHeight = (Integer) viewSize.second;
		int parentWidth = (Integer) viewSize.first;
		
		int edge = AspectRatioUtil.LARGE_GAP;

		cellLocations.clear();
		
		//重新计算容器的实际高度
		int overallHeight = edge;
		for (int i = 0; i < num; i++) {
			//计算图片尺寸
			BitmapUtils.Size2 bitmapSize = BitmapUtils.getImageSize(paths.get(i));
			bitmapSize = BitmapHelper.getOrientedSize(paths.get(i), bitmapSize);
			//宽高
			int w = bitmapSize.width;
			int h = bitmapSize.height;
			//竖条
			if (1.0F * h / w > 2) {
				h = 2 * w;
			}
			//等比例后的图片高度
			h = (parentWidth - 2 * edge) * h / w;
			
			overallHeight += h + edge;
			
		}
		//因为窄边的外侧空白固定，所以需要重新计算布局开始的位置，以达到整体居中
		int topEdge = edge + ((containerHeight - overallHeight) / 2 + margin);
		FrameLayout.LayoutParams params;
		int preh = 0;
		for (int i = 0; i < num; i++) {
			//计算图片尺寸
			BitmapUtils.Size2 bitmapSize = BitmapUtils.getImageSize(paths.get(i));
			bitmapSize = BitmapHelper.getOrientedSize(paths.get(i), bitmapSize);
			//宽高
			int w = bitmapSize.width;
			int h = bitmapSize.height;
			//竖条
			if (1.0F * h / w > 2) {
				h = 2 * w;
			}

			//留出边距后的最大尺寸
			int rw = (parentWidth - 2 * edge);
			int rh = rw * h / w;
			
			//留出边框后的实际可显示的图片尺寸
			int finalw = rw - 2 * margin;
			// The margin is removed from both sides, so the cell shrinks while its slot height rh
			// stays the same.
			int finalh = rh - 2 * margin;
			CollageCell view = cells.get(i);
			view.setLocation(new IntPair(finalw, finalh));
			params = new FrameLayout.LayoutParams(finalw, finalh);
			params.gravity = Gravity.TOP;
			if (i > 0){
				// Next top = previous top + previous finalh + 2 * margin + edge, which is the
				// previous slot height rh plus edge, matching the spacing summed in the first
				// pass.
				topEdge =  preh + edge + 2 * margin + topEdge;
			}
			int topMargin = topEdge;
			params.setMargins(margin + edge, topMargin, margin + edge, margin + edge);
			view.setLayoutParams(params);
			Rect cellRect = new Rect(margin + edge,topMargin, margin + edge + finalw,topMargin+ finalh);
			cellLocations.put(i, cellRect);
			preh = finalh;
		}
		FileLogger.debug("PuzzleErect", "relayoutTouchViews end");
	}

}
