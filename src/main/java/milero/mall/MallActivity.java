/*
 * Runs the mall screen: an ad pager that advances on its own, with indicator dots, above a two-tab
 * pager. The first tab lists camera modes and the second is a pull-to-refresh list of filter
 * packages fetched from the server. A background thread sends message 100 every five seconds, and
 * handleMessage turns it into a page advance; download updates reach the same handler to refresh
 * the camera list. Refresh and load-more share one pair of response listeners, and isRefresh tells
 * them which gesture to stop and whether to replace or append.
 */
package milero.mall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.g;
import com.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.analytics.AnalyticsUtil;
import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.ui.TabLinePageIndicator;
import com.ui.xlistview.XListView;
import milero.mall.download.DownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.WSApplication;

public class MallActivity extends BaseActivity implements Handler.Callback, View.OnClickListener, XListView.IXListViewListener {
	
	private TextView titleTv;
	private ImageView backIv;

	private List adViews;
	private ViewPager adPager;
	private LinearLayout indicatorLayout;

	private List goodsViews;
	private TabLinePageIndicator goodsIndicator;
	private ViewPager goodsPager;
	private TextView camerasTab;
	private TextView filtersTab;			
	
	private ListView camerasList;		
    private CameraModeAdapter cameraAdapter;
    
    private XListView filtersList;
    private GoodsFilterAdapter filterAdapter;
    private View filtersLoading;
    private TextView loadingTv;
    private TextView backgroundTv;
    private TextView retryTv;
    private ImageView backgroundIv;

	/**
	 * Both arrays are indexed by the same loop over adImageIds.length, so adImageIdsCn must hold
	 * at least as many entries; getCount and the indicator loop also use adImageIds.length.
	 */
	private int[] adImageIds = {R.drawable.mobile_go, R.drawable.adpage};
	private int[] adImageIdsCn = {R.drawable.mobile_go_cn, R.drawable.ad_cn};
	
	private int currentTab = 0;
	/**
	 * Read by the scroll thread on every pass; onDestroy clears it so the loop ends after its
	 * current five-second sleep.
	 */
	private boolean autoScrolling = true;
	/**
	 * Set by onRefresh and onLoadMore and read later by the shared response listeners: true stops
	 * the refresh animation and clears the adapter before adding results, false stops load-more
	 * and appends.
	 */
	private boolean isRefresh;
    
    private Handler handler ;
    
    /**
     * The handler is created before initViews because both adapters receive it in their
     * constructors and the scroll thread started there sends to it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mall);
		handler = new WeakCallbackHandler(this);
		initViews();
	}
	
    @Override
    protected void onResume(){
        super.onResume();
        // Hands this screen's handler to DownloadManager on every resume, then refreshes the
        // camera adapter so it shows any download state that changed while the screen was in the
        // background.
        DownloadManager.getInstance().setHandler(handler);
        if(cameraAdapter != null ){
        	cameraAdapter.refreshAll();
        	cameraAdapter.notifyDataSetChanged();
        }       
    }
	
	/**
	 * Builds every view and adapter, selects the cameras tab, decides whether the filter list
	 * needs a network load and starts the ad scroll thread; the tab pages are inflated without a
	 * parent and attached only when GoodsPagerAdapter instantiates them.
	 */
	private void initViews() {
		
		titleTv = (TextView) findViewById(R.id.title_tv);
		backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);
		titleTv.setText(R.string.mall);

		adViews = new ArrayList();
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator_ll);
		for (int i = 0; i < adImageIds.length; i++) {
			ImageView temp = new ImageView(this);
			
			// The locale tag picks the image set for each page; page order and the link on page 0
			// stay the same for both sets.
			if ("cn-zh".equals(ApplicationUtils.getLocaleTag(this))){
				temp.setImageResource(adImageIdsCn[i]);
			}else {
				temp.setImageResource(adImageIds[i]);
			}
			
			temp.setScaleType(ImageView.ScaleType.FIT_XY);
			// Only page 0 carries a link tag; the ad click handler ignores views whose tag is
			// null, so taps on later pages do nothing.
			if(i == 0){//first page.
				temp.setTag("http://app.appsflyer.com/com.example.mobileapp?pid=milero&c=duplicate");
			}			
			adViews.add(temp);

			temp = new ImageView(this);
			temp.setImageResource(R.drawable.indicator);
			// One dot per ad page, with only the first enabled to match the pager's starting
			// position; AdPageChangeListener moves the enabled state later.
			temp.setEnabled(i == 0);
			indicatorLayout.addView(temp);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) temp.getLayoutParams();  
			// Every dot except the last gets a 5dp right margin, e.g. with two pages only the
			// first dot is spaced; if the view has no layout params yet, no margin is set.
			if(lp != null && i != adImageIds.length - 1){
				lp.rightMargin = ApplicationUtils.dpToPx(5);  
				temp.setLayoutParams(lp);
			}
		}

		
		adPager = (ViewPager)findViewById(R.id.advertisement_viewpager);
		AdPagerAdapter adapter = new AdPagerAdapter();
		adPager.setAdapter(adapter);
		adPager.setOnPageChangeListener(new AdPageChangeListener());
		
		goodsIndicator = (TabLinePageIndicator)findViewById(R.id.goods_indicator);
		goodsPager = (ViewPager)findViewById(R.id.goods_viewpager);
		
		camerasTab = (TextView) findViewById(R.id.goods_cameras);
		camerasTab.setOnClickListener(this);
		filtersTab = (TextView) findViewById(R.id.goods_filters);
		filtersTab.setOnClickListener(this);		
		
		goodsViews = new ArrayList();
		LayoutInflater lf = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tab01 = lf.inflate(R.layout.mall_goods_cameras, null, false);
		View tab02 = lf.inflate(R.layout.mall_goods_filters, null, false);
		
		camerasList = (ListView) tab01.findViewById(R.id.cameras_lv); //tab01 camera list
		cameraAdapter = new CameraModeAdapter(this,handler);
		camerasList.setAdapter(cameraAdapter);
		cameraAdapter.setListView(camerasList);
		
		filtersList = (XListView) tab02.findViewById(R.id.filters_lv); //tab02 filter list
		filtersLoading = tab02.findViewById(R.id.filters_pb);
		loadingTv = (TextView) tab02.findViewById(R.id.loading_tv);
		backgroundTv = (TextView) tab02.findViewById(R.id.background_tv);
		retryTv = (TextView) tab02.findViewById(R.id.retry_tv);
		backgroundIv = (ImageView) tab02.findViewById(R.id.background_iv);
		retryTv.setOnClickListener(this);
		filterAdapter = new GoodsFilterAdapter(this,handler);
		filtersList.setPullLoadEnable(false);
		filtersList.setPullRefreshEnable(true);
        filtersList.setAdapter(filterAdapter);
        filtersList.setXListViewListener(this);
		
		goodsViews.add(tab01);
		goodsViews.add(tab02);

		GoodsPagerAdapter goodsAdapter = new GoodsPagerAdapter();
		goodsPager.setAdapter(goodsAdapter);
		
		// currentTab and the selected state of both tab labels follow the page the indicator
		// reports, whether reached by swipe or by onClick.
		goodsIndicator.setViewPager(goodsPager);		
		goodsIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				switch (position) {
				case 0:
					camerasTab.setSelected(true);
					filtersTab.setSelected(false);
					break;

				case 1:
					camerasTab.setSelected(false);
					filtersTab.setSelected(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Starts on the cameras tab and marks its label selected to match.
		currentTab = 0;
		camerasTab.setSelected(true);
		goodsPager.setCurrentItem(currentTab);			
        
        updateLoadingState();      
		
		// advances the advertisement pager every five seconds
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (autoScrolling) {
					SystemClock.sleep(5000);
					// The thread only sends code 100; the pager itself is moved in handleMessage,
					// through the handler, not from this worker thread.
					handler.sendEmptyMessage(100);
				}
			}
		}).start();
	}
	
    /**
     * A load is started when loadFilters() returns 1 or less, or when MallService has flagged a
     * camera modes version change; that flag is cleared here so it causes only one refresh.
     * Otherwise the spinner and loading text are hidden. Background text and retry are hidden in
     * both cases.
     */
    private void updateLoadingState(){
    	
        if(filterAdapter.loadFilters() <= 1 || WSApplication.getInstance().isModesUpdatePending()){
        	if(WSApplication.getInstance().isModesUpdatePending()){
        		WSApplication.getInstance().setModesUpdatePending(false);
        	}
        	filtersLoading.setVisibility(View.VISIBLE);
        	loadingTv.setVisibility(View.VISIBLE);
        	backgroundIv.setVisibility(View.VISIBLE);
        	onRefresh();
        }else{
        	filtersLoading.setVisibility(View.GONE);
        	loadingTv.setVisibility(View.GONE);
        	backgroundIv.setVisibility(View.INVISIBLE);
        }
        backgroundTv.setVisibility(View.INVISIBLE);
        retryTv.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reached from the retry label; it issues a fresh refresh request and swaps the error views
     * back to the loading views.
     */
    public void retryLoad(){
    	onRefresh();
        filtersLoading.setVisibility(View.VISIBLE);
        loadingTv.setVisibility(View.VISIBLE);
        backgroundIv.setVisibility(View.VISIBLE);
        backgroundTv.setVisibility(View.INVISIBLE);
        retryTv.setVisibility(View.INVISIBLE);    	
    }

	/**
	 * Tab labels only move the pager; their selected state is updated afterwards by the
	 * indicator's onPageSelected.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goods_cameras:
			currentTab = 0;
			goodsPager.setCurrentItem(currentTab);
			break;

		case R.id.goods_filters:
			currentTab = 1;
			goodsPager.setCurrentItem(currentTab);
			break;			
		case R.id.retry_tv:
			retryLoad();
			break;
		case R.id.back_iv:
			finish();
			break;
		}
	}	
	
	/**
	 * Serves the prebuilt ad ImageViews by position; views are attached and removed rather than
	 * created, so each position keeps its image and tag.
	 */
	private class AdPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) adViews.get(position));
		}

		@Override
		public int getCount() {
			return adImageIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView((View) adViews.get(position), 0);
			((View) adViews.get(position)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set in initViews holds the link; with no tag the click does nothing,
					// otherwise an analytics event is logged and the link is opened with
					// ACTION_VIEW.
					String weblink = (String)v.getTag();
					if(weblink != null){
					    AnalyticsUtil.logAnalyticsGroupEvent("AdAct", "store");
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse(weblink));  
						startActivity(intent);
					}
				}
			});
			return adViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
	private class AdPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Enables only the dot at the selected position, e.g. selecting page 1 of 2 disables dot 0
		 * and enables dot 1.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < adImageIds.length; i++) {
				indicatorLayout.getChildAt(i).setEnabled(position == i);
			}
		} 
	}	
	
    /**
     * Same attach-and-remove scheme for the two tab pages inflated in initViews.
     */
    private class GoodsPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) goodsViews.get(position));
		}

		@Override
		public int getCount() {
			return goodsViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView((View) goodsViews.get(position), 0);
			return goodsViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
    
	/**
	 * Code 100 comes from the scroll thread. Other messages are handled only when arg1 is 0,
	 * otherwise false is returned so they count as unhandled. Code 1 passes progress in arg2 for
	 * the name under downname, and code 2 sets that name to 100.
	 */
	@Override
	public boolean handleMessage(Message msg) {
        if(msg.what == 100) {
            // Wraps to the first page: with two ads, page 1 becomes (1 + 1) % 2 = 0.
            adPager.setCurrentItem((adPager.getCurrentItem() + 1) % adImageIds.length);        	
        }else if (msg.arg1 != 0) {
			return false;
		} else {
	        switch (msg.what) {
	            case 1: {
	                String cameraName = msg.getData().getString("downname");
	                cameraAdapter.updateProgress(cameraName, msg.arg2);
	            }                
	                break;
	            case 2: {
	                String platName = msg.getData().getString("downname");
	                cameraAdapter.updateProgress(platName, 100);
	            } 
	                break;
			};
		}
		return true;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the ad scroll loop; the thread may still send one more message after its pending
        // sleep.
        autoScrolling = false;
    }

	/**
	 * Requests packages 1 through the count MallService stored under filterpackage_count, or 1 to
	 * 10 when that stored value is 0; the locale tag is sent as lang.
	 */
	@Override
	public void onRefresh() {
        int count = PrefsUtil.getInt("filterpackage_count", 0);
        if(count == 0){
        	count = 10;
        }       
        n requestQueue = m.a();
        Map<String, String> params = new HashMap<String, String>();
        params.put("lang", ApplicationUtils.getLocaleTag(this));
        params.put("from", "1");
        params.put("to", Integer.toString(count)); 
        g request = new g(1, "http://api.example/public/index.php?_url=/milero/filterPackageQuery",
                params, buildFilterSuccessListener(),
                buildFilterErrorListener());
        requestQueue.a(request);
		// Marks replies to this request as a refresh; the listeners read the flag only when a
		// reply arrives.
		isRefresh = true;
	}

	/**
	 * Asks for the next five packages after the adapter's last id, e.g. last id 12 requests 13 to
	 * 17; a last id of -1 sends nothing.
	 */
	@Override
	public void onLoadMore() {
        int lastId = filterAdapter.getLastPackageId();    
        if(lastId != -1){
            n requestQueue = m.a();
            Map<String, String> params = new HashMap<String, String>();
            params.put("lang", ApplicationUtils.getLocaleTag(this));
            params.put("from", Integer.toString(lastId + 1));
            lastId += 5; 
            params.put("to", Integer.toString(lastId)); 
            g request = new g(1, "http://api.example/public/index.php?_url=/milero/filterPackageQuery",
                    params, buildFilterSuccessListener(),
                    buildFilterErrorListener());
            requestQueue.a(request);
            isRefresh = false;
        }
	}
		
    /**
     * Hides all status views, stops whichever gesture isRefresh names, then reads the
     * filterpackages array, clearing the adapter first on a refresh. If parsing throws and the
     * adapter is empty, the background and retry views appear; with items already shown, the list
     * is left as is.
     */
    private o.b_2 buildFilterSuccessListener() {
        return new o.b_2() {
          @Override
          public void a(Object response) {
              handleResponse((JSONObject)response);
          }
          public void handleResponse(JSONObject response) {
              filtersLoading.setVisibility(View.GONE);
              loadingTv.setVisibility(View.GONE);
              backgroundIv.setVisibility(View.INVISIBLE);
              backgroundTv.setVisibility(View.INVISIBLE);
              retryTv.setVisibility(View.INVISIBLE);              
              if(isRefresh){
                  filtersList.stopRefresh();
              }else{
                  filtersList.stopLoadMore();
              }
              try {
                  JSONArray array = response.getJSONArray("filterpackages");
                  int size = array.length();
                  if(isRefresh){
                      filterAdapter.clear();
                  }
                  filterAdapter.parseFilters(array,size);
                  filterAdapter.notifyDataSetChanged();
                  
              } catch (Exception e) {
                  if(filterAdapter.getCount() == 0){
                      backgroundIv.setVisibility(View.VISIBLE);
                      backgroundTv.setVisibility(View.VISIBLE);
                      retryTv.setVisibility(View.VISIBLE);
                  }
                
              }
          }
        };
    }
    
    /**
     * On a failed request the spinner and loading text are hidden; the empty-state views and retry
     * label appear only when no packages are shown, and the gesture matching isRefresh is stopped.
     */
    private o.a_2 buildFilterErrorListener() {
        return new o.a_2() {
          @Override
          public void a(t error) {
              filtersLoading.setVisibility(View.GONE);
              loadingTv.setVisibility(View.GONE);              
  	        if(filterAdapter.getCount() == 0){
  	      	   backgroundIv.setVisibility(View.VISIBLE);
  	      	   backgroundTv.setVisibility(View.VISIBLE);
  	      	   retryTv.setVisibility(View.VISIBLE);
  	        }
      	  if(isRefresh){
      		  filtersList.stopRefresh();
      	  }else{	  
      		  filtersList.stopLoadMore();
      	  }
          }
        };
    }    
    
}
