/*
 * Runs a smile-triggered capture mode on top of EffectCaptureLayout. takePhotoOrCountdown toggles
 * face detection, which counts as running only while the controller's active engine is 7. Face
 * messages of type 4 reach deliver, which maps each face to screen coordinates with the scale and
 * offsets that loadAnimations computes during refreshEffect. It then hands them to updateFaces,
 * which places the overlay views and tallies smiling faces into a three-frame ring. Once enough
 * frames smile, updateFaces posts 2501 to mainHandler, and handleMessage stops detection, focuses
 * and takes the photo. uiHandler hides the sensitivity text and polls every 300 ms until the
 * camera can capture.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.alletro.RotateImageView;
import com.camera.util.WeakCallbackHandler;
import com.ui.FaceRectView;
import com.camera.anim.PrefsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.WSApplication;
import milero.update.GpsLocationThread;

/**
 * The smile detection layout.
 */
public class SmileDetector extends EffectCaptureLayout implements Handler.Callback {
    /**
     * Set once the preview has been shown automatically.
     */
    private boolean autoStarted = false;

    /**
     * The two threshold values that onClick toggles between. A face counts as smiling when its
     * fifth value reaches the current threshold, so 3 asks for a higher value than 1.
     */
    private final int smallSensitivity = 1;
    private final int largeSensitivity = 3;

    /**
     * The face detection overlay.
     */
    private FaceRectView[] faceViews;

    /**
     * The face bitmap in the face detection overlay.
     */
    private Bitmap faceBitmap;

    /**
     * The smile bitmap in the face detection overlay.
     */
    private Bitmap smileBitmap;

    /**
     * The buffer for face positions.
     */
    private int[] faceRects;

    /**
     * The following pars are used for converting face positions from preview
     * coordinates to screen coordinates.
     */
    private float scale;

    /**
     * Crop offsets in screen pixels, subtracted after scaling. Each is half of how far the scaled
     * preview overflows the surface, so it is 0 on the axis that fits exactly.
     */
    private float offsetX;

    private float offsetY;

    /**
     * The number of faces whose confidence reaches the threshold, per frame,
     * for the last few frames. A smile is accepted only when the sum over
     * these frames is larger than half the number of frames.
     */
    private final int[] smileHistory = new int[3];

    /**
     * Slot of smileHistory written last. updateFaces advances it before writing, so after a reset
     * the first frame lands in slot 1.
     */
    private int historyIndex = 0;

    /**
     * Holds the face rectangle views.
     */
    private FrameLayout faceDetectLayout;

    private RelativeLayout priorityLayout;

    /**
     * Pending timer that hides faceText one second after a sensitivity change. onClick cancels and
     * replaces it, so only the latest click's hide runs.
     */
    private Timer hideTimer;

    /**
     * The sensitivity button.
     */
    private RotateImageView laughControlButton;

    /**
     * The layout containing sensitivity.
     */
    private RelativeLayout laughControlLayout;

    /**
     * The text showing sensitivity.
     */
    private TextView faceText;

    /**
     * Receives the message that stops the smile detection once a smile is found.
     */
    private Handler mainHandler;

    /**
     * Runs on the Timer's own thread, so it only posts message 0, and uiHandler hides faceText on
     * the handler's thread.
     */
    private class SmileHideTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(0);
        }
    }

    public SmileDetector(CaptureActivity activity, ViewGroup root, int zoomStart, int zoomEnd, int zoomTotal) {
        super(activity, root, zoomStart, zoomEnd, zoomTotal);
    }

    @Override
    protected ViewGroup createView(CaptureActivity activity, int zoomLength) {
        // Returns null when the base layout gives no view, and none of the fields below are set in
        // that case.
        rootView = super.createView(activity, zoomLength);
        if (rootView == null)
            return null;

        laughControlButton = (RotateImageView) rootView.findViewById(R.id.butn_laugh_control);
        laughControlLayout = (RelativeLayout) rootView.findViewById(R.id.layout_laugh_control);
        laughControlButton.setOnClickListener(this);

        // Routes messages to this class's handleMessage. hide removes pending 2501 messages from
        // it, so a found smile cannot fire a shot after the layout is hidden.
        mainHandler = new WeakCallbackHandler(this);

        faceDetectLayout = (FrameLayout) rootView.findViewById(R.id.layout_face_detect);
        priorityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_priority);

        // Create the face views and the face position buffer.
        faceViews = new FaceRectView[16];
        // Holds five ints per face for up to 16 faces, matching faceViews. deliver caps the count
        // at 16, so at most 80 ints are written.
        faceRects = new int[16 * 5];
        for (int i = 0; i < faceViews.length; ++i) {
            faceViews[i] = new FaceRectView(activity);
            faceDetectLayout.addView(faceViews[i]);
            faceViews[i].setVisibility(View.GONE);
        }

        // A detected smile takes the shot, so the timer, shutter and touch controls stay disabled
        // here. resetViews repeats this after every reset.
        timerController.setEnabled(false);
        shutterButton.setEnabled(false);
        touchButton.setEnabled(false);
        timeIcon.setVisibility(View.GONE);
        timeTips.setVisibility(View.GONE);
        steadyGrid.setVisibility(View.GONE);

        faceText = (TextView) rootView.findViewById(R.id.face_text);
        // Only the icon is chosen here from the stored value, which defaults to 1. Any value other
        // than 1 shows the large icon.
        int sensitivity = PrefsUtil.getInt("smile_detection_sensitivity",1);
        if (sensitivity == 1) {
            laughControlButton.setImageResource(R.drawable.face_micro_bg);
        } else {
            laughControlButton.setImageResource(R.drawable.face_big_bg);
        }
        rootView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams laughLayoutParams = (RelativeLayout.LayoutParams) laughControlLayout
                .getLayoutParams();
        // Lifts the sensitivity control above the inset and overlay offset reported by the
        // activity.
        laughLayoutParams.bottomMargin = activity.getTopInset() + activity.getOverlayOffset();
        laughControlLayout.setLayoutParams(laughLayoutParams);

        if (priorityLayout != null) {
            priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
        }

        return rootView;
    }

    @Override
    public int getMode() {
        return 7;
    }

    @Override
    public boolean deliver(CameraCapture.CaptureMessage message, CameraCapture controller) {
        switch (message.messageType) {
            // Copy face regions from cache to buffer.
            case 4: {
                int count = message.arg1;
                int[] faces = (int[]) message.payload;
                // Faces beyond the 16 overlay views are dropped. The payload must hold five ints
                // for each counted face.
                count = Math.min(count, faceViews.length);
                // Values 0 and 1 are scaled and shifted by the crop offsets, 2 and 3 only scaled,
                // 4 copied as is. With scale 3 and offsetY 180, a raw 300 at 1 becomes 720.
                for (int i = 0; i < count; ++i) {
                    // Convert the face positions to screen coordinates.
                        faceRects[i * 5 + 0] = (int) (scale * faces[i * 5 + 0] - offsetX);
                        faceRects[i * 5 + 1] = (int) (scale * faces[i * 5 + 1] - offsetY);
                        faceRects[i * 5 + 2] = (int) (scale * faces[i * 5 + 2]);
                        faceRects[i * 5 + 3] = (int) (scale * faces[i * 5 + 3]);
                        faceRects[i * 5 + 4] = faces[i * 5 + 4];
                }

                // Update the detection overlay.
                updateFaces(count, faceRects);
            }
            // Type 4 is fully handled here and is not passed to the base deliver.
            return false;
        }
        return super.deliver(message, controller);
    }

    @Override
    protected void animateRotation(int oldOrientation, int newOrientation, int time) {
        super.animateRotation(oldOrientation, newOrientation, time);
        // Turns every face overlay to the new orientation, including hidden ones, so views shown
        // later are already turned.
        for (int i = 0; i < faceViews.length; ++i) {
            faceViews[i].setImageAngle(newOrientation);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // With no activity attached, the message is left unhandled.
        if (captureActivity == null) {
            return false;
        }
        switch (msg.what) {
            case 2501: {
                // Sent by updateFaces when enough recent frames smile. Stopping with needPhoto
                // focuses and shoots.
                stopSmileDetection(true);
                break;
            }
            // gps
            case GpsLocationThread.MSG_LOCATION:
                // The payload is a map holding imagePath plus Double longitude and latitude
                // values.
                Map<String, Object> inMap = (Map<String, Object>) msg.obj;
                ImageManager.setLocation((String) inMap.get("imagePath"), 0,
                        ((Double) inMap.get("longitude")).doubleValue(),
                        ((Double) inMap.get("latitude")).doubleValue());
                // Saved only after the location is written to the image; taking the photo off
                // the waiting list keeps it from being saved twice.
                saveAndTagPhoto(takePendingEntry((String) inMap.get("imagePath")),
                        captureActivity.getApplicationContext());
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void hide() {
        // Drops a pending smile trigger, so hiding the layout cannot start a shot afterwards.
        mainHandler.removeMessages(2501);
        super.hide();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Starts the preview at most once per instance. It does so only when the camera is open
        // but not previewing and the activity's capture mode is not 7.
        if (cameraController != null && cameraController.isOpened() && !cameraController.isPreviewing()
                && !autoStarted && captureActivity.getCaptureMode() != 7) {
            autoStarted = true;
            setPreviewShown(true);
        }
    }

    @Override
    protected void refreshEffect() {
        super.refreshEffect();
        // Recomputes scale and offsets before faces arrive. Until this runs they are 0, and every
        // face collapses to zero size.
        loadAnimations();
        showMessage(R.string.capture_model_smile_poen);
    }

    @Override
    protected void takePhotoOrCountdown() {
        dismissOverlay();

        if (cameraController != null) {
            // Acts as a toggle. With engine 7 active, detection stops without a shot; otherwise it
            // starts once the camera reports ready.
            if (updateEffectGrid())
            {
                stopSmileDetection(false);
            } else if (isCameraReady()) {
                adjustTouchMargin();
            }
        }
    }
    
    @Override
    protected void handleCapturedPhoto(ImageItem imageItem){
    	super.handleCapturedPhoto(imageItem);
    // When the preview preference is off, message 1 runs takePhotoOrCountdown again after 300 ms,
    // once capture is ready, which restarts detection for the next shot.
    if(!PrefsUtil.getBoolean("preview", true))
    uiHandler.sendEmptyMessageDelayed(1, 300);
    }
 
    @Override
    protected void onCaptureStart() {
        // A capture that starts some other way ends any running detection without taking another
        // photo.
        if (updateEffectGrid()) {
            stopSmileDetection(false);
        }
    }

    private void adjustTouchMargin() {
        // Skips the start while engine 7 is already active, so a second call neither restarts
        // detection nor decodes the bitmaps again.
        if (!updateEffectGrid()) {
            // Start the smile detection.
            if (cameraController.startFaceDetection()) {
                // Clears the smile history so frames from an earlier run cannot trigger this one.
                scrollToSelectedEffect();
                faceBitmap = BitmapFactory.decodeResource(captureActivity.getResources(),
                        R.drawable.face_detect);
                smileBitmap = BitmapFactory.decodeResource(captureActivity.getResources(),
                        R.drawable.smile_detect);
                modelController.showRecordingState();
                String appname = captureActivity.getString(R.string.app_name);
                showText(String.format(captureActivity.getString(R.string.capture_tap_smile), appname));
            } else {
                // If detection fails to start, message 1 retries the whole start path after 300
                // ms, waiting until capture is ready.
                uiHandler.sendEmptyMessageDelayed(1, 300);
            }
        }
    }

    /**
     * Does nothing unless engine 7 is active. With needPhoto, it focuses and takes the photo.
     */
    private void stopSmileDetection(boolean needPhoto) {
        if (updateEffectGrid()) {
            recycleBitmap(faceBitmap);
            recycleBitmap(smileBitmap);
            faceBitmap = null;
            smileBitmap = null;
            // A count of 0 hides every face view and records a smile-free frame in the history.
            updateFaces(0, faceRects);
            cameraController.stopFaceDetection();
            modelController.stopRecordingState();
            if (needPhoto) {
                resetViews(false);
                // A focus started here holds the shot until it completes (deliver, type 3).
                cameraController.triggerAutoFocus(false);
                takePhoto();
            } else {
                showMessage(R.string.capture_model_smile_poen);
            }
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        // Skips bitmaps that are null or already recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void resetViews(boolean recording) {
        super.resetViews(recording);
        // Reapplies the disabled and hidden state set in createView after the base reset.
        timerController.setEnabled(false);
        shutterButton.setEnabled(false);
        timeIcon.setVisibility(View.GONE);
        timeTips.setVisibility(View.GONE);
        touchButton.setEnabled(false);
    }

    private boolean updateEffectGrid() {
        // True only while the controller's active engine is 7. Callers use it to choose between
        // starting and stopping detection.
        if (cameraController.getActiveEngine() == 7) {
            return true;
        }
        return false;
    }

    private void loadAnimations() {
        // Scales the preview to cover the surface and centres the crop. The preview is turned a
        // quarter on the screen, so its width runs along the surface's height. For a 640x480
        // preview on a 1080x1920 surface: scale 3, scaled height 1440, offsetX 0, offsetY 180.
        // Preview sizes must be non-zero.
        Size size = cameraController.getPreviewSize();
        int width = captureActivity.getSurfaceHeight();
        int height = captureActivity.getSurfaceWidth();
        int oldWidth = size.width;
        int oldHeight = size.height;
        // Calculate the scaled dimension and the cropping offset to fit the
        // preview dimension.
        if (oldWidth * height < oldHeight * width) {
            scale = 1.0f * width / oldWidth;
            oldWidth = width;
            oldHeight = oldHeight * width / size.width;
        } else {
            scale = 1.0f * height / oldHeight;
            oldWidth = oldWidth * height / size.height;
            oldHeight = height;
        }
        offsetX = (oldWidth - width) * 0.5f;
        offsetY = (oldHeight - height) * 0.5f;
    }

    private void scrollToSelectedEffect() {
        // Resets the ring to all zeros and the index to 0. It runs when detection starts and right
        // after a smile triggers.
        historyIndex = 0;
        for (int i = 0; i < smileHistory.length; ++i) {
            smileHistory[i] = 0;
        }
    }

    private void updateFaces(int count, int[] faces) {
        int smiles = 0;
        for (int i = 0; i < count; ++i) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) faceViews[i]
                    .getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Index 0 is the vertical centre and index 2 the height, so the top edge is the centre
            // minus half the height. Index 1 is mirrored against viewWidth for the left edge: with
            // viewWidth 1080, index 1 at 720 and width 200, the left edge is 1080 - 720 - 100 =
            // 260.
            layoutParams.topMargin = faces[i * 5 + 0] - faces[i * 5 + 2] / 2;
            layoutParams.leftMargin = viewWidth - faces[i * 5 + 1] - faces[i * 5 + 3] / 2;
            layoutParams.height = faces[i * 5 + 2];
            layoutParams.width = faces[i * 5 + 3];
            faceViews[i].setLayoutParams(layoutParams);
            faceViews[i].setVisibility(View.VISIBLE);

            // Compared with the shared sensitivity setting, 1 or 3 as set by onClick.
            if (faces[i * 5 + 4] >= WSApplication.getInstance().smileSettings.sensitivity) {
                faceViews[i].setImageBitmap(smileBitmap);
                ++smiles;
            } else {
                faceViews[i].setImageBitmap(faceBitmap);
            }
        }
        // Views past count are hidden, so a smaller count clears faces left from the previous
        // frame.
        for (int i = count; i < faceViews.length; ++i) {
            faceViews[i].setVisibility(View.GONE);
        }
        // Three-frame ring: each call overwrites the oldest count.
        historyIndex = (historyIndex + 1) % smileHistory.length;
        smileHistory[historyIndex] = smiles;
        // A lazy way to count the number.
        int sum = 0;
        for (int i = 0; i < smileHistory.length; ++i) {
            sum += smileHistory[i];
        }
        // Integer division makes the threshold 3 / 2 = 1, so at least two smiling faces are needed
        // across the last three frames. Counts 1, 0, 1 trigger; counts 1, 0, 0 do not.
        if (sum > (smileHistory.length / 2)) {
            // Cleared before posting so the following frames start from zero instead of sending
            // 2501 again at once.
            scrollToSelectedEffect();
            mainHandler.sendEmptyMessage(2501);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butn_laugh_control) {
            int sensitivity = PrefsUtil.getInt("smile_detection_sensitivity",1);
            if (sensitivity == 1) {
                // Toggles between the two values. Any stored value other than 1 switches to 1.
                sensitivity = largeSensitivity;
            } else {
                sensitivity = smallSensitivity;
            }
            PrefsUtil.putInt("smile_detection_sensitivity", sensitivity);
            // Written both to the preference read by createView and to the shared setting that
            // updateFaces compares against.
            WSApplication.getInstance().smileSettings.sensitivity = sensitivity;
            faceText.setVisibility(View.VISIBLE);
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer.purge();
                hideTimer = null;
            }
            // Restarted on every click, so the label stays up for one second after the latest
            // click.
            hideTimer = new Timer();
            hideTimer.schedule(new SmileHideTask(), 1000);
            if (sensitivity == 1) {
                faceText.setText(captureActivity.getResources().getString(R.string.small_smile));
                laughControlButton.setImageResource(R.drawable.face_micro_bg);
            } else {
                faceText.setText(captureActivity.getResources().getString(R.string.large_smile));
                laughControlButton.setImageResource(R.drawable.face_big_bg);
            }
        } else {
            super.onClick(v);
        }
    }

    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
            case 0:
                faceText.setVisibility(View.GONE);
                break;
            case 1:
            	// Polls every 300 ms until the controller can capture. With no controller it calls
            	// straight through, and takePhotoOrCountdown then does nothing.
            	if(cameraController!=null&&!cameraController.isCaptureReady()){
            		  uiHandler.sendEmptyMessageDelayed(1, 300);
            	}else
            	takePhotoOrCountdown();
                break;
            }}
            
            
        };
    
    
}
