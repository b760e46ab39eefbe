/*
 * Builds and runs the capture-mode picker overlay: a header with the date, a random tip, the
 * user's level badge and photo-count progress, a paged 4-column grid of capture modes, and a promo
 * button fed from the update config. createView inflates everything and must run before
 * showNativeAd, which writes into boostButton. The tip request and the ad icon download run on
 * background threads and reach the UI through tipsText and handler message 3. Grid clicks store
 * the chosen mode in prefs and post handler messages that the activity then acts on; hide removes
 * any pending messages and detaches tipsText so late results are dropped.
 */
package milero.activity.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.alletro.render.util.RandomUtil;
import com.database.MediaCache;
import com.ui.AnimationUtil;
import com.ui.CirclePageIndicator;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.ImageLoader;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.homepage.HomeEntry;
import milero.activity.setting.ProductIntroductionActivity;
import milero.mall.CameraModeAdapter;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.update.UpdateService;

public class ModelSelectLayout extends ClickableOverlay implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private PagesAdapter pagerAdapter;
	/**
	 * Index of the clicked cell inside its own page, or -1 before any click; it is only meaningful
	 * together with selectedAdapter, because every page numbers its cells from 0.
	 */
	private int selectedPosition = -1;
	private ModelGridAdapter selectedAdapter;
	/** 某种模式，缩略图宽度 */
	private int cellWidth;

	/** 某种模式，缩略图高度 */
	private int cellHeight;

	private CaptureControls bottomBar;
	private LayoutInflater inflater;

	private EffectCaptureLayout callback;

	/**
	 * The ad config is read after super(...) returns, so the callback field and any views the
	 * superclass set up already exist when loadNativeAd runs.
	 */
	public ModelSelectLayout(CaptureActivity activity, ViewGroup panel,
			View anchor, int layoutID, EffectCaptureLayout callback) {
		super(activity, panel, anchor, layoutID);

		FileLogger.verbose("ModelSelectLayout", "create ModelSelectLayout");

		this.callback = callback;
		// 加载广告
		loadNativeAd();
	}

	private TextView yearMonthText;
	private TextView dayText;
	private TextView weekText;
	private TextView tipsText;
	private View vipLevelView;
	private TextView photoTakenText;
	private TextView boostButton;
	private View closeButton;
	private View moduleCloseButton;
	private View goToButton;
	private ProgressBar progressBar;

	/** 全部模式 */
	private List models;
	private ViewPager gridPager;
	private CirclePageIndicator pageIndicator;
	private Thread loadThread;
	private String adUrl;
	private String adIconUrl;
	private String adTitle;

	private ViewGroup rootView;

	@Override
	public ViewGroup createView(CaptureActivity activity, int layoutID) {

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bottomBar = activity.getControlPanel();

		// Inflated without a parent, so the returned root's layout params come from whoever
		// attaches it.
		rootView = (ViewGroup) inflater.inflate(layoutID, null, false);

		// 初始化日期时间控件
		SimpleDateFormat ft = new SimpleDateFormat(
				"yyyy-MM-dd-EEEE", Locale.getDefault());
		String dateTimeNowPre = ft.format(new Date());

		// The pattern yields four dash-separated parts (year, month, day, weekday), which fill the
		// three header text views in that order.
		String[] dateTimeNow = dateTimeNowPre.split("-");
		yearMonthText = (TextView) rootView.findViewById(R.id.textViewYearMonth);
		yearMonthText.setText(dateTimeNow[0] + "-" + dateTimeNow[1]);
		dayText = (TextView) rootView.findViewById(R.id.textViewDay);
		dayText.setText(dateTimeNow[2]);
		weekText = (TextView) rootView.findViewById(R.id.textViewWeek);
		weekText.setText(dateTimeNow[3]);

		// 初始化提示tip
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadTips();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loadThread.start();

		tipsText = (TextView) rootView.findViewById(R.id.textViewTips);
		int[] tipsString = {R.string.tips1, R.string.tips2, R.string.tips3,
				R.string.tips4,R.string.tips5,R.string.tips6,R.string.tips7,R.string.tips8,R.string.tips9
				,R.string.tips10,R.string.tips11,R.string.tips12,R.string.tips13,R.string.tips14,R.string.tips15
				,R.string.tips16,R.string.tips17,R.string.tips18,R.string.tips19,R.string.tips20
				,R.string.tips21,R.string.tips22,R.string.tips23,R.string.tips24,R.string.tips25
				,R.string.tips26,R.string.tips27,R.string.tips28,R.string.tips29,R.string.tips30
				,R.string.tips31,R.string.tips32,R.string.tips33,R.string.tips34,R.string.tips35
				,R.string.tips36,R.string.tips37,R.string.tips38,R.string.tips39,R.string.tips40
				,R.string.tips41,R.string.tips42,R.string.tips43,R.string.tips44,R.string.tips45
				,R.string.tips46,R.string.tips47,R.string.tips48,R.string.tips49,R.string.tips50
				,R.string.tips51,R.string.tips52,R.string.tips53,R.string.tips54,R.string.tips55
				};
		// Local fallback tip; tipsListener replaces it if a usable server tip arrives while
		// tipsText is still set.
		int tipsIndex = RandomUtil.randomInt(0, tipsString.length - 1);
		tipsText.setText(tipsString[tipsIndex]);

		// 初始化相机等级icon及已拍摄的数量
		vipLevelView = rootView.findViewById(R.id.ViewVIPLevel);
		photoTakenText = (TextView) rootView
				.findViewById(R.id.textViewPhototaken);

		// 设置boost的点击事件
		boostButton = (TextView) rootView.findViewById(R.id.model_chart_boost);
		boostButton.setOnClickListener(this);

		// 设置关闭按钮的点击事件
		closeButton = rootView.findViewById(R.id.ctl_button_close);
		closeButton.setOnClickListener(this);
		moduleCloseButton = rootView.findViewById(R.id.button_close_module);
		moduleCloseButton.setOnClickListener(this);

		// 设置前往按钮的点击事件
		goToButton = rootView.findViewById(R.id.buttonGoTo);
		goToButton.setOnClickListener(this);

		// 初始化等级进度条
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		int level = PrefsUtil.getInt("viplevel", 1);
		// Only 13 badge icons exist, so the level is capped at 13 before it indexes levelIcon with
		// level - 1.
		if (level > 13) {
			level = 13;
		}
		// The progress bar spans the current level's limit, e.g. level 3 with 12 stored photos
		// shows 12/30.
		int levelNextPhotoCount = photoLimitForLevel(level);
		int photoTakneCount = PrefsUtil.getInt("phototakencount", 0);
		progressBar.setMax(levelNextPhotoCount);
		progressBar.setProgress(photoTakneCount);

		int[] levelIcon = {R.drawable.v1, R.drawable.v2, R.drawable.v3,
				R.drawable.v4, R.drawable.v5, R.drawable.v6, R.drawable.v7,
				R.drawable.v8, R.drawable.v9, R.drawable.v10, R.drawable.v11,
				R.drawable.v12, R.drawable.v13 };
		if (1 == level) {
			goToButton.setVisibility(View.GONE);
		}
		vipLevelView.setBackgroundResource(levelIcon[level - 1]);
		photoTakenText.setText(photoTakneCount + "/" + levelNextPhotoCount);

		PrefsUtil.remove("is_video_model_not_click");

		/** 加载模式列表 */
		loadModels();

		gridPager = (ViewPager) rootView
				.findViewById(R.id.layout_camera_grid_view);
		pageIndicator = (CirclePageIndicator) rootView
				.findViewById(R.id.layout_camera_indicator);

		List homepageGrids = new ArrayList();

		// One GridView per 8 models: with 9 models, (9 - 1) / 8 = 1, so pages 0 and 1 are built,
		// the second holding only subList(8, 9).
		for (int iPage = 0; iPage <= (models.size() - 1) / pageSize; iPage++) {
			GridView gridIndex = (GridView) LayoutInflater.from(activity)
					.inflate(R.layout.homepage_grid, null);
			gridIndex
					.setHorizontalSpacing(ApplicationUtils.dpToPx(5));
			gridIndex.setVerticalSpacing(ApplicationUtils.dpToPx(5));
			// Four columns with a page size of 8 gives two rows per page.
			gridIndex.setNumColumns(4);
			List modelSubs = models.size() > (iPage + 1) * pageSize ? models
					.subList(iPage * pageSize, (iPage + 1) * pageSize) : models
					.subList(iPage * pageSize, models.size());
			// Each page has its own adapter, all given the activity's current capture mode so the
			// matching cell starts highlighted.
			gridIndex.setAdapter(new ModelGridAdapter(activity, modelSubs,
					activity.getCaptureMode()));
			gridIndex.setOnItemClickListener(this);
			homepageGrids.add(gridIndex);
		}

		pagerAdapter = new PagesAdapter(homepageGrids);
		gridPager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(gridPager);
		// A single page needs no dots, but the indicator stays INVISIBLE rather than GONE, so its
		// space is kept.
		if (homepageGrids.size() == 1) {
			pageIndicator.setVisibility(View.INVISIBLE);
		} else {
			pageIndicator.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	/**
	 * 根据已拍摄的数量获取对应的等级。
	 */
	public static int levelForCount(int num) {
		// Walks levels upward until the count is below that level's limit, e.g. 12 photos: 12 >= 5
		// gives level 2, 12 >= 10 gives level 3, 12 < 30 stops, so level 3 is returned.
		int level = 1;
		int limit = photoLimitForLevel(level);
		while (num >= limit) {
			level++;
			limit = photoLimitForLevel(level);
		}
		return level;
	}

	/**
	 * 根据等级获取对应的最大数量。
	 */
	public static int photoLimitForLevel(int level) {
		// Levels outside 1 to 15 fall through the switch and get this default.
		int photoLimit = 100000;
		switch (level) {
		case 1:
			photoLimit = 5;
			break;

		case 2:
			photoLimit = 10;
			break;

		case 3:
			photoLimit = 30;
			break;

		case 4:
			photoLimit = 50;
			break;

		case 5:
			photoLimit = 100;
			break;

		case 6:
			photoLimit = 200;
			break;

		case 7:
			photoLimit = 300;
			break;

		case 8:
			photoLimit = 400;
			break;

		case 9:
			photoLimit = 500;
			break;

		case 10:
			photoLimit = 600;
			break;

		case 11:
			photoLimit = 800;
			break;

		case 12:
			photoLimit = 1000;
			break;

		case 13:
			photoLimit = 2000;
			break;
		case 14:
			photoLimit = 5000;
			break;
		case 15:
			photoLimit = 10000;
			break;
		}
		return photoLimit;
	}

	private void loadTips() {
		com.a.a.n queue = com.a.a.m.a();

		// Form parameters for the tip request: the locale tag plus fixed type, from and to values.
		Map<String, String> params = new HashMap<String, String>();
		params.put("lang", ApplicationUtils.getLocaleTag(activity));
		params.put("type", Integer.toString(1));
		params.put("from", Integer.toString(1));
		params.put("to", Integer.toString(7));

		// 1: POST
		com.a.a.a.g request = null;
		// The request carries both listeners below; the error listener ignores failures, so the
		// local tip simply stays.
		request = new com.a.a.a.g(1,
				"http://api.example/public/index.php?_url=/camera/tipsQuery", params,
				tipsListener(), errorListener());
		queue.a(request);
	}

	private com.a.a.o.b_2 tipsListener() {
		return new com.a.a.o.b_2() {
			@Override
			public void a(Object response) {
				a((JSONObject) response);
			}
			public void a(JSONObject response) {
				try {
					// tipsText is nulled by hide and release, so a response arriving after the
					// overlay closes is discarded.
					if (tipsText != null) {
						JSONArray tipArray = response.getJSONArray("tips");
						int tipsLength = tipArray.length();
						// One random index is picked and the loop stops there; if that tip's
						// content is empty nothing changes and the bundled tip remains.
						int index = RandomUtil.randomInt(0, tipsLength - 1);
						for (int i = 0; i < tipsLength; i++) {
							JSONObject object = tipArray.getJSONObject(i);
							String contentString = object.getString("content");
							if (index == i && contentString.length() > 0) {
								if (tipsText != null) {
									tipsText.setText(contentString);
								}
								return;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private com.a.a.o.a_2 errorListener() {
		return new com.a.a.o.a_2() {
			@Override
			public void a(com.a.a.t requestError) {
			}
		};
	}

	public void loadModels() {
		// The list is rebuilt on each call: capture, grids and fragment are always present, each
		// downloadable mode only once its download has completed, and the "more" entry is always
		// last.
		models = new ArrayList();
		models.add(new HomeEntry(0,
				R.drawable.magic_up, R.drawable.magic_down,
				R.string.home_take_capture));

		models.add(new HomeEntry(9,
				R.drawable.grids_up, R.drawable.grids_down,
				R.string.multi_grid_name));

		models.add(new HomeEntry(16, R.drawable.fragment_model_normal,
				R.drawable.fragment_model_selected, R.string.fragment_name));

		if (ApplicationUtils
				.isDownloadComplete(CameraModeAdapter.videoRecName)) {
			models.add(new HomeEntry(10, R.drawable.video_up,
					R.drawable.video_down, R.string.model_video));
		}

		if (ApplicationUtils
				.isDownloadComplete(CameraModeAdapter.panoramaName)) {
			models.add(new HomeEntry(1, R.drawable.quanj_up,
					R.drawable.quanj_down, R.string.capture_panorama));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.faceName)) {
			models.add(new HomeEntry(7, R.drawable.smile_up,
					R.drawable.smile_down, R.string.capture_smile));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.decolorName)) {
			models.add(new HomeEntry(2, R.drawable.tuose_up,
					R.drawable.tuose_down, R.string.capture_decolor));
		}

		if (ApplicationUtils
				.isDownloadComplete(CameraModeAdapter.tiltShiftName)) {
			models.add(new HomeEntry(5,
					R.drawable.jins_up, R.drawable.jins_down,
					R.string.capture_tiltshift_f));
		}
		
		// Mode 15 opens the mall in onItemClick instead of becoming a capture mode.
		models.add(new HomeEntry(15, R.drawable.more_camera,R.drawable.more_camera,
				R.string.model_more));
	}

	private void loadNativeAd() {
		// 加载广告的图片信息
		if (UpdateService.configString != null) {
			try {
				JSONObject nativeAdJSONObject = new JSONObject(
						UpdateService.configString).getJSONObject("NativeAd");
				adUrl = nativeAdJSONObject.getString("URL");
				adIconUrl = nativeAdJSONObject.getString("Icon");
				// Only the language is checked, so every Chinese-language locale gets TitleCN and
				// all others get TitleEN.
				if (isChineseLocale()) {
					adTitle = nativeAdJSONObject.getString("TitleCN");
				} else {
					adTitle = nativeAdJSONObject.getString("TitleEN");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The icon is downloaded once and cached on the activity; later instances reuse that
			// bitmap and show the ad at once.
			if (activity != null && activity.getLastBitmap() == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String filePath = ImageLoader
								.downloadImageToCache(adIconUrl);
						Bitmap downloadIcon = BitmapFactory.decodeFile(filePath);
						if (activity != null) {
							activity.setLastBitmap(downloadIcon);
							// The bitmap is stored first and message 3 is then sent, so
							// handleMessage applies it to the button via showNativeAd.
							handler.sendEmptyMessage(3);
						}
					}
				}).start();
			} else {
				showNativeAd();
			}
		}
	}

	private void showNativeAd() {
		boostButton.setText(adTitle);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				activity.getLastBitmap());
		Drawable defaultImage = activity.getResources().getDrawable(
				R.drawable.app_chart_boost_selecter);
		// The ad bitmap is drawn at the size of the default boost drawable, whatever the
		// downloaded image's own size.
		drawable.setBounds(0, 0, defaultImage.getMinimumWidth(),
				defaultImage.getMinimumHeight());
		boostButton.setCompoundDrawables(null, drawable, null, null);
	}

	private boolean isChineseLocale() {
		boolean bolIsChinese = false;
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		country = country.toLowerCase(locale);
		if ("zh".equals(language)) {
			// 所有中文地区都使用中文标题
			bolIsChinese = true;
		}
		return bolIsChinese;
	}

	@Override
	public void show() {
		// Tells the camera controller the picker is open; hide sends false on the way out.
		if (callback != null && callback.cameraController != null) {
			callback.cameraController.setModeSelectShowing(true);
		}
		super.show();
		moduleCloseButton.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.rotate_135_show));

		// Capture stays disabled while the picker covers the preview and is re-enabled in hide.
		bottomBar.setCaptureEnabled(false);
	}

	@Override
	public void hide() {
		if (callback != null && callback.cameraController != null) {
			callback.cameraController.setModeSelectShowing(false);
		}
		tipsText = null;

		bottomBar.setCaptureEnabled(true);

		// Pending relayout (1), mode switch (2) and ad refresh (3) messages are dropped so none
		// fires after the overlay is hidden.
		handler.removeMessages(1);

		handler.removeMessages(2);

		handler.removeMessages(3);

		super.hide();

	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;

		// Returning false when the activity is gone leaves the message marked unhandled.
		if (activity == null) {
			ret = false;
		} else {
			switch (msg.what) {
			case 1:
				if (activity != null) {
					activity.layoutSurfaceView(true);
				}
				break;

			case 2:
				if (activity != null) {
					// Message 2 comes from the boost button when no ad URL is configured and
					// switches straight to capture mode 11.
					activity.switchCaptureMode(11);
				}
				break;

			case 3:
				if (activity != null && activity.getLastBitmap() != null) {
					showNativeAd();
				}
			}
		}

		return ret;
	}

	@Override
	protected void onShow() {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 点击显示效果及跳转的地址
		case R.id.model_chart_boost:
			// 修改显示的选中状态及文字颜色
			final TextView boostCameraButton = (TextView) rootView
					.findViewById(R.id.model_chart_boost);
			boostCameraButton.setSelected(true);
			boostCameraButton.setTextColor(0xFF00AEFF);

			// With an ad URL, the market page opens and the activity is switched back to the
			// stored capture mode, so the picker does not stay up behind the market.
			if (adUrl != null && !"".equals(adUrl)) {
				// 跳转访问url
				AnalyticsUtil.logAnalyticsGroupEvent("AdAct", "mode");
				if (activity != null) {
					ProductIntroductionActivity.openAppMarket(activity, adUrl);
					activity.switchCaptureMode(PrefsUtil.getInt(
							"capture_mode", 0));
				}
			} else {
				// 没有广告地址时切换模式
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}

			// 设置功能不可用，防止连续点击打开多个应用链接
			boostCameraButton.setClickable(false);
			break;

		// 点击前去
		case R.id.buttonGoTo:
			if (activity != null) {
				// Package 1 needs both a title and a filters image URL to open its filter page; if
				// either is null or empty the general mall opens instead.
				String specificName = MediaCache.getInstance()
						.getPackageTitle(1);
				String filterURLString = MediaCache.getInstance()
						.getPackageFiltersPicUrl(1);
				if (specificName == null || specificName.isEmpty()
						|| filterURLString == null
						|| filterURLString.isEmpty()) {
					Intent intentMall = new Intent(activity, MallActivity.class);
					activity.startActivity(intentMall);
				} else {
					Intent intentDownload = new Intent(activity,
							PersonalFiltersActivity.class);
					intentDownload.putExtra("packageid", 1);
					intentDownload.putExtra("type", 1);
					intentDownload.putExtra("packagefilterspicurl",
							filterURLString);
					intentDownload.putExtra("packageTitle", specificName);
					activity.startActivity(intentDownload);
				}

			}

			break;

		// 点击关闭
		case R.id.ctl_button_close:
		case R.id.button_close_module:
			if (panel != null) {
				// Both close buttons hand this overlay back to the panel, which decides how to
				// switch layouts.
				panel.switchLayout(this);
			}

			break;
		}
	}

	@Override
	public void release() {
		// Clearing adUrl and tipsText keeps late callbacks from acting on a released overlay.
		adUrl = null;

		tipsText = null;

		super.release();
		// Runs after super.release().
		if (callback != null) {
			callback.onShutterClicked();
		}
	}

	private class ModelGridAdapter extends BaseAdapter {

		/**
		 * The slice of models for one page; it is a subList view, not a copy.
		 */
		List items;
		int mode;
		Context context;

		public ModelGridAdapter(Context context, List list, int mode) {
			super();
			this.items = list;
			this.context = context;
			this.mode = mode;

			Drawable dw = AnimationUtil.createStateDrawable(context, R.drawable.magic_up,
					R.drawable.magic_down);

			// Every cell is sized to the magic drawable's minimum size, so all mode icons share
			// one cell size; it is stored in the outer fields used by getView.
			cellWidth = dw.getMinimumWidth();
			cellHeight = dw.getMinimumHeight();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class GridItemHolder {
			ImageView icon;
			TextView label;
			ImageView notice;
		}

		@Override
		public View getView(final int position, View contentView,
				ViewGroup parent) {
			GridItemHolder holder = null;
			HomeEntry entry = (HomeEntry) items.get(position);
			// View holder pattern: cell views are inflated once and reused, so every field set
			// below must be reset for each position.
			if (null == contentView) {
				contentView = LayoutInflater.from(context).inflate(
						R.layout.homepage_grid_item, null);
				holder = new GridItemHolder();
				holder.icon = (ImageView) contentView
						.findViewById(R.id.grid_icon);
				holder.label = (TextView) contentView
						.findViewById(R.id.grid_text);
				holder.notice = (ImageView) contentView
						.findViewById(R.id.grid_notice);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon
						.getLayoutParams();
				params.width = cellWidth;
				params.height = cellHeight;
				holder.icon.setLayoutParams(params);
				contentView.setTag(holder);
			} else {
				holder = (GridItemHolder) contentView.getTag();
			}

			Drawable icon = AnimationUtil.createStateDrawable(context,
					entry.iconUpRes, entry.iconDownRes);

			icon.setBounds(0, 0, cellWidth, cellHeight);
			holder.label.setText(entry.nameRes);
			holder.icon.setImageDrawable(icon);
			{
				// A cell is highlighted only if it is the clicked position in the clicked page's
				// adapter; the same index on other pages stays unselected.
				if (selectedPosition == position && selectedAdapter == this) {
					holder.icon.setSelected(true);
					holder.label.setSelected(true);
				} else {
					holder.icon.setSelected(false);
					holder.label.setSelected(false);
				}
				// Before any click, highlighting instead follows the capture mode this adapter was
				// built with.
				if (-1 == selectedPosition) {
					if (mode == entry.mode) {
						holder.icon.setSelected(true);
						holder.label.setSelected(true);
					} else {
						holder.icon.setSelected(false);
						holder.label.setSelected(false);
					}
				}

				holder.label.setTextSize(12);

			}

			// The fragment entry shows its notice badge until the first click on it sets the pref
			// to false in onItemClick.
			if (entry.mode == 16) {
				if (PrefsUtil.getBoolean("capture_model_fragment", true)) {
					holder.notice.setVisibility(View.VISIBLE);
				} else {
					holder.notice.setVisibility(View.GONE);
				}
			}
			return contentView;
		}
	}

	/**
	 * page adapter
	 */
	private class PagesAdapter extends PagerAdapter {

		private List pages = null;

		public PagesAdapter(List pageViews) {
			pages = pageViews;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key object, so identity comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are only detached; the GridViews stay in the list and are re-added as they are
			// when the user swipes back.
			container.removeView((View) pages.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container).addView((View) pages.get(position));
			return pages.get(position);
		}
	}

	private final int pageSize = 8;

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// This position is the index within the clicked page, not within models. Every page's
		// adapter is refreshed here.
		selectedPosition = position;
		selectedAdapter = (ModelGridAdapter) parent.getAdapter();
		for (Object page : pagerAdapter.pages) {
			((ModelGridAdapter) ((GridView) page).getAdapter()).notifyDataSetChanged();
		}
		// position 是当前页内的位置，需从该页的适配器中取数据
		HomeEntry entry = (HomeEntry) ((ModelGridAdapter) parent.getAdapter())
				.getItem(position);
		// The activity is first reset to the stored mode; only the default branch below writes the
		// new mode before relayout.
		int oldMode = PrefsUtil.getInt("capture_mode", 0);
		if (activity != null) {
			activity.setCaptureMode(oldMode);
		}

		int mode = entry.mode;
		if (handler != null) {
			// Video on pre-Jelly Bean devices only shows a toast and relays out, so the stored
			// mode stays unchanged.
			if (mode == 10
					&& ApplicationUtils.isBeforeJellyBean()) {
				if (activity != null) {
					ToastUtil.show(activity,
									R.string.recordnotsupport,
									Toast.LENGTH_LONG);
				}
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			} else if (mode == 15 && activity != null) {
				Intent intentTMall = new Intent(activity, MallActivity.class);
				activity.startActivity(intentTMall);
				// Opening the mall leaves capture_mode untouched, so the activity returns to the
				// mode it was in.
				activity.switchCaptureMode(PrefsUtil.getInt(
						"capture_mode", 0));
			} else {
				if (mode == 16) {
					PrefsUtil.putBoolean(
							"capture_model_fragment", false);
				}

				// Storing the mode before message 1 means the relayout the activity runs reads the
				// new mode.
				PrefsUtil.putInt("capture_mode", mode);
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			}
		}
	}
}
