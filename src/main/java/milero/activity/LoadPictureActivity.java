/*
 * Lets the user pick pictures from the device's image folders: either one picture that is passed
 * on at once, or several, up to a maximum, that are returned to the caller or handed to the puzzle
 * screen. A media-store scan (scanImages) builds the folder list. Tapping a folder fills the
 * thumbnail grid through loadFolder, and tapping a thumbnail adds it to the gallery strip of
 * selected pictures. Thumbnails are decoded on a background BitmapLoader thread into a
 * path-to-SoftReference map that all three adapters read. The loader posts numbered messages to
 * handleMessage on the main thread, which refreshes the adapters or queues more loads. onResume
 * rescans, after a background media import when the stored version differs, and onPause pauses the
 * loader and recycles the cached bitmaps.
 */
package milero.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.database.GifContent;
import com.database.MediaCache;
import com.camera.util.BitmapCache;
import com.camera.util.WeakCallbackHandler;
import com.camera.anim.AnimationHelper;
import com.camera.anim.AppConfig;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LoadPictureActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener {

	/**
	 * MIME filter used when the intent has no "supported_mimes" extra; the values come from the
	 * platform's extension table for jpg, bmp and png.
	 */
	private static final String[] defaultMimes = {
		MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
		MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
		MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"),
	};
	
	private LayoutInflater inflater;	
	private LinearLayout noPicLayout;	
	private Button previewButton;
	private TextView maxTipsView;
	private TextView titleView;
	/**
	 * Limit on selected pictures, replaced from the "max_count" extra in onCreate.
	 * Integer.MAX_VALUE means no limit: the count tip is not shown and the preview button keeps
	 * its layout text.
	 */
	private int maxCount=7;
	private ListView folderList;
	private GridView thumbGrid;	
	private Gallery selectedGallery;	
	private View rightButton;

	private PathAdapter pathAdapter;
	private SelectedPicAdapter selectedAdapter;
	private FolderAdapter folderAdapter;
	
	/**
	 * Pixel sizes; initData replaces these 120s with a square cell worked out from the screen's
	 * short side.
	 */
	private int thumbWidth=120;
	private int thumbHeight=120;
	private int cellHeight=120;
	private int columnWidth=120;
	private int padding;
	private float dpSize;
	private int margin;
	private int numColumns=4;	
	/**
	 * Index into folders of the folder shown in the grid; its name is sent along with both kinds
	 * of result.
	 */
	private int currentFolderIndex = 0;
	/**
	 * Paths the grid shows. loadFolder rebuilds it and onPause empties it.
	 */
	private ArrayList<String> currentPaths;
	private int titleId;
	
	private Handler handler;
	/**
	 * Maps an image path to a SoftReference of its thumbnail. The loader thread and the UI-thread
	 * adapters both use it, hence the concurrent map. An entry whose reference has been cleared
	 * counts as a miss and is decoded again.
	 */
	private ConcurrentHashMap bitmapCache;
	private BitmapLoader bitmapLoader;
	private BitmapCache bitmapRecycler;
	private Bitmap defaultBitmap;
	private View progressBar;
	
	private boolean allowDuplicate;
	/**
	 * SQL selection built once in onCreate; both media-store queries reuse it.
	 */
	private String mimeWhere;
	private boolean selectOne;
	private boolean fromPuzzle;
	private boolean gotoEdit;	
	private boolean intoMileRo;
	
	/**
	 * Non-video paths from MediaCache's cache list. They back the folder named
	 * AppConfig.appNames.get(1), which has no bucket id and so cannot be queried by bucket.
	 */
	private final List<String> cameraPaths=new ArrayList<String>();
	/**
	 * Paths from MediaCache.listOriginalFiles, backing the folder named "Original".
	 */
	private final List<String> originalPaths=new ArrayList<String>();
	/**
	 * Folder rows in display order: sorted media-store buckets first, then the cache-built
	 * folders.
	 */
	private ArrayList<PicFolderInfo> folders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the views are sized below, because it computes columnWidth, cellHeight
		// and padding.
		initData();		
		setContentView(R.layout.activity_loadpicture);		
		ApplicationUtils.tileBackground(findViewById(R.id.layout_root));

		previewButton = (Button) findViewById(R.id.button_preview);
		View backButton = findViewById(R.id.back_iv);
		previewButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		folderList = (ListView) findViewById(R.id.listview_folder);
		thumbGrid = (GridView) findViewById(R.id.gridview_select);

		thumbGrid.setVisibility(View.GONE);
		folderList.setVisibility(View.VISIBLE);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Messages sent here are handled by handleMessage, because this activity is the
		// Handler.Callback.
		handler = new WeakCallbackHandler(LoadPictureActivity.this);
		titleView = (TextView) findViewById(R.id.title_tv);
		noPicLayout = (LinearLayout) findViewById(R.id.layout_no_pic_selected);
		selectedGallery = (Gallery) findViewById(R.id.gallery_selected);		
		
		rightButton = findViewById(R.id.right_iv);

		thumbGrid.setColumnWidth(columnWidth);
		thumbGrid.setVerticalSpacing(5);
		thumbGrid.setPadding(padding, thumbGrid.getPaddingTop(), padding,
				thumbGrid.getPaddingBottom());

		selectedGallery.setPadding(padding, selectedGallery.getPaddingTop(),
				padding, selectedGallery.getPaddingBottom());

		LayoutParams params = selectedGallery.getLayoutParams();

		if (params != null)
		{
			// One cell plus the vertical padding, so a full thumbnail fits in the strip.
			params.height = cellHeight
					+ selectedGallery.getPaddingTop()
					+ selectedGallery.getPaddingBottom();
			
			selectedGallery.setLayoutParams(params);
		}

		ItemClickListener itemListener = new ItemClickListener();

		folderAdapter = new FolderAdapter();
		pathAdapter = new PathAdapter();		
		selectedAdapter = new SelectedPicAdapter();

		Intent intent = getIntent();
		maxCount = intent.getIntExtra("max_count", 7);
		// selectedAdapter must already exist here, because updateTitleTips reads its count to
		// enable or disable the preview button.
		updateTitleTips(0);

		if (maxCount != Integer.MAX_VALUE) {
			previewButton.setText(R.string.puzzle_title);
		}
		// In single-pick mode the selection area is hidden, since a tap leaves the screen instead
		// of adding to a list.
		selectOne = intent.getBooleanExtra("selectOne", false);
		if(selectOne){
			findViewById(R.id.load_image_select_view).setVisibility(View.GONE);
		}
		fromPuzzle =intent.getBooleanExtra("fromPuzzle", false);
		if(fromPuzzle){
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		gotoEdit = intent.getBooleanExtra("gotoEdit", false);

		titleId = intent.getIntExtra("title_id", R.string.loadpic_title);
		titleView.setText(titleId);
		folderList.setAdapter(folderAdapter);
		thumbGrid.setAdapter(pathAdapter);
		selectedGallery.setAdapter(selectedAdapter);
		folderList.setOnScrollListener(new FolderScrollListener());
		thumbGrid.setOnScrollListener(new GridScrollListener());
		folderList.setOnItemClickListener(itemListener);
		thumbGrid.setOnItemClickListener(itemListener);

		// A "newImage" extra is added before the "image_paths" list, so it comes first in the
		// strip.
		String newImage = intent.getStringExtra("newImage");
		
		if (newImage != null)
		{
			addSelectedImage(newImage);
		}
		
		intoMileRo = intent.getBooleanExtra("intoMileRo", false);
		if(intoMileRo){
			folderList.setVisibility(View.GONE);
		}
		
		List<String> supImages = intent
				.getStringArrayListExtra("image_paths");
		if(supImages!=null){
			for(String img:supImages){
				addSelectedImage(img);
			}
		}
		
		// The duplicate check applies only to grid taps; pictures from the extras above go through
		// addSelectedImage, which does not check.
		allowDuplicate = intent.getBooleanExtra("allow_duplicate",true);
		String[] supported = intent.getStringArrayExtra("supported_mimes");
		if(supported==null){
			supported=defaultMimes;
		}
		// With no extra this filters on jpg, bmp and png; see buildWhereClause for the text it
		// produces.
		mimeWhere = buildWhereClause(MediaStore.Images.Media.MIME_TYPE, supported);
		selectedGallery.setOnTouchListener(new OnTouchListener() {
			float downX;
			float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP can be consumed; down and move events return false, so the
				// gallery still receives drags and can scroll.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					downX = event.getRawX();
					downY = event.getRawY();
					break;
				}

				case MotionEvent.ACTION_UP: {
					float upX = event.getRawX();
					float upY = event.getRawY();

					// a release close to the press point is consumed as a tap
					if (upX < (downX + 10) && upX > (downX - 10)
							&& upY < (downY + 10) && upY > (downY - 10)) {
						return true;
					}
				}
				}

				return false;
			}
		});

		// The loader thread runs until stop() in onDestroy. Its priority is lowered after it
		// starts so decoding yields to the UI thread.
		bitmapLoader = new BitmapLoader();
		Thread bitmapThread = new Thread(bitmapLoader, "BitmapThread");
		bitmapThread.start();
		bitmapThread.setPriority(Thread.MIN_PRIORITY);
		progressBar = findViewById(R.id.gallery_progress_bar);

	}

	@Override
	public void onDestroy() {
		// Codes 1501 to 3009 are removed, which covers every code handleMessage handles. The field
		// is then nulled; the loader and import threads read it before posting, so they stop
		// sending messages.
		if (handler != null) {
			// drop every pending message of this screen
			for(int what=1;what<1510;what++){
				handler.removeMessages(what + 1500);
			}
			handler = null;
		}

		// stop() empties both queues and wakes a waiting loop so the thread can leave run().
		if (bitmapLoader != null) {
			bitmapLoader.stop();			
			bitmapLoader.recycleTasks();
			bitmapLoader = null;
		}

		if (rightButton != null) {
			rightButton.setOnClickListener(null);
		}

		rightButton = null;
		pathAdapter = null;

		if (folders != null) {
			folders.clear();
			folders = null;
		}

		if (currentPaths != null) {
			currentPaths.clear();
			currentPaths = null;
		}

		if (bitmapCache != null) {
			bitmapCache.clear();
			bitmapCache = null;
		}
		if (selectedAdapter != null) {
			selectedAdapter.clearPaths();
			selectedAdapter = null;
		}

		if (thumbGrid != null) {
			thumbGrid.setOnScrollListener(null);
			thumbGrid.setOnItemClickListener(null);
			thumbGrid.setAdapter(null);
			thumbGrid.removeAllViewsInLayout();
			thumbGrid = null;
		}

		if (folderList != null) {
			folderList.setOnScrollListener(null);
			folderList.setOnItemClickListener(null);
			folderList.setAdapter(null);
			folderList.removeAllViewsInLayout();
			folderList = null;
		}

		if (selectedGallery != null) {
			selectedGallery.setOnTouchListener(null);
			selectedGallery.setOnItemClickListener(null);
			selectedGallery.setAdapter(null);
			selectedGallery.removeAllViewsInLayout();
			selectedGallery = null;
		}

		if (bitmapRecycler != null) {
			bitmapRecycler.clear();
			bitmapRecycler = null;
		}

		noPicLayout = null;

		// Recycled only after all three views have dropped their adapters, so no row still draws
		// it.
		if (defaultBitmap != null) {
			defaultBitmap.recycle();
		}

		defaultBitmap = null;
		progressBar = null;
		if(cameraPaths!=null){
			cameraPaths.clear();
		}
		if(originalPaths!=null){
			originalPaths.clear();
		}
		System.gc();
		super.onDestroy();
	}

	private void initData() {
		folders = new ArrayList<PicFolderInfo>();
		currentPaths = new ArrayList<String>();
        bitmapCache = new ConcurrentHashMap();
        bitmapRecycler = new BitmapCache();
        dpSize = getResources().getDimension(R.dimen.dp_1);
        numColumns = 3;
        padding = ApplicationUtils.dpToPx(0);
		int verticalSpacing = 5;
        // Three square columns across the short side minus twice (spacing + padding). For example,
        // a 1080 px side with padding 0 gives (1080 - 10) / 3 = 356 px per cell.
        columnWidth = (ApplicationUtils.getScreenShortSide()-(verticalSpacing + padding) * 2) / numColumns;
        cellHeight = columnWidth;
        thumbWidth = columnWidth;
        thumbHeight = cellHeight;
        margin = ApplicationUtils.dpToPx(1);
        FileLogger.verbose("LoadPictureActivity", "thumbSize = " + thumbWidth
                        + "x" + cellHeight);
        FileLogger.verbose("LoadPictureActivity", "numColumns = " + numColumns);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops queued tasks and keeps the loop from taking new ones until refreshData calls
		// resume().
		bitmapLoader.pause();
		// The lists are emptied and both adapters notified before the cached bitmaps are recycled,
		// so no list row keeps drawing one.
		currentPaths.clear();
		folders.clear();
		folderAdapter.notifyDataSetChanged();
		pathAdapter.notifyDataSetChanged();
		
		recycleBitmapCache();
		
		// Clears the thumbnails of gallery rows that currently have child views, and empties each
		// row's delete-button layout.
		for (int i = 0; i < selectedGallery.getCount(); i++) {			
			if (selectedGallery.getChildAt(i) != null) {
				SelectedPicAdapter.ViewHolder holder = (SelectedPicAdapter.ViewHolder) selectedGallery.getChildAt(i)
						.getTag();
				holder.thumbView.setImageBitmap(null);			
				LinearLayout delete = (LinearLayout)holder.deleteButton;
				delete.removeAllViews();
			}
		}
		bitmapRecycler.clear();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before every rescan, so deleted temp files never show up in the Original folder.
		cleanTempFiles();
		int verCode = ((WSApplication) getApplication()).getVersionCode();
		// When the stored version differs from the app's version, the media import runs on a
		// DbVersionThread with the progress bar shown. Message 1509 then hides the bar and calls
		// refreshData; otherwise the rescan happens at once.
		int oldVer = PrefsUtil.getInt("load_version_db", 0);
		if(oldVer!=verCode){
			progressBar.setVisibility(View.VISIBLE);
			new DbVersionThread(verCode).start();
		}else{
			refreshData();
		}
	}

	/**
	 * Walks the tree depth-first. A file is deleted when it is empty or its name does not start
	 * with "IMG"; directories themselves are never deleted.
	 */
	private void deleteStaleFiles(File dir) {
		if (dir != null && dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteStaleFiles(files[i]);
					}
				}
			} else {
				String fileName = dir.getName();
				if (dir.length() == 0 || !fileName.startsWith("IMG")) {
					dir.delete();
				}
			}
		}
	}

	private void cleanTempFiles(){
		// A null directory path means there is nothing to clean.
		String cacheDirPath = MediaFiles.getOriginalDir();
		if (cacheDirPath == null) {
			return;
		}
		File folder = new File(cacheDirPath);

		if (folder != null && folder.exists()) {
			deleteStaleFiles(folder);
		}
	}	
	
	/**
	 * Empties the folder list before a rescan, so the list shows no stale rows meanwhile.
	 */
	private void prepareFolders() {
		folders.clear();
		folderAdapter.notifyDataSetChanged();
	}

	private void refreshData() {
		// Decoded again on each refresh, because onPause does not keep it and onDestroy recycles
		// it.
		defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.album_photo_bg);
		prepareFolders();
		scanImages();
		
		// Refreshes the folder list once the rescan has rebuilt folders.
		handler.sendEmptyMessage(1501);
		// Reloads the open folder only when the grid is showing, for example after returning from
		// another screen while inside a folder.
		if (thumbGrid.getVisibility() == View.VISIBLE) {
			loadFolder(currentFolderIndex);
			pathAdapter.notifyDataSetChanged();
		}

		// Drops selected pictures whose files are gone, then updates the count tip to the new
		// size.
		selectedAdapter.removeUnreadable();
		updateTitleTips(selectedAdapter.getCount());

		// Preloads visible thumbnails; the hasMessages check keeps at most one such request
		// queued.
		if (!handler.hasMessages(1507))
		{
			handler.sendEmptyMessage(1507);
		}
		
		if(intoMileRo){
			// Posted once, 100 ms later, to open the folder named in the intent; the flag is then
			// cleared so later resumes stay where the user is.
			handler.sendEmptyMessageDelayed(1508, 100);
			intoMileRo = false;
		}
		
		// Pairs with pause() in onPause; waking the loader lets the preload queued above start.
		bitmapLoader.resume();
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_preview: {
			// Needs at least one selected picture and a valid current folder, since the folder's
			// name goes into the result.
			if(selectedAdapter.getCount() > 0&&folders.size()>currentFolderIndex){
				if(getCallingActivity()!=null){
					Intent data = new Intent();
					data.putExtra("image_paths",
							selectedAdapter.selectedPaths);
					data.putExtra(
							"image_folder",
							folders.get(currentFolderIndex)
							.getFolderName());
					// Callers started for a result get RESULT_FIRST_USER + 1 with the paths and
					// folder name; otherwise the puzzle screen is opened with the same extras.
					setResult(Activity.RESULT_FIRST_USER + 1,
							data);
					finish();
				}else{
					Intent intent = new Intent(LoadPictureActivity.this, 
							PuzzleActivity.class);					
					intent.putExtra("image_folder", folders.get(currentFolderIndex).getFolderName());
					intent.putExtra("image_paths",
							selectedAdapter.selectedPaths);
					startActivity(intent);
				}
				// Drops every pending message so no refresh runs while the screen is being left.
				handler.removeCallbacksAndMessages(null);
				Map<String, String> eventValues = new HashMap<String, String>();
				eventValues.put("PreviewPicCount",
						String.valueOf(selectedAdapter.getCount()));
				logEventMap("LoadPicturePreview", eventValues);
				eventValues.clear();
								
			}			
			break;
		}

		case R.id.back_iv: {
			if (folderList.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				showFolderView();
				// onResume is called directly to rescan, so the folder list shows current counts.
				onResume();
			}
			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back inside a folder returns to the folder list and rescans. The superclass is not
		// called for this press, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& thumbGrid.getVisibility() == View.VISIBLE) {
			showFolderView();
			onResume();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}	

	private void showFolderView() {
		// Only screens opened with the "intoMileRo" extra queue a preload here; other screens rely
		// on the rescan that callers of this method start.
		if(getIntent().getBooleanExtra("intoMileRo", false) && !handler.hasMessages(1507))
		{
			handler.sendEmptyMessage(1507);
		}
		titleView.setText(titleId);
		thumbGrid.setVisibility(View.GONE);
		folderList.setVisibility(View.VISIBLE);
		folderList.invalidate();
	}

	/**
	 * Applies a negative right margin to the gallery. With numColumns 3 and a 720 px wide grid,
	 * cellW is 240; width is greater, so dx = 480 and the margin becomes -480.
	 */
	private void adjustGalleryMargin(View thumbView, Gallery imageGallery) {
		int width = thumbView.getWidth();
		int cellW = thumbView.getWidth() / numColumns;
		int dx = 0;

		if (width > cellW) {
			dx = width - cellW;
		} else {
			dx = width / 2 - cellW / 2;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageGallery.getLayoutParams());
		params.rightMargin = -dx;
		imageGallery.setLayoutParams(params);
	}

	private void updateTitleTips(int count) {
		maxTipsView = (TextView) findViewById(R.id.textview_max_tips);

		// The "count of max" tip appears only for a positive, finite limit; it is rendered from
		// HTML.
		if (maxCount > 0 && maxCount != Integer.MAX_VALUE) {
			String format = getText(R.string.puzzle_chosen_max_tips)
					.toString();
			String html = String.format(format, count, maxCount);
			maxTipsView.setText(Html.fromHtml(html));
		}

		// This only hides the no-picture layout; it is shown again by message 1504 when the last
		// picture is removed.
		if (count != 0) {
			noPicLayout.setVisibility(View.GONE);
		}
		// The button state follows the adapter's count, not the count argument.
		if (selectedAdapter.getCount() == 0) {
			previewButton.setEnabled(false);
		} else {
			previewButton.setEnabled(true);
		}
	}

	@SuppressWarnings("unchecked")
	private void scanImages() {
		HashMap<String, PicFolderInfo> folderMap = new HashMap<String, PicFolderInfo>();
		ArrayList<PicFolderInfo> mileroFolders = new ArrayList<PicFolderInfo>();
		ArrayList<PicFolderInfo> originalFolders=new ArrayList<PicFolderInfo>();

		folders.clear();

		PicFolderInfo folderInfo;
		String imagePath;
		String bucketId;
		String bucketTitle;
		ContentResolver cr = getContentResolver();
		Cursor cursor=null;
		
		try
		{
			cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME },
					mimeWhere, null, null);
			
			// The cursor is read from last row to first. The first row met for a bucket supplies
			// its logo path, and later rows only raise the count.
			if (cursor != null && cursor.moveToLast())
			{		
				int pathColumnIndex = cursor.getColumnIndex(Media.DATA);
		    	int bucketIdColumnIndex = cursor.getColumnIndex(Media.BUCKET_ID);
		    	int bucketColumnIndex = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
		    	
				do {
					imagePath = cursor.getString(pathColumnIndex);
					bucketId = cursor.getString(bucketIdColumnIndex);
					
					if (folderMap.containsKey(bucketId))
					{
						folderInfo = folderMap.get(bucketId);
						folderInfo.setPicCount(folderInfo.getPicCount() + 1);
					}
					else
					{
						bucketTitle = cursor.getString(bucketColumnIndex);					
						
						// A row with no title or path is skipped before its bucket is recorded, so
						// a later row of the same bucket can still create it.
						if(bucketTitle == null || imagePath == null){
							continue;
						}
						
						folderInfo = new PicFolderInfo();
						folderInfo.setPicCount(1);
						folderInfo.setBucketId(bucketId);
						folderInfo.setLogoSourcePath(imagePath);
						folderInfo.setFolderName(bucketTitle);

						folderMap.put(bucketId, folderInfo);
						
						// Buckets whose title is in AppConfig.appNames go to a separate list that
						// is cleared after sorting, so they are not shown; the "Original" bucket
						// is left out as well. Both names are covered by the folders built from
						// MediaCache below.
						if (AppConfig.appNames.contains(bucketTitle)) {
							mileroFolders.add(folderInfo);
						} else {
                            if (!"Original".equals(bucketTitle)) {
                                folders.add(folderInfo);
                            }
						}
						
					}
				} while (cursor.moveToPrevious());				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			folderMap.clear();
			closeCursor(cursor);
		}
		
		// Sorts by folder name, ignoring case; see PicFolderInfo.compareFolder.
		Collections.sort(folders);
		
		mileroFolders.clear();
        originalFolders.clear();
		cameraPaths.clear();
        originalPaths.clear();
	
		List<GifContent> data =MediaCache.getInstance().getCacheList();
		if(data!=null&&data.size()>0){
			folderInfo=new PicFolderInfo();		
			for(GifContent mc:data){
				String path =mc.getPath();
				if (path != null && !"".equals(path)) {
					try {
						// The text after the last dot is the extension, and mp4 and 3gp are
						// excluded. A path with no dot gives lastIndexOf -1, so the whole path is
						// compared.
						String ext = path.substring(path.lastIndexOf(".") + 1);
						if (!"mp4".equals(ext) && !"3gp".equals(ext)) {
							cameraPaths.add(mc.getPath());
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (cameraPaths != null && cameraPaths.size() > 0) {
				// Built without a bucket id; loadFolder recognises it by this name and fills it
				// from cameraPaths.
				folderInfo.setFolderName((String) AppConfig.appNames.get(1));
				folderInfo.setLogoSourcePath(cameraPaths.get(0));
				folderInfo.setPicCount(cameraPaths.size());
				
				mileroFolders.add(folderInfo);

				String dirPath = Environment.getExternalStorageDirectory()
						.getPath() + File.separator;						
				
				File folder = null;

				folder = new File(dirPath
						+ AppConfig.appNames.get(1));

				File[] albums = null;

				if (folder != null && folder.exists()) {
					albums = folder.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith("jpg")
									|| filename.endsWith("png")
									|| filename.endsWith("bmp");
						}
					});
				}

				if (albums != null && albums.length>0) {
				}
			}
		}
		
		// The Original folder takes its logo from the first listed file and its count from the
		// list size.
		data =MediaCache.getInstance().listOriginalFiles();
		if(data!=null&&data.size()>0){
			folderInfo =new PicFolderInfo();			
			folderInfo.setFolderName("Original");
			folderInfo.setLogoSourcePath(data.get(0).getPath());
			folderInfo.setPicCount(data.size());
			originalFolders.add(folderInfo);
			for(GifContent mc:data){
				originalPaths.add(mc.getPath());
			}
		}		
		
		// Appended after the sort, so these folders always come last: the cache folder first, then
		// Original.
		folders.addAll(mileroFolders);
        folders.addAll(originalFolders);
		mileroFolders.clear();		
	}

	/**
	 * Opens the folder named by the "image_folder" extra, or the preferred folder when there is no
	 * extra, then refreshes the grid and scrolls the strip to its last picture.
	 */
	private void selectFolderFromIntent() {
		String img_folder = getIntent().getStringExtra("image_folder");
		int i = 0;

		for (; i < folders.size(); i++) {
			PicFolderInfo folder = folders.get(i);

			if (img_folder != null) {
				if (folder.folderName.equals(img_folder)) {
					break;
				}
			} else {
				// Without an image_folder extra, the folder named MileRo is preferred.
				if (folder.folderName.equals("MileRo")) {
					break;
				}
			}
		}

		// fall back to the first folder when none matched
		if (i >= folders.size()) {
			i = 0;
		}

		currentFolderIndex = i;
		loadFolder(currentFolderIndex);
		handler.sendEmptyMessage(1502);

		if (selectedAdapter.getCount() > 1) {
			selectedGallery.setSelection(selectedAdapter.getCount() - 1);
		}
	}

	/**
	 * Files that BitmapUtils cannot decode are ignored. Otherwise the path is appended, the strip
	 * scrolls to it, and message 1505 animates it 10 ms later.
	 */
	private void addSelectedImage(String filePath) {
		if (BitmapUtils.isDecodable(filePath)) {
			selectedAdapter.addPath(filePath);
			selectedGallery.setSelection(selectedAdapter.getCount() - 1);
			handler.sendEmptyMessageDelayed(1505, 10L);
			// Set after the message is sent; the message is handled later on this same thread, so
			// by then it reads 1 and animates the last position.
			selectedAdapter.pendingInserts = 1;
			updateTitleTips(selectedAdapter.getCount());
		}
	}

	/**
	 * Shows the grid and fills currentPaths for the folder at index; an index past the end only
	 * switches the views.
	 */
	private void loadFolder(int index) {
		Cursor cursor=null;
		
	    folderList.setVisibility(View.GONE);
		thumbGrid.setVisibility(View.VISIBLE);
		if(index<folders.size()){
			PicFolderInfo folder =folders.get(index);
			String bucketId = folder.getBucketId();
			titleView.setText(folder.getFolderName());
			
			List<String> paths = new ArrayList<String>();
			
			// Media-store folders are queried by bucket id; the cache-built folders have none and
			// are matched by name.
			if (bucketId != null)
			{
				ContentResolver cr = getContentResolver();

				try{
					// mimeWhere is wrapped in parentheses because it joins values with OR;
					// unwrapped, the AND on the bucket would bind to the first value only.
					cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
							new String[] { Media.DATA }, Media.BUCKET_ID
									+ "=? AND (" + mimeWhere + ")", 
									new String[] { String.valueOf(bucketId) }, null);
					// Read last to first, the same order scanImages uses for its logo rows.
					if (cursor.moveToLast()) {
						int pathColumnIndex = cursor
								.getColumnIndex(Media.DATA);
						
						do {
							paths.add(cursor.getString(pathColumnIndex));
						} while (cursor.moveToPrevious());
					}
				}
                catch(Exception e){
                	e.printStackTrace();
                }finally{
                	closeCursor(cursor);
                }

					
			}else if(AppConfig.appNames.get(1).equals(folder.getFolderName())){
				paths.addAll(cameraPaths);
            } else if ("Original".equals(folder.getFolderName())) {
                paths.addAll(originalPaths);
            }
			
			currentPaths.clear();
			currentPaths.addAll(paths);
			
			// Moves the first selected path, in selection order, that belongs to this folder to
			// the top of the grid; only one path is moved because of the break.
			for(int i=0;i<selectedAdapter.getCount();i++){
				if(currentPaths.contains(selectedAdapter.getItem(i))){
					currentPaths.remove(selectedAdapter.getItem(i));
					currentPaths.add(0, (String)selectedAdapter.getItem(i));
					break;
				}
			}
			paths.clear();
			// The count shown in the folder list follows what was actually loaded.
			folder.setPicCount(currentPaths.size());
			// Folder taps detach the adapter first, so it is attached again here.
			if(thumbGrid.getAdapter()==null){
				thumbGrid.setAdapter(pathAdapter);
			}
			if (!handler.hasMessages(1507))
			{
				handler.sendEmptyMessage(1507);
			}
			// Aligns the gallery 100 ms later, after the grid has been made visible.
			handler.sendEmptyMessageDelayed(1506,100);
		}
	}
	
	/**
	 * Joins "column='value'" terms with OR; for example mime_type with {image/jpeg, image/png}
	 * gives "mime_type='image/jpeg' OR mime_type='image/png'". A null argument or an empty array
	 * yields "1=1", which matches all rows.
	 */
	private String buildWhereClause(String column,String[] values){
		String clause = "1=1";
		if(column==null||values==null){
			return clause;
		}
		StringBuilder sb = new StringBuilder();
		boolean begin=true;
		for(String value:values){
			if(!begin){
				sb.append(" OR ");
			}
			sb.append(column).append("=");
			sb.append("'").append(value).append("'");
			begin = false;
		}
		if(sb.length()>0){
			clause = sb.toString();
		}
		return clause;
	}
	/**
	 * Close errors are swallowed, so callers in finally blocks cannot throw from here.
	 */
	private void closeCursor(Cursor cursor){
		if(cursor!=null && !cursor.isClosed()){
			try{
				cursor.close();
			}catch(Exception e){				
			}
		}
	}
	/**
	 * Queues folder logos in [startIndex, endIndex) that are not cached. An empty list reports
	 * last visible position -1, so the caller passes 0, which becomes the first 20 rows.
	 */
	private void preloadFolderThumbs(int startIndex, int endIndex) {
		if (endIndex == 0) {
			endIndex = 20;
		}

		List<String> jobList = new ArrayList<String>(endIndex - startIndex);
		int i = startIndex;

		for (; i < endIndex && i < folders.size(); i++) {
			PicFolderInfo folder = folders.get(i);
			String path = folder.getLogoSourcePath();

			if (bitmapCache != null && path != null) {
				SoftReference<Bitmap> refObject = (SoftReference<Bitmap>) bitmapCache.get(path);		

				if (refObject == null || refObject.get() == null) {
					jobList.add(path);
				}
			}
		}

		// Earlier pending tasks are moved to the idle pool first, so only the range now on screen
		// is loaded.
		if (!jobList.isEmpty()) {
			bitmapLoader.recycleTasks();
			bitmapLoader.enqueue(jobList, 1501);
		}
	}

	/**
	 * Same as preloadFolderThumbs for grid paths; finished loads post 1502 to refresh the grid.
	 */
	private void preloadGridThumbs(int startIndex, int endIndex) {
		if (endIndex == 0) {
			endIndex = 20;
		}

		List<String> jobList = new ArrayList<String>(endIndex - startIndex);
		int i = startIndex;
		int max = Math.min(endIndex, currentPaths.size());

		for (; i < max && i < currentPaths.size(); i++) {
			String path = currentPaths.get(i);
			SoftReference<Bitmap> refObject = null;
			if (bitmapCache != null && path != null) {
				refObject = (SoftReference<Bitmap>) bitmapCache.get(path);
			}
			if(refObject == null|| refObject.get() == null){
				jobList.add(path);
				
			}
		}
		if (!jobList.isEmpty()) {
			bitmapLoader.recycleTasks();
			bitmapLoader.enqueue(jobList, 1502);
		}
	}

	/**
	 * Recycles every bitmap still held by the cache, then empties it; any view still showing one
	 * of them must have been cleared first, as onPause does.
	 */
	private void recycleBitmapCache(){
		if (bitmapCache != null) {
			Iterator iter = bitmapCache.keySet().iterator();
			while (iter.hasNext()) {
				String path = (String) iter.next();
				SoftReference<Bitmap> reference = (SoftReference<Bitmap>) bitmapCache.get(path);
				if (reference != null) {
					Bitmap bmp = reference.get();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			}
			bitmapCache.clear();
		}
	}
	/**
	 * Grid adapter over currentPaths. It never decodes: a missing thumbnail shows defaultBitmap
	 * until the loader's 1502 refresh.
	 */
	private class PathAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (currentPaths != null ? currentPaths.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			String path = null;

			if (currentPaths != null) {
				path = currentPaths.get(position);
			}

			return path;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = null;

				if (convertView != null) {
					imageView = (ImageView) convertView;
				} else {
					imageView = new ImageView(LoadPictureActivity.this);
				}

				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setAdjustViewBounds(true);

				String path = null;
				SoftReference<Bitmap> refObject = null;

				path = currentPaths.get(position);

				if (bitmapCache != null && path != null) {
					refObject = (SoftReference<Bitmap>) bitmapCache
							.get(path);
				}

				if (refObject != null && refObject.get() != null) {
					imageView.setImageBitmap(refObject.get());
				} else {
					imageView.setImageBitmap(defaultBitmap);
				}

				LayoutParams params = imageView.getLayoutParams();

				// Every cell is forced to columnWidth by cellHeight, whether or not the view is
				// recycled.
				if (params != null) {
					params.width = columnWidth;
					params.height = cellHeight;
					imageView.setLayoutParams(params);
				} else {
					imageView.setLayoutParams(new GridView.LayoutParams(
							columnWidth, cellHeight));
				}

				return imageView;

		}

	}



	/**
	 * Folder list adapter showing each folder's name, count and logo, taken from the cache or
	 * defaultBitmap.
	 */
	private class FolderAdapter extends BaseAdapter {
		public FolderAdapter() {
		}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder = null;

			if (convertView == null) {
				holder = new FolderViewHolder();
				convertView = inflater.inflate(R.layout.item_folder_select, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
				holder.countView = (TextView) convertView.findViewById(R.id.textview_num);
				holder.logoView = (ImageView) convertView.findViewById(R.id.view_logo);
				convertView.setTag(holder);
				
				ViewGroup.LayoutParams lp= holder.logoView.getLayoutParams();
				int iniWidth = lp.width;
				int iniHeight = lp.height;
				// The logo is three quarters of a grid cell, but never smaller than the layout's
				// own size. For example, a 356 px cell gives 267; a layout width of 300 keeps 300.
				lp.width = (int)(columnWidth*0.75);
				lp.height = (int)(cellHeight*0.75);
				
				lp.width = lp.width>=iniWidth?lp.width:iniWidth;
				lp.height = lp.height>=iniHeight?lp.height:iniHeight;
				
				holder.logoView.setLayoutParams(lp);				
				
			} else {
				holder = (FolderViewHolder) convertView.getTag();
			}

			if (position < folders.size()) {
				PicFolderInfo folder = folders.get(position);

				String name = folder.getFolderName();
				holder.nameView.setText(name);
				holder.countView.setText("(" + folder.getPicCount() + ")");
				String path = folder.getLogoSourcePath();
				SoftReference<Bitmap> refObject = null;
				
				if (bitmapCache != null && path != null) {
					refObject = (SoftReference<Bitmap>) bitmapCache.get(path);
				}

				if (refObject != null && refObject.get() != null) {
					holder.logoView.setImageBitmap(refObject.get());
				} else {
					holder.logoView.setImageBitmap(defaultBitmap);
				}
			}

			return convertView;
		}

		public final class FolderViewHolder {
			TextView nameView;
			TextView countView;
			ImageView logoView;
		}
	}

	/**
	 * Strip adapter over the selected paths; it also handles the delete buttons in its rows.
	 */
	private class SelectedPicAdapter extends BaseAdapter implements OnClickListener {
		private ArrayList<String> selectedPaths;
		/**
		 * Number of newest pictures still to animate; handleMessage 1505 counts it down to 0.
		 */
		private int pendingInserts;

		public SelectedPicAdapter() {
			selectedPaths = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return selectedPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_picture_select,
						null);
				holder.thumbView = (ImageView) convertView
						.findViewById(R.id.view_thumb);
				holder.deleteButton = convertView
						.findViewById(R.id.button_delete);
				holder.deleteButton.setOnClickListener(this);						
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position < selectedPaths.size()) {
				// Decodes on the UI thread when the thumbnail is not cached, so a selected picture
				// always shows without waiting for the loader.
				Bitmap bitmap = loadThumbnail(selectedPaths.get(position));				
				holder.thumbView.setImageBitmap(bitmap);
				holder.thumbView.setTag(Integer.valueOf(position));				

				// The position tag tells onClick which path to remove.
				holder.deleteButton.setTag(Integer.valueOf(position));

				LayoutParams params = holder.thumbView.getLayoutParams();

				if (params != null) {
					params.width = columnWidth;
					params.height = cellHeight;
					holder.thumbView.setLayoutParams(params);
				} else {
					holder.thumbView.setLayoutParams(new Gallery.LayoutParams(
							columnWidth, cellHeight));
				}
				
				params=holder.deleteButton.getLayoutParams();
				params.width = columnWidth/2;
				params.height = cellHeight/2;
				holder.deleteButton.setLayoutParams(params);	
				
				// The row's id is its position, so the delete handler can find the row with
				// findViewById(pos).
				convertView.setId(position);
			}
			return convertView;
		}

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.button_delete: {
				// pos is checked against the current count because positions shift after each
				// removal until the strip is redrawn.
				int pos = ((Integer) view.getTag()).intValue();

				if (pos < selectedAdapter.getCount()) {					
					View deleteView = selectedGallery.findViewById(pos);
					AnimationHelper.startDeleteAnimation(LoadPictureActivity.this, deleteView);
					selectedPaths.remove(pos);
					// The adapter is only notified by message 1504, 200 ms later, so the removed
					// row stays on screen meanwhile.
					handler.sendEmptyMessageDelayed(1504, 200L);
					updateTitleTips(selectedAdapter.getCount());
				}
				break;
			}

			default: {
				break;
			}
			}
		}

		public void addPath(String path) {
			selectedPaths.add(path);
			notifyDataSetChanged();
		}
		
		public boolean containsPath(String path)
		{
			return path == null ? false : selectedPaths.contains(path);
		}

		public void clearPaths() {
			if (selectedPaths != null) {
				selectedPaths.clear();
				selectedPaths = null;
			}
		}

		/**
		 * Removes every selected path whose file no longer exists; removeAll drops duplicate
		 * entries of such a path too.
		 */
		public void removeUnreadable() {
			List<String> deletedPath= new ArrayList<String>();
			for(int i=0;i<selectedPaths.size();i++){
				if(!FileUtils.fileExists(selectedPaths.get(i))){
					deletedPath.add(selectedPaths.get(i));
				}
			}
			if(deletedPath!=null&&deletedPath.size()!=0){
				selectedPaths.removeAll(deletedPath);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the cached thumbnail or decodes and caches a new one; the result is null when
		 * decoding fails.
		 */
		private Bitmap loadThumbnail(String path) {
			SoftReference<Bitmap> refObject = null;

			if (bitmapCache != null && path != null) {
				refObject = (SoftReference<Bitmap>) bitmapCache.get(path);
			}

			if (refObject == null || refObject.get() == null) {
				Bitmap bitmap = null;
				bitmap = BitmapUtils.decodeThumbnail(path, thumbWidth,
						thumbHeight);
				refObject = new SoftReference<Bitmap>(bitmap);

				if (bitmapCache != null) {	
					bitmapCache.put(path, refObject);
				}
			}

			return refObject.get();
		}

		public final class ViewHolder {
			ImageView thumbView;
			View deleteButton;			
		}
	}	

	/**
	 * Handles taps on both the folder list and the grid, told apart by parent.
	 */
	private class ItemClickListener implements OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View convertView,
				int position, long id) {
			SoftReference<Bitmap> refObject = null;

			if (parent == folderList) {
				currentFolderIndex = position;
				thumbGrid.setAdapter(null);
				loadFolder(currentFolderIndex);
			} else if (parent == thumbGrid) {
				String path = (String) pathAdapter.getItem(position);
				
				BitmapUtils.Size2 size = null;
				size = BitmapUtils.getImageSize(path);
						
				// A null size means the image could not be read, and only a toast is shown.
				if(size == null){
					showToast(R.string.gallery_no_files);
				}else{				
					if(bitmapCache!=null&&path!=null){
						refObject = (SoftReference<Bitmap>) bitmapCache.get(path);				
					}					
					// images above about 5M pixels are accepted only when their thumbnail is already cached
					if ((refObject != null && refObject.get() != null && !refObject.get().isRecycled()) ||
							(size != null && (size.width * size.height) <= ((5 * 1024 * 1024)))) 
					{
						if (selectOne) {
							if(size!=null){
								Intent intent = new Intent(LoadPictureActivity.this,gotoEdit?EditActivity.class:PuzzleActivity.class);
								intent.putExtra("newImage", path);
								intent.putExtra("from_home", true);
								intent.putExtra("image_folder", folders.get(currentFolderIndex).getFolderName());
								// The result is RESULT_FIRST_USER with the path and folder. With
								// gotoEdit the same intent also starts EditActivity and this
								// screen stays open; otherwise it finishes.
								setResult(Activity.RESULT_FIRST_USER, intent);
								if (gotoEdit) {
									startActivity(intent);
								} else {
									finish();
								}
							}							
						} else {
							// Taps at the limit are ignored, and when duplicates are not allowed a
							// path already in the strip is ignored too.
							if (selectedAdapter.getCount() < maxCount) {
								if (!allowDuplicate && selectedAdapter.containsPath(path))
								{
									return;
								}
								addSelectedImage(path);
							}
							if (selectedAdapter.getCount() == 0) {
		                        previewButton.setEnabled(false);
		                    } else {
		                        previewButton.setEnabled(true);
		                    }
						}
					}					
				}
			}
		}
	}


	/**
	 * Queues a preload when scrolling stops, and during a fling only at the top or bottom edge.
	 */
	private class FolderScrollListener implements OnScrollListener {
		int firstVisible;
		int visibleCount;
		int totalCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (!handler.hasMessages(1507)) {
					handler.sendEmptyMessage(1507);
				}

				break;

			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;

			case OnScrollListener.SCROLL_STATE_FLING:
				if (firstVisible == 0
						|| (firstVisible + visibleCount) == totalCount) {
					if (!handler.hasMessages(1507)) {
						handler.sendEmptyMessage(1507);
					}
				}

				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstVisible = firstVisibleItem;
			visibleCount = visibleItemCount;
			totalCount = totalItemCount;
		}
	}

	/**
	 * Same rule as FolderScrollListener, applied to the grid.
	 */
	private class GridScrollListener implements OnScrollListener {
		int firstVisible;
		int visibleCount;
		int totalCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (!handler.hasMessages(1507)) {
					handler.sendEmptyMessage(1507);
				}
				break;

			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;

			case OnScrollListener.SCROLL_STATE_FLING:
				if (firstVisible == 0
						|| (firstVisible + visibleCount) == totalCount) {
					if (!handler.hasMessages(1507)) {
						handler.sendEmptyMessage(1507);
					}
				}

				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstVisible = firstVisibleItem;
			visibleCount = visibleItemCount;
			totalCount = totalItemCount;
		}
	}

	/**
	 * Runs on the main thread and always reports the message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1501: { // refresh the folder list
			if (folderAdapter != null && folderList != null
					&& folderList.getVisibility() == View.VISIBLE) {
				folderAdapter.notifyDataSetChanged();
			}
			break;
		}

		case 1502: { // refresh the thumbnail grid
			if (pathAdapter != null && thumbGrid != null
					&& thumbGrid.getVisibility() == View.VISIBLE) {
				pathAdapter.notifyDataSetChanged();
			}
			break;
		}

		case 1503: { // refresh the selected pictures
			if (selectedGallery.getVisibility() == View.VISIBLE) {
				selectedAdapter.notifyDataSetChanged();
			}
			break;
		}

		case 1504: { // a selected picture was removed
			selectedAdapter.notifyDataSetChanged();
			if (selectedAdapter.getCount() == 0) {
				noPicLayout.setVisibility(View.VISIBLE);
			} else {
				selectedGallery.setSelection(selectedAdapter.getCount() - 1);
			}
			break;
		}

		case 1505: { // animate newly added pictures
			while (selectedAdapter.pendingInserts > 0) {
				// For example, with 4 pictures and 1 pending, the row tagged 3 is animated.
				int position = selectedAdapter.getCount() - selectedAdapter.pendingInserts;
				View insertView = selectedGallery.findViewWithTag(Integer
						.valueOf(position));
				AnimationHelper.startZoomOut(LoadPictureActivity.this, insertView, false);
				selectedAdapter.pendingInserts--;
			}
			break;
		}

		case 1506: { // align the gallery with the grid
			adjustGalleryMargin(thumbGrid, selectedGallery);
			break;
		}

		case 1507: { // load thumbnails of the visible items
			if (thumbGrid.getVisibility() == View.VISIBLE) {
				preloadGridThumbs(thumbGrid.getFirstVisiblePosition(), thumbGrid.getLastVisiblePosition() + 1);
			} else if (folderList.getVisibility() == View.VISIBLE) {
				preloadFolderThumbs(folderList.getFirstVisiblePosition(), folderList.getLastVisiblePosition() + 1);
			}
			break;
		}
		
		case 1508:{ // open the folder named in the intent
			selectFolderFromIntent();
			break;
		}

		case 1509:{ // media database update finished
			progressBar.setVisibility(View.GONE);
			refreshData();
			break;
		}
		
		default: {
			break;
		}
		}

		return true;
	}

	/**
	 * One folder row. Sorting compares names case-insensitively, and a null name compares equal to
	 * any other.
	 */
	class PicFolderInfo implements Comparable<Object>{
		private String logoSourcePath;
		private String folderName;
		private int picCount;
		private String bucketId;


		public String getFolderName() {
			return folderName;
		}

		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		public int getPicCount() {
			return picCount;
		}

		public void setPicCount(int picCount) {
			this.picCount = picCount;
		}

		public String getBucketId() {
			return bucketId;
		}

		public void setBucketId(String bucketId) {
			this.bucketId = bucketId;
		}

		public String getLogoSourcePath() {
			return logoSourcePath;
		}

		/**
		 * An undecodable path is ignored, leaving the logo null so the row shows defaultBitmap.
		 */
		public void setLogoSourcePath(String logoSourcePath) {
			if(BitmapUtils.isDecodable(logoSourcePath)){
				this.logoSourcePath = logoSourcePath;
			}
		}
		
		@Override
		public String toString() {
			return "PicFolderInfo [logoSourcePath=" + logoSourcePath
					+ ", folderName=" + folderName + ", picCount=" + picCount
					+ ", bucket_id=" + bucketId + "]";
		}
		
		public int compareFolder(PicFolderInfo other){
			if(folderName!=null&&other.folderName!=null){
				return folderName.compareToIgnoreCase(other.folderName);
			}else{
				return 0;
			}
		}		

		@Override
		public int compareTo(Object another) {
			return compareFolder((PicFolderInfo)another);
		}
	}
	
	
	/**
	 * Single worker that decodes queued paths into bitmapCache and posts a refresh message after
	 * each new decode. LoadTask objects are reused through idleTasks.
	 */
	private class BitmapLoader implements Runnable {
		class LoadTask {
			String path;
			int msgWhat;
		}

		/**
		 * pendingTasks holds work in order; idleTasks is a pool of finished tasks that enqueue
		 * reuses.
		 */
		ConcurrentLinkedQueue pendingTasks;
		ConcurrentLinkedQueue idleTasks;
		AtomicBoolean running;
		AtomicBoolean paused;
		/**
		 * True while the loop is blocked or about to block; enqueue, stop and resume only notify
		 * when it is set.
		 */
		AtomicBoolean waiting;
		AtomicLong loadingSize;

		protected BitmapLoader() {
			pendingTasks = new ConcurrentLinkedQueue();
			idleTasks = new ConcurrentLinkedQueue();
			running = new AtomicBoolean(true);
			paused = new AtomicBoolean(false);
			waiting = new AtomicBoolean(false);
			loadingSize = new AtomicLong(0);
		}

		/**
		 * Consumes the given list, leaving it empty. Each task carries the message code to post
		 * once its bitmap is ready.
		 */
		protected void enqueue(List<String> paths, int msgWhat) {
			while (!paths.isEmpty()) {
				LoadTask loadTask = null;

				if (!idleTasks.isEmpty()) {
					loadTask = (LoadTask) idleTasks.remove();
				}

				if (loadTask == null) {
					loadTask = new LoadTask();
				}

				loadTask.path = paths.remove(0);
				loadTask.msgWhat = msgWhat;				
				
				pendingTasks.add(loadTask);
			}

			// waiting is set under the lock before the loop's re-check. A producer that sees it
			// set can therefore only notify once the loop is inside wait(); a producer that sees
			// it clear added work the re-check will find.
			if (waiting.get()) {
				synchronized (this) {
					this.notify();		
				}
			}
		}

		/**
		 * Returns the tasks not yet started to the pool, so a new batch replaces them.
		 */
		protected void recycleTasks() {
			idleTasks.addAll(pendingTasks);
			pendingTasks.clear();
		}

		/**
		 * Clearing both queues and clearing running makes the loop exit on its next check instead
		 * of finishing queued work.
		 */
		protected void stop() {
			idleTasks.clear();
			pendingTasks.clear();
			running.set(false);

			if (waiting.get()) {
				synchronized (this) {
					this.notify();
				}
			}
		}

		/**
		 * A task already taken from the queue is skipped while paused rather than decoded.
		 */
		protected void pause() {	
			pendingTasks.clear();
			paused.set(true);
		}

		protected void resume() {	
			paused.set(false);
			if (waiting.get()) {
				synchronized (this) {
					this.notify();
				}			
			}
		}

		/**
		 * Skips paths that are already cached. Otherwise it decodes at the thumbnail size, caches
		 * the result, and posts msgWhat after 100 ms unless that code is already queued, so a
		 * burst of loads causes one refresh.
		 */
		private void loadBitmap(LoadTask loadTask) {
			if (loadTask != null) {
				SoftReference refObject = null;
				ConcurrentHashMap cache = bitmapCache;
				if(cache!=null&&loadTask.path!=null){
					refObject = (SoftReference<Bitmap>)cache.get(loadTask.path);
				}
				if (refObject == null || refObject.get() == null) {
					loadingSize.set(BitmapUtils.getPixelCount(loadTask.path));
					Bitmap bitmap = BitmapUtils.decodeThumbnail(loadTask.path, thumbWidth, thumbHeight);					
					loadingSize.set(0);
					refObject = new SoftReference<Bitmap>(bitmap);
					if(cache!=null&&loadTask!=null){
						cache.put(loadTask.path, refObject);
					}
					BitmapCache recycler = bitmapRecycler;
					if(recycler!=null){
						recycler.add(bitmap);
					}
					// The activity fields are read into locals first, because onDestroy may null
					// them while this thread is running.
					if (loadTask != null && loadTask.msgWhat != 0) {
						Handler h = handler;
						if (h != null) {
							if (!h.hasMessages(loadTask.msgWhat)) {
								h.sendEmptyMessageDelayed(loadTask.msgWhat, 100);
							}
						}
					}
				}
			}
		}

		@Override
		public void run() {
			LoadTask loadTask = null;

			while (running.get()) {
				if (pendingTasks.isEmpty() || paused.get()) {
					try {
						synchronized (this) {
							waiting.set(true);
							// The condition is checked again inside the lock, so work added after
							// the outer check is not slept through.
							if (running.get() && (pendingTasks.isEmpty() || paused.get())) {
								this.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					waiting.set(false);
				} else {
					try {
						loadTask = (LoadTask) pendingTasks.remove();
					} catch (NoSuchElementException e) {
					}
				}

				// Runs only when a task was actually taken; a task that is not loaded because of a
				// pause stays in the local variable and is loaded after resume.
				if (loadTask != null && !paused.get()) {
					loadBitmap(loadTask);
					idleTasks.add(loadTask);
					loadTask = null;
				}
			}

			idleTasks.clear();
			// The cache is cleared here only while the handler is still set.
			boolean isRecycled = handler == null ? true : false;
			
			if (bitmapCache != null && !isRecycled) {
				bitmapCache.clear();
			}
		}
	}
	
	/**
	 * Runs the media import off the main thread and then reports through message 1509.
	 */
	class DbVersionThread extends Thread
	{
		private int version;
		public DbVersionThread(int ver)
		{
			version = ver;
		}
		
		@Override
		public void run()
		{
			MediaCache.getInstance().importMediaFiles(LoadPictureActivity.this, version);
			
			// The handler is null once onDestroy has run, so a screen that has already closed gets
			// no message.
			if (handler != null)
			{
				handler.sendEmptyMessage(1509);
			}
		}
	}
}
