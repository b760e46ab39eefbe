package milero.activity.capture;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.alletro.PreviewSurfaceView;
import com.alletro.RotateImageView;
import com.analytics.AnalyticsUtil;
import com.camera.CameraController;
import com.camera.MotionDetector;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.camera.parameters.CameraParameters;
import com.camera.util.WeakCallbackHandler;
import com.database.ImageIndex;
import com.garnobex.EffectManager;

import java.util.ArrayList;
import java.util.Map;

import milero.activity.ActivityStack;
import milero.activity.AlbumActivity;
import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.SettingActivity;
import milero.activity.setting.FeedbackActivity;
import milero.popup.PowerPopupWindow;
import milero.update.GpsLocationThread;

/**
 * The capture mode base, and mode 0 itself: the effect photo. It builds its views from the mode's
 * layout, takes the bottom bar's clicks, owns the top bar (camera switch, flash, timer, touch shot,
 * 1:1 or video quality, the "more" menu), the zoom bar, the effect name text and the steady shot,
 * takes the photo through CameraCapture and hands the result to the review screen or saves it.
 * <p>
 * createView runs inside the superclass constructor, so the fields it sets carry no initializer.
 */
public class EffectCaptureLayout extends CaptureOverlayPanel implements Handler.Callback,
		View.OnClickListener, GestureTouchListener.GestureCallback,
		CameraCapture.CaptureMessageListener, CaptureControls.OnControlClickListener,
		PowerPopupWindow.ActionListener, MotionDetector.MotionListener {

	/** Set when the settings screen, opened from the "more" menu with request 105, returns OK. */
	public static boolean pendingTopFilter;
	public static boolean unused3;
	/** Set by the settings screens; the next refresh shows the current effect's name. */
	public static boolean firstLaunch = true;
	/** Decolor mode: only its first entry restores the last type and lock. */
	protected static boolean firstEntry = true;
	protected static boolean useAltDecolor;
	protected static boolean decolorLocked;

	private static final int MSG_COUNTDOWN = 3101;
	private static final int MSG_HIDE_ZOOM = 3102;
	private static final int MSG_HIDE_FOCUS = 3103;
	private static final int MSG_STEADY = 3104;
	private static final int MSG_MENU_CLOSED = 3105;
	private static final int MSG_REAPPLY = 3106;
	private static final int MSG_LOCATION = GpsLocationThread.MSG_LOCATION;

	private static final int REQUEST_SETTINGS = 105;
	private static final String[] FLASH_MODES = { "off", "auto", "on", "torch" };

	protected CaptureActivity captureActivity;
	protected CameraCapture cameraController;
	protected CaptureControls modelController;
	protected ViewGroup rootView;
	protected Handler handler;
	protected GestureTouchListener gestureHelper;
	protected SlidingDrawer effectDrawer;
	protected RotateImageView cameraButton;
	protected RotateImageView flashButton;
	protected View touchButton;
	protected RotateImageView settingsButton;
	protected RotateImageView moreButton;
	protected View shutterButton;
	protected SeekBar zoomBar;
	protected View zoomBarLayout;
	protected View touchLayout;
	protected View steadyGrid;
	protected RotateImageView timeIcon;
	protected TextView timeTips;
	protected ViewGroup statusLeftLayout;
	protected CameraCapture.CaptureRequest captureParams;
	/** A shot was asked for and the shutter has not opened yet. */
	protected boolean captureFlag;
	protected TimerController timerController;
	protected VideoQualityButton videoController;
	protected FlashHelper flashHelper;
	protected ArrayList flashModes;
	protected MuteController muteController;
	protected TextEffectHelper textEffect;
	protected int viewWidth;
	public boolean menuShown;

	private View topBar;
	private boolean captureReady;
	private boolean countdownRunning;
	private int countdown;
	private boolean steadyActive;
	private int steadyCount;
	private MotionDetector steadyDetector;
	private CaptureMenu menu;
	private PowerPopupWindow morePopup;
	private boolean moreMenuOpen;
	private boolean flashOptionsLoaded;
	/** Saved photos waiting for their location before they are stored. */
	private final ArrayList<ImageItem> pendingEntries = new ArrayList<ImageItem>();

	public EffectCaptureLayout(CaptureActivity activity, ViewGroup parent, int width, int height, int layoutId) {
		super(activity, parent, width, height, layoutId);
	}

	@Override
	protected ViewGroup createView(CaptureActivity activity, int layoutId) {
		captureActivity = activity;
		cameraController = activity.getCameraManager();
		modelController = activity.getControlPanel();
		handler = new WeakCallbackHandler(this);
		viewWidth = width;
		captureParams = new CameraCapture.CaptureRequest();
		flashModes = new ArrayList();

		rootView = (ViewGroup) LayoutInflater.from(activity).inflate(layoutId, null, false);
		topBar = rootView.findViewById(R.id.layout_top_bar);
		statusLeftLayout = (ViewGroup) rootView.findViewById(R.id.layout_status_left);
		cameraButton = (RotateImageView) rootView.findViewById(R.id.butn_camera);
		flashButton = (RotateImageView) rootView.findViewById(R.id.butn_flash);
		timeIcon = (RotateImageView) rootView.findViewById(R.id.butn_timer);
		timeTips = (TextView) rootView.findViewById(R.id.text_timer);
		touchButton = rootView.findViewById(R.id.layout_touch);
		settingsButton = (RotateImageView) rootView.findViewById(R.id.butn_settings);
		moreButton = (RotateImageView) rootView.findViewById(R.id.butn_more);
		touchLayout = rootView.findViewById(R.id.view_touch_shot);
		steadyGrid = rootView.findViewById(R.id.view_steady);
		zoomBarLayout = rootView.findViewById(R.id.layout_zoom);
		zoomBar = (SeekBar) rootView.findViewById(R.id.zoom_bar);
		effectDrawer = (SlidingDrawer) rootView.findViewById(R.id.layout_effect);
		shutterButton = activity.findViewById(R.id.button_capture);
		View priorityLayout = rootView.findViewById(R.id.layout_priority);
		if (priorityLayout != null) {
			// Keeps the controls above the bottom bar.
			priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
		}

		cameraButton.setOnClickListener(this);
		flashButton.setOnClickListener(this);
		timeIcon.setOnClickListener(this);
		timeTips.setOnClickListener(this);
		touchButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		rootView.findViewById(R.id.butn_effect_prev).setOnClickListener(this);
		rootView.findViewById(R.id.butn_effect_next).setOnClickListener(this);
		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && cameraController != null) {
					cameraController.setZoom(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(MSG_HIDE_ZOOM);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
					handler.sendEmptyMessageDelayed(MSG_HIDE_ZOOM, 3000);
				}
			}
		});

		flashHelper = new FlashHelper(this, flashButton);
		timerController = new TimerController(this, activity, timeIcon, timeTips);
		muteController = new MuteController((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		textEffect = new TextEffectHelper(this, rootView);
		if (getMode() == 10) {
			videoController = new VideoQualityButton(settingsButton);
		}
		gestureHelper = new GestureTouchListener(rootView, this);
		return rootView;
	}

	@Override
	public int getMode() {
		return 0;
	}

	@Override
	public void show() {
		super.show();
		onShow();
	}

	/**
	 * Runs each time the mode comes up: it takes the camera's messages and the bottom bar's clicks
	 * and brings its views in line with the settings.
	 */
	public void onShow() {
		if (cameraController != null) {
			cameraController.setCaptureListener(this);
		}
		if (modelController != null) {
			modelController.setOverlay(this);
		}
		refreshEffect();
	}

	@Override
	public void hide() {
		if (handler != null) {
			handler.removeMessages(MSG_COUNTDOWN);
			handler.removeMessages(MSG_HIDE_ZOOM);
			handler.removeMessages(MSG_HIDE_FOCUS);
			handler.removeMessages(MSG_STEADY);
		}
		resetCountdown();
		clearShake();
		setMenu(null);
		super.hide();
	}

	@Override
	public void reset() {
		refreshEffect();
	}

	@Override
	public void release() {
		if (cameraController != null) {
			cameraController.setCaptureListener(null);
		}
		if (modelController != null) {
			modelController.setOverlay(null);
		}
		if (steadyDetector != null) {
			steadyDetector.release();
			steadyDetector = null;
		}
		if (gestureHelper != null) {
			gestureHelper.detach();
			gestureHelper.release();
			gestureHelper = null;
		}
		if (muteController != null) {
			muteController.unmuteDelayed();
		}
		setMenu(null);
		captureActivity = null;
		cameraController = null;
		modelController = null;
		super.release();
	}

	/**
	 * Applies the stored settings to the camera and the controls.
	 */
	protected void refreshEffect() {
		if (cameraController == null || captureActivity == null) {
			return;
		}
		cameraController.setEffect(PrefsUtil.getInt("effect_type_id", 0));
		// Frames are taken from the live (GL) preview when it is the surface in use.
		PrefsUtil.putBoolean("live_effect", captureActivity.getPreviewSurface() instanceof PreviewSurfaceView);
		applyFlashMode();
		updateFlashOptions();
		timerController.restoreTimer();
		updateTouchButton();
		updateSettingsButton();
		zoomBar.setMax(Math.max(cameraController.getMaxZoom(), 1));
		zoomBar.setProgress(cameraController.getZoom());
		if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
			showZoomBar(true);
		} else {
			hideZoomBar(false);
		}
		captureActivity.updateGridLayout(View.VISIBLE);
		captureActivity.updateLevelLayout(View.VISIBLE);
		captureFlag = false;
		setCaptureReady(true);
		setCapturing(true);
		updateCaptureButtons();
		showControls();
		if (firstLaunch || pendingTopFilter) {
			firstLaunch = false;
			pendingTopFilter = false;
			showEffectName(PrefsUtil.getInt("effect_type_id", 0), false);
		}
	}

	/**
	 * The camera switch is offered only with two cameras.
	 */
	protected void updateCaptureButtons() {
		cameraButton.setEnabled(CameraController.hasFrontCamera());
	}

	/**
	 * The settings slot holds the video quality in mode 10 and the 4:3 / 1:1 choice in mode 0.
	 */
	private void updateSettingsButton() {
		if (videoController != null) {
			videoController.loadSavedQuality();
		} else if (getMode() == 0) {
			settingsButton.setVisibility(View.VISIBLE);
			boolean square = "1:1".equals(PrefsUtil.getString("effect_scale_size", "4:3"));
			settingsButton.setImageResource(square ? R.drawable.top_scale_1x1_bg : R.drawable.top_scale_4x3_bg);
		} else {
			settingsButton.setVisibility(View.GONE);
		}
	}

	// ---- top bar

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.butn_camera) {
			if (cameraController != null) {
				setPreviewShown(!cameraController.isFrontCamera());
			}
		} else if (id == R.id.butn_flash) {
			flashHelper.nextFlash();
		} else if (id == R.id.butn_timer) {
			// The icon switches the timer on (at its first length) or off; the number cycles it.
			if (PrefsUtil.getInt("CameraTimgLength", -1) == -1) {
				timerController.cycleTimer();
			} else {
				timerController.setTimer(-1);
			}
		} else if (id == R.id.text_timer) {
			timerController.cycleTimer();
		} else if (id == R.id.layout_touch) {
			int touch = PrefsUtil.getInt("camera_level_touch", 0) != 0 ? 0 : 1;
			PrefsUtil.putInt("camera_level_touch", touch);
			updateTouchButton();
			if (touch != 0) {
				showZoomBar(true);
			} else {
				hideZoomBar(false);
			}
		} else if (id == R.id.butn_settings) {
			if (videoController != null) {
				videoController.cycleQuality();
			} else {
				boolean square = "1:1".equals(PrefsUtil.getString("effect_scale_size", "4:3"));
				PrefsUtil.putString("effect_scale_size", square ? "4:3" : "1:1");
				updateSettingsButton();
				captureActivity.refreshOverlays(0, true);
				captureActivity.updateGridLayout(View.VISIBLE);
			}
		} else if (id == R.id.butn_more) {
			toggleMoreMenu();
		} else if (id == R.id.butn_effect_prev) {
			switchEffect(-1);
		} else if (id == R.id.butn_effect_next) {
			switchEffect(1);
		}
	}

	/**
	 * Bottom bar codes: 1 mode chooser, 2 effect panel, 3 shutter, 5 gallery, 6 still shot while
	 * recording.
	 */
	@Override
	public void onClick(int code, View view, CaptureControls controls) {
		if (captureActivity == null) {
			return;
		}
		ClickableOverlay current = panel.getLayout();
		switch (code) {
			case 1:
				if (current instanceof ModelSelectLayout) {
					panel.switchLayout(current);
				} else {
					hideTopCorner(View.GONE);
					hideTopCornerAndAnim(View.GONE);
					panel.switchLayout(new ModelSelectLayout(captureActivity, parentLayout, view,
							R.layout.capture_mode_select_layout, this));
				}
				break;
			case 2:
				if (current instanceof EffectPanel) {
					panel.switchLayout(current);
				} else {
					hideTopCorner(View.GONE);
					hideTopCornerAndAnim(View.GONE);
					panel.switchLayout(new EffectPanel(captureActivity, parentLayout, view,
							R.layout.capture_effect_panel_layout, this));
				}
				break;
			case 3:
				takePhotoOrCountdown();
				break;
			case 5: {
				Intent intent = new Intent(captureActivity, AlbumActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				captureActivity.startActivity(intent);
				break;
			}
			case 6:
				takeStillShot();
				break;
			default:
				break;
		}
	}

	/**
	 * A still photo from the running preview, kept without review.
	 */
	private void takeStillShot() {
		if (cameraController == null || !cameraController.isPreviewing()) {
			return;
		}
		captureParams.effectId = PrefsUtil.getInt("effect_type_id", 0);
		captureParams.captureType = getMode();
		ImageItem shot = cameraController.processFrameCapture(captureParams, true);
		if (shot != null && shot.getOutputPath() != null) {
			saveAndTagPhoto(shot, captureActivity.getApplicationContext());
			updateThumbnail(shot);
		}
	}

	// ---- taking photos

	/**
	 * The shutter: with the timer on (state 2) a countdown runs first, with steady shot on (state
	 * 3) the photo waits for the device to hold still. A press while either waits cancels it.
	 */
	protected void takePhotoOrCountdown() {
		dismissOverlay();
		if (cancelWaitingShot()) {
			return;
		}
		if (!isCameraReady()) {
			return;
		}
		int state = PrefsUtil.getInt("time_smile_steady", -1);
		int seconds = PrefsUtil.getInt("CameraTimgLength", -1);
		if (state == 2 && seconds > 0) {
			countdownRunning = true;
			countdown = seconds;
			hideControls();
			modelController.showRecordingState();
			handler.sendEmptyMessage(MSG_COUNTDOWN);
		} else if (state == 3) {
			startShake();
		} else {
			takePhoto();
		}
	}

	protected void takePhoto() {
		if (!isCameraReady()) {
			return;
		}
		hideTopCorner(View.GONE);
		hideTopCornerAndAnim(View.GONE);
		if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
			hideZoomBar(false);
		}
		muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
		setCapturing(false);
		setCaptureReady(false);
		captureParams.effectId = PrefsUtil.getInt("effect_type_id", 0);
		captureParams.captureType = getMode();
		captureFlag = true;
		logSettingsEvents();
		cameraController.takePicture(captureParams);
	}

	/**
	 * Ready when the preview runs, the camera takes a shot and no shot of this mode is pending.
	 */
	protected boolean isCameraReady() {
		return cameraController != null && cameraController.isPreviewing()
				&& cameraController.isCaptureReady() && captureReady;
	}

	protected void setCaptureReady(boolean ready) {
		captureReady = ready;
	}

	/**
	 * Enables or disables the mode's buttons and the bottom bar together.
	 */
	protected void setCapturing(boolean enabled) {
		updateOnScreenButtons(enabled);
		if (modelController != null) {
			modelController.setButtonsEnabled(enabled);
		}
	}

	protected void updateOnScreenButtons(boolean enabled) {
		cameraButton.setEnabled(enabled && CameraController.hasFrontCamera());
		if (flashOptionsLoaded) {
			flashHelper.setEnabledState(enabled);
		}
		touchButton.setEnabled(enabled);
		settingsButton.setEnabled(enabled);
		moreButton.setEnabled(enabled);
		if (enabled) {
			timerController.updateTimerEnabled();
		} else {
			timerController.setEnabled(false);
		}
	}

	protected void onCaptureStart() {
		hideControls();
	}

	/**
	 * With the review setting on (the photo is then marked processed) the review screen takes the
	 * photo; otherwise it is saved here, after its location when that is asked for.
	 */
	protected void handleCapturedPhoto(ImageItem item) {
		if (item == null || captureActivity == null) {
			return;
		}
		if (item.processed) {
			AutoReviewActivity.pendingPhoto = item;
			captureActivity.startActivity(new Intent(captureActivity, AutoReviewActivity.class));
			return;
		}
		PrefsUtil.putInt("phototakencount", PrefsUtil.getInt("phototakencount", 0) + 1);
		if (PrefsUtil.getBoolean("save_photo_location", false)) {
			pendingEntries.add(item);
			new GpsLocationThread(captureActivity, item.getOutputPath(), handler).start();
		} else {
			ImageManager.setLocation(item.getOutputPath(), 0, Double.MAX_VALUE, Double.MAX_VALUE);
			saveAndTagPhoto(item, captureActivity.getApplicationContext());
		}
		updateThumbnail(item);
	}

	/**
	 * Takes the waiting photo with the given path, or the oldest one when none matches.
	 */
	protected ImageItem takePendingEntry(String path) {
		ImageItem entry = pendingEntries.isEmpty() ? null : pendingEntries.get(0);
		for (ImageItem candidate : pendingEntries) {
			if (path != null && path.equals(candidate.getOutputPath())) {
				entry = candidate;
				break;
			}
		}
		pendingEntries.remove(entry);
		return entry;
	}

	protected void updateThumbnail(ImageItem item) {
		if (modelController != null && item != null && item.getOutputPath() != null) {
			modelController.showThumbnailAnimated(item.getOutputPath());
		}
	}

	/**
	 * Stores the photo in the gallery (its original, the media cache and the system media index).
	 */
	public static boolean saveAndTagPhoto(ImageItem item, Context context) {
		if (item == null) {
			return false;
		}
		boolean saved = item.save();
		if (saved) {
			ImageIndex.notifyNewFile(context, item.getOutputPath());
		}
		return saved;
	}

	/**
	 * Effects of the plain effect tabs are applied to the photo itself; the special tab's
	 * decorations are added instead.
	 */
	public static boolean isEffectGroupAvailable(int effectId) {
		return EffectManager.getTabType() != 11011 && EffectManager.getEffectById(effectId) != null;
	}

	@Override
	public boolean deliver(CameraCapture.CaptureMessage message, CameraCapture capture) {
		switch (message.messageType) {
			case -1:
				captureFlag = false;
				onCaptureDone();
				return true;
			case 0:
				if (message.arg1 == 1) {
					captureFlag = false;
					onCaptureStart();
				} else {
					// No frame yet, or the shot timed out.
					captureFlag = false;
					onCaptureDone();
				}
				return true;
			case 1:
				onCaptureDone();
				if (message.arg1 == 1 && message.payload instanceof ImageItem) {
					handleCapturedPhoto((ImageItem) message.payload);
				}
				// The camera may start its preview again after this message, without an effect:
				// the mode's effect is applied once that is done.
				handler.sendEmptyMessage(MSG_REAPPLY);
				return true;
			case 3:
				handler.sendEmptyMessageDelayed(MSG_HIDE_FOCUS, 800);
				// A shot asked for while the focus ran was dropped by the camera: take it now.
				if (captureFlag && cameraController != null) {
					cameraController.takePicture(captureParams);
				}
				return true;
			default:
				return false;
		}
	}

	private void onCaptureDone() {
		resumeAudio();
		setCaptureReady(true);
		setCapturing(true);
		showControls();
	}

	// ---- countdown and steady shot

	protected void setCountdownMode(int state) {
		if (steadyGrid != null) {
			steadyGrid.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stops a countdown or steady wait, and the controls come back; false when neither runs.
	 */
	private boolean cancelWaitingShot() {
		if (!countdownRunning && !steadyActive) {
			return false;
		}
		resetCountdown();
		clearShake();
		showControls();
		return true;
	}

	protected void resetCountdown() {
		if (handler != null) {
			handler.removeMessages(MSG_COUNTDOWN);
		}
		if (countdownRunning) {
			countdownRunning = false;
			if (modelController != null) {
				modelController.stopRecordingState();
			}
		}
	}

	private void startShake() {
		if (steadyDetector == null) {
			steadyDetector = new MotionDetector(captureActivity);
			steadyDetector.setListener(this);
		}
		steadyActive = true;
		steadyCount = 0;
		hideControls();
		steadyGrid.setVisibility(View.VISIBLE);
		steadyDetector.start();
	}

	protected void clearShake() {
		steadyActive = false;
		steadyCount = 0;
		if (steadyDetector != null) {
			steadyDetector.stop();
		}
		if (handler != null) {
			handler.removeMessages(MSG_STEADY);
		}
	}

	/**
	 * Ten readings in a row with almost no movement count as a steady hand.
	 */
	@Override
	public void onMotion(float value, boolean occur) {
		if (!steadyActive) {
			return;
		}
		if (value * 100 < 10) {
			if (++steadyCount == 10) {
				handler.sendEmptyMessage(MSG_STEADY);
			}
		} else {
			steadyCount = 0;
		}
	}

	/**
	 * Stops a countdown or steady wait and hides the focus marks; the controls come back unless
	 * a recording goes on.
	 */
	protected void resetViews(boolean recording) {
		resetCountdown();
		clearShake();
		hideTopCorner(View.GONE);
		hideTopCornerAndAnim(View.GONE);
		if (!recording) {
			showControls();
		}
	}

	// ---- controls

	public void showControls() {
		if (topBar != null) {
			topBar.setVisibility(View.VISIBLE);
		}
		if (effectDrawer != null) {
			effectDrawer.setVisibility(View.VISIBLE);
		}
		refreshTouchLayout();
	}

	public void hideControls() {
		if (topBar != null) {
			topBar.setVisibility(View.INVISIBLE);
		}
		if (effectDrawer != null) {
			if (effectDrawer.isOpened()) {
				effectDrawer.close();
			}
			effectDrawer.setVisibility(View.GONE);
		}
	}

	protected void setTouchEnabled(boolean enabled) {
		touchButton.setEnabled(enabled);
	}

	protected void updateTouchButton() {
		touchButton.setSelected(PrefsUtil.getInt("camera_level_touch", 0) != 0);
		refreshTouchLayout();
	}

	/**
	 * Touch shot (a tap on the preview takes the photo) is on in the settings and offered in modes
	 * 0, 9 and 16.
	 */
	private boolean isTouchShot() {
		int mode = getMode();
		return PrefsUtil.getInt("camera_level_touch", 0) != 0 && (mode == 0 || mode == 9 || mode == 16);
	}

	/**
	 * The touch shot mark shows while touch shot is on.
	 */
	protected void refreshTouchLayout() {
		if (touchLayout == null) {
			return;
		}
		touchLayout.setVisibility(isTouchShot() ? View.VISIBLE : View.GONE);
	}

	protected boolean isZoomAvailable() {
		return cameraController != null && cameraController.getCameraParams() != null
				&& cameraController.getMaxZoom() > 0;
	}

	/**
	 * Shows the zoom bar; unless keep is set it hides again after 3 s.
	 */
	protected void showZoomBar(boolean keep) {
		if (zoomBarLayout == null || !isZoomAvailable()) {
			return;
		}
		zoomBar.setMax(cameraController.getMaxZoom());
		zoomBar.setProgress(cameraController.getZoom());
		zoomBarLayout.setVisibility(View.VISIBLE);
		handler.removeMessages(MSG_HIDE_ZOOM);
		if (!keep) {
			handler.sendEmptyMessageDelayed(MSG_HIDE_ZOOM, 3000);
		}
	}

	protected void hideZoomBar(boolean animate) {
		if (zoomBarLayout == null) {
			return;
		}
		handler.removeMessages(MSG_HIDE_ZOOM);
		if (animate && zoomBarLayout.getVisibility() == View.VISIBLE) {
			zoomBarLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(
					zoomBarLayout.getContext(), R.anim.fade_out));
		}
		zoomBarLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts the zoom bar just above the bottom of the preview, whose height is given.
	 */
	public void setTopMargin(int previewHeight) {
		if (zoomBarLayout == null || previewHeight <= 0) {
			return;
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomBarLayout.getLayoutParams();
		params.topMargin = Math.max(0, previewHeight - ApplicationUtils.dpToPx(64));
		zoomBarLayout.setLayoutParams(params);
	}

	// ---- flash

	protected void applyFlashMode() {
		if (cameraController != null) {
			cameraController.setFlashMode(PrefsUtil.getString("CameraFlash", "off"));
		}
	}

	protected void updateFlashOptions() {
		fillFlashModes(flashModes);
		flashHelper.setSupportedModes(flashModes, PrefsUtil.getString("CameraFlash", "off"));
		flashOptionsLoaded = true;
	}

	/**
	 * Fills the list with the flash modes the open camera supports.
	 */
	protected void fillFlashModes(ArrayList modes) {
		modes.clear();
		CameraParameters params = (cameraController != null) ? cameraController.getCameraParams() : null;
		if (params != null) {
			for (String mode : FLASH_MODES) {
				if (params.isFlashModeSupported(mode)) {
					modes.add(mode);
				}
			}
		}
	}

	// ---- sound

	/**
	 * Called with the "sound" setting before a shot: when it asks for a silent shutter the
	 * streams are muted until resumeAudio.
	 */
	protected void muteShutterIfSilent(boolean silent) {
		if (silent) {
			muteController.setMuted(true);
		}
	}

	protected void stopAudio() {
		muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
	}

	protected void resumeAudio() {
		if (muteController != null) {
			muteController.unmuteDelayed();
		}
	}

	// ---- focus

	protected boolean isFocusSuccess() {
		return cameraController != null && cameraController.isFocusSuccess();
	}

	protected void onLockChanged(boolean ready) {
		setCaptureReady(ready);
	}

	/**
	 * Focuses at the touched point, or at the centre without an event.
	 */
	protected void tryCaptureFocus(MotionEvent event) {
		if (event == null) {
			focusAtPoint(rootView.getWidth() / 2f, rootView.getHeight() / 2f, false);
		} else {
			onTouchPoint(event.getX(), event.getY(), false);
		}
	}

	/**
	 * A tap on the preview focuses there, and meters there too when metering is on in the
	 * settings.
	 */
	public void onTouchPoint(float x, float y, boolean moving) {
		focusAtPoint(x, y, moving);
		if (PrefsUtil.getBoolean("camera_meter_flag", false)) {
			meterAtPoint(x, y, moving);
		}
	}

	protected void focusAtPoint(float x, float y, boolean moving) {
		if (cameraController == null || captureActivity == null) {
			return;
		}
		int dx = (int) (x - rootView.getWidth() / 2f);
		int dy = (int) (y - rootView.getHeight() / 2f);
		captureActivity.showFocusView(View.VISIBLE, !moving, dx, dy);
		int[] point = toPreviewPoint(x, y);
		cameraController.startTouchFocus(point[0], point[1]);
		if (!moving) {
			cameraController.triggerAutoFocus(false);
		}
	}

	protected void meterAtPoint(float x, float y, boolean moving) {
		if (cameraController == null || captureActivity == null) {
			return;
		}
		int dx = (int) (x - rootView.getWidth() / 2f);
		int dy = (int) (y - rootView.getHeight() / 2f);
		captureActivity.showMeterView(View.VISIBLE, !moving, dx, dy);
		int[] point = toPreviewPoint(x, y);
		cameraController.startMetering(point[0], point[1]);
	}

	/**
	 * A point on the portrait preview surface as an offset from the centre of the landscape
	 * preview frame, in preview pixels: the screen's vertical runs along the frame's width.
	 */
	private int[] toPreviewPoint(float x, float y) {
		int surfaceWidth = Math.max(captureActivity.getSurfaceWidth(), 1);
		int surfaceHeight = Math.max(captureActivity.getSurfaceHeight(), 1);
		com.camera.Size size = cameraController.getPreviewSize();
		int px = (int) ((y - surfaceHeight / 2f) * size.width / surfaceHeight);
		int py = (int) (-(x - surfaceWidth / 2f) * size.height / surfaceWidth);
		return new int[] { px, py };
	}

	/**
	 * Places or hides the focus mark: at (x, y) from the preview centre, shown or hidden, with or
	 * without its animation.
	 */
	protected void updateFocusState(int x, boolean visible, boolean animate, int y) {
		if (captureActivity == null) {
			return;
		}
		captureActivity.showFocusView(visible ? View.VISIBLE : View.GONE, animate, x, y);
		if (!visible) {
			captureActivity.setMeterVisibility(View.GONE, false);
		}
	}

	/** The focus mark. */
	protected void hideTopCorner(int visibility) {
		if (captureActivity != null) {
			captureActivity.setFocusVisibility(visibility, false);
		}
	}

	/** The metering mark. */
	protected void hideTopCornerAndAnim(int visibility) {
		if (captureActivity != null) {
			captureActivity.setMeterVisibility(visibility, false);
		}
	}

	/**
	 * Switches between the rear and the front camera.
	 */
	public void setPreviewShown(boolean frontCamera) {
		if (captureActivity != null) {
			captureActivity.restartPreview(frontCamera, false);
		}
	}

	// ---- texts

	protected void showText(String text) {
		textEffect.show(text);
	}

	protected void showMessage(int resId) {
		textEffect.show(resId);
	}

	public void showEffectName(int effectId, boolean groupChanged) {
		String name = effectName(effectId);
		if (groupChanged) {
			textEffect.slideText(name, 1);
		} else {
			textEffect.show(name);
		}
	}

	private String effectName(int effectId) {
		int res = EffectManager.getEffectNameResById(effectId);
		return res != 0 ? captureActivity.getString(res) : EffectManager.getEffectDescription(effectId);
	}

	protected void showToast(int resId) {
		if (captureActivity != null) {
			Toast.makeText(captureActivity, resId, Toast.LENGTH_SHORT).show();
		}
	}

	protected void showToast(String text) {
		if (captureActivity != null) {
			Toast.makeText(captureActivity, text, Toast.LENGTH_SHORT).show();
		}
	}

	protected void logSettingsEvents() {
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureFlash", PrefsUtil.getString("CameraFlash", "off"));
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureTimer", "t_" + PrefsUtil.getInt("CameraTimgLength", -1));
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureTouch", "touch_" + PrefsUtil.getInt("camera_level_touch", 0));
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureSound", PrefsUtil.getBoolean("sound", false) ? "silent" : "sound");
	}

	// ---- effects

	/**
	 * Steps to the next (1) or previous (-1) effect of the current effect group.
	 */
	private void switchEffect(int direction) {
		if (EffectManager.getCurrentCount() < 2) {
			EffectManager.updateCurrentList(EffectManager.getGroupId());
			if (EffectManager.getCurrentCount() < 2) {
				return;
			}
		}
		int current = PrefsUtil.getInt("effect_type_id", 0);
		int next = direction > 0 ? EffectManager.nextEffectId(current) : EffectManager.prevEffectId(current);
		PrefsUtil.putInt("effect_type_id", next);
		cameraController.setEffect(next);
		textEffect.slideText(effectName(next), direction > 0 ? 1 : 2);
	}

	// ---- gestures on the preview

	@Override
	public boolean onTouch2(MotionEvent event, View view) {
		return false;
	}

	@Override
	public boolean onSingleTap(MotionEvent event, View view) {
		if (menuShown) {
			setMenuShown(false);
			setMenu(null);
			return true;
		}
		if (panel != null && panel.getLayout() != null && panel.getLayout().isShowing()) {
			dismissOverlay();
			return true;
		}
		if (isTouchShot()) {
			takePhotoOrCountdown();
		} else {
			onTouchPoint(event.getX(), event.getY(), false);
			showZoomBar(PrefsUtil.getInt("camera_level_touch", 0) != 0);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap2(MotionEvent event) {
		return false;
	}

	/**
	 * A sideways fling changes the effect; panorama keeps its own.
	 */
	@Override
	public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View view) {
		if (getMode() == 1 || e1 == null || e2 == null || cameraController == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		if (Math.abs(dx) < ApplicationUtils.dpToPx(40) || Math.abs(velocityX) < Math.abs(velocityY)) {
			return false;
		}
		switchEffect(dx < 0 ? 1 : -1);
		return true;
	}

	// ---- overlays and the "more" menu

	/**
	 * Closes the overlay over the mode (effect panel, mode chooser, ...) and the "more" menu.
	 */
	public void dismissOverlay() {
		setMenu(null);
		if (panel != null) {
			ClickableOverlay current = panel.getLayout();
			if (current != null && current.isShowing()) {
				panel.switchLayout(current);
			}
		}
	}

	/**
	 * Keeps the menu that is open; the one open before is closed.
	 */
	public void setMenu(CaptureMenu newMenu) {
		if (menu != null && menu != newMenu) {
			CaptureMenu old = menu;
			menu = null;
			old.dismiss();
		}
		menu = newMenu;
	}

	public void setMenuShown(boolean shown) {
		menuShown = shown;
	}

	/**
	 * Told by the menu when a touch outside it closes it: true when the touch hit the button that
	 * opens it, whose click must then not open it again.
	 */
	public void setMoreMenuOpen(boolean onButton) {
		moreMenuOpen = onButton;
	}

	private void toggleMoreMenu() {
		if (moreMenuOpen) {
			moreMenuOpen = false;
			return;
		}
		if (morePopup != null && morePopup.isShowing()) {
			setMenu(null);
			return;
		}
		final PowerPopupWindow popup = new PowerPopupWindow(captureActivity, this);
		popup.setListener(this);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (morePopup == popup) {
					morePopup = null;
				}
				// Cleared after the touch that closed the menu has been handled, so that touch
				// does not reach the preview.
				if (handler != null) {
					handler.sendEmptyMessage(MSG_MENU_CLOSED);
				}
			}
		});
		morePopup = popup;
		setMenu(new CaptureMenu() {
			@Override
			public void dismiss() {
				popup.dismiss();
			}
		});
		menuShown = true;
		popup.show(moreButton);
	}

	@Override
	public void onActionClick(View v) {
		PowerPopupWindow popup = morePopup;
		int id = v.getId();
		if (id == R.id.shake_btn || id == R.id.shake_btn_layout) {
			int state = PrefsUtil.getInt("time_smile_steady", -1) == 3 ? -1 : 3;
			PrefsUtil.putInt("time_smile_steady", state);
			setCountdownMode(state);
			timerController.updateTimerEnabled();
			if (popup != null) {
				popup.updateShakeState();
			}
		} else if (id == R.id.sound_btn || id == R.id.sound_btn_layout) {
			PrefsUtil.putBoolean("sound", !PrefsUtil.getBoolean("sound", false));
			if (popup != null) {
				popup.updateSoundIcon();
			}
		} else if (id == R.id.level_btn || id == R.id.level_btn_layout) {
			PrefsUtil.putInt("camera_level_switch", PrefsUtil.getInt("camera_level_switch", 0) != 0 ? 0 : 1);
			captureActivity.updateLevelLayout(View.VISIBLE);
			if (popup != null) {
				popup.updateLevelIcon();
			}
		} else if (id == R.id.set_btn || id == R.id.set_btn_layout) {
			setMenu(null);
			captureActivity.startActivityForResult(new Intent(captureActivity, SettingActivity.class),
					REQUEST_SETTINGS);
		} else if (id == R.id.home_btn || id == R.id.home_btn_layout) {
			setMenu(null);
			ActivityStack.returnToHome(captureActivity);
		} else if (id == R.id.feedback_btn || id == R.id.feedback_btn_layout) {
			setMenu(null);
			captureActivity.startActivity(new Intent(captureActivity, FeedbackActivity.class));
		}
	}

	/**
	 * The mode chooser went away: the module button turns back.
	 */
	public void onShutterClicked() {
		if (modelController != null) {
			modelController.rotateModuleButton();
		}
	}

	// ---- keys, rotation, messages

	/**
	 * Action 0 is key down and 1 key up. The volume keys take a photo, or zoom when the settings
	 * turn that off; back closes what is open over the preview.
	 */
	@Override
	public boolean onKey(int action, int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (PrefsUtil.getBoolean("volume_as_photo", true)) {
					if (action == 0 && event.getRepeatCount() == 0) {
						takePhotoOrCountdown();
					}
				} else if (action == 0) {
					zoomBy(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
				}
				return true;
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (action == 0 && event.getRepeatCount() == 0) {
					takePhotoOrCountdown();
				}
				return true;
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (action == 0) {
					zoomBy(keyCode == KeyEvent.KEYCODE_ZOOM_IN ? 1 : -1);
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				if (action != 0) {
					return false;
				}
				if (menu != null) {
					setMenu(null);
					return true;
				}
				if (cancelWaitingShot()) {
					return true;
				}
				if (panel != null && panel.getLayout() != null && panel.getLayout().isShowing()) {
					dismissOverlay();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private void zoomBy(int steps) {
		if (!isZoomAvailable()) {
			return;
		}
		int zoom = Math.max(0, Math.min(cameraController.getMaxZoom(), cameraController.getZoom() + steps));
		cameraController.setZoom(zoom);
		showZoomBar(PrefsUtil.getInt("camera_level_touch", 0) != 0);
	}

	@Override
	protected void animateRotation(int fromDegrees, int toDegrees, int duration) {
		RotateImageView[] views = { cameraButton, flashButton, timeIcon, settingsButton, moreButton };
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null) {
				views[i].setDegree(toDegrees);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_COUNTDOWN:
				if (!countdownRunning) {
					return true;
				}
				if (countdown <= 0) {
					resetCountdown();
					showControls();
					takePhoto();
				} else {
					showText(String.valueOf(countdown));
					countdown--;
					handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
				}
				return true;
			case MSG_STEADY:
				if (steadyActive) {
					clearShake();
					setCountdownMode(PrefsUtil.getInt("time_smile_steady", -1));
					showControls();
					takePhoto();
				}
				return true;
			case MSG_HIDE_ZOOM:
				hideZoomBar(true);
				return true;
			case MSG_HIDE_FOCUS:
				hideTopCorner(View.GONE);
				hideTopCornerAndAnim(View.GONE);
				return true;
			case MSG_MENU_CLOSED:
				menuShown = false;
				return true;
			case MSG_REAPPLY:
				refreshEffect();
				return true;
			case MSG_LOCATION: {
				Map location = (Map) msg.obj;
				ImageItem entry = takePendingEntry(location != null ? (String) location.get("imagePath") : null);
				if (location != null && entry != null) {
					ImageManager.setLocation((String) location.get("imagePath"), 0,
							((Double) location.get("longitude")).doubleValue(),
							((Double) location.get("latitude")).doubleValue());
				}
				saveAndTagPhoto(entry, ApplicationUtils.getContext());
				return true;
			}
			default:
				return false;
		}
	}
}
