/*
 * Shows every special filter as a tappable thumbnail grid on the capture screen and records the
 * one the user taps as the decorate effect. The constructor inflates the layout, initViews finds
 * both grids, and initContent picks one after the base class has sized the cells.
 * HeaderGroupAdapter feeds the sticky grid with a header per category, and PlainEffectAdapter
 * feeds the ordinary grid. Both adapters share the thumbnail map passed in, the select icon and
 * the base sizes, and on a tap they write preference keys and notify the base listener. release
 * recycles this view's bitmaps and drops its references.
 */
package milero.activity.capture;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.quavovel.EffectView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.PrefsUtil;

import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class AllEffectView extends EffectPanelView {
	private GridView listView;
	private StickyGridHeadersGridView stickyGridView;
	/**
	 * Thumbnails keyed by each FilterItem's thumb file. A missing key makes a cell fall back to
	 * the adapter's own default bitmap.
	 */
	private Map effectBitmaps;
	/**
	 * Overlay drawn on the cell whose filter id equals the adapter's decorate id. It is loaded
	 * once here and recycled in release.
	 */
	private Bitmap selectIcon = null;
	private int selectedPosition;
	/** 相机界面当前模式 **/

	private int captureMode;
	private LayoutInflater inflater;
	/**
	 * Read only by initContent and setPositionSelect. Left at false, the plain grid is the one
	 * shown and scrolled.
	 */
	private boolean listMode = false;

	// if true,show all effect by group, else show all by plain;
	public AllEffectView(Context context, Map data) {
		super(context);
		effectBitmaps = data;
		layoutId = R.layout.layout_all_effect;
		inflater = LayoutInflater.from(context);
		// Inflating with this as the root attaches the layout to the panel and returns the panel
		// itself, so rootView is this view.
		rootView = inflater.inflate(layoutId, this);
		captureMode = PrefsUtil.getInt("capture_mode", 0);

		// Loaded before initContent because both adapters draw it on the selected cell as soon as
		// they bind.
		selectIcon = ApplicationUtils.loadAssetBitmap("effect/effect_touch.png");
		// initViews must run first, because initContent uses both grids it looks up.
		initViews();
		initContent();
	}

	@Override
	protected void initViews() {
		super.initViews();
		stickyGridView = (StickyGridHeadersGridView) rootView
				.findViewById(R.id.list_view);
		listView = (GridView) rootView.findViewById(R.id.list_view_drag);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stickyGridView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Outside CaptureActivity no padding is added. Inside it, the activity's top inset is
		// applied to the bottom edge of the sticky grid only.
		if (context instanceof CaptureActivity) {
			int topInset = (((CaptureActivity) context).getTopInset());
			stickyGridView.setPadding(0, 0, 0, topInset);
		}
	}

	@Override
	protected void initContent() {
		// The base call computes itemWidth, itemHeight, itemPadding and textSize, which the
		// adapters read in getView, so it must come before the adapter is created.
		super.initContent();
		selectedPosition = 0;
		// Only one grid is visible at a time; the other is hidden with GONE so it takes no layout
		// space.
		if (listMode) {
			listView.setVisibility(View.GONE);
			stickyGridView.setVisibility(View.VISIBLE);
			adapter = new HeaderGroupAdapter();
			stickyGridView.setAdapter(adapter);
		} else {
			stickyGridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter = new PlainEffectAdapter();
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void release() {
		// The sticky grid cannot take a null adapter; it is dropped with the view.
		stickyGridView = null;
		// The concrete adapter is needed to free its default bitmap and filter list. The cast in
		// the else branch holds because initContent in this class creates only these two types.
		if (adapter != null) {
			if (adapter instanceof HeaderGroupAdapter) {
				((HeaderGroupAdapter) adapter).recycle();
			} else {
				((PlainEffectAdapter) adapter).recycle();
			}
			adapter = null;
		}
		// selectIcon belongs to this view, so it is recycled here. The bitmaps in effectBitmaps
		// are only released by reference.
		BitmapUtils.recycleBitmap(selectIcon);
		selectIcon = null;
		effectBitmaps = null;
		inflater = null;
		// The base call runs last; it nulls listener, context, adapter and rootView.
		super.release();
	}

	@Override
	public void setPositionSelect(int position) {
		super.setPositionSelect(position);
		// After release the sticky grid reference is null, so this method then does nothing; the
		// check also guards the plain-grid branch.
		if (stickyGridView != null) {
			// The offset comes from SpecialFilters, using the given position and the stored
			// decorate id. The super call does nothing in the base class.
			selectedPosition = SpecialFilters.getFilterOffset(position, PrefsUtil.getInt("special_effect_decorate_id", 0));
			if (listMode) {
				stickyGridView.setSelection(selectedPosition);
			} else {
				// The plain grid has no header rows: it takes the filter's own index.
				listView.setSelection(EffectManager.indexInList(SpecialFilters.getAllFilters(),
						PrefsUtil.getInt("special_effect_decorate_id", 0)));
			}
		}
	}

	@Override
	protected void refresh() {
		super.refresh();
		// A redraw compares each bound cell with the adapter's decorateId, so the icon for a
		// tapped filter appears once this runs.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Feeds the sticky grid with all special filters in SpecialFilters order. getHeaderId groups
	 * consecutive items of equal category under one header.
	 */
	private class HeaderGroupAdapter extends BaseAdapter implements
			StickyGridHeadersSimpleAdapter {

		private List effects;
		private Bitmap defaultBitmap;
		/**
		 * Id of the filter drawn with selectIcon. It is read once from preferences at construction
		 * and afterwards changed only by this adapter's click listener.
		 */
		private int decorateId;

		public HeaderGroupAdapter() {
			effects = SpecialFilters.getAllFilters();
			defaultBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.effect_default);
			decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);
		}

		@Override
		public int getCount() {
			return effects.size();
		}

		@Override
		public Object getItem(int position) {
			return effects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			GroupItemHolder holder = null;

			// A new cell gets its holder and click listener once; a recycled cell reuses both.
			// Everything that depends on the position is therefore set below on every call.
			if (convertView == null) {
				holder = new GroupItemHolder();
				convertView = inflater.inflate(R.layout.grid_item_effect, null);
				holder.effectView = (EffectView) convertView
						.findViewById(R.id.iv_effect);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.iv_name);
				holder.favoriteView = (ImageView) convertView
						.findViewById(R.id.iv_favorite);
				holder.itemLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_item);
				holder.newFilterIcon = (ImageView) convertView
						.findViewById(R.id.iv_filter_new);
				holder.itemLayout.setOnClickListener(clickListener);
				holder.favoriteView.setVisibility(View.INVISIBLE);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.effectView.setTextColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (GroupItemHolder) convertView.getTag();
			}
			// Sizes come from the base class and are reapplied on each bind, so recycled cells
			// pick up the values initContent computed.
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding,
					itemPadding);

			if (effects != null) {
				FilterItem item = (FilterItem) effects.get(position);

				int filterId = item.getId();
				// Unlike the plain adapter, this one always uses the string resource, with no path
				// fallback for a zero resource id.
				holder.nameView.setText(item.getNameResId());
				if (filterId == decorateId) {
					holder.effectView.setSelect(selectIcon);
				} else {
					holder.effectView.setSelect(null);
				}
				holder.effectView.setTag(filterId);
				// Looked up by thumb file name. A null result falls back to defaultBitmap, which
				// this adapter decoded itself.
				Bitmap bitmap = (Bitmap) effectBitmaps.get(item
						.getThumbFile());
				if (bitmap == null) {
					holder.effectView.setContent(defaultBitmap);
				} else {
					holder.effectView.setContent(bitmap);
				}

				// isVisible drives only the new badge; the filter stays listed either way.
				if (item.isVisible()) {
					holder.newFilterIcon.setVisibility(View.VISIBLE);
				} else {
					holder.newFilterIcon.setVisibility(View.GONE);
				}
				// onClick reads this position tag, so it must be refreshed on recycled cells.
				holder.itemLayout.setTag(position);
			}
			return convertView;
		}

		/**
		 * Called from AllEffectView.release. Afterwards getView and onClick skip their filter work
		 * because effects is null.
		 */
		public void recycle() {
			if (defaultBitmap != null) {
				defaultBitmap.recycle();
				defaultBitmap = null;
			}
			if (effects != null) {
				effects.clear();
				effects = null;
			}
		}

		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tag is the adapter position set in getView, so it indexes effects directly.
				int pos = ((Integer) view.getTag()).intValue();

				if (effects != null) {
					FilterItem item = (FilterItem) effects.get(pos);

					// The per-filter boolean is keyed by the id as a string and defaults to true,
					// marking a filter not yet tapped. The first tap turns it off and hides the
					// new badge; later taps skip this block.
					if (PrefsUtil.getBoolean(item.getId() + "", true)) {
						PrefsUtil.putBoolean(item.getId() + "", false);
						item.setVisible(false);
						SpecialFilters.clearNewFlag(item.getId());
					}

					PrefsUtil.putInt("special_group_id", item.getCategory());
					PrefsUtil.putInt("special_effect_decorate_id", item.getId());
					decorateId = item.getId();
					EffectManager.setTabType(11011);
					// The listener receives the effect stored under effect_type_id, not the tapped
					// filter. The tapped filter is carried by the special_group_id and
					// special_effect_decorate_id keys written above. A listener must be set before
					// any tap, since it is not null-checked.
					FilterItem currentEffect = EffectManager.findEffectById(
							PrefsUtil.getInt("effect_type_id", 0));
					listener.onEffectSelected(currentEffect, false);
				}
			}
		};

		private class GroupItemHolder {
			RelativeLayout itemLayout;
			EffectView effectView;
			ImageView favoriteView;
			TextView nameView;
			ImageView newFilterIcon;
		}

		private class HeaderHolder {
			public TextView headerText;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder = null;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(
						R.layout.effect_head_item, null);
				holder.headerText = (TextView) convertView
						.findViewById(R.id.tv_name);
				
				
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			// The category is mapped to an index into groupNames. With effects null, j stays 0 and
			// the header keeps whatever text it already had.
			int j=0;
			if (effects != null) {
				j = SpecialFilters.categoryToGroup.get(((FilterItem) effects.get(position)).category);
				
				holder.headerText.setText(context.getString(SpecialFilters.groupNames[j]));
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Headers are keyed by category, so two runs of the same category separated by another
			// category would get separate headers.
			return effects != null
					? ((FilterItem) effects.get(position)).category : 0L;
		}
	}

	/**
	 * Feeds the plain GridView with the same filter list and cell layout as HeaderGroupAdapter,
	 * but without headers.
	 */
	private class PlainEffectAdapter extends BaseAdapter {

		private List effects;
		private Bitmap defaultBitmap;
		private int decorateId;

		public PlainEffectAdapter() {
			effects = SpecialFilters.getAllFilters();
			defaultBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.effect_default);
			decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);
		}

		@Override
		public int getCount() {
			return effects.size();
		}

		@Override
		public Object getItem(int position) {
			return effects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			PlainItemHolder holder = null;

			if (convertView == null) {
				holder = new PlainItemHolder();
				convertView = inflater.inflate(R.layout.grid_item_effect, null);
				holder.effectView = (EffectView) convertView
						.findViewById(R.id.iv_effect);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.iv_name);
				holder.favoriteView = (ImageView) convertView
						.findViewById(R.id.iv_favorite);
				holder.itemLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_item);
				holder.newFilterIcon = (ImageView) convertView
						.findViewById(R.id.iv_filter_new);
				holder.itemLayout.setOnClickListener(clickListener);
				holder.favoriteView.setVisibility(View.INVISIBLE);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.effectView.setTextColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (PlainItemHolder) convertView.getTag();
			}
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding,
					itemPadding);

			if (effects != null) {
				FilterItem item = (FilterItem) effects.get(position);

				int filterId = item.getId();
				// When the name resource id is 0, the filter path is shown instead, so such
				// filters still get a label.
				if (item.getNameResId() == 0) {
					holder.nameView.setText(item.getFilterPath());
				} else {
					holder.nameView.setText(item.getNameResId());
				}
				if (filterId == decorateId) {
					holder.effectView.setSelect(selectIcon);
				} else {
					holder.effectView.setSelect(null);
				}
				holder.effectView.setTag(filterId);
				Bitmap bitmap = (Bitmap) effectBitmaps.get(item
						.getThumbFile());
				if (bitmap == null) {
					holder.effectView.setContent(defaultBitmap);
				} else {
					holder.effectView.setContent(bitmap);
				}

				if (item.isVisible()) {
					holder.newFilterIcon.setVisibility(View.VISIBLE);
				} else {
					holder.newFilterIcon.setVisibility(View.GONE);
				}
				holder.itemLayout.setTag(position);
			}
			return convertView;
		}

		public void recycle() {
			if (defaultBitmap != null) {
				defaultBitmap.recycle();
				defaultBitmap = null;
			}
			if (effects != null) {
				effects.clear();
				effects = null;
			}
		}

		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				int pos = ((Integer) view.getTag()).intValue();

				if (effects != null) {
					FilterItem item = (FilterItem) effects.get(pos);
					
					// Here the preference keys are written before the new-flag check, the reverse
					// of the grouped adapter; neither step reads the other's result.
					PrefsUtil.putInt("special_group_id", item.getCategory());
					PrefsUtil.putInt("special_effect_decorate_id", item.getId());
					decorateId = item.getId();

					if (PrefsUtil.getBoolean(item.getId() + "", true)) {
						PrefsUtil.putBoolean(item.getId() + "", false);
						item.setVisible(false);
						SpecialFilters.clearNewFlag(item.getId());
					}
					EffectManager.setTabType(11011);
					FilterItem currentEffect = EffectManager.findEffectById(
							PrefsUtil.getInt("effect_type_id", 0));
					// As in the grouped adapter, the listener gets the effect under
					// effect_type_id, and the tapped filter is carried by the keys stored above.
					listener.onEffectSelected(currentEffect, false);
				}
			}
		};

		private class PlainItemHolder {
			RelativeLayout itemLayout;
			EffectView effectView;
			ImageView favoriteView;
			TextView nameView;
			ImageView newFilterIcon;
		}

	}

}
