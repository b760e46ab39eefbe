/*
 * Drives a horizontal strip of thumbnail views inside a HorizontalScrollView and LinearLayout
 * found in the activity. setBitmaps and then addItems build one view per bitmap, each tagged with
 * its index, and clicks and long clicks reach an ItemListener by that tag. The selected item gets
 * a frame overlay, which moves with a short fly-to animation and is then scrolled toward the left.
 * A separate toggle marks a range of items with a delete icon and a shaking animation. The scroll
 * view's parent must be a FrameLayout, because the flying frame is added there.
 */
package milero.activity.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;

public class ThumbnailStrip {
	private Activity activity;
	private HorizontalScrollView scrollView;
	private LinearLayout container;
	/**
	 * Expected to hold Bitmaps; it sizes the container and is the source for addItems.
	 */
	private List bitmaps ;
	private ArrayList<ThumbnailView> items = new ArrayList<ThumbnailView>();
	/**
	 * Index last picked by a click; each click compares against it to decide whether the frame
	 * must fly.
	 */
	private int selectedIndex = -1;
	private boolean fillMode = true;
	private ItemListener itemListener;
	private Bitmap selectFrame,deleteIcon;
	/**
	 * Pixel sizes scaled from dp by the screen density, so 60 at density 2 gives 120.
	 */
	private int itemWidth = (int) (60 * ApplicationUtils.getDensity());;
	private int itemHeight = (int) (60 * ApplicationUtils.getDensity());;
	private int itemSpacing = (int) (10 * ApplicationUtils.getDensity());
	private int itemPadding = (int) (0 * ApplicationUtils.getDensity());
	/**
	 * Index now showing the frame, or -1 while none does.
	 */
	private int currentPos = -1;
	private Handler scrollHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			// Keeps the current item third from the left: with currentPos 5, itemWidth 120 and
			// itemSpacing 20, t is 3 and the scroll x is 420; positions 0 to 2 clamp to 0.
			int t = currentPos-2;
			if(t<0){
				t =0;
			}
			scrollView.scrollTo(t*(itemWidth+itemSpacing), 0);
			return true;
		}
		
	});
	
	String name = null;
	private Handler selectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message what carries the index. While no views exist the message reposts itself
			// every 100 ms; once they do, it selects and scrolls 200 ms later.
			if (!items.isEmpty()) {
				selectItem(msg.what);
				scrollHandler.sendEmptyMessageDelayed(0, 200);
			} else {
				selectHandler.sendEmptyMessageDelayed(msg.what, 100);
			}
			return true;
		}
	});
	private ImageView flyingView;
	/**
	 * Flipped by shakeRange; true while a range shows delete icons.
	 */
	private boolean busy = false;
	/**
	 * True while the fly animation runs; clicks are ignored meanwhile.
	 */
	private boolean animating = false;
	
	public ThumbnailStrip(Activity activity, int scrollviewId, int containerId) {
		this.activity = activity;
		scrollView = (HorizontalScrollView) activity.findViewById(scrollviewId);
		container = (LinearLayout) scrollView.findViewById(containerId);
		// Both bitmaps are scaled once here, using the item size current at construction.
		selectFrame = loadFrameBitmap();
		deleteIcon = loadDeleteBitmap();
	}

	public void setFillMode(boolean fillMode) {
		this.fillMode = fillMode;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	private Bitmap loadFrameBitmap() {
		Bitmap temp = BitmapFactory.decodeResource(activity.getResources(),R.drawable.collage_bottom_edit_item_seletor);
		temp = BitmapUtils.scaleFit(temp, itemWidth, itemHeight);
		Bitmap bmp = Bitmap.createBitmap(temp);
		// createBitmap can return the same object as its source; recycling temp then would destroy
		// the result, so temp is recycled only when a distinct bitmap came back.
		if (bmp != temp) {
			temp.recycle();
		}
		return bmp;
	}
	
	private Bitmap loadDeleteBitmap() {
		Bitmap temp = BitmapFactory.decodeResource(activity.getResources(),R.drawable.pic_selected_delete);
		// A third of the item size, matching the top-right third where ThumbnailView draws it.
		temp = BitmapUtils.scaleFit(temp, itemWidth/3, itemHeight/3);
		Bitmap bmp = Bitmap.createBitmap(temp);
		if (bmp != temp) {
			temp.recycle();
		}
		return bmp;
	}
	
	public void setVisibility(int vs){
		scrollView.setVisibility(vs);
	}
	
	private void updateContainerWidth() {
		if (bitmaps != null && !bitmaps.isEmpty()) {
			ViewGroup.LayoutParams lp = container.getLayoutParams();
			// Each item takes its width plus one spacing: 4 items of 120 with spacing 20 give 560.
			lp.width = (itemWidth + itemSpacing) * bitmaps.size() ;
			container.setLayoutParams(lp);
		}
	}
	
	private void selectItem(int pos) {
		if (!items.isEmpty()) {
			// An index at or past the end leaves the overlays unchanged but still sets currentPos;
			// -1 clears every overlay because no view matches.
			if (pos < items.size()) {
				for (int i = 0; i < items.size(); i++) {
					ThumbnailView view = items.get(i);
					if (i == pos) {
						view.setOverlayBitmap(selectFrame);
					} else {
						view.setOverlayBitmap(null);
					}
				}
			}
		}
		currentPos = pos;
	}

	/**
	 * Puts a frame image at the target slot in the scroll view's parent and slides it in from the
	 * source slot; both slots become on-screen x by subtracting the scroll offset.
	 */
	private void animateFlyTo(int fromIndex, int toIndex) {
		if(toIndex == -1){
			return;
		}
		// Removes a frame left by an earlier animation that has not ended.
		if(flyingView !=null){
			FrameLayout createRoot = (FrameLayout)scrollView.getParent();
			createRoot.removeView(flyingView);
		}
		if(fromIndex==-1){
			fromIndex = 0;
		}
		int scrollX = scrollView.getScrollX();
		// With fromIndex 1, toIndex 3, itemWidth 120, itemSpacing 20 and no scroll, left is 140
		// and right is 420.
		int left = itemWidth*fromIndex+fromIndex*itemSpacing-scrollX;
		int right = (itemWidth+itemSpacing) * toIndex - scrollX;

		flyingView = new ImageView(activity);
		flyingView.setImageBitmap(selectFrame);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemWidth);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = right;
		
		FrameLayout createRoot = (FrameLayout)scrollView.getParent();
		createRoot.addView(flyingView, lp);
		
		// RELATIVE_TO_SELF counts in the frame's own width, so the start offset is (140 - 420) /
		// 120, about -2.33 widths, which is 280 px left of the target.
		TranslateAnimation anim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, (left - right) * 1.f / itemWidth, 
			TranslateAnimation.RELATIVE_TO_SELF, 0, 
			TranslateAnimation.RELATIVE_TO_SELF, 0, 
			TranslateAnimation.RELATIVE_TO_SELF, 0);
		anim.setDuration(500);
		final int temp = toIndex; 
		anim.setAnimationListener(new TranslateAnimation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				animating = true;
				// Hides every overlay and sets currentPos to -1 so only the flying frame shows.
				selectItem(-1);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				((FrameLayout) scrollView.getParent()).removeView(flyingView);
				flyingView = null;
				// Puts the frame on the target view once the flight ends.
				selectItem(temp);
				animating = false;
			}
			
		});
		
		flyingView.startAnimation(anim);
	}

	public int getCurrentIndex() {
		return currentPos;
	}

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	public void setItemPadding(int padding) {
		itemPadding = padding;
	}
	

	/**
	 * Only stores the list and sizes the container; addItems must follow to build the views.
	 */
	public void setBitmaps(List bitmaps) {
		this.bitmaps = bitmaps;
		updateContainerWidth();
	}
	
	public void setItemListener(ItemListener itemListener) {
		this.itemListener = itemListener;
	}
	
	public void postSelect(int index) {
		// Goes through selectHandler so it can wait for views built later.
		selectHandler.sendEmptyMessage(index);
	}
	
	// shake a range of items, [fromIndex, toIndex)
	public void shakeRange(int fromIndex, int toIndex) {
		if (!items.isEmpty()) {
			for (ThumbnailView v : items) {
				v.setCornerBitmap(null);
				v.clearAnimation();
			}
			// A call while busy only clears the marks and turns busy off, so calls alternate
			// between showing and hiding. An invalid range, such as shakeRange(-1, 0) from the
			// click handler, also just clears.
			if (busy) {
				busy = false;
				return;
			} else if (fromIndex > toIndex || fromIndex < 0 || toIndex > items.size()) {
				// invalid index range
				busy = false;
				return;
			}
			for (int i=fromIndex; i<toIndex; i++) {
				ThumbnailView v = items.get(i);
				v.setCornerBitmap(deleteIcon);
				// Rotates 0 to 2 degrees about the view centre (type 1 is relative to self, at
				// 0.5); CycleInterpolator(2) swings it back and forth twice in each 300 ms run,
				// repeating without end.
				RotateAnimation anim = new RotateAnimation(0, 2, 1, 0.5f, 1, 0.5f);
				anim.setDuration(300);
				anim.setRepeatCount(TranslateAnimation.INFINITE);
				anim.setInterpolator(new CycleInterpolator(2));
				v.startAnimation(anim);
			}
		}
		// After marking a valid range this turns busy on, so the next call clears; with no items
		// it only flips busy.
		busy = !busy;
	}
	
	public void removeItem(int index) {
		for (ThumbnailView v : items) {
			v.setCornerBitmap(null);
			v.clearAnimation();
		}
		busy = false;
		
		// For example, removing index 1 while currentPos is 3 moves currentPos to 2, still the
		// same view.
		ThumbnailView v = items.remove(index);
		container.removeView(v);
		// keep the current and selected positions on the same items
		if (index < currentPos) {
			currentPos--;
		}
		if (index < selectedIndex) {
			selectedIndex--;
		}
		// renumber the tags of the following items
		for (int i=index; i<items.size(); i++) {
			// Click handlers parse this tag as the index, so tags must match list positions after
			// a removal.
			items.get(i).setTag(i);
		}
	}
	
	public void addItems() {
		// Clearing first makes repeated calls rebuild instead of append; bitmaps must already be
		// set.
		clearViews();
		for (int i=0; i<bitmaps.size(); i++) {
			Bitmap bm = (Bitmap) bitmaps.get(i);
			addItem(i, bm);
		}
	}
	
	private void addItem(int index, Bitmap bitmap) {
		ThumbnailView view = new ThumbnailView(activity);
		view.setTag(index);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setInnerPadding(itemPadding);
		view.setMainBitmap(bitmap);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
		if (index != 0) {
			// Only items after the first get a gap, so spacing sits between items.
			lp.leftMargin = itemSpacing;
		}
		container.addView(view, lp);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (animating) {
					return;
				}
				if (itemListener != null) {
					int index;
					boolean isMiniSelected = false;
					if(v instanceof ThumbnailView){
						ThumbnailView t = (ThumbnailView) v;
						isMiniSelected = t.hasCornerBitmap();
					}
					index = Integer.parseInt(v.getTag().toString());
					
					// A view showing the delete icon reports a reclick; otherwise only a click on
					// an item other than the framed one is reported.
					if(isMiniSelected) {
						itemListener.onItemReclick(index, v);
					} else if (index != currentPos) {
						itemListener.onItemClick(index, v);
						if (index != selectedIndex) {
							selectedIndex = index;
							// The frame flies only when the selection changes, starting from
							// currentPos, which animateFlyTo treats as 0 when it is -1.
							animateFlyTo(currentPos, selectedIndex);
						}
						// The range is invalid, so this only clears all marks and sets busy false.
						shakeRange(-1, 0);
					}
				}
			}

		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (itemListener != null) {
					int index = Integer.parseInt(v.getTag().toString());
					itemListener.onItemLongClick(index, v);
				}
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
			
		});
		
		items.add(view);
	}

	public View getScrollView() {
		return scrollView;
	}

	public void recycle() {
		clearItems();
		// Also releases the frame and delete icon shared by all views.
		BitmapUtils.recycleBitmap(selectFrame);
		BitmapUtils.recycleBitmap(deleteIcon);
	}

	public void clearItems() {
		clearViews();
		recycleItems();
		
	}
	
	private void clearViews() {
		if (items != null) {
			items.clear();
		}
		container.removeAllViews();
	}

	private void recycleItems() {
		if (items != null) {
			for (ThumbnailView v : items) {
				v.recycleBitmaps();
			}
			items.clear();
		}
		if (bitmaps != null) {
			// Recycles the bitmaps of the list passed to setBitmaps and empties it; the strip
			// holds that list itself, so the caller's list changes too.
			for (Object o : bitmaps) {
				BitmapUtils.recycleBitmap((Bitmap) o);
			}
			bitmaps.clear();
		}
	}
	
	/**
	 * Draws its own layers after the ImageView content: the main image, a full-size overlay frame
	 * and a corner icon in the top-right third.
	 */
	private class ThumbnailView extends ImageView {
		private Paint paint = new Paint();
		private Bitmap mainBitmap;
		private Bitmap overlayBitmap;
		private Bitmap cornerBitmap;
		private int innerPadding;
		
		private boolean selected;

		
		public ThumbnailView(Context context) {
			super(context);
		}
		
		public void setInnerPadding(int innerPadding) {
			this.innerPadding = innerPadding;
		}
		
		public void setMainBitmap(Bitmap mainBitmap) {
			this.mainBitmap = mainBitmap;
			invalidate();
		}

		public void setOverlayBitmap(Bitmap overlayBitmap) {
			this.overlayBitmap = overlayBitmap;
			invalidate();
		}

		public void setCornerBitmap(Bitmap cornerBitmap) {
			this.cornerBitmap = cornerBitmap;
			// selected mirrors whether a corner bitmap is set; the click handler reads it through
			// hasCornerBitmap to report a reclick.
			selected = true;
			if (cornerBitmap==null ) {
				selected = false;
			}
			invalidate();
		}

		public boolean hasCornerBitmap(){
			return selected;
		}
		
		public void recycleBitmaps() {
			if (mainBitmap != null) mainBitmap.recycle();
			if (overlayBitmap != null) overlayBitmap.recycle();
			if (cornerBitmap != null) cornerBitmap.recycle();
		}
		
		private Rect makeRect(int left, int top, int right, int bottom) {
			return new Rect(left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			if (width != 0 && height != 0) {
				if (mainBitmap != null && !mainBitmap.isRecycled()) {
					Rect rect;
					// fillMode stretches the image over the padded area; otherwise it is fitted
					// with its aspect ratio kept and centred.
					if (fillMode) {
						rect = makeRect(innerPadding, innerPadding, width-innerPadding, height-innerPadding);
					} else {
						int w = width - 2 * innerPadding;
						int h = height - 2 * innerPadding;
						// Compares the aspect ratios by cross-multiplying. For a 200x100 bitmap in
						// a 120x120 view with no padding, 100*120 is not greater than 200*120, so
						// h becomes 60, top 30 and the rect (0, 30, 120, 90).
						if (mainBitmap.getHeight() * w > mainBitmap.getWidth() * h) {
							w = h * mainBitmap.getWidth() / mainBitmap.getHeight();
						} else {
							h = w * mainBitmap.getHeight() / mainBitmap.getWidth();
						}
						int left = (width - w) / 2;
						int top = (height - h) / 2;
						rect = makeRect(left, top, width - left, height - top);
					}
					canvas.drawBitmap(mainBitmap, null, rect, paint);
				}
				if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
					Rect rect = makeRect(0, 0, width, height);
					canvas.drawBitmap(overlayBitmap, null, rect, paint);
				}
				if (cornerBitmap != null && !cornerBitmap.isRecycled()) {
					// For a 120-wide, 120-high view this is (80, 0, 120, 40).
					Rect rect = makeRect(width - width/3, 0, width, height/3);
					canvas.drawBitmap(cornerBitmap, null, rect, paint);
				}
			}
		}
	}
}
