/*
 * Runs a photo-collage editor with three layouts: template grid (currentMode 0), freedom collage
 * over a picture background (1), and a vertical join that scrolls (2). Start-up and every later
 * change go through the main Handler. Message 1600 applies the size ratio and rebuilds frameSpec,
 * the frame bitmaps and the cell layout. showCells then shows thumbnails at once while
 * ImageLoadThread decodes full cells and posts 1606. Edit-panel callbacks store pending indices
 * and post 1600 or 1601, and a capture/snapshot/reveal sequence animates cells from their old
 * rectangles. Saving posts 1602, 1604 or 1609, runs a SaveThread that renders through a
 * CollageDrawer, then posts the matching result message and 1611, with saveThreadId acting as the
 * cancel token.
 */
package milero.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.velraria.DeviceHelper;
import com.camera.util.WeakCallbackHandler;
import com.ui.TouchDetectView;
import com.ui.collage.CollageFrameTool;
import com.ui.collage.CollageImageView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.IntPair;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import milero.activity.collage.AspectRatioUtil;
import milero.activity.collage.AutoRotateCollageRenderer;
import milero.activity.collage.BitmapHelper;
import milero.activity.collage.CollageAnimator;
import milero.activity.collage.CollageBuilder;
import milero.activity.collage.CollageBounds;
import milero.activity.collage.CollageCallback;
import milero.activity.collage.CollageCell;
import milero.activity.collage.CollageDrawer;
import milero.activity.collage.CollageView;
import milero.activity.collage.EditPanel;
import milero.activity.collage.FlipImageView;
import milero.activity.collage.JsonUtil2;
import milero.activity.collage.PageLayout;
import milero.activity.collage.PuzzleEditController;
import milero.activity.collage.PuzzleLayout;
import milero.activity.collage.PuzzleLayout2;
import milero.activity.collage.PuzzleScrollLayout;
import milero.activity.collage.RotateRecordImageView;
import milero.activity.collage.RotatedCollageRenderer;
import milero.activity.collage.RoundedCollageRenderer;
import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.frame.FrameLayouts;
import milero.frame.LayoutFactory;
import milero.gallery.NewGalleryActivity;
import milero.popup.SharePopup;
import milero.popup.SharePopup2;
import review.AdManager;

/**
 * Receives its own Handler messages through handleMessage, and onClick passes every click of the
 * screen to four handlers in turn.
 */
public class PuzzleActivity extends BaseActivity implements Handler.Callback,
        View.OnClickListener {
    private static final String TAG = "PuzzleActivity";
    private ViewGroup rootLayout;
    private View bannerView;
    private AdManager adManager;
    private SharePopup2 shareMenu;

    /**
     * The view holding the cells, replaced on each mode switch: PuzzleLayout in mode 0,
     * CollageView in mode 1, PuzzleScrollLayout in mode 2. Many casts below depend on currentMode
     * matching this type.
     */
    private PuzzleLayout2 puzzleView;

    private EditPanel editPanel;

    /**
     * Runs the frame fade, scale, swap and reveal animations. switchMode points it at the image
     * views of the active mode, and resetFrame points it at the current puzzleView.
     */
    private CollageAnimator animator;
    /**
     * Opens the per-cell edit menu. initEditController rebuilds it after every mode switch or cell
     * removal, so it always refers to the current puzzleView.
     */
    private PuzzleEditController editController;

    /**
     * Holds the frame image views and the TouchDetectView. Its size is what measureFrame fits the
     * collage into.
     */
    private FrameLayout imageLayout;
    /**
     * Hosts puzzleView in modes 0 and 1. In mode 2 it is hidden and erectLayout inside erectRoot
     * is used instead.
     */
    private FrameLayout puzzleLayout;
    private Button saveButton;

    private View loadingView;

    private View loadingProgress;

    /**
     * Shown after a rotate, flip, swap or drag. Tapping it posts 1600 with arg1 = 1, which throws
     * away the cell edits.
     */
    private View restoreView;

    /**
     * Overlay that shows the snapshot from takeSnapshot, so the old layout stays on screen while
     * cells are rebuilt or a save runs.
     */
    private ImageView animTmpView;

    private ScrollView erectRoot;

    private FrameLayout erectLayout;

    /**
     * On-screen size of the collage in pixels. measureFrame keeps it and stores it packed in the
     * "frame_show_size" preference. frameSpec holds the same frame at full output resolution.
     */
    private int frameWidth;
    private int frameHeight;

    // 合成的背景尺寸
    private BitmapUtils.Size2 collageSize;
    /**
     * Aligned size from before the last size pick. fitFrame compares against it so that a new
     * ratio always produces a different size.
     */
    private BitmapUtils.Size2 lastCollageSize;

    // 用于临时显示拍照井动画
    private ImageView tmpImageView;
    private CollageImageView imageView;

    /**
     * Index-aligned with imagePaths and cellBitmaps. A null or recycled entry means that slot
     * still has to be loaded.
     */
    private ArrayList<Bitmap> thumbBitmaps;

    /**
     * Full-quality cell bitmaps, written by ImageLoadThread. hasMissingCells treats null or
     * recycled entries as not loaded.
     */
    private ArrayList<Bitmap> cellBitmaps;

    /**
     * Working order of the pictures. Swaps and removals change it, and restoreChangedCells
     * rebuilds it from originalPaths.
     */
    private ArrayList<String> imagePaths;

    /**
     * Order of the pictures before any swap. Replacing or removing a picture updates it too.
     */
    private ArrayList<String> originalPaths;

    /**
     * Index of the chosen template (or freedom page) among those for the current picture count. It
     * is -1 until randomizeTemplate runs in onCreate.
     */
    private int selectedIndex;

    /**
     * Template index kept while freedom mode is active, so returning to mode 0 or 2 brings it
     * back.
     */
    private int savedSelection = -1;

    private boolean firstLoad = true;

    private boolean restoreRequested = false;

    private boolean loadingImages = false;

    /**
     * True while the collage has changes not yet written. A successful save sets it false, and
     * then save and share reuse savedPath instead of saving again.
     */
    private boolean saveReady;

    // 最后加工的边框计算结果
    private FrameLayouts.FrameSpec frameSpec;

    /**
     * Applies seek-bar changes no more than once per 100 ms. The listeners post only when no
     * message of that kind is already queued, and this handler reads the latest marginValue or
     * roundValue when it fires. Changes are ignored in freedom mode.
     */
    private final Handler marginHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Clearing pendingChange tells isAlreadySaved that the last saved file is out of date,
            // so the next save writes a new file.
            pendingChange = false;

            if (currentMode != 1) {
                switch (msg.what) {
                case 0:
                    puzzleView.setPivot(1.0f, 1.0f);
                    puzzleView.setMargin((int) marginValue);
                    break;
                case 1:
                    // The second argument converts between output and screen scale, e.g.
                    // frameWidth 720 and frameSpec.width 1440 give 0.5.
                    puzzleView.trySetCellRound(roundValue, frameWidth * 1.0f
                            / frameSpec.width);
                    break;
                default:
                    break;
                }
            }

            return true;
        }
    });

    /**
     * Callbacks from the edit panel. Background and frame picks record a pending index that
     * applyPendingSelections makes current when the queued 1600 runs.
     */
    private final EditPanel.EditListener editListener = new EditPanel.EditListener() {

        @Override
        public void onTemplatePicked(int index) {
            pendingChange = false;
            puzzleView.setChange(false);

            animatingCells = true;
            needsRefresh = true;
            refreshCells();
            captureCellRects();
            setCellsVisibility(View.INVISIBLE);
            reloadCells = true;
            handler.removeMessages(1601);
            handler.sendEmptyMessage(1601);
            selectedIndex = index;
            markUnsaved();
        }

        @Override
        public void onSizePicked(int index) {
            pendingChange = false;
            // Only the template mode has selectable aspect ratios.
            if (currentMode == 0) {
                // Both the previous aligned size and the previous screen size are saved first.
                // fitFrame uses lastCollageSize, and the scale animation below needs the old
                // screen size.
                lastCollageSize = new BitmapUtils.Size2(collageSize.width,
                        collageSize.height);
                int lastWidth = frameWidth;
                int lastHeight = frameHeight;
                sizeIndex = index;
                CollageBuilder.RatioThumb item = editPanel.getCategoryItem(sizeIndex);
                int ratio = item.getBoundsWidth();
                int ratioShort = item.getBoundsHeight();
                boolean force = false;

                applyFrameSize(ratio, ratioShort, force);

                needsRefresh = true;
                refreshCells();

                // measureFrame has updated frameWidth and frameHeight by now, so these are old/new
                // ratios. For example, 720 → 540 gives scaleX 1.333, so the layout animates from
                // its old size.
                float scaleX = lastWidth * 1.0f / frameWidth;
                float scaleY = lastHeight * 1.0f / frameHeight;
                animator.animateScale(puzzleLayout, scaleX, scaleY);

                markUnsaved();
            }
        }

        @Override
        public void onColorBgPicked(final int which) {
            // bgType becomes 1 before the comparison, so coming from another background type
            // counts as a change even when the colour index is the same.
            lastBgType = bgType;
            bgType = 1;
            fillType = 1;

            if (which != colorIndex || bgType != lastBgType) {
                frameChanged = true;
                pendingChange = false;
                // Bitmap of the frame as it is now, before the queued 1600 loads the new
                // background. It is null when the frame is too large for a preview.
                Bitmap frame = createPreviewFrame();

                pendingColorIndex = which;
                // reloadCells false makes loadFrame only re-enable saving instead of reloading the
                // cells.
                reloadCells = false;
                handler.removeMessages(1600);
                handler.sendEmptyMessage(1600);
                animator.fadeInBitmap(frame);
                markUnsaved();
            }
        }

        @Override
        public void onImageBgPicked(final int which) {
            lastBgType = bgType;
            bgType = 0;
            fillType = 0;

            // As with colours, switching from another background type reapplies the same image
            // index.
            if (which != innerIndex || bgType != lastBgType) {
                frameChanged = true;
                pendingChange = false;
                Bitmap frame = createPreviewFrame();

                pendingInnerIndex = which;
                reloadCells = false;
                handler.removeMessages(1600);
                handler.sendEmptyMessage(1600);
                animator.fadeInBitmap(frame);
                markUnsaved();
            }
        }

        @Override
        public void onStyleBgPicked(final int which) {
            lastBgType = bgType;
            bgType = 2;
            if (which != sideIndex) {
                // The photo rectangle from before the new border is kept, so layoutCells can scale
                // and shift the cells to the rectangle applyBorder produces.
                lastRect = new Rect(frameSpec.photoRect);
                frameChanged = true;
                pendingChange = false;

                Bitmap frame = createPreviewFrame();
                pendingSideIndex = which;
                reloadCells = false;
                handler.removeMessages(1600);
                handler.sendEmptyMessage(1600);
                animator.fadeInBitmap(frame);
                markUnsaved();
            }
        }

        @Override
        public void onFreedomPicked(int index) {
            if (index < editPanel.getFreedomFrames().size()
                    && index == freedomIndex) {
                return;
            }

            frameChanged = true;
            pendingChange = false;
            // userCount is the number of user images, taken from extendPaths.
            int userCount = extendPaths == null ? 0 : extendPaths.size();
            if ((index >= editPanel.getFreedomFrames().size())
                    && (extendPaths == null || index >= userCount
                            + editPanel.getFreedomFrames().size())) {
                pickFreedomImage();
            } else {
                pendingFreedomIndex = index;
                Bitmap frame = createPreviewFrame();
                reloadCells = false;
                handler.removeMessages(1600);
                handler.sendEmptyMessage(1600);
                animator.fadeInBitmap(frame);
            }
            markUnsaved();
        }

        // marginValue is always updated, but a new message is posted only when none is waiting, so
        // a fast drag still applies its last value.
        @Override
        public void onEdgeChanged(float value) {
            marginValue = value;
            if (!marginHandler.hasMessages(0)) {
                marginHandler.sendEmptyMessageDelayed(0, 100);
                markUnsaved();
            }
        }

        @Override
        public void onRoundChanged(int value) {
            roundValue = value;
            if (!marginHandler.hasMessages(1)) {
                marginHandler.sendEmptyMessageDelayed(1, 100);
                markUnsaved();
            }
        }

        @Override
        public void onFreedomRemoved(int index) {
            int size = editPanel.getFreedomFrames().size();
            int userIndex = index - size;
            if (userIndex >= 0 && userIndex < extendPaths.size()) {
                extendPaths.remove(userIndex);
                extendsJson = JsonUtil2.toJsonString(extendPaths);
                // The user list is persisted as JSON under "extendsPath" and read back in
                // onCreate.
                PrefsUtil.putString("extendsPath", extendsJson);
            }
            // When a user image is selected, the selection moves back one entry. For example, with
            // 4 built-in frames, freedomIndex 5 becomes 4.
            if (freedomIndex >= size) {
                pendingFreedomIndex = freedomIndex - 1;
                editPanel.setFreedomSelection(pendingFreedomIndex);
                Bitmap frame = createPreviewFrame();
                reloadCells = false;
                handler.removeMessages(1600);
                handler.sendEmptyMessage(1600);
                animator.fadeInBitmap(frame);
                markUnsaved();
            }
        }
    };

    /**
     * False means the next onPause releases cells and frame bitmaps, and the next onResume reloads
     * everything. onResume sets it true, and it is set false again before another activity is
     * launched from here.
     */
    private boolean suspended = false;
    private int sizeIndex = 0;

    /**
     * Current indices of the inner image, colour, border style and freedom background. Each
     * pending value is -1 when nothing is waiting. freedomIndex starts at -2, so
     * randomizeFreedom's "must differ" check excludes nothing the first time.
     */
    private int innerIndex = 0;
    private int pendingInnerIndex = -1;
    private int colorIndex = 0;
    private int pendingColorIndex = -1;
    private int sideIndex = 0;
    private int pendingSideIndex = -1;
    private int freedomIndex = -2;
    private int pendingFreedomIndex = -1;

    private String imageFolder = "";

    private void parseIntent(Intent intent) {
        // Keeps at most seven pictures. A list of 8 or more is cut to its first 7 and the caller's
        // list is cleared; the subList is copied first so the clear cannot affect it. For example,
        // 10 paths become paths 0–6.
        ArrayList<String> initialPaths = intent
                .getStringArrayListExtra("image_paths");
        if (initialPaths != null) {
            int size = initialPaths.size();
            if (size < 8) {
                originalPaths = initialPaths;
            } else {
                originalPaths = new ArrayList<String>(initialPaths.subList(0,
                        7));
                initialPaths.clear();
            }
            // imagePaths is a separate copy, so swaps in it leave originalPaths in its original
            // order.
            imagePaths = new ArrayList<String>(originalPaths);
        }
    }

    /**
     * The panel is sized for the picture count and gets the user background images. Freedom
     * thumbnails load here only when the panel is built while mode 1 is active.
     */
    private EditPanel createTemplateAdapter() {
        EditPanel adapter = new EditPanel(this, imagePaths.size());
        adapter.setSizeSelection(sizeIndex);
        adapter.setUserImages(extendPaths);
        adapter.setListener(editListener);
        adapter.showTab(0);
        if (currentMode == 1) {
            adapter.loadFreedomThumbs();
        }
        return adapter;
    }

    /**
     * Fills both bitmap lists with one null per picture, so indexes line up with imagePaths and
     * showCells sees every cell as missing. switchMode then builds the view for the current mode.
     */
    private void initBitmapLists() {
        if (imagePaths == null) {
            return;
        }

        int size = imagePaths.size();
        thumbBitmaps = new ArrayList<Bitmap>(size);
        cellBitmaps = new ArrayList<Bitmap>(size);

        for (int i = 0; i < size; i++) {
            cellBitmaps.add(null);
            thumbBitmaps.add(null);
        }

        switchMode(currentMode);
    }

    private Bitmap createPreviewFrame() {
        // Above a fixed pixel area no preview is drawn and callers pass null to the animator.
        int size = frameWidth * frameHeight;
        if (size < 4410000) {
            return createFrameBitmap(frameWidth, frameHeight);
        }
        return null;
    }

    private void initEditController() {
        // In mode 2, when the joined image is taller than the visible area, the editor is hosted
        // in the scrolling layout so it moves with the cells.
        FrameLayout layout = currentMode == 2
                && frameHeight > imageLayout.getHeight() ? erectLayout
                : imageLayout;
        editController = new PuzzleEditController(layout, puzzleView,
                puzzleLayout.getWidth(), puzzleLayout.getHeight());
        if (currentMode == 2) {
            // Passes 8 to setAddMode in the joined mode.
            editController.setAddMode(8);
        }
        editController.setPositionListener(new CollageCallback() {

            @Override
            public void onAction(int action, int unused) {
                // Uses touchedIndex, which the touch callback stores before opening the editor,
                // because the second argument is not used here. Action 0 only hides the tools, so
                // it does not mark the collage unsaved.
                applyCellAction(action, touchedIndex);
                if (action != 0) {
                    markUnsaved();
                }
            }
        });
    }

    /**
     * dismiss true removes the editor at once; false plays its closing animation.
     */
    public void closeEditor(boolean dismiss) {
        if (editController != null) {
            if (dismiss) {
                editController.dismissEditor();
            } else {
                editController.animateDismiss();
            }
        }
    }

    /**
     * Shared object that prepares the background from innerBitmap and sideBitmap (prepareFrame),
     * draws it (draw) and frees it (recycle).
     */
    private final CollageFrameTool frameTool = CollageFrameTool.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_puzzle);

        rootLayout = (ViewGroup) findViewById(R.id.layout_root);
        // The banner is added under the title only once the ad is ready. Its close callback just
        // hides it.
        adManager = new AdManager(this, new AdManager.AdReadyListener() {

            @Override
            public void onReady() {
                bannerView = adManager
                        .createBannerView(new AdManager.AdCloseListener() {

                            @Override
                            public void onClose() {
                                if (bannerView != null) {
                                    bannerView.setVisibility(View.GONE);
                                }
                            }

                        });
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.layout_title);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                if (bannerView != null) {
                    rootLayout.addView(bannerView, lp);
                }
            }

        });
        AnalyticsUtil.logAnalyticsGroupEvent("CollageAct", null);
        shareMenu = new SharePopup2(rootLayout, this);
        shareMenu.setAnimationStyle(R.style.popup_bottom_anim);
        shareMenu.setListener(new SharePopup2.ShareListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onShareSelected(int which) {
                sharePosition = which;
                if (saveReady) {
                    handler.removeMessages(1604);
                    handler.sendEmptyMessage(1604);
                } else {
                    if (FileUtils.fileExists(savedPath)) {
                        showSharePopup(savedPath, sharePosition);
                    }
                }

            }
        });

        ApplicationUtils.tileBackground(rootLayout);

        middleView = findViewById(R.id.layout_middle_view);
        // Returns false so the touch still reaches the views underneath after the tools are
        // hidden.
        middleView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FileLogger.debug("demo", "middleView ontouch");
                hideMiddleTools();
                return false;
            }
        });

        imageLayout = (FrameLayout) findViewById(R.id.layout_image);
        puzzleLayout = (FrameLayout) findViewById(R.id.puzzle_layout);
        imageView = (CollageImageView) findViewById(R.id.view_image);
        tmpImageView = (ImageView) findViewById(R.id.view_image_tmp);

        saveButton = (Button) findViewById(R.id.button_save);

        loadingView = findViewById(R.id.puzzle_loading_view);
        loadingProgress = findViewById(R.id.puzzle_loading_progress);

        restoreView = findViewById(R.id.puzzle_restore);

        animTmpView = (ImageView) findViewById(R.id.anim_tmp_view);

        erectRoot = (ScrollView) findViewById(R.id.erect_root);
        erectLayout = (FrameLayout) findViewById(R.id.erect_layout);
        erectImageView = (CollageImageView) findViewById(R.id.erect_image);
        erectTmpImageView = (ImageView) findViewById(R.id.erect_image_tmp);

        // Returns false so the scroll view still scrolls after the editor starts closing.
        erectRoot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeEditor(false);
                return false;
            }
        });

        parseIntent(getIntent());

        FrameLayouts.setMode(2);
        // -1 lets randomizeTemplate pick any template. sizeIndex 1 is the default ratio, which
        // resetFrame also returns to.
        selectedIndex = -1;
        sizeIndex = 1;

        // shortFlag is remembered across launches. measureFrame updates it, and applyBorder
        // reduces the border size by 4 when it is set.
        shortFlag = PrefsUtil.getBoolean("shortFlag", false);

        extendsJson = PrefsUtil.getString("extendsPath", null);
        // Drops saved user images whose files no longer exist and writes the filtered list back.
        // An empty or unreadable list clears the preference. This runs before the edit panel is
        // built, so the panel gets the filtered list.
        if (extendsJson != null) {
            ArrayList<String> users = JsonUtil2.parseList(extendsJson);
            if (users != null && !users.isEmpty()) {
                for (String path : users) {
                    File file = new File(path);
                    if (file.exists()) {
                        extendPaths.add(path);
                    }
                }
                extendsJson = JsonUtil2.toJsonString(extendPaths);
                PrefsUtil.putString("extendsPath", extendsJson);
            } else {
                PrefsUtil.putString("extendsPath", null);
            }
        }

        // The edit panel must exist first, because the randomize methods read its list sizes.
        // loadFrameBitmaps then loads the tiles for the indices just chosen.
        editPanel = createTemplateAdapter();

        // 合成风格随机选择
        randomizeBackground();
        randomizeTemplate();
        loadFrameBitmaps();

        paint = new Paint();
        paint.setAntiAlias(true);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        saveReady = true;

        handler = new WeakCallbackHandler(this);

        // The preference packs width into the high 16 bits and height into the low 16 bits. Height
        // is extracted first, before frameWidth is overwritten. For example, 720 << 16 | 1280
        // unpacks to 720 × 1280.
        frameWidth = PrefsUtil.getInt("frame_show_size", 0);
        if (frameWidth != 0) {
            frameHeight = frameWidth & 0xffff;
            frameWidth = (frameWidth >> 16) & 0xffff;
        }

        // puzzleView is still null here. The animator must exist before initBitmapLists, because
        // switchMode calls animator.setViews, and resetFrame later sets its container.
        animator = new CollageAnimator(puzzleView);
        animator.setListener(new CollageAnimator.Callback() {

            @Override
            public void onStart() {
                clearSnapshot();
            }

            // When an animation ends, the hidden cells are shown again and the flags that block
            // refreshCells and the mode buttons are cleared. The buttons come back only if image
            // decoding has also finished.
            @Override
            public void onEnd() {
                setCellsVisibility(View.VISIBLE);
                if (currentMode == 1) {
                    ((CollageView) puzzleView).setShowFlag(true);
                }
                if (!loadingImages) {
                    setModeButtonsEnabled(true);
                }
                animatingCells = false;
                modeSwitching = false;
                revealShown = false;
            }
        });
        lastMode = 0;
        currentMode = 0;
        paused = true;
        // Makes the first updateFrame build frameSpec from scratch.
        rebuildFrame = true;
        initBitmapLists();
        imageFolder = getIntent().getStringExtra("image_folder");
        FileLogger.debug(TAG, "onCreate");
    }

    /**
     * True only after a save wrote its file and nothing has marked the collage changed since.
     * isAlreadySaved checks it again before it is trusted.
     */
    private boolean pendingChange = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        String folder = data.getStringExtra("image_folder");
        if (folder != null) {
            imageFolder = folder;
        }
        // Request 255 comes from LoadPictureActivity. Result 1 returns one image, result 2 a new
        // list of pictures.
        if (requestCode == 255) {
            switch (resultCode) {
            case 1:
                // Replaces the picture at editIndex. onPause already released every cell bitmap
                // (suspended was false), so onResume decodes the new path along with the rest.
                if (!addingImages) {
                    String newImage = data.getStringExtra("newImage");
                    imagePaths.set(editIndex, newImage);
                    originalPaths.set(editIndex, newImage);

                    Bitmap thumb = BitmapHelper.loadThumbnail(
                            getApplicationContext(), newImage);
                    thumbBitmaps.set(editIndex, thumb);
                } else {
                    String newImage = data.getStringExtra("newImage");
                    if (newImage != null && new File(newImage).exists()) {
                        // An image already in the list is selected, not added twice. Its combined
                        // index is the built-in frame count plus its position.
                        if (extendPaths.contains(newImage)) {
                            int index = 0;
                            for (; index < extendPaths.size(); index++) {
                                if (newImage.equals(extendPaths.get(index))) {
                                    break;
                                }
                            }
                            if (index == extendPaths.size())
                                index = 0;
                            pendingFreedomIndex = index
                                    + editPanel.getFreedomFrames().size();
                        } else {
                            // A new image is appended, persisted and selected. For example, with 4
                            // built-in frames and now 3 user images, pendingFreedomIndex is 6.
                            extendPaths.add(newImage);
                            extendsJson = JsonUtil2.toJsonString(extendPaths);
                            pendingFreedomIndex = editPanel.getFreedomFrames()
                                    .size() + extendPaths.size() - 1;
                            editPanel.setUserImages(extendPaths);
                            PrefsUtil.putString("extendsPath", extendsJson);
                        }
                    }
                }

                break;
            case 2:
                // pendingSideIndex -1 makes buildFrameSpec apply the border again. initBitmapLists
                // rebuilds the lists and the view for the new picture count.
                firstLoad = true;
                pendingSideIndex = -1;
                parseIntent(data);
                initBitmapLists();
                break;
            default:
                break;
            }
        } else if (requestCode == 256 && data != null) {
            // pendingFreedomIndex is set to the built-in frame count before the image is read. The
            // path is then appended to the user images and persisted, unless it cannot be resolved
            // or the file is missing.
            pendingFreedomIndex = editPanel.getFreedomFrames().size();
            Uri uri = data.getData();
            String photoPath = getPathFromUri(uri);
            if (photoPath == null) {
                return;
            }
            File file = new File(photoPath);
            if (!file.exists()) {
                return;
            }
            extendPaths.add(photoPath);
            extendsJson = JsonUtil2.toJsonString(extendPaths);
            editPanel.setUserImages(extendPaths);
            PrefsUtil.putString("extendsPath", extendsJson);
        }
    }

    /**
     * Resolves a content Uri by reading its "_data" column. Returns null when the cursor is null
     * or empty, or when the query throws. The cursor is closed in finally.
     */
    private String getPathFromUri(Uri contentUri) {
        String res = null;
        try {
            String[] proj = { "_data" };
            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndex("_data");
                        res = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    private boolean firstFocus = true;

    /**
     * Posts 1600 after 100 ms unless one is already queued, so several triggers lead to a single
     * relayout.
     */
    private void scheduleRelayout() {
        if (!handler.hasMessages(1600)) {
            handler.sendEmptyMessageDelayed(1600, 100);
        }
    }

    /**
     * 首次获得焦点时触发布局
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus is when the layout has real sizes, which measureFrame needs.
        if (firstFocus) {
            firstFocus = false;
            scheduleRelayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resumeBanner();
        }
        System.gc();
        // Runs on the first resume and after returning from an activity started here. If any
        // source picture has been deleted, the editor closes.
        if (suspended == false) {
            suspended = true;
            if (imagePaths != null) {
                boolean imagesExist = FileUtils.allFilesExist(imagePaths);
                if (!imagesExist) {
                    finish();
                    return;
                }
            }
            editPanel.loadTemplateThumbs();
            reloadCells = true;
            paused = false;
            // Mode buttons stay disabled behind the loading view until layoutHandler or
            // onCellsLoaded enables them again.
            loadingProgress.setVisibility(View.VISIBLE);
            setModeButtonsEnabled(false);
            scheduleRelayout();
        }
        FileLogger.debug(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        // handler is set to null so ImageLoadThread and SaveThread, which check it for null, post
        // nothing to a destroyed activity.
        if (handler != null) {
            handler.removeMessages(1600);
            handler.removeMessages(1601);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Frames are removed from the views before the frame bitmaps are recycled, so no view
        // draws a recycled bitmap.
        imageView.setFrame(null, null);
        erectImageView.setFrame(null, null);
        recycleFrameBitmaps();
        releaseCells();
        if (puzzleView != null) {
            puzzleView.release();
            puzzleView = null;
        }
        bannerView = null;
        if (adManager != null) {
            adManager.release();
            adManager = null;
        }
        editPanel.release();
        if (progressDialog != null) {
            progressDialog.setOnKeyListener(null);
            progressDialog.dismiss();
        }
        progressDialog = null;
        shareMenu.setListener(null);

        shareMenu.release();
        shareMenu = null;
        rootLayout.removeAllViews();
        rootLayout = null;
        recycleBitmaps(thumbBitmaps);
        recycleBitmaps(cellBitmaps);
        if (sharePopup != null) {
            sharePopup.hide();
            sharePopup.clearReferences();
            sharePopup = null;
        }
        if (frameTool != null) {
            frameTool.recycle();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        FileLogger.debug(TAG, "onPause");
        if (adManager != null) {
            adManager.pauseBanner();
        }
        // Resources are freed only when suspended is false, i.e. this activity launched another
        // screen. onResume then rebuilds everything. paused = true also stops the ImageLoadThread
        // loop.
        if (!suspended) {
            puzzleView.markMarginChanged();
            paused = true;
            hideMiddleTools();
            releaseCells();
            applyFrame(imageView);
            applyFrame(erectImageView);

            frameTool.recycle();
            loadingImages = false;
            editPanel.recycleThumbs();
        }
        super.onPause();
    }

    private PaintFlagsDrawFilter drawFilter;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back is consumed here and goes through the same save prompt as the back button.
        case KeyEvent.KEYCODE_BACK:
            hideMiddleTools();
            exitWithPrompt();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A saved collage closes directly, through an ad when the placement allows one and it is
     * ready. Otherwise dialog 1608 asks whether to save.
     */
    public void exitWithPrompt() {
        if (isAlreadySaved()) {
            hideMiddleTools();
            if (adManager.checkAdPlacement("PuzzleActivity")) {
                if (adManager.isAdReady(AdManager.AdPlacement.autoReview)) {
                    adManager.showAd(true, AdManager.AdPlacement.autoReview);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            showDialog(1608);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each handler switches on the view id and ignores unknown ids, so one click is passed to
        // all four. bottomClick's 200 ms guard therefore also counts clicks on other views.
        baseClick(v);
        middleToolClick(v);
        bottomClick(v);
        editClick(v);
    }

    public void baseClick(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            exitWithPrompt();
            break;
        case R.id.button_save:
            hideMiddleTools();
            // Unsaved changes start a save through 1602. An existing save opens the gallery
            // directly.
            if (saveReady) {
                handler.removeMessages(1602);
                handler.sendEmptyMessage(1602);
            } else {
                openGallery();
            }
            logEventMap("PuzzleSave", (Map) null);
            break;
        case R.id.button_share:
            hideMiddleTools();
            shareMenu.show(Gravity.BOTTOM);
            break;
        case R.id.puzzle_restore:
            AnalyticsUtil.logAnalyticsGroupEvent("Collage", "save");
            hideMiddleTools();
            // arg1 = 1 runs 1600 without forcing a margin change and resets the cell state, which
            // discards rotations, flips and swaps. reloadCells makes the cells load again.
            pendingChange = false;
            reloadCells = true;
            restoreRequested = true;
            handler.removeMessages(1600);
            Message msg = new Message();
            msg.what = 1600;
            msg.arg1 = 1;
            handler.sendMessage(msg);

            restoreView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Re-checks the radio button for a mode. Used to undo a radio change that was rejected, or to
     * sync after loading.
     */
    private void checkModeButton(int checked) {
        RadioButton button = (RadioButton) findViewById(R.id.button_template);
        RadioButton freedomButton = (RadioButton) findViewById(R.id.button_freedom);
        RadioButton normalButton = (RadioButton) findViewById(R.id.button_erect);
        if (checked == 0) {
            if (button != null)
                button.setChecked(true);
        } else if (checked == 1) {
            if (freedomButton != null)
                freedomButton.setChecked(true);
        } else if (checked == 2) {
            if (normalButton != null)
                normalButton.setChecked(true);
        }
    }

    private long lastBottomClick = 0;

    public void bottomClick(View v) {
        // A second mode click within 200 ms is ignored, and the radio goes back to lastMode so the
        // checked button matches the real mode.
        if (System.currentTimeMillis() - lastBottomClick < 200) {
            checkModeButton(lastMode);
            return;
        }
        lastBottomClick = System.currentTimeMillis();

        switch (v.getId()) {
        case R.id.button_template:
            logEventMap("PuzzleTemplate", (Map) null);
            hideMiddleTools();
            // Each switch sets modeSwitching so the old cell rectangles are captured for the
            // animation. It changes the panel tab, rebuilds the view, shows the cells and marks
            // the collage unsaved. Tapping the current mode does nothing.
            if (currentMode != 0) {
                modeSwitching = true;
                editPanel.showTabAt(0);
                switchMode(0);
                showCells();
                markUnsaved();
            }
            break;
        case R.id.button_freedom:
            hideMiddleTools();
            if (currentMode != 1) {
                modeSwitching = true;
                editPanel.showTabAt(1);
                switchMode(1);
                showCells();
                markUnsaved();
            }
            break;
        case R.id.button_erect:
            logEventMap("PuzzleJoin", (Map) null);
            hideMiddleTools();
            if (currentMode != 2) {
                modeSwitching = true;
                editPanel.showTabAt(2);
                switchMode(2);
                showCells();
                markUnsaved();
            }
            break;
        default:
            break;
        }
    }

    /**
     * selectCategory returns how many templates exist for the picture count. A selection past the
     * end goes to the last one, e.g. selectedIndex 5 with 3 templates becomes 2.
     */
    private void clampTemplateSelection() {
        if (editPanel != null) {
            int total = editPanel.selectCategory(imagePaths.size());
            if (selectedIndex >= total) {
                selectedIndex = total - 1;
                editPanel.setTemplateSelection(selectedIndex);
            }
        }
    }

    /**
     * 恢复编辑面板状态
     */
    public void restoreEditPanel() {
        // Pushes the current indices, margin and corner radius back into the panel controls. The
        // seek-bar default comes from the layout in template mode and is half the large gap
        // otherwise.
        editPanel.setImageBgSelection(innerIndex);
        editPanel.setColorBgSelection(colorIndex);
        editPanel.setStyleBgSelection(sideIndex);
        editPanel.setFreedomSelection(freedomIndex);
        editPanel.setTemplateSelection(selectedIndex);
        if (currentMode == 0) {
            editPanel.setSizeSelection(sizeIndex);
            editPanel.resetSeekBars(((PuzzleLayout) puzzleView)
                    .getDefaultMargin());
        } else {
            editPanel.resetSeekBars(AspectRatioUtil.LARGE_GAP / 2);
        }
        int margin = puzzleView.getMargin();
        editPanel.setEdgeProgress(margin);
        editPanel.setRoundProgress(puzzleView.getCellRound());
    }

    public void editClick(View v) {
        switch (v.getId()) {
        case R.id.view_image:
            hideMiddleTools();
            break;
        default:
            break;
        }
    }

    public void middleToolClick(View v) {
        v.getId();
    }

    private int sharePopupKey = 20000;

    // 添加照片
    public void addPhotos() {
        hideMiddleTools();
        getIntent().getStringExtra("folderName");
        Intent intent = new Intent();
        suspended = false;
        intent.setClass(this, LoadPictureActivity.class);
        intent.putExtra("fromPuzzle", true);
        intent.putExtra("imagesAdd", true);
        if (imageFolder != null) {
            intent.putExtra("intoMileRo", true);
            intent.putExtra("image_folder", imageFolder);
        }
        intent.putExtra("image_paths", imagePaths);
        startActivityForResult(intent, 255);
        logEventMap("PuzzleAddPicture", (Map) null);
    }

    // 显示中间工具
    public void showMiddleTools() {
        closeEditor(false);
        setMiddleVisible(true);
    }

    // 隐藏中间工具
    public void hideMiddleTools() {
        closeEditor(true);
        setMiddleVisible(false);
        editPanel.setToolsEnabled(false);
    }

    private void onMiddleVisibilityChanged(boolean v) {
    }

    private boolean middleToggle = false;

    private View middleView;

    /**
     * Only the template layout reacts: showing enables touch, hiding unlocks the layout. The other
     * modes ignore it.
     */
    private synchronized void setMiddleVisible(boolean v) {
        switch (currentMode) {
        case 0:
            PuzzleLayout layout = (PuzzleLayout) puzzleView;
            if (!middleToggle && v) {
                middleToggle = true;
                onMiddleVisibilityChanged(true);
                layout.setTouchEnabled(true);
            } else {
                middleToggle = false;
                onMiddleVisibilityChanged(false);
                layout.setLocked(false);
            }
            break;
        case 1:
            break;
        case 2:
            break;
        }
    }

    /**
     * Uses clickability rather than enabled state, so the button's look does not change.
     */
    public void setSaveEnabled(boolean v) {
        saveButton.setClickable(v);
    }

    // 0 内嵌图, 1 纯色, 2 边框, 3 半自由
    private int bgType = 0;
    /**
     * lastBgType is the background type to restore when freedom mode is left. fillType keeps the
     * last inner fill (0 image, 1 colour) while bgType is 2, so loadFrameBitmaps can still rebuild
     * innerBitmap.
     */
    private int lastBgType = 0;
    private int fillType = 0;

    // 生成背景
    private boolean rebuildFrame = false;

    // 边框内嵌图
    private Bitmap innerBitmap;
    // 边框修饰图
    private Bitmap sideBitmap;

    /**
     * baseRect is photoRect before the border inset, so applyBorder always starts from the same
     * base. lastRect is the previous photoRect; layoutCells uses it to move cells to the new one.
     */
    private Rect baseRect;
    private Rect lastRect;

    /**
     * Cell rectangles captured before a layout change, one per picture. The reveal animation
     * starts from them.
     */
    private final ArrayList<Rect> cellRects = new ArrayList<Rect>();

    /**
     * User-chosen freedom backgrounds, persisted as JSON under "extendsPath". In the combined
     * freedom index they come after the built-in frames.
     */
    private final ArrayList<String> extendPaths = new ArrayList<String>();

    /**
     * Marks that the next single-image result from request 255 is a freedom background, not a
     * replacement cell. onCellsLoaded clears it.
     */
    private boolean addingImages = false;

    private String extendsJson;

    /**
     * Each index is redrawn until it differs from the current one. On the first call all three are
     * 0, so 0 is never picked for any of them.
     */
    private void randomizeBackground() {
        int size = editPanel.getSideFrames().size();
        int count = editPanel.getInnerFrames().size();
        int colorCount = editPanel.getColorValues().length;
        int nextSideIndex, nextInnerIndex, nextColorIndex;
        Random random;
        do {
            random = new Random();
            nextSideIndex = random.nextInt(size);
        } while (nextSideIndex == sideIndex);
        do {
            random = new Random();
            nextInnerIndex = random.nextInt(count);
        } while (nextInnerIndex == innerIndex);
        do {
            random = new Random();
            nextColorIndex = random.nextInt(colorCount);
        } while (nextColorIndex == colorIndex);
        sideIndex = nextSideIndex;
        innerIndex = nextInnerIndex;
        colorIndex = nextColorIndex;
    }

    /**
     * Picks a page from the PageLayout pages for the picture count, different from the current one
     * unless there is only one page. The freedom background is one of the first four built-in
     * frames, different from the current one.
     */
    private void randomizeFreedom() {
        int pictureCount = imagePaths.size();
        PageLayout layout = new PageLayout();
        List pages = layout.buildPages(pictureCount);

        int pageCount = pages.size();
        Random random;
        int nextSelectedIndex, nextFreedomIndex;
        do {
            random = new Random();
            nextSelectedIndex = random.nextInt(pageCount);
        } while ((nextSelectedIndex == selectedIndex) && (pageCount != 1));
        do {
            random = new Random();
            nextFreedomIndex = random.nextInt(4);
        } while (nextFreedomIndex == freedomIndex);

        selectedIndex = nextSelectedIndex;
        freedomIndex = nextFreedomIndex;
    }

    /**
     * The template count comes from LayoutFactory.paneCounts for up to seven pictures, e.g. three
     * pictures use paneCounts[3]. With a single template the loop ends on its first pass.
     */
    private void randomizeTemplate() {
        int max = 7;
        int pictureCount = imagePaths.size();
        if (pictureCount <= max) {
            max = pictureCount;
        }
        int pageCount;
        Random random;
        int nextSelectedIndex;
        do {
            random = new Random();
            pageCount = LayoutFactory.paneCounts[max];
            nextSelectedIndex = random.nextInt(pageCount);
        } while ((nextSelectedIndex == selectedIndex) && (pageCount != 1));
        selectedIndex = nextSelectedIndex;
    }

    /**
     * Builds the frame for the picture count and scales it up on larger screens by fixed area
     * thresholds. Outside freedom mode, with both tiles loaded, the size is snapped to the tile
     * sizes and photoRect is scaled in proportion. For example, width 1000 → 1020 turns left 40
     * into 40 * 1020 / 1000 = 40.
     */
    private FrameLayouts.FrameSpec buildFrameSpec() {
        FrameLayouts.FrameSpec spec;
        rebuildFrame = false;
        lastRect = null;
        spec = FrameLayouts.getFrame(imagePaths.size());

        if (ApplicationUtils.getScreenShortSide()
                * ApplicationUtils.getScreenLongSide() >= 849600) {
            if ((DeviceHelper.deviceId & ~0xffffff) == 150994944) {
                FrameLayouts.scaleBy(spec, 1.5f, 1.5f);
            } else {
                FrameLayouts.scaleBy(spec, 2, 2);
            }
        } else if (ApplicationUtils.getScreenShortSide()
                * ApplicationUtils.getScreenLongSide() >= 384000) {
            FrameLayouts.scaleBy(spec, 1.5f, 1.5f);
        }

        if (innerBitmap != null && sideBitmap != null && currentMode != 1) {
            int width = spec.width;
            int height = spec.height;
            collageSize = CollageFrameTool.alignSize(width, height,
                    innerBitmap.getWidth(), innerBitmap.getHeight(),
                    sideBitmap.getWidth(), sideBitmap.getHeight());
            spec.width = collageSize.width;
            spec.height = collageSize.height;
            spec.photoRect.left = spec.photoRect.left * collageSize.width / width;
            spec.photoRect.right = spec.photoRect.right * collageSize.width / width;
            spec.photoRect.top = spec.photoRect.top * collageSize.height / height;
            spec.photoRect.bottom = spec.photoRect.bottom * collageSize.height / height;
        }

        // The border is applied again unless only an unchanged, non-style side index is pending.
        // lastMode is updated only after this, so "lastMode == 1" still means the mode before the
        // switch.
        baseRect = new Rect(spec.photoRect);
        if (pendingSideIndex == -1
                || lastMode == 1
                || pendingSideIndex != sideIndex
                || bgType == 2
                || forceReload) {
            applyBorder(spec, baseRect, editPanel.getSideFrame(sideIndex));
        }
        lastMode = currentMode;

        // lastRect equals the new photoRect, so the next layoutCells uses scale 1 and no offset
        // after a full rebuild.
        lastRect = new Rect(spec.photoRect);
        return spec;
    }

    private void adjustFrameRect() {
        // Freedom cells may cover the whole frame.
        if (currentMode == 1) {
            frameSpec.photoRect = new Rect(0, 0, frameSpec.width, frameSpec.height);
        } else if (currentMode == 2) {
            // In the joined mode the frame height follows the pictures. Each picture is scaled to
            // the cell width, with height capped at twice the width, and a gap goes between cells.
            // The gap converts the on-screen LARGE_GAP to output pixels, e.g. ×2 when
            // frameSpec.width 1440 and frameWidth 720.
            Rect r = frameSpec.photoRect;
            int margin = AspectRatioUtil.LARGE_GAP * frameSpec.width / frameWidth;
            int cellWidth = frameSpec.width - r.left * 2 - 2 * margin;
            int borderWidth = margin;
            int imageHeightSum = r.top + borderWidth;
            ArrayList<String> paths = imagePaths;
            for (String path : paths) {
                BitmapUtils.Size2 orignalSize = BitmapUtils.getImageSize(path);
                BitmapUtils.Size2 size = BitmapHelper.getOrientedSize(path, orignalSize);
                int width = size.width;
                int height = size.height;
                float aspect = 1.0f * height / width;
                // A picture taller than 2:1 is counted as exactly 2:1, e.g. 1000 × 3000 is laid
                // out as 1000 × 2000.
                if (aspect > 2.0f) {
                    height = width * 2;
                }
                int cellHeight = cellWidth * height / width;
                imageHeightSum += cellHeight + borderWidth;
            }
            // imageHeightSum already starts at r.top, so the total is top + gap + Σ(cell + gap) +
            // top, with the same margin at both ends.
            int bottom = imageHeightSum + r.top;
            frameSpec.height = bottom;
            frameSpec.photoRect = new Rect(r.left, r.top, frameSpec.width - r.left,
                    frameSpec.height - r.top);
        }
    }

    /**
     * Makes pending indices current only when they are in range. Freedom mode handles only its
     * background and returns. Otherwise the border is reapplied on a side change or while the
     * style background is active, and then the inner image or colour index is taken depending on
     * bgType.
     */
    private void applyPendingSelections() {
        if (currentMode == 1) {
            int freedomFreamSize = editPanel.getFreedomFrames().size()
                    + extendPaths.size();
            if (pendingFreedomIndex > -1 && pendingFreedomIndex < freedomFreamSize) {
                if( pendingFreedomIndex != freedomIndex
                        && pendingFreedomIndex != -1 ) {
                    freedomIndex = pendingFreedomIndex;
                }
            }
            return;
        }

        if ((pendingSideIndex != sideIndex || bgType == 2)
                && pendingSideIndex > -1
                && sideIndex < editPanel.getSideFrames().size()) {
            if( pendingSideIndex != sideIndex
                    && pendingSideIndex != -1 ) {
                sideIndex = pendingSideIndex;
            }
            applyBorder(frameSpec, baseRect, editPanel.getSideFrame(sideIndex));
        }
        if (bgType == 0) {
            if (pendingInnerIndex > -1 && pendingInnerIndex < editPanel.getInnerFrames().size()) {
                if( pendingInnerIndex != innerIndex
                        && pendingInnerIndex != -1 ) {
                    innerIndex = pendingInnerIndex;
                }
            }
        } else if (bgType == 1) {
            if (pendingColorIndex > -1
                    && pendingColorIndex < editPanel.getColorValues().length) {
                if( pendingColorIndex != colorIndex
                        && pendingColorIndex != -1 ) {
                    colorIndex = pendingColorIndex;
                }
            }
        }
    }

    /**
     * Reads a size from an asset name made of exactly three "_"-separated parts: the first two
     * characters of the last part, e.g. "x_y_12z" → 12. Any other shape gives 0, and non-digit
     * characters there throw NumberFormatException.
     */
    private int parseSizeCode(String assetPath) {
        String[] subpaths = assetPath.split("_");
        if (subpaths.length != 3) {
            return 0;
        }
        int size = Integer.parseInt(subpaths[subpaths.length - 1].substring(0,
                2));
        return size;
    }

    private boolean shortFlag = false;

    /**
     * Makes photoRect an equal square inset on all four sides, based only on baseRect.left. The
     * size is reduced by 4 when shortFlag is set, doubled on screens over 5 inches, then
     * multiplied by density and subtracted. For example, left 60, size 12, density 2 gives 36, so
     * the rectangle is (36, 36, w − 36, h − 36).
     */
    private void applyBorder(FrameLayouts.FrameSpec frameSpec, Rect baseRect,
            String path) {
        frameSpec.photoRect = new Rect(baseRect);
        int size = parseSizeCode(path);
        if (shortFlag) {
            size -= 4;
        }
        if (ApplicationUtils.getScreenDiagonalInches() > 5) {
            size *= 2;
        }
        frameSpec.photoRect.left = (int) (frameSpec.photoRect.left - size
                * ApplicationUtils.getDensity());
        frameSpec.photoRect = new Rect(frameSpec.photoRect.left,
                frameSpec.photoRect.left,
                frameSpec.width - frameSpec.photoRect.left,
                frameSpec.height - frameSpec.photoRect.left);
    }

    private void updateFrame() {
        // The old frames are taken off both views first, and saving stays disabled until loadFrame
        // finishes. The order matters: adjustFrameRect needs the rebuilt spec, and loadFrame needs
        // the final indices.
        imageView.setFrame(null, null);
        erectImageView.setFrame(null, null);
        setSaveEnabled(false);

        if (rebuildFrame) {
            frameSpec = buildFrameSpec();
        }

        adjustFrameRect();
        applyPendingSelections();

        loadFrame();
    }

    /**
     * Sets height from the chosen ratio, then snaps both sides to the tile sizes. If the result
     * equals the previous aligned size, each side grows by the least common multiple of the two
     * tile sizes (e.g. 40 and 60 give 120), so a new ratio always changes the size. photoRect then
     * becomes an equal inset of its old left margin.
     */
    private FrameLayouts.FrameSpec fitFrame(FrameLayouts.FrameSpec frameSpec) {
        if (innerBitmap != null && sideBitmap != null) {
            CollageBuilder.RatioThumb item = editPanel.getCategoryItem(sizeIndex);
            frameSpec.height = (frameSpec.width * item.getBoundsHeight() / item.getBoundsWidth());

            collageSize = CollageFrameTool.alignSize(frameSpec.width,
                    frameSpec.height, innerBitmap.getWidth(),
                    innerBitmap.getHeight(), sideBitmap.getWidth(),
                    sideBitmap.getHeight());
            if (lastCollageSize != null
                    && collageSize.sameSize(lastCollageSize)) {
                int innerWidth = CollageFrameTool.lcm(
                        innerBitmap.getWidth(), sideBitmap.getWidth());
                int innerHeight = CollageFrameTool.lcm(
                        innerBitmap.getHeight(), sideBitmap.getHeight());
                collageSize.width += innerWidth;
                collageSize.height += innerHeight;
            }
            frameSpec.width = collageSize.width;
            frameSpec.height = collageSize.height;
        }
        int pending = frameSpec.photoRect.left;
        frameSpec.photoRect = new Rect(pending, pending, frameSpec.width - pending,
                frameSpec.height - pending);
        return frameSpec;
    }

    /**
     * Height follows the ratio, e.g. width 1440 at 3:4 gives 1920. With marginChanged,
     * markMarginChanged is called before updateFrame and again after it, except during a mode
     * switch. layoutCells then sizes the cells to the new frame.
     */
    private void applyFrameSize(int widthRatio, int heightRatio, boolean marginChanged) {
        frameSpec.height = frameSpec.width * heightRatio / widthRatio;
        frameSpec = fitFrame(frameSpec);

        if (marginChanged) {
            puzzleView.markMarginChanged();
        }

        updateFrame();
        if (marginChanged && !modeSwitching) {
            puzzleView.markMarginChanged();
        }

        layoutCells();
    }

    /**
     * 生成合成背景
     */
    public Bitmap createFrameBitmap(int width, int height) {
        Bitmap out = null;
        try {
            if (width <= 0 || height <= 0) {
                return out;
            }
            if (currentMode != 1) {
                out = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                canvas.save();
                canvas.restore();
                frameTool.draw(canvas, frameWidth, frameHeight);
                canvas.save();
            } else if (freedomIndex < editPanel.getFreedomFrames().size()) {
                String path = editPanel.getFreedomFrame(freedomIndex);
                // Paths under external storage are files and are decoded scaled. Other paths are
                // assets.
                if (path.contains(Environment.getExternalStorageDirectory()
                        .getPath())) {
                    out = BitmapHelper.loadScaledBitmap(path, width, height);
                } else {
                    Bitmap bitmap = BitmapHelper.loadAssetBitmap(this, path);
                    if (bitmap != null) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // An asset is stretched to cover the requested box with its aspect kept,
                        // growing one side. For example, a 600 × 800 asset for 720 × 720 gives 600
                        // * 720 < 720 * 800, so height becomes 800 * 720 / 600 = 960.
                        if (w * height > width * h) {
                            width = w * height / h;
                        } else {
                            height = h * width / w;
                        }
                        out = Bitmap.createBitmap(width, height,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(out);
                        canvas.drawBitmap(bitmap,
                                new Rect(0, 0, w, h),
                                new Rect(0, 0, width, height),
                                null);
                        bitmap.recycle();
                    }
                }
            } else {
                if( extendPaths != null && ! extendPaths.isEmpty() ) {
                    // User images follow the built-in frames, so the list index is freedomIndex
                    // minus the built-in count.
                    int index = freedomIndex - editPanel.getFreedomFrames().size();
                    out = BitmapHelper.loadScaledBitmap(extendPaths.get(index), width, height);
                }
            }
        } catch (OutOfMemoryError e) {
            FileLogger.verbose(TAG,
                    "getFrameBitmap " + e.getMessage());
        } catch (Exception e) {
            FileLogger.verbose(TAG, "getFrameBitmap " + e.getMessage());
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 加载模板并显示图片
     */
    private void loadFrame() {
        // With no pictures nothing is loaded. If no size can be measured yet, the call is retried
        // through 1601 after 200 ms.
        if (imagePaths == null || imagePaths.size() == 0) {
            return;
        }
        setSaveEnabled(false);
        if (!measureFrame()) {
            handler.sendEmptyMessageDelayed(1601, 200);
            return;
        }
        loadFrameBitmaps();
        // The view height follows the frame ratio at the on-screen width. The joined mode computes
        // it again from the width, because its frame can be taller than the screen and scrolls.
        int min = frameWidth == 0 ? imageLayout.getWidth() : frameWidth;
        int i1 = frameHeight == 0 ? imageLayout.getHeight() : frameWidth
                * frameSpec.height / frameSpec.width;
        if (currentMode != 2) {
            setViewSize(imageView, min, i1);
            setViewSize(tmpImageView, min, i1);
            applyFrame(imageView);
        } else {
            i1 = frameSpec.height * min / frameSpec.width;
            setViewSize(erectImageView, min, i1);
            setViewSize(erectTmpImageView, min, i1);

            applyFrame(erectImageView);
        }
        // Cells are reloaded only when a change needs it. A pure background change just enables
        // saving again.
        if (reloadCells) {
            showCells();
        } else {
            setSaveEnabled(true);
        }
    }

    /**
     * Reloads the border tile when it is missing, recycled, forced, or a changed style background.
     * Reloads the inner tile when missing, recycled, forced or the frame changed, as an image for
     * image fill or a solid bitmap of the tile's size for colour fill. prepareFrame may return a
     * new size, and the extra height is split evenly, e.g. 1900 → 1920 moves photoRect down 10.
     * Freedom mode drops the tiles and uses one full background bitmap.
     */
    private void loadFrameBitmaps() {
        try {
            String str = Environment.getExternalStorageDirectory().getPath();
            if (currentMode != 1) {
                if (sideBitmap == null
                        || sideBitmap.isRecycled()
                        || (bgType == 2 && frameChanged)
                        || forceReload) {
                    BitmapUtils.recycleBitmap(sideBitmap);
                    sideBitmap = null;
                    String path = editPanel.getSideFrame(sideIndex);
                    if (path.contains(str)) {
                        sideBitmap = BitmapHelper.loadScaledBitmap(path, 0, 0);
                    } else {
                        sideBitmap = BitmapHelper.loadAssetBitmap(this, path);
                    }
                }

                if (innerBitmap == null || innerBitmap.isRecycled()
                        || forceReload || frameChanged) {
                    if( (bgType == 0 || fillType == 0) || forceReload ) {
                        BitmapUtils.recycleBitmap(innerBitmap);
                        innerBitmap = null;
                        String path2 = editPanel.getInnerFrame(innerIndex);
                        if (path2.contains(str)) {
                            innerBitmap = BitmapHelper.loadScaledBitmap(path2,
                                    0, 0);
                        } else {
                            innerBitmap = BitmapHelper.loadAssetBitmap(this,
                                    path2);
                        }
                    } else if( (bgType == 1 || fillType == 1) && sideBitmap != null ){
                        BitmapUtils.recycleBitmap(innerBitmap);
                        innerBitmap = null;
                        int pending = editPanel.getColorValue(colorIndex);
                        innerBitmap = BitmapHelper.createSolidBitmap(
                                sideBitmap.getWidth(),
                                sideBitmap.getHeight(), pending);
                    }
                }

                frameChanged = false;
                if (frameSpec != null) {
                    BitmapUtils.Size2 collageSize = frameTool.prepareFrame(frameSpec.width,
                            frameSpec.height, innerBitmap, sideBitmap);
                    if (collageSize != null) {
                        int diff = (collageSize.height - frameSpec.height) / 2;
                        frameSpec.height = collageSize.height;
                        frameSpec.photoRect.top += diff;
                        frameSpec.photoRect.bottom += diff;
                    }
                }
            } else {
                frameTool.recycle();
                recycleFrameBitmaps();
                innerBitmap = createFrameBitmap(frameWidth, frameHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Freedom mode draws only the background, with no border tile.
     */
    private void applyFrame(CollageImageView view) {
        if (currentMode != 1) {
            view.setFrame(innerBitmap, sideBitmap);
        } else {
            view.setFrame(innerBitmap, null);
        }
    }

    private void recycleFrameBitmaps() {
        BitmapUtils.recycleBitmap(sideBitmap);
        sideBitmap = null;
        BitmapUtils.recycleBitmap(innerBitmap);
        innerBitmap = null;
    }

    /**
     * Sizes the puzzle view to photoRect at screen scale. For example, a 1440 × 1920 spec at
     * frameWidth 720 gives frameHeight 960, and a photoRect 1360 wide becomes 680 px.
     */
    private void layoutCells() {
        Rect photoRect = frameSpec.photoRect;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) puzzleView
                .getLayoutParams();
        if (params != null) {
            frameHeight = frameWidth * frameSpec.height / frameSpec.width;
            params.width = ((int) (frameWidth * 1.0F * photoRect
                    .width() / frameSpec.width));
            params.height = ((int) (frameHeight * 1.0F
                    * photoRect.height() / frameSpec.height));
            puzzleView.setLayoutParams(params);
        }
        // params is used here even when the null check above failed, so the puzzle view
        // must already have layout params.
        IntPair pair = new IntPair(params.width,
                params.height);
        int pictureCount = imagePaths.size();
        if (pictureCount > 0) {
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            int left = 0;
            int top = 0;

            // In template mode the layout gets the scale and offset from the previous photoRect,
            // in output pixels, so the cells move to the new rectangle.
            if (lastRect != null) {
                scaleX = frameSpec.photoRect.width() * 1.0f / lastRect.width();
                scaleY = frameSpec.photoRect.height() * 1.0f / lastRect.height();
                left = frameSpec.photoRect.left - lastRect.left;
                top = frameSpec.photoRect.top - lastRect.top;

                lastRect = new Rect(frameSpec.photoRect);
            }
            if (currentMode == 0) {
                ((PuzzleLayout) puzzleView).setPivot(scaleX, scaleY);
                ((PuzzleLayout) puzzleView).setGridSize(left, top);
            }
            // Layout templates go up to seven pictures.
            int mode = pictureCount < 7 ? pictureCount : 7;
            puzzleView.layoutCell(mode, photoRect, selectedIndex, pair);
        }
    }

    /**
     * Hands the decoded cells to the view, keeping the current cell transforms unless this is the
     * first load. It resets the loading flags, enables saving and posts layoutHandler to finish
     * the mode buttons. A picture replaced through editIndex is refreshed once here. The
     * "guideFirst" preference is set the first time.
     */
    private void onCellsLoaded() {
        if (puzzleView != null) {
            if (!firstLoad) {
                puzzleView.setKeepCellsState(true);
            }
            puzzleView.loadCells(cellBitmaps, imagePaths, false);

            if (editIndex != -1) {
                refreshCells();
                editIndex = -1;
            }

            saveReady = true;
            reloadCells = false;
            forceReload = false;
            needsRefresh = true;

            addingImages = false;

            setSaveEnabled(true);
            layoutHandler.sendEmptyMessageDelayed(0, 0);

            boolean guideFirst = PrefsUtil.getBoolean("guideFirst", false);
            if (!guideFirst) {
                PrefsUtil.putBoolean("guideFirst", true);
                Message msg = new Message();
                msg.obj = PuzzleActivity.this;
                Handler guideHandler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        return true;
                    }
                });

                guideHandler.sendMessageDelayed(msg, 400);
            }
        }
    }

    /**
     * True when any cell is null or recycled, which makes showCells start a decode. An empty list
     * gives false.
     */
    private boolean hasMissingCells() {
        boolean result = false;
        int len = cellBitmaps.size();
        Bitmap bm;
        for (int i = 0; i < len; i++) {
            bm = cellBitmaps.get(i);
            if (bm == null || bm.isRecycled()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Small thumbnails are loaded first and shown right away. ImageLoadThread replaces them with
     * full cells.
     */
    private void loadThumbnails() {
        int pictureCount = imagePaths.size();
        for (int i = 0; i < pictureCount; i++) {
            Bitmap bm = thumbBitmaps.get(i);
            if (bm == null || bm.isRecycled()) {
                String path = imagePaths.get(i);
                Bitmap thumb = BitmapHelper.loadThumbnail(
                        getApplicationContext(), path);
                thumbBitmaps.set(i, thumb);
            }
        }
        puzzleView.loadCells(thumbBitmaps, imagePaths, true);
        puzzleView.invalidate();
    }

    long timeStamp = 0;

    /**
     * Fits the frame ratio into imageLayout, or into the last known screen size if imageLayout is
     * not laid out yet. For example, 720 × 1000 for a 1440 × 1920 frame: 1440 * 1000 ≥ 1920 * 720,
     * so the width is the limit and the size is 720 × 960. Returns false when no size is known.
     */
    private boolean measureFrame() {
        int height = imageLayout.getHeight();
        int width = imageLayout.getWidth();
        if (height == 0 || width == 0) {
            width = frameWidth;
            height = frameHeight;
        }
        boolean result = true;
        if (width * height != 0) {
            int newWidth = 0;
            int newHeight = 0;
            if (frameSpec.width * height >= frameSpec.height * width) {
                newWidth = width;
                newHeight = frameSpec.height * width / frameSpec.width;
                PrefsUtil.putBoolean("shortFlag", false);
                shortFlag = false;
            } else {
                // In the height-limited case, screens under 4 inches switch shortFlag on and off
                // on each call; larger screens always clear it. The flag is persisted.
                if (!shortFlag
                        && ApplicationUtils.getScreenDiagonalInches() < 4) {
                    PrefsUtil.putBoolean("shortFlag", true);
                    shortFlag = true;
                } else {
                    PrefsUtil.putBoolean("shortFlag", false);
                    shortFlag = false;
                }

                // The joined mode always fills the width and scrolls, instead of shrinking to fit
                // the height.
                if (currentMode == 2) {
                    newWidth = width;
                    newHeight = frameSpec.height * width / frameSpec.width;
                } else {
                    newWidth = frameSpec.width * height / frameSpec.height;
                    newHeight = height;
                }
            }
            // The preference is written only when the size changes, using the packing that
            // onCreate reads back.
            if (frameWidth != newWidth || frameHeight != newHeight) {
                frameWidth = newWidth;
                frameHeight = newHeight;
                PrefsUtil.putInt("frame_show_size",
                        frameWidth << 16 | frameHeight);
            }
        } else {
            result = false;
        }

        return result;
    }

    private Bitmap snapshot = null;

    /**
     * Zero sizes and missing params are ignored. Returns true in every case.
     */
    private boolean setViewSize(View v, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (params != null && width != 0 && height != 0) {
            params.width = width;
            params.height = height;
            v.setLayoutParams(params);
        }
        return true;
    }

    private boolean modeSwitching = false;

    /**
     * prepareModeSwitch has already set currentMode and removed the old view. Each mode gets a new
     * view. Freedom mode keeps selectedIndex and picks a random page and background, and the other
     * modes restore the kept index.
     */
    private void switchMode(int mode) {

        prepareModeSwitch(mode);

        if (mode == 1) {
            editPanel.loadFreedomThumbs();
            puzzleView = new CollageView(this);

            savedSelection = selectedIndex;
            randomizeFreedom();
            animator.setViews(imageView, tmpImageView);
        } else if (mode == 2) {
            editPanel.loadImageThumbs();
            puzzleView = new PuzzleScrollLayout(this);
            if (savedSelection != -1) {
                selectedIndex = savedSelection;
            }
            ((PuzzleScrollLayout) puzzleView).setScrollView(erectRoot);
            ((PuzzleScrollLayout) puzzleView).setScrollContainer(erectLayout);
            animator.setViews(erectImageView, erectTmpImageView);
        } else {
            if (imagePaths.size() < 2) {
            }
            editPanel.loadImageThumbs();
            puzzleView = new PuzzleLayout(this);
            if (savedSelection != -1) {
                selectedIndex = savedSelection;
            }
            animator.setViews(imageView, tmpImageView);
        }
        // lastMode still holds the previous mode here, because buildFrameSpec updates it later in
        // resetFrame. Leaving freedom mode restores the background type, and entering it sets type
        // 3.
        if (lastMode == 1) {
            bgType = lastBgType;
        }
        // 切入半自由
        if (currentMode == 1) {
            lastBgType = bgType;
            bgType = 3;
        }

        FrameLayout.LayoutParams puzzleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        puzzleParams.gravity = Gravity.TOP;

        if (puzzleView instanceof PuzzleScrollLayout) {
            erectRoot.setVisibility(View.VISIBLE);
            puzzleLayout.setVisibility(View.GONE);
            puzzleParams.gravity = Gravity.CENTER;
            erectLayout.addView(puzzleView, puzzleParams);
            erectRoot.scrollTo(0, 0);
        } else {
            puzzleLayout.setVisibility(View.VISIBLE);
            erectRoot.setVisibility(View.GONE);
            puzzleParams.gravity = Gravity.CENTER;
            puzzleLayout.addView(puzzleView, puzzleParams);
        }

        puzzleView.setPuzzleStyle(imagePaths.size());

        // During an animated switch the new cells stay hidden until the reveal finishes.
        if (!cellRects.isEmpty() && modeSwitching) {
            setCellsVisibility(View.INVISIBLE);
        }

        puzzleView.setOnPuzzleListener(collageCallback);

        ViewGroup.LayoutParams detectParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A fresh detect view is added at the bottom of imageLayout for the new mode. When it
        // fires, it schedules a relayout with a cell reload.
        imageLayout.removeView(detectView);
        detectView = new TouchDetectView(this);
        imageLayout.addView(detectView, 0, detectParams);

        detectView.setOnDetectListener(new TouchDetectView.OnDetectListener() {
            @Override
            public void onDetect() {
                scheduleRelayout();
                saveReady = true;
                reloadCells = true;
            }
        });
        // Tiles are loaded before resetFrame, because buildFrameSpec aligns the frame to their
        // sizes.
        firstLoad = true;
        loadFrameBitmaps();
        resetFrame();
        clampTemplateSelection();
    }

    /**
     * Uses clickability, and the loading overlay is shown while the buttons are blocked.
     */
    private void setModeButtonsEnabled(boolean enable) {
        Button b1 = (Button) findViewById(R.id.button_template);
        Button b2 = (Button) findViewById(R.id.button_freedom);
        Button b3 = (Button) findViewById(R.id.button_erect);
        if (b1 != null) {
            b1.setClickable(enable);
            b2.setClickable(enable);
            b3.setClickable(enable);
            if (!enable) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingProgress.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cell rectangles are captured while the old view is still attached. Any swaps are undone so
     * the new mode starts from the original order.
     */
    private void prepareModeSwitch(int mode) {
        loadingProgress.setVisibility(View.VISIBLE);
        setModeButtonsEnabled(false);

        closeEditor(false);

        if (puzzleView != null && modeSwitching) {
            captureCellRects();
        }
        currentMode = mode;
        if (puzzleView != null) {
            if (puzzleView instanceof PuzzleScrollLayout) {
                erectLayout.removeView(puzzleView);
            } else {
                puzzleLayout.removeView(puzzleView);
            }
            puzzleView.releaseCells();
        }

        restoreChangedCells();

        // Switching into or out of the joined mode recycles cells whose picture is wider than 2:1.
        // hasMissingCells then reports them, and they are decoded again through createThumbnail
        // for the new mode.
        if (mode == 2 || lastMode == 2) {
            for (int i = 0; i < imagePaths.size(); i++) {
                String path = imagePaths.get(i);
                BitmapUtils.Size2 size2 = BitmapUtils.getImageSize(path);
                float aratio = 1.0f * size2.width / size2.height;
                if (aratio > 2.0f) {
                    Bitmap bitmap = cellBitmaps.get(i);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }
        restoreView.setVisibility(View.GONE);
    }

    // 加载全新边框
    private void resetFrame() {
        // 重置尺寸比例
        if (sizeIndex != 1) {
            sizeIndex = 1;
            editPanel.setSizeSelection(sizeIndex);
        }
        rebuildFrame = true;
        frameChanged = true;
        pendingChange = false;

        needsRefresh = false;
        animator.setContainer(puzzleView);

        reloadCells = true;

        updateFrame();
        initEditController();
        handler.sendEmptyMessage(1600);
    }

    private boolean reloadCells;
    private boolean needsRefresh;
    private boolean forceReload;
    private boolean frameChanged;

    /**
     * Swaps the same two slots in all three parallel lists, leaving originalPaths alone so
     * restoreChangedCells can undo the swap.
     */
    private void swapCellData(int a1, int a2) {

        String b1 = imagePaths.get(a1);
        String b2 = imagePaths.get(a2);
        Bitmap c1 = cellBitmaps.get(a1);
        Bitmap c2 = cellBitmaps.get(a2);
        Bitmap d1 = thumbBitmaps.get(a1);
        Bitmap d2 = thumbBitmaps.get(a2);

        imagePaths.set(a1, b2);
        imagePaths.set(a2, b1);
        cellBitmaps.set(a1, c2);
        cellBitmaps.set(a2, c1);
        thumbBitmaps.set(a1, d2);
        thumbBitmaps.set(a2, d1);

    }

    private CollageDrawer drawer;

    private Paint paint;

    private Canvas saveCanvas;

    private long saveThreadId = 0;

    /**
     * Builds the renderer for a save from the output frame size, the on-screen size and the photo
     * rectangle. Mode 1 uses RotatedCollageRenderer, mode 2 RoundedCollageRenderer and other
     * values AutoRotateCollageRenderer.
     */
    private void createDrawer(int rendererMode) {
        if (frameSpec != null) {
            CollageBounds bounds = new CollageBounds();
            bounds.width = frameSpec.width;
            bounds.height = frameSpec.height;
            bounds.originalWidth = frameWidth;
            bounds.originalHeight = frameHeight;
            bounds.clipRect = new Rect(frameSpec.photoRect);
            switch (rendererMode) {
            case 1:
                drawer = new RotatedCollageRenderer(bounds, puzzleView,
                        imagePaths);
                break;
            case 2:
                drawer = new RoundedCollageRenderer(bounds, puzzleView,
                        imagePaths);
                break;
            default:
                drawer = new AutoRotateCollageRenderer(bounds, puzzleView,
                        imagePaths);
            }
            drawer.setListener(drawerCallback);
        }
    }

    /**
     * Slots changed by template-mode swaps. Each slot is recorded once.
     */
    private final ArrayList<Integer> changedIndexes = new ArrayList<Integer>();

    /**
     * Recycles the bitmaps at swapped slots, which hold pictures in swapped order, and resets
     * imagePaths to originalPaths. The cells then decode again in the original order. Slots past
     * the end of the list, left over after a removal, are skipped.
     */
    private void restoreChangedCells() {
        if (!changedIndexes.isEmpty()) {
            for (Integer a1 : changedIndexes) {
                if (a1 > imagePaths.size() - 1) {
                    continue;
                }
                Bitmap thumb = thumbBitmaps.get(a1);
                Bitmap thumb2 = cellBitmaps.get(a1);
                if (thumb != null && !thumb.isRecycled()) {
                    thumb.recycle();
                    thumbBitmaps.set(a1, null);
                }
                if (thumb2 != null && !thumb2.isRecycled()) {
                    thumb2.recycle();
                    cellBitmaps.set(a1, null);
                }
            }
            changedIndexes.clear();
            imagePaths = new ArrayList<String>(originalPaths);
        }
    }

    /**
     * Slot whose picture is being replaced through the picker; -1 when there is none.
     */
    private int editIndex = -1;

    private int touchedIndex;

    /**
     * Action codes from the views and the editor: 0 and 6 only hide the tools, 1 removes the cell,
     * 2 replaces its picture, 3 rotates it 90°, 4 flips it horizontally, 5 flips it vertically.
     * Rotations and flips show the restore button.
     */
    private void applyCellAction(int typeExt, int touchIndex) {
        Bitmap thumb2 = null;
        Bitmap thumb = null;
        CollageCell cell;
        switch (typeExt) {
        case 0:
        case 6:
            hideMiddleTools();
            break;
        case 1:
            pendingChange = false;
            puzzleView.setChange(false);

            closeEditor(false);
            hideMiddleTools();
            // Slots are removed from the working lists at the same index so that paths, bitmaps
            // and cells stay aligned. The original order drops the same path, or the same slot
            // when a repick has replaced that path.
            thumb2 = thumbBitmaps.remove(touchIndex);
            thumb = cellBitmaps.remove(touchIndex);
            if (!originalPaths.remove(imagePaths.remove(touchIndex)) && touchIndex < originalPaths.size()) {
                originalPaths.remove(touchIndex);
            }
            puzzleView.removeCell(touchIndex);
            // Template mode animates the removal the same way a template pick does. The other
            // modes relayout at once.
            if (currentMode == 0) {
                pendingChange = false;
                animatingCells = true;
                needsRefresh = true;

                refreshCells();
                captureCellRects();

                setCellsVisibility(View.INVISIBLE);

                reloadCells = true;
                handler.removeMessages(1601);
                handler.sendEmptyMessage(1601);
                if (imagePaths.size() < 2) {
                }
            } else {
                if (currentMode == 1) {
                    puzzleView.markMarginChanged();
                }
                updateFrame();
                layoutCells();

                needsRefresh = true;
                refreshCells();
            }
            // The removed bitmaps are recycled only after the view has dropped the cell.
            BitmapUtils.recycleBitmap(thumb2);
            BitmapUtils.recycleBitmap(thumb);

            // The editor is rebuilt and the template selection clamped, because the picture count
            // has changed.
            initEditController();
            clampTemplateSelection();
            break;
        case 2:
            pendingChange = false;
            hideMiddleTools();
            // editIndex tells onActivityResult which slot to replace. suspended false makes
            // onResume reload the cells.
            editIndex = touchIndex;

            suspended = false;
            Intent intent = new Intent();
            intent.setClass(this, LoadPictureActivity.class);
            intent.putExtra("fromPuzzle", true);
            intent.putExtra("intoMileRo", true);
            if (imageFolder != null) {
                intent.putExtra("image_folder", imageFolder);
            }
            // 单张选取模式
            intent.putExtra("selectOne", true);
            startActivityForResult(intent, 255);

            break;
        case 3:
            restoreView.setVisibility(View.VISIBLE);
            pendingChange = false;
            cell = puzzleView.getCell(touchIndex);
            cell.rotate90();
            puzzleView.setKeepCellsState(true);
            // Template cells also record the rotation, so swapCells can carry it to the other
            // slot.
            if (currentMode == 0) {
                ((RotateRecordImageView) cell).recordRotate(90.0f);
            }
            break;
        case 4:
            restoreView.setVisibility(View.VISIBLE);
            pendingChange = false;
            cell = puzzleView.getCell(touchIndex);
            cell.flipHorizontal();

            puzzleView.setKeepCellsState(true);
            if (currentMode == 0) {
                ((RotateRecordImageView) cell).recordRotate(-1.0f);
            } else if (currentMode == 2) {
                ((FlipImageView) cell).toggleFlipH();
            }
            break;
        case 5:
            restoreView.setVisibility(View.VISIBLE);
            pendingChange = false;
            cell = puzzleView.getCell(touchIndex);
            cell.flipVertical();
            puzzleView.setKeepCellsState(true);
            if (currentMode == 0) {
                ((RotateRecordImageView) cell).recordRotate(-1.0f);
            } else if (currentMode == 2) {
                ((FlipImageView) cell).toggleFlipV();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads the rectangle from the cell's FrameLayout margins and fixed size, so the cell must
     * have FrameLayout params with explicit width and height.
     */
    private Rect cellRect(View cell) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = left + params.width;
        int bottom = top + params.height;
        Rect r = new Rect(left, top, right, bottom);
        return r;
    }

    /**
     * The bitmaps are read before swapCellData, so each cell gets the source size of the bitmap it
     * now shows.
     */
    private void swapCells(int from, int to) {
        CollageCell cell1 = puzzleView.getCell(from);
        CollageCell cell2 = puzzleView.getCell(to);
        Bitmap bitmap1 = cellBitmaps.get(from);
        Bitmap bitmap2 = cellBitmaps.get(to);
        swapCellData(from, to);

        boolean zoom2 = cell1.isZoomIn();

        boolean zoom1 = cell2.isZoomIn();
        if (currentMode == 0) {
            puzzleView.setKeepCellsState(true);

            // For example, cells 300 and 500 px wide shift matrix1 by +100 px and matrix2 by −100
            // px horizontally.
            Matrix matrix1 = new Matrix(cell1.getCurMatrix());
            Matrix matrix2 = new Matrix(cell2.getCurMatrix());
            // Shifted by half the cells' size difference, a picture centred in one cell is
            // centred in the other.
            matrix1.postTranslate((cell2.getDstWidth() - cell1.getDstWidth()) / 2f, (cell2.getDstHeight() - cell1.getDstHeight()) / 2f);
            matrix2.postTranslate((cell1.getDstWidth() - cell2.getDstWidth()) / 2f, (cell1.getDstHeight() - cell2.getDstHeight()) / 2f);
            RotateRecordImageView recordView1 = (RotateRecordImageView) cell1;
            RotateRecordImageView recordView2 = (RotateRecordImageView) cell2;
            // The rotation records are exchanged along with the pictures, so each keeps its
            // rotation in the new slot.
            ArrayList records1 = recordView1.getRotateRecords();
            ArrayList records2 = recordView2.getRotateRecords();
            recordView1.reset();
            recordView2.reset();
            recordView1.restoreRecords(records2);
            recordView2.restoreRecords(records1);

            puzzleView.loadCells(cellBitmaps, imagePaths, false);

            cell1.setSourceSize(bitmap2.getWidth(), bitmap2.getHeight());
            cell2.setSourceSize(bitmap1.getWidth(), bitmap1.getHeight());
            cell1.setCurMatrix(matrix2);
            cell2.setCurMatrix(matrix1);

            cell1.updateMatrix(true);
            cell2.updateMatrix(true);
            animateSwap(from, to);

            if (!changedIndexes.contains(from)) {
                changedIndexes.add(from);
            }
            if (!changedIndexes.contains(to)) {
                changedIndexes.add(to);
            }
        } else if (currentMode == 2) {
            // The joined mode exchanges each cell's scale state and relayouts, because cell
            // heights depend on the pictures.
            FlipImageView fliper1 = (FlipImageView) cell1;
            FlipImageView fliper2 = (FlipImageView) cell2;
            int state1 = fliper1.getScaleState();
            fliper1.setscaleState(fliper2.getScaleState());
            fliper2.setscaleState(state1);

            puzzleView.setKeepCellsState(true);
            layoutCells();
            puzzleView.loadCells(cellBitmaps, imagePaths, false);
        }
        // The zoom flags are exchanged last, after the cells have reloaded.
        cell1.setZoom(zoom1);
        cell2.setZoom(zoom2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // 1602 (save), 1604 (save and share) and 1609 (save and leave) share a progress dialog.
        // Back cancels the running save, and returning false still lets the dialog handle the key
        // itself.
        case 1602:
        case 1604:
        case 1609:
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelSaveTask();
                    }
                    return false;
                }

            });
            dialog = progressDialog;
            break;
        case 1608:
            MessageDialog msgDlg = new MessageDialog(this, R.style.DialogStyle);
            dialog = msgDlg;
            msgDlg.setCanceledOnTouchOutside(false);
            msgDlg.setMessage(R.string.edit_save_dialog);
            msgDlg.setPositiveText(R.string.collage_view_middle_save);
            msgDlg.setNegativeText(R.string.edit_nosave);

            msgDlg.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {

                @Override
                public void onClick(int which, Dialog dialog) {
                    dialog.dismiss();
                    // Button 0 saves and then leaves through 1609. Button 1 leaves without saving.
                    if (which == 0) {
                        handler.removeMessages(1609);
                        handler.sendEmptyMessage(1609);
                    } else if (which == 1) {
                        if (adManager.checkAdPlacement("PuzzleActivity")) {
                            if (adManager.isAdReady(AdManager.AdPlacement.autoReview)) {
                                adManager.showAd(true, AdManager.AdPlacement.autoReview);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Does nothing unless a save is running. Setting saveThreadId to 0 makes that SaveThread treat
     * its work as cancelled and delete any file it wrote. The frame and cells are then rebuilt
     * through 1600.
     */
    private void cancelSaveTask() {
        if (saveThreadId != 0) {
            saveThreadId = 0;
            saveReady = true;
            reloadCells = true;
            clearSnapshot();
            loadingProgress.setVisibility(View.VISIBLE);
            setModeButtonsEnabled(false);
            handler.sendEmptyMessage(1600);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case 1602:
        case 1604:
        case 1609:
            dialog.setContentView(R.layout.puzzle_save_dialog);
            break;
        default:
            break;

        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Stores one rectangle per picture and a snapshot of the current screen, so the reveal
     * animation can start from the old layout.
     */
    private void captureCellRects() {
        int pictureCount = imagePaths.size();
        loadingView.setVisibility(View.VISIBLE);
        cellRects.clear();
        int i;
        CollageCell cell;
        for (i = 0; i < pictureCount; i++) {
            cell = puzzleView.getCell(i);
            Rect frame = cellRect(cell);
            cellRects.add(frame);
        }
        takeSnapshot();
    }

    /**
     * Copies the drawing cache of the visible container (erectRoot in the joined mode) as
     * ARGB_4444. The cache bitmap is recycled unless the copy is the same object. If memory runs
     * out, the snapshot stays null and the overlay shows nothing.
     */
    private void takeSnapshot() {
        if (currentMode != 2) {
            puzzleLayout.setDrawingCacheEnabled(true);
            Bitmap mask = puzzleLayout.getDrawingCache();
            if (mask != null) {
                BitmapUtils.recycleBitmap(snapshot);
                snapshot = null;
                try {
                    snapshot = mask
                            .copy(Bitmap.Config.ARGB_4444, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (mask != snapshot) {
                    mask.recycle();
                }
            }
            puzzleLayout.setDrawingCacheEnabled(false);
        } else {
            erectRoot.setDrawingCacheEnabled(true);
            Bitmap shot = erectRoot.getDrawingCache();
            if (shot != null) {
                BitmapUtils.recycleBitmap(snapshot);
                snapshot = null;
                try {
                    snapshot = shot
                            .copy(Bitmap.Config.ARGB_4444, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (shot != snapshot) {
                    shot.recycle();
                }
            }
            erectRoot.setDrawingCacheEnabled(false);
        }
        animTmpView.setVisibility(View.VISIBLE);
        animTmpView.setImageBitmap(snapshot);
        animTmpView.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Drops and recycles the snapshot, hides the overlay and turns off both drawing caches.
     */
    private void clearSnapshot() {
        if (animTmpView != null) {
            animTmpView.setImageBitmap(null);
            if (snapshot != null) {
                snapshot.recycle();
                snapshot = null;
            }
        }
        animTmpView.setVisibility(View.GONE);
        puzzleLayout.setDrawingCacheEnabled(false);
        erectRoot.setDrawingCacheEnabled(false);
    }

    /**
     * Needs a cell in the view for every picture.
     */
    private void setCellsVisibility(int visibility) {
        int pictureCount = imagePaths.size();
        for (int i = 0; i < pictureCount; i++) {
            CollageCell cell = puzzleView.getCell(i);
            cell.setVisibility(visibility);
        }
    }

    private boolean animatingCells = false;
    private boolean revealShown = false;

    /**
     * Runs once per change, because revealShown is cleared only in the animator's onEnd. Freedom
     * mode animates shadowed copies of the cells. progressHandler redraws the view throughout the
     * 700 ms animation.
     */
    private void startReveal() {
        if (!revealShown) {
            setModeButtonsEnabled(false);
            revealShown = true;
            if (currentMode == 1) {
                ((CollageView) puzzleView).setShowFlag(false);
            }
            if (currentMode != 1) {
                animator.animateRects(imagePaths.size(), cellRects, false);
            } else {
                ArrayList<Bitmap> freedomBitmaps = new ArrayList<Bitmap>();
                int index = 0;
                for (Bitmap bitmap : cellBitmaps) {
                    CollageCell cell = puzzleView.getCell(index++);
                    freedomBitmaps.add(BitmapHelper.frameWithShadow(bitmap,
                            cell.getWidth(), cell.getHeight(), true));
                }
                animator.animateRectsWithBitmaps(imagePaths.size(), cellRects,
                        freedomBitmaps, false);
            }
            progressHandler.sendEmptyMessage(700);
        }
    }

    private void animateSwap(int i1, int i2) {
        CollageCell firstCell = puzzleView.getCell(i1);
        CollageCell secondCell = puzzleView.getCell(i2);
        animator.animateSwap(firstCell, secondCell);
        progressHandler.sendEmptyMessage(500);
    }

    /**
     * isAlreadySaved can clear pendingChange as a side effect. While animating or switching modes,
     * only the keep-state flag is cleared.
     */
    private void refreshCells() {
        if (isAlreadySaved()) {
            puzzleView.markMarginChanged();
        }

        if (needsRefresh && !modeSwitching) {
            if (currentMode != 1) {
                puzzleView.selectOnly(true, editIndex);
            }
        } else if (currentMode != 1) {
            puzzleView.setKeepCellsState(false);
        }
    }

    /**
     * Lays the cells out, then queues the reveal if an animation is pending. Missing cells show
     * thumbnails and start one ImageLoadThread at a time, and the full cells arrive later through
     * 1606. If all cells are present, they load at once.
     */
    private void showCells() {
        refreshCells();
        layoutCells();
        if (modeSwitching || animatingCells) {
            saveProgressHandler.sendEmptyMessage(0);
        } else {
            if (currentMode == 1) {
                ((CollageView) puzzleView).setShowFlag(true);
            }
        }
        if (hasMissingCells()) {
            loadThumbnails();
            paused = false;
            if (!loadingImages) {
                loadingImages = true;
                new ImageLoadThread().start();
            }
        } else {
            onCellsLoaded();
        }
    }

    /**
     * Only loadBitmap does work. It decodes each picture cropped for the current mode when the
     * renderer asks.
     */
    private final CollageDrawer.Callback drawerCallback = new CollageDrawer.Callback() {

        @Override
        public void onDrawStart() {
        }

        @Override
        public void onItemDrawn() {
        }

        @Override
        public void onDrawFinish() {
        }

        @Override
        public void onError() {
        }

        @Override
        public Bitmap loadBitmap(String path,
                BitmapUtils.Size2 size, int width, int height) {
            return BitmapHelper.decodeCropped(currentMode, path,
                    size, width, height);
        }

    };

    private final CollageCallback collageCallback = new CollageCallback() {

        @Override
        public void onAction(int action, int index) {
            applyCellAction(action, index);
            markUnsaved();
        }

        @Override
        public void onToggle(boolean showMiddleTools) {
            // Toggle, swap-end and drag-end events are acted on at most once per 600 ms.
            if (checkClickInterval(600)) {
                if (showMiddleTools) {
                    hideMiddleTools();
                }
                if (currentMode == 1) {
                    if (showMiddleTools) {
                        restoreView.setVisibility(View.VISIBLE);
                    }
                } else {
                    restoreView.setVisibility(View.VISIBLE);
                }
                markUnsaved();
            }
        }

        @Override
        public void onTouch(int touchIndex, View cell, float touchX,
                float touchY) {
            hideMiddleTools();
            if (editController != null) {
                // A touch while the editor is open only closes it. Otherwise the touched slot is
                // stored for the editor's actions.
                if (editController.isEditing()) {
                    closeEditor(true);
                } else {
                    touchedIndex = touchIndex;
                    if (currentMode == 2) {
                        erectLayout.getWidth();
                    } else {
                        puzzleLayout.getWidth();
                    }
                    int layoutHeight;
                    if (currentMode == 2) {
                        layoutHeight = erectLayout.getHeight();
                    } else {
                        layoutHeight = puzzleLayout.getHeight();
                    }
                    // The touch point is kept 20 dp from the cell edges and then shifted by half
                    // the space around the puzzle view. For example, at density 2 the padding is
                    // 40, so touchX 290 in a 300 px cell becomes 260. The joined mode also passes
                    // its scroll offset.
                    int padding = (int) (20 * ApplicationUtils.getDensity());
                    int width = imageLayout.getWidth() - padding;
                    int height;
                    if (frameHeight < imageLayout.getHeight()) {
                        height = imageLayout.getHeight() - padding;
                    } else {
                        height = layoutHeight - padding;
                    }
                    int moveX = (width - puzzleView.getWidth()) / 2;
                    int moveY = (height - puzzleView.getHeight()) / 2;
                    if (touchX > cell.getWidth() - padding) {
                        touchX = (float) (cell.getWidth() - padding);
                    } else if (touchX < padding) {
                        touchX = padding;
                    }
                    if (touchY > cell.getHeight() - padding) {
                        touchY = (float) (cell.getHeight() - padding);
                    } else if (touchY < padding) {
                        touchY = padding;
                    }
                    touchX += moveX;
                    touchY += moveY;
                    int scrollY = currentMode == 2 ? erectRoot.getScrollY() : 0;
                    editController.showEditor(cell, touchX, touchY, scrollY);
                }
            }
        }

        @Override
        public void onSwap(int from, int to) {
            swapCells(from, to);
            markUnsaved();
            if (checkClickInterval(600)) {
                hideMiddleTools();
                restoreView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDragEnd(int from, int to) {
            if (checkClickInterval(600)) {
                markUnsaved();
                hideMiddleTools();
                restoreView.setVisibility(View.VISIBLE);
            }
        }
    };

    private int invalidateElapsed = 0;

    /**
     * msg.what is the total redraw time in milliseconds. The view is redrawn every 50 ms until
     * that is reached, e.g. 500 gives ten redraws. The elapsed counter is shared by every chain.
     */
    private final Handler progressHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (puzzleView != null) {
                puzzleView.invalidate();
            }
            invalidateElapsed += 50;
            if (invalidateElapsed < msg.what) {
                progressHandler.sendEmptyMessageDelayed(msg.what, 50);
            } else {
                invalidateElapsed = 0;
            }
            return true;
        }
    });

    /**
     * Any message starts the reveal, which then runs after the current layout call has returned.
     */
    private final Handler saveProgressHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            startReveal();
            return true;
        }
    });

    private final Handler layoutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // After the cells load, mode buttons come back unless an animation still holds them.
            // The checked radio is synced, and restoreRequested and firstLoad are reset.
            if (!modeSwitching && !animatingCells) {
                setModeButtonsEnabled(true);
            }
            checkModeButton(currentMode);
            if (firstLoad && !modeSwitching || restoreRequested || lastMode == 2) {
                restoreRequested = false;
            }
            firstLoad = false;
            return true;
        }
    });

    /**
     * Decodes missing cells in the background and stops early when paused or when a save starts. A
     * path that appears more than once is decoded only once; later slots copy the first bitmap, as
     * ARGB_8888 on multi-core devices with plenty of memory and RGB_565 otherwise. 1606 is posted
     * only when the loop was not interrupted.
     */
    class ImageLoadThread extends Thread {
        @Override
        public void run() {
            HashMap<String, Integer> paths = new HashMap<String, Integer>();
            loadingImages = true;
            FileLogger.info(TAG, "ImageThread run");
            for (int i = 0; paused != true && i < imagePaths.size()
                    && saveThreadId == 0; i++) {
                Bitmap bitmap = cellBitmaps.get(i);
                if (bitmap == null || bitmap.isRecycled()) {
                    String path = imagePaths.get(i);
                    Integer index = paths.get(path);
                    if (index == null) {
                        bitmap = BitmapHelper.createThumbnail(path,
                                currentMode);
                        paths.put(path, i);
                    } else {
                        Bitmap source = cellBitmaps.get(index);
                        if (source != null && !source.isRecycled()) {
                            if (ApplicationUtils.isMultiCoreHighMemory()) {
                                bitmap = source.copy(Bitmap.Config.ARGB_8888,
                                        true);
                            } else {
                                bitmap = source.copy(Bitmap.Config.RGB_565,
                                        true);
                            }
                        }
                    }
                    cellBitmaps.set(i, bitmap);
                }
            }
            paths.clear();
            if (paused != true && saveThreadId == 0 && handler != null) {
                handler.removeMessages(1606);
                handler.sendEmptyMessageDelayed(1606, 100);
            }
        }
    }

    /**
     * Each slot is set to null before its bitmap is recycled. The list keeps its size, so indexes
     * stay aligned.
     */
    private void recycleBitmaps(List<Bitmap> bitmaps) {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bm = bitmaps.get(i);
                bitmaps.set(i, null);
                BitmapUtils.recycleBitmap(bm);
            }
        }
    }

    /**
     * action is the dialog id (1602, 1604 or 1609). The thread's id in saveThreadId is its
     * ownership token, and cancelSaveTask clears it.
     */
    class SaveThread extends Thread {
        int action;

        public SaveThread(int actionExt) {
            action = actionExt;
        }

        @Override
        public void run() {
            saveThreadId = this.getId();
            pendingChange = doSave(action);
            saveReady = !pendingChange;
            saveThreadId = 0;

            if (handler != null) {
                // A save requested while this one was running is replayed through the main handler
                // instead of reporting this result.
                if (pendingDialog) {
                    handler.removeMessages(pendingDialogId);
                    handler.sendEmptyMessage(pendingDialogId);
                    pendingDialog = false;
                } else {
                    if (action == 1602) {
                        handler.removeMessages(1603);
                        handler.sendEmptyMessage(1603);
                    } else if (action == 1604) {
                        handler.removeMessages(1605);
                        handler.sendEmptyMessage(1605);
                    } else if (action == 1609) {
                        handler.removeMessages(1610);
                        handler.sendEmptyMessage(1610);
                    }
                }
                // 1611 is posted after every save, whether it succeeded or not. It flushes the
                // cells, shows the toast after a successful save and rebuilds the frame through
                // 1600.
                handler.removeMessages(1611);
                handler.sendEmptyMessage(1611);
            }
        }

        /**
         * The labelled block leaves early on any failure. Modes 0 and 2 draw the tiled frame
         * directly. Freedom mode first builds a full-size background and gives up if it is null or
         * the save was cancelled. The save fails unless every picture is drawn.
         */
        private synchronized boolean doSave(int actionExt) {
            String path = null;
            boolean dir = true;
            boolean image = false;
            boolean result = false;
            Bitmap bitmap = null;
            save: {
                try {
                    createDrawer(currentMode);
                    if (currentMode == 0) {
                        saveCanvas = drawer.drawCollage(innerBitmap, sideBitmap, 0xffffff);
                    } else if (currentMode == 2) {
                        saveCanvas = drawer.drawCollage(innerBitmap, sideBitmap, 0xffffff);
                    } else {
                        FileLogger.debug(TAG, "before init imageBitmap");
                        bitmap = createFrameBitmap(frameSpec.width, frameSpec.height);
                        if (bitmap != null) {
                            FileLogger.debug(
                                    TAG,
                                    "background size : " + bitmap.getWidth() + "*"
                                            + bitmap.getHeight());
                            image = true;
                        }
                        if (saveThreadId != getId() || !image) {
                            dir = image;
                            break save;
                        }
                        FileLogger.debug(TAG, "after init imageBitmap");

                        saveCanvas = drawer.createCanvas(bitmap);
                    }
                    saveCanvas.setDrawFilter(drawFilter);
                    saveCanvas.save();
                    FileLogger.debug(TAG, "before drawGrid");
                    int pictureCount = imagePaths.size();
                    int drawedCount = drawer.drawTo(paint, saveCanvas);
                    if (drawedCount != pictureCount) {
                        dir = false;
                    }
                } catch (OutOfMemoryError e) {
                    dir = false;
                    break save;
                } catch (Exception e) {
                    e.printStackTrace();
                    dir = false;
                    break save;
                }
                try {
                    FileLogger.debug(TAG, "after drawGrid");
                    saveCanvas.restore();
                    // The file is written only while this thread still owns the save. It is
                    // registered only if it was written and the save was still not cancelled.
                    if (saveThreadId == getId() && dir) {
                        FileLogger.debug(TAG, "before saveImage");

                        int imageType = MediaFiles.TYPE_COLLAGE;
                        if (currentMode == 2) {
                            imageType = MediaFiles.TYPE_ERECT;
                        }

                        path = MediaFiles.newPhotoPath(imageType);
                        dir = drawer.saveBitmap(bitmap, path,
                                imageType);

                        FileLogger.debug(TAG, "after saveImage");
                        if (saveThreadId == getId() && dir) {
                            savedPath = path;
                            drawer.registerImage(path);
                            FileLogger.debug(TAG, "DataBaseHelper success = " + dir);
                        }
                    } else {
                        path = null;
                    }
                } catch (OutOfMemoryError e) {
                    dir = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    dir = false;
                }
            }

            FileLogger.debug(TAG, "while is over");
            // A cancelled save deletes what it wrote. Otherwise the result is the outcome of the
            // drawing and writing steps.
            if (saveThreadId != Thread.currentThread().getId()) {
                FileUtils.deletePath(path);
            } else {
                result = dir;
            }
            if (result) {
                if (bitmap != null) {
                    BitmapUtils.scaleFit(bitmap, bitmap.getWidth() / 3,
                            bitmap.getHeight() / 3);
                    BitmapUtils.recycleBitmap(bitmap);
                }
            } else {
                BitmapUtils.recycleBitmap(bitmap);
            }
            return result;
        }
    }

    private Handler handler;

    /**
     * 1600 applies the size ratio and rebuilds (arg1 = 1 is the restore path, without a forced
     * margin change). 1601 reloads the frame unless a save dialog is showing. 1602, 1604 and 1609
     * start saves, and 1603, 1605 and 1610 handle their results. 1606 means the cells are decoded,
     * 1607 reapplies the frame, 1611 follows every save, and 9999 shares savedPath through
     * sharePopup.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1600:
            final CollageBuilder.RatioThumb item = editPanel.getCategoryItem(sizeIndex);
            boolean force = true;
            if (msg.arg1 == 1) {
                force = false;
            }
            applyFrameSize(item.getBoundsWidth(), item.getBoundsHeight(), force);
            if (!force) {
                restoreView.setVisibility(View.GONE);
                puzzleView.setKeepCellsState(false);
            } else {
                needsRefresh = true;

                refreshCells();
            }
            break;
        case 1601:
            if (progressDialog == null || !progressDialog.isShowing()) {
                loadFrame();
            }
            break;
        case 1602:
            showDialogOrSave(1602);
            break;
        case 1603:
            handleDialogResult(msg, 1602);
            break;
        case 1604:
            showDialogOrSave(1604);
            break;
        case 1605:
            handleDialogResult(msg, 1604);
            break;
        case 1606:
            loadingImages = false;
            onCellsLoaded();
            setModeButtonsEnabled(true);
            break;
        case 1607:
            imageView.setFrame(null, null);
            erectImageView.setFrame(null, null);
            if (currentMode != 2) {
                applyFrame(imageView);
            } else {
                applyFrame(erectImageView);
            }
            break;
        case 1609:
            showDialogOrSave(1609);
            break;
        case 1610:
            handleDialogResult(msg, 1609);
            break;
        case 1611:
            puzzleView.flushCells();
            // pendingChange is true only when the last save wrote its file.
            if (pendingChange) {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.edit_save_ok)
                                + savedPath, Toast.LENGTH_LONG).show();
            }
            handler.sendEmptyMessage(1600);
            break;
        case 9999:
            sharePopup.setImagePath(savedPath);
            sharePopup.performShare();
            break;
        default:
            break;
        }
        return true;
    }

    private Dialog progressDialog;

    private boolean pendingDialog;

    private int pendingDialogId;

    /**
     * If the last save is still current, no new file is written. saveReady is set false and the
     * result is posted at once, so handleDialogResult takes its success path with the existing
     * savedPath. Otherwise the progress dialog and a snapshot are shown and the save starts 500 ms
     * later. If a save is already running, the request is stored and replayed when that save
     * finishes.
     */
    public void showDialogOrSave(int action) {
        if (isAlreadySaved()) {
            saveReady = false;
            if (action == 1602) {
                handler.removeMessages(1603);
                handler.sendEmptyMessage(1603);
            } else if (action == 1604) {
                handler.removeMessages(1605);
                handler.sendEmptyMessage(1605);
            } else if (action == 1609) {
                handler.removeMessages(1610);
                handler.sendEmptyMessage(1610);
            }
        } else {
            puzzleView.setChange(false);
            showDialog(action);
            if (saveThreadId == 0) {
                takeSnapshot();
                dialogHandler.sendEmptyMessageDelayed(action, 500);
            } else {
                pendingDialogId = action;
                pendingDialog = true;
            }
        }
    }

    // 启动保存线程
    private final Handler.Callback saveCallback = new Handler.Callback() {

        // msg.what carries the action into SaveThread.
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled;
            // When the activity is finishing, the message is left unhandled and no save thread
            // starts.
            if (isFinishing()) {
                handled = false;
            } else {
                new SaveThread(msg.what).start();
                handled = true;
            }
            return handled;
        }
    };

    private final Handler dialogHandler = new WeakCallbackHandler(saveCallback);

    public void handleDialogResult(Message msg, int type) {
        // The dialog is never shown when the save was skipped, so dismissDialog throws
        // IllegalArgumentException then, and that is ignored.
        try {
            dismissDialog(type);
        } catch (IllegalArgumentException e) {
        }
        clearSnapshot();
        if (saveReady) {
            // The save failed or was cancelled: the editor stays open unless the user asked to
            // leave (1609).
            if (type == 1609) {
                if (adManager.checkAdPlacement("PuzzleActivity")) {
                    if (adManager.isAdReady(AdManager.AdPlacement.autoReview)) {
                        adManager.showAd(true, AdManager.AdPlacement.autoReview);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
            reloadCells = true;
            paused = false;
            handler.removeMessages(1600);
            handler.sendEmptyMessage(1600);
        } else {
            // On success, save opens the gallery, share opens the share popup, and save-and-leave
            // closes the editor.
            if (type == 1602) {
                openGallery();
            } else if (type == 1604) {
                showSharePopup(savedPath, sharePosition);
            } else if (type == 1609) {
                if (adManager.checkAdPlacement("PuzzleActivity")) {
                    if (adManager.isAdReady(AdManager.AdPlacement.autoReview)) {
                        adManager.showAd(true, AdManager.AdPlacement.autoReview);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    private String savedPath;

    private int sharePosition;

    private SharePopup sharePopup;
    private boolean paused;

    /**
     * Only after a successful save whose file still exists. Open gallery activities are finished
     * first so only one remains.
     */
    private void openGallery() {
        if (FileUtils.fileExists(savedPath) && !saveReady) {
            suspended = false;
            ActivityStack.finishAllOf(NewGalleryActivity.class);
            Intent intent = new Intent(this, NewGalleryActivity.class);
            intent.putExtra("comeMode", "Capture");
            startActivity(intent);
        }
    }

    private void showSharePopup(String path, int position) {
        // Any share target other than position 0 rebuilds the frame and cells through 1600.
        if (position != 0) {
            reloadCells = true;
            paused = false;
            handler.removeMessages(1600);
            handler.sendEmptyMessage(1600);
        }
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);
        if (sharePopupKey == 20000) {
            sharePopup = new SharePopup(rootLayout,
                    (ViewGroup) findViewById(R.id.layout_title), this, handler);
            sharePopup.show();
        }
    }

    /**
     * Restores the save label and marks the collage unsaved. pendingChange is left alone;
     * isAlreadySaved decides about it later.
     */
    public void markUnsaved() {
        saveButton.setText(getResources().getString(
                R.string.collage_view_middle_save));
        saveReady = true;
    }

    private TouchDetectView detectView;

    private ImageView erectTmpImageView;

    private CollageImageView erectImageView;

    private int currentMode;

    private int lastMode;

    /**
     * addingImages makes onActivityResult treat the single returned image as a freedom background.
     */
    private void pickFreedomImage() {
        addingImages = true;
        Intent intent = new Intent();
        suspended = false;
        intent.setClass(this, LoadPictureActivity.class);
        intent.putExtra("fromPuzzle", true);
        intent.putExtra("selectOne", true);
        startActivityForResult(intent, 255);
    }

    private int roundValue;

    private float marginValue;

    /**
     * Clears the view's cells and then recycles every cell bitmap, leaving null slots that
     * hasMissingCells reports.
     */
    private void releaseCells() {
        if (puzzleView != null) {
            puzzleView.refreshCells();
        }
        recycleBitmaps(cellBitmaps);
    }

    /**
     * True only when a save succeeded, its file still exists and the view reports no change since.
     * A missing file or a reported change clears pendingChange, and it stays false until the next
     * successful save.
     */
    private boolean isAlreadySaved() {
        if (pendingChange) {
            if (!FileUtils.fileExists(savedPath)) {
                pendingChange = false;
            } else if (puzzleView.consumeChange()) {
                pendingChange = false;
            } else {
                pendingChange = true;
            }
        }
        return pendingChange;
    }

}
