/*
 * Shows the user's favourite effects from MediaCache's download list in a drag-reorderable grid,
 * and either applies a tapped effect or toggles its favourite mark. Which of the two a tap does
 * depends on the view pager's select mode. Toggles are only queued in pendingChanges until
 * saveChanges writes them to MediaCache and EffectManager.currentList. A long press starts the
 * grid's edit mode and stops pager scrolling; the touch listener it installs ends the drag on
 * finger up, stores the order in ImageDatabase and lets the pager scroll again. refresh rebuilds
 * the adapter list, and release stops any drag before freeing the adapter's bitmaps.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.database.ImageDatabase;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.ui.MyViewPager;
import com.quavovel.EffectView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.R;
import milero.activity.gallery.drag.DynamicGridView;
import milero.activity.gallery.drag.ListDragAdapter;

public class FavoriteEffectView extends EffectPanelView {
	private MyViewPager viewPager;

	class FavoriteItemHolder {
		RelativeLayout itemLayout;
		EffectView effectView;
		ImageView favoriteView;
		TextView nameView;
		ImageView newFilterIcon;
	}

	private DynamicGridView gridView;
	private Map effectBitmaps;
	/**
	 * FilterItems toggled since the last saveChanges, in tap order; an item tapped twice appears
	 * twice.
	 */
	private List pendingChanges;
	private LinearLayout noDataView;
	/**
	 * Last pair reported by the drag listener; each report overwrites the previous one.
	 */
	private int dragFromPosition;
	private int dragToPosition;

	public FavoriteEffectView(Context context, Map data, MyViewPager viewPager) {
		super(context);
		this.viewPager = viewPager;
		this.effectBitmaps = data;
		this.pendingChanges = new ArrayList();
		layoutId = R.layout.layout_favorite_effect;

		rootView = LayoutInflater.from(context).inflate(layoutId, this);

		initViews();
		initContent();
	}

	@Override
	protected void initViews() {
		super.initViews();
		gridView = (DynamicGridView) rootView.findViewById(R.id.grid_view);
		noDataView = (LinearLayout) rootView.findViewById(R.id.layout_no_data);
	}

	@Override
	protected void release() {
		// Edit mode is stopped while gridView still exists, before the adapter is detached and
		// recycled.
		cancelDrag();
		if (gridView != null) {
			gridView.setAdapter(null);
			gridView = null;
		}
		effectBitmaps = null;
		// The adapter is recycled before the base release nulls the field.
		if (adapter != null) {
			((FavoriteAdapter) adapter).recycle();
		}
		super.release();
	}

	public void cancelDrag() {
		if (gridView != null && gridView.isEditMode()) {
			gridView.stopEditMode();
		}
	}

	@Override
	protected void initContent() {
		super.initContent();
		adapter = new FavoriteAdapter(context,
				MediaCache.getInstance().getDownloadList(), 4);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view,
					int position, long id) {
				((FavoriteAdapter) adapter).toggleSelection(position);

			}
		});
		// Edit mode starts at the pressed cell, and pager paging is turned off for the drag and
		// turned back on at finger up.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView adapterView, View view,
					int position, long id) {
				gridView.startEditMode(position);
				(viewPager).setScroll(false);
				// A new listener is installed on each long press, replacing any earlier one, and
				// saveChanges removes it.
				gridView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_UP:
							if (gridView.isEditMode()) {
								gridView.stopEditMode();
							}
							((FavoriteAdapter) adapter).persistOrder(
									dragFromPosition, dragToPosition);
							(viewPager).setScroll(true);
							break;
						default:
							break;
						}
						// Returning false leaves the event to the grid, so its own drag handling
						// still sees it.
						return false;
					}
				});
				return true;
			}
		});

		gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int i) {

			}

			@Override
			public void onDragPositionsChanged(int i, int i1) {
				dragFromPosition = i;
				dragToPosition = i1;
			}
		});

		// The empty view is set once here and again on every refresh.
		if (adapter.getCount() == 0) {
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void saveChanges() {
		// Each queued item is applied by its selection state at save time, not at tap time.
		// Selected items are saved and added to currentList; the others are removed from both.
		if (pendingChanges != null && pendingChanges.size() > 0) {
			FilterItem item;
			for (int i = 0; i < pendingChanges.size(); i++) {
				item = (FilterItem) pendingChanges.get(i);
				if (item.isSelected()) {
					MediaCache.getInstance().saveDownloadInfo(item);
					EffectManager.currentList.add(item);
				} else {
					MediaCache.getInstance().removeDownloadInfo(item.getId());
					EffectManager.currentList.remove(item);
				}
			}
			// Clearing the queue makes a later call with no new taps skip this block.
			pendingChanges.clear();
		}
		// Drops the finger-up listener installed by a long press. gridView must not have been
		// released yet.
		gridView.setOnTouchListener(null);
	}

	@Override
	protected void refresh() {
		super.refresh();
		if (adapter != null) {
			((FavoriteAdapter) adapter).reload();
			if (adapter.getCount() == 0) {
				noDataView.setVisibility(View.VISIBLE);
			} else {
				noDataView.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter over the download list for the drag grid; the items field comes from
	 * ListDragAdapter.
	 */
	private class FavoriteAdapter extends ListDragAdapter {

		private Bitmap touchBitmap;
		private Bitmap selectedBitmap;
		private Bitmap defaultBitmap;
		/** 新标签 **/
		private Bitmap newBadge = null;
		private Context context;
		/**
		 * Cached copies of the effect_type_id and effect_group_id preferences. getView compares
		 * against them to place the touch mark, and toggleSelection re-reads them.
		 */
		private int effectGroupId;
		private int effectTypeId;

		protected FavoriteAdapter(Context context, List downloadList, int l) {
			super(context, downloadList, l);
			this.context = context;
			touchBitmap = ApplicationUtils
					.loadAssetBitmap("effect/effect_touch.png");

			// 设置新item的标签
			Bitmap nb = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.filter_new);
			this.selectedBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.filter_selected);
			defaultBitmap = BitmapFactory.decodeResource(
					FavoriteEffectView.this.getResources(),
					R.drawable.filter_default);
			newBadge = nb;
			effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
			effectGroupId = PrefsUtil.getInt("effect_group_id", 10102);
		}

		public void recycle() {
			BitmapUtils.recycleBitmap(newBadge);
			newBadge = null;
			BitmapUtils.recycleBitmap(touchBitmap);
			touchBitmap = null;
			BitmapUtils.recycleBitmap(selectedBitmap);
			selectedBitmap = null;
			BitmapUtils.recycleBitmap(defaultBitmap);
			defaultBitmap = null;
			context = null;
			// After recycle, getCount returns 0 because items is null.
			if (items != null) {
				items.clear();
			}
			items = null;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		private int lastPosition = -1;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Every call inflates a fresh cell and ignores convertView, so no state from another
			// position can carry over.
			FavoriteItemHolder holder = new FavoriteItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grid_item_effect, null);
			holder.effectView = (EffectView) convertView
					.findViewById(R.id.iv_effect);
			holder.nameView = (TextView) convertView.findViewById(R.id.iv_name);
			holder.favoriteView = (ImageView) convertView
					.findViewById(R.id.iv_favorite);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_item);
			holder.newFilterIcon = (ImageView) convertView
					.findViewById(R.id.iv_filter_new);
			holder.effectView.setGravity(Gravity.BOTTOM);
			holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.effectView.setTextColor(Color.WHITE);
			convertView.setTag(holder);
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding,
					itemPadding);

			FilterItem item = (FilterItem) items.get(position);

			int filterId = item.getId();
			if (item.getNameResId() == 0) {
				holder.nameView.setText(item.getFilterPath());
			} else {
				holder.nameView.setText(item.getNameResId());
			}

			// The touch mark appears only on the current effect, and only while the stored group
			// is 11000, the group that toggleSelection sets in select mode.
			if (filterId == effectTypeId && effectGroupId == 11000) {
				holder.effectView.setSelect(touchBitmap);
			} else {
				holder.effectView.setSelect(null);
			}
			holder.effectView.setTag(filterId);
			if (item.isVisible()) {
				holder.newFilterIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newFilterIcon.setVisibility(View.GONE);
			}

			if (effectBitmaps != null) {
				Bitmap bitmap = (Bitmap) effectBitmaps.get(item
						.getThumbFile());
				// Without a thumbnail, the cell shows the default image and never the selected
				// mark, whatever the item's state.
				if (bitmap == null) {
					holder.effectView.setContent(defaultBitmap);
					holder.effectView.setSelected(null);
				} else {
					holder.effectView.setContent(bitmap);
					// The selected mark is drawn only outside the pager's select mode, where taps
					// toggle favourites.
					if (item.isSelected() && !(viewPager).isSelectMode()) {
						holder.effectView.setSelected(selectedBitmap);
					} else {
						holder.effectView.setSelected(null);
					}
				}
			}

			holder.itemLayout.setTag(position);
			if (lastPosition == position) {
				convertView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * The old list is emptied first, then a new list is fetched from MediaCache, and clearIds
		 * and registerItems run against it.
		 */
		public void reload() {
			if (items != null) {
				items.clear();
				items = null;
			}
			items = MediaCache.getInstance().getDownloadList();
			clearIds();
			registerItems(items);
		}

		public void toggleSelection(int position) {
			FilterItem item = (FilterItem) items.get(position);
			if ((viewPager).isSelectMode()) {
				// 切换组id是为了判断是否需要调用切换组Id的功能
				boolean changeGroup = false;
				// changeGroup tells the listener whether this call switched the group away from a
				// different value.
				if (EffectManager.getGroupId() != 11000) {
					changeGroup = true;
				}
				if (changeGroup) {
					EffectManager.setGroupId(11000);
				}
				// 无论原来的tab是什么，都切换为收藏tab
				EffectManager.setTabType(11000);

				// Same first-tap rule as the other panels: the boolean keyed by the id string
				// defaults to true and is cleared once. This hides the new badge on this item and
				// on EffectManager's item for the same id.
				if (PrefsUtil.getBoolean(item.getId() + "", true)) {
					PrefsUtil.putBoolean(item.getId() + "", false);
					item.setVisible(false);
					EffectManager.getEffectById(item.getId()).setVisible(false);
				}
				// 统计特效从“普通”标签页收藏点击量
				AnalyticsUtil.logAnalyticsGroupEvent("HeartClick",
						"heart(common)");
				listener.onEffectSelected(item, changeGroup);
				// Re-read after the listener runs, so the next redraw reflects any change it made
				// to these preferences.
				effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
				effectGroupId = PrefsUtil.getInt("effect_group_id", 10102);
				notifyDataSetChanged();
			} else {
				item.setSelected(!item.isSelected());// 切换选中状态
				// The change is only queued; nothing is persisted until saveChanges.
				pendingChanges.add(item);
				notifyDataSetChanged();
			}
		}

		/**
		 * Writes the items list, in whatever order it holds, through
		 * ImageDatabase.replaceFavorites. It runs on each finger up after a long press, even when
		 * no drag moved a cell.
		 */
		public void persistOrder(int begin, int end) {
			new ImageDatabase(context).replaceFavorites(items);
		}
	}

}
