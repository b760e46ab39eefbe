/*
 * Hosts the effect chooser overlay: a pager of an all-effects page, a favorites page (omitted from
 * the pager when capture mode is 10) and a special-effects page, with tab headers and edit, ok and
 * close buttons. createView builds the pages around one synchronized thumbnail map and starts a
 * thread that decodes every thumbnail into it. During the load the thread posts empty messages to
 * the inherited handler, and handleMessage notifies each page adapter. Selections from any page
 * reach onEffectSelected, which stores and applies the effect id and informs the capture layout.
 * hide stops the thread, releases the pages and recycles the cache, leaving those fields null.
 */
package milero.activity.capture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.ui.MyViewPager;
import com.ui.TabLinePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.WSApplication;

public class EffectPanel extends ClickableOverlay implements View.OnClickListener, EffectPanelView.EffectSelectListener
{
	private MyViewPager viewPager;
	private TabLinePageIndicator tabIndicator;
	private EffectPagerAdapter pagerAdapter;
	/**
	 * Pager order is effectList, then favoriteList when present, then specialList; each page
	 * becomes null in hide.
	 */
	private EffectPanelView effectList;
	private EffectPanelView specialList;
	private FavoriteEffectView favoriteList;
	
	private ImageView effectTabIcon;
	/**
	 * Found by the same view id as favoriteTabIcon2; this reference is the animation target, while
	 * the other carries the tab's selected state.
	 */
	private ImageView favoriteTabIcon;
	private ImageView favoriteTabIcon2;
	private ImageView specialTabIcon;
	private TextView effectTabText;
	private TextView favoriteTabText;
	private TextView specialTabText;
	private LinearLayout effectLayout;
	private LinearLayout specialLayout;
	private LinearLayout favoriteLayout;
	private View editLayout;
	private View editButton;
	private View closeButton;
	private View okButton;
	
	private LayoutInflater inflater;
	/**
	 * Capture layout that shows effect names, stops audio and dismisses the overlay; it is
	 * assigned after the superclass constructor returns and is cleared in hide.
	 */
	private EffectCaptureLayout listener;
	private RelativeLayout rootView;
	private BitmapPreloadThread preloadThread;
	/**
	 * Synchronized map from a thumb name or path to its bitmap, created in createView and handed
	 * to every page so all pages draw from the same bitmaps.
	 */
	private Map bitmapCache;
	// static: createView, which starts the preload thread, runs inside the superclass
	// constructor, before instance fields are set.
	private static final Object cacheLock = new Object();
	private int captureMode = 0;

	/**
	 * Holding cacheLock keeps this from interleaving with the teardown in hide. Once the map is
	 * gone, a bitmap decoded late is recycled at once instead of stored. A failed decode stores a
	 * null value while the map exists.
	 */
	private void putBitmap(String key, Bitmap b)
	{
		synchronized (cacheLock) {
			if (bitmapCache != null)
				bitmapCache.put(key, b);
			else if (b != null)
				b.recycle();
		}
	}
	
	public boolean startFromSpecial = false;

	private class BitmapPreloadThread extends Thread
	{
		/**
		 * Set by hide and checked once per item, so the current decode finishes before the thread
		 * stops.
		 */
		private boolean cancelled = false;

		@Override
		public void run()
		{
		    //预加载当前支持的面板下的缩略图
            List<FilterItem> lists = new ArrayList<FilterItem>();

            // Tab type 11011 loads the special filters first; any other value loads group 10000
            // first.
            int effectType = EffectManager.getTabType();

            if(effectType == 11011) {
            	lists.addAll(SpecialFilters.getAllFilters());
                lists.addAll(EffectManager.getListByGroup(10000));
            } else {
                lists.addAll(EffectManager.getListByGroup(10000));
				lists.addAll(SpecialFilters.getAllFilters());
            }

			for(int i = 0; i < lists.size(); i++)
			{
				if (cancelled)
				{
					lists.clear();
					return;
				}
			     // A thumb name that contains a path separator is decoded from that file; a bare
			     // name is loaded from the effect folder in assets. Either way the key is the name
			     // stored on the item, which matches the lookup in getView.
			     if(lists.get(i).getThumbFile().contains(File.separator)){
			     	putBitmap(lists.get(i).getThumbFile(), BitmapFactory.decodeFile(lists.get(i).getThumbFile()));
			     }else{
					String assets_file = "effect" + File.separator + lists.get(i).getThumbFile();
					putBitmap(lists.get(i).getThumbFile(), ApplicationUtils.loadAssetBitmap(assets_file));
			     }
				
				// handler is copied to a local so a concurrent hide that nulls the field cannot
				// intervene between the check and the send. A redraw is requested at items 0, 30,
				// 60 and so on.
				Handler h = handler;
				if (i % 30 == 0 && h != null && effectList != null)
				{
					h.sendEmptyMessage(0);
				}
			}
			
			// One delayed redraw after the loop covers items loaded since the last multiple of 30;
			// a cancelled run returns before this and sends none.
			Handler last = handler;
			if (last != null && effectList != null)
				last.sendEmptyMessageDelayed(0, 50);

			lists.clear();
		}

	}

	public EffectPanel(CaptureActivity activity, ViewGroup layoutPreview, View anchorView, int windowAnimStyle, EffectCaptureLayout l)
	{
		super(activity, layoutPreview, anchorView, windowAnimStyle);
		listener = l;
	}
	
	@Override
	protected ViewGroup createView(CaptureActivity activity, int layoutResourceId)
	{
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (RelativeLayout)inflater.inflate(layoutResourceId, null, false);
		bitmapCache = Collections.synchronizedMap(new HashMap());
		viewPager = (MyViewPager) rootView.findViewById(R.id.view_pager);
		
		captureMode=PrefsUtil.getInt("capture_mode", 0);

		//默认卡片模式下只有全部和特殊滤镜两个tab页
		effectLayout = (LinearLayout) rootView.findViewById(R.id.layout_all_effect);
		specialLayout = (LinearLayout) rootView.findViewById(R.id.layout_special);
		favoriteLayout = (LinearLayout) rootView.findViewById(R.id.layout_favorite_effect);
		effectTabIcon =(ImageView)rootView.findViewById(R.id.iv_tab_effect);
		favoriteTabIcon2 =(ImageView)rootView.findViewById(R.id.iv_tab_favorite);
		specialTabIcon =(ImageView)rootView.findViewById(R.id.iv_tab_special);
		effectTabText = (TextView)rootView.findViewById(R.id.iv_tab_effect_text);
		favoriteTabText = (TextView)rootView.findViewById(R.id.iv_tab_favorite_text);
		specialTabText = (TextView)rootView.findViewById(R.id.iv_tab_special_text);
		// In mode 10 the favorite header is hidden, matching initLists, which leaves the favorite
		// page out of the pager.
		if(captureMode == 10)
			favoriteLayout.setVisibility(View.GONE);
		editButton = rootView.findViewById(R.id.edit_btn);
		closeButton = rootView.findViewById(R.id.close_btn);
		okButton = rootView.findViewById(R.id.ok_btn);
		editLayout = rootView.findViewById(R.id.edit_layout);
		editButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		effectLayout.setOnClickListener(this);
		specialLayout.setOnClickListener(this);
		favoriteLayout.setOnClickListener(this);
		favoriteTabIcon =(ImageView)rootView.findViewById(R.id.iv_tab_favorite);
		
		// Needs bitmapCache and viewPager from above, and runs before the indicator is bound to
		// the pager.
		initLists(inflater);

		tabIndicator = (TabLinePageIndicator) rootView.findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			// A swipe updates the header highlight and scrolls each page to its stored selection.
			@Override
			public void onPageSelected(int arg0)
			{
				selectTab(arg0);
				refreshSelection();
			}
		});

		return rootView;
	}
	
	/**
	 * 
	*<p>功能:切换tab </p> 
	 */
	public void selectTab(int arg0){
		// Index 1 means the special page when the favorite header is gone and the favorites page
		// otherwise. Any index other than 1 first cancels a drag in the favorites list.
		if(activity!=null){
			if(arg0!=1)
				favoriteList.cancelDrag();
			Resources res= activity.getResources();
			switch (arg0) {
			case 0:
				effectTabIcon.setSelected(true);
				favoriteTabIcon2.setSelected(false);
				specialTabIcon.setSelected(false);
				effectTabText.setTextColor(res.getColor(R.color.color_sky_blue));
				favoriteTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
				specialTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
				break;
			case 1:
				if(favoriteLayout.getVisibility() == View.GONE){
					effectTabIcon.setSelected(false);
					favoriteTabIcon2.setSelected(false);
					specialTabIcon.setSelected(true);
					effectTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
					favoriteTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
					specialTabText.setTextColor(res.getColor(R.color.color_sky_blue));
				}else{
					effectTabIcon.setSelected(false);
					favoriteTabIcon2.setSelected(true);
					specialTabIcon.setSelected(false);
					effectTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
					favoriteTabText.setTextColor(res.getColor(R.color.color_sky_blue));
					specialTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
				}
				break;
			case 2:
				effectTabIcon.setSelected(false);
				favoriteTabIcon2.setSelected(false);
				specialTabIcon.setSelected(true);
				effectTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
				favoriteTabText.setTextColor(res.getColor(R.color.effect_list_show_title_text_color));
				specialTabText.setTextColor(res.getColor(R.color.color_sky_blue));
				break;
			}

				//非滤镜面板取消特效开关按钮
			if(arg0 == 2){
				rootView.findViewById(R.id.edit_btn).setVisibility(View.GONE);
				rootView.findViewById(R.id.edit_split_v).setVisibility(View.GONE);
			}else{
				// Outside the special page, mode 10 keeps the edit button and its divider hidden,
				// and other modes show both.
				if (10 == PrefsUtil.getInt("capture_mode", 0)) {
				    editButton.setVisibility(View.GONE);
					rootView.findViewById(R.id.edit_split_v).setVisibility(View.GONE);
				}
				else {
					rootView.findViewById(R.id.edit_btn).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.edit_split_v).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * In mode 10 the favorite page is still created and wired but not added to the pager, so
	 * refresh and saveChanges calls on it still work. The preload thread starts last, after every
	 * page holds the map it fills.
	 */
	private void initLists(LayoutInflater inflater)
	{
		effectList = new AllEffectPanel(activity,bitmapCache, viewPager);
		favoriteList = new FavoriteEffectView(activity, bitmapCache, viewPager);
		specialList = new AllEffectView(activity,bitmapCache);
		effectList.setOnEffectSelectedListener(this);
		favoriteList.setOnEffectSelectedListener(this);
		specialList.setOnEffectSelectedListener(this);

        List<EffectPanelView> lists = new ArrayList();
        lists.add(effectList);
        if(captureMode != 10)
        	lists.add(favoriteList);
		lists.add(specialList);

        pagerAdapter = new EffectPagerAdapter(lists);
		viewPager.setAdapter(pagerAdapter);

		preloadThread = new BitmapPreloadThread();
		preloadThread.start();
	}

	/**
	 * 保存选择的滤镜并应用到相机，filterId 为 -1 时随机选取
	 * @param filterId
	 */
	private void saveEffectType(int filterId)
	{
		// -1 is replaced by a random id before storing, so the stored effect_type_id and the
		// camera effect get the same id.
		if (filterId == -1)
		{
			filterId = EffectManager.randomEffectId();
		}
		
		PrefsUtil.putInt("effect_type_id", filterId);
		activity.getCameraManager().setEffect(filterId);
	}

	public void setStartFromSpecial(boolean startFromSpecial) {
		this.startFromSpecial = startFromSpecial;
	}
	
	@Override
    protected void onShow() {
    	// The page chosen below ends up in currentIndex, which selectTab uses so the highlighted
    	// header matches the page.
    	int currentIndex = 1;
    	if(startFromSpecial){
    		//处理从特殊滤镜面板切换进来的情况
    		if(EffectManager.getGroupId() == 11000 && captureMode != 10){
    			// Coming from the special panel, group 11000 opens position 1 when the favorite
    			// page exists and anything else opens position 0.
    			viewPager.setCurrentItem(1);
    			currentIndex = 1;
    		}else{
    			viewPager.setCurrentItem(0);
    			currentIndex = 0;
    		}
    	}else{
    		//非面板切换处理逻辑
    		if(EffectManager.getTabType() == 11000){
    			// Tab type 11000 opens the favorites page at index 1; in mode 10, index 1 is the
    			// special page, so index 0 opens instead.
    			if(PrefsUtil.getInt("capture_mode", 0) != 10){
    				viewPager.setCurrentItem(1);
    				currentIndex = 1;
    			}else{
    				viewPager.setCurrentItem(0);
    				currentIndex = 0;
    			}
    		}else if(EffectManager.getTabType() == 11011){
    			// Tab type 11011 opens the special page: index 2 with favorites present, or index
    			// 1 in mode 10. The mode-10 branch leaves currentIndex at 1, which selectTab shows
    			// as the special tab because the favorite header is gone.
    			if(PrefsUtil.getInt("capture_mode", 0) != 10){
    				viewPager.setCurrentItem(2);
    				favoriteLayout.setVisibility(View.VISIBLE);
    				currentIndex = 2;
    			}else{
    				viewPager.setCurrentItem(1);
    				favoriteLayout.setVisibility(View.GONE);
    			}
    		}else{
    			viewPager.setCurrentItem(0);
    			currentIndex = 0;
    		}
    	}
    	selectTab(currentIndex);
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Header taps move the pager and then leave edit mode, which flushes queued favorite
		// changes first.
		case R.id.layout_all_effect:
			viewPager.setCurrentItem(0);
			selectTab(0);
			exitEditMode();
			break;
		case R.id.layout_favorite_effect:
			viewPager.setCurrentItem(1);
			selectTab(1);
			exitEditMode();
			break;
		case R.id.layout_special:
			viewPager.setCurrentItem(2);
			selectTab(2);
			exitEditMode();
			break;
		// Entering edit mode locks swiping and flushes pending favorite toggles from both pages.
		// It then refreshes the pages and swaps the edit bar for the ok button.
		case R.id.edit_btn:
			viewPager.setScroll(false);
			viewPager.setEdit(true);
			viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.color_black));
			if (effectList != null)
				effectList.saveChanges();
			if (favoriteList != null)
				favoriteList.saveChanges();
			onEffectsCleared();
			editLayout.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			break;
		case R.id.close_btn:
			if (listener != null)
				listener.dismissOverlay();
			break;
		// Mirrors edit: unlocks swiping, restores the content background, saves again and brings
		// the edit bar back.
		case R.id.ok_btn:
			viewPager.setScroll(true);
			viewPager.setEdit(false);
			viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.effect_all_content_bg));
			if (effectList != null)
				effectList.saveChanges();
			if (favoriteList != null)
				favoriteList.saveChanges();
			onEffectsCleared();
			okButton.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The ok button's visibility is the only edit-mode flag; while it is hidden this call does
	 * nothing, so it can run on every header tap.
	 */
	public void exitEditMode()
	{
		if (okButton.getVisibility() == View.VISIBLE)
		{
			viewPager.setEdit(false);
			viewPager.setScroll(true);
			viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.effect_all_content_bg));
			if (effectList != null)
				effectList.saveChanges();
			if (favoriteList != null)
				favoriteList.saveChanges();
			onEffectsCleared();
			okButton.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores and applies the id first, then has the capture layout show its name and passes this
	 * panel to OverlayNotifier.
	 */
	@Override
	public void onEffectSelected(FilterItem item, boolean groupChanged)
	{
		saveEffectType(item.getId());
		listener.showEffectName(item.getId(), groupChanged);
		OverlayNotifier.notifyEffectSelected(this);
	}
	
	@Override
	public void onEffectsCleared()
	{
		if (effectList != null && favoriteList != null)
		{
			if (EffectManager.getGroupId() == 11000)
			{
				EffectManager.setGroupId(11000);
				listener.stopAudio();
			}
				
			favoriteList.refresh();
			effectList.refresh();
		}
	}
	
	/**
	 * The effects page scrolls to the current EffectManager group and the special page to the
	 * stored special_group_id (default 11012); the favorites page is not scrolled.
	 */
	public void refreshSelection() {
		if (effectList != null)
			effectList.setPositionSelect(EffectManager.getGroupId());
		if (specialList != null)
			specialList.setPositionSelect(PrefsUtil.getInt("special_group_id", 11012));
	}
	
	@Override
	public void onOrderChanged(int x, int y)
	{
		animateFavorite(x, y);
	}

	/**
	 * Slides the iv_fav_move image over 500 ms from the tapped item's screen position toward the
	 * favorite tab icon's screen position, showing it only while the animation runs.
	 */
	private void animateFavorite(int x, int y)
	{
		int[] location = new int[2];
		favoriteTabIcon.getLocationOnScreen(location);
		final int endX = location[0];
		final int endY = location[1];
		final ImageView moveView = (ImageView)rootView.findViewById(R.id.iv_fav_move);
		TranslateAnimation ta = new TranslateAnimation(x, endX, y, endY);
		ta.setDuration(500);
		ta.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation arg0)
			{
				moveView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				moveView.setVisibility(View.INVISIBLE);
			}
		});
		moveView.startAnimation(ta);
	}

	/**
	 * Every message, whatever its what, notifies each existing page adapter so loaded thumbnails
	 * replace placeholders; returning true marks it handled.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		if(	effectList != null && effectList.getAdapter() != null )
		{
			effectList.getAdapter().notifyDataSetChanged();
		}
		
		if (favoriteList != null && favoriteList.getAdapter() != null) 
		{
			favoriteList.getAdapter().notifyDataSetChanged();
		}
		
		if (specialList != null && specialList.getAdapter() != null) 
		{
			specialList.getAdapter().notifyDataSetChanged();
		}
		return true;
	}
	
	/**
	 * The camera controller is told the panel is showing before the overlay appears; hide clears
	 * the flag before teardown.
	 */
	@Override
	public void show()
	{
		if (listener != null)
		{
			if (listener.cameraController != null)
				listener.cameraController.setEffectPanelShowing(true);
		}
		super.show();
	}

	@Override
	public void hide()
	{
		if (listener != null)
		{
			if (listener.cameraController != null)
				listener.cameraController.setEffectPanelShowing(false);
		}
		// Teardown order: release the favorite and special pages, remove pending messages and null
		// the handler so the thread stops posting, cancel the thread and join it for up to one
		// second, then release the effects page and recycle the cache. If the join times out,
		// putBitmap's lock and null check still apply.
		super.hide();
		
		if (favoriteList != null) {
			favoriteList.setOnEffectSelectedListener(null);
			favoriteList.release();
			favoriteList = null;
		}
		
		if (specialList != null) {
			specialList.setOnEffectSelectedListener(null);
			specialList.release();
			specialList = null;
		}
		
		if (handler != null)
		{
			handler.removeMessages(0);
			handler = null;
		}
		if (preloadThread != null)
		{
			preloadThread.cancelled = true;
			try {
            	preloadThread.join(1000);
            } catch (InterruptedException ex) {
            	ex.printStackTrace();
            }
            preloadThread = null;
		}
		if (effectList != null) {
			effectList.setOnEffectSelectedListener(null);
			effectList.release();
			effectList = null;
		}
		// Every cached thumbnail is recycled under cacheLock before the map is dropped, so a later
		// putBitmap recycles whatever it decodes.
		synchronized (cacheLock) {
		if (bitmapCache != null) {
			for(Map.Entry<String, Bitmap> e : ((Map<String, Bitmap>)bitmapCache).entrySet()) {
				Bitmap b = e.getValue();
				if (b != null) {
					b.recycle();
				}
			}
			bitmapCache.clear();
			bitmapCache = null;
		}
		}
		viewPager.setAdapter(null);
		pagerAdapter = null;
		listener = null;
		release();
	}

	  /**
	   * Serves a fixed list of prebuilt page views: instantiateItem adds the view at a position
	   * and returns that view as its key, and isViewFromObject compares by identity. destroyItem
	   * only removes the view, so a page keeps its state while swiped off screen.
	   */
	  private class EffectPagerAdapter extends PagerAdapter {

	        private List views;

	        public EffectPagerAdapter(List v) {

	            views = v;

	        }

	        @Override
	        public int getCount() {
	            return views.size();
	        }

	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            return (view == object);
	        }

	        @Override
	        public void destroyItem(ViewGroup container, int position, Object object) {
	            container.removeView((View) views.get(position));
	        }

	        @Override
	        public Object instantiateItem(View container, int position) {
	            ((ViewGroup) container).addView((View) views.get(position));
	            return views.get(position);
	        }
	    }
}
