/*
 * Shows a just-captured photo for review, offers quick edits (rotate, two preset effects, a
 * watermark and a blur backdrop with a shrunken foreground), then saves the photo and either opens
 * another screen or finishes. onCreate takes the photo from the static pendingPhoto, builds an
 * EditRequest from its capture fields and a ReviewBitmaps preview renderer, then runs a handler
 * sequence: message 0 shows a thumbnail and waits for layout, message 1 starts a background render
 * and the banner, and message 2 shows the rendered bitmap and creates the ReviewEditor that saves
 * the full image. Edit actions send requests to both renderer and saver, and animState tells
 * finishEffect which animation or follow-up to run when the next render lands. Leaving goes
 * through finishOrReturn, whose save result reaches saveAndExit, which dispatches on
 * pendingAction; the activity's monitor guards the flags that decide whether onDestroy or the
 * worker thread releases the renderer.
 */
package milero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.PrefsUtil;
import com.camera.util.WeakCallbackHandler;
import com.camera.util.Watermark;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.database.ImageIndex;
import com.rensabex.BitmapEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.collage.BitmapHelper;
import milero.activity.autoreview.EditRequest;
import milero.activity.autoreview.ReviewBitmaps;
import milero.activity.autoreview.ReviewEditor;
import milero.activity.autoreview.TouchImageView;
import milero.activity.autoreview.WaterMarkAdapter;
import milero.activity.capture.EffectCaptureLayout;
import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.popup.DeletePopup;
import milero.popup.SharePopup;
import milero.update.GpsLocationThread;

import review.AdManager;

/**
 * 自动预览插页
 */
public class AutoReviewActivity extends BaseActivity implements Handler.Callback, View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static handoff slot: onCreate copies it into photoInfo and immediately sets it back to null,
     * so a value placed here is consumed by exactly one activity instance.
     */
    public static ImageItem pendingPhoto = null;
    private ImageItem photoInfo;
    /**
     * Built once from the photo's capture fields in initEffectParams. The renderer only receives
     * it through a WeakReference in applyEffect, so this field is what keeps the request reachable
     * while rendering.
     */
    private EditRequest effectParams = null;
    private AdManager bannerHelper;
    private ViewGroup bannerLayout;
    private View bannerView;
    private Handler handler;
    /**
     * Preview renderer; its results come back through onBitmapReady, which posts message 2. The
     * saver in effectTask is created only after that first result, in startProcessor.
     */
    private ReviewBitmaps effectProcessor;
    private ReviewEditor effectTask;
    /**
     * sourceBitmap is the renderer's latest output, workingBitmap is the mutable copy that gets
     * the watermark and is shown, and thumbnailBitmap is shown only until the first render arrives
     * and is then recycled.
     */
    private Bitmap sourceBitmap, workingBitmap, thumbnailBitmap;
    private String imagePath;
    /**
     * On-screen image size from computeDisplaySize. Both stay 0 until the middle view has been
     * measured, which applyPendingEffect checks through their product.
     */
    private int displayWidth = 0, displayHeight = 0;
    private BitmapUtils.Size2 imageSize;
    /**
     * Display size captured just before a rotation so finishEffect can compute the starting scale
     * of the rotate animation.
     */
    private int prevWidth = 0, prevHeight = 0;
    /**
     * Working bitmaps replaced by refreshImage. They are recycled only after imageView has been
     * given the new bitmap, so the view is not left drawing a recycled one.
     */
    private List bitmapsToRecycle = new ArrayList();
    private TouchImageView imageView;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private View sizeSeekbarLayout, editContainer, editView, saveProgressView, middleView;
    private GridView waterMarkGrid;
    private SharePopup shareHelper;
    private DeletePopup deleteDialog;
    private View rootLayout;
    private WaterMarkAdapter waterMarkAdapter;
    private View waterMarkClick, blurClick;
    private DisplayMetrics displayMetrics;
    /**
     * processingStarted and processingDone are written by the UI thread and the worker thread
     * under the activity's monitor; together with destroyed they decide which side releases
     * effectProcessor.
     */
    private boolean processingDone = false;
    private boolean processingStarted = false;
    private boolean destroyed = false;
    private ImageItem gpsPhotoInfo;
    /**
     * True while the blur backdrop is active. It switches editOnClick between restoreOriginal and
     * applyPendingEffect and makes playRotateAnimation animate the foreground overlay instead of
     * imageView.
     */
    private boolean blurEnabled = false;
    private ImageView animImageView;
    /**
     * Shrunken copy of workingBitmap drawn in animImageView over the blurred backdrop. Each resize
     * creates a new bitmap and recycles the previous one once the view shows the new one.
     */
    private Bitmap scaledBitmap;
    private SeekBar scaleSizeSeekbar, blurSizeSeekbar;
    /**
     * Seekbar progress for the foreground size; each use turns it into a percent as 40 + 0.6 ×
     * scaleSize, so the default 50 gives 70 percent. blurSize is passed unchanged to applyBlur.
     */
    private int scaleSize = 0;
    private int blurSize = 0;
    /**
     * Makes the layout-dependent setup in the pre-draw listener run once, even though that
     * listener fires on every pre-draw.
     */
    boolean viewReady = false;
    private int viewHeight;
    /**
     * Last rotation step in degrees, -90 from the rotate button or the difference worked out in
     * refreshRotation. Its sign sets the direction of playRotateAnimation.
     */
    private int rotateDelta = 0;
    /**
     * Rotation currently shown in the preview; photoInfo.rotation holds the stored one, and
     * refreshRotation brings this value back to it.
     */
    private int rotation = 0;
    private final long animDuration = 300;
    /**
     * Set by startEffect; the next applyPendingEffect then asks the renderer to reapply
     * orientation instead of rotating, and clears the flag.
     */
    private boolean pendingEffect = false;
    /**
     * When false at onDestroy, the working file is deleted and removed from the image index.
     * Auto-save photos force it to true.
     */
    private boolean saveOriginal = false;
    // 1: effect applied, 2: rotating, 3: restoring orientation after an effect
    private int animState = 0;
    /**
     * View id of the action that started leaving. saveAndExit switches on it after the save
     * completes; 0 or the capture id only finishes.
     */
    private int pendingAction = 0;
    /**
     * Top of the middle view, recorded when a panel opens; closing a panel animates from its
     * negative back to 0.
     */
    private float topOffset;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_review);

        final TextView textView = (TextView) this.findViewById(R.id.title_tv);
        textView.setText(R.string.auto_review_title);
        final ImageView rightView = (ImageView) this.findViewById(R.id.right_iv);
        rightView.setImageResource(R.drawable.auto_review_gallery);

        // Read and clear the handoff slot before anything else so a later launch cannot pick up
        // the same photo.
        photoInfo = pendingPhoto;
        pendingPhoto = null;

        initViews();

        if (photoInfo != null) {
            imagePath = photoInfo.getWorkingPath();
        }

        // With no path or a missing file, the edit buttons are disabled and neither the handler
        // nor the renderer is created; onClick also ignores buttons while imagePath is null.
        if (imagePath == null) {
            setChildrenEnabled((ViewGroup)editView, false);
        } else if (!new File(imagePath).exists()) {
            setChildrenEnabled((ViewGroup)editView, false);
        } else {
            // The watermark flag is switched on at every opening; the watermark grid can turn it
            // off again with position 0.
            PrefsUtil.putBoolean("water_mark", true);
            displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            saveOriginal = PrefsUtil.getBoolean("save_original_photo", false);
            // The handler must exist before initEffectProcessor, because the renderer's
            // onBitmapReady callback posts message 2 to it.
            handler = new WeakCallbackHandler(this);
            initEffectParams();
            initEffectProcessor(imagePath);

            animState = 0;
            // Message 0 starts the thumbnail and layout sequence after a 100 ms delay; animState 0
            // makes finishEffect do nothing for this first render.
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Only direct children of the parent are toggled; nested views keep their state.
     */
    private void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        final int count = parent.getChildCount();
        for (int i = 0;i < count;++i) {
            final View child = parent.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * Requires photoInfo to be non-null, which onCreate guarantees by calling it only when
     * imagePath came from the photo. The value array holds center x, center y, strength,
     * saturation and level; ext repeats the center; rect copies regionBounds or stays all zeros
     * when there are none. The (int) casts drop any fractional part, so 12.7 becomes 12.
     */
    private void initEffectParams() {
        if (photoInfo.isAutoSave()) {
            saveOriginal = true;
        }

        rotation = photoInfo.rotation;
        int effect = photoInfo.effectType;
        int[] value = new int[5];
        int[] ext = new int[2];
        int[] rect = new int[4];

        value[0] = (int) photoInfo.centerX;
        value[1] = (int) photoInfo.centerY;
        value[2] = (int) photoInfo.strength;
        value[3] = (int) photoInfo.saturation;
        value[4] = photoInfo.level;
        ext[0] = (int) photoInfo.centerX;
        ext[1] = (int) photoInfo.centerY;
        if (photoInfo.regionBounds != null) {
            rect[0] = photoInfo.regionBounds[0];
            rect[1] = photoInfo.regionBounds[1];
            rect[2] = photoInfo.regionBounds[2];
            rect[3] = photoInfo.regionBounds[3];
        }
        effectParams = new EditRequest(photoInfo.getParams(),
                1, effect, value, ext, rect);
    }

    /**
     * Tears down in this order: banner, views, bitmaps, saver, working file, share popup, effect,
     * handler, then renderer under the lock, then the remaining views.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (bannerHelper != null) {
            if (bannerView != null) {
                bannerView.clearAnimation();
                bannerView = null;
            }
            bannerHelper.release();
            bannerHelper = null;
        }

        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout = null;
        }

        if (displayMetrics != null) {
            displayMetrics = null;
        }

        if (imageView != null) {
            imageView.release();
            imageView = null;
        }

        if (animImageView != null) {
            animImageView = null;
        }

        // Bitmaps still waiting for recycling are freed here, because refreshImage only frees them
        // after a successful display.
        for (int i = 0;i < bitmapsToRecycle.size();++i) {
            Bitmap bmp = (Bitmap) bitmapsToRecycle.get(i);
            bmp.recycle();
        }
        bitmapsToRecycle.clear();

        BitmapUtils.recycleBitmap(thumbnailBitmap);
        BitmapUtils.recycleBitmap(workingBitmap);
        BitmapUtils.recycleBitmap(sourceBitmap);
        BitmapUtils.recycleBitmap(scaledBitmap);

        sourceBitmap = null;
        thumbnailBitmap = null;
        workingBitmap = null;

        // The listener is cleared before stopping, so a save result that arrives late cannot call
        // finish or delete the output image.
        if (effectTask != null) {
            effectTask.setListener((ReviewEditor.SaveListener)null);
            effectTask.stop();
            effectTask = null;
        }

        // Without saveOriginal the temporary working file is deleted and removed from the image
        // index.
        if (!saveOriginal && photoInfo != null) {
            FileUtils.deletePath(photoInfo.getWorkingPath());
            ImageIndex.removeImage(this.getApplicationContext(), photoInfo.getWorkingPath());
        }
        if (shareHelper != null) {
            shareHelper.clearReferences();
            shareHelper = null;
        }

        // The effect object is stopped and released even if the renderer thread is still running;
        // effectParams itself is dropped so the weak reference held by the renderer can clear.
        if (effectParams != null && effectParams.effect != null) {
            effectParams.effect.setRunning(false);
            effectParams.effect.release();
        }
        effectParams = null;

        // Pending messages are removed before the handler is dropped, so queued steps do not run
        // against released bitmaps and views.
        if (handler != null) {
            cancelMessages();
            handler = null;
        }

        // The processor is released here when the background thread has finished or never
        // started; while that thread is still running, it releases the processor when it ends.
        synchronized (this) {
            destroyed = true;
            if (effectProcessor != null && (processingDone || !processingStarted)) {
                effectProcessor.release();
                effectProcessor = null;
            }
        }

        photoInfo = null;

        if (bottomBar != null) {
            bottomBar.clearAnimation();
            bottomBar = null;
        }

        if (middleView != null) {
            middleView.clearAnimation();
            middleView = null;
        }

        if (waterMarkGrid != null) {
            waterMarkGrid.clearAnimation();
            waterMarkGrid = null;
        }
    }

    /**
     * Removes only the internal step messages 0 to 3; message 9999 and location messages are left
     * queued.
     */
    private void cancelMessages() {
        handler.removeMessages(0);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(1);
    }

    /**
     * Loads a thumbnail and processes it on the UI thread so something matching the final look
     * appears before the full render. It flips the thumbnail by filterType unless an effect object
     * exists or value is 22, applies effectParams through the renderer, and rotates by the photo's
     * rotation. When the rotate returns a new bitmap, the unrotated one is recycled. It relies on
     * effectProcessor and effectParams being set up in onCreate before message 0.
     */
    private Bitmap loadThumbnail() {
        Bitmap bitmap = BitmapHelper.loadThumbnail(this.getApplicationContext(), imagePath);
        if (bitmap == null) {
            return null;
        }

        if (photoInfo != null) {
            if (effectParams.effect == null
                    && effectParams.value != 22) {
                BitmapEngine.flip(bitmap, photoInfo.filterType);
            }
            effectProcessor.applyEffect(bitmap, effectParams);
            Bitmap thumb;
            thumb = BitmapUtils.flipAndRotate(bitmap, 0, photoInfo.rotation);
            if (thumb != null && thumb != bitmap) {
                bitmap.recycle();
                return thumb;
            }
        }

        return bitmap;
    }

    /**
     * Looks up every view and hides the overlays and panels; all bar and edit buttons share this
     * activity as click listener, and onClick routes them by id.
     */
    private void initViews() {
        editContainer = this.findViewById(R.id.auto_review_edit_container);
        editView = this.findViewById(R.id.auto_review_edit_view);
        topBar = (RelativeLayout) this.findViewById(R.id.activity_topbar);
        waterMarkGrid = (GridView) this.findViewById(R.id.water_mark_grid);
        waterMarkGrid.setVisibility(View.GONE);
        waterMarkClick = this.findViewById(R.id.water_mark_click);
        waterMarkClick.setVisibility(View.GONE);
        blurClick = this.findViewById(R.id.blur_click);
        blurClick.setVisibility(View.GONE);
        bottomBar = (RelativeLayout) this.findViewById(R.id.edit_bottom_view);
        saveProgressView = this.findViewById(R.id.save_progress_view);
        saveProgressView.setVisibility(View.GONE);
        imageView = (TouchImageView) this.findViewById(R.id.image_view);
        middleView = this.findViewById(R.id.middle_view);
        bannerLayout = (ViewGroup) this.findViewById(R.id.banner_layout);
        rootLayout = this.findViewById(R.id.layout_root);

        animImageView = (ImageView) this.findViewById(R.id.anim_image_view);
        animImageView.setVisibility(View.GONE);

        waterMarkClick.setOnClickListener(this);
        blurClick.setOnClickListener(this);
        final int[] barButtons = { R.id.back_iv, R.id.right_iv, R.id.auto_review_bottom_capture,
                R.id.auto_review_bottom_puzzle, R.id.auto_review_bottom_edit,
                R.id.auto_review_bottom_share, R.id.auto_review_bottom_delete };
        for (int buttonId : barButtons) {
            this.findViewById(buttonId).setOnClickListener(this);
        }

        // The blur hint stays visible until the blur tool is used once, which stores blur_notice
        // as false.
        if (PrefsUtil.getBoolean("blur_notice", true)) {
            this.findViewById(R.id.auto_review_blur_notice).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.auto_review_blur_notice).setVisibility(View.GONE);
        }

        final View btnView1 = this.findViewById(R.id.auto_review_edit_view_original);
        btnView1.setOnClickListener(this);
        final View btnView2 = this.findViewById(R.id.auto_review_edit_view_rotate);
        btnView2.setOnClickListener(this);
        final View btnView3 = this.findViewById(R.id.auto_review_edit_view_beauty);
        btnView3.setOnClickListener(this);
        final View btnView4 = this.findViewById(R.id.auto_review_edit_view_hdr);
        btnView4.setOnClickListener(this);
        final View btnView5 = this.findViewById(R.id.auto_review_edit_view_watermark);
        btnView5.setOnClickListener(this);
        final View btnView6 = this.findViewById(R.id.auto_review_edit_blur);
        btnView6.setOnClickListener(this);

        // Stored slider values with defaults 50 and 5 are restored here so the blur backdrop
        // reopens with the last size and strength.
        scaleSize = PrefsUtil.getInt("type_scale_size", 50);
        blurSize = PrefsUtil.getInt("type_blur_size", 5);
        sizeSeekbarLayout = this.findViewById(R.id.size_seekbar_layout);
        // Returning true consumes every touch on the slider panel, so taps there do not fall
        // through to the image underneath.
        sizeSeekbarLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        scaleSizeSeekbar = (SeekBar) this.findViewById(R.id.scale_size_seekbar);//缩放
        scaleSizeSeekbar.setProgress(scaleSize);
        scaleSizeSeekbar.setOnSeekBarChangeListener(this);

        blurSizeSeekbar = (SeekBar) this.findViewById(R.id.blur_size_seekbar);//模糊
        blurSizeSeekbar.setProgress(blurSize);
        blurSizeSeekbar.setOnSeekBarChangeListener(this);
    }

    /**
     * Creates the saver only once; later calls from message 2 do nothing. A zero save result hides
     * the progress view and goes on to onTakePhotoSaved. Any other code deletes the output image
     * and finishes without dispatching pendingAction.
     */
    private void startProcessor(String path, int rotation, EditRequest request) {
        if (effectTask == null) {
            effectTask = new ReviewEditor(this.getApplicationContext(), path);
            effectTask.initEdit(rotation, photoInfo.filterType, request);
            effectTask.setListener(new ReviewEditor.SaveListener() {

                @Override
                public void onSaveStart() {
                    saveProgressView.setVisibility(View.VISIBLE);//saving

                }

                @Override
                public void onSaveResult(int code) {
                    if (code != 0) {
                        onSaveFailed(code);
                        return;
                    }
                    saveProgressView.setVisibility(View.GONE);//saved
                    onTakePhotoSaved();
                }

                @Override
                public void onItemReleased(int position) {
                }

                private void onSaveFailed(int err) {
                    if (photoInfo != null) {
                        ImageManager.deleteImage(AutoReviewActivity.this
                                .getApplicationContext(), photoInfo.getOutputPath(),
                                false);
                    }
                    AutoReviewActivity.this.finish();
                }
            });
        }
    }

    /**
     * onRenderStart recomputes the display size only during a rotation (animState 2), first
     * storing the old size for the rotate animation. onBitmapReady replaces sourceBitmap,
     * recycling the previous one when it is a different object, and posts message 2 so the display
     * update runs through the handler. A null or recycled result still posts message 2, so the
     * current sourceBitmap is shown again.
     */
    private void initEffectProcessor(String path) {
        effectProcessor = new ReviewBitmaps(path);
        effectProcessor.setListener(new ReviewBitmaps.ImageListener() {

            @Override
            public void onRenderStart() {
                if (animState == 2) {
                    prevWidth = displayWidth;
                    prevHeight = displayHeight;
                    computeDisplaySize();
                }
            }

            @Override
            public void onBitmapReady(Bitmap bmp) {
                if (bmp != null && !bmp.isRecycled()) {
                    if (sourceBitmap != null && bmp != sourceBitmap) {
                        sourceBitmap.recycle();
                    }
                    sourceBitmap = bmp;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    // fit the image to the screen width, limited by the view height
    private void computeDisplaySize() {
        if (imageSize == null) {
            return;
        }

        // Both branches pick the same sizes for rotations that are multiples of 90; they differ
        // only in the test for swapping axes. A null note fails the equals check and takes the
        // first branch. Example: a 4000×3000 image, 1080 px screen width and 1500 px view:
        // rotation 0 gives 1080×810, rotation 90 gives 1080×1440. With a 1200 px view, rotation 90
        // is capped to 900×1200.
        if (!"".equals(photoInfo.note)) {
            if (Math.abs(rotation) != 0 && Math.abs(rotation) != 180) {
                displayWidth = displayMetrics.widthPixels;
                displayHeight = imageSize.width * displayWidth / imageSize.height;
                if (displayHeight > viewHeight) {
                    displayHeight = viewHeight;
                    displayWidth = imageSize.height * displayHeight / imageSize.width;
                }
            } else {
                displayWidth = displayMetrics.widthPixels;
                displayHeight = imageSize.height * displayWidth / imageSize.width;
                if (displayHeight > viewHeight) {
                    displayHeight = viewHeight;
                    displayWidth = imageSize.width * displayHeight / imageSize.height;
                }
            }
        } else {
            if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
                displayWidth = displayMetrics.widthPixels;
                displayHeight = imageSize.width * displayWidth / imageSize.height;
                if (displayHeight > viewHeight) {
                    displayHeight = viewHeight;
                    displayWidth = imageSize.height * displayHeight / imageSize.width;
                }
            } else {
                displayWidth = displayMetrics.widthPixels;
                displayHeight = imageSize.height * displayWidth / imageSize.width;
                if (displayHeight > viewHeight) {
                    displayHeight = viewHeight;
                    displayWidth = imageSize.width * displayHeight / imageSize.height;
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
        if (bannerHelper != null) {
            bannerHelper.resumeBanner();
        }
    }

    protected void onPause() {
        super.onPause();
        if (bannerHelper != null) {
            bannerHelper.pauseBanner();
        }
    }

    /**
     * Back closes an open watermark or blur panel first. Otherwise it saves and leaves with no
     * follow-up screen, or falls back to default handling when no image was loaded.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (waterMarkClick.getVisibility() == View.VISIBLE) {
                hideWatermarkPanel();
            } else if (sizeSeekbarLayout.getVisibility() == View.VISIBLE) {
                hideBlurPanel();
            } else {
                pendingAction = 0;
                if (imagePath != null) {
                    finishOrReturn();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * processingStarted is set under the lock before the thread starts, so an onDestroy that
     * happens during rendering leaves the renderer to the thread. The thread sizes and renders,
     * then marks itself done and releases the renderer itself if the activity was destroyed in the
     * meantime.
     */
    private void startProcessThread() {
        synchronized (this) {
            processingStarted = true;
        }
        new Thread() {

            public void run() {
                applyEffectSize();
                applyEffect();
                synchronized (AutoReviewActivity.this) {
                    processingDone = true;
                    if (destroyed && effectProcessor != null) {
                        effectProcessor.release();
                        effectProcessor = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Copies sourceBitmap into a new mutable bitmap: ARGB_8888 on multi-core high-memory devices,
     * RGB_565 otherwise. The previous working bitmap is queued for recycling. Pass true to skip
     * finishEffect; watermark changes, slider moves and restoreOriginal do this, while render
     * results pass false to trigger the pending animation.
     */
    private void refreshImage(boolean noFinishEffect) {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            if (workingBitmap != null) {
                bitmapsToRecycle.add(workingBitmap);
            }
            try {
                workingBitmap = sourceBitmap.copy(ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (workingBitmap != null) {
            // With the time stamp on, Watermark.stampLogo draws onto the bitmap and receives the
            // logo only when the watermark is on with a non-zero position, otherwise null. Without
            // the time stamp, the logo is drawn here only under the same two conditions.
            if (PrefsUtil.getBoolean("time_stamp", false)) {
                Bitmap watermark = null;
                if (PrefsUtil.getBoolean("water_mark", false)) {
                    if (PrefsUtil.getInt("water_mark_position", 0) != 0) {
                        watermark = BitmapFactory.decodeResource(getResources(),
                                WaterMarkAdapter.getSelectedLogo());
                    }
                }
                Watermark.stampLogo(imagePath, workingBitmap, watermark, PrefsUtil.getInt(
                        "water_mark_location_position", 0));
            } else if (PrefsUtil.getBoolean("water_mark", false)) {
                if (PrefsUtil.getInt("water_mark_position", 0) != 0) {
                    drawWatermark(workingBitmap);
                }
            }
            imageView.setImageBitmap(workingBitmap);
            // The replaced bitmaps are recycled only after setImageBitmap has switched the view to
            // the new one.
            for (int i = 0;i < bitmapsToRecycle.size();++i) {
                Bitmap bmp = (Bitmap) bitmapsToRecycle.get(i);
                bmp.recycle();
            }
            bitmapsToRecycle.clear();

            if (!noFinishEffect) {
                finishEffect();
            }
        }
    }

    /**
     * Draws the selected logo onto the given bitmap in place and returns that same bitmap. The
     * logo is scaled so its width is a quarter of the shorter side, and margin is a thirtieth of
     * the shorter side, at least 5. Example: on 1080×810, a 300 px wide logo is scaled by 202.5 /
     * 300 = 0.675 and the margin is 27.
     */
    private Bitmap drawWatermark(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        //加载要绘制的原始图片
        Bitmap watermark = BitmapFactory.decodeResource(getResources(),
                WaterMarkAdapter.getSelectedLogo());
        int watermarkWidth = watermark.getWidth();
        int watermarkHeight = watermark.getHeight();

        //对要绘制的图片进行缩放
        Matrix m = new Matrix();//生成矩阵
        float scale = width > height ? height * 0.25f : width * 0.25f;
        scale = scale / watermarkWidth;//计算缩放值
        m.postScale(scale, scale);
        Bitmap newbitmap = Bitmap.createBitmap(watermark, 0, 0, //创建一个新图片
                watermarkWidth, watermarkHeight, m, true);

        watermarkWidth = newbitmap.getWidth();
        watermarkHeight = newbitmap.getHeight();

        float posX = 0;
        float posY = 0;

        int watermarkType = PrefsUtil.getInt("water_mark_location_position", 0);
        int margin = bitmap.getHeight() < bitmap.getWidth() ? bitmap.getHeight() / 30 : bitmap.getWidth() / 30;
        if (margin < 5) {
            margin = 5;
        }
        Canvas canvas = new Canvas(bitmap);
        // Positions 0 to 3 are bottom-right, bottom-left, top-left and top-right. Position 4
        // subtracts the margin before halving, so it sits margin/2 left and up of true center. Any
        // other value leaves the logo at 0,0.
        switch (watermarkType) {
            case 0:
                posX = bitmap.getWidth() - watermarkWidth - margin;
                posY = bitmap.getHeight() - watermarkHeight - margin;
                break;
            case 1:
                posX = margin;
                posY = bitmap.getHeight() - watermarkHeight - margin;
                break;
            case 2:
                posX = margin;
                posY = margin;
                break;
            case 3:
                posX = bitmap.getWidth() - watermarkWidth - margin;
                posY = margin;
                break;
            case 4:
                posX = (bitmap.getWidth() - watermarkWidth - margin) / 2.0f;
                posY = (bitmap.getHeight() - watermarkHeight - margin) / 2.0f;
                break;
        }

        canvas.drawBitmap(newbitmap, posX, posY, null);

        watermark.recycle();//释放原始图片

        if (newbitmap != bitmap) {
            BitmapUtils.recycleBitmap(newbitmap);//释放缩放图片
        }

        return bitmap;
    }

    /**
     * Caps the render size at the display size when the image has more pixels than the display
     * area, so the preview is not rendered at full resolution. The display size already describes
     * the rotated image, so for quarter turns it is swapped back. Example: 4000×3000 at rotation
     * 90 with display 1080×1440 renders 1440×1080. Java's % keeps the sign, so -90 % 180 is -90
     * and swaps, while -180 does not.
     */
    private void applyEffectSize() {
        if (imageSize == null) {
            return;
        }

        int w = imageSize.width, h = imageSize.height;
        if (w * h > displayWidth * displayHeight) {
            if (rotation % 180 == 0) {
                w = displayWidth;
                h = displayHeight;
            } else {
                w = displayHeight;
                h = displayWidth;
            }
        }

        effectProcessor.setSize(w, h);
        effectProcessor.reloadSource();
    }

    /**
     * Runs on the worker thread. It falls back to the displayed rotation only if photoInfo is
     * gone, but then skips rendering anyway.
     */
    private void applyEffect() {
        int rot = photoInfo != null ? photoInfo.rotation : rotation;

        if (effectProcessor != null && photoInfo != null) {
            WeakReference watcher = new WeakReference(effectParams);//打包特效参数
            effectProcessor.renderSource(photoInfo.filterType, watcher, rot);
        }
    }

    /**
     * The two full-screen click catchers close their panels. Every other id is offered to all
     * three handlers, each of which ignores ids it does not know.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.water_mark_click) {
            hideWatermarkPanel();
        } else if (view.getId() == R.id.blur_click) {
            hideBlurPanel();
        } else {
            if (imagePath != null) {
                topOnClick(view);
                editOnClick(view);
                bottomOnClick(view);
            }
        }
    }

    /**
     * Both top buttons save before leaving; only the gallery button records an action for
     * saveAndExit.
     */
    public void topOnClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_iv:
                pendingAction = 0;
                if (imagePath != null) {
                    finishOrReturn();
                }
                break;
            case R.id.right_iv:
                pendingAction = id;
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "gallery");
                finishOrReturn();
                break;
        }
    }

    /**
     * Builds the shrunken foreground shown over the blur. Its long side is the renderer's display
     * width times (40 + 0.6 × scaleSize) / 100. Example: display width 1080, working 1080×810,
     * scaleSize 50: size 70, giving 756 × 567. The integer multiplications and divisions run left
     * to right, so the results are truncated. The old scaled bitmap is recycled only after the
     * view holds the new one.
     */
    public void showScaledPreview() {
        Bitmap bitmap = effectProcessor.getDisplay();
        if (bitmap != null) {
            int w = bitmap.getWidth();
            Bitmap wBitmap;

            if (workingBitmap != null) {
                wBitmap = workingBitmap;
                int bitmapWidth = wBitmap.getWidth();
                int bitmapHeight = wBitmap.getHeight();
                int size = (int) (40 + (double) scaleSize * 0.6);

                int scaleWidth, scaleHeight;
                if (bitmapWidth > bitmapHeight) {
                    scaleWidth = w * size / 100;
                    scaleHeight = w * wBitmap.getHeight() / wBitmap.getWidth() * size / 100;
                } else {
                    scaleHeight = w * size / 100;
                    scaleWidth = w * wBitmap.getWidth() / wBitmap.getHeight() * size / 100;
                }

                Bitmap temp = scaledBitmap;
                if (scaledBitmap != null) {
                    scaledBitmap = Bitmap.createScaledBitmap(
                            wBitmap, scaleWidth, scaleHeight, true);
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(
                            wBitmap, scaleWidth, scaleHeight, true);
                    temp = null;
                }

                animImageView.setImageBitmap(scaledBitmap);
                if (temp != scaledBitmap && temp != null) {
                    temp.recycle();
                }
            }

            animImageView.setImageBitmap(scaledBitmap);
            animImageView.setVisibility(View.VISIBLE);

            // The blurred render becomes the backdrop, with the size taken from the stored
            // preference rather than the scaleSize field.
            imageView.setBlurSource(effectProcessor.getDisplay(),
                    PrefsUtil.getInt("type_scale_size", 50));

            ScaleAnimation anim;
            // The animation starts the overlay at the size the full image had on screen and
            // shrinks it to its scaled size. When the bitmap is wider (or, for quarter turns,
            // taller) than the middle view, the view's fitted size is used instead of the bitmap's
            // own size.
            if (Math.abs(rotation) != 90 && Math.abs(rotation) != 270) {

                if (workingBitmap.getWidth() > middleView.getWidth()) {
                    anim = new ScaleAnimation(middleView.getWidth() * 1.0f / scaledBitmap
                            .getWidth(), 1.0f,
                            middleView.getWidth() * workingBitmap.getHeight()
                                    / workingBitmap.getWidth() * 1.0f / scaledBitmap.getHeight(),
                            1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    anim = new ScaleAnimation(workingBitmap.getWidth() * 1.0f / scaledBitmap
                            .getWidth(), 1.0f, workingBitmap.getHeight() * 1.0f / scaledBitmap
                            .getHeight(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }

            } else {

                if (workingBitmap.getHeight() > middleView.getHeight()) {
                    anim = new ScaleAnimation(middleView.getHeight()
                            * workingBitmap.getWidth() / workingBitmap.getHeight() * 1.0f / scaledBitmap.getWidth(), 1.0f,
                            middleView.getHeight() * 1.0f / scaledBitmap.getHeight(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    anim = new ScaleAnimation(workingBitmap.getWidth() * 1.0f / scaledBitmap.getWidth(), 1.0f,
                            workingBitmap.getHeight() * 1.0f / scaledBitmap.getHeight(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }
            }
            anim.setDuration(500);
            animImageView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animImageView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Turns the blur off: it shows the full working bitmap in the overlay, grows it from the
     * foreground size back to full, and only in the animation end callback swaps imageView back
     * and runs applyPendingEffect. That callback exists only when both scaledBitmap and
     * workingBitmap are non-null.
     */
    public void restoreOriginal() {
        animImageView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        imageView.setmIsBlur(false);
        refreshImage(true);
        animImageView.setImageBitmap(workingBitmap);

        if (scaledBitmap != null && workingBitmap != null) {

            ScaleAnimation anim = new ScaleAnimation(scaledBitmap.getWidth() * 1.0f
                    / workingBitmap.getWidth(), 1.0f, scaledBitmap.getHeight() * 1.0f
                    / workingBitmap.getHeight(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(500);
            animImageView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animImageView.setImageBitmap(workingBitmap);
                    animImageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    applyPendingEffect();
                }
            });
        }
    }

    public void editOnClick(View view) {

        // Taps that come sooner than 600 ms after the last accepted tap, as judged by
        // checkClickInterval, are dropped, so effects and rotations cannot be queued in bursts.
        if (!checkClickInterval(600)) {
            return;
        }

        int id = view.getId();
        switch (id) {
            case R.id.auto_review_edit_view_original:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "original");
                // Original turns off the blur if it is on; otherwise it undoes a preset effect's
                // orientation or brings the rotation back to the stored one.
                if (blurEnabled) {
                    blurEnabled = false;
                    restoreOriginal();
                } else {
                    applyPendingEffect();
                }

                break;
            case R.id.auto_review_edit_view_rotate:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "rate");
                rotateEffect();
                break;
            case R.id.auto_review_edit_view_beauty:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "bright");
                beautyEffect();
                break;
            case R.id.auto_review_edit_view_hdr:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "hdr");
                hdrEffect();
                break;
            case R.id.auto_review_edit_view_watermark:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "watermark");
                showWatermarkPanel();
                break;
            case R.id.auto_review_edit_blur:
                AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "blur");
                showBlurPanel();

                PrefsUtil.putBoolean("blur_notice", false);
                this.findViewById(R.id.auto_review_blur_notice).setVisibility(View.GONE);
                // The blur is rendered and the foreground built only on the first tap; later taps
                // while the blur is on only reopen the slider panel.
                if (!blurEnabled) {
                    blurEnabled = true;
                    effectProcessor.applyBlur(blurSize);
                    imageView.setmIsBlur(true);
                    showScaledPreview();
                }

                break;
            // The bottom edit button is handled here rather than in bottomOnClick, and like the
            // other exits it saves first.
            case R.id.auto_review_bottom_edit:
                pendingAction = id;
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "edit");
                finishOrReturn();
                break;
        }
    }

    /**
     * The top bar is hidden before reading middleView.getTop(), which still returns the old
     * position until the next layout pass. The middle view is then animated from there to 0 so it
     * glides up. The grid stays invisible during its slide-in and becomes visible in the end
     * callback, which also creates the adapter the first time.
     */
    private void showWatermarkPanel() {
        topBar.setVisibility(View.GONE);

        topBar.clearAnimation();
        bottomBar.clearAnimation();
        middleView.clearAnimation();
        waterMarkGrid.clearAnimation();

        Animation topAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_top_out);
        topBar.startAnimation(topAnim);

        topOffset = middleView.getTop();
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topOffset, Animation.ABSOLUTE, 0);
        anim.setDuration(300);
        middleView.startAnimation(anim);

        Animation bottomIn = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_in);
        waterMarkGrid.startAnimation(bottomIn);
        waterMarkGrid.setVisibility(View.INVISIBLE);
        bottomIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                waterMarkClick.setVisibility(View.VISIBLE);
                if (waterMarkGrid != null) {
                    waterMarkGrid.setVisibility(View.VISIBLE);

                    if (waterMarkAdapter == null) {
                        waterMarkAdapter = new WaterMarkAdapter(AutoReviewActivity.this);
                        waterMarkGrid.setAdapter(waterMarkAdapter);

                        // Equal gaps for four 78 dp columns: (short side − 4 × 78 dp) / 5.
                        // Example: 1080 px with 78 dp = 234 px gives (1080 − 936) / 5 = 28.
                        int spading = (ApplicationUtils.getScreenShortSide()
                                - ApplicationUtils.dpToPx(78) * 4) / 5;

                        waterMarkGrid.setPadding(0, spading, 0, 0);
                        waterMarkGrid.setVerticalSpacing(spading);
                        waterMarkGrid.setOnItemClickListener(AutoReviewActivity.this);
                        bottomBar.clearAnimation();
                        middleView.clearAnimation();
                        waterMarkGrid.clearAnimation();
                        topBar.clearAnimation();
                    }
                }
            }
        });

        Animation bottomAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_out);
        bottomBar.startAnimation(bottomAnim);
    }

    /**
     * Same hiding sequence as the watermark panel, but the slider panel is made visible at once
     * and slides in without an end callback.
     */
    private void showBlurPanel() {
        topBar.clearAnimation();
        bottomBar.clearAnimation();
        middleView.clearAnimation();
        waterMarkGrid.clearAnimation();

        topBar.setVisibility(View.GONE);

        Animation topAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_top_out);
        topBar.startAnimation(topAnim);

        topOffset = middleView.getTop();
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topOffset, Animation.ABSOLUTE, 0);
        anim.setDuration(300);
        middleView.startAnimation(anim);

        blurClick.setVisibility(View.VISIBLE);
        sizeSeekbarLayout.setVisibility(View.VISIBLE);

        Animation bottomIn = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_in);
        sizeSeekbarLayout.startAnimation(bottomIn);

        Animation bottomAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_out);
        bottomBar.startAnimation(bottomAnim);
    }

    /**
     * Reverses showBlurPanel. The middle view starts at −topOffset because it jumps back down when
     * the top bar reappears, and it animates up to 0. The end callback clears any leftover
     * animations.
     */
    private void hideBlurPanel() {
        bottomBar.clearAnimation();
        sizeSeekbarLayout.clearAnimation();
        topBar.clearAnimation();
        middleView.clearAnimation();

        topBar.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils
                .loadAnimation(AutoReviewActivity.this, R.anim.push_top_in);
        topBar.startAnimation(anim);

        blurClick.setVisibility(View.GONE);
        sizeSeekbarLayout.setVisibility(View.GONE);

        TranslateAnimation midAnim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -topOffset, Animation.ABSOLUTE, 0);
        midAnim.setDuration(300);
        middleView.startAnimation(midAnim);

        Animation topAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_out);
        sizeSeekbarLayout.startAnimation(topAnim);

        Animation bottomIn = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.auto_review_bottom_in);
        bottomBar.startAnimation(bottomIn);
        bottomIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bottomBar != null) {
                    bottomBar.clearAnimation();
                }
                waterMarkGrid.clearAnimation();
                middleView.clearAnimation();
                topBar.clearAnimation();
            }
        });
    }

    /**
     * Reverses showWatermarkPanel with the same −topOffset slide. The grid is set to GONE before
     * its slide-out animation starts.
     */
    private void hideWatermarkPanel() {
        if (bottomBar != null) {
            bottomBar.clearAnimation();
        }
        waterMarkGrid.clearAnimation();
        middleView.clearAnimation();
        topBar.clearAnimation();

        topBar.setVisibility(View.VISIBLE);
        waterMarkClick.setVisibility(View.GONE);
        waterMarkGrid.setVisibility(View.GONE);

        Animation topAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.push_bottom_out);
        waterMarkGrid.startAnimation(topAnim);

        TranslateAnimation midAnim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -topOffset, Animation.ABSOLUTE, 0);
        midAnim.setDuration(300);
        middleView.startAnimation(midAnim);

        topAnim = AnimationUtils.loadAnimation(AutoReviewActivity.this, R.anim.push_top_in);
        topBar.startAnimation(topAnim);

        Animation bottomIn = AnimationUtils.loadAnimation(AutoReviewActivity.this,
                R.anim.auto_review_bottom_in);
        bottomBar.startAnimation(bottomIn);
        bottomIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.clearAnimation();
                waterMarkGrid.clearAnimation();
                middleView.clearAnimation();
                topBar.clearAnimation();
            }
        });
    }

    /**
     * After a preset effect, the renderer is asked to reapply the orientation, but only once the
     * display size is known. animState 3 then lets finishEffect follow up. Without a pending
     * effect, the displayed rotation is brought back to the stored one.
     */
    private void applyPendingEffect() {
        if (pendingEffect) {
            int area = displayWidth * displayHeight;
            if (area != 0) {
                animState = 3;
                if (photoInfo != null) {
                    effectProcessor.applyOrientation(photoInfo.rotation, rotation);
                }
            }
            pendingEffect = false;
        } else {
            refreshRotation();
        }
    }

    /**
     * Does nothing when the preview already matches the stored rotation. Otherwise it
     * reinitialises the saver with the stored rotation and rotates the preview by the difference,
     * taken mod 360 with 270 mapped to -90. Example: shown -270, stored 0 gives 270, then -90;
     * shown -90, stored 0 gives 90.
     */
    private void refreshRotation() {
        if (rotation != photoInfo.rotation) {
            animState = 2;

            int previous = rotation;
            prevWidth = displayWidth;
            prevHeight = displayHeight;
            rotation = photoInfo.rotation;

            if (effectTask != null && effectProcessor != null) {
                effectTask.reinitEdit(photoInfo.getWorkingPath(), photoInfo.filterType,
                        rotation, effectParams);
                rotateDelta = rotation - previous;
                rotateDelta %= 360;
                if (rotateDelta == 270) {
                    rotateDelta = -90;
                }
                effectProcessor.rotateWorking(rotateDelta);
            }
        }
    }

    /**
     * Each tap turns a quarter counter-clockwise, and % 360 keeps the sign. Starting from 0 the
     * value goes -90, -180, -270, then 0. The saver gets the same step as the positive angle 270,
     * while the preview is rotated by -90.
     */
    private void rotateEffect() {
        FileLogger.debug("AutoReviewActivity", "do effect rotate");
        animState = 2;

        rotateDelta = -90;

        rotation += rotateDelta;
        rotation %= 360;

        EditRequest request = new EditRequest(0, rotateDelta + 360);
        if (request != null) {
            if (effectTask != null && effectProcessor != null) {
                WeakReference rest = new WeakReference(request);
                effectTask.enqueue(rest);
                effectProcessor.rotateWorking(rotateDelta);
            }
        }
    }

    /**
     * Rotates from the old orientation (-angle) back to 0 so the new render appears to turn into
     * place. For quarter turns without blur it also scales from the old size. With blur on, the
     * foreground overlay is rebuilt from the new working bitmap and animated instead, while
     * imageView stays in animation mode until the end callback.
     */
    private void playRotateAnimation(int angle, float xRatio, float yRatio, long duration) {
        AnimationSet set = new AnimationSet(false);
        RotateAnimation rot = new RotateAnimation(-angle, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rot.setDuration(duration);
        set.addAnimation(rot);

        if (angle % 180 != 0
                && !blurEnabled) {
            ScaleAnimation scaleAnim;
            scaleAnim = new ScaleAnimation(xRatio, 1.0f, yRatio, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            scaleAnim.setDuration(duration);
            set.addAnimation(scaleAnim);
        }

        if (blurEnabled) {
            Bitmap bitmap = effectProcessor.getDisplay();
            if (bitmap != null) {
                int w = bitmap.getWidth();
                Bitmap wBitmap;

                wBitmap = workingBitmap;
                int bitmapWidth = wBitmap.getWidth();
                int bitmapHeight = wBitmap.getHeight();
                int size = (int) (40 + (double) scaleSize * 0.6);

                int scaleWidth, scaleHeight;
                if (bitmapWidth > bitmapHeight) {
                    scaleWidth = w * size / 100;
                    scaleHeight = w * wBitmap.getHeight() / wBitmap.getWidth() * size / 100;
                } else {
                    scaleHeight = w * size / 100;
                    scaleWidth = w * wBitmap.getWidth() / wBitmap.getHeight() * size / 100;
                }

                Bitmap temp = null;
                if (scaledBitmap != null) {
                    temp = scaledBitmap;
                    scaledBitmap = Bitmap.createScaledBitmap(wBitmap
                            , scaleWidth, scaleHeight, true);
                }

                animImageView.setImageBitmap(scaledBitmap);
                if (temp != scaledBitmap && temp != null) {
                    temp.recycle();
                }


                animImageView.clearAnimation();
                animImageView.setVisibility(View.VISIBLE);
                animImageView.startAnimation(set);
                imageView.setmIsAnimation(true);
                imageView.setImageBitmap(workingBitmap);

                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animImageView.setVisibility(View.GONE);
                        imageView.setmIsAnimation(false);
                        imageView.setImageBitmap(workingBitmap);
                    }
                });
            }
        } else {
            imageView.clearAnimation();
            imageView.startAnimation(set);
        }
    }

    /**
     * Both preset effects only differ in the effect type handed to startEffect; the numbers are
     * passed through as given.
     */
    private void beautyEffect() {
        FileLogger.debug("AutoReviewActivity", "do effect beauty");
        animState = 1;
        startEffect(108);
    }

    private void hdrEffect() {
        FileLogger.debug("AutoReviewActivity", "do effect HDR");
        animState = 1;
        startEffect(94);
    }

    /**
     * The same request goes to the renderer, for the preview, and to the saver, for the saved
     * file, so both end up with the same result. The progress view stays visible until message 2
     * hides it.
     */
    private void startEffect(int effectType) {
        pendingEffect = true;
        saveProgressView.setVisibility(View.VISIBLE);

        EditRequest request = new EditRequest(1, effectType);

        if (effectProcessor != null) {
            WeakReference rest = new WeakReference(request);
            effectProcessor.refresh(rest);
        }

        if (effectTask != null) {
            WeakReference rest = new WeakReference(request);
            effectTask.enqueue(rest);
        }
    }

    /**
     * Runs after each render result. State 2 plays the rotate animation with the ratio of the old
     * to the new size, axes crossed. Example: 1080×810 turning into 1080×1440 gives 1080/1440 =
     * 0.75 and 810/1080 = 0.75. State 3 retries refreshRotation through message 3 after 50 ms
     * while the rotation still differs, otherwise it reinitialises the saver. State 1 adds nothing
     * beyond the refresh.
     */
    private void finishEffect() {
        if (animState == 2) {
            float xRatio = prevWidth * 1.0f / displayHeight;
            float yRatio = prevHeight * 1.0f / displayWidth;
            playRotateAnimation(rotateDelta, xRatio, yRatio, animDuration);
        } else if (animState == 3) {
            if (rotation != photoInfo.rotation) {
                handler.sendEmptyMessageDelayed(3, 50);
            } else {
                effectTask.initEdit(photoInfo.rotation, photoInfo.filterType, effectParams);
            }
        }
    }

    // 底部导航
    public void bottomOnClick(View view) {
        // Capture and collage save and then leave; share and delete open popups instead. The share
        // popup receives the handler.
        int id = view.getId();
        switch (id) {
            case R.id.auto_review_bottom_capture:
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "capture");
                logEventMap("PreviewCapture", (Map) null);
                logSwitchView("CaptureActivity", "AutoReviewActivity");
                pendingAction = id;
                finishOrReturn();

                break;
            case R.id.auto_review_bottom_puzzle:
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "collage");
                logEventMap("PreviewCollage", (Map) null);
                pendingAction = id;
                finishOrReturn();
                break;
            case R.id.auto_review_bottom_share:
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "share");
                logEventMap("PreviewShare", (Map) null);
                pendingAction = id;
                shareHelper = new SharePopup(rootLayout, topBar, this, handler);
                shareHelper.show();
                break;
            case R.id.auto_review_bottom_delete:
                logEventMap("PreviewDelete", (Map) null);
                AnalyticsUtil.logAnalyticsGroupEvent("Preview", "delete");
                pendingAction = id;
                // The delete popup is created once and reused. Confirming deletes and finishes,
                // while cancelling clears the recorded action.
                if (deleteDialog == null) {
                    deleteDialog = new DeletePopup(rootLayout, new DeletePopup.DeleteListener() {

                        @Override
                        public void onConfirm() {
                            deletePhoto();
                        }

                        @Override
                        public void onCancel() {
                            pendingAction = 0;
                        }
                    });
                }

                deleteDialog.setAnimStyle(R.style.popup_bottom_anim);
                deleteDialog.setDeleteCaption(R.string.gallery_delete_photo);
                deleteDialog.showAtGravity(Gravity.BOTTOM);
                break;
        }
    }

    private void gotoGallery() {
        FileLogger.debug("AutoReviewActivity", "gotoGallery");
        Intent intent = new Intent();
        intent.setClass(this, AlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Closes any open collage screens before starting the loader with the saved output path.
     */
    private void gotoPuzzle(ImageItem item) {
        FileLogger.debug("AutoReviewActivity", "gotoPuzzle");
        if (item != null) {
            ActivityStack.finishAllOf(PuzzleActivity.class);
            Intent intent = new Intent(this, LoadPictureActivity.class);
            intent.putExtra("newImage", item.getOutputPath());
            intent.putExtra("intoMileRo", true);
            startActivity(intent);
        }
    }

    private void gotoEdit(ImageItem item) {
        FileLogger.debug("AutoReviewActivity", "gotoEdit");
        if (item != null) {
            Intent intent = new Intent();
            intent.setClass(this, EditActivity.class);
            intent.putExtra("image_path", item.getOutputPath());
            this.startActivity(intent);
        }
    }

    /**
     * With a saver, the blur settings are passed along and the save runs. Its result ends in
     * saveAndExit and finish. Before the first render there is no saver, so the activity finishes
     * right away and pendingAction is not dispatched.
     */
    public void finishOrReturn() {
        if (effectTask != null) {
            effectTask.setCustomQuality(blurEnabled);
            if (blurEnabled) {
                int size = (int) (40 + (double) scaleSize * 0.6);
                effectTask.setQuality(size);
                effectTask.setPreviewBitmap(effectProcessor.getDisplay());
            }
            effectTask.save(photoInfo);
        } else {
            finish();
        }
    }

    /**
     * Dialog id 4 asks about deleting, any other id about saving. Only the first button with id 4
     * deletes; every button dismisses.
     */
    protected Dialog onCreateDialog(final int dialogId) {
        MessageDialog dialog = new MessageDialog(this, R.style.DialogStyle);
        dialog.setMessage(dialogId == 4 ? R.string.auto_review_delete_tips
                : R.string.auto_review_save_tips);
        dialog.setPositiveText(R.string.common_ok);
        dialog.setNegativeText(R.string.common_cancel);
        dialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {

            @Override
            public void onClick(int which, Dialog dialog) {
                switch (which) {
                    case 0:
                        if (dialogId == 4) {
                            deletePhoto();
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Deletes the photo's files and its gallery entry, then finishes. onDestroy still runs its own
     * cleanup of the working file.
     */
    private void deletePhoto() {
        // 删除照片并退出
        if (photoInfo != null) {
            photoInfo.deleteFiles();
            ImageManager.deleteImage(this.getApplicationContext(), photoInfo.getOutputPath(),
                    false);
        }
        finish();
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:// show the thumbnail and wait for the layout
                saveProgressView.setVisibility(View.VISIBLE);
                if (thumbnailBitmap == null || thumbnailBitmap.isRecycled()) {
                    thumbnailBitmap = loadThumbnail();
                }

                if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
                    imageView.setThumb(thumbnailBitmap);
                }

                // The listener is never removed and updates viewHeight on every pre-draw;
                // viewReady limits the image-size read, the size calculation and message 1 to the
                // first pre-draw with a non-zero height.
                middleView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                viewHeight = middleView.getHeight();
                                if (viewHeight != 0 && !viewReady) {
                                    if (imageSize == null) {
                                        imageSize = BitmapUtils.getImageSize(imagePath);
                                    }

                                    computeDisplaySize();

                                    viewReady = true;
                                    handler.sendEmptyMessage(1);
                                }
                                return true;
                            }
                        });
                break;

            case 1:// start processing and load the banner
                startProcessThread();

                // The banner is requested once the view is ready; it is shown only if the
                // placement check passes and added only if a view was created, and closing it just
                // hides it.
                bannerHelper = new AdManager(this, new AdManager.AdReadyListener() {
                    @Override
                    public void onReady() {
                        if (bannerHelper.checkAdPlacement("AutoReviewActivity")) {
                            bannerHelper.showAd(true, AdManager.AdPlacement.autoReview);
                        }

                        bannerView = bannerHelper.createBannerView(new AdManager.AdCloseListener() {
                            @Override
                            public void onClose() {
                                if (bannerView != null) {
                                    bannerView.setVisibility(View.GONE);
                                }
                            }
                        });
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        if (bannerView != null) {
                            bannerLayout.addView(bannerView, params);
                        }
                    }
                });

                break;
            // refreshImage(false) runs finishEffect for the pending animation. The first arrival
            // also drops the thumbnail and creates the saver; later arrivals leave the saver
            // unchanged.
            case 2:// processed image is ready
                refreshImage(false);
                if (thumbnailBitmap != null) {
                    BitmapUtils.recycleBitmap(thumbnailBitmap);
                    thumbnailBitmap = null;
                }

                startProcessor(imagePath, rotation, effectParams);
                saveProgressView.setVisibility(View.GONE);
                break;
            case 3:
                refreshRotation();
                break;
            // The handler is also passed to SharePopup and GpsLocationThread, so messages may come
            // from outside this class as well as from within.
            case 9999:
                finishOrReturn();
                break;
            case GpsLocationThread.MSG_LOCATION:
                // The map carries the image path and coordinates; the photo is tagged through
                // gpsPhotoInfo because photoInfo is cleared in onDestroy.
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                ImageManager.setLocation((String) map.get("imagePath"), 0,
                        (Double) map.get("longitude"), (Double) map.get("latitude"));
                EffectCaptureLayout.saveAndTagPhoto(gpsPhotoInfo, this.getApplicationContext());
                break;
        }
        return true;
    }

    /**
     * Called after a successful save. It writes the location either later from the GPS thread or
     * right away with Double.MAX_VALUE for both coordinates, logs the watermark style, opens the
     * screen for pendingAction and finishes. Finish is called right after the GPS thread starts,
     * so the location is written after the activity has ended.
     */
    private void saveAndExit() {
        if (PrefsUtil.getBoolean("save_photo_location", false)) {
            gpsPhotoInfo = photoInfo;
            GpsLocationThread gpsLocationUpdate = new GpsLocationThread(this,
                    photoInfo.getOutputPath(), handler);
            gpsLocationUpdate.start();
        } else {
            ImageManager.setLocation(photoInfo.getOutputPath(), 0, Double.MAX_VALUE,
                    Double.MAX_VALUE);
            EffectCaptureLayout.saveAndTagPhoto(this.photoInfo, getApplicationContext());
        }

        if (PrefsUtil.getInt("water_mark_position", 0) == 0) {
            AnalyticsUtil.logAnalyticsGroupEvent("WaterMarkStyle", "none");
        } else {
            AnalyticsUtil.logAnalyticsGroupEvent("WaterMarkStyle", "w_"
                    + PrefsUtil.getInt("water_mark_position", 0));
        }

        switch (pendingAction) {
            case R.id.auto_review_bottom_puzzle:
                logSwitchView("PuzzleActivity", "AutoReviewActivity");
                logEventMap("PreviewCollage", (Map) null);
                gotoPuzzle(photoInfo);
                break;
            case R.id.auto_review_bottom_edit:
                logSwitchView("EditActivity", "AutoReviewActivity");
                logEventMap("PreviewEdit", (Map) null);
                gotoEdit(photoInfo);
                break;
            case R.id.auto_review_bottom_share:
                logSwitchView("ShareActivity", "AutoReviewActivity");
                logEventMap("PreviewShare", (Map) null);
                shareHelper.setImagePath(photoInfo.getOutputPath());
                shareHelper.performShare();
                break;
            case R.id.right_iv:
                logSwitchView("GalleryActivity", "AutoReviewActivity");
                logEventMap("PreviewGallery", (Map) null);
                gotoGallery();
                break;
        }
        finish();
    }

    private void onTakePhotoSaved() {
        if (photoInfo != null) {
            // The counter is increased only when a photo is present, just before the exit
            // dispatch.
            PrefsUtil.putInt("phototakencount", PrefsUtil.getInt("phototakencount", 0) + 1);
            saveAndExit();
        }
    }

    /**
     * Position 0 means no watermark. The choice is stored and the image refreshed without
     * finishEffect, so no animation replays.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int posotion, long id) {
        PrefsUtil.putInt("water_mark_position", posotion);
        if (posotion == 0) {
            PrefsUtil.putBoolean("water_mark", false);
        } else {
            PrefsUtil.putBoolean("water_mark", true);
        }

        refreshImage(true);

        waterMarkAdapter.refreshSelection();
        waterMarkAdapter.notifyDataSetChanged();
    }

    /**
     * The scale slider resizes the foreground live with the same formula as showScaledPreview,
     * replacing scaledBitmap only if one already exists. The blur slider only records its value;
     * the blur is rendered when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.scale_size_seekbar:
                Bitmap bitmap = effectProcessor.getDisplay();
                if (bitmap != null) {
                    scaleSize = progress;

                    int w = bitmap.getWidth();
                    Bitmap wBitmap;

                    wBitmap = workingBitmap;
                    int bitmapWidth = wBitmap.getWidth();
                    int bitmapHeight = wBitmap.getHeight();
                    int size = (int) (40 + (double) scaleSize * 0.6);

                    int scaleWidth, scaleHeight;
                    if (bitmapWidth > bitmapHeight) {
                        scaleWidth = w * size / 100;
                        scaleHeight = w * wBitmap.getHeight() / wBitmap.getWidth() * size / 100;
                    } else {
                        scaleHeight = w * size / 100;
                        scaleWidth = w * wBitmap.getWidth() / wBitmap.getHeight() * size / 100;
                    }

                    Bitmap temp = null;
                    if (scaledBitmap != null) {
                        temp = scaledBitmap;
                        scaledBitmap = Bitmap.createScaledBitmap(wBitmap
                                , scaleWidth, scaleHeight, true);
                    }

                    if (temp != null) {
                        if (temp != scaledBitmap) {
                            temp.recycle();
                        }
                    }
                    animImageView.setImageBitmap(scaledBitmap);
                }

                break;

            case R.id.blur_size_seekbar:
                blurSize = progress;

                break;
        }
    }

    /**
     * While dragging, imageView is put in animation mode and the overlay is shown so the resizing
     * foreground is visible.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.scale_size_seekbar:
                imageView.setmIsAnimation(true);
                refreshImage(true);
                animImageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * On release the slider value is stored and the backdrop rebuilt: scale hands the new size to
     * imageView and hides the overlay, while blur renders the new strength before handing the
     * backdrop over.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.scale_size_seekbar:
                imageView.setmIsAnimation(false);
                PrefsUtil.putInt("type_scale_size", scaleSize);
                imageView.setBlurSource(effectProcessor.getDisplay(), scaleSize);
                refreshImage(true);
                animImageView.setVisibility(View.GONE);
                break;

            case R.id.blur_size_seekbar:
                PrefsUtil.putInt("type_blur_size", blurSize);

                effectProcessor.applyBlur(blurSize);
                imageView.setBlurSource(effectProcessor.getDisplay(), scaleSize);
                refreshImage(true);
                break;
        }
    }
}
