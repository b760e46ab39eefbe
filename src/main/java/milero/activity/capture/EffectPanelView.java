/*
 * Base panel for the capture screen's effect grids, holding the cell sizes, adapter, root view and
 * selection listener that subclasses share. Subclasses inflate into rootView, then call initViews
 * and initContent. initContent's computeSizes fills the size fields before any adapter binds, and
 * release clears the shared references.
 */
package milero.activity.capture;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garnobex.FilterItem;
import com.camera.anim.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

public class EffectPanelView extends LinearLayout{
	protected int previewWidth = 110;
	protected int previewHeight = 110;

	protected int itemWidth;
	protected int itemHeight;
	
	protected int itemPadding;
	protected int smallIconWidth;
	protected int thumbWidth;
	protected int thumbHeight;
	protected BaseAdapter adapter;
	protected int layoutId;
	protected View rootView;
	protected float textSize;
	protected Context context;
	protected EffectSelectListener listener;
	
	/**
	 * Callback to the capture screen; the subclasses shown here call onEffectSelected when a cell
	 * is tapped.
	 */
	protected static interface EffectSelectListener {
		public void onEffectSelected(FilterItem item, boolean changeGroup);
		public void onOrderChanged(int srcPos, int targetPos);
		public void onEffectsCleared();
	}
	
	public EffectPanelView(Context context) {
		super(context);
		this.context = context;
	}
	
	protected void initViews() {
	}
		

	public void setOnEffectSelectedListener(EffectSelectListener listener) {
		this.listener = listener;
	}
	
	protected void initContent() {
		computeSizes(context);
	}
	protected void computeSizes(Context context) {
		// These first values use the 110 defaults and are all recomputed below. If the asset
		// cannot be read, the defaults stay as the preview size.
		itemWidth = previewWidth;
		itemHeight = previewHeight;
		itemPadding = itemWidth / 40;
		textSize = 5.0F;
		// this.context must be an Activity for the cast below. When called from initContent, the
		// parameter and the field are the same object.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int minWidth = Math.min(dm.widthPixels, dm.heightPixels);

		BitmapUtils.Size2 size;
		try {
			InputStream in = context.getAssets().open("effect/filter_none.png");
			try {
				size = BitmapUtils.getImageSize(in);
			} finally {
				in.close();
			}
			if (size != null) {
				previewWidth = size.width;
				previewHeight = size.height;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Worked example: a 720-pixel short side gives 4 columns and itemWidth = 720*200/1000 =
		// 144. With a 110x110 preview, itemHeight = 144, itemPadding = 3 and smallIconWidth = 28.
		// After padding on both sides the cell is 150x150, with 30x30 thumbs.
		int imageCount = minWidth < 480 ? 3 : 4;

		itemWidth = minWidth * 200 / (imageCount * 250);
		itemHeight = previewHeight * itemWidth / previewWidth;
		itemPadding = itemWidth / 40;
		smallIconWidth = itemWidth / 5;
		itemPadding = Math.max(itemPadding, 1);
		itemWidth += itemPadding * 2;
		itemHeight += itemPadding * 2;
		thumbWidth = itemWidth / 5;
		thumbHeight = itemHeight / 5;
	}

	protected void refresh() {
	}

	protected BaseAdapter getAdapter() {
		return adapter;
	}

	public void setPositionSelect(int position) {
	}

	protected void release() {
		listener = null;
		context = null;
		adapter = null;
		rootView = null;
	}

	protected void saveChanges() {
	}
}
