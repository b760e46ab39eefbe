/*
 * Drives the camera screen's bottom control bar. The constructor looks up its buttons in the root
 * view, and clicks pass through a 500 ms debounce before reaching one OnControlClickListener as
 * small integer codes. Other methods switch visibility, clickability and enabled state for the
 * recording, hidden and fragment states. updateThumbnail keeps the gallery thumbnail current: it
 * decodes the given file or the first MediaCache entry, and if that entry's file is missing it
 * asks the cache, whose answer comes back as message 2 and re-enters updateThumbnail. The busy
 * flag decides whether such a late answer is still used, and release unregisters the rotation
 * listener.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.util.OrientationHelper;
import com.camera.util.WeakCallbackHandler;
import com.database.GifContent;
import com.database.MediaCache;
import com.ui.AnimationUtil;

import milero.activity.R;

public class CaptureControls
        implements Handler.Callback, android.view.View.OnClickListener, OrientationHelper.RotationListener {

    /**
     * Set true by release, resetClickTimer and every successful thumbnail display, and set false
     * only just before the cache is asked for a path. While it is true, ThumbnailCallback and
     * handleMessage drop the cache's answer.
     */
    private boolean busy;
    /**
     * Starts at 64 but is replaced by 40 dp at the end of the constructor; thumbnails are decoded
     * at this size.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * True only inside showThumbnailAnimated and loadThumbnail, where it makes a successful
     * thumbnail slide in.
     */
    private boolean animateThumbnail;
    /**
     * Time in ms of the last accepted click; 0 lets the next click through.
     */
    private long lastClickTime;
    private Context context;
    private ViewGroup rootView;
    private View controlLayout;
    private ImageButton moduleButton;
    private ImageView captureButton;
    private LinearLayout bottomControlLayout;
    private ImageView captureFlashIcon;
    private ImageView galleryButton;
    private ImageView effectButton;
    public RelativeLayout effectLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout galleryButtonLayout;
    private RelativeLayout moduleButtonLayout;
    private RelativeLayout galleryThumbLayout;
    private View modelNotice;
    private ImageView screenshotButton;
    /**
     * Receives the click codes from onClick; while null, clicks are accepted by the debounce but
     * go nowhere.
     */
    private OnControlClickListener currentOverlay;
    /**
     * Built with this as its callback, so message 2 sent by ThumbnailCallback ends up in
     * handleMessage.
     */
    private Handler handler;
    private OrientationHelper orientationSource;
    private Animation flashAnimation;


    /**
     * The rootview must contain every id looked up here. Buttons start disabled until
     * setButtonsEnabled(true) is called.
     */
    public CaptureControls(Context context, ViewGroup rootview, OrientationHelper orientationProvider) {
        thumbWidth = 64;
        thumbHeight = 64;
        animateThumbnail = false;
        lastClickTime = 0L;
        this.context = context;
        rootView = rootview;
        orientationSource = orientationProvider;
        controlLayout = rootview.findViewById(R.id.layout_camera_control);
        moduleButton = (ImageButton) rootview.findViewById(R.id.button_module);
        captureButton = (ImageView) rootview.findViewById(R.id.button_capture);
        bottomControlLayout = (LinearLayout) rootview.findViewById(R.id.layout_camera_bottom_control);
        captureFlashIcon = (ImageView) rootview.findViewById(R.id.button_capture_f);
        galleryButton = (ImageView) rootview.findViewById(R.id.button_gallery);
        effectButton = (ImageView) rootview.findViewById(R.id.ctl_button_effect);
        effectLayout = (RelativeLayout) rootview.findViewById(R.id.ctl_layout_effect);
        bottomLayout = (RelativeLayout) rootview.findViewById(R.id.layout_bottom);
        galleryButtonLayout = (RelativeLayout) rootview.findViewById(R.id.layout_button_gallery);
        moduleButtonLayout = (RelativeLayout) rootview.findViewById(R.id.layout_button_module);
        galleryThumbLayout = (RelativeLayout) rootview.findViewById(R.id.gallery_layout);
        modelNotice = rootview.findViewById(R.id.model_notice);
        screenshotButton = (ImageView) rootview.findViewById(R.id.button_capture_screen);
        screenshotButton.setOnClickListener(this);
        if (ApplicationUtils.isBeforeJellyBean()) {
            // 8 is View.GONE.
            screenshotButton.setVisibility(8);
        }
        handler = new WeakCallbackHandler(this);
        captureFlashIcon.setVisibility(View.INVISIBLE);
        setButtonsEnabled(false);
        moduleButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        effectLayout.setOnClickListener(this);
        galleryButtonLayout.setOnClickListener(this);
        moduleButtonLayout.setOnClickListener(this);
        orientationSource.addListener(this);
        // Turns the views from 0 to the current rotation with duration 0, so they start aligned
        // without a visible animation.
        animateRotation(0, orientationSource.getRotation(), 0);
        // With no stored mode the value is -1, which falls to the default case of setCaptureMode.
        setCaptureMode(PrefsUtil.getInt("capture_mode", -1));
        thumbWidth = ApplicationUtils.dpToPx(40);
        thumbHeight = ApplicationUtils.dpToPx(40);

    }

    public void setOverlay(OnControlClickListener overlay) {
        currentOverlay = overlay;
    }

    public void rotateModuleButton() {
        moduleButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_135_dismiss));
    }

    public void setModelNoticeVisible(boolean visibility) {
        if (visibility) {
            modelNotice.setVisibility(View.VISIBLE);
        } else {
            modelNotice.setVisibility(View.GONE);
        }
    }

    /**
     * When hidden, the screenshot button is the one control shown, and only if isBeforeJellyBean()
     * is false. When not hidden, the screenshot button is always removed, and the effect controls
     * return only when isBeforeJellyBean() is false.
     */
    public void setControlsHidden(boolean hidden) {
        if (hidden) {
            galleryButtonLayout.setVisibility(View.GONE);
            effectButton.setVisibility(View.GONE);
            moduleButtonLayout.setVisibility(View.GONE);
            effectLayout.setVisibility(View.GONE);
            effectLayout.setClickable(false);
            effectButton.setClickable(false);
            if (ApplicationUtils.isBeforeJellyBean()) {
                screenshotButton.setVisibility(View.GONE);
            } else {
                screenshotButton.setVisibility(View.VISIBLE);
            }
        } else {
            galleryButtonLayout.setVisibility(View.VISIBLE);
            if (ApplicationUtils.isBeforeJellyBean()) {
                effectLayout.setVisibility(View.GONE);
                effectButton.setVisibility(View.GONE);
                effectLayout.setClickable(false);
                effectButton.setClickable(false);
            } else {
                effectButton.setVisibility(View.VISIBLE);
                effectLayout.setVisibility(View.VISIBLE);
                effectLayout.setClickable(true);
                effectButton.setClickable(true);
            }
            moduleButtonLayout.setVisibility(View.VISIBLE);
            screenshotButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the requested state as the view's tag so the listener can read it, then performs a
     * click. That click goes through onClick, so the 500 ms debounce applies and reaches the
     * overlay as code 2.
     */
    public void clickEffect(boolean visibility) {
        if (effectLayout != null) {
            effectLayout.setTag(Boolean.valueOf(visibility));
            effectLayout.performClick();
        }
    }

    /**
     * busy is set first so that a pending cache answer is dropped. The rotation listener is
     * removed before orientationSource is nulled.
     */
    public void release() {
        busy = true;
        stopRecordingState();
        galleryButton.setImageDrawable(null);
        orientationSource.removeListener(this);
        rootView = null;
        orientationSource = null;
        currentOverlay = null;
    }

    /**
     * After this, the next click passes: currentTimeMillis() minus 0 exceeds 500. It also sets
     * busy, which drops any pending thumbnail answer.
     */
    public void resetClickTimer() {
        busy = true;
        lastClickTime = 0L;
    }

    /**
     * Before layout the height is 0, so the background's intrinsic height is used instead; this
     * needs a background to be set.
     */
    public int getBottomBarHeight() {
        int i = bottomLayout.getHeight();
        if (i < 1) {
            i = bottomLayout.getBackground().getIntrinsicHeight();
        }
        return i;
    }

    public int getContainerHeight() {

        int i = rootView.getHeight();
        if (i < 1) {
            i = rootView.getBackground().getIntrinsicHeight();
        }
        return i;
    }

    /**
     * Example: a container of 1920 and a bar of 300 give 1620.
     */
    public int getPreviewHeight() {
        return getContainerHeight() - getBottomBarHeight();
    }

    /**
     * Only these five views are changed; the screenshot button and the gallery and module layouts
     * keep their state.
     */
    public void setButtonsEnabled(boolean flag) {
        moduleButton.setEnabled(flag);
        effectButton.setEnabled(flag);
        effectLayout.setEnabled(flag);
        captureButton.setEnabled(flag);
        galleryButton.setEnabled(flag);
    }

    public void setEffectButtonsEnabled(boolean flag) {
        effectButton.setEnabled(flag);
        effectLayout.setEnabled(flag);
    }

    public void setCaptureEnabled(boolean flag) {
        captureButton.setEnabled(flag);
    }

    /**
     * The blink animation is created once and reused: alpha goes from 1.0 to 0.1 over 1 s, and a
     * repeat count of -1 (Animation.INFINITE) makes it repeat until cleared.
     */
    public void showRecordingState() {
        if (flashAnimation == null) {
            flashAnimation = new AlphaAnimation(1.0F, 0.1F);
            flashAnimation.setDuration(1000L);
            flashAnimation.setRepeatCount(0xffffffff);
        }
        captureFlashIcon.setVisibility(View.VISIBLE);
        // Clearing first restarts the blink from full alpha on every call.
        captureFlashIcon.clearAnimation();
        captureFlashIcon.startAnimation(flashAnimation);
        galleryButtonLayout.setClickable(false);
        moduleButton.setClickable(false);
        moduleButtonLayout.setClickable(false);
        effectButton.setClickable(false);
        effectLayout.setClickable(false);
        // The mode is read with a default of 0, so a missing preference also disables the effect
        // controls.
        int i = PrefsUtil.getInt("capture_mode", 0);
        if (i == 0 || i == 9 || i == 7 || i == 10) {
            effectButton.setEnabled(false);
            effectLayout.setEnabled(false);
        }

    }

    public void setFlashVisible(boolean flag) {
        if (flag) {
            captureFlashIcon.setVisibility(View.VISIBLE);
        } else {
            captureFlashIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses showRecordingState: it stops the blink and makes the side controls clickable again.
     * Effect controls are re-enabled only when the stored mode is 0, 9, 7 or 10.
     */
    public void stopRecordingState() {

        captureFlashIcon.clearAnimation();
        captureFlashIcon.setVisibility(View.INVISIBLE);
        galleryButtonLayout.setClickable(true);
        moduleButton.setClickable(true);
        moduleButtonLayout.setClickable(true);
        effectButton.setClickable(true);
        effectLayout.setClickable(true);
        int i = PrefsUtil.getInt("capture_mode", 0);
        if (i == 0 || i == 9 || i == 7 || i == 10) {
            effectButton.setEnabled(true);
            effectLayout.setEnabled(true);
        }

    }

    public void setCaptureStyle(boolean style) {
        if (style) {
            captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_fragment_bg_selecter));
        } else {
            captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_bg));
        }
    }

    /**
     * Switches both the capture button and the blinking icon between their recording and idle
     * video drawables.
     */
    public void setVideoRecording(boolean recording) {
        if (recording) {
            captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_videoing_bg));
            captureFlashIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_vidioing_flash));
        } else {
            captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_video_bg));
            captureFlashIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_video_flash));
        }
    }

    /**
     * The flag is cleared right after the call. A thumbnail that arrives later through message 2
     * therefore appears without the slide.
     */
    public void showThumbnailAnimated(String filePath) {
        animateThumbnail = true;
        updateThumbnail(filePath);
        animateThumbnail = false;
    }

    /**
     * Returns false and shows the placeholder when no usable bitmap comes back. animateThumbnail
     * is forced true at the start, so every successful call plays the slide.
     */
    public boolean loadThumbnail(String videoPath) {
        boolean flag = true;
        animateThumbnail = true;
        Bitmap bitmap = MediaFiles.createVideoThumbnail(videoPath, thumbWidth, thumbHeight, 3, false);
        if (bitmap == null || bitmap.isRecycled()) {
            galleryButton.setImageBitmap(null);
            galleryButton.setBackgroundResource(R.drawable.pic_default);
            flag = false;
        } else {
            busy = true;
            galleryButton.setImageBitmap(bitmap);
            if (animateThumbnail) {
                // Type 1 is Animation.RELATIVE_TO_SELF: the layout moves from one full height of
                // itself below (Y 1.0) up to its place (Y 0.0) in 500 ms.
                TranslateAnimation translateanimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
                translateanimation.setDuration(500L);
                galleryThumbLayout.startAnimation(translateanimation);
            }
        }
        animateThumbnail = false;
        return flag;
    }


    /**
     * A thumbnail comes from the given file if it exists, else from the first MediaCache entry
     * when the cache is not busy. If neither gives a bitmap, the placeholder is shown.
     */
    public void updateThumbnail(String fixfilePath) {

        if (galleryButton != null) {
            Bitmap bitmap = null;
            if (FileUtils.fileExists(fixfilePath)) {
                // The type is the text after the last dot, compared case-sensitively. A path with
                // no dot yields the whole path and is decoded as an image.
                String filepathType = fixfilePath.substring(fixfilePath.lastIndexOf(".") + 1);
                if (filepathType.equals("mp4") || filepathType.equals("3gp")) {
                    bitmap = MediaFiles.createVideoThumbnail(fixfilePath, thumbWidth, thumbHeight, 3, false);
                } else {
                    bitmap = BitmapUtils.decodeCropped(fixfilePath, thumbWidth, thumbHeight, android.graphics.Bitmap.Config.ARGB_8888);
                }
            } else {
                // While the cache reports busy, it is skipped and bitmap stays null, so the
                // placeholder is shown.
                if (!MediaCache.getInstance().isBusy()) {
                    GifContent defaultContent = MediaCache.getInstance().getFirstEntry();
                    if (defaultContent != null) {
                        if (FileUtils.fileExists(defaultContent.path)) {
                            String defaultfilePath = defaultContent.path;
                            String filepathType = defaultfilePath.substring(defaultfilePath.lastIndexOf(".") + 1);
                            if (filepathType.equals("mp4") || filepathType.equals("3gp")) {
                                bitmap = MediaFiles.getInstance().createVideoThumbnail(defaultfilePath, thumbWidth, thumbHeight, 3, false);
                            } else {
                                // This cache path decodes as RGB_565, while the direct-file path
                                // uses ARGB_8888. The entry's own thumbnail is recycled after
                                // decoding.
                                bitmap = BitmapUtils.decodeCropped(defaultfilePath, thumbWidth, thumbHeight, android.graphics.Bitmap.Config.RGB_565);
                                defaultContent.recycleThumb();
                            }
                        } else {
                            // the cached entry's file is missing; the cache reports a usable path back through the handler
                            Message oldMessage;
                            // busy must be false so that ThumbnailCallback and handleMessage
                            // accept the answer. Any thumbnail shown or release call in the
                            // meantime sets it again and cancels the answer. bitmap stays null, so
                            // the placeholder shows until then.
                            busy = false;
                            oldMessage = handler.obtainMessage(2);
                            ThumbnailCallback callback = new ThumbnailCallback(oldMessage);
                            MediaCache.getInstance().syncPending(callback);
                        }
                    }
                }
            }
            // A null or already recycled bitmap is treated as missing: the image is cleared and
            // the placeholder background is set.
            if (bitmap == null || bitmap.isRecycled()) {
                galleryButton.setImageBitmap(null);
                galleryButton.setBackgroundResource(R.drawable.pic_default);
            } else {
                busy = true;
                galleryButton.setImageBitmap(bitmap);
                if (animateThumbnail) {
                    TranslateAnimation translateanimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
                    translateanimation.setDuration(500L);
                    galleryThumbLayout.startAnimation(translateanimation);
                }
            }
        }

    }

    /**
     * Only mode 10 picks the video drawables; every other value, including -1, gets the default
     * capture pair.
     */
    public void setCaptureMode(int i) {
        int j = R.drawable.bottom_capture_bg;
        int k = R.drawable.bottom_capture_flash;
        switch (i) {
            default:
                break;
            case 10:
                j = R.drawable.bottom_capture_video_bg;
                k = R.drawable.bottom_capture_video_flash;
                break;
        }
        captureButton.setImageDrawable(context.getResources().getDrawable(j));
        captureFlashIcon.setImageDrawable(context.getResources().getDrawable(k));
    }

    /**
     * A click is accepted only if strictly more than l ms have passed since the last accepted one,
     * and rejected clicks do not move the timer. Example with l = 500: accepted at 1000, then 1400
     * and 1500 are rejected and 1501 is accepted.
     */
    private boolean isClickAllowed(long l) {
        boolean flag = false;
        long l1 = System.currentTimeMillis();
        if (l1 - lastClickTime > l) {
            flag = true;
            lastClickTime = l1;
        }
        return flag;
    }

    /**
     * Maps the view to a code: module 1, effect 2, capture 3, gallery layout 5, screenshot 6. Any
     * other view is forwarded as 0. The gallery ImageView itself has no listener, so gallery
     * clicks come from its layout.
     */
    public void onClick(View view) {
        if (isClickAllowed(500L)) {
            int i = 0;
            switch (view.getId()) {
                case R.id.ctl_layout_effect:
                case R.id.ctl_button_effect:
                    i = 2;
                    break;
                case R.id.layout_button_gallery:
                    i = 5;
                    break;
                case R.id.button_capture:
                    i = 3;
                    break;
                case R.id.layout_button_module:
                case R.id.button_module:
                    i = 1;
                    break;
                case R.id.button_capture_screen:
                    i = 6;
                    break;
                default:
                    break;
            }
            if (currentOverlay != null) {
                currentOverlay.onClick(i, view, this);
            }
        }
    }

    /**
     * Angles are mirrored as 360 - angle, without a modulo, so the three views turn against the
     * device. Example: a device change from 0 to 90 animates from 360 to 270.
     */
    private void animateRotation(int oldrotation, int newrotation, int duration) {
        oldrotation = 360 - oldrotation;
        newrotation = 360 - newrotation;
        AnimationUtil.rotateView(moduleButton, oldrotation, newrotation, duration);
        AnimationUtil.rotateView(galleryThumbLayout, oldrotation, newrotation, duration);
        AnimationUtil.rotateView(effectLayout, oldrotation, newrotation, duration);
    }

    @Override
    public void onRotationChanged(int oldrotation, int newrotation) {
        animateRotation(oldrotation, newrotation, 500);
    }

    /**
     * Unlike setControlsHidden, this shows the effect controls without the isBeforeJellyBean check
     * and leaves clickability and the screenshot button unchanged.
     */
    public void setFragmentIndicator(boolean flag) {
        if (flag) {
            galleryButtonLayout.setVisibility(View.GONE);
            effectLayout.setVisibility(View.GONE);
            effectButton.setVisibility(View.GONE);
            moduleButtonLayout.setVisibility(View.GONE);
        } else {
            galleryButtonLayout.setVisibility(View.VISIBLE);
            effectLayout.setVisibility(View.VISIBLE);
            effectButton.setVisibility(View.VISIBLE);
            moduleButtonLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Message 2 carries the path found by the cache. obj is cleared before use, and the path is
     * used only while busy is false and obj is a String. Every message is reported as handled.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 2:
                Object obj = message.obj;
                message.obj = null;
                if (!busy && (obj instanceof String)) {
                    updateThumbnail((String) obj);
                }
                break;
        }
        return true;
    }

    /**
     * Receives the code chosen in onClick together with the clicked view and these controls.
     */
    public static interface OnControlClickListener {

        public abstract void onClick(int i, View view, CaptureControls controls);
    }

    /**
     * Holds the message until the first positive check, then nulls it, so it is sent at most once.
     * A negative check returns true and keeps the message. Once busy is set again, the message is
     * dropped and false is returned.
     */
    private class ThumbnailCallback implements com.database.MediaCache.EntryCallback {
        private Message pendingMessage;

        protected ThumbnailCallback(Message msg) {
            pendingMessage = msg;
        }

        @Override
        public boolean onEntryChecked(GifContent content, boolean result, boolean canceled) {
            if (busy) {
                pendingMessage = null;
                return false;
            }
            if (result) {
                Message msg = pendingMessage;
                pendingMessage = null;
                if (msg != null) {
                    msg.obj = content.path;
                    msg.sendToTarget();
                }
                return false;
            } else {
                return true;
            }
        }
    }

}
