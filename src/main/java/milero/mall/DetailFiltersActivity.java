/*
 * Shows a filter package's detail screen: swipeable demo images with a title per page, a
 * description, and a button that downloads the package's filter archive and then opens it in the
 * capture screen. Package id, type and the filter archive URL come from the launching intent.
 * Cached titles, description and demo archive URL come from MediaCache, and a network request
 * fetches and re-caches them when the cache is incomplete. One handler receives the delayed
 * message that sizes the layout and starts loading, and also the DownloadManager messages for both
 * archives, which it tells apart by URL. filterState drives the download button's label, enabled
 * state and progress overlay.
 */
package milero.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.g;
import com.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.camera.util.WeakCallbackHandler;
import com.ui.ProcessView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.NetworkUtil;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;
import com.camera.anim.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.ActivityStack;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.DownloadManager;

public class DetailFiltersActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

	/**
	 * Wraps this activity in a WeakCallbackHandler; it carries the delayed layout message, and
	 * after onResume registers it, the download messages too.
	 */
	private Handler uiHandler;
	private TextView 		titleView;
	private TextView 		downloadButton;
	private ImageView 		backButton;
	private TextView 		descriptionView;
	private ViewPager 		filtersViewPager;
	private LinearLayout 	indicatorLayout;
	private View		 	loadingProgress;
	private TextView		loadingText;
	private ImageView		backgroundImage;
	private TextView		backgroundText;
	private TextView		retryButton;
	private RelativeLayout 	viewPageLayout;
	private RelativeLayout 	middleLayout;
	private RelativeLayout 	backgroundLayout;
	
	/**
	 * Filled from the cache or the detail response; downloadUrl is the demo archive URL and the
	 * key that handleMessage matches demo download messages against.
	 */
	private String 			filterDescript = "";
	private String 			downloadUrl = "";

	private File cacheDir;
	
	/**
	 * titles and fileNames are parallel lists, so index i in each describes the same demo page,
	 * and showDemoPages adds one pageViews entry per index.
	 */
	private List			titles;
	private List			fileNames;
	private List 			pageViews;
	/**
	 * Read from the "packageid" extra; it stays 0 when the intent carries no extras.
	 */
	private int				packageId;
	private int             type;

	/**
	 * Becomes true when the cache holds a non-empty description and demo URL, or after a detail
	 * response parses; it decides whether the network request is skipped.
	 */
	private boolean			dataLoaded = false;
	
	private boolean 		isReady = true;

	/**
	 * Filter archive URL from the "packagefilterspicurl" extra, also the key for filter download
	 * messages.
	 */
	private String			thumbUrl;
	
	private ProcessView progressView;
	/**
	 * 0 means nothing downloaded, 1 downloading, 2 complete, and 3 partly downloaded with no
	 * download running.
	 */
	private int filterState;
	/**
	 * Percentage stored under "filter_" plus the package id, read once in onCreate.
	 */
	private int downloadProgress;
	
	public DetailFiltersActivity(){
		
		titles = new ArrayList();
		fileNames = new ArrayList();
		pageViews = new ArrayList();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_detailpackage);
		uiHandler = new WeakCallbackHandler(this);
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			packageId = intent.getExtras().getInt("packageid");
			type = intent.getExtras().getInt("type");
			thumbUrl = intent.getExtras().getString("packagefilterspicurl");
			
		}
		
		if(packageId != -1){
			// The map's iteration order becomes the page order, keeping file names and titles
			// paired by index.
			Map<String, String> map = MediaCache.getInstance().getDetailFilters(
					packageId);
			if (map.size() > 0) {
				Set entrySet = map.entrySet();
				for (Iterator it = entrySet.iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
					String fileName = entry.getKey();
					String title = entry.getValue();
					fileNames.add(fileName);
					titles.add(title);
				}
				filterDescript = MediaCache.getInstance().getPackageDetailDescript(packageId);
				downloadUrl = MediaCache.getInstance().getPackageDetailPicUrl(packageId);
				// Both values must be non-empty before the cache is used; otherwise loading goes
				// to the network.
				if(filterDescript != null && !filterDescript.isEmpty() && downloadUrl != null && !downloadUrl.isEmpty()){
					dataLoaded = true;
				}
				
			}
			
			// Per-package folder where both archives are downloaded and unzipped.
			String localPath = MediaFiles.getFiltersDir() + packageId;
			cacheDir = new File(localPath);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			String key = "filter_" + packageId;
			downloadProgress = ApplicationUtils.getDownloadProgress(key);
			// For example, stored progress 40 with DownloadManager still running this key gives
			// state 1, 40 with nothing running gives 3, and 100 gives 2; values outside 0 to 100
			// leave the default 0.
			if(downloadProgress==0){
				filterState = 0;
			}else if(downloadProgress>0&&downloadProgress<100){
				if(DownloadManager.getInstance().isDownloading(key)){
					filterState = 1;
				}else{
					filterState = 3;
				}
			}else if(downloadProgress==100){
				filterState = 2;
			}
		}
		initViews();
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Points DownloadManager at this instance's handler on every resume so progress and
		// completion messages update this screen, then redraws the button from the current state.
		DownloadManager.getInstance().setHandler(uiHandler);
		updateDownloadButton();
	}
	private void updateDownloadButton(){
		// Only a finished download shows the open label; every other state shows the free label.
		if(filterState==2){
			downloadButton.setText(R.string.open);
		}else{
			downloadButton.setText(R.string.free);
		}
		if(filterState==1){
			downloadButton.setEnabled(false);
		}else{
			downloadButton.setEnabled(true);
		}
		// Dims the button background to alpha 64 while the progress overlay is visible, for states
		// 1 and 3.
		if(filterState==1||filterState==3){
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(downloadProgress);
			downloadButton.getBackground().setAlpha(64);
		}else{
			progressView.setVisibility(View.GONE);
			downloadButton.getBackground().setAlpha(255);
		}
	}
	/**
	 * 初始化控件
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_tv);
		downloadButton = (TextView) findViewById(R.id.download_filters);
		downloadButton.setBackgroundResource(R.drawable.filter_button_selecter);
		progressView = (ProcessView)findViewById(R.id.process_view);
		progressView.setColors(getResources().getColor(R.color.color_transparent),getResources().getColor(R.color.color_sky_blue));
		backButton = (ImageView) findViewById(R.id.back_iv);
		backButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		descriptionView = (TextView) findViewById(R.id.filters_descript);
		loadingProgress = findViewById(R.id.filters_pb);
		loadingText = (TextView)findViewById(R.id.loading_tv);
		backgroundText = (TextView)findViewById(R.id.background_tv);
		retryButton = (TextView)findViewById(R.id.retry_tv);
		backgroundImage = (ImageView)findViewById(R.id.background_iv);
		filtersViewPager = (ViewPager) findViewById(R.id.filters_viewpager);
		retryButton.setOnClickListener(this);
		middleLayout = (RelativeLayout)findViewById(R.id.layout_middle);
		viewPageLayout = (RelativeLayout)findViewById(R.id.viewpage_rl);
		backgroundLayout = (RelativeLayout)findViewById(R.id.background_rl);
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator_ll);
		// Pager, indicators and loading views start hidden until the delayed message 0 lays out
		// the screen and starts loading.
		filtersViewPager.setVisibility(View.INVISIBLE);
		indicatorLayout.setVisibility(View.INVISIBLE);
		loadingProgress.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.INVISIBLE);
		// handleMessage reads middleLayout's height for this message, and that height is zero
		// until the view has been laid out, hence the delay.
		uiHandler.sendEmptyMessageDelayed(0, 100);
		
	}
	/**
	 * 获取描述，范例信息
	 */
	public void requestDetail(){
		
		loadingProgress.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.VISIBLE);
		backgroundText.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		if(!dataLoaded){
			n requestQueue = m.a();
			Map<String, String> params = new HashMap<String, String>();
			params.put("lang", ApplicationUtils.getLocaleTag(this));
			params.put("filterTableId", Integer.toString(packageId));
			// Sends the locale tag and package id as parameters, pairing the success listener that
			// parses the detail with the error listener that shows retry.
			requestQueue.a(new g(
					1,
					"http://api.camera.example/public/index.php?_url=/milero/filterDetail",
					params, createDetailListener(), createErrorListener()));

		}else{
			showDetail();
		}
		
	}
	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.retry_tv:
			requestDetail();
			break;
		case R.id.back_iv:
			finish();
			break;
		case R.id.download_filters:
			openFilter(true);
			break;
		}
	}
	
	/**
	 * Returns the text after the last slash: "a/b/c.zip" gives "c.zip", while a URL with no slash,
	 * or one ending in a slash, gives "".
	 */
	private String getFileName(String urlString){
		int startIndex = urlString.lastIndexOf('/');
		String result;
		if(startIndex<0){
			result = "";
		}else{
			result = urlString.substring(startIndex+1);
		}
		return result;
	}
	/**
	 * 开始愎載范例文件
	 */
	private void loadDemoFiles(){
		
		 if (downloadUrl != null) {
			 String key = "demo_"+packageId;
			 String fileName = getFileName(downloadUrl);
			 String filePath = MediaFiles.getFiltersDir()+packageId+File.separator+fileName;
			 // A complete demo archive is unzipped into the demo_ folder that showDemoPages reads,
			 // and the loading views are hidden.
			 if(ApplicationUtils.isFileComplete(key, filePath)){
				 ZipUtils.unzipTo(new File(filePath), MediaFiles.getFiltersDir()+packageId+File.separator+"demo_"+packageId);
				 showDemoPages();
				 loadingProgress.setVisibility(View.GONE);
				 loadingText.setVisibility(View.GONE);
				 backgroundImage.setVisibility(View.INVISIBLE);
				 backgroundText.setVisibility(View.INVISIBLE);
				 retryButton.setVisibility(View.INVISIBLE);
			 }else if(NetworkUtil.isNetworkAvailable(this)){
				 // Completion returns as message what 2 keyed by downloadUrl, and handleMessage
				 // then calls this method again, taking the unzip branch.
				 DownloadManager.getInstance().startDownload(downloadUrl, key, cacheDir);
			 }else{
				 // With no network, the retry views are shown instead of starting a download.
				 loadingProgress.setVisibility(View.GONE);
				 loadingText.setVisibility(View.GONE);
				 backgroundImage.setVisibility(View.VISIBLE);
				 backgroundText.setVisibility(View.VISIBLE);
				 retryButton.setVisibility(View.VISIBLE);
				 ToastUtil.show(this, getResources().getString(R.string.networkError), Toast.LENGTH_LONG);
			 }
		 }
	}
	/**
	 * doCapture is true from the button, which also jumps to capture; after a finished download
	 * handleMessage passes false, so the archive is only unzipped.
	 */
	private void openFilter(boolean doCapture){
		if (thumbUrl != null) {
			String key = "filter_"+packageId;
			 String fileName = getFileName(thumbUrl);
			 String filePath = MediaFiles.getFiltersDir()+packageId+File.separator+fileName;
			 if(ApplicationUtils.isFileComplete(key, filePath)){
				 ZipUtils.unzipTo(new File(filePath), MediaFiles.getFiltersDir()+packageId+File.separator+"filter_"+packageId);
				 if(doCapture){
					 // For package id 3 this stores effect type 4296 + 60 = 4356 and group id
					 // 12003, then restarts into CaptureActivity.
					 PrefsUtil.putInt("effect_type_id", 4296+20*packageId);
					 EffectManager.setGroupId(12000+packageId);
					 PrefsUtil.putInt("capture_mode", 0);
					 ActivityStack.restartActivity(this, CaptureActivity.class);
				 }
			 }else if(NetworkUtil.isNetworkAvailable(this)){
				 DownloadManager.getInstance().startDownload(thumbUrl, key, cacheDir);
				 if(progressView.getVisibility()!=View.VISIBLE){
					 progressView.setVisibility(View.VISIBLE);
				 }
				 // Disables the button until a download message what -1 or 2 changes the state
				 // again.
				 filterState = 1;
				 downloadButton.getBackground().setAlpha(64);
				 downloadButton.setEnabled(false);
			 }else{
				 ToastUtil.show(this, getResources().getString(R.string.networkError), Toast.LENGTH_LONG);
			 }
		 
		}
	}
	/**
	 * 获取滤镜名称，描述
	 */
	private o.b_2 createDetailListener(){
		return new o.b_2(){

			@Override
			public void a(Object response) {
				a((JSONObject)response);

			}
			public void a(JSONObject response){
				try{
					Map<String,String> map = new LinkedHashMap<String, String>();
					int id = response.getInt("id");
					downloadUrl = response.getString("DetailDownloadUrl");
					filterDescript = response.getString("DetailFilterDescript");
					JSONArray detailTitleArray = response.getJSONArray("EachDetailTitle");
					int length = detailTitleArray.length();
					// Clearing first keeps a repeated response from appending duplicate pages.
					fileNames.clear();
					titles.clear();
					for(int i=0;i<length;i++){
						JSONObject jsonObject = (JSONObject)detailTitleArray.get(i);
						String fileName = jsonObject.getString("Filename");
						String title = jsonObject.getString("Title");
						map.put(fileName, title);
						fileNames.add(fileName);
						titles.add(title);
					}
					MediaCache.getInstance().updatePackageDetail(id, downloadUrl, filterDescript);
					// Deleting before inserting leaves only the new file names cached for this id.
					MediaCache.getInstance().deleteDetailFilters(id);
					MediaCache.getInstance().insertDetailFilters(id, map);
					dataLoaded = true;
					showDetail();
				}catch(Exception e){
					loadingProgress.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					backgroundImage.setVisibility(View.VISIBLE);
					backgroundText.setVisibility(View.VISIBLE);
					retryButton.setVisibility(View.VISIBLE);
					
				}
			}
		};
	}
	/**
	 * Any request failure hides the loading views and offers retry.
	 */
	private o.a_2 createErrorListener(){
		return new o.a_2(){

			@Override
			public void a(t error) {
				loadingProgress.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
				backgroundText.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
			}
			
		};
	}
	/**
	 * 获取数据成功，开始愎載范例文件
	 */
	private void showDetail(){
		// Titles the screen with the first page's name, then starts or reuses the demo archive
		// download.
		titleView.setText((String)titles.get(0));
		descriptionView.setText(filterDescript);
		loadDemoFiles();
	}
	/**
	 * 显示范例信息页面内容
	 */
	private void showDemoPages() {
		for (int i = 0; i < titles.size(); i++) {
			ImageView imageView = new ImageView(this);
			String demoDir = MediaFiles.getFiltersDir()+packageId+File.separator+"demo_"+packageId;
			String resId = demoDir+File.separator+(String)fileNames.get(i)+".png";
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving each demo bitmap.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// A file name that resolves outside the demo folder, such as one containing "../", is
			// not decoded, and its page stays blank.
			if (isInsideDir(new File(demoDir), new File(resId))) {
				try{
					// If decoding runs out of memory, the page is still added but without an
					// image.
					imageView.setImageBitmap(BitmapFactory.decodeFile(resId, opt));
				}catch(OutOfMemoryError error){
					
				}
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			pageViews.add(imageView);
			ImageView indicatorView = new ImageView(this);
			indicatorView.setImageResource(R.drawable.indicator);
			// Only the first dot starts enabled, matching the pager's initial page 0.
			indicatorView.setEnabled((i == 0 ? true : false));
			indicatorLayout.addView(indicatorView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorView
					.getLayoutParams();
			// The last dot gets no margins, so spacing appears only between dots.
			if (params != null && i != titles.size() - 1) {
				params.rightMargin = ApplicationUtils.dpToPx(5);
				params.bottomMargin = ApplicationUtils.dpToPx(10);
				indicatorView.setLayoutParams(params);
			}
		}
		
		FilterPagerAdapter pagerAdapter = new FilterPagerAdapter();
		filtersViewPager.setAdapter(pagerAdapter);
		filtersViewPager.setOnPageChangeListener(new FilterPageListener());
		filtersViewPager.setVisibility(View.VISIBLE);
		indicatorLayout.setVisibility(View.VISIBLE);
		descriptionView.setVisibility(View.VISIBLE);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Adding the separator to the base stops a sibling such as "demo_12x" from matching
			// "demo_12"; either path failing to resolve counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * viewPager适配器
	 * 
	 */
	private class FilterPagerAdapter extends PagerAdapter {

		/**
		 * 删除页面
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) pageViews.get(position));
		}

		/**
		 * 获得当前界面数
		 */
		@Override
		public int getCount() {
			// One page per prepared view, so the page count equals the number of titles loaded.
			if (pageViews != null) {
				return pageViews.size();
			}
			return 0;
		}

		/**
		 * 初始化position位置的界面
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(
					(View) pageViews.get(position), 0);
			// Returns the prebuilt view itself as the key object, which is why isViewFromObject
			// can compare by identity.
			return pageViews.get(position);
		}

		/**
		 * 判断是否由对象生成界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * 响应viewPager选择改变事件
	 * 
	 */
	private class FilterPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Updates the title and enables only the dot at the selected index; this relies on one
			// dot per title.
			titleView.setText((String) titles.get(position));
			for (int i = 0; i < titles.size(); i++) {
				if (position == i) {
					indicatorLayout.getChildAt(i).setEnabled(true);
				} else {
					indicatorLayout.getChildAt(i).setEnabled(false);
				}
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = true;
		if(msg.what==0){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewPageLayout.getLayoutParams();
			// Makes the pager area a square of the screen's short side, e.g. 1080 by 1080, and
			// gives the description the rest of the middle area, e.g. 1500 minus 1080 = 420.
			params.width = ApplicationUtils.getScreenShortSide();
			params.height = ApplicationUtils.getScreenShortSide();
			viewPageLayout.setLayoutParams(params);
			backgroundLayout.setLayoutParams(params);
			viewPageLayout.setBackgroundColor(0xfff0f0f0);
			int mHeight = middleLayout.getHeight();
			RelativeLayout.LayoutParams descParams = (RelativeLayout.LayoutParams)descriptionView.getLayoutParams();
			descParams.height = mHeight-ApplicationUtils.getScreenShortSide();
			descriptionView.setLayoutParams(descParams);
			loadingProgress.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			backgroundImage.setVisibility(View.VISIBLE);
			if(!dataLoaded){
				n requestQueue = m.a();
				Map<String, String> params2 = new HashMap<String, String>();
				params2.put("lang", ApplicationUtils.getLocaleTag(this));
				params2.put("filterTableId", Integer.toString(packageId));
				requestQueue.a(new g(1,"http://api.camera.example/public/index.php?_url=/milero/filterDetail", params2, createDetailListener(), createErrorListener()));

			}else{
				showDetail();
			}
		}else if(msg.arg1==1){
			switch(msg.what){
			case -1: {
				String key = (String)msg.obj;
				// msg.obj is the URL of the download: for the demo it shows retry, for the filter
				// it re-enables the button and marks the download partial.
				if(key.compareTo(downloadUrl)==0){
					loadingProgress.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					backgroundImage.setVisibility(View.VISIBLE);
					backgroundText.setVisibility(View.VISIBLE);
					retryButton.setVisibility(View.VISIBLE);
				}else if(key.compareTo(thumbUrl)==0){
					downloadButton.setEnabled(true);
					filterState = 3;
				}
				break;
			}
			case 1: {
				String key = (String)msg.obj;
				// Progress is shown only for the filter archive, with arg2 as the percentage.
				if(key.compareTo(thumbUrl)==0){
					filterState = 1;
					progressView.setProgress(msg.arg2);
					progressView.invalidate();
					downloadButton.getBackground().setAlpha(64);
				}
				break;
			}
			case 2: {
				String key = (String)msg.obj;
				// The demo archive finishing triggers unzip and display; the filter archive
				// finishing is unzipped without leaving this screen and the button switches to
				// open.
				if(key.compareTo(downloadUrl)==0){
					loadDemoFiles();
				}else if(key.compareTo(thumbUrl)==0){
					filterState = 2;
					openFilter(false);
					updateDownloadButton();
				}
				break;
			}
			}
		}else{
			
			processed = false;
		}
		return processed;
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		ImageView view;
		Drawable drawable;
		Bitmap bitmap;
		// Recycles each demo page bitmap after detaching it from its view to free memory once the
		// screen is gone.
		for (int i = 0; i < pageViews.size(); i++) {
			view = (ImageView)pageViews.get(i);
			drawable = view.getDrawable();
			if(drawable != null){
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				view.setImageBitmap(null);
				BitmapUtils.recycleBitmap(bitmap);
			}
		}
		String key = "filter_"+packageId;
		// Cancels any filter archive download still running for this package.
		DownloadManager.getInstance().cancel(key);
	}
}
