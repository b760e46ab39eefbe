/*
 * Builds the photo editor's bottom tool panels and tracks which item in them is selected.
 * initViews inflates one layout, takes out its panel containers and detaches them, and each show
 * method then refills one of those panels with buttons and makes it the current panel. Clicks on
 * group tiles, adjust items and back buttons go to the inner ClickHandler, which swaps a sub-panel
 * in place of the panel's children and tells the CategoryListener. Tool and effect buttons are
 * wired to the listener passed to the constructor instead. Thumbnails are loaded through a
 * soft-reference cache, and release frees all bitmaps so the next show call inflates the panels
 * again.
 */
package milero.activity.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.quavovel.EffectView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import milero.activity.EditActivity;
import milero.activity.R;
import milero.activity.edit.EditItem.EditType;

public class ToolPanelManager {
	/**
	 * Horizontal margin added on both sides of each effect button built by createEffectButton.
	 */
	private static final int sideMargin= ApplicationUtils.dpToPx(15);
	
	/**
	 * Static, so the counter is shared by every instance and keeps rising; each created effect
	 * view, adjust button and tool button takes the next value as its id.
	 */
	private static int nextViewId = 6699;
	private HorizontalScrollView powerToolsScroll;
	private ViewGroup effectsPanel;
	private ViewGroup beautyPanel;
	private ViewGroup adjustPanel;
	private ViewGroup cropPanel;
	private ViewGroup rotatePanel;
	private ViewGroup generalPanel;
	private HorizontalScrollView decolorPanel;
	private HorizontalScrollView tiltShiftPanel;
	private View currentPanel;
	private EffectView selectedEffect;
	private EffectView selectedBeauty;
	private Bitmap newBadgeBitmap;
	private EditActivity activity;
	private ViewGroup effectsSubPanel;
	private ViewGroup adjustSubPanel;
	private boolean initialized;
	private View.OnClickListener clickListener;
	/**
	 * Maps an image file name to a SoftReference holding its decoded Bitmap, so thumbnails can be
	 * freed under memory pressure and decoded again on demand.
	 */
	private HashMap bitmapCache;
	private RadioButton effectSwitchButton;
	private int effectPosition;
	private EffectView[] effectViews;
	private RadioButton cropSwitchButton;
	private int cropPosition;
	private int adjustPosition;
	private EffectView defaultEffectView;
	private RadioButton beautySwitchButton;
	private RadioButton adjustSwitchButton;
	private int generalLayoutId;
	private int backLayoutId;
	private int effectScrollPosition;
	private int lastSwitchId;
	private int lastClickedId;
	private String categoryTitleText;
	private CategoryListener categoryListener;
	private ClickHandler clickHandler;

	private ImageView adjustBackButton;
	private TextView effectBackButton;
	private int selectedEffectType;
	private int selectedEffectId;
	private Bitmap baseBitmap;
	private Bitmap previewBitmap;
	/**
	 * Stays -1 until setPanelHeight is called; setCurrentPanel only resizes a panel when this is
	 * positive.
	 */
	private int panelHeight = -1;
	/**
	 * The defaults 5, 68 and 68 keep the same 5/68 padding ratio that setPanelHeight applies.
	 */
	private int itemPadding = 5;
	private int itemWidth = 68;
	private int itemHeight = 68;
	/**
	 * Keyed by the Integer group id from FilterUtils.getEffectIds, holding the group tile built
	 * for it, so onItemSelected can highlight one group and clear the rest.
	 */
	private Map effectViewMap;
	private int widthReduction;

	/**
	 * initViews runs before effectViewMap and widthReduction are set, and it does not read either
	 * of them.
	 */
	public ToolPanelManager(EditActivity activity, View.OnClickListener clickListener, CategoryListener categoryListener) {
		this.activity = activity;
		this.clickListener = clickListener;
		this.categoryListener = categoryListener;
		initViews();		
		effectViewMap = new HashMap();
		widthReduction = ApplicationUtils.dpToPx(20);
	}

	/**
	 * Also called lazily by every show method after release has cleared the initialized flag,
	 * which creates a fresh cache and ClickHandler.
	 */
	private void initViews() {
		bitmapCache = new HashMap();
		clickHandler = new ClickHandler();
		// The layout is inflated without a parent; it works as a store of panel and button
		// templates rather than as a screen.
		ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		powerToolsScroll = (HorizontalScrollView) root.findViewById(R.id.edit_tools_power);
		effectsPanel = (ViewGroup) root.findViewById(R.id.edit_tools_effects);
		beautyPanel = (ViewGroup) root.findViewById(R.id.edit_tools_beauty);
		adjustPanel = (ViewGroup) root.findViewById(R.id.edit_tools_adjust);
		cropPanel = (ViewGroup) root.findViewById(R.id.edit_tools_crop);
		rotatePanel = (ViewGroup) root.findViewById(R.id.edit_tools_rotate);
		generalPanel = (ViewGroup) root.findViewById(R.id.edit_tools_general);
		decolorPanel = (HorizontalScrollView) root.findViewById(R.id.edit_tools_decolor);
		tiltShiftPanel = (HorizontalScrollView) root.findViewById(R.id.edit_tools_tiltshift);

		// All panels start disabled; among the show methods, only showDecolor enables its panel
		// again.
		powerToolsScroll.setEnabled(false);
		effectsPanel.setEnabled(false);
		beautyPanel.setEnabled(false);
		generalPanel.setEnabled(false);
		decolorPanel.setEnabled(false);
		tiltShiftPanel.setEnabled(false);
		adjustPanel.setEnabled(false);
		cropPanel.setEnabled(false);
		rotatePanel.setEnabled(false);
		// Detaching the children lets each panel be added to another parent later, because Android
		// will not add a view that already has a parent.
		root.removeAllViews();	
		initialized = true;
	}

	/**
	 * Frees the three held bitmaps and every cached thumbnail, then drops the panel references.
	 * The decolor and tilt-shift panels and the listeners are kept.
	 */
	public void release() {
		BitmapUtils.recycleBitmap(baseBitmap);
		BitmapUtils.recycleBitmap(previewBitmap);
		BitmapUtils.recycleBitmap(newBadgeBitmap);
		clearBitmapCache();
		baseBitmap = null;
		previewBitmap = null;
		newBadgeBitmap = null;
		powerToolsScroll = null;
		effectsPanel = null;
		beautyPanel = null;
		adjustPanel = null;
		cropPanel = null;
		rotatePanel = null;
		generalPanel = null;
		// With the flag cleared, the next show call inflates new panels, because the old
		// references were nulled above.
		initialized = false;
	}

	/**
	 * Makes items square with the panel height, and scales padding by 5/68. For example, a height
	 * of 136 gives 136 * 5 / 68 = 10 px of padding. Call this before a show method so the new
	 * sizes reach the views built there.
	 */
	public void setPanelHeight(int height) {
		panelHeight = height;
		itemHeight = panelHeight;
		itemWidth = itemHeight;
		// Integer arithmetic multiplies first, so small heights still give a nonzero padding once
		// the height reaches 14.
		itemPadding = itemHeight * 5 / 68;
	}
	/**
	 * Rebuilds the effect group row: one tile per group id, each tagged with that group's filters.
	 * Clicking a tile makes ClickHandler open that group's filter list.
	 */
	public View showEffects() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(effectsPanel);
		effectsSubPanel = (ViewGroup) effectsPanel.findViewById(R.id.edit_effects_switch_view_scroll);
		ViewGroup effectsLayout = (ViewGroup) effectsPanel.findViewById(R.id.edit_effects_switch_view);
		effectsLayout.removeAllViews();
		// Each element is an Integer group id; the casts below depend on that.
		ArrayList photoTypeNo = FilterUtils.getEffectIds();
		// Clears the remembered filter id and group, so no filter or group starts highlighted in
		// the new row.
		selectedEffectId = 0;
		selectedEffectType = 0;
		for(int i = 0; i < photoTypeNo.size(); i++) {
			// group 10009 holds the power tools filters
			FilterItem[] filters = ((Integer)photoTypeNo.get(i)).intValue() == 10009 ? FilterUtils.powerFilters : EffectManager.filterByGroup(((Integer)photoTypeNo.get(i)).intValue());
			EffectView contentView = createEffectView(((Integer)photoTypeNo.get(i)).intValue(), filters);
			// A repeated call replaces the tile stored under the same group id.
			effectViewMap.put(photoTypeNo.get(i), contentView);
			effectsLayout.addView(contentView);
		}
		return effectsPanel;
	}

	/**
	 * The tile first shows the bundled default thumbnail. Its FilterItem[] tag is how ClickHandler
	 * recognises it as a group tile and finds the filters to list.
	 */
	public EffectView createEffectView(int type, FilterItem[] filters) {
		EffectView filterView = new EffectView(activity);
		filterView.setGravity(Gravity.CENTER);
		filterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		filterView.setTextColor(-1);
		filterView.setWidth(itemWidth);
		filterView.setHeight(itemHeight);
		filterView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		filterView.setContent(BitmapFactory.decodeResource(activity.getResources(), R.drawable.filter_default));
		// Gives each tile a distinct id by taking the next value from the shared static counter.
		filterView.setId(nextViewId++);
		filterView.setTag(filters);
		if (type == 10009) {
			filterView.setText(R.string.edit_power);
		} else {
			// A group whose type field is 0 is labelled with its name text. Any other value is
			// passed to setText as a string resource id.
			if (EffectManager.groupInfos.get(type).type == 0) {
				filterView.setText(EffectManager.groupInfos.get(type).name);
			} else {
				filterView.setText(EffectManager.groupInfos.get(type).type);
			}
		}
		filterView.setOnClickListener(clickHandler);
		return filterView;
	}

	/**
	 * Builds four adjust buttons, with strengths 0 to 3, through createAdjustItem. That wires them
	 * to ClickHandler, so tapping one opens a seek bar instead of acting at once.
	 */
	public View showAdjust() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(adjustPanel);
		adjustSubPanel = (ViewGroup) adjustPanel.findViewById(R.id.edit_tools_adjust_scroll);
		ViewGroup adjustLayout = (ViewGroup) adjustPanel.findViewById(R.id.edit_tools_adjust_layout);
		adjustLayout.removeAllViews();
		// The last constructor argument becomes the strength that ClickHandler passes to
		// showAdjustSeekBar.
		EditItem[] items = {
				new EditItem(EditType.ADJUST, R.string.edit_adjust_luminance, R.drawable.edit_general_adjust_bright_i,0),
				new EditItem(EditType.ADJUST, R.string.edit_adjust_contrast, R.drawable.edit_general_adjust_contrast_i,1),
				new EditItem(EditType.ADJUST, R.string.edit_adjust_saturation, R.drawable.edit_general_adjust_saturation_i,2),
				new EditItem(EditType.ADJUST, R.string.edit_adjust_sharpness, R.drawable.edit_general_adjust_sharp_i,3)
		};
		for(EditItem i : items) {
			adjustLayout.addView(createAdjustItem(i));
		}
		
		return adjustPanel;
	}

	/**
	 * The four buttons use the outer click listener. onItemSelected unchecks ROTATE and FLIP
	 * buttons, so they never stay checked.
	 */
	public View showRotate() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(rotatePanel);
		ViewGroup rotateLayout = (ViewGroup) rotatePanel.findViewById(R.id.edit_tools_rotate_layout);
		rotateLayout.removeAllViews();
		
		EditItem[] items = new EditItem[]{
				new EditItem(EditType.ROTATE, R.string.edit_rotate_l, R.drawable.edit_general_whirl_left_i),
				new EditItem(EditType.ROTATE, R.string.edit_rotate_r, R.drawable.edit_general_whirl_right_i),
				new EditItem(EditType.FLIP, R.string.edit_flip_h, R.drawable.edit_general_whirl_level_i),
				new EditItem(EditType.FLIP, R.string.edit_flip_v, R.drawable.edit_general_whirl_vertical_i)
		};
		// The rotate items carry -90 and 90 as levels, while the flip items carry 1 and 2 to tell
		// horizontal from vertical.
		items[0].setLevel(-90);
		items[1].setLevel(90);
		items[2].setLevel(1);
		items[3].setLevel(2);
		
		for (EditItem item : items) {
			rotateLayout.addView(createToolButton(item));
		}
		return rotatePanel;
	}

	/**
	 * Each crop ratio carries its index 0 to 4 as its level, so the free ratio is 0 and 16:9 is 4.
	 */
	public View showCrop() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(cropPanel);
		ViewGroup cropLayout = (ViewGroup) cropPanel.findViewById(R.id.edit_tools_crop_layout);
		cropLayout.removeAllViews();
		// The index order matches the scroll logic in ClickHandler, which jumps to the row's end
		// when cropPosition is above 3.
		EditItem[] items = {
				new EditItem(EditType.CROP, R.string.edit_crop_free, R.drawable.edit_general_crop_free,0),
				new EditItem(EditType.CROP, R.string.edit_crop_1_1, R.drawable.edit_general_crop_1_1,1),
				new EditItem(EditType.CROP, R.string.edit_crop_4_3, R.drawable.edit_general_crop_4_3,2),
				new EditItem(EditType.CROP, R.string.edit_crop_6_4, R.drawable.edit_general_crop_6_4,3),
				new EditItem(EditType.CROP, R.string.edit_crop_16_9, R.drawable.edit_general_crop_16_9,4)
		};
		for(EditItem item : items) {
			cropLayout.addView(createToolButton(item));
		}
		return cropPanel;
	}

	/**
	 * Offers two buttons whose levels, 63 and 75, are fixed bit patterns.
	 */
	public View showDecolor() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(decolorPanel);
		ViewGroup decolorLayout = (ViewGroup) decolorPanel.findViewById(R.id.edit_tools_decolor_layout);
		decolorLayout.removeAllViews();
		//level = 63 111111
		decolorLayout.addView(createToolButton(new EditItem(EditType.DECOLOR, R.string.edit_decolor_retention, R.drawable.edit_colorsplash_retention_i, 63)));
		//level = 75 1001011
		decolorLayout.addView(createToolButton(new EditItem(EditType.DECOLOR, R.string.edit_decolor_remove, R.drawable.edit_colorsplash_remove_i,75)));
		// This is the only show method that enables its panel after initViews disabled it.
		decolorPanel.setEnabled(true);
		return decolorPanel;
	}

	/**
	 * Builds six tilt-shift buttons from three parallel arrays, so the same index in each array
	 * makes one button.
	 */
	public View showTiltShift() {
		if (!initialized) {
			initViews();
		}
		setCurrentPanel(tiltShiftPanel);
		ViewGroup tiltshiftLayout = (ViewGroup) tiltShiftPanel.findViewById(R.id.edit_tools_tiltshift_layout);
		tiltshiftLayout.removeAllViews();

		// The three arrays must have the same length, because the loop runs over the names array.
		int[] tiltshiftNames = {R.string.collage_none, R.string.edit_tiltshift_round, R.string.edit_tiltshift_oval, R.string.edit_crop_free, R.string.edit_tiltshift_transverse, R.string.edit_tiltshift_vertical};
		int[] tiltshiftIcons = {R.drawable.edit_colorsplash_none_i,R.drawable.edit_colorsplash_round_i,R.drawable.edit_colorsplash_oval_i,R.drawable.edit_colorsplash_free_i,R.drawable.edit_colorsplash_transverse_i,R.drawable.edit_colorsplash_vertical_i};

		// Levels follow array position, not button order. For example, index 2 (oval) gets level
		// 2, index 3 (free) gets 1, and index 4 (transverse) gets 5.
		int[] tiltshiftLevels = {0,3,2,1,5,4};
		for (int index = 0; index < tiltshiftNames.length; index++) {
			tiltshiftLayout.addView(createToolButton(new EditItem(EditType.TILTSHIFT, tiltshiftNames[index], tiltshiftIcons[index], tiltshiftLevels[index])));
		}
		return tiltShiftPanel;
	}

	/**
	 * Every show method calls this first, so currentPanel tells ClickHandler and goBack which
	 * panel's sub-panel to swap.
	 */
	private void setCurrentPanel(View panelView) {
		currentPanel = panelView;
		// Until setPanelHeight has stored a positive height, the panel keeps its layout height.
		if (panelHeight > 0) {
			ViewGroup.LayoutParams layoutParams = currentPanel.getLayoutParams();
			layoutParams.height = panelHeight;
			currentPanel.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Updates highlights after a selection. EffectView items re-mark their group tile and the
	 * chosen filter or beauty item. Radio buttons for ROTATE or FLIP are unchecked again.
	 */
	public void onItemSelected(View itemView) {
		if (itemView instanceof EffectView) {
			EditItem editInfo = (EditItem) itemView.getTag();
			// The tag's strength is the filter id that createEffectButton compares with, to
			// pre-select a button when it is rebuilt.
			selectedEffectId = editInfo.getStrength();
			if (editInfo != null) {
				Set entrySet = effectViewMap.entrySet();
				Iterator iter = entrySet.iterator();
				while(iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					
					// Only the tile of the group last opened in ClickHandler gets the touch
					// overlay and progress color. All other tiles are cleared to no overlay and
					// white text.
					if(selectedEffectType == (Integer) entry.getKey()) {
						((EffectView) effectViewMap.get(selectedEffectType)).setSelected(loadEffectBitmap("effect_touch.png"));
						((EffectView) effectViewMap.get(selectedEffectType)).setTextColor(activity.getResources().getColor(R.color.progress_color));
						continue;
					}
					((EffectView) effectViewMap.get(entry.getKey())).setSelected(null);
					((EffectView) effectViewMap.get(entry.getKey())).setTextColor(-1);

				}
				// Effect items have two scopes. If the previous or the new selection is among
				// effectViews, the whole array is cleared or highlighted together; otherwise only
				// the single view changes.
				if (editInfo.getView() == EditType.EFFECT) {
					boolean isCategory = false;
					boolean isInCategory = false;
					// With no previous selection, nothing is cleared, and isInCategory stays
					// false, so only the clicked view is highlighted.
					if (selectedEffect != null) {
						if (effectViews != null) {
							EffectView[] views = effectViews;
							int count = effectViews.length;
							int i = 0;
							while (i < count) {
								EffectView effectView = views[i];
								if (effectView == selectedEffect) {
									isCategory = true;
								}
								if (effectView == itemView) {
									isInCategory = true;
								}
								i++;
							}
						}
						if (!isCategory) {
							selectedEffect.setSelected(null);
							selectedEffect.setTextColor(-1);
						} else {
							EffectView[] views = effectViews;
							int count = effectViews.length;
							for (int i = 0; i < count; i++){
								EffectView effectView = views[i];
								if (effectView != null) {
									effectView.setSelected(null);
									effectView.setTextColor(-1);
								}
							}
						}
					}
					selectedEffect = (EffectView) itemView;
					// Padding is applied again, so the highlighted view keeps the current item
					// padding.
					selectedEffect.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
					if (!isInCategory) {
						selectedEffect.setSelected(loadEffectBitmap("effect_touch.png"));
						selectedEffect.setTextColor(activity.getResources().getColor(R.color.progress_color));
					} else {
						EffectView[] views = effectViews;
						int count = views.length;
						for (int i = 0; i < count; i++) {
							EffectView effectView = views[i];
							if (effectView != null) {
								effectView.setSelected(loadEffectBitmap("effect_touch.png"));
								effectView.setTextColor(activity.getResources().getColor(R.color.progress_color));
							}
						}
					}
				} else if (editInfo.getView() == EditType.BEAUTY) {
					// Beauty items are single-select: the old one loses its overlay before the
					// clicked one gets it.
					if (selectedBeauty != null) {
						selectedBeauty.setSelected(null);
						selectedBeauty.setTextColor(-1);
					}
					selectedBeauty = (EffectView) itemView;
					selectedBeauty.setSelected(loadEffectBitmap("effect_touch.png"));
					selectedBeauty.setTextColor(activity.getResources().getColor(R.color.progress_color));
				}
			}
		} else if (itemView instanceof RadioButton) {
			// Rotate and flip are unchecked right away, so they act as one-shot actions. Radio
			// buttons of other types keep their checked state.
			RadioButton button;
			Object tag = ((View) (button = (RadioButton) itemView)).getTag();
			if (tag instanceof EditItem) {
				EditItem editInfo = (EditItem) tag;
				if ((editInfo.getView() == EditType.ROTATE) || (editInfo.getView() == EditType.FLIP)) {
					button.setChecked(false);
				}
			}
		}
	}

	/**
	 * Builds one filter button inside a category list. Its tag is the EditItem, clicks go to the
	 * outer listener, and it can start selected or carry a badge, depending on shared state.
	 */
	private View createEffectButton(EditItem effectInfo) {
		EffectView contentView = new EffectView(activity);
		// 80 is Gravity.BOTTOM, so the label sits under the thumbnail.
		contentView.setGravity(80);
		// When getIconRes() is 0, the text comes from getLinkedTab(); otherwise getIconRes() is
		// used as a string resource.
		if (effectInfo.getIconRes() == 0) {
			contentView.setText(effectInfo.getLinkedTab());
		} else {
			contentView.setText(effectInfo.getIconRes());
		}
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this is 12 sp.
		contentView.setTextSize(2, 12.0F);
		contentView.setTextColor(-1);
		// Width and layout width are both reduced by widthReduction, and loadEffectBitmap
		// subtracts the same amount to size thumbnails for this narrower button.
		contentView.setWidth(itemWidth - widthReduction);
		contentView.setHeight(itemHeight);
		contentView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth - widthReduction, itemHeight);
		layoutParams.leftMargin = sideMargin;
		layoutParams.rightMargin = sideMargin;
		contentView.setLayoutParams(layoutParams);
		contentView.setContent(loadEffectBitmap(effectInfo.getLabel()));
		// Rebuilding a list keeps the filter chosen before highlighted, by matching the stored
		// filter id against the item's strength.
		if (selectedEffectId == effectInfo.getStrength()) {
			contentView.setSelected(loadEffectBitmap("effect_touch.png"));
		}
		contentView.setTag(effectInfo);
		contentView.setOnClickListener(clickListener);
		// The badge bitmap is decoded once, shared by all badged buttons, and freed in release.
		if (effectInfo.isEnable()) {
			if (newBadgeBitmap == null) {
				Bitmap itemBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.filter_new);
				// The badge shrinks by twice the padding in each direction; for example, a 60 x 60
				// source with padding 5 becomes 50 x 50.
				newBadgeBitmap = Bitmap.createScaledBitmap(itemBitmap, itemBitmap.getWidth() - itemPadding * 2, itemBitmap.getHeight() - itemPadding * 2, true);
				// createScaledBitmap can return the source when the size is unchanged, so the
				// source is recycled only when it is a different object.
				if ((itemBitmap != newBadgeBitmap) && (!itemBitmap.isRecycled())) {
					itemBitmap.recycle();
				}
			}
			contentView.setNew(newBadgeBitmap);
		}
		// Strength 0 marks an item with id 0, which here acts as the list's default entry.
		if (effectInfo.getStrength() == 0) {
			switch (effectInfo.getView()) {
			case EFFECT:
				boolean selectedEffectEmpty = false;
				if (selectedEffect != null) {
					EditItem selectedEffectInfo = (EditItem) selectedEffect.getTag();
					// The default effect item takes the selection when nothing is selected, or
					// when the current selection is not a nonzero EFFECT item. Otherwise it shows
					// as unselected.
					if ((selectedEffectInfo == null) || (selectedEffectInfo.getView() != EditType.EFFECT) || (selectedEffectInfo.getStrength() == 0)) {
						selectedEffectEmpty = true;
					}
				} else {
					selectedEffectEmpty = true;
				}
				if (selectedEffectEmpty) {
					selectedEffect = contentView;
					contentView.setSelected(loadEffectBitmap("effect_touch.png"));
				} else {
					contentView.setSelected(null);
					contentView.setTextColor(-1);
				}
				break;
			// The default beauty item is stored in defaultEffectView, which resetSelection selects
			// again.
			case BEAUTY:
				defaultEffectView = contentView;
				selectedBeauty = contentView;
				contentView.setSelected(loadEffectBitmap("effect_touch.png"));
				break;

			}
		}
		return contentView;
	}

	/**
	 * Builds the sub-panel shown after a group tile is tapped: a back button followed by one
	 * effect button per filter.
	 */
	private View createCategoryPanel(FilterItem[] filterRecords, int firstIndex, View.OnClickListener clickListener, int childIndex) {
		View backView = createBackButton(firstIndex, childIndex);
		ViewGroup categoryLayout = (ViewGroup) backView.findViewById(R.id.edit_tools_back_category_layout);
		effectBackButton = (TextView) backView.findViewById(R.id.edit_tools_back_category_btn);
		effectBackButton.setOnClickListener(clickHandler);
		// A false tag tells ClickHandler that this back button should slide the group row back in,
		// rather than hide it.
		effectBackButton.setTag(Boolean.valueOf(false));
		addEffectItems(EditType.EFFECT, categoryLayout, filterRecords, clickListener);
		return backView;
	}

	/**
	 * Takes a single button template out of a freshly inflated layout and re-tags it for one
	 * adjust setting. ClickHandler handles its click.
	 */
	private View createAdjustItem(EditItem adjustInfo) {
		// Inflating the whole layout each time gives a new button instance per call.
		ViewGroup adjustPanel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		TextView adjustButton = (TextView) adjustPanel.findViewById(R.id.edit_tools_adjust_common_btn);
		adjustButton.setId(nextViewId++);
		adjustButton.setTag(adjustInfo);
		if (adjustInfo.getIconRes() == 0) {
			adjustButton.setText(adjustInfo.getLinkedTab());
		} else {
			adjustButton.setText(adjustInfo.getIconRes());
		}
		// getSubType() supplies the drawable placed above the text.
		adjustButton.setCompoundDrawablesWithIntrinsicBounds(0, adjustInfo.getSubType(), 0, 0);
		adjustButton.setOnClickListener(clickHandler);
		// Detaching from the throwaway parent is required before adjustLayout.addView can accept
		// the button.
		adjustPanel.removeView(adjustButton);
		return adjustButton;
	}

	/**
	 * Same detach pattern as createAdjustItem, but with a radio button wired to the outer
	 * listener. onItemSelected and the activity therefore see these clicks.
	 */
	private View createToolButton(EditItem toolInfo) {
		ViewGroup toolPanel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		RadioButton toolButton = (RadioButton) toolPanel.findViewById(R.id.edit_tools_common_btn);
		toolButton.setId(nextViewId++);
		toolButton.setTag(toolInfo);
		// -2 is WRAP_CONTENT in both directions.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
		toolButton.setLayoutParams(layoutParams);
		if (toolInfo.getIconRes() == 0) {
			toolButton.setText(toolInfo.getLinkedTab());
		} else {
			toolButton.setText(toolInfo.getIconRes());
		}
		toolButton.setCompoundDrawablesWithIntrinsicBounds(0, toolInfo.getSubType(), 0, 0);
		// Tool buttons send clicks to the constructor's listener, not to ClickHandler.
		toolButton.setOnClickListener(clickListener);
		toolPanel.removeView(toolButton);
		return toolButton;
	}

	/**
	 * Returns a detached back-category view from a new inflation; the two index arguments are not
	 * read.
	 */
	private View createBackButton(int firstIndex, int childIndex) {
		ViewGroup categoryPanel =  (ViewGroup) activity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		View backButton = categoryPanel.findViewById(R.id.edit_tools_back_category);
		categoryPanel.removeView(backButton);
		return backButton;
	}

	/**
	 * Wraps each FilterItem in an EditItem whose strength is the filter id and whose label is the
	 * thumbnail file. Buttons are added in array order.
	 */
	private void addEffectItems(EditType effectType, ViewGroup effectLayout, FilterItem[] filterRecords, View.OnClickListener clickListener) {
		for (int c = 0; c < filterRecords.length; c++) {
			// A filter with no name resource is labelled from getFilterPath() through the string
			// form of the EditItem constructor.
			effectLayout.addView(createEffectButton(filterRecords[c].getNameResId() == 0 ? new EditItem(effectType, filterRecords[c].getFilterPath(), filterRecords[c].getThumbFile(), filterRecords[c].getId(), false) : new EditItem(effectType, filterRecords[c].getNameResId(), filterRecords[c].getThumbFile(), filterRecords[c].getId(), false)));
		}
	}
	/**
	 * Returns a thumbnail from the cache, or decodes and caches it. Null is returned on failure,
	 * and null results are not cached, so the next call tries again.
	 */
	private Bitmap loadEffectBitmap(String imageFile) {
		Bitmap filterBitmap = getCachedBitmap(imageFile);
		if (filterBitmap == null) {
			try {
				// Fits the thumbnail inside the button. For example, where 20 dp is 20 px, the
				// defaults give 68 - 2 * 5 - 20 = 38 px square.
				int maxSize = itemWidth - itemPadding * 2 - widthReduction;
				// A name containing a path separator is treated as a file path. A bare name is
				// looked up under the effect asset folder.
				if (imageFile.contains(File.separator)) {
					filterBitmap = BitmapUtils.decodeFit(imageFile, maxSize, maxSize, ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				} else {
					// For example, effect_touch.png is read from effect/effect_touch.png in the
					// assets.
					String assetsPath = "effect" + File.separator + imageFile;
					InputStream filterStream = activity.getAssets().open(assetsPath);
					if (filterStream != null) {
						try {
							filterBitmap = BitmapUtils.decodeCropped(filterStream, maxSize, maxSize, ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
						} finally {
							filterStream.close();
						}
					}
				}
			} catch (IOException ioe) {
				// A missing asset or unreadable file is only logged, leaving filterBitmap null.
				ioe.printStackTrace();
			}
			if (filterBitmap != null) {
				cacheBitmap(imageFile, filterBitmap);
			}
		}
		return filterBitmap;
	}

	/**
	 * Returns null when the name is not in the cache. An entry whose bitmap has been
	 * garbage-collected or recycled is removed from the map.
	 */
	private Bitmap getCachedBitmap(String imageFile) {
		SoftReference softRef = (SoftReference) bitmapCache.get(imageFile);
		Bitmap filterBitmap = null;
		if (softRef != null) {
			filterBitmap = (Bitmap) softRef.get();
			if ((filterBitmap == null) || (filterBitmap.isRecycled())) {
				bitmapCache.remove(imageFile);
			}
		}
		return filterBitmap;
	}

	/**
	 * Storing under a name that is already cached recycles the bitmap it replaces, so the old
	 * bitmap must not still be in use.
	 */
	private void cacheBitmap(String imageFile, Bitmap filterBitmap) {
		SoftReference softRef = (SoftReference) bitmapCache.put(imageFile, new SoftReference(filterBitmap));
		if (softRef != null) {
			BitmapUtils.recycleBitmap((Bitmap) softRef.get());
		}
	}

	/**
	 * Recycles every cached bitmap still reachable, then empties the map; only release calls it.
	 */
	private void clearBitmapCache() {
		Collection softRefs = bitmapCache.values();
		Iterator i = softRefs.iterator();
		while (i.hasNext()) {
			SoftReference softRef = (SoftReference) i.next();
			if (softRef != null) {
				BitmapUtils.recycleBitmap((Bitmap) softRef.get());
			}
		}
		bitmapCache.clear();
	}

	/**
	 * Handles group tiles, adjust buttons and back buttons. It swaps sub-panels into the current
	 * panel, remembers where to return to, and drops fast repeat taps.
	 */
	private class ClickHandler implements View.OnClickListener {
		/**
		 * The last switch button clicked; the adjust back button passes it to the listener.
		 */
		private View currentTarget;
		private View backTarget;
		/**
		 * Updated after every handled click and by the outer setLastClickTime, and used for the
		 * 400 ms gap check.
		 */
		private long lastClickTime = 0;

		private ClickHandler() {}

		@Override
		public void onClick(View clickedView) {
			onClick(clickedView, true);
		}

		/**
		 * Calls with animated false skip the time gap check and the slide animations, so they
		 * always run.
		 */
		public void onClick(View clickedView, boolean animated) {
			ViewGroup subPanel = null;
			long currentClickTime = System.currentTimeMillis();
			// animated clicks within 400 ms of the previous one are ignored
			if ((!animated) || (currentClickTime - lastClickTime >= 400L)) {
				// Remembers the tapped group, taken from the first filter's category, so
				// onItemSelected can highlight its tile; an empty array would fail here.
				if ((clickedView.getTag() instanceof FilterItem[])) {
					FilterItem[] records = (FilterItem[]) clickedView.getTag();
					selectedEffectType = records[0].category;
				}
				// Both back buttons restore the title saved when the sub-panel opened, then act on
				// the Boolean tag.
				if ((clickedView == adjustBackButton) || (clickedView == effectBackButton)) {
					boolean adjustBackClicked = clickedView == adjustBackButton;
					ViewGroup subPanel2;
					if (adjustBackClicked) {
						subPanel2= adjustSubPanel;
					} else {
						subPanel2 = effectsSubPanel;
					}
					TextView categoryTitle = (TextView) activity.findViewById(R.id.edit_category_title);
					categoryTitle.setText(categoryTitleText);
					// A true tag hides the parent row and reports no views. A false tag, which is
					// the value the back buttons are created with, shows the row again.
					if (((Boolean) clickedView.getTag()).booleanValue()) {
						categoryListener.onCategoryChanged(null, null, animated);
						if (animated) {
							slideOutView(subPanel2);
						}
						// 8 is View.GONE; below, 0 is View.VISIBLE.
						subPanel2.setVisibility(8);
					} else {
						// The adjust back button reports the last switch view, and the effect back
						// button reports the last non-switch view, as the view being returned to.
						categoryListener.onCategoryChanged(adjustBackClicked ? currentTarget : backTarget, null, animated);
						if (animated) {
							slideInView(subPanel2);
						}
						subPanel2.setVisibility(0);
						// Children are enabled again when the row comes back into view.
						int childCount = subPanel2.getChildCount();
						for (int c = 0; c < childCount; c++) {
							View child = subPanel2.getChildAt(c);
							if (child != null) {
								child.setEnabled(true);
							}
						}
					}
				} else {
					// Switch button ids never overwrite lastClickedId, which records only
					// non-switch clicks for scroll restore.
					boolean isSwitch = false;
					if ((clickedView.getId() == R.id.edit_general_switch_adjust) || (clickedView.getId() == R.id.edit_general_switch_crop) || (clickedView.getId() == R.id.edit_general_switch_rotate)) {
						isSwitch = true;
					} else {
						lastClickedId = clickedView.getId();
					}
					View subView = null;
					// The listener is told about every non-back click before the tag is examined.
					categoryListener.onCategoryChanged(null, clickedView, animated);
					Object tag = clickedView.getTag();
					// The tag decides what opens: a cached View is reused, while FilterItem[],
					// EditItem[] and EditItem tags each build a new sub-view.
					if ((tag != null) && (currentPanel != null) && ((currentPanel instanceof ViewGroup))) {
						if ((tag instanceof View)) {
							subView = (View)tag;
						} else if ((tag instanceof FilterItem[])) {
							FilterItem[] records = (FilterItem[])tag;
							
							// The category list is rebuilt on every tap, which also refreshes
							// which button starts selected.
							subView = createCategoryPanel(records, 0, clickListener, backLayoutId);
							TextView categoryTitle = (TextView) activity.findViewById(R.id.edit_category_title);
							// The current title is saved before it is replaced, so a back button
							// can restore it.
							categoryTitleText = categoryTitle.getText().toString();
							int category = records[0].category;
							if(category == 10009)
							    categoryTitle.setText(R.string.edit_power);
							else {
							    if (EffectManager.groupInfos.get(category).type == 0) {
							    	categoryTitle.setText(EffectManager.groupInfos.get(category).name);
							    } else {
							    	categoryTitle.setText(EffectManager.groupInfos.get(category).type);
							    }
							}
						} else if ((tag instanceof EditItem[])) {
							// The tool list is built once, and the clicked view's tag is replaced
							// with it below. Later clicks therefore take the View branch and reuse
							// it.
							EditItem[] toolInfos = (EditItem[])tag;
							subView = createBackButton(R.id.left_general_layout, generalLayoutId);
							ViewGroup categoryPanel = (ViewGroup) subView.findViewById(R.id.edit_tools_category_layout);
							for (EditItem info : toolInfos) {
								categoryPanel.addView(createToolButton(info));
							}
							clickedView.setTag(subView);
						} else if ((tag instanceof EditItem)) {
							// An adjust item opens a detached seek bar layout. Its back button is
							// created with a false tag, and the seek bar carries the item, so the
							// activity can tell which setting it changes.
							EditItem adjustInfo = (EditItem) tag;
							ViewGroup adjustPanel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.edit_tools, null);
							RelativeLayout adjustSeekLayout = (RelativeLayout) adjustPanel.findViewById(R.id.edit_tools_back_adjust);
							adjustPanel.removeView(adjustSeekLayout);
							adjustBackButton = (ImageView) adjustSeekLayout.findViewById(R.id.edit_tools_back_adjust_btn);
							adjustBackButton.setOnClickListener(clickHandler);
							adjustBackButton.setTag(Boolean.valueOf(false));
							SeekBar adjustSeekBar = (SeekBar) adjustSeekLayout.findViewById(R.id.seek_bar);
							adjustSeekBar.setTag(tag);
							// The item's strength, 0 to 3 from showAdjust, is passed to the
							// activity along with the bar.
							activity.showAdjustSeekBar(adjustSeekBar, adjustInfo.getStrength());
							TextView categoryTitle = (TextView) activity.findViewById(R.id.edit_category_title);
							categoryTitleText = categoryTitle.getText().toString();
							categoryTitle.setText(adjustInfo.getIconRes());
							subView = adjustSeekLayout;
						}
						// The swap happens only when the current panel is the effects or adjust
						// panel. Other panels leave subView unattached.
						if (subView != null) {
							if (currentPanel == effectsPanel){
								subPanel = effectsSubPanel;
							}
							else if (currentPanel == adjustPanel){
								subPanel = adjustSubPanel;
							}
							if (subPanel != null) {
								ViewGroup categoryLayout = (ViewGroup) currentPanel;
								int childCount = categoryLayout.getChildCount();
								// Removes every child except subPanel. c stays put after a removal
								// because the next child shifts into that index. For children A,
								// sub, B: A is removed, sub is kept so c becomes 1, and B is
								// removed, leaving only sub.
								for (int i = 0,c = 0; i < childCount; i++) {
									View child = categoryLayout.getChildAt(c);
									if (child != subPanel) {
										categoryLayout.removeView(child);
									} else {
										c++;
									}
								}
								if (animated) {
									slideOutView(subPanel);
								}
								// The original row stays attached but hidden, so a back button or
								// goBack can show it again.
								subPanel.setVisibility(8);
								categoryLayout.addView(subView, 0);
							}
						}
						// Switch clicks restore crop or adjust scroll; other clicks may restore
						// the effect row's scroll.
						if (isSwitch) {
							currentTarget = clickedView;
							if ((subView instanceof HorizontalScrollView)) {
								HorizontalScrollView scrollView;
								switch (clickedView.getId()) {
								case R.id.edit_general_switch_crop:
									scrollView = (HorizontalScrollView) subView;
									// Positions above 3 scroll to the row's far end, and lower
									// positions scroll to the start.
									scrollView.scrollTo(cropPosition > 3 ? scrollView.getWidth() : 0, 0);
									break;
								case R.id.edit_general_switch_adjust:
									scrollView = (HorizontalScrollView) subView;
									scrollView.scrollTo(adjustPosition > 3 ? scrollView.getWidth() : 0, 0);
								}
							}
						} else {
							backTarget = clickedView;
							// Scroll is restored only when the view clicked is the one recorded by
							// setGeneralScroll.
							if ((lastClickedId == lastSwitchId) && ((subView instanceof HorizontalScrollView))) {
								HorizontalScrollView scrollView = (HorizontalScrollView) subView;
								int scrollX = effectScrollPosition * itemWidth;
								// Subtraction binds tighter than the shift, so this is half of the
								// visible width minus one item. For example, with position 4, item
								// 68 and a visible width of 400: 272 - (332 >> 1) = 272 - 166 =
								// 106, which centres item 4.
								int screenWidth = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight() - itemWidth >> 1;
								if (screenWidth > 0) {
									scrollX -= screenWidth;
								}
								scrollView.scrollTo(scrollX, 0);
							}
						}
					}
				}
				// The time is read again here, so the 400 ms gap runs from the end of this click's
				// work.
				setLastClickTime(System.currentTimeMillis());
			}
		}

		void setLastClickTime(long clickTime) {
			lastClickTime = clickTime;
		}
	}

	/**
	 * Attaches the slide-out animation used when a row is hidden.
	 */
	private void slideOutView(View targetView) {
		targetView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
	}

	private void slideInView(View targetView) {
		targetView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_right_in));
	}

	/**
	 * Returns the current panel to its top-level row by removing any swapped-in sub-view, then
	 * clears all selection state.
	 */
	public void goBack() {
		ViewGroup subPanel = null;
		if (currentPanel == effectsPanel)
			subPanel = effectsSubPanel;
		else if (currentPanel == adjustPanel) {
			subPanel = adjustSubPanel;
		}
		if (subPanel != null) {
			ViewGroup categoryLayout = (ViewGroup) currentPanel;
			int childCount = categoryLayout.getChildCount();
			// Same in-place removal as in ClickHandler, keeping only the sub-panel.
			for (int i = 0,c = 0; i < childCount; i++) {
				View child = categoryLayout.getChildAt(c);
				if (child != subPanel) {
					categoryLayout.removeView(child);
				} else {
					c++;
				}
			}
			subPanel.setVisibility(0);
		}
		// The row is made visible before selections are reset.
		resetSelection();
	}

	/**
	 * Checks the effect and crop switches and selects the first non-null entry in effectViews and
	 * the default beauty view. It also zeroes the stored positions used for scroll restore.
	 */
	public void resetSelection() {
		if (effectSwitchButton != null) {
			effectSwitchButton.setChecked(true);
		}
		// Only the first non-null entry is passed to onItemSelected, and it spreads the highlight
		// to the whole array when the entry is in it.
		if (effectViews != null) {
			EffectView[] effects = effectViews;
			int effectCount = effectViews.length;
			for (int c = 0; c < effectCount; c++) {
				EffectView effectView = effects[c];
				if (effectView != null) {
					onItemSelected(effectView);
					break;
				}
			}
		}
		effectScrollPosition = 0;
		// Selecting the default beauty view again moves the beauty highlight back to the
		// strength-0 item.
		if (defaultEffectView != null) {
			onItemSelected(defaultEffectView);
		}
		effectPosition = 0;
		resetEffectState();
		resetAdjustState();
		if (cropSwitchButton != null) {
			cropSwitchButton.setChecked(true);
		}
	}

	/**
	 * Checks the adjust switch and resets the adjust position, so the next adjust switch click
	 * scrolls to the start.
	 */
	public void resetAdjustState() {
		if (adjustSwitchButton != null) {
			adjustSwitchButton.setChecked(true);
		}
		adjustPosition = 0;
	}

	/**
	 * Checks beautySwitchButton and zeroes cropPosition, which ClickHandler reads for the crop
	 * switch scroll.
	 */
	public void resetEffectState() {
		if (beautySwitchButton != null) {
			beautySwitchButton.setChecked(true);
		}
		cropPosition = 0;
	}

	public void setLastClickTime(long clickTime) {
		clickHandler.setLastClickTime(clickTime);
	}

	/**
	 * Pairs the scroll position with the current lastClickedId, so ClickHandler restores it only
	 * for that same view.
	 */
	public void setGeneralScroll(int scrollX) {
		lastSwitchId = lastClickedId;
		effectScrollPosition = scrollX;
	}

	public void setEffectPosition(int position) {
		effectPosition = position;
	}
	/**
	 * This setter stores cropPosition, the value the crop switch scroll reads.
	 */
	public void setRotatePosition(int position) {
		cropPosition = position;
	}

	public void setAdjustPosition(int position) {
		adjustPosition = position;
	}
	/**
	 * Called by ClickHandler with (null, clicked view) for ordinary clicks, (null, null) when a
	 * back button hides the row, and (previous target, null) when it shows the row again.
	 */
	public static abstract interface CategoryListener {
		public abstract void onCategoryChanged(View fromView, View toView, boolean smoothScroll);
	}
}
