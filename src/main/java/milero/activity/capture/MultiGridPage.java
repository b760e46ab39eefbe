/*
 * Builds one page of the multi-picture layout picker: a grid of layout icons for a single aspect
 * ratio, with the layout list and icon set chosen from the ratio string. The inner adapter fills
 * the outer type and icon arrays and highlights the item whose type and ratio match the stored
 * choice. Picking an item switches the owning overlay's layout, stores the chosen type and ratio
 * through PrefsUtil, and then passes the click to an optional GridItemSelectListener. Tapping the
 * page's separate multi view only switches the layout.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridPage implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private LayoutInflater inflater;
	/**
	 * GridAdapter's constructor fills this array and gridIcons, and entries at the same position
	 * describe one layout. Both arrays must stay the same length and order, because getCount uses
	 * the icon count while getView and onItemClick index this array.
	 */
	private String[] gridTypes;
	private int[] gridIcons;
	private View multiView;
	private GridView gridView;
	private GridAdapter adapter;
	private ClickableOverlay owner;
	private LinearLayout itemView;
	private GridItemSelectListener itemClickListener;
	/**
	 * The ratio key given by the settings panel. It is stored as the grid model when an item is
	 * picked, and it is compared with the stored model to decide highlighting.
	 */
	private String ratio;

	public void setItemClickListener(GridItemSelectListener go) {
		this.itemClickListener = go;
	}

	public MultiGridPage(CaptureActivity context, ClickableOverlay owner,
			String ratio) {
		this.ratio = ratio;
		this.owner = owner;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = (LinearLayout) inflater.inflate(
				R.layout.capture_multi_list_item_layout, null, false);
		gridView = (GridView) itemView.findViewById(R.id.multi_grid);
		gridView.setOnItemClickListener(this);
		multiView = itemView.findViewById(R.id.multi_view);
		multiView.setOnClickListener(this);
		adapter = new GridAdapter(ratio);
		gridView.setAdapter(adapter);

	}

	private class GridAdapter extends BaseAdapter {
		private String selectedType;
		private String selectedModel;
		private String ratio;

		public GridAdapter(String ratio) {
			this.ratio = ratio;
			// Ratios "1:1" and "4:3" each get eight layouts with their own icon set. Any other
			// ratio, such as "strip", gets the twenty-entry strip and art list.
			if ("1:1".equalsIgnoreCase(ratio)) {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1", "2x2",
						"4x1", "1x4", "3x3" };
				gridIcons = new int[] {
						R.drawable.multi_grid_item_1_1x2_selecter,
						R.drawable.multi_grid_item_1_2x1_selecter,
						R.drawable.multi_grid_item_1_1x3_selecter,
						R.drawable.multi_grid_item_1_3x1_selecter,
						R.drawable.multi_grid_item_1_2x2_selecter,
						R.drawable.multi_grid_item_1_4x1_selecter,
						R.drawable.multi_grid_item_1_1x4_selecter,
						R.drawable.multi_grid_item_1_3x3_selecter };
			} else if ("4:3".equalsIgnoreCase(ratio)) {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1", "2x2",
						"4x1", "1x4", "3x3" };
				gridIcons = new int[] {
						R.drawable.multi_grid_item_1x2_selecter,
						R.drawable.multi_grid_item_2x1_selecter,
						R.drawable.multi_grid_item_1x3_selecter,
						R.drawable.multi_grid_item_3x1_selecter,
						R.drawable.multi_grid_item_2x2_selecter,
						R.drawable.multi_grid_item_4x1_selecter,
						R.drawable.multi_grid_item_1x4_selecter,
						R.drawable.multi_grid_item_3x3_selecter };
			} else {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1",
						"art_8", "art_14", "art_13", "1x4", "4x1", "art_1",
						"art_2", "art_9", "art_11", "art_4", "art_5", "art_7",
						"art_10", "art_12", "art_3", "art_6", };
				gridIcons = new int[] { R.drawable.strip_double_hori_selecter,
						R.drawable.strip_double_vert_selecter,
						R.drawable.strip_triple_hori_selecter,
						R.drawable.strip_triple_vert_selecter,
						R.drawable.art_8_selecter,
						R.drawable.art_14_selecter,
						R.drawable.art_13_selecter,
						R.drawable.strip_quad_hori_selecter,
						R.drawable.strip_quad_vert_selecter,
						R.drawable.art_1_selecter, R.drawable.art_2_selecter,
						R.drawable.art_9_selecter, R.drawable.art_11_selecter,
						R.drawable.art_4_selecter, R.drawable.art_5_selecter,
						R.drawable.art_7_selecter, R.drawable.art_10_selecter,
						R.drawable.art_12_selecter, R.drawable.art_3_selecter,
						R.drawable.art_6_selecter, };
			}
			// Type and model are read once, when the adapter is built. With nothing stored, the
			// type defaults to entry 4, which is "2x2" in the 1:1 and 4:3 lists and "art_8" in the
			// strip list, and the model defaults to "4:3".
			selectedType = PrefsUtil.getString("multi_grid_type",
					gridTypes[4]);
			selectedModel = PrefsUtil.getString("multi_grid_model",
					"4:3");

		}

		@Override
		public int getCount() {
			return gridIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return gridIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Recycled views keep their ItemHolder in the tag, so findViewById runs only when a
			// new item view is inflated.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.capture_grid_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.image_view);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			holder.image.setBackgroundResource(gridIcons[position]);
			// An item is highlighted only when both its type and this page's ratio match what is
			// stored. For example, with "2x2" and "1:1" stored, the 1:1 page selects position 4,
			// while the 4:3 page selects nothing even though it also lists "2x2".
			if (gridTypes[position].equals(selectedType)
					&& selectedModel.equals(ratio)) {
				holder.image.setSelected(true);
			} else {
				holder.image.setSelected(false);
			}
			return convertView;
		}

	}

	public View getItemView() {
		return this.itemView;
	}

	public interface GridItemSelectListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id);

	}

	/**
	 * Switches the owner's layout first, then stores the picked type with this page's ratio as the
	 * model, and only then notifies the listener. A listener that reads the preferences therefore
	 * already sees the new choice.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (this.owner.panel != null) {
			owner.panel.switchLayout(owner);
		}
		PrefsUtil.putString("multi_grid_type", this.gridTypes[position]);
		PrefsUtil.putString("multi_grid_model", this.ratio);
		if (itemClickListener != null) {
			itemClickListener.onItemSelected(parent, view, position, id);
		}
	}

	class ItemHolder {
		public ImageView image;
	}

	/**
	 * Taps on the multi_view area switch the owner's layout without changing any stored choice.
	 */
	@Override
	public void onClick(View v) {
		owner.panel.switchLayout(owner);
	}
}
