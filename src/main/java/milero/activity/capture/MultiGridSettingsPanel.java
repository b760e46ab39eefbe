/*
 * Shows the multi-picture settings overlay: a ViewPager holding three MultiGridPage grids for the
 * 4:3, 1:1 and strip ratios, three tab buttons that move between them, and option rows for grid
 * spacing (none, light, bold) and spacing colour (white, black, blue). The current spacing and
 * colour are read from PrefsUtil when the view is built and written back on each click, with one
 * row of each group selected at a time. Each time the overlay is shown it opens the page of the
 * stored grid model. Show and hide also report the panel's visibility to the camera controller
 * when one is present.
 */
package milero.activity.capture;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.anim.PrefsUtil;
import com.ui.TabLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridSettingsPanel extends ClickableOverlay implements
		View.OnClickListener {

	private RelativeLayout rootLayout;
	private LayoutInflater inflater;

	private ViewPager viewPager;
	private TabLinePageIndicator indicator;
	private View page4x3;
	/**
	 * Exposed as public fields. Each one wraps one ratio's grid, and its root view is kept in the
	 * matching page field.
	 */
	public MultiGridPage panel4x3;
	private View page1x1;
	public MultiGridPage panel1x1;
	public MultiGridPage panelStrip;
	private View stripPage;
	private PanelPagerAdapter pagerAdapter;
	private View layout4x3Button;
	private View layout1x1Button;
	private View stripButton;
	private View stripTitle;
	private RelativeLayout noneRl;
	private RelativeLayout lightRl;
	private RelativeLayout boldRl;
	private RelativeLayout whiteRl;
	private RelativeLayout blackRl;
	private RelativeLayout blueRl;
	private ImageView closeButton;
	private View noticeView;
	/**
	 * Can be null; show and hide check it and its cameraController before using them.
	 */
	private EffectCaptureLayout controller;

	public MultiGridSettingsPanel(CaptureActivity context, ViewGroup root,
			View bindAnchor, int layoutId, EffectCaptureLayout controller) {
		super(context, root, bindAnchor, layoutId);
		this.controller = controller;
	}

	@Override
	protected ViewGroup createView(CaptureActivity context, int layoutId) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (RelativeLayout) inflater.inflate(layoutId, null, false);

		viewPager = (ViewPager) rootLayout.findViewById(R.id.view_pager);
		indicator = (TabLinePageIndicator) rootLayout
				.findViewById(R.id.indicator);
		layout4x3Button = rootLayout.findViewById(R.id.layout_4x3);
		layout1x1Button = rootLayout.findViewById(R.id.layout_1x1);
		stripButton = rootLayout.findViewById(R.id.layout_strip);
		stripTitle = rootLayout.findViewById(R.id.strip_title);
		noticeView = rootLayout.findViewById(R.id.notice);
		// The bottom area gets this listener so its taps reach onClick. onClick returns early for
		// this view and leaves the page unchanged.
		rootLayout.findViewById(R.id.bottom_layout).setOnClickListener(this);
		layout4x3Button.setOnClickListener(this);
		layout1x1Button.setOnClickListener(this);
		stripButton.setOnClickListener(this);

		// The order pages are added here fixes the indices used everywhere else: 0 is 4:3, 1 is
		// 1:1 and 2 is strip. onPageSelected, the tab clicks and onShow all rely on this order.
		List<View> panels = new ArrayList<View>();
		panel4x3 = new MultiGridPage(context, this, "4:3");
		page4x3 = panel4x3.getItemView();
		panel1x1 = new MultiGridPage(context, this, "1:1");
		page1x1 = panel1x1.getItemView();
		panelStrip = new MultiGridPage(context, this, "strip");
		stripPage = panelStrip.getItemView();

		panels.add(page4x3);
		panels.add(page1x1);
		panels.add(stripPage);

		pagerAdapter = new PanelPagerAdapter(panels);
		viewPager.setAdapter(pagerAdapter);

		indicator.setViewPager(viewPager);
		// Set on the indicator after the indicator is bound to the pager. For each selected page
		// it records currentIndex and highlights exactly one tab.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				currentIndex = index;
				switch (index) {
				case 0:
					layout4x3Button.setSelected(true);
					layout1x1Button.setSelected(false);
					stripTitle.setSelected(false);
					break;
				case 1:
					layout4x3Button.setSelected(false);
					layout1x1Button.setSelected(true);
					stripTitle.setSelected(false);
					break;

				case 2:
					layout4x3Button.setSelected(false);
					layout1x1Button.setSelected(false);
					// The strip page highlights stripTitle, not stripButton.
					stripTitle.setSelected(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int index) {

			}
		});

		noneRl = (RelativeLayout) rootLayout.findViewById(R.id.none_rl);
		lightRl = (RelativeLayout) rootLayout.findViewById(R.id.light_rl);
		boldRl = (RelativeLayout) rootLayout.findViewById(R.id.bold_rl);
		whiteRl = (RelativeLayout) rootLayout.findViewById(R.id.white_rl);
		blackRl = (RelativeLayout) rootLayout.findViewById(R.id.black_rl);
		blueRl = (RelativeLayout) rootLayout.findViewById(R.id.blue_rl);

		closeButton = (ImageView) rootLayout.findViewById(R.id.close);

		// With nothing stored the spacing defaults to light. Any value other than light or bold,
		// including none, selects the none row.
		String gridSpace = PrefsUtil.getString("multi_grid_space",
				"light");
		if ("light".equals(gridSpace)) {
			noneRl.setSelected(false);
			lightRl.setSelected(true);
			boldRl.setSelected(false);

		} else if ("bold".equals(gridSpace)) {
			noneRl.setSelected(false);
			lightRl.setSelected(false);
			boldRl.setSelected(true);
		} else {
			noneRl.setSelected(true);
			lightRl.setSelected(false);
			boldRl.setSelected(false);
		}
		// Colour defaults to white; any value other than white or black selects blue.
		String gridSpaceColor = PrefsUtil.getString(
				"multi_grid_space_color", "white");
		if ("white".equals(gridSpaceColor)) {
			whiteRl.setSelected(true);
			blackRl.setSelected(false);
			blueRl.setSelected(false);

		} else if ("black".equals(gridSpaceColor)) {
			whiteRl.setSelected(false);
			blackRl.setSelected(true);
			blueRl.setSelected(false);
		} else {
			whiteRl.setSelected(false);
			blackRl.setSelected(false);
			blueRl.setSelected(true);
		}
		noneRl.setOnClickListener(this);
		lightRl.setOnClickListener(this);
		boldRl.setOnClickListener(this);
		whiteRl.setOnClickListener(this);
		blackRl.setOnClickListener(this);
		blueRl.setOnClickListener(this);

		closeButton.setOnClickListener(this);

		return rootLayout;
	}

	/**
	 * Page index shared by the page listener, the tab clicks and onShow. Tab clicks and onShow set
	 * it and then move the pager to it, while the page listener sets it from the pager.
	 */
	private int currentIndex = 0;

	@Override
	public void release() {
		super.release();
	}

	/** 多图模式切换 **/
	private class PanelPagerAdapter extends PagerAdapter {

		/**
		 * Holds the prebuilt page views. Each view is its own page key, so instantiateItem returns
		 * the view and isViewFromObject compares by identity.
		 */
		private List panels;

		public PanelPagerAdapter(List panels) {
			this.panels = panels;
		}

		@Override
		public int getCount() {
			return panels.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView((View) panels.get(position));
			return panels.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view at this position from the container. The list keeps the view, and
			// instantiateItem adds the same view back when the page is needed again.
			container.removeView((View) panels.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Spacing and colour clicks update their three-way highlight and store the choice; tab clicks
	 * only change currentIndex. Every case except bottom_layout falls through to setCurrentItem,
	 * so spacing, colour and close clicks simply re-select the current page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.none_rl:
			noneRl.setSelected(true);
			lightRl.setSelected(false);
			boldRl.setSelected(false);
			PrefsUtil.putString("multi_grid_space", "none");
			break;
		case R.id.light_rl:
			noneRl.setSelected(false);
			lightRl.setSelected(true);
			boldRl.setSelected(false);
			PrefsUtil.putString("multi_grid_space", "light");
			break;
		case R.id.bold_rl:
			noneRl.setSelected(false);
			lightRl.setSelected(false);
			boldRl.setSelected(true);
			PrefsUtil.putString("multi_grid_space", "bold");
			break;
		case R.id.black_rl:
			whiteRl.setSelected(false);
			blackRl.setSelected(true);
			blueRl.setSelected(false);
			PrefsUtil.putString("multi_grid_space_color", "black");
			break;
		case R.id.white_rl:
			whiteRl.setSelected(true);
			blackRl.setSelected(false);
			blueRl.setSelected(false);
			PrefsUtil.putString("multi_grid_space_color", "white");
			break;
		case R.id.blue_rl:
			whiteRl.setSelected(false);
			blackRl.setSelected(false);
			blueRl.setSelected(true);
			PrefsUtil.putString("multi_grid_space_color", "blue");
			break;
		case R.id.close:
			// Closing goes through the panel's switchLayout, and the pager call after the switch
			// still runs.
			panel.switchLayout(this);
			break;
		case R.id.layout_4x3:
			currentIndex = 0;
			break;
		case R.id.layout_1x1:
			currentIndex = 1;
			break;
		case R.id.layout_strip:
			currentIndex = 2;
			break;
		case R.id.bottom_layout:
			return;
		}
		viewPager.setCurrentItem(currentIndex);
	}

	@Override
	protected void onShow() {
		// Maps the stored model to a page: "1:1" gives 1, "4:3" or nothing stored gives 0, and any
		// other value such as "strip" gives 2.
		String model = PrefsUtil.getString("multi_grid_model", "4:3");
		if ("1:1".equals(model)) {
			currentIndex = 1;
		} else if ("4:3".equals(model)) {
			currentIndex = 0;
		} else {
			currentIndex = 2;
		}
		viewPager.setCurrentItem(currentIndex);
	}

	@Override
	public void show() {
		// The camera controller is told the panel is visible before the base class shows it. hide
		// clears the flag the same way before hiding.
		if (controller != null && controller.cameraController != null) {
			controller.cameraController.setMultiGridPanelVisible(true);
		}
		super.show();
	}

	@Override
	public void hide() {
		if (controller != null && controller.cameraController != null) {
			controller.cameraController.setMultiGridPanelVisible(false);
		}
		super.hide();
	}
}
