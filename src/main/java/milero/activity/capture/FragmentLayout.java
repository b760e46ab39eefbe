/*
 * Builds a capture overlay for three settings, each saved through PrefsUtil: one of three fragment
 * types shown in a grid, a spacing style (none, light or bold) and a spacing color (white, black
 * or blue). createView inflates the layout and turns the saved choices into the selected state of
 * the option views. It then wires the click handlers. The adapter fills the grid with three icon
 * cells plus a text-only fourth cell. A grid tap or the close button passes this overlay to
 * panel.switchLayout, and show and hide also set the camera controller's overlay flag.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.PrefsUtil;
import milero.activity.CaptureActivity;
import milero.activity.R;

public class FragmentLayout extends ClickableOverlay implements OnClickListener {

	/**
	 * Receives the zero-based grid position of the chosen type; the stored preference is that
	 * position plus one.
	 */
	public interface FragmentTypeListener {
		void onTypeSelected(int index);
	}

	/**
	 * Four descriptions against three icons: the fourth description belongs to the text-only
	 * placeholder cell, so getView never indexes iconResIds at position 3.
	 */
	private int[] descResIds;
	private int[] iconResIds;
	private RelativeLayout root;
	private GridView grid;
	private LayoutInflater inflater;
	/**
	 * Holds the cameraController whose overlay flag show and hide set; when either is null that
	 * step is skipped.
	 */
	private EffectCaptureLayout controller;
	private FragmentTypeListener listener;
	private FragmentTypeAdapter adapter;
	private RelativeLayout noneLayout, lightLayout, boldLayout;
	private RelativeLayout whiteLayout, blackLayout, blueLayout;
	private ImageView closeButton;

	public FragmentLayout(CaptureActivity activity, ViewGroup container,
			View background, int resId, EffectCaptureLayout controller,
			FragmentTypeListener listener) {
		super(activity, container, background, resId);
		this.controller = controller;
		this.listener = listener;
	}

	@Override
	protected ViewGroup createView(CaptureActivity activity, int resId) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = (RelativeLayout) inflater.inflate(resId, null, false);
		grid = (GridView) root.findViewById(R.id.fragment_grid);
		iconResIds = new int[] { R.drawable.fragment_1, R.drawable.fragment_2,
				R.drawable.fragment_3 };
		descResIds = new int[] { R.string.front_back,
				R.string.head_body_foot, R.string.where_who,
				R.string.fragment_soon };
		adapter = new FragmentTypeAdapter();
		grid.setAdapter(adapter);
		// The bottom strip is registered as a click target but has no case in onClick, so its taps
		// end in the default branch.
		root.findViewById(R.id.bottom_layout).setOnClickListener(this);
		noneLayout = (RelativeLayout) root.findViewById(R.id.none_rl);
		lightLayout = (RelativeLayout) root.findViewById(R.id.light_rl);
		boldLayout = (RelativeLayout) root.findViewById(R.id.bold_rl);
		whiteLayout = (RelativeLayout) root.findViewById(R.id.white_rl);
		blackLayout = (RelativeLayout) root.findViewById(R.id.black_rl);
		blueLayout = (RelativeLayout) root.findViewById(R.id.blue_rl);
		closeButton = (ImageView) root.findViewById(R.id.close);

		// The saved spacing defaults to light, and any stored value other than light or bold
		// selects none, so exactly one of the three spacing views starts selected.
		String space = PrefsUtil.getString("fragment_space", "light");
		if ("light".equals(space)) {
			noneLayout.setSelected(false);
			lightLayout.setSelected(true);
			boldLayout.setSelected(false);
		} else if ("bold".equals(space)) {
			noneLayout.setSelected(false);
			lightLayout.setSelected(false);
			boldLayout.setSelected(true);
		} else {
			noneLayout.setSelected(true);
			lightLayout.setSelected(false);
			boldLayout.setSelected(false);
		}
		// Color follows the same scheme with white as the default: anything but white or black
		// falls through to blue.
		String color = PrefsUtil.getString("fragment_space_color", "white");
		if ("white".equals(color)) {
			whiteLayout.setSelected(true);
			blackLayout.setSelected(false);
			blueLayout.setSelected(false);
		} else if ("black".equals(color)) {
			whiteLayout.setSelected(false);
			blackLayout.setSelected(true);
			blueLayout.setSelected(false);
		} else {
			whiteLayout.setSelected(false);
			blackLayout.setSelected(false);
			blueLayout.setSelected(true);
		}
		// All seven option views share onClick, which dispatches on the view id.
		noneLayout.setOnClickListener(this);
		lightLayout.setOnClickListener(this);
		boldLayout.setOnClickListener(this);
		whiteLayout.setOnClickListener(this);
		blackLayout.setOnClickListener(this);
		blueLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the last item is only a placeholder and selects nothing
				if (position < 3) {
					// Stored one-based, so position 0 is saved as 1; this matches the adapter's
					// selectedType == position + 1 test and its default of 1.
					PrefsUtil.putInt("fragment_type", position + 1);
					if (listener != null) {
						listener.onTypeSelected(position);
					}
				}
				// Also reached for the placeholder, so every grid tap hands this overlay to
				// switchLayout.
				panel.switchLayout(FragmentLayout.this);
			}
		});
		return root;
	}

	/**
	 * Supplies one cell per description, sized from the screen height that is read once at
	 * construction.
	 */
	class FragmentTypeAdapter extends BaseAdapter {

		private int itemHeight = 0;
		private int selectedType;

		public FragmentTypeAdapter() {
			// Example: with a screen height of 1920 and 153 dip converting to 459, itemHeight is
			// 1461, so each cell is 730 tall and each icon 584 (1461 * 2 / 5, truncated).
			itemHeight = DisplayUtil.getScreenHeight(activity)
					- DisplayUtil.dipToPx(activity, 153.0F);
			// The saved type, read once when the adapter is built, marks the matching description
			// as selected.
			selectedType = PrefsUtil.getInt("fragment_type", 1);
		}

		@Override
		public int getCount() {
			return descResIds.length;
		}

		@Override
		public Object getItem(int position) {
			return descResIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell gets a holder cached in its tag and a fixed height of half itemHeight; a
			// recycled cell reuses both.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.fragment_list_item_layout, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.fragment_img);

				holder.desc = (TextView) convertView
						.findViewById(R.id.fragment_desc);

				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, itemHeight / 2));
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.desc
					.getLayoutParams();

			// Position 3 is the placeholder: it hides the icon and centers its text.
			if (position != 3) {
				if (selectedType == position + 1) {
					holder.desc.setSelected(true);
				} else {
					holder.desc.setSelected(false);
				}
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image
						.getLayoutParams();
				imageParams.height = itemHeight * 2 / 5;
				holder.image.setLayoutParams(imageParams);
				holder.image.setImageResource(iconResIds[position]);
				holder.image.setVisibility(View.VISIBLE);

				// Passing 0 removes a rule, which is needed because a recycled cell may still
				// carry the CENTER_IN_PARENT or BELOW rule set for the other kind of cell.
				textParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				textParams.addRule(RelativeLayout.BELOW, holder.image.getId());
			} else {
				holder.image.setVisibility(View.GONE);
				textParams.addRule(RelativeLayout.BELOW, 0);
				textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			holder.desc.setLayoutParams(textParams);
			holder.desc.setText(descResIds[position]);

			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView desc;
		}

	}

	@Override
	protected void onShow() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.light_rl:
			noneLayout.setSelected(false);
			lightLayout.setSelected(true);
			boldLayout.setSelected(false);
			PrefsUtil.putString("fragment_space", "light");
			break;
		case R.id.none_rl:
			noneLayout.setSelected(true);
			lightLayout.setSelected(false);
			boldLayout.setSelected(false);
			PrefsUtil.putString("fragment_space", "none");
			break;
		case R.id.bold_rl:
			noneLayout.setSelected(false);
			lightLayout.setSelected(false);
			boldLayout.setSelected(true);
			PrefsUtil.putString("fragment_space", "bold");
			break;
		case R.id.white_rl:
			whiteLayout.setSelected(true);
			blackLayout.setSelected(false);
			blueLayout.setSelected(false);
			PrefsUtil.putString("fragment_space_color", "white");
			break;
		case R.id.black_rl:
			whiteLayout.setSelected(false);
			blackLayout.setSelected(true);
			blueLayout.setSelected(false);
			PrefsUtil.putString("fragment_space_color", "black");
			break;
		case R.id.blue_rl:
			whiteLayout.setSelected(false);
			blackLayout.setSelected(false);
			blueLayout.setSelected(true);
			PrefsUtil.putString("fragment_space_color", "blue");
			break;
		case R.id.close:
			panel.switchLayout(FragmentLayout.this);
			break;
		default:
			break;
		}
	}

	@Override
	public void show() {
		// Sets the camera controller's overlay flag before the base show runs.
		if (controller != null && controller.cameraController != null) {
			controller.cameraController.setOverlayShown(true);
		}
		super.show();
	}

	@Override
	public void hide() {
		// Cleared before hiding, mirroring show.
		if (controller != null && controller.cameraController != null) {
			controller.cameraController.setOverlayShown(false);
		}
		super.hide();
	}
}
