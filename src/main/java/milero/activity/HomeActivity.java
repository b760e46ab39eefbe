/*
 * Runs the home screen. An optional intro animation moves the app icon into place. The entries
 * built by buildItems are then split into pages of nine grid tiles, shown in a ViewPager over two
 * parallax background layers. A main-thread Handler carries the delayed and cross-thread steps:
 * intro retries, background rotation every five seconds, the two-press back-key exit, the unread
 * feedback badge and the ad tile that is the last entry of the last page. Lifecycle order matters:
 * onResume rebuilds entries and pages and restores the page, onPause records the page and stops
 * rotation, and onDestroy releases the views, ad manager and tile bitmap.
 */
package milero.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.AnalyticsConstant;
import com.analytics.AnalyticsUtil;
import com.baidu.android.feedback.FeedbackApi;
import com.baidu.android.feedback.MessageListener;
import com.baidu.android.feedback.message.ChatMessage;
import com.alletro.render.util.RandomUtil;
import com.ui.AnimationUtil;
import com.ui.CirclePageIndicator;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.ImageLoader;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.crop.CropOverlayFactory;
import milero.activity.homepage.HomeEntry;
import milero.activity.homepage.ParallaxView;
import milero.activity.setting.ProductIntroductionActivity;
import milero.mall.CameraModeAdapter;
import milero.mall.MallActivity;
import milero.update.UpdateService;

import review.AdManager;

/**
 * Serves as click listener for the four header buttons and as item listener for every grid page,
 * so one method switches on view id and the other on the computed entry index.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AnalyticsConstant {
	/**
	 * Created in onCreate, paused and resumed with the screen, used for the quit ad, and released
	 * and cleared in onDestroy; every use checks it for null.
	 */
	private AdManager mAdManager;
	private FeedbackApi feedbackApi;

	/**
	 * The ad tile fields are filled by loadAdInfo from the NativeAd_Home config object; the bitmap
	 * is decoded on a worker thread and recycled in onDestroy.
	 */
	private String adUrl;
	private String adTileImageUrl;
	private String adTileText;
	private Bitmap adTileImageBitmap;

	/**
	 * One adapter per grid page, in page order, so the last one holds the ad tile; buildPages
	 * refills it.
	 */
	private ArrayList<HomeGridAdapter> gridAdapterList;

	/**
	 * Market link passed in by the starting intent; when present it is opened shortly after
	 * creation.
	 */
	private String marketUrl;
	/**
	 * Icon size shared by all grid tiles, set from the edit icon's minimum size each time a grid
	 * adapter is built.
	 */
	private int width;
	private int height;

	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private HomePagerAdapter homePagerAdapter;

	/**
	 * Two stacked parallax layers: the background switches to the next image at once, and the
	 * foreground fades out and then takes the same image, giving a crossfade.
	 */
	private ParallaxView foreground;
	private ParallaxView background;
	private ImageView iconPre;
	private ImageView iconFinal;
	/**
	 * Set by the first back press when a quit ad is ready; a second press within three seconds
	 * shows the ad.
	 */
	private boolean oneMoreClick;
	// 返回键响应
	private boolean readyToExit;

	// 主页条目Id
	private static final int ITEM_ID_TAKE = 0;
	private static final int ITEM_ID_PANORAMA = 1;
	private static final int ITEM_ID_DECOLOR = 2;
	private static final int ITEM_ID_DEPTH = 5;
	private static final int ITEM_ID_SMILE = 7;
	private static final int ITEM_ID_GRID = 9;
	private static final int ITEM_ID_VIDEO = 10;
	private static final int ITEM_PUZZLE = 13;
	private static final int ITEM_ID_EDIT = 12;
	private static final int ITEM_ID_GALLREY = 14;
	private static final int ITEM_ID_MORE = 15;
	private static final int ITEM_FRAGMENT = 16;
	/**
	 * Handler message codes; each matches one case in uiHandler's switch.
	 */
	private static final int MESSAGE_FEEDBACK_COUNT = 0;
	private static final int MESSAGE_ROTATE_BACKGROUND = 4;
	private static final int MESSAGE_AD_TILE_LOADED = 5;
	private static final int MESSAGE_OPEN_MARKET = 6;
	/**
	 * Id of the ad tile entry, kept apart from the mode ids so clicks and views can tell it from a
	 * mode.
	 */
	private static final int ADTITLE_ITEM_ID = -100;

	private static final int SECOND = 1000;
	private static final int ROTATE_TIME_INTERVAL = 5 * SECOND;
	/**
	 * Tiles per grid page; onItemClick uses it to turn a page position back into an index into
	 * items.
	 */
	private static final int PAGE_SIZE = 9;
	/**
	 * All entries in display order; each page's list is a subList view of it.
	 */
	private ArrayList<HomeEntry> items = new ArrayList<HomeEntry>();
	private static final int MESSAGE_SHOW_ICON = 1;
	private static final int MESSAGE_READY_TO_BACK = 2;
	private static final int MESSAGE_THREE_SEC_ELAPSED = 3;
	/**
	 * Page now shown; the indicator's listener updates it and buildPages resets it to 0.
	 */
	private int currentPage = 0;
	// the page shown when the screen was paused; restoreState shows it again
	private int pausedPage = 0;
	/**
	 * Lets buildPages set up and start the parallax layers only once per activity.
	 */
	private boolean isBackgroundInited = false;
	private boolean isPause = false;
	/**
	 * Background images for the parallax layers; bgIndex indexes this array.
	 */
	private int[] imgRegIds = new int[] { R.drawable.home_bg1,
			R.drawable.home_bg2, R.drawable.home_bg3, R.drawable.home_bg4,
			R.drawable.home_bg5, R.drawable.home_bg6, R.drawable.home_bg7,
			R.drawable.home_bg8 };
	private int bgIndex = 1;

	/**
	 * Maps each page index to the entries shown on that page.
	 */
	private Map<Integer, List<HomeEntry>> gridPages = new HashMap<Integer, List<HomeEntry>>();

	/**
	 * Created on the main thread while the activity is built, so every message runs there,
	 * including the one posted by the ad image thread.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The badge shows replies not yet seen: the total counted minus the count stored when
			// the feedback screen was last opened, e.g. 7 counted and 4 stored shows 3.
			case MESSAGE_FEEDBACK_COUNT:
				findViewById(R.id.feedback_count_layout)
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.feedback_count))
						.setText(""
								+ (feedBackCount - PrefsUtil.getInt(
										"feedback_count", 0)));
				break;
			case MESSAGE_SHOW_ICON:
				animateIconToHome();
				break;
			case MESSAGE_READY_TO_BACK:
				oneMoreClick = false;
				break;
			case MESSAGE_THREE_SEC_ELAPSED: {
				readyToExit = false;
			}
				break;
			case MESSAGE_ROTATE_BACKGROUND: {
				// pick another background; retry at once when the same one comes up
				int randomInt = RandomUtil.nextInt(1, imgRegIds.length);
				// A new index swaps the background at once and fades out the foreground; when the
				// fade ends the foreground takes the same image, and the next swap is scheduled
				// five seconds later.
				if (randomInt != bgIndex) {
					bgIndex = randomInt;
					if (background != null) {
						background.setBackgroundResource(imgRegIds[bgIndex]);
						background.postInvalidate();
					}
					Animation anim = AnimationUtils.loadAnimation(
							HomeActivity.this, R.anim.fade_out);
					if (foreground != null) {
						foreground.startAnimation(anim);
					}
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							foreground.setBackgroundResource(imgRegIds[bgIndex]);
							foreground.postInvalidate();
						}
					});
					uiHandler.sendEmptyMessageDelayed(
							MESSAGE_ROTATE_BACKGROUND, ROTATE_TIME_INTERVAL);
				} else {
					// The same index came up: post again with no delay so a fresh random pick is
					// made on the next loop pass.
					uiHandler.sendEmptyMessage(MESSAGE_ROTATE_BACKGROUND);
				}
			}
				break;
			case MESSAGE_AD_TILE_LOADED:
				// The ad tile is the last entry of items, so it is the last entry of the last
				// page; e.g. with 13 entries it is the fourth entry of page 1.
				if (gridAdapterList != null && gridAdapterList.size() > 0) {
					List<HomeEntry> lastItemsList = gridPages
							.get(gridAdapterList.size() - 1);
					if (lastItemsList != null) {
						HomeEntry item = lastItemsList.get(lastItemsList.size() - 1);
						if (item != null) {
							item.adTitle = adTileText;
							gridAdapterList.get(gridAdapterList.size() - 1).refreshAdTile();
						}
					}
				}
				break;
			case MESSAGE_OPEN_MARKET:
				ProductIntroductionActivity.openAppMarket(HomeActivity.this, marketUrl);
				break;
			}
		}

	};
	/**
	 * Number of type 2 feedback messages, summed over every page fetched in one run.
	 */
	private int feedBackCount;
	private static final int FEEDBACK_PAGE_SIZE = 20;
	/**
	 * True when the intent asks for the first-start intro; buildPages clears it, so later rebuilds
	 * skip the intro effects.
	 */
	private boolean justStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		justStart = getIntent().getBooleanExtra("firstStartHome", false);
		marketUrl = getIntent().getStringExtra("marketurl");

		mAdManager = new AdManager(this, null);

		AnalyticsUtil.logAnalyticsGroupEvent("HomeAct", "click");

		// Views must be bound before onResume, which builds the pages into them.
		bindViews();

		feedbackApi = FeedbackApi.getInstance(this);
		feedbackApi.setApiKey("YOUR_BAIDU_FEEDBACK_API_KEY");
		// Starts the paged count of feedback messages from the first message.
		fetchFeedback(0, FEEDBACK_PAGE_SIZE);
		// The market opens 100 ms later through the handler, after creation has finished.
		if (marketUrl != null) {
			uiHandler.sendEmptyMessageDelayed(MESSAGE_OPEN_MARKET, 100);
		}
		ApplicationUtils.prepareColorFormat();
	}

	@Override
	protected void onDestroy() {
		if (mAdManager != null) {
			mAdManager.release();
			mAdManager = null;
		}
		// Both parallax layers are released and their fields cleared, so null checks elsewhere
		// skip them.
		if (foreground != null) {
			foreground.release();
			foreground = null;
		}
		if (background != null) {
			background.release();
			background = null;
		}
		if (gridAdapterList != null) {
			gridAdapterList.clear();
			gridAdapterList = null;
		}
		// Only the last Home ends the app: a Home that is restarted or recreated leaves the others.
		android.app.Activity home = ActivityStack.findActivity(HomeActivity.class);
		if (isFinishing() && (home == null || home == this)) {
			ActivityStack.exitAll(this);
		}
		// Recycled only after the views that could draw it are gone.
		BitmapUtils.recycleBitmap(adTileImageBitmap);
		adTileImageBitmap = null;
		super.onDestroy();
	}

	/**
	 * Fetches count messages starting at skip, and calls itself with the next offset while the
	 * service reports more; e.g. 45 messages are read as (0,20), (20,20), (40,20). Only after the
	 * last page does it compare the total to the stored count and post the badge message to the UI
	 * thread.
	 */
	private void fetchFeedback(final int skip, final int count) {
		feedbackApi.fetchMessages(skip, count, false, new MessageListener() {

			@Override
			public void onMessages(int code, List list, boolean hasMore) {
				// A failed or empty reply ends the run without touching the badge.
				if (null == list || code != 0) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					ChatMessage chatMessage = (ChatMessage) list.get(i);
					// Only messages of type 2 are counted.
					if (chatMessage.getType() == 2) {
						feedBackCount++;
					}
				}
				if (hasMore) {
					fetchFeedback(skip + count, FEEDBACK_PAGE_SIZE);
				} else {
					if (PrefsUtil.getInt("feedback_count", 0) != feedBackCount) {
						uiHandler.sendEmptyMessage(MESSAGE_FEEDBACK_COUNT);
					}
				}
			}

			@Override
			public void onMessageSent(int arg0, ChatMessage arg1) {
				// Do nothing
			}
		});
	}

	/**
	 * 恢复时执行的操作
	 */
	@Override
	public void onResume() {
		// Cleared first so the intro check below sees the screen as running.
		isPause = false;
		super.onResume();
		if (mAdManager != null) {
			mAdManager.resumeBanner();
		}

		// Entries are rebuilt first so the pages pick up modes whose downloads have finished.
		buildItems();
		// On first start the intro animation builds the pages when it ends; otherwise the intro
		// views are hidden and the pages are built now.
		if (justStart && !isPause) {
			animateIconToHome();
		} else {

			findViewById(R.id.temp_icon).setVisibility(View.GONE);
			findViewById(R.id.pre_layout).setVisibility(View.GONE);
			buildPages();
		}
		// Runs after buildPages, which resets currentPage to 0, so the page left in onPause is
		// shown again.
		restoreState();

	}

	/**
	 * Shows again the page that was shown when the screen was paused, once the pages exist.
	 */
	private void restoreState() {
		// Skipped when no pages exist yet or the saved page is past the end, e.g. page 1 after the
		// entries shrank to a single page.
		if (homePagerAdapter != null && pausedPage < homePagerAdapter.getCount()) {
			viewPager.setCurrentItem(pausedPage, false);
			currentPage = pausedPage;
		}
	}

	/**
	 * 暂停时执行的操作
	 */
	@Override
	protected void onPause() {
		// The saved page is read by restoreState in the next onResume.
		isPause = true;
		pausedPage = currentPage;
		if (mAdManager != null) {
			mAdManager.pauseBanner();
		}
		if (uiHandler != null) {
			// Stops the background rotation while hidden; buildPages starts it again.
			uiHandler.removeMessages(MESSAGE_ROTATE_BACKGROUND);

		}
		super.onPause();
	}

	/**
	 * 返回键退出逻辑
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press shows a hint and opens one of two three-second windows; a press inside
		// the window either shows the quit ad or ends the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Second press inside the exit window: clear the crop cache and end every activity,
			// then fall through to the default handling.
			if (readyToExit) {
				CropOverlayFactory.clearCache();
				ActivityStack.exitAll(this);
			} else if (oneMoreClick) {
				// Shows the quit ad instead of exiting; without an ad manager the press falls
				// through to the default handling.
				if (mAdManager != null) {
					mAdManager.showAd(true, AdManager.AdPlacement.quit);
					return false;
				}
			} else {
				showToast(R.string.common_back_exit);
				// When a quit ad is allowed and ready, the window leads to the ad; otherwise it
				// leads to exit. Either way the delayed message closes the window after 3000 ms.
				if (mAdManager != null
						&& mAdManager
								.checkAdPlacement("Quit")
						&& mAdManager.isAdReady(AdManager.AdPlacement.quit)) {
					uiHandler.sendEmptyMessageDelayed(
							MESSAGE_READY_TO_BACK, 3000);
					oneMoreClick = true;
				} else {
					uiHandler.sendEmptyMessageDelayed(
							MESSAGE_THREE_SEC_ELAPSED, 3000);
					readyToExit = true;
				}
				// The first press skips the default handling, so the screen stays.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void bindViews() {
		findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
		viewPager = (ViewPager) findViewById(R.id.home_content);
		foreground = (ParallaxView) findViewById(R.id.parallax_view);
		background = (ParallaxView) findViewById(R.id.parallax_view_background);

		findViewById(R.id.home_about).setOnClickListener(this);
		findViewById(R.id.home_setting).setOnClickListener(this);
		findViewById(R.id.home_feedback).setOnClickListener(this);
		findViewById(R.id.home_play).setOnClickListener(this);

		iconPre = (ImageView) findViewById(R.id.pre_icon);
		iconFinal = (ImageView) findViewById(R.id.home_icon);

		indicator = (CirclePageIndicator) findViewById(R.id.home_indicator);

		// Filled by buildPages.
		gridAdapterList = new ArrayList<HomeGridAdapter>();
	}

	/**
	 * Moves a copy of the intro icon from its splash position to the header icon's place, then
	 * fades the splash layer; the pages are built only when that fade ends.
	 */
	private void animateIconToHome() {
		if (uiHandler != null) {
			// Drops any pending retry so only one attempt runs at a time.
			uiHandler.removeMessages(MESSAGE_SHOW_ICON);
		}

		int[] finalLocation = new int[2];
		int[] preLocation = new int[2];
		iconFinal.getLocationOnScreen(finalLocation);
		iconPre.getLocationOnScreen(preLocation);
		if (preLocation[0] != 0) {
			uiHandler.removeMessages(MESSAGE_SHOW_ICON);
			final int x = preLocation[0];
			final int y = preLocation[1];
			final int toX = finalLocation[0];
			final int toY = finalLocation[1];
			// Translates temp_icon from the splash icon's screen point to the header icon's over
			// 500 ms, keeping the end position.
			TranslateAnimation ta = new TranslateAnimation(x, toX, y, toY);
			ta.setDuration(500);

			ta.setFillAfter(true);
			ta.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The moving copy stands in for the splash icon while it travels.
					iconPre.setVisibility(View.INVISIBLE);
					findViewById(R.id.temp_icon).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.temp_icon).setVisibility(View.GONE);
					findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
				}
			});
			final Context context = getApplicationContext();
			final Animation fadeOutAnimation = AnimationUtils.loadAnimation(
					context, R.anim.fade_out);
			fadeOutAnimation.setFillAfter(true);
			// Starts after the 500 ms move, so the splash fades only once the icon is in place.
			fadeOutAnimation.setStartOffset(500);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					findViewById(R.id.pre_layout).setVisibility(View.GONE);
					// On the intro path the pages are built only here, so the grid appears after
					// the splash is gone.
					buildPages();
				}
			});
			findViewById(R.id.temp_icon).startAnimation(ta);
			findViewById(R.id.pre_layout).startAnimation(fadeOutAnimation);
		} else {
			// the layout is not placed yet, try again later
			uiHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_ICON, 2000);
		}
	}

	/**
	 * Splits items into pages of PAGE_SIZE tiles, wires the pager, indicator and parallax layers,
	 * restarts background rotation and starts loading the ad tile; buildItems must run first
	 * because each page is a subList view of items.
	 */
	public void buildPages() {
		// The parallax layers are set up and started once; later rebuilds keep them running.
		if (!isBackgroundInited) {
			foreground.setBackgroundResource(R.drawable.home_bg1);
			foreground.setOverlapPercentage(0.85f);
			foreground.start();

			background.setBackgroundResource(R.drawable.home_bg1);
			background.setOverlapPercentage(0.85f);
			background.start();
			isBackgroundInited = true;
		}
		// Old page lists and adapters are dropped before the rebuild.
		gridPages.clear();
		gridAdapterList.clear();
		List<View> viewList = new ArrayList<View>();
		// The page count is (size - 1) / 9 + 1; e.g. 13 entries give pages 0 and 1, holding
		// entries 0 to 8 and 9 to 12.
		for (int j = 0; j <= (items.size() - 1) / PAGE_SIZE; j++) {
			GridView gridView = (GridView) LayoutInflater.from(this).inflate(R.layout.homepage_grid, null);
			List<HomeEntry> subItemsList = null;
			// A full page takes nine entries; the last page takes what is left.
			if (items.size() > (j + 1) * PAGE_SIZE) {
				subItemsList = items.subList(j * PAGE_SIZE, (j + 1) * PAGE_SIZE);
			} else {
				subItemsList = items.subList(j * PAGE_SIZE, items.size());
			}
			gridPages.put(j, subItemsList);
			HomeGridAdapter gridAdapter = new HomeGridAdapter(this,
					subItemsList, gridView);
			gridAdapterList.add(gridAdapter);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(this);
			// The staggered entrance plays only on the first page of the first build after start.
			if (j == 0 && justStart) {
				Animation anim = AnimationUtils.loadAnimation(HomeActivity.this,
						R.anim.list_anim);
				LayoutAnimationController controller = new LayoutAnimationController(
						anim);
				controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
				controller.setDelay(0.2f);
				gridView.setLayoutAnimation(controller);
			}
			viewList.add(gridView);
		}

		homePagerAdapter = new HomePagerAdapter(viewList);
		// New pages open at page 0; restoreState in onResume moves back to the saved page
		// afterwards.
		currentPage = 0;
		viewPager.setAdapter(homePagerAdapter);
		indicator.setViewPager(viewPager);
		// A single page hides the indicator but keeps its space.
		if (viewList.size() == 1) {
			indicator.setVisibility(View.INVISIBLE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Kept for the index math in onItemClick and for onPause.
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				// Both layers scroll with the pager, in step.
				foreground.onPageScroll(position, positionOffset);
				background.onPageScroll(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		background.setCount(viewList.size());
		foreground.setCount(viewList.size());

		// Any pending rotation is dropped so only one chain of rotate messages runs.
		if (uiHandler != null) {
			uiHandler.removeMessages(MESSAGE_ROTATE_BACKGROUND);
		}
		uiHandler.sendEmptyMessageDelayed(MESSAGE_ROTATE_BACKGROUND, ROTATE_TIME_INTERVAL);
		justStart = false;
		// Ad tile data is loaded after the pages exist, so its message finds the last adapter.
		loadAdInfo();
	}

	/**
	 * Lists the six fixed entries, then one entry per mode whose download is complete, then More
	 * and the ad tile last; no downloads give 8 entries and all five give 13.
	 */
	public void buildItems() {
		ArrayList<HomeEntry> tempItems = new ArrayList<HomeEntry>();
		tempItems.add(new HomeEntry(ITEM_ID_EDIT, R.drawable.edit_normal, R.drawable.edit_selected, R.string.home_edit));
		tempItems.add(new HomeEntry(ITEM_PUZZLE, R.drawable.collage_normal, R.drawable.collage_selected, R.string.home_puzzle));
		tempItems.add(new HomeEntry(ITEM_ID_GALLREY, R.drawable.gallery_normal, R.drawable.gallery_selected, R.string.home_gallery));
		tempItems.add(new HomeEntry(ITEM_ID_TAKE, R.drawable.capture_normal, R.drawable.capture_selected, R.string.home_take_capture));
		tempItems.add(new HomeEntry(ITEM_ID_GRID, R.drawable.multigrids_normal, R.drawable.multigrids_selected, R.string.multi_grid_name));
		tempItems.add(new HomeEntry(ITEM_FRAGMENT, R.drawable.fragment_home_normal, R.drawable.fragment_home_selected, R.string.fragment_name));

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.videoRecName)) {
			tempItems.add(new HomeEntry(ITEM_ID_VIDEO, R.drawable.video_normal, R.drawable.video_selected, R.string.model_video));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.faceName)) {
			tempItems.add(new HomeEntry(ITEM_ID_SMILE, R.drawable.smile_normal, R.drawable.smile_selected, R.string.capture_smile));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.panoramaName)) {
			tempItems.add(new HomeEntry(ITEM_ID_PANORAMA, R.drawable.full_panorama_n, R.drawable.full_panorama_s, R.string.capture_panorama));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.decolorName)) {
			tempItems.add(new HomeEntry(ITEM_ID_DECOLOR, R.drawable.full_decolor_n, R.drawable.full_decolor_s, R.string.capture_decolor));
		}

		if (ApplicationUtils.isDownloadComplete(CameraModeAdapter.tiltShiftName)) {
			tempItems.add(new HomeEntry(ITEM_ID_DEPTH, R.drawable.select_full_n, R.drawable.select_full_s, R.string.capture_tiltshift_f));
		}
		tempItems.add(new HomeEntry(ITEM_ID_MORE, R.drawable.gallery_other_normal, R.drawable.gallery_other_selected, R.string.model_more));
		tempItems.add(new HomeEntry(ADTITLE_ITEM_ID, R.drawable.app_chart_boost_selecter, R.drawable.app_chart_boost_selecter, R.string.recommend));

		// items is replaced only when the count differs; a list of the same size leaves items and
		// the subList views over it untouched.
		if (tempItems.size() != items.size()) {
			items.clear();
			items.addAll(tempItems);
		}
	}

	/**
	 * Shows the prebuilt grid views; each view is its own page key, so isViewFromObject compares
	 * identity.
	 */
	private class HomePagerAdapter extends PagerAdapter {
		private List<View> list;

		public HomePagerAdapter(List<View> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view from the pager but keeps it in list, so the same view is added
			// back when the page returns.
			container.removeView(list.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container).addView(list.get(position));
			return list.get(position);
		}

	}

	/**
	 * Turns one page's entries into tiles; the last page's adapter also redraws the ad tile in
	 * place when its data arrives.
	 */
	private class HomeGridAdapter extends BaseAdapter {
		Context context;
		List<HomeEntry> data;
		GridView parentGrid;

		public HomeGridAdapter(Context context, List<HomeEntry> data, GridView parentGrid) {
			this.data = data;
			this.context = context;
			this.parentGrid = parentGrid;
			// Sets the shared outer width and height, so every tile icon takes the edit icon's
			// minimum size.
			Drawable drawable = AnimationUtil.createStateDrawable(context,
					R.drawable.edit_normal, R.drawable.edit_selected);
			width = drawable.getMinimumWidth();
			height = drawable.getMinimumHeight();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder;
			HomeEntry entry = data.get(position);
			final android.content.res.Resources resources = context.getResources();
			// New tile views get a holder and the shared icon size; recycled views reuse the
			// holder from their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.homepage_grid_item, null);
				holder = new GridViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.grid_icon);
				holder.title = (TextView) convertView.findViewById(R.id.grid_text);
				holder.notice = (ImageView) convertView.findViewById(R.id.grid_notice);
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.icon.getLayoutParams();
				params.width = width;
				params.height = height;
				holder.icon.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			// Mode entries use their two-state icon; the ad tile uses the downloaded image and
			// title when both are present, and its built-in icon otherwise.
			if (entry.id != ADTITLE_ITEM_ID) {
				Drawable drawableSmpale = AnimationUtil.createStateDrawable(context, entry.normalRes, entry.selectedRes);
				drawableSmpale.setBounds(0, 0, width, height);
				holder.title.setText(entry.titleRes);
				holder.icon.setImageDrawable(drawableSmpale);
				// The notice dot on the fragment entry shows until the entry is first tapped,
				// which clears capture_model_fragment.
				if (entry.id == ITEM_FRAGMENT) {
					if (PrefsUtil.getBoolean("capture_model_fragment", true)) {
						holder.notice.setVisibility(View.VISIBLE);
					} else {
						holder.notice.setVisibility(View.GONE);
					}
				} else {
					holder.notice.setVisibility(View.GONE);
				}
			} else if (adTileImageBitmap != null && adTileText != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, adTileImageBitmap);
				bitmapDrawable.setBounds(0, 0, width, height);
				holder.title.setText(adTileText);
				holder.icon.setImageDrawable(bitmapDrawable);
			} else {
				Drawable drawableSmpale = AnimationUtil.createStateDrawable(context, entry.normalRes, entry.selectedRes);
				drawableSmpale.setBounds(0, 0, width, height);
				holder.title.setText(entry.titleRes);
				holder.icon.setImageDrawable(drawableSmpale);
			}
			return convertView;
		}

		class GridViewHolder {
			ImageView icon;
			TextView title;
			ImageView notice;
		}

		void refreshAdTile( ) {
			// Takes the child at the last data index as the ad tile; if the grid has no such child
			// yet, nothing is done, and getView later draws the tile from the same fields.
			View child = parentGrid.getChildAt(data.size() - 1);
			if (child != null) {
				final HomeEntry entry = data.get(data.size() - 1);
				GridViewHolder holder = (GridViewHolder) child.getTag();
				final android.content.res.Resources resources = context.getResources();
				if (adTileImageBitmap != null && adTileText != null) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, adTileImageBitmap);
					bitmapDrawable.setBounds(0, 0, width, height);
					holder.title.setText(adTileText);
					holder.icon.setImageDrawable(bitmapDrawable);
				} else {
					Drawable drawableSmpale = AnimationUtil.createStateDrawable(context, entry.normalRes, entry.selectedRes);
					drawableSmpale.setBounds(0, 0, width, height);
					holder.title.setText(entry.titleRes);
					holder.icon.setImageDrawable(drawableSmpale);
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.home_about:
				logEventMap("HomeRate", null);
				AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "rate");
				ApplicationUtils.openMarketForApp(this);
				break;
			case R.id.home_setting:
				logEventMap("HomeSetting", null);
				AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "setting");
				ActivityStack.restartActivity(this, SettingActivity.class);
				break;
			case R.id.home_feedback:
				// Opening feedback hides the badge and stores the counted total as seen; a zero
				// count leaves the stored value.
				findViewById(R.id.feedback_count_layout).setVisibility(View.GONE);
				if (feedBackCount != 0) {
					PrefsUtil.putInt("feedback_count", feedBackCount);
				}

				logEventMap("HomePopularize", null);
				AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "feedback");
				AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(home)");
				feedbackApi.startFeedbackActivity(this);
				break;
			case R.id.home_play:
				AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "store");
				Intent intent = new Intent(this, MallActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is local to its page; e.g. position 2 on page 1 is entry 2 + 1 * 9 =
		// 11.
		int pos = position + currentPage * PAGE_SIZE;
		if (pos < items.size()) {
			HomeEntry entry = items.get(pos);
			// The ad tile opens its link only when a non-empty one was loaded.
			if (entry.id == ADTITLE_ITEM_ID) {
				if (adUrl != null && !"".equals(adUrl)) {
					AnalyticsUtil.logAnalyticsGroupEvent("AdAct", "home");
					ProductIntroductionActivity.openAppMarket(HomeActivity.this,adUrl);
				}
			} else {
				// The tile is marked selected while the next screen starts, and cleared at the
				// end.
				view.setSelected(true);
				// Every entry except edit, puzzle and gallery records its id under capture_mode
				// before capture starts.
				switch (entry.id) {
				case ITEM_ID_EDIT:
				case ITEM_PUZZLE:
				case ITEM_ID_GALLREY:
					break;
				default:
					PrefsUtil.putInt("capture_mode", entry.id);
					break;
				}
				switch (entry.id) {
				case ITEM_ID_EDIT:
					logEventMap("HomeEdit", null);
					logSwitchView("EditActivity", "HomePageActivity");
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "edit");
					// Open picture pickers are closed first, so only this new one remains, set to
					// pick a single picture for editing.
					ActivityStack.finishAllOf(LoadPictureActivity.class);
					Intent intentEdit = new Intent(HomeActivity.this,LoadPictureActivity.class);
					intentEdit.putExtra("supported_mimes", EditActivity.MIME_TYPES);
					intentEdit.putExtra("title_id", R.string.edit_selectpic);
					intentEdit.putExtra("selectOne", true);
					intentEdit.putExtra("gotoEdit", true);
					startActivity(intentEdit);
					break;
				case ITEM_PUZZLE:
					logEventMap("HomeStitch", null);
					logSwitchView("PuzzleActivity", "HomePageActivity");
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "collage");
					ActivityStack.restartActivity(HomeActivity.this, LoadPictureActivity.class);
					break;
				case ITEM_ID_GALLREY:
					logEventMap("HomeGallery", null);
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "gallery");
					logSwitchView("GalleryActivity", "HomePageActivity");
					ActivityStack.restartActivity(HomeActivity.this,AlbumActivity.class);
					break;
				case ITEM_FRAGMENT:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(fix)");
					PrefsUtil.putBoolean("capture_model_fragment", false);
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_TAKE:
					logEventMap("HomeCapture", null);
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture");
					logSwitchView("CaptureActivity", "HomePageActivity");
					ActivityStack.restartActivity(HomeActivity.this,CaptureActivity.class);
					break;
				case ITEM_ID_PANORAMA:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(pan)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_DECOLOR:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(color)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_SMILE:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(smile)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_DEPTH:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(depth)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_GRID:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(grids)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				case ITEM_ID_MORE:
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "more");
					Intent intent = new Intent(this, MallActivity.class);
					startActivity(intent);
					break;
				case ITEM_ID_VIDEO:
					// Recording needs Jelly Bean or later; on older systems a toast is shown and
					// no screen starts.
					if (ApplicationUtils.isBeforeJellyBean()) {
						ToastUtil.show(this, R.string.recordnotsupport,Toast.LENGTH_LONG);
						return;
					}
					AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(video)");
					ActivityStack.restartActivity(this, CaptureActivity.class);
					break;
				}
				view.setSelected(false);
			}
		}
	}

	/**
	 * Any locale whose language is zh gives true, whatever its country.
	 */
	private boolean isChinese() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase(locale);
		if ("zh".equals(language)) {
			if ("cn".equals(country) || "tw".equals(country)) {
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the home ad from UpdateService.configString only while no tile image is held, then
	 * downloads and decodes the icon on a worker thread and posts MESSAGE_AD_TILE_LOADED to redraw
	 * the tile.
	 */
	private void loadAdInfo() {
		if (UpdateService.configString != null && adTileImageBitmap == null) {
			try {
				JSONObject json = new JSONObject(UpdateService.configString);
				// Needs NativeAd_Home with URL, Icon, TitleCN and TitleEN; a missing key stops
				// parsing and prints the stack trace, leaving the remaining fields as they were.
				json = json.getJSONObject("NativeAd_Home");
				adUrl = json.getString("URL");
				adTileImageUrl = json.getString("Icon");
				// The title language follows the device locale.
				if (isChinese()) {
					adTileText = json.getString("TitleCN");
				} else {
					adTileText = json.getString("TitleEN");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (adTileImageBitmap == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the main thread: the file path returned by the cache download
						// is decoded, and the handler message brings the redraw back to the UI
						// thread.
						String temp = ImageLoader.downloadImageToCache(adTileImageUrl);
						adTileImageBitmap = BitmapFactory.decodeFile(temp);
						uiHandler.sendEmptyMessage(MESSAGE_AD_TILE_LOADED);
					}
				}).start();
			} else {
				uiHandler.sendEmptyMessage(MESSAGE_AD_TILE_LOADED);
			}
		}
	}
}
