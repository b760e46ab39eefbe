/*
 * Shows every effect that EffectManager lists for tab 10000 in the current capture mode, as a grid
 * with sticky category headers. The inner adapter draws each cell from a thumbnail map shared with
 * the other panels. Tapping a cell in select mode applies the effect through the inherited
 * listener. Outside select mode a tap flips the item's favorite flag and queues it in
 * pendingEffects, and saveChanges later writes each queued item to MediaCache or removes it. After
 * release, gridView and the adapter are null, so setPositionSelect and refresh skip their work.
 */
package milero.activity.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.FilterRecord;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.ui.MyViewPager;
import com.quavovel.EffectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class AllEffectPanel extends EffectPanelView
{
	private StickyGridHeadersGridView gridView;
	private MyViewPager viewPager;
	/**
	 * Shared with the other panels and keyed by each FilterItem's thumb file; getView treats a
	 * missing entry as not yet loaded and draws the placeholder instead.
	 */
	private Map bitmapCache;
	/**
	 * Marker drawn on the cell whose id equals the stored effect_type_id.
	 */
	private Bitmap touchBitmap = null;
	/**
	 * Favorite marker, drawn only on items with a loaded thumbnail while the pager is not in
	 * select mode.
	 */
	private Bitmap selectedBitmap = null;
	private int selectedPosition;
	/**
	 * Items whose favorite flag was flipped since the last saveChanges; one item can be queued
	 * more than once, and each entry is handled by the flag it has at save time.
	 */
	private List pendingEffects;
	/**
	 * Read once here, before initContent, because the adapter's list and its header names depend
	 * on it; setPositionSelect rereads the preference instead.
	 */
	private int captureMode;
	private LayoutInflater inflater;

	/**
	 * The inflater, captureMode and both marker bitmaps are set before initViews and initContent,
	 * because the adapter built there and its getView read them.
	 */
	public AllEffectPanel(Context context, Map bCache,MyViewPager viewPager)
	{
		super(context);
		this.viewPager = viewPager;
		bitmapCache = bCache;
		pendingEffects = new ArrayList<FilterItem>();
		layoutId = R.layout.layout_all_effect;
		inflater = LayoutInflater.from(context);
		// Inflating with this panel as root attaches the layout to the panel, so rootView is the
		// panel itself and initViews searches it.
		rootView = inflater.inflate(layoutId, this);
		captureMode=PrefsUtil.getInt("capture_mode", 0);
		touchBitmap = ApplicationUtils.loadAssetBitmap("effect/effect_touch.png");
		selectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_selected);
		initViews();
		initContent();
	}

	@SuppressLint("NewApi")
	@Override
	protected void initViews() 
	{
		super.initViews();
		gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.list_view);
		if (Build.VERSION.SDK_INT >= 21)
			gridView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Only inside CaptureActivity does the grid get bottom padding, equal to the activity's
		// top inset; in any other context the layout's padding stands.
		if (context instanceof CaptureActivity)
		{
			int actionBarHeight = ((CaptureActivity)context).getTopInset();
			gridView.setPadding(0, 0, 0, actionBarHeight);
		}
	}

	@Override
	protected void initContent() 
	{
		super.initContent();
		// Starts at the first cell; setPositionSelect overwrites it once a group is known.
		selectedPosition = 0;
		adapter = new EffectGridAdapter();
		gridView.setAdapter(adapter);
	}
	
	@Override
	public void release()
	{
		// The sticky grid cannot take a null adapter; it is dropped with the view.
		gridView = null;
		if (adapter != null)
		{
			((EffectGridAdapter)adapter).release();
			adapter = null;
		}

		if (pendingEffects != null) {
			pendingEffects.clear();
			pendingEffects = null;
		}

		// Only the two marker bitmaps this panel decoded are recycled here; thumbnails in
		// bitmapCache belong to the shared map.
		BitmapUtils.recycleBitmap(touchBitmap);
		touchBitmap = null;
		BitmapUtils.recycleBitmap(selectedBitmap);
		selectedBitmap = null;
		// The map is only dropped, not cleared, because the other panels still hold it and
		// EffectPanel.hide recycles its bitmaps.
		bitmapCache = null;
		inflater = null;
		super.release();
	}
	
	@Override
	public void setPositionSelect(int groupId)
	{
		super.setPositionSelect(groupId);
		// The preference is read again rather than using the field, so the offset rule follows the
		// mode stored at call time.
		final int captureMode= PrefsUtil.getInt("capture_mode", 0);
		if(gridView != null){
			final int effectType= PrefsUtil.getInt("effect_type_id", 0);
			// Mode 10 asks computeItemOffset with false and every other mode with true; together
			// with the group and stored effect id this gives the index the grid jumps to.
			if(captureMode == 10)
				selectedPosition = EffectManager.computeItemOffset(false,groupId,effectType);
			else
				selectedPosition = EffectManager.computeItemOffset(true,groupId,effectType);
			gridView.setSelection(selectedPosition);
		}
	}
	
	@Override
	protected void refresh()
	{
		super.refresh();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Flushes queued favorite toggles: a selected item is saved and an unselected one removed. For
	 * example, an item flipped on and then off is queued twice, and both entries call
	 * removeDownloadInfo for its id. A null or empty queue does nothing, and clearing it
	 * afterwards makes a second call a no-op.
	 */
	@Override
	protected void saveChanges()
	{
		if (pendingEffects != null && pendingEffects.size() > 0)
		{
			for (int i = 0; i < pendingEffects.size(); i++)
			{
				FilterItem item = (FilterItem)pendingEffects.get(i);
				if (item.isSelected())
					MediaCache.getInstance().saveDownloadInfo(item);
				else
					MediaCache.getInstance().removeDownloadInfo(item.getId());
			}
			pendingEffects.clear();
		}
	}

	/**
	 * Grid adapter whose item list, stored effect id and group id are read once at construction;
	 * notifyDataSetChanged redraws with those same values.
	 */
	private class EffectGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter
	{
		private List effects;
		private int selectedTypeId;
		private int groupId;
		private Bitmap placeholderBitmap;
		
		public EffectGridAdapter()
		{
			effects = EffectManager.getListForTab(10000,captureMode);
			placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_default);
			selectedTypeId = PrefsUtil.getInt("effect_type_id", 0);
			// 10102 is used when no group id is stored.
			groupId = PrefsUtil.getInt("effect_group_id", 10102);
		}

		@Override
		public int getCount()
		{
			return effects.size();
		}

		@Override
		public Object getItem(int position)
		{
			return effects.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Holder pattern: a new cell inflates its views and wires the click listener once, and
			// a recycled cell reuses them, so everything that depends on position is set again
			// below.
			ItemHolder holder = null;
			if (convertView == null)
			{
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.grid_item_effect, null);
				holder.effectView = (EffectView) convertView.findViewById(R.id.iv_effect);
				holder.nameText = (TextView) convertView.findViewById(R.id.iv_name);
				holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.iv_favorite);
				holder.layoutItem = (RelativeLayout) convertView.findViewById(R.id.layout_item);
				holder.newIcon = (ImageView) convertView.findViewById(R.id.iv_filter_new);
				holder.layoutItem.setOnClickListener(heartClickListener);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				holder.effectView.setTextColor(Color.WHITE);
				convertView.setTag(holder);

			}
			else
			{
				holder = (ItemHolder) convertView.getTag();
			}

			// Size and padding come from inherited fields and are reapplied on each bind, so
			// recycled cells pick up any change to them.
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			
			if (effects != null)
			{
				FilterItem item = (FilterItem)effects.get(position);
                int filterId = item.getId();
				
				//无名称资源时直接显示文本名称
				if(item.getNameResId() == 0) {
					holder.nameText.setText(item.getFilterPath());
				}else{
					holder.nameText.setText(item.getNameResId());
				}

				// The touch marker appears only on the stored effect id, and never while the
				// stored group is 11000.
				if(filterId == selectedTypeId && groupId != 11000) {
					holder.effectView.setSelect(touchBitmap);
				}else{
					holder.effectView.setSelect(null);
				}

				holder.effectView.setTag(Integer.valueOf(filterId));
				// Until the thumbnail is in the map, the cell shows the placeholder and no
				// favorite marker; the next notifyDataSetChanged after it is stored draws the real
				// image.
				if (bitmapCache.get(item.getThumbFile()) == null)
				{
					holder.effectView.setContent(placeholderBitmap);
					holder.effectView.setSelected(null);
				}
				else
				{
					holder.effectView.setContent((Bitmap) bitmapCache.get(item.getThumbFile()));
					// In select mode a tap applies an effect instead of toggling favorites, so the
					// favorite marker is hidden.
					if(item.isSelected() && !viewPager.isSelectMode())
						holder.effectView.setSelected(selectedBitmap);
					else
						holder.effectView.setSelected(null);
				}
				// isVisible drives the new badge; the heart listener clears it the first time the
				// item is applied.
				if(item.isVisible())
					holder.newIcon.setVisibility(View.VISIBLE);
				else
					holder.newIcon.setVisibility(View.GONE);
				// The cell's position, which heartClickListener reads back to find its item.
				holder.layoutItem.setTag(Integer.valueOf(position));
			}

			return convertView;
		}
		
		/**
		 * Recycles only the placeholder this adapter decoded, then clears and drops the list.
		 */
		public void release()
		{
			if (effects != null)
			{
				effects.clear();
				effects = null;
			}
			if (placeholderBitmap != null)
			{
				placeholderBitmap.recycle();
				placeholderBitmap = null;
			}
		}

		private class ItemHolder
		{
			ImageView newIcon;
			EffectView effectView;
			TextView nameText;
			ImageView favoriteIcon;
			RelativeLayout layoutItem;
		}
		
		//背景爱心点击事件监听
		private OnClickListener heartClickListener = new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				int position = (Integer)v.getTag();
				if (effects != null) 
				{
					FilterItem item = (FilterItem)effects.get(position);
					//选择模式下应用滤镜，否则切换收藏状态
					if(viewPager.isSelectMode()){
						// The group is compared with the item's category before it is updated, and
						// the result goes to the listener so it knows whether the group switched.
						boolean groupChanged = (EffectManager.getGroupId() != item.getCategory());
						if(groupChanged)
							EffectManager.setGroupId(item.getCategory());
						// A per-id boolean preference, defaulting to true, marks an item not yet
						// applied; the first apply writes false and hides the badge on both this
						// item and EffectManager's entry, and later applies skip this block.
						if(PrefsUtil.getBoolean(item.getId()+"", true)){
							PrefsUtil.putBoolean(item.getId()+"",false);
							item.setVisible(false);
							EffectManager.getEffectById(item.getId()).setVisible(false);
						}
						EffectManager.setTabType(10000);
						AnalyticsUtil.logAnalyticsGroupEvent("HeartClick","heart(all)");
						listener.onEffectSelected(item, groupChanged);
					}else{
						// The favorite change is only queued here; MediaCache is updated when
						// saveChanges runs.
						item.setSelected(!item.isSelected());
						pendingEffects.add(item);
						notifyDataSetChanged();
					}
				}
			}
		};
		
		/**
		 * Unlike the heart listener, this writes the favorite change to MediaCache immediately.
		 * Adding a favorite also starts the fly-to-tab animation from the view's screen position.
		 */
		private OnClickListener favoriteClickListener = new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// need to set animation on moving view, so add the following 3 lines as initialization
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				
				int position = (Integer)v.getTag();
				if (effects != null) 
				{
					FilterItem item = (FilterItem)effects.get(position);
					item.setSelected(!item.isSelected());
					
					if(item.isSelected())
					{
						MediaCache.getInstance().saveDownloadInfo(item);
						listener.onOrderChanged(x, y);
					}
					else
						MediaCache.getInstance().removeDownloadInfo(item.getId());
					
					// onEffectsCleared makes the owning panel refresh both the effect and favorite
					// pages.
					listener.onEffectsCleared();
					notifyDataSetChanged();
				}
			}
		};

		/**
		 * Items of one category share a header id, so the sticky grid starts a new header where
		 * the category changes between neighbouring positions.
		 */
		@Override
		public long getHeaderId(int position)
		{
			return effects != null ? ((FilterItem)effects.get(position)).category : 0;
		}

		/**
		 * Returns at the first matching branch of the group loop. In mode 10, at position 0, when
		 * the group type is above 12000, or whenever the item id exceeds 4296, the header text is
		 * getGroupName(category - 12000); for example, category 12003 gives getGroupName(3).
		 * Otherwise it is the string resource of the group whose type equals the category. If
		 * nothing matches, a recycled view keeps its old text.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			HeaderHolder holder = null;
			if (convertView == null)
			{
				holder = new HeaderHolder();
				convertView = inflater.inflate(R.layout.effect_head_item, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (HeaderHolder) convertView.getTag();
			}

			if (effects != null) { 			
				for (int i = 0, len = EffectManager.groupInfos.size(); i < len ; i++) {
					int type = EffectManager.groupTypes.get(i);
					if(type > 12000 && captureMode == 10 && position == 0){
						i = ((FilterItem)effects.get(position)).getCategory() - 12000;
						holder.nameText.setText(EffectManager.getGroupName(i));
						return convertView;
					}
					if(((FilterItem)effects.get(position)).id > 4296){
						i = ((FilterItem)effects.get(position)).getCategory() - 12000;
						holder.nameText.setText(EffectManager.getGroupName(i));
						return convertView;
					}
					if(((FilterItem)effects.get(position)).category == type){
						holder.nameText.setText(context.getString(EffectManager.groupInfos.get(type).type));
						return convertView;
					}
				}
			}
			return convertView;
		}
		
		private class HeaderHolder
		{
			public TextView nameText;
		}

	}
}
