/*
 * Full-screen viewer that pages through photos and videos, with a toolbar for capture, edit,
 * collage, share and delete, and a scrollable panel that shows file details. onResume either
 * imports media into MediaCache on LoadVersionThread, when the stored load version differs from
 * the app version, or calls updateContent directly; when the thread finishes, its message reaches
 * handleMessage, which then calls updateContent. updateContent feeds paths to PhotoPagerAdapter
 * and jumps once to imagePosition, which onCreate, onNewIntent and onActivityResult set and
 * updateContent resets to -1. The pager height depends on statusBarHeight, measured by a
 * self-repeating handler message, and on whether the title and tool bars are visible, which
 * toggleToolbar and onViewTap flip.
 */
package milero.gallery;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.AnalyticsConstant;
import com.analytics.AnalyticsUtil;
import com.alletro.ImageManager;
import com.database.GifContent;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.exif.ExifWrapper;
import com.exif.parser.ExifParser;
import com.exif.parser.ExifUserCommentAccessor;
import com.camera.util.WeakCallbackHandler;
import com.ui.MyScrollView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import milero.activity.ActivityStack;
import milero.activity.AlbumActivity;
import milero.activity.CaptureActivity;
import milero.activity.EditActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.PuzzleActivity;
import milero.activity.R;
import milero.activity.WSApplication;
import milero.popup.DeletePopup;
import milero.popup.SharePopup;
import review.AdManager;

public class NewGalleryActivity extends BaseFragmentActivity implements Handler.Callback,View.OnClickListener, View.OnTouchListener,AnalyticsConstant,uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {

    private WsViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * True while the toolbars are hidden through toolggleToolbar for the info panel; back-key and
     * back-button handling check it so back first restores the toolbars instead of leaving.
     */
    private boolean isInfoShown = false;
    private RelativeLayout rootLayout;
    private LinearLayout toolLayout;
    private View titleLayout;
    private View infoButton;
    private TextView imageCountText;
    private ImageView touchEffectView;
    /**
     * Decoded in updateContent and recycled in onPause, so it exists only between resume and
     * pause.
     */
    private Bitmap lightBitmap;
    /**
     * Page to jump to on the next updateContent; -1 means no pending jump, and updateContent sets
     * -1 once the jump is made.
     */
    private int imagePosition;
    private String imageFolder;
    private Handler handler;
    private DeletePopup deleteDialog;
    private SharePopup shareDialog;
    /**
     * Starts true and is set false once updateContent runs, either directly from onResume or after
     * the import thread reports back; onClick and onTouch branch on it.
     */
    private boolean dataReady = true;
    private View progressBar;
    /**
     * Top of the window's visible frame, filled by the retrying message in handleMessage and
     * subtracted from the screen height whenever the pager is resized.
     */
    private int statusBarHeight;
    /**
     * Worker that runs the media import; its only link back to the activity is the message it
     * sends through handler.
     */
    private Thread loadThread;
    private ImageView closeButton;
    private TextView sizeText;
    private TextView resolutionText;
    private TextView modifyTimeText;
    private TextView durationText;
    private TextView flashText;
    private AdManager reviewHelper;
    private MyScrollView pageScroll;
    private LinearLayout durationLayout;
    private LinearLayout flashLayout;
    private ViewGroup bannerLayout;
    private View bannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(),"create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_gallery);
        // When the ad manager is ready, it may show an auto-review ad for this screen's placement,
        // then builds a banner whose close callback hides it, and adds the banner centred
        // horizontally in bannerLayout.
        reviewHelper = new AdManager(this, new AdManager.AdReadyListener() {
            @Override
            public void onReady() {
                if(reviewHelper.checkAdPlacement("NewGalleryActivity")){
                    reviewHelper.showAd(true,AdManager.AdPlacement.autoReview);
                }
                bannerView=reviewHelper.createBannerView(new AdManager.AdCloseListener() {
                    @Override
                    public void onClose() {

                        if (bannerView!=null){
                            bannerView.setVisibility(View.GONE);
                        }
                    }
                });
                RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (bannerView!=null){
                    bannerLayout.addView(bannerView,layoutParams);
                }

            }
        });
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        toolLayout = (LinearLayout) findViewById(R.id.layout_tool);
        titleLayout = findViewById(R.id.layout_title);
        bannerLayout= (ViewGroup) findViewById(R.id.banner_layout);
        infoButton = findViewById(R.id.button_info);
        touchEffectView = (ImageView) findViewById(R.id.touch_effect);
        imageCountText=(TextView)findViewById(R.id.image_count);
        pageScroll= (MyScrollView) findViewById(R.id.page_scroll);
        pageScroll.setScroll(false);

        AnalyticsUtil.logAnalyticsGroupEvent("CheckAct", null);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_mode).setOnClickListener(this);


        infoButton.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        viewPager = (WsViewPager) findViewById(R.id.viewpager);
        viewPager.setPageMargin(10);
        // The adapter gets the count label and tool layout so it can update them itself as pages
        // change; it is also the page-change listener.
        pagerAdapter = new PhotoPagerAdapter(this, getSupportFragmentManager(),getMainLooper(),imageCountText,toolLayout);
        viewPager.setOnPageChangeListener(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        // At this point no paths are set yet; the real list arrives in updateContent during
        // onResume.
        pagerAdapter.notifyDataSetChanged();

        // Start page from the caller, default 0; applied later by updateContent, not here.
        imagePosition = getIntent().getIntExtra("image_position", 0);
        imageFolder = getIntent().getStringExtra("image_folder");
        // Messages to this handler go to handleMessage below.
        handler = new WeakCallbackHandler(this);
        // 3259: size the view pager once the status bar height is known
        handler.sendEmptyMessage(3259);

        // Labels depend on orientation, so they are set here and again in onConfigurationChanged.
        updateButtonLabels();

        progressBar = findViewById(R.id.gallery_progress_bar);

        initInfoViews();
    }

    private void initInfoViews() {
        sizeText = (TextView) findViewById(R.id.size);
        resolutionText = (TextView) findViewById(R.id.resolution);
        modifyTimeText = (TextView) findViewById(R.id.modify_time);
        durationText = (TextView) findViewById(R.id.duration_time);
        flashText = (TextView) findViewById(R.id.flash);
        durationLayout = (LinearLayout) findViewById(R.id.duration_time_layout);
        flashLayout = (LinearLayout) findViewById(R.id.flash_layout);
    }


    /**
     * Fills the info panel for one file. Videos get duration and resolution from
     * MediaMetadataRetriever, and their filter section is hidden; other files get flash mode from
     * EXIF. For files in the app's photo directory, filter and effect details also come from the
     * EXIF user comment. A null path or missing file leaves the panel as it was.
     */
    public void showFileInfo(String path){
        if (path != null) {
        File file = new File(path);
        if(file !=null && file.exists()){
            modifyTimeText.setText(formatModifiedTime(file));
            // Integer division gives whole kilobytes before conversion to float. For example,
            // 3,500,000 bytes becomes 3417 KB, and 3417 / 1024 = 3.337 shows as "3.34M"; 500,000
            // bytes shows as "488.0KB".
            float size = file.length()/1024;
            if(size <1024){
                sizeText.setText(size+"KB");
            }else{
                DecimalFormat decimalFormat=new DecimalFormat("#.00");
                float size1 = size/1024;
                if(size1 < 1024){
                    sizeText.setText(decimalFormat.format(size1)+"M");
                }else{
                    float size2 = size1/1024;
                    sizeText.setText(decimalFormat.format(size2)+"G");
                }
            }

            // Text after the last dot; a path without a dot yields the whole path, which then
            // falls to the photo branch.
            String imageEx = path.substring(path.lastIndexOf(".")+1);
            if(imageEx.equals("mp4") || imageEx.equals("3gp")){
                durationLayout.setVisibility(View.VISIBLE);
                flashLayout.setVisibility(View.GONE);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try{
                    mmr.setDataSource(path);
                    // A missing duration makes parseLong throw, which is caught below and shows
                    // the zero placeholders.
                    long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    String mWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String mHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String degrees = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                    // Example: 3,725,000 ms is 3725 s, giving hour 1, minute (3725 - 3600) / 60 =
                    // 2 and second 5, shown as "1:02:05"; minute and second are padded to two
                    // digits.
                    int second = (int)(duration/1000);
                    int hour = second/3600;
                    int minute = (second - hour*3600)/60;
                    int secondint = second%60;
                    durationText.setText(hour+":"+(minute>9?minute: ("0"+minute))+":"+(secondint>9?secondint:("0"+secondint)));
                    if(mWidth == null){
                        resolutionText.setText("640 * 480");
                    }else {
                        // Videos recorded rotated by 90 or 270 degrees are shown with width and
                        // height swapped, so a 1920 x 1080 stream with rotation 90 reads "1080 *
                        // 1920".
                        if("90".equals(degrees) || "270".equals(degrees)){
                            resolutionText.setText(mHeight+" * " +mWidth);
                        }else{
                            resolutionText.setText(mWidth+" * " +mHeight);
                        }
                    }
                }catch(Exception e){
                    durationText.setText("0:00:00");
                    resolutionText.setText("0 * 0");
                    e.printStackTrace();
                }finally{
                    try{
                        // Release is in finally so the retriever is freed even when metadata
                        // parsing fails; its own failure is only logged.
                        mmr.release();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                findViewById(R.id.filter_layout).setVisibility(View.GONE);
            }else{
                ExifWrapper exif = ExifWrapper.open(path);
                // Defaults to "-1" when the tag is absent, which the switch below shows as "None".
                String flashs = exif.getAttribute("Flash","-1");
                String value = null;
                try {
                    // The user comment is read only when the file's parent directory, including
                    // the trailing separator, equals the app's photo directory; other files keep
                    // value null and lose the filter section.
                    if(MediaFiles.getPhotoDir().equals(path.subSequence(0,path.lastIndexOf(File.separator)+1))){
                        ExifParser exifParser = ExifParser.open(path);
                        if(exifParser !=null){
                            ExifUserCommentAccessor exifinfo = new ExifUserCommentAccessor(exifParser,this.getApplicationContext());
                            value = exifinfo.getUserComment();
                        }
                    }
                } catch (Exception e) {
                    flashText.setText("None");
                    e.printStackTrace();
                }
                if(value !=null){
                    // comma separated list: even entries hold filter keys, odd entries effect keys
                    String[] values = value.split(",");
                    String filterKey = null;
                    String effectKey = null;
                    // Only the first non-empty key of each parity is kept. For example,
                    // "f1,,f2,e2" gives filterKey "f1" (index 0) and effectKey "e2" (index 3);
                    // "f2" is ignored and the empty index 1 is skipped.
                    for(int i=0;i<values.length;i++){
                        if(i%2 == 0){
                            if(filterKey == null && !"".equals(values[i])){
                                filterKey = values[i];
                            }
                        }else{
                            if(effectKey == null && !"".equals(values[i])){
                                effectKey = values[i];
                            }
                        }
                    }
                    FilterItem filter = EffectManager.findByKey(filterKey);
                    FilterItem effect = SpecialFilters.getFilterByPath(effectKey);
                    // The section is visible if either lookup succeeded; the check after the flash
                    // switch may hide it again.
                    if(filter == null && effect == null){
                        findViewById(R.id.filter_layout).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);
                    }
                    if(filter !=null){
                        // An item with id 0 keeps its name text but hides its thumbnail row.
                        if(filter.getId() == 0){
                            findViewById(R.id.filter_img_layout).setVisibility(View.GONE);
                        }else{
                            findViewById(R.id.filter_img_layout).setVisibility(View.VISIBLE);
                        }
                        ImageView filterImage = (ImageView) findViewById(R.id.filter_img);
                        TextView filterText = (TextView) findViewById(R.id.filter_text);
                        // A thumbnail name containing a path separator is decoded as a file path;
                        // a bare name is loaded from the assets folder "effect".
                        if(filter.getThumbFile().contains(File.separator)){
                            filterImage.setImageBitmap(BitmapFactory.decodeFile(filter.getThumbFile()));
                        }else{
                            filterImage.setImageBitmap(loadAssetBitmap("effect"+File.separator+filter.getThumbFile()));
                        }
                        // Prefers the localized name resource; items without one show their filter
                        // path instead.
                        if(filter.getNameResId() != 0){
                            filterText.setText(getResources().getString(filter.getNameResId()));
                        }else{
                            filterText.setText(filter.getFilterPath());
                        }
                    }else{
                        findViewById(R.id.filter_img_layout).setVisibility(View.GONE);
                    }
                    if(effect !=null){
                        if( effect.getId() == 0){
                            findViewById(R.id.effect_img_layout).setVisibility(View.GONE);
                        }else{
                            findViewById(R.id.effect_img_layout).setVisibility(View.VISIBLE);
                        }
                        ImageView effectImage = (ImageView) findViewById(R.id.effect_img);
                        TextView effectText = (TextView) findViewById(R.id.effect_text);
                        if(effect.getThumbFile().contains(File.separator)){
                            effectImage.setImageBitmap(BitmapFactory.decodeFile(effect.getThumbFile()));
                        }else{
                            effectImage.setImageBitmap(loadAssetBitmap("effect"+File.separator+effect.getThumbFile()));
                        }
                        if(effect.getNameResId() != 0){
                            effectText.setText(getResources().getString(effect.getNameResId()));
                        }else{
                            effectText.setText(effect.getFilterPath());
                        }
                    }else{
                        findViewById(R.id.effect_img_layout).setVisibility(View.GONE);
                    }
                }else{
                    findViewById(R.id.filter_layout).setVisibility(View.GONE);
                }
                try{
                    // Numeric EXIF flash codes 0 to 3 map to fixed labels; any other number shows
                    // "None", and text that is not a number is handled by the catch below.
                    switch (Integer.parseInt(flashs)){
                        case 0:
                            flashText.setText("Off");
                            break;
                        case 1:
                            flashText.setText("On");
                            break;
                        case 2:
                            flashText.setText("Auto");
                            break;
                        case 3:
                            flashText.setText("Torch");
                            break;
                        default:
                            flashText.setText("None");
                            break;
                    }
                    // Hides the whole filter section when both thumbnail rows ended up hidden, for
                    // example when each matched item has id 0.
                    if(findViewById(R.id.filter_img_layout).getVisibility()==View.GONE && findViewById(R.id.effect_img_layout).getVisibility()==View.GONE){
                        findViewById(R.id.filter_layout).setVisibility(View.GONE);
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    flashText.setText("None");
                    findViewById(R.id.filter_layout).setVisibility(View.GONE);
                }
                flashLayout.setVisibility(View.VISIBLE);
                durationLayout.setVisibility(View.GONE);
                // Photo resolution comes from the image header through getResolution rather than
                // from EXIF.
                resolutionText.setText(getResolution(path));
            }

        }
    }
    }


    /**
     * Scrolling to the view's own width and height moves to the far end of the scroll range, where
     * the info panel sits; otherwise it scrolls back to the picture.
     */
    public void syncInfoScroll() {
        if (isInfoShown) {
            pageScroll.smoothScrollTo(pageScroll.getWidth(), pageScroll.getHeight());
        } else {
            pageScroll.smoothScrollTo(0, 0);
        }
    }


    /**
     * Decodes an asset as RGB_565 with purgeable pixels; returns null if opening or decoding
     * throws, so callers may set a null image.
     */
    protected Bitmap loadAssetBitmap(String filename) {
        BitmapFactory.Options opts = null;
        Bitmap bm = null;
        InputStream is = null;
        try {
            opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            is = getAssets().open(filename);
            bm = BitmapUtils.decodeStream(is, opts);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Formats the last-modified time with the platform's locale-dependent Date text; a null file
     * gives null.
     */
    private String formatModifiedTime(File fi) {
        if (fi != null) {
            Calendar ca = Calendar.getInstance();
            ca.setTimeInMillis(fi.lastModified());
            Date da = ca.getTime();
            String date = da.toLocaleString();
            return date;
        }
        return null;
    }
    /**
     * Returns null for a null path and "0 * 0" when the image size cannot be read, for example
     * "4000 * 3000" otherwise.
     */
    private CharSequence getResolution(String path) {
        String resolution = null;
        if (path != null) {
            BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
            if (size != null) {
                resolution = size.width+" * "+size.height;
            }else{
                resolution = "0 * 0";
            }
        }
        return resolution;
    }




    /**
     * Records the new intent so later getIntent calls in getImagePaths and onClick read it; the
     * page jump takes effect in the following onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(getClass().getSimpleName(), "onNewIntent");
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
            imagePosition = intent.getIntExtra("image_position", 0);
        }
    }

    @Override
    protected void onResume() {
        Log.v(getClass().getSimpleName(), "resume");
        if(reviewHelper!=null){
            reviewHelper.resumeBanner();
        }
        // An interval of 0 normally passes and stamps lastClickTime with the resume time, so the
        // 1000 ms and 200 ms click throttles count from here.
        isIntervalElapsed(0);
        int version = ((WSApplication) getApplication()).getVersionCode();
        // A stored load version that differs from the current version code triggers a background
        // import first, with the progress bar shown until handleMessage hides it.
        if (PrefsUtil.getInt("load_version_db", 0) != version) {
            progressBar.setVisibility(View.VISIBLE);
            loadThread = new LoadVersionThread(version);
            loadThread.start();
        } else {
            dataReady = false;
            updateContent();
        }
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Rebuilds the pager only when the path count changed or no list was found, leaves for the
     * album when nothing remains, applies any pending page jump once, restores the touch-effect
     * bitmap freed in onPause, and asks the adapter to reload the current page.
     */
    private void updateContent() {
        List<String> imagePaths = getImagePaths();
        // A list of the same size is treated as unchanged, so one swapped path of equal count is
        // not picked up here.
        if (imagePaths == null || pagerAdapter.getCount() != imagePaths.size()) {
            pagerAdapter.setPaths(imagePaths);
            pagerAdapter.notifyDataSetChanged();
        }
        if (pagerAdapter.getCount() == 0) {
            // With no pages left the viewer finishes in favour of the album; the lines below still
            // run before the activity goes away.
            goToAlbum();
        }
        // Example: returning from the editor with index 4 sets imagePosition to 4; this jumps to
        // page 4 without animation and resets it so later resumes keep the user's page.
        if (imagePosition != -1) {
            viewPager.setCurrentItem(imagePosition, false);
            imagePosition = -1;
        }

        lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.light);
        if (touchEffectView != null) {
            touchEffectView.setImageBitmap(lightBitmap);
        }

        pagerAdapter.reloadCurrent();
    }

    @Override
    public void onPause() {
        Log.v(getClass().getSimpleName(), "pause");
        if(reviewHelper!=null){
            reviewHelper.pauseBanner();
        }
        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        if (touchEffectView != null) {
            touchEffectView.setImageBitmap(null);
        }
        BitmapUtils.recycleBitmap(lightBitmap);
        lightBitmap = null;
        pagerAdapter.clearCurrentBitmap();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters for the pager: listener and adapter are detached before the
        // adapter is released and the field set to null.
        bannerLayout.removeAllViews();
        Log.v(getClass().getSimpleName(), "destroy");

        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
            viewPager = null;
        }

        pagerAdapter.release();
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter = null;

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }

        if (shareDialog != null) {
            shareDialog.hide();
            shareDialog = null;
        }

        super.onDestroy();
        if (reviewHelper != null) {
            reviewHelper.release();
            reviewHelper = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3258: returning from the editor
        if (requestCode == 3258) {
            // Only a successful edit result with a valid index moves the pager; the jump happens
            // in the updateContent that follows on resume.
            if (resultCode == RESULT_OK && data != null) {
                int index = data.getIntExtra("image_position", -1);
                if (index != -1) {
                    imagePosition = index;
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateButtonLabels();
    }

    /**
     * Paths come from the "image_path_list" extra when present; otherwise from MediaCache, keeping
     * only files that exist and dropping duplicates in first-seen order. The cache list is cleared
     * after copying, and null is returned when neither source has a list.
     */
    private List<String> getImagePaths() {
        List<String> list = getIntent().getStringArrayListExtra("image_path_list");
        if (list == null) {
            List<GifContent> cacheList = MediaCache.getInstance().getCacheList();
            if (cacheList != null) {
                list = new ArrayList<String>(cacheList.size());
                for (GifContent content : cacheList) {
                    if (FileUtils.fileExists(content.path) && !list.contains(content.path)) {
                        list.add(content.path);
                    }
                }
                cacheList.clear();
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // While dataReady is still at its initial true, only the back button responds, so no
        // action runs against the empty pager before content loads.
        if (!dataReady) {
            switch (v.getId()) {
                case R.id.button_back:
                    finish();
                    break;

                case R.id.button_camera:
                    if (isIntervalElapsed(1000)) {
                        AnalyticsUtil.logAnalyticsGroupEvent("Check", "capture");
                        logEvent("GalleryCapture",null);
                        // If the screen underneath is the capture screen, finishing returns to it;
                        // otherwise capture is restarted through ActivityStack before this screen
                        // closes.
                        if (ActivityStack.peekPrevious() instanceof CaptureActivity) {
                            finish();
                        } else {
                            ActivityStack.restartActivity(this, CaptureActivity.class);
                            finish();
                        }
                        logSwitchView("CaptureActivity","GalleryActivity");
                    }
                    break;

                case R.id.button_edit:
                    AnalyticsUtil.logAnalyticsGroupEvent("Check", "edit");
                    openEdit();
                    logEvent("GalleryEdit",null);
                    break;

                case R.id.button_delete:
                    AnalyticsUtil.logAnalyticsGroupEvent("Check", "delete");
                    showDeleteDialog();
                    break;

                case R.id.button_mode:
                    // Opened from capture, the mode button goes to the album at the current
                    // position; opened from elsewhere it just closes.
                    if ("Capture".equals(getIntent().getStringExtra("comeMode"))) {
                        AnalyticsUtil.logAnalyticsGroupEvent("Check", "gallery");
                        Intent albumIntent = new Intent(this, AlbumActivity.class);
                        albumIntent.putExtra("image_position", viewPager.getCurrentItem());
                        startActivity(albumIntent);
                        finish();
                    } else {
                        finish();
                    }
                    break;

                case R.id.button_capture:
                    ActivityStack.restartActivity(this, CaptureActivity.class);
                    finish();
                    break;

                case R.id.button_collage:
                    AnalyticsUtil.logAnalyticsGroupEvent("Check", "collage");
                    openCollage();
                    logEvent("GalleryCollage",null);
                    break;

                case R.id.button_share:
                    // Shares throttled to one per 200 ms, using the same lastClickTime as the
                    // capture button.
                    if (isIntervalElapsed(200)) {
                        AnalyticsUtil.logAnalyticsGroupEvent("Check", "share");
                        shareCurrent();
                        logEvent("GalleryShare",null);
                    }
                    break;

                case R.id.button_info:
                    AnalyticsUtil.logAnalyticsGroupEvent("PhotoMessage",null);
                    // Hides the toolbars and sets isInfoShown, then fills the panel for the
                    // current page and scrolls it into view.
                    toggleToolbar();
                    showFileInfo(pagerAdapter.getPath(viewPager.getCurrentItem()));
                    pageScroll.smoothScrollTo(pageScroll.getWidth(), pageScroll.getHeight());
                    break;
                case R.id.close_btn:
                    toggleToolbar();
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.button_back:
                    if (isInfoShown) {
                        toggleToolbar();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the info view by restoring the toolbars and consumes the key; only
        // when it is closed does normal back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isInfoShown) {
                toggleToolbar();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!dataReady) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    break;
            }
        }
        // Always returns false, so touches continue to the view's own handling.
        return false;
    }

    /**
     * A tap on the photo flips the toolbars like toggleToolbar, but hiding them here leaves
     * isInfoShown false, and either way the scroll returns to the picture.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        LinearLayout.LayoutParams params=null;
        if(titleLayout.getVisibility() == View.VISIBLE){
            titleLayout.setVisibility(View.GONE);
            toolLayout.setVisibility(View.GONE);
        params= new LinearLayout.LayoutParams(
                    ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide()-statusBarHeight);
            infoButton.setVisibility(View.GONE);
        }
        else {
            // With toolbars shown the pager loses 100dp plus the status bar; for example, a 1920px
            // long side with 100dp as 300px and a 72px status bar gives 1548px.
            params= new LinearLayout.LayoutParams(
                    ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide()-ApplicationUtils.dpToPx(100)-statusBarHeight);
            titleLayout.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            isInfoShown = false;
        }
        pageScroll.smoothScrollTo(0, 0);
        viewPager.setLayoutParams(params);
    }

    /**
     * Toolbars visible: hide them, give the pager the full height below the status bar and mark
     * the info view shown. Toolbars hidden: restore them, shrink the pager by 100dp, scroll back
     * to the picture and clear the flag.
     */
    private void toggleToolbar() {
        LinearLayout.LayoutParams params=null;
        if(titleLayout.getVisibility() == View.VISIBLE){
            titleLayout.setVisibility(View.GONE);
            toolLayout.setVisibility(View.GONE);
            params = new LinearLayout.LayoutParams(
                    ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide()-statusBarHeight);
            infoButton.setVisibility(View.GONE);
            isInfoShown = true;
        }else{
                params = new LinearLayout.LayoutParams(
                        ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide()-ApplicationUtils.dpToPx(100)-statusBarHeight);
            titleLayout.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.VISIBLE);

            infoButton.setVisibility(View.VISIBLE);
            pageScroll.smoothScrollTo(0, 0);
            isInfoShown = false;
        }
        viewPager.setLayoutParams(params);
    }

    /**
     * Creates the popup once and reuses it; each call only updates the caption for video or photo
     * before showing it at the bottom. A position outside the pager's range shows nothing.
     */
    private void showDeleteDialog() {
        int position = viewPager.getCurrentItem();

        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = new DeletePopup(rootLayout, new DeletePopup.DeleteListener() {
                @Override
                public void onConfirm() {
                    deleteCurrent();
                    logEvent("GalleryDelete",null);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        String path = pagerAdapter.getPath(viewPager.getCurrentItem());
        String imageEx = path.substring(path.lastIndexOf(".")+1);
        if("mp4".equals(imageEx) || "3gp".equals(imageEx)){
            deleteDialog.setDeleteCaption(R.string.delete_video);
        }else{
            deleteDialog.setDeleteCaption(R.string.gallery_delete_photo);
        }
        deleteDialog.setAnimStyle(R.style.popup_bottom_anim);
        deleteDialog.showAtGravity(Gravity.BOTTOM);
    }

    /**
     * Closes any open collage screens before opening a new one seeded with this image and the
     * folder received in the intent.
     */
    private void openCollage() {
        String ipath = pagerAdapter.getPath(viewPager.getCurrentItem());
        if (ipath != null) {
            ActivityStack.finishAllOf(LoadPictureActivity.class);
            ActivityStack.finishAllOf(PuzzleActivity.class);
            Intent intent = new Intent(this, LoadPictureActivity.class);
            intent.putExtra("newImage", ipath);
            intent.putExtra("intoMileRo", true);
            intent.putExtra("image_folder", imageFolder);
            startActivity(intent);
        }
    }

    /**
     * Opens the editor for the current path, closing older editor instances; the result comes back
     * to onActivityResult under the request code 3258.
     */
    private void openEdit() {
        String ipath = pagerAdapter.getPath(viewPager.getCurrentItem());
        if (ipath != null) {
            ActivityStack.finishAllOf(EditActivity.class);
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("image_path", ipath);
            startActivityForResult(intent, 3258);
        }
    }

    private void shareCurrent() {
        String path = pagerAdapter.getPath(viewPager.getCurrentItem());
        if (path != null) {
            String imageEx = path.substring(path.lastIndexOf(".")+1);
            // Videos go straight to a send intent limited to one fixed package, or a toast when it
            // is not installed; photos open a new SharePopup that reports back through handler.
            if("mp4".equals(imageEx) || "3gp".equals(imageEx)){
                Uri uri = Uri.fromFile(new File(path));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                PackageInfo info=null;
                try {
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    info=getPackageManager().getPackageInfo("com.instagram.android", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(info != null){
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                }else{
                    ToastUtil.show(this, R.string.install_instagram, 1);
                }
            }else{
                shareDialog = new SharePopup(rootLayout, (ViewGroup) findViewById(R.id.layout_title),
                        this, handler);
                shareDialog.show();
            }
        }
    }

    /**
     * The page is removed from the adapter before the file is deleted; when it was the last page
     * the viewer moves on to the album.
     */
    private void deleteCurrent() {
        int position = viewPager.getCurrentItem();
        String path = pagerAdapter.getPath(position);
        if (path != null) {
            pagerAdapter.removePath(position);
            pagerAdapter.notifyDataSetChanged();

            ImageManager.deleteImage(getApplicationContext(), path, false);
            if (pagerAdapter.getCount() == 0) {
                goToAlbum();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateButtonLabels() {
        Button captureButton = (Button) findViewById(R.id.button_camera);
        Button deleteButton = (Button) findViewById(R.id.button_delete);
        Button collageButton = (Button) findViewById(R.id.button_collage);
        Button editButton = (Button) findViewById(R.id.button_edit);
        Button shareButton = (Button) findViewById(R.id.button_share);
        View modeButton = findViewById(R.id.button_mode);
        findViewById(R.id.button_back);

        // Portrait shows text labels with zero top padding; landscape clears the text and leaves
        // padding as it is.
        Configuration c = getResources().getConfiguration();
        if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            captureButton.setText(R.string.home_capture);
            deleteButton.setText(R.string.auto_review_bottom_delete);
            collageButton.setText(R.string.home_stitch);
            editButton.setText(R.string.home_edit);
            shareButton.setText(R.string.home_share);

            captureButton.setPadding(captureButton.getPaddingLeft(), 0, captureButton.getPaddingRight(),
                    captureButton.getPaddingBottom());
            deleteButton.setPadding(deleteButton.getPaddingLeft(), 0, deleteButton.getPaddingRight(),
                    deleteButton.getPaddingBottom());
            collageButton.setPadding(collageButton.getPaddingLeft(), 0, collageButton.getPaddingRight(),
                    collageButton.getPaddingBottom());
            editButton.setPadding(editButton.getPaddingLeft(), 0, editButton.getPaddingRight(),
                    editButton.getPaddingBottom());
            shareButton.setPadding(shareButton.getPaddingLeft(), 0, shareButton.getPaddingRight(),
                    shareButton.getPaddingBottom());

            modeButton.setPadding(0, 0, 0, 0);
        } else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            captureButton.setText(null);
            deleteButton.setText(null);
            collageButton.setText(null);
            editButton.setText(null);
            shareButton.setText(null);
        }
    }

    private void goToAlbum() {
        Intent intent = new Intent(this, AlbumActivity.class);
        // REORDER_TO_FRONT brings an existing album screen forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private long lastClickTime = 0;

    @Override
    protected boolean isIntervalElapsed(long intervalMillis) {
        long currentClickTime = System.currentTimeMillis();

        if (currentClickTime - lastClickTime > intervalMillis) {
            lastClickTime = currentClickTime;
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3259:
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // The visible frame's top edge is used as the status bar height.
                statusBarHeight = frame.top;
                // retry until the window has been laid out
                if(statusBarHeight == 0){
                    handler.sendEmptyMessageDelayed(3259, 100);
                }else{
                    // The scroll area is made visible only after the pager has a height based on
                    // the measured status bar.
                    pageScroll.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params=null;
                        params = new LinearLayout.LayoutParams(
                                ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide() - ApplicationUtils.dpToPx(100) - statusBarHeight);
                    viewPager.setLayoutParams(params);
                }
                break;

            // 9999: share requested from the share popup
            case 9999:
                // The path is read when the message arrives, so it matches whichever page is
                // current at share time.
                shareDialog.setImagePath(pagerAdapter.getPath(viewPager.getCurrentItem()));
                shareDialog.performShare();
                break;
            default:
                // Any other message, such as the 1 sent by LoadVersionThread, ends loading: it
                // hides progress, clears dataReady and loads the pager, unless onDestroy already
                // cleared the adapter.
                if (pagerAdapter != null) {
                    progressBar.setVisibility(View.GONE);
                    dataReady = false;
                    updateContent();
                }
                break;
        }
        return false;
    }

    /**
     * Runs the version import off the main thread and then posts message 1 so view updates happen
     * in handleMessage, not on this thread.
     */
    class LoadVersionThread extends Thread {
        private int version;

        public LoadVersionThread(int version) {
            this.version = version;
        }

        @Override
        public void run() {
            MediaCache.getInstance().importMediaFiles(NewGalleryActivity.this, version);
            handler.sendEmptyMessage(1);
        }
    }
}
