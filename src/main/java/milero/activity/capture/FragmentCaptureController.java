/*
 * Runs a multi-shot capture mode in which the user fills two slots (types 1 and 3) or three slots
 * (type 2) one shot at a time, and the shots are then merged into one saved picture. capturedPaths
 * holds one entry per slot, null while the slot is empty. capturedEffects maps each captured file
 * to its filter pair, and resetCapture deletes the files in both. A shutter press goes takePhoto →
 * captureNextFragment → takeFragmentShot; once every slot is filled, the next press posts 1539 to
 * save through GridPhotoSaver, whose onSaved posts 1540 so finishCapture can enqueue the result or
 * reset. createGridBitmap redraws a small icon of filled slots, and delete popups empty a slot
 * again.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.CameraController;
import com.alletro.CaptureFragmentLayout;
import com.alletro.FragmentView3;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.alletro.CameraCapture;
import com.database.ImageIndex;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.ui.AnimationUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.popup.DeletePopup;

/**
 * 分片拼拍模式的拍摄界面
 */
public class FragmentCaptureController extends EffectCaptureLayout implements FragmentView3.OnFragmentItemClickListener, CaptureFragmentLayout.OnViewItemClickListener, FragmentLayout.FragmentTypeListener, GridPhotoSaver.SaveCallback {

    /**
     * Slot view supplied by the activity. It receives both item-click callbacks and reports the
     * preview-ready flag, the camera direction and the drag position that type 3 uses.
     */
    private CaptureFragmentLayout backgroundView;
    /**
     * Thumbnail that shows which slots are filled; tapping it opens the fragment type list in
     * onClick.
     */
    private ImageView currentFragmentView;
    private RelativeLayout fragmentLayout, priorityLayout;
    /**
     * Layout type 1, 2 or 3, persisted under "fragment_type"; it decides fragmentCount, how saving
     * runs and how the icon is drawn.
     */
    private int fragmentType;
    /**
     * One entry per slot, null for an empty slot; the list itself is null after
     * resetCapture(false) until a later restart refills it.
     */
    private List capturedPaths;
    /**
     * Slot count: 2 for types 1 and 3, 3 for type 2; any other type keeps the previous count.
     */
    private int fragmentCount;
    /**
     * Decoded once in the constructor; its size sets the icon dimensions, and createGridBitmap
     * keeps the old icon while it is null.
     */
    private Bitmap gridBackground;
    /**
     * Maps each captured file path to a one-entry map from the main effect's filter path to the
     * decoration filter's path; its size is the filled-slot count used for buttons and visibility.
     */
    private LinkedHashMap capturedEffects = new LinkedHashMap();
    /**
     * 是否显示调整提示
     */
    private boolean isShow = false;
    /**
     * Whether the front camera was active at the first shot of the round; used to return the
     * preview to that camera and to pick which slot colours the outer part of the type 3 icon.
     */
    private boolean cameraDirection = false;
    /**
     * Blocks repeat taps in onItemClick3 until message 1541, posted 500 ms after the tap, clears
     * it.
     */
    boolean isCheck = false;
    /**
     * Shots recorded this round; raised only when a file was really written, lowered on a
     * confirmed delete, zeroed by resetCapture.
     */
    private int captureCount;
    private DeletePopup deletePopup;

    public FragmentCaptureController(CaptureActivity activity, ViewGroup ownerLayout, int orientation, int mode, int cameraDirection) {
        super(activity, ownerLayout, orientation, mode, cameraDirection);
        // Read before resetCapture runs, so fragmentCount matches the stored type.
        this.fragmentType = PrefsUtil.getInt("fragment_type", 1);
        backgroundView = activity.getBackgroundView();
        if (backgroundView != null) {
            backgroundView.setOnViewItemClickListener(this);
            backgroundView.setOnFragmentItemClickListener(this);
            backgroundView.setCameraCapture(cameraController);
        }
        // Each type restores the camera that was active at its last first shot; setPreviewShown is
        // called only when that differs from the current camera.
        switch (this.fragmentType) {
            case 1:
                boolean model_1 = PrefsUtil.getBoolean("fragment_model_1", false);
                if (model_1 != cameraController.isFrontCamera()) {
                    this.setPreviewShown(model_1);
                }
                break;
            case 2:
                boolean model_2 = PrefsUtil.getBoolean("fragment_model_2", false);
                if (model_2 != cameraController.isFrontCamera()) {
                    this.setPreviewShown(model_2);
                }
                break;
            case 3:
                boolean model_3 = PrefsUtil.getBoolean("fragment_model_3", false);
                if (model_3 != cameraController.isFrontCamera()) {
                    this.setPreviewShown(model_3);
                }
                // Type 3 also hands the stored direction to the slot view and attaches the slot
                // view as render listener only when that direction is the front camera (model_3
                // true).
                backgroundView.setCameraBtnDirection(model_3);
                if (model_3) {
                    cameraController.setRenderListener(backgroundView);

                } else {
                    cameraController.setRenderListener(null);
                }
                break;
            default:
                break;
        }
        // Starts with all slots empty; it must run before createGridBitmap, which reads
        // capturedPaths.
        resetCapture(true);
        // Must be loaded before createGridBitmap, which otherwise returns the previous, here null,
        // icon.
        gridBackground = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_4x3_normal_bg);
        gridBitmap = createGridBitmap();
        currentFragmentView.setImageBitmap(gridBitmap);
    }

    @Override
    public boolean deliver(CameraCapture.CaptureMessage event, CameraCapture processor) {
        boolean handled = true;
        switch (event.messageType) {
            case 1: {
                captureActivity.dismissCapturingDialog();
                if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                    showZoomBar(true);
                }
                setTouchEnabled(true);
                updateTouchButton();
                if (event.payload instanceof ImageItem) {
                    handleCapturedPhoto((ImageItem) event.payload);
                }
                resumeAudio();
                // With "preview" on (the default), resetCapture(false) deletes the files and
                // leaves capturedPaths null without a new round. With it off, a fresh round starts
                // and the icon and type 3 render listener are rebuilt at once.
                boolean preview = PrefsUtil.getBoolean("preview", true);
                resetCapture(!preview);
                if (!preview) {
                    gridBitmap = createGridBitmap();
                    currentFragmentView.setImageBitmap(gridBitmap);
                    if (fragmentType == 3) {
                        if (backgroundView.getCameraDirection()) {
                            cameraController.setRenderListener(backgroundView);
                        } else {
                            cameraController.setRenderListener(null);
                        }
                    }
                }
                // Types 1 and 3 flip cameras between shots, so the preview is returned to the
                // camera used for the first shot.
                if (cameraDirection != cameraController.isFrontCamera()) {
                    this.setPreviewShown(cameraDirection);
                }
                break;
            }
            default:
                handled = super.deliver(event, processor);
                break;
        }
        return handled;
    }

    @Override
    protected ViewGroup createView(CaptureActivity activity, int orientation) {
        rootView = super.createView(activity, orientation);
        currentFragmentView = (ImageView) rootView.findViewById(R.id.current_fragment);
        currentFragmentView.setOnClickListener(this);
        fragmentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_fragment);
        priorityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentLayout.getLayoutParams();
        // Lifts the fragment layout above the top inset plus the overlay offset, with a 5 dp gap;
        // e.g. inset 24 px, offset 100 px and dpToPx(5) = 15 give a bottomMargin of 139.
        int value = activity.getTopInset() + activity.getOverlayOffset();
        params.bottomMargin = value + ApplicationUtils.dpToPx(5);
        fragmentLayout.setLayoutParams(params);
        rootView.setPadding(0, 0, 0, 0);
        // Only the overlay offset is applied here, as bottom padding, and only when the layout
        // contains a priority view.
        if (priorityLayout != null) {
            priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
        }
        return rootView;
    }


    @Override
    protected void refreshEffect() {
        // Shows the hint again if onClick hid it while opening the type list; onTypeSelected
        // clears isShow so a type change does not bring it back.
        if (isShow) {
            captureActivity.getNoticeLayout().setVisibility(View.VISIBLE);
        }
        super.refreshEffect();
    }

    /**
     * Deletes every file of the round from disk and from the image index, then optionally starts a
     * new round with fragmentCount empty slots. With restartCapture false, capturedPaths is left
     * null, so code that reads slots needs a later restart first. Empty slots are skipped, and
     * with no activity only the disk deletion runs.
     */
    public void resetCapture(boolean restartCapture) {
        if (this.fragmentType == 1 || this.fragmentType == 3) {
            fragmentCount = 2;
        } else if (this.fragmentType == 2) {
            fragmentCount = 3;
        }
        if (capturedPaths != null) {
            for (int i = 0; i < capturedPaths.size(); i++) {
                String path = (String) capturedPaths.get(i);
                if (path != null) {
                    FileUtils.deletePath(path);
                    if (captureActivity != null)
                        ImageIndex.removeFromIndex(captureActivity.getApplicationContext(), path);
                }
            }
            capturedPaths.clear();
            capturedPaths = null;
        }
        if (capturedEffects != null) {
            Iterator iterator = capturedEffects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                FileUtils.deletePath(((String) entry.getKey()));
                if (captureActivity != null) {
                    ImageIndex.removeFromIndex(captureActivity.getApplicationContext(), ((String) entry.getKey()));
                }
            }
            capturedEffects.clear();
        }
        // Filling with nulls gives a list of fixed size so slots can be set by index; type 2
        // yields [null, null, null].
        if (restartCapture) {
            capturedPaths = new ArrayList();
            for (int i = 0; i < fragmentCount; i++) {
                capturedPaths.add(null);
            }
            this.captureActivity.setBackgroundImages(capturedPaths);
        }
        // Button state and visibility follow capturedEffects, which is empty at this point, so
        // every capture control comes back.
        this.updateOverlayState();
        updateControlsVisibility();
        captureCount = 0;
    }

    /**
     * Runs on message 1540 with errorCode 0 when onSaved reported needsUpdateThumbnail true, and
     * -1 otherwise. The per-slot source files are deleted first in both outcomes, but the map
     * entries stay so the success path can still read their filters.
     */
    private void finishCapture(String savePath, int errorCode) {
        Iterator iterator = capturedEffects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FileUtils.deletePath(((String) entry.getKey()));
            ImageIndex.removeFromIndex(captureActivity.getApplicationContext(), ((String) entry.getKey()));
        }
        // On success the note gets each slot's pair appended as "first,second," in map order, then
        // loses its final comma; pairs (a,b) and (c,d) add "a,b,c,d".
        if (savePath != null && errorCode == 0) {
            ImageItem goGallery = ImageItem.newInstance();
            goGallery.effectType = 0;
            goGallery.rotation = 0;
            for (Iterator it = capturedEffects.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                for (Iterator iterator2 = ((Map) entry.getValue()).entrySet().iterator(); iterator2.hasNext(); ) {
                    Map.Entry entry2 = (Map.Entry) iterator2.next();
                    goGallery.note = goGallery.note + (String) entry2.getKey() + "," + (String) entry2.getValue() + ",";
                }
            }
            goGallery.note = goGallery.note.substring(0, goGallery.note.lastIndexOf(","));
            goGallery.filterType = 0;
            goGallery.processed = false;
            // Bounds-only decoding fills outWidth and outHeight from the saved file without
            // loading pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(savePath, options);
            goGallery.width = options.outWidth;
            goGallery.height = options.outHeight;
            goGallery.setWorkingPath(savePath);
            goGallery.hasWatermark = PrefsUtil.getBoolean("time_stamp", false);
            goGallery.setAutoSave(false);
            ImageManager.getInstance().enqueue(goGallery);
        } else {
            captureActivity.dismissCapturingDialog();
            int touchStatus = PrefsUtil.getInt("camera_level_touch", 0);
            if (touchStatus != 0) {
                showZoomBar(true);
            }
            setTouchEnabled(true);
            updateTouchButton();
            resumeAudio();
            resetCapture(true);
            gridBitmap = createGridBitmap();
            currentFragmentView.setImageBitmap(gridBitmap);
            if (cameraDirection != cameraController.isFrontCamera()) {
                this.setPreviewShown(cameraDirection);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (captureActivity == null) {
            return false;
        }
        // 1536 and 1537 show and hide the snapshot overlay around a shot, 1539 starts saving and
        // 1540 finishes it. 1541 only clears the tap guard and then, like unknown codes, falls
        // through to the superclass.
        switch (message.what) {
            case 1536:
                captureActivity.setSnapshotVisible(true);
                return true;
            case 1537:
                captureActivity.setSnapshotVisible(false);
                return true;
            case 1539:
                captureActivity.showCapturingDialog();
                logSettingsEvents();
                saveCapturedFragments();
                return true;
            case 1540:
                finishCapture(((String) message.obj), message.arg1);
                return true;
            case 1541:
                isCheck = false;
                break;
            default:
                break;
        }
        boolean result = super.handleMessage(message);
        return result;
    }

    @Override
    public void hideControls() {
        super.hideControls();
        // The slot views are disabled with the other controls so slots cannot be tapped while
        // controls are hidden.
        if (currentFragmentView != null) {
            currentFragmentView.setEnabled(false);
        }
        if (backgroundView != null) {
            backgroundView.setViewEnable(false);
        }
    }

    @Override
    public void showControls() {
        super.showControls();
        if (currentFragmentView != null) {
            currentFragmentView.setEnabled(true);
        }
        if (backgroundView != null) {
            backgroundView.setViewEnable(true);
        }
        // With every slot filled the effect drawer stays hidden, because no further shot can use
        // an effect.
        if (capturedEffects != null && capturedEffects.size() == fragmentCount) {
            effectDrawer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCaptureStart() {
        super.onCaptureStart();
        // Calls showControls straight after the superclass start, so the slots and the full-round
        // drawer rule are applied too.
        this.showControls();
    }

    @Override
    protected void takePhotoOrCountdown() {
        // While slots remain, the superclass path (possibly a countdown) runs; once all are
        // filled, the press skips it and goes straight to takePhoto, so captureNextFragment posts
        // the save.
        if (captureCount < fragmentCount) {
            super.takePhotoOrCountdown();
        } else {
            dismissOverlay();
            takePhoto();
        }
    }

    @Override
    protected void takePhoto() {
        // Presses are dropped while the slot view's preview flag is false; setPreviewShown clears
        // that flag before every camera switch.
        if (backgroundView.getPreviewStartEnd()) {
            // The first shot of a round stores the current camera for this type, so the
            // constructor and later resets restore it.
            if (captureCount == 0) {
                cameraDirection = CameraController.isFrontCamera();
                switch (this.fragmentType) {
                    case 1:
                        PrefsUtil.putBoolean("fragment_model_1", cameraDirection);
                        break;
                    case 2:
                        PrefsUtil.putBoolean("fragment_model_2", cameraDirection);
                        break;
                    case 3:
                        PrefsUtil.putBoolean("fragment_model_3", cameraDirection);
                        break;
                    default:
                        break;
                }
            }
            captureNextFragment();
        }
    }

    @Override
    public void animateRotation(int previous, int current, int next) {
        super.animateRotation(previous, current, next);
        // The thumbnail turns together with the other controls the superclass rotates.
        AnimationUtil.rotateView(currentFragmentView, previous, current, next);

    }

    @Override
    public void setPreviewShown(boolean frontCamera) {
        if (backgroundView != null) {
            // Cleared before switching, so takePhoto ignores presses until the slot view sets the
            // flag again.
            backgroundView.setPreviewStartEnd(false);
        }
        super.setPreviewShown(frontCamera);
    }

    @Override
    public int getMode() {
        // 16 is one of the modes for which refreshTouchLayout may show the touch layout.
        return 16;
    }

    private void saveCapturedFragments() {
        GridPhotoSaver savePhoto = new GridPhotoSaver(this.captureActivity, this);
        // Rebuilds capturedEffects in slot order; a LinkedHashMap keeps insertion order, so a slot
        // deleted and shot again would otherwise come after later slots in finishCapture's note.
        LinkedHashMap current = new LinkedHashMap();
        for (int i = 0; i < capturedPaths.size(); i++) {
            current.put(capturedPaths.get(i), capturedEffects.get(capturedPaths.get(i)));
        }
        capturedEffects.clear();
        capturedEffects = current;
        savePhoto.setUseFragments(true);
        // Types 1 and 2 save all slots as stacked fragments. Type 3 also passes the slot view's
        // fragment position and its camera direction, or false when the device has no front
        // camera.
        if (this.fragmentType == 1 || this.fragmentType == 2) {
            savePhoto.setGridFiles(1, fragmentCount, capturedPaths);
            savePhoto.saveFragments();
        } else if (this.fragmentType == 3) {
            savePhoto.setGridFiles(1, fragmentCount, capturedPaths);
            int left = backgroundView.getFragmentLeft();
            int top = backgroundView.getFragmentTop();
            savePhoto.setPoint(left, top);
            if (CameraController.hasFrontCamera()) {
                boolean isBack = backgroundView.getCameraDirection();
                savePhoto.saveSelectedFragment(isBack);
            } else {
                savePhoto.saveSelectedFragment(false);
            }
        }
    }

    /**
     * 拍摄下一张分片，全部拍完后开始保存
     */
    protected void captureNextFragment() {
        // Nothing happens without a running preview, so a press during a camera switch is lost and
        // nothing is counted.
        if (cameraController == null || !cameraController.isPreviewing()) {
            return;
        }
        // While slots remain, the next empty one is shot and the icon redrawn. When this shot
        // fills the last slot, a hint for the type appears, and it keeps appearing until its
        // "first_fragment_model" flag is cleared by a slot tap or a drag.
        if (captureCount < fragmentCount) {
            takeFragmentShot();
            gridBitmap = createGridBitmap();
            currentFragmentView.setImageBitmap(gridBitmap);
            if (captureCount == fragmentCount) {
                switch (fragmentType) {
                    case 1:
                        if (PrefsUtil.getBoolean("first_fragment_model_1", true)) {
                            FrameLayout guidanceLayout = captureActivity.getNoticeLayout();
                            guidanceLayout.setVisibility(View.VISIBLE);
                            View notice = guidanceLayout.findViewById(R.id.fragment_notice_1);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) notice.getLayoutParams();
                            // The type 1 hint sits at a quarter of the slot view height and the
                            // type 2 hint at half of it; a height of 1600 gives 400 and 800.
                            params.topMargin = backgroundView.getHeight() / 4;
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            notice.setLayoutParams(params);

                        }
                        break;
                    case 2:
                        if (PrefsUtil.getBoolean("first_fragment_model_2", true)) {
                            FrameLayout guidanceLayout = captureActivity.getNoticeLayout();
                            guidanceLayout.setVisibility(View.VISIBLE);
                            View notice = guidanceLayout.findViewById(R.id.fragment_notice_1);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) notice.getLayoutParams();
                            params.topMargin = backgroundView.getHeight() / 2;
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            notice.setLayoutParams(params);
                        }
                        break;
                    // Type 3 has two hints, each shown until its own flag is cleared, notice1 by
                    // onItemClick3 and notice2 by onDragMove. With a 900 × 1600 slot view, notice1
                    // sits 400 down and notice2 1200 down and 300 from the left.
                    case 3:
                        FrameLayout guidanceLayout = captureActivity.getNoticeLayout();
                        View notice1 = guidanceLayout.findViewById(R.id.fragment_notice_1);
                        View notice2 = guidanceLayout.findViewById(R.id.fragment_notice_2);
                        if (PrefsUtil.getBoolean("first_fragment_model_3_1", true)) {
                            notice1.setVisibility(View.VISIBLE);
                            guidanceLayout.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) notice1.getLayoutParams();
                            params1.topMargin = backgroundView.getHeight() / 4;
                            params1.gravity = Gravity.CENTER_HORIZONTAL;
                            notice1.setLayoutParams(params1);
                        } else {
                            notice1.setVisibility(View.GONE);
                        }
                        if (PrefsUtil.getBoolean("first_fragment_model_3_2", true)) {
                            notice2.setVisibility(View.VISIBLE);
                            guidanceLayout.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) notice2.getLayoutParams();
                            params2.topMargin = backgroundView.getHeight() * 3 / 4;
                            params2.leftMargin = backgroundView.getWidth() / 3;
                            params2.gravity = Gravity.LEFT;
                            notice2.setLayoutParams(params2);
                        } else {
                            notice2.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // All slots are filled: the render listener is detached, the hints are hidden and 1539
            // is posted so saving runs through handleMessage.
            cameraController.setRenderListener(null);
            captureActivity.getNoticeLayout().setVisibility(View.GONE);
            handler.sendEmptyMessage(1539);
        }
    }

    private void takeFragmentShot() {
        // 1536 shows the snapshot overlay now, and the 1537 posted at the end hides it 100 ms
        // later.
        handler.sendEmptyMessage(1536);
        hideTopCorner(View.GONE);
        hideTopCornerAndAnim(View.GONE);
        int touchStatus = PrefsUtil.getInt("camera_level_touch", 0);
        if (touchStatus == 0) {
            hideZoomBar(false);
        }
        // When "sound" is false, the first of two system shutter sound files that exists is handed
        // to setSoundProperty; if neither exists nothing is set.
        muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
        if (!PrefsUtil.getBoolean("sound", false)) {
            File sound1 = new File("/system/media/audio/ui/camera_click.ogg");
            File sound2 = new File("/system/media/audio/ui/Camera_Sound.ogg");
            if (sound1.exists()) {
                ApplicationUtils.setSoundProperty("/system/media/audio/ui/camera_click.ogg");
            } else if (sound2.exists()) {
                ApplicationUtils.setSoundProperty("/system/media/audio/ui/Camera_Sound.ogg");
            }
        }
        int effectType = PrefsUtil.getInt("effect_type_id", 0);
        // The chosen effect id goes into captureParams before the capture so processGridCapture
        // uses it.
        captureParams.effectId = effectType;
        captureParams.captureType = 0;
        int index = -1;
        boolean recorded = false;
        ImageItem item = null;
        // 拍摄第一个空位
        for (int i = 0; i < capturedPaths.size(); i++) {
            // Only the first empty slot is shot, and its index goes to processGridCapture with the
            // type and slot count; with [pathA, null] it is called with 1 and index becomes 1.
            if (capturedPaths.get(i) == null) {
                index = i;
                item = cameraController.processGridCapture(captureParams, this.fragmentType, fragmentCount, i);
                break;
            }
        }
        // A shot counts only if it produced a non-empty path to an existing file; otherwise the
        // slot stays null and captureCount stays the same, while the overlay, controls and audio
        // still refresh.
        if (item != null) {
            String path = item.getOutputPath();
            if (path != null && !"".equals(path)) {
                File savePath = new File(path);
                if (savePath.exists()) {
                    // For type 3, applyScaledFilter runs on front-camera shots when a front camera
                    // exists, or on the second shot (captureCount 1) when it does not.
                    if (this.fragmentType == 3) {
                        if (CameraController.hasFrontCamera()) {
                            if (CameraController.isFrontCamera()) {
                                cameraController.applyScaledFilter(path);
                            }
                        } else if (captureCount == 1) {
                            cameraController.applyScaledFilter(path);
                        }
                    }
                    capturedPaths.set(index, path);
                    // Records the main effect's filter path and the decoration's filter path, each
                    // "" when its id has no match, as a one-entry map keyed by the new file.
                    FilterItem def = EffectManager.getEffectById(effectType);
                    String firstFilter = "";
                    if (def != null) {
                        firstFilter = def.getFilterPath();
                    }
                    FilterItem define = SpecialFilters.getFilterById(PrefsUtil.getInt("special_effect_decorate_id", 0));
                    String secondFilter = "";
                    if (define != null) {
                        secondFilter = define.getFilterPath();
                    }
                    Map map = new HashMap();
                    map.put(firstFilter, secondFilter);
                    capturedEffects.put(path, map);
                    recorded = true;
                }
            }
        }

        updateOverlayState();
        updateControlsVisibility();
        resumeAudio();
        handler.sendEmptyMessageDelayed(1537, 100L);
        if (recorded) {
            captureCount++;
        }
        // For types 1 and 3 with slots still free, each recorded shot flips the camera so the next
        // slot uses the other side. Type 3 attaches the slot view as render listener only when
        // flipping to the front camera; without a front camera it attaches once slot 0 is filled.
        if (recorded && ((fragmentType == 1 || fragmentType == 3) && captureCount < fragmentCount)) {
            cameraController.setRenderListener(null);
            if (CameraController.hasFrontCamera()) {
                if (CameraController.isFrontCamera()) {
                    this.setPreviewShown(false);
                } else {
                    this.setPreviewShown(true);
                    if (fragmentType == 3) {
                        cameraController.setRenderListener(this.backgroundView);
                    }
                }
            } else {
                if (fragmentType == 3 && capturedPaths.get(0) != null) {
                    cameraController.setRenderListener(this.backgroundView);
                }
            }
        }
        // Passes the slot list on so the activity shows the shots taken so far in the background.
        this.captureActivity.setBackgroundImages(capturedPaths);
        int isTimedMode_3 = PrefsUtil.getInt("time_smile_steady", -1);
        // With time_smile_steady 2 or 3, touch is enabled again, and the touch button is updated
        // only while shots remain.
        if (isTimedMode_3 == 2 || isTimedMode_3 == 3) {
            setTouchEnabled(true);
            if (captureCount < fragmentCount) {
                updateTouchButton();
            }
        }


    }

    /**
     * 根据已拍数量显示或隐藏拍摄控件
     */
    private void updateControlsVisibility() {
        // A full round (capturedEffects size equals fragmentCount) hides every capture control and
        // sets the fragment indicator; otherwise the controls come back. Timed mode 3 toggles the
        // steady grid, and mode 2 shows only the timer icon and tips.
        if (capturedEffects.size() == fragmentCount) {
            cameraButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            touchButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            effectDrawer.setVisibility(View.GONE);
            zoomBar.setVisibility(View.GONE);
            modelController.setFragmentIndicator(true);
            touchLayout.setVisibility(View.GONE);
            int timed_3 = PrefsUtil.getInt("time_smile_steady", -1);
            if (timed_3 == 3) {
                steadyGrid.setVisibility(View.GONE);
            }
        } else {
            cameraButton.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.VISIBLE);
            touchButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            effectDrawer.setVisibility(View.VISIBLE);
            zoomBar.setVisibility(View.VISIBLE);
            modelController.setFragmentIndicator(false);
            refreshTouchLayout();
            int isTimedMode_3 = PrefsUtil.getInt("time_smile_steady", -1);
            if (isTimedMode_3 == 3) {
                steadyGrid.setVisibility(View.VISIBLE);
            } else if (isTimedMode_3 == 2) {
                timeIcon.setVisibility(View.VISIBLE);
                timeTips.setVisibility(View.VISIBLE);
            }
        }
    }

    public List getCapturedPaths() {
        // Returns the live slot list, which is null after resetCapture(false).
        return capturedPaths;
    }

    /**
     * 取消拍摄
     */
    private void removeShot(int index) {
        // Empties one slot by deleting its file and index entry, nulling the entry and dropping
        // its effect record, then redraws the icon and controls. Callers lower captureCount
        // themselves; an index past the end leaves the list unchanged.
        String path = null;
        if (index <= capturedPaths.size() - 1) {
            path = (String) capturedPaths.get(index);
            FileUtils.deletePath(path);
            if (path != null) {
                ImageIndex.removeFromIndex(captureActivity.getApplicationContext(), path);
            }
            capturedPaths.set(index, null);
        }
        capturedEffects.remove(path);
        gridBitmap = createGridBitmap();
        currentFragmentView.setImageBitmap(gridBitmap);
        updateOverlayState();
        updateControlsVisibility();
    }

    /**
     * 子分拍片的点击事件
     */
    @Override
    public void onItemClick2(final int index) {
        // Only a filled slot opens the delete popup. A hint visible at that moment is hidden and
        // its type 1 or type 2 flag cleared, so that hint is not shown again.
        if (capturedPaths.size() > index && capturedPaths.get(index) != null) {
            switch (fragmentType) {
                case 1:
                    if (captureActivity.getNoticeLayout().getVisibility() == View.VISIBLE) {
                        captureActivity.getNoticeLayout().setVisibility(View.GONE);
                        PrefsUtil.putBoolean("first_fragment_model_1", false);
                    }
                    break;
                case 2:
                    if (captureActivity.getNoticeLayout().getVisibility() == View.VISIBLE) {
                        captureActivity.getNoticeLayout().setVisibility(View.GONE);
                        PrefsUtil.putBoolean("first_fragment_model_2", false);
                    }
                    break;
                default:
                    break;
            }
            // The slot view marks the image for deletion; onCancel calls restoreImage to undo
            // this.
            backgroundView.setDeleteImage(index);
            deletePopup = null;
            deletePopup = new DeletePopup(captureActivity.getCaptureLayout(), new DeletePopup.DeleteListener() {

                /**
                 * 删除图片
                 */
                @Override
                public void onConfirm() {
                    // For type 1 the camera is set for the slot being shot again: slot 0 uses
                    // cameraDirection and slot 1 the opposite, and with no shots left it goes back
                    // to cameraDirection. E.g. cameraDirection back, delete slot 1 → switch to
                    // front if the back camera is active.
                    removeShot(index);
                    captureCount--;
                    if (fragmentType == 1) {
                        if (captureCount == 0) {
                            if (cameraDirection != cameraController.isFrontCamera()) {
                                FragmentCaptureController.this.setPreviewShown(cameraDirection);
                            }
                        } else {
                            switch (index) {
                                case 0:
                                    if (cameraDirection != cameraController.isFrontCamera()) {
                                        FragmentCaptureController.this.setPreviewShown(cameraDirection);
                                    }
                                    break;
                                case 1:
                                    if (cameraDirection == cameraController.isFrontCamera()) {
                                        FragmentCaptureController.this.setPreviewShown(!cameraDirection);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    captureActivity.setBackgroundImages(capturedPaths);
                }

                /**
                 * 取消
                 */
                @Override
                public void onCancel() {
                    backgroundView.restoreImage(index);
                    deletePopup = null;
                }
            });
            deletePopup.setDeleteLabel(R.string.fragment_delete);
            deletePopup.setAnimStyle(R.style.popup_bottom_anim);
            deletePopup.showAtGravity(Gravity.BOTTOM);
        }
    }

    /**
     * 更新相机的前后置
     */
    private void updateOverlayState() {
        // Camera switching is allowed only before the first shot, so a round's slots keep the
        // camera order set at its first shot; a full round sets the capture style.
        if (CameraController.hasFrontCamera()) {
            if (capturedEffects.size() == 0) {
                this.cameraButton.setEnabled(true);
            } else {
                this.cameraButton.setEnabled(false);
            }
        }
        if (capturedEffects.size() == fragmentCount) {
            modelController.setCaptureStyle(true);
        } else {
            modelController.setCaptureStyle(false);
        }
    }

    @Override
    protected void updateOnScreenButtons(boolean isZoomControl) {
        super.updateOnScreenButtons(isZoomControl);
        // Re-applies this mode's camera-button and capture-style rules after the superclass has
        // updated the buttons.
        updateOverlayState();
    }

    @Override
    protected void refreshTouchLayout() {
        // A full round always hides the touch layout. Otherwise it shows only when
        // camera_level_touch is non-zero and the mode is 0, 9 or 16, and getMode here always
        // returns 16.
        if (capturedEffects != null && capturedEffects.size() == fragmentCount) {
            touchLayout.setVisibility(View.GONE);
        } else {
            if (touchLayout == null) {
                return;
            }
            int status = PrefsUtil.getInt("camera_level_touch", 0);
            if (status != 0) {
                if (getMode() == 0 || getMode() == 9 || getMode() == 16) {
                    touchLayout.setVisibility(View.VISIBLE);
                } else {
                    touchLayout.setVisibility(View.GONE);
                }
            } else {
                touchLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.current_fragment:
                // Opens the fragment type list in the panel, reusing a FragmentLayout already
                // there. It closes the effect drawer and hides the grid, level and corner views. A
                // visible hint is hidden and isShow set so refreshEffect can show it again.
                if (panel != null) {
                    ClickableOverlay overlay = panel.getLayout();
                    if (!(overlay instanceof FragmentLayout)) {
                        overlay = new FragmentLayout(captureActivity, parentLayout, view, R.layout.capture_fragment_list_layout, this, this);
                    }
                    if (effectDrawer != null && effectDrawer.isOpened()) {
                        effectDrawer.close();
                    }
                    captureActivity.updateGridLayout(View.GONE);
                    captureActivity.updateLevelLayout(View.GONE);
                    hideTopCorner(View.GONE);
                    hideTopCornerAndAnim(View.GONE);
                    if (this.captureActivity.getNoticeLayout().getVisibility() == View.VISIBLE) {
                        isShow = true;
                        this.captureActivity.getNoticeLayout().setVisibility(View.GONE);
                    }
                    panel.switchLayout(overlay);
                }
                break;
            case R.id.butn_camera:
                // After super.onClick handles the camera button, type 3 starts a new round and
                // hands the current camera direction to the slot view.
                if (this.fragmentType == 3) {
                    setFragmentType(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Persists the type, updates the slot view and discards the current round through
     * resetCapture(true); onTypeSelected redraws the icon afterwards.
     */
    private void setFragmentType(int type) {
        PrefsUtil.putInt("fragment_type", type);
        this.fragmentType = type;
        backgroundView.setType(type);
        if (this.fragmentType == 3) {
            backgroundView.setCameraBtnDirection(cameraController.isFrontCamera());
        }
        resetCapture(true);
    }


    @Override
    public boolean onSaved(final String imagePath, boolean needsUpdateThumbnail) {
        // Hands the saver's result to the handler as 1540, with arg1 0 when needsUpdateThumbnail
        // is true and -1 otherwise, so finishCapture runs in handleMessage.
        Message message = handler.obtainMessage();
        message.what = 1540;
        message.arg1 = (needsUpdateThumbnail ? 0 : -1);
        message.obj = imagePath;
        handler.sendMessage(message);
        return false;
    }

    @Override
    public void onItemClick3(final boolean first, final int position) {
        // Type 3 slot tap, ignored while a tap from the last 500 ms is still guarded. Any visible
        // hint clears the notice1 flag and hides notice1, and the whole hint layout hides when
        // notice2 is already gone.
        if (isCheck) {
            return;
        }
        isCheck = true;
        deletePopup = null;
        backgroundView.setDeleteImage(position);
        View layout = captureActivity.getNoticeLayout();
        if (captureActivity.getNoticeLayout().getVisibility() == View.VISIBLE) {
            PrefsUtil.putBoolean("first_fragment_model_3_1", false);
        }
        if (layout.getVisibility() == View.VISIBLE) {
            View notice1 = layout.findViewById(R.id.fragment_notice_1);
            if (notice1.getVisibility() == View.VISIBLE) {
                notice1.setVisibility(View.GONE);
            }
            View notice2 = layout.findViewById(R.id.fragment_notice_2);
            if (notice2.getVisibility() == View.GONE) {
                captureActivity.getNoticeLayout().setVisibility(View.GONE);
            }
        }
        deletePopup = new DeletePopup(captureActivity.getCaptureLayout(), new DeletePopup.DeleteListener() {

            /**
             * 删除图片
             */
            @Override
            public void onConfirm() {
                // If one shot remains after the delete, 'first' picks the front camera and
                // attaches the render listener, otherwise the back camera without it. In any other
                // case the camera follows the slot view's direction.
                removeShot(position);
                captureCount--;
                if (captureCount == 1) {
                    if (first && !cameraController.isFrontCamera()) {
                        setPreviewShown(true);
                        cameraController.setRenderListener(backgroundView);
                    } else if (!first && cameraController.isFrontCamera()) {
                        setPreviewShown(false);
                        cameraController.setRenderListener(null);
                    }
                } else {
                    if (backgroundView.getCameraDirection()) {
                        if (!cameraController.isFrontCamera()) {
                            setPreviewShown(true);
                        }
                        cameraController.setRenderListener(backgroundView);
                    } else {
                        if (cameraController.isFrontCamera()) {
                            setPreviewShown(false);
                        }
                        cameraController.setRenderListener(null);
                    }
                }
                captureActivity.setBackgroundImages(capturedPaths);
            }

            /**
             * 取消
             */
            @Override
            public void onCancel() {
                backgroundView.restoreImage(position);
                deletePopup = null;
            }
        });
        deletePopup.setDeleteLabel(R.string.fragment_delete);
        deletePopup.setAnimStyle(R.style.popup_bottom_anim);
        deletePopup.showAtGravity(Gravity.BOTTOM);
        handler.sendEmptyMessageDelayed(1541, 500L);
    }

    @Override
    public void release() {
        // Recycles both bitmaps, hides the hint and clears the background images. Pending messages
        // 1536 to 1541 are removed so none reaches handleMessage after release.
        BitmapUtils.recycleBitmap(gridBackground);
        gridBackground = null;
        BitmapUtils.recycleBitmap(gridBitmap);
        gridBitmap = null;
        captureActivity.getNoticeLayout().setVisibility(View.GONE);
        captureActivity.setBackgroundImages(new ArrayList());
        for (int i = 1536; i <= 1541; i++) {
            handler.removeMessages(i);
        }
        super.release();
    }


    /**
     * Current status icon; every rebuild recycles it and replaces it.
     */
    private Bitmap gridBitmap;

    private Bitmap createGridBitmap() {
        // Without a background there are no dimensions, so the existing icon is returned
        // unchanged.
        if (gridBackground == null) {
            return gridBitmap;
        }
        // The old icon is recycled before the new one is drawn, so every caller puts the returned
        // bitmap on currentFragmentView right away.
        BitmapUtils.recycleBitmap(gridBitmap);
        int padding = ApplicationUtils.dpToPx(2);
        int width = gridBackground.getWidth();
        int height = gridBackground.getHeight();
        // Type 1 draws two bars, each twice the background width, stacked with a padding gap: sky
        // blue when filled, white when empty. A 60 × 45 background with 6 px padding gives a 126 ×
        // 102 bitmap with bars at y 0–45 and 51–96.
        if (fragmentType == 1) {
            gridBitmap = Bitmap.createBitmap(2 * width + padding, 2 * height + 2 * padding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gridBitmap);
            Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < 2; i++) {
                if (capturedPaths.get(i) != null) {
                    mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_sky_blue));
                } else {
                    mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_white));
                }
                canvas.drawRect(0, i * (height + padding), width * 2, i * (height + padding) + height, mPaintStroke);
            }
        } else if (fragmentType == 2) {
            // Type 2 draws three bars the same way; 60 × 45 with 6 px padding gives 186 × 153 with
            // bars at y 0–45, 51–96 and 102–147.
            gridBitmap = Bitmap.createBitmap(3 * width + padding, 3 * height + 3 * padding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gridBitmap);
            Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < 3; i++) {
                if (capturedPaths.get(i) != null) {
                    mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_sky_blue));
                } else {
                    mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_white));
                }
                canvas.drawRect(0, i * (height + padding), width * 3, i * (height + padding) + height, mPaintStroke);
            }
        } else {
            // Type 3 fills a triple-size rectangle coloured by one slot, clears a circle a padding
            // wider, then paints an inner circle coloured by the other slot. cameraDirection picks
            // which slot is outer. A 60 × 45 background gives 180 × 135, centre (90, 101), cleared
            // radius 51 and inner radius 45.
            width *= 3;
            height *= 3;
            // 创建背景图三倍大小的图片
            gridBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gridBitmap);
            Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            int position = cameraDirection ? 1 : 0;
            if (capturedPaths.get(position) != null) {
                mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_sky_blue));
            } else {
                mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_white));
            }
            canvas.drawRect(0, 0, width, height, mPaintStroke);
            width /= 2;
            height = height * 3 / 4;
            // 挖出圆形边框
            mPaintStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Under CLEAR the colour has no effect; the covered pixels become fully transparent,
            // leaving a padding-wide ring.
            mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_blue));
            canvas.drawCircle(width, height, padding + width / 2, mPaintStroke);
            // The transfer mode is reset so the inner circle is painted normally.
            mPaintStroke.setXfermode(null);
            position = cameraDirection ? 0 : 1;
            if (capturedPaths.get(position) != null) {
                mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_sky_blue));
            } else {
                mPaintStroke.setColor(captureActivity.getResources().getColor(R.color.color_white));
            }
            canvas.drawCircle(width, height, width / 2, mPaintStroke);
        }
        return gridBitmap;
    }

    @Override
    public void onTypeSelected(int type) {
        isShow = false;
        // List positions count from 0 and types from 1, so position 0 selects type 1; isShow is
        // cleared so refreshEffect does not show the old hint again.
        int arg = type + 1;
        setFragmentType(arg);
        gridBitmap = createGridBitmap();
        currentFragmentView.setImageBitmap(gridBitmap);
    }


    @Override
    public void onDragMove() {
        // Same as onItemClick3 but for the second hint: the first drag with hints visible clears
        // the notice2 flag, and the layout hides once notice1 is gone too.
        View guidanceLayout = captureActivity.getNoticeLayout();
        if (captureActivity.getNoticeLayout().getVisibility() == View.VISIBLE) {
            PrefsUtil.putBoolean("first_fragment_model_3_2", false);
        }
        if (guidanceLayout.getVisibility() == View.VISIBLE) {
            View notice2 = guidanceLayout.findViewById(R.id.fragment_notice_2);
            if (notice2.getVisibility() == View.VISIBLE) {
                notice2.setVisibility(View.GONE);
            }
            View notice1 = guidanceLayout.findViewById(R.id.fragment_notice_1);
            if (notice1.getVisibility() == View.GONE) {
                captureActivity.getNoticeLayout().setVisibility(View.GONE);
            }
        }
    }

}
