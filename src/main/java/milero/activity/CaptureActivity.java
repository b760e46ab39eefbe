/*
 * Runs the camera capture screen. It wires a camera controller to two preview surfaces and opens
 * the camera on a background thread once the surface exists and the screen is resumed. It sizes
 * the preview, overlays, grid and level views to the camera's preview aspect. Call order matters:
 * onCreate builds the controller and registers the surface callback, surfaceCreated and onResume
 * both call openCamera, and onPause marks the screen paused and resets the camera on a separate
 * thread once the open thread has finished. Delayed work (preview checks, relayout, back-press
 * windows, the store launch) goes through a Handler into handleMessage. The capture mode is an
 * integer kept in preferences under "capture_mode", and switchCaptureMode builds the matching
 * panel and hands it to the layout controller.
 */
package milero.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.camera.CameraController;
import com.camera.CameraException;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.CaptureFragmentLayout;
import com.alletro.GridOverlayView;
import com.alletro.ImageManager;
import com.alletro.PreviewSurfaceView;
import com.database.MediaCache;
import com.velraria.DeviceHelper;
import com.display.DisplayUtils;
import com.garnobex.EffectManager;
import com.camera.util.OrientationHelper;
import com.camera.util.WeakCallbackHandler;
import com.ui.AnimationUtil;
import com.ui.CameraGridView;
import com.ui.CameraSnapshotView;
import com.ui.DetectView;
import com.ui.LevelView;
import com.ui.ProgressImage;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import milero.activity.capture.CaptureControls;
import milero.activity.capture.CaptureOverlayPanel;
import milero.activity.capture.DecolorCaptureModel;
import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.FragmentCaptureController;
import milero.activity.capture.LayoutController;
import milero.activity.capture.ModelSelectLayout;
import milero.activity.capture.MultiGridCaptureMode;
import milero.activity.capture.PanoramaLayout;
import milero.activity.capture.PreviewLayout;
import milero.activity.capture.SmileDetector;
import milero.activity.capture.TiltShiftCaptureModel;
import milero.activity.capture.VideoCaptureModel;
import milero.activity.crop.CropOverlayFactory;
import milero.activity.crop.CropState;
import milero.activity.share.ShareMultiActivity;
import milero.dialog.BaseDialog;
import milero.dialog.ButtonDialog;
import milero.dialog.MessageDialog;
import milero.gallery.NewGalleryActivity;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.popup.MenuPopup;
import review.AdManager;

/**
 * Registers as the surface callback so the camera opens when the hidden preview surface is
 * created. Registers as the rotation listener so each sensed rotation is passed on to the camera
 * controller.
 */
public class CaptureActivity extends BaseActivity implements Handler.Callback, SurfaceHolder.Callback, OrientationHelper.RotationListener {
	// view
	private FrameLayout previewContainer;
	private FrameLayout surfaceContainer;
	private CaptureControls controlPanel;
	private View captureLayout;
	private ImageView focusView;
	private ImageView meterView;
	private CameraSnapshotView snapshotView;
	private CameraGridView gridView;
	private LevelView levelView;
	private MenuPopup gestureHelper;
	private Dialog capturingDialog;
	/**
	 * Parent for the DetectView (added at index 0) and for the capture-mode panels built in
	 * switchCaptureMode.
	 */
	private FrameLayout frameContainer;
	// control
	private CameraCapture cameraManager;
	/**
	 * Created in onCreate; enabled in onResume and disabled in onPause. It feeds rotation to this
	 * activity, to the control panel and to the level view.
	 */
	private OrientationHelper orientationListener;
	private LayoutController modeManager;
	/**
	 * Crop state exposed through getCurrentMode/setCurrentMode. Despite those accessor names, it
	 * is separate from the currentMode panel below.
	 */
	private CropState modeState = new CropState(CropOverlayFactory.currentType);
	/**
	 * Panel for the active capture mode. switchCaptureMode reloads it from modeManager and
	 * replaces it when the mode or target size changes.
	 */
	private CaptureOverlayPanel currentMode;
	private Handler handler;
	/**
	 * Atomic because the open thread and the release thread read it as well as the UI code. It is
	 * true from onPause until the next onResume.
	 */
	private AtomicBoolean paused;
	/**
	 * True only while initCamera runs; openCamera returns at once while it is set, so two opens
	 * cannot overlap.
	 */
	private AtomicBoolean cameraBusy;
	private boolean unusedFlag = false;
	private boolean levelPending = false;
	/**
	 * First back press sets quitPending or backPending, and a delayed message clears it after 3
	 * seconds. A second press inside that window acts on whichever flag is set.
	 */
	private boolean quitPending;
	/**
	 * When true, onKeyDown returns false for the back key without any other action.
	 */
	private boolean backBlocked = false;
	private boolean backPending;
	/**
	 * Screen and target sizes are all recomputed by layoutSurfaceView. targetWidth/targetHeight
	 * are the size handed to the mode panels in switchCaptureMode.
	 */
	private int screenWidth;
	private int screenHeight;
	private int targetWidth;
	private int targetHeight;
	private int controlWidth;
	private int controlHeight;
	private int targetLayoutHeight;
	/**
	 * Set in surfaceCreated; onResume opens the camera only after the surface exists.
	 */
	private boolean surfaceReady = false;
	/**
	 * Non-null while an open is running. openCamera starts a new thread only when this is null,
	 * and the thread sets it back to null when done. onPause and onDestroy wait on it for up to 5
	 * seconds.
	 */
	private Thread openThread;
	private AdManager adController;
	/**
	 * -1 means no mode saved yet. Loaded from "capture_mode" in onCreate and updated at the end of
	 * switchCaptureMode.
	 */
	private int savedCaptureMode = -1;
	private PreviewSurfaceView cameraPreview;
	private String appKey = "YOUR_APP_KEY";
	private String appSecret = "YOUR_APP_SECRET";
	private SurfaceView dummyPreview;
	private GridOverlayView overlayView;
	private CaptureFragmentLayout fragmentView;
	/**
	 * Set by computeSurfaceSize to the size given to the preview surface and overlays.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Usually the surface height. updateGridLayout sets it to the shorter surface side for square
	 * capture, and the effect panel uses it as its top margin.
	 */
	private int layoutSize;
	/**
	 * Recycled in onDestroy, so whatever bitmap is held at that point must not be used afterwards.
	 */
	private Bitmap lastBitmap;
	private int rotation;
	private BackgroundReceiver backgroundReceiver;

	public FrameLayout getNoticeLayout() {
		return (FrameLayout) findViewById(R.id.layout_notice);
	}

	public int getCaptureMode() {
		return savedCaptureMode;
	}

	public void setCaptureMode(final int captureMode) {
		savedCaptureMode = captureMode;
	}

	public View getCaptureLayout() {
		return captureLayout;
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Keeps the display on while the capture window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(bundle);
		setContentView(R.layout.activity_capture);

		adController = new AdManager(this, null);
		// Both flags are created before anything that can start the open thread, which reads them.
		paused = new AtomicBoolean(false);
		cameraBusy = new AtomicBoolean(false);

		AnalyticsUtil.logAnalyticsGroupEvent("CaptureAct", "click");

		captureLayout = findViewById(R.id.layout_capture);
		previewContainer = (FrameLayout) findViewById(R.id.layout_preview);
		surfaceContainer = (FrameLayout) findViewById(R.id.layout_surface);
		frameContainer = (FrameLayout) findViewById(R.id.layout_frame);
		focusView = (ImageView) findViewById(R.id.view_focus);
		meterView = (ImageView) findViewById(R.id.view_meter);
		snapshotView = (CameraSnapshotView) findViewById(R.id.view_black);

		gridView = (CameraGridView) findViewById(R.id.camera_grid_view);
		levelView = (LevelView) findViewById(R.id.camera_level_line);

		int screenRotation = DisplayUtils.getDisplayRotation(getWindowManager().getDefaultDisplay());
		handler = new WeakCallbackHandler(this);

		// The start value given to OrientationHelper, 0 or 2, depends only on the device check in
		// isFrontCamera, not on which lens is in use.
		int defaultOrientationDegree = isFrontCamera() ? 0 : 2;
		orientationListener = new OrientationHelper(this, defaultOrientationDegree);
		orientationListener.addListener(this);
		// On API levels above Gingerbread, when the display itself is rotated 90 or 270 degrees,
		// the helper gets a 270 offset so its reported angles are shifted for that display
		// rotation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD && (screenRotation == 90 || screenRotation == 270)) {
			FileLogger.verbose("OrientationEx", "orientatio = 270");
			orientationListener.setOffset(270);
		}

		ViewGroup controlLayout = (ViewGroup) findViewById(R.id.layout_camera_control);
		controlPanel = new CaptureControls(this, controlLayout, this.orientationListener);
		dummyPreview = (SurfaceView) findViewById(R.id.unused_camera_preview);
		cameraPreview = (PreviewSurfaceView) findViewById(R.id.camera_preview);

		// Restores the lens that initCamera saved after the last successful open; false (rear)
		// when nothing was saved.
		boolean lastFrontCameraState = PrefsUtil.getBoolean("CameraFront", false);

		cameraManager = new CameraCapture(getApplicationContext());
		FileLogger.debug("CameraCapture", "CameraCapture==init");
		cameraManager.setFrontCamera(lastFrontCameraState);
		cameraManager.setOrientation(orientationListener.getRotation());
		cameraManager.setScreenRotation(screenRotation);
		// Both surfaces are bound. The dummy surface's holder callbacks trigger the first open,
		// and cameraPreview is the visible surface whenever it is not GONE.
		cameraManager.bindSurface(dummyPreview, cameraPreview);
		SurfaceHolder holder = dummyPreview.getHolder();
		holder.addCallback(CaptureActivity.this);
		// Older Android versions require the push-buffer type for a camera preview surface; newer
		// versions ignore it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		int w = ApplicationUtils.getScreenShortSide();
		int h = ApplicationUtils.getScreenLongSide();
		// The preview size is given as short side by long side, so it is always requested in
		// portrait terms.
		cameraManager.setPreviewSize(w, h);

		// Each size change of the full-size DetectView posts MSG_ID_SURVEY_ACTIVITY, which
		// refreshes screen metrics and lays the surfaces out again.
		addDetectView(frameContainer);

		modeManager = new LayoutController();
		modeManager.setContainer(controlLayout);

		if (gestureHelper == null) {
			gestureHelper = new MenuPopup(captureLayout);
		}

		// Stays -1 when no mode was ever saved.
		savedCaptureMode = PrefsUtil.getInt("capture_mode", -1);

		ApplicationUtils.prepareColorFormat();
		backgroundReceiver = new BackgroundReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "notification_background");
		// Registered here and unregistered in onDestroy; see BackgroundReceiver for what a
		// broadcast does.
		registerReceiver(backgroundReceiver, intentFilter);

		// A saved grid value of 1 or 2 is rewritten to 3 each time the screen is created; 0, 3 and
		// other values are kept.
		if(PrefsUtil.getInt("grid",0) == 2 || PrefsUtil.getInt("grid",0) == 1){
			PrefsUtil.putInt("grid", 3);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops a queued store launch so it cannot start an activity after the screen is gone.
			handler.removeMessages(MSG_ID_MALL);
		}
		ImageManager.getInstance().release();

		modeManager.clear();
		if (dummyPreview != null) {
			dummyPreview.getHolder().removeCallback(this);
		}
		orientationListener.removeListener(this);

		if (controlPanel != null) {
			controlPanel.release();
			controlPanel = null;
		}

		// The open thread is joined, for up to 5 seconds, before the controller is released, so it
		// does not keep using the camera during release.
		waitForOpenThread();

		if (cameraManager != null) {
			// The capture listener is cleared before release so no callbacks arrive into a
			// destroyed activity.
			cameraManager.setCaptureListener((CameraCapture.CaptureMessageListener) null);
			cameraManager.release();
			cameraManager = null;
		}
		cameraPreview = null;
		dummyPreview = null;
		modeManager = null;
		if (adController != null) {
			adController.release();
			adController = null;
		}
		// unregisterReceiver throws if the receiver is not registered; the exception is caught and
		// only printed.
		try {
			if (null != backgroundReceiver) {
				unregisterReceiver(backgroundReceiver);
				backgroundReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		BitmapUtils.recycleBitmap(lastBitmap);
		lastBitmap = null;
		if (fragmentView != null) {
			fragmentView.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// onResume may run before the surface exists. The flag lets onResume open the camera
		// later, and this call covers the first open.
		surfaceReady = true;
		openCamera(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		EffectManager.reloadDownloaded();
		// levelPending is set by onPause when the level line is on. The line is shown again 1.5 s
		// after resume via MSG_ID_UPDATE_LEVELLINE; otherwise it is hidden at once.
		if (levelPending) {
			levelPending = false;
			handler.sendEmptyMessageDelayed(MSG_ID_UPDATE_LEVELLINE, 1500);
		} else {
			updateLevelLayout(View.GONE);
		}
		if (adController != null) {
			adController.resumeBanner();
		}
		// Must be cleared before openCamera below, which returns early while paused.
		paused.set(false);
		// When this screen was started for a result, preview is disabled on the controller;
		// otherwise it is enabled.
		if (getCallingActivity() != null) {
			cameraManager.setPreviewDisabled(true);
		} else {
			cameraManager.setPreviewDisabled(false);
		}
		cameraManager.setPaused(false);

		controlPanel.updateThumbnail(null);
		orientationListener.enable();

		// Only reopens when surfaceCreated has already run; otherwise surfaceCreated does the
		// first open.
		if (surfaceReady) {
			openCamera(false);
		}
		updateGridLayout(View.GONE);
		// Returning to capture finishes any open gallery, share, load, puzzle, edit and album
		// screens kept in ActivityStack.
		ActivityStack.finishAllOf(NewGalleryActivity.class);
		ActivityStack.finishAllOf(ShareMultiActivity.class);
		ActivityStack.finishAllOf(LoadPictureActivity.class);
		ActivityStack.finishAllOf(PuzzleActivity.class);
		ActivityStack.finishAllOf(EditActivity.class);
		ActivityStack.finishAllOf(AlbumActivity.class);
		System.gc();

		// Level-up check. Example: stored level 1 and the photo count maps to 2, so 2 is stored
		// and the dialog shows. On the next resume both are 2 and nothing shows.
		int oldLevel = PrefsUtil.getInt("viplevel", 1);
		int newLevel = ModelSelectLayout.levelForCount(PrefsUtil.getInt("phototakencount", 0));
		if (newLevel != oldLevel) {
			PrefsUtil.putInt("viplevel", newLevel);
			MessageDialog dialog = new MessageDialog(CaptureActivity.this, R.style.DialogStyle);
			dialog.setMessage(R.string.level_up);
			dialog.setPositiveText(R.string.goto_mall_later);
			dialog.setNegativeText(R.string.common_ok);
			dialog.setOnButtonClickListener(new ButtonDialog.OnButtonClickListener() {

				@Override
				public void onClick(int which, Dialog dlg) {
					// Button index 1 posts MSG_ID_MALL 100 ms later to open the store. Every
					// button dismisses the dialog.
					switch (which) {
						case 1:
							handler.sendEmptyMessageDelayed(MSG_ID_MALL, 100);
							break;
						default:
							break;
					}
					dlg.dismiss();
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onPause() {
		// Set first, so the open and release threads and any later openCamera call see the screen
		// as paused.
		paused.set(true);
		if (adController != null) {
			adController.pauseBanner();
		}
		// The level line is hidden now and marked for re-showing in onResume.
		if (PrefsUtil.getInt("camera_level_switch", 0) != 0) {
			levelPending = true;
			levelView.setOrientationEx(orientationListener);
			levelView.setVisibility(View.GONE);
		}
		modeManager.clear();

		controlPanel.resetClickTimer();
		cameraManager.setPaused(true);

		// Removes queued opens and relayouts so they do not run while paused.
		handler.removeMessages(MSG_ID_OPEN_CAMERA);
		handler.removeMessages(MSG_ID_SURVEY_ACTIVITY);
		handler.removeMessages(MSG_ID_REFRESH_SURFACE_VIEW);

		// Copied to a final local because the open thread sets the field to null itself when it
		// ends.
		final Thread pendingOpenThread = openThread;
		// The release work runs off the UI thread. It waits up to 5 s for the open thread, then
		// resets the camera only if the screen is still paused, so a quick resume in between keeps
		// the camera. It locks the activity, the same lock openCamera holds, so the reset and an
		// open's checks do not interleave.
		Thread releaseThread = new Thread("Release camera Thread") {
			@Override
			public void run() {
				if (pendingOpenThread != null) {
					try {
						pendingOpenThread.join(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				synchronized (CaptureActivity.this) {
					if (cameraManager != null && paused.get()) {
						cameraManager.resetState();
					}
				}
			}
		};

		releaseThread.start();

		orientationListener.disable();

		dismissCapturingDialog();

		if (gestureHelper != null) {
			gestureHelper.dismissIfShowing();
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Screen sides are read again because a configuration change can change them, and the
		// controller's preview size follows.
		final int w = ApplicationUtils.getScreenShortSide();
		final int h = ApplicationUtils.getScreenLongSide();
		cameraManager.setPreviewSize(w, h);
		FileLogger.info("CaptureActivity", "onConfigurationChanged = " + w + "x" + h);
	}

	/**
	 * Synchronized on the activity, matching the release thread's lock. Without restart, a camera
	 * that is already previewing only restarts the fragment overlay's preview. With restart, the
	 * camera is reset and opened again. A call made while an open thread is already running shows
	 * the effect surface but starts nothing new.
	 */
	private synchronized void openCamera(boolean restart) {
		if (paused.get() || cameraBusy.get()) {
			return;
		}

		if (cameraManager.isPreviewing()) {
			if (!restart) {
				if (fragmentView != null) {
					fragmentView.setPreviewStartEnd(true);
				}
				return;
			}

			cameraManager.resetState();
		}

		showEffectPreview();

		if (openThread == null) {
			openThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs the blocking camera start on this background thread, keeping it off the
					// UI thread.
					boolean previewing = initCamera();

					if (cameraManager != null) {
						// If onPause happened during the open, the camera is reset at once so it
						// is not left running while paused.
						if (paused.get()) {
							cameraManager.resetState();
						}

						// A failed open on the front lens falls back to the rear lens.
						// restartPreview(false, true) reopens directly on this thread, and the
						// toast is posted to the UI thread.
						if (!previewing && cameraManager != null && cameraManager.isFrontCamera()) {
							// switch error.back last step.
							restartPreview(false, true);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CaptureActivity.this, R.string.switch_front_fail, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					// Cleared last so the next openCamera can start a new thread.
					openThread = null;
				}
			});
			openThread.setName("openCamera");
			openThread.start();
		}
	}

	private void waitForOpenThread() {
		// Waits at most 5 seconds, then forgets the thread whether it finished or not.
		if (openThread != null) {
			try {
				openThread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			openThread = null;
		}
	}

	/**
	 * Runs on the open thread, or on the caller's thread when restartPreview is called with async
	 * true. A CameraException leads to the error dialog unless paused; other exceptions and Errors
	 * are only logged. On success it saves the lens, asks for a relayout and schedules a preview
	 * check 1 s later. Returns whether the camera is previewing.
	 */
	private boolean initCamera() {
		if (handler != null) {
			// Any earlier pending preview check is dropped so only the check for this open runs.
			handler.removeMessages(MSG_ID_RETRY_PREVIEW);
		}
		cameraBusy.set(true);
		if (!cameraManager.isPreviewing()) {
			try {
				if (!paused.get()) {
					// The start is skipped when paused, because the release thread may be about to
					// reset the camera.
					cameraManager.startPreview();
				}
			} catch (CameraException ex) {
				FileLogger.error("CaptureActivity", ex.getMessage());
				if (!paused.get()) {
					handler.sendEmptyMessage(MSG_ID_CAPTURE_ERROR);
				}
			} catch (Exception e) {
				FileLogger.error("CaptureActivity", e.getMessage());
			} catch (Error e) {
				FileLogger.error("CaptureActivity", e.getMessage());
			}
		}

		if (cameraManager != null && !paused.get() && cameraManager.isPreviewing()) {
			// camera open success. remember for different front/rear camera.
			PrefsUtil.putBoolean("CameraFront", cameraManager.isFrontCamera());

			if (handler != null) {
				handler.sendEmptyMessage(MSG_ID_REFRESH_SURFACE_VIEW);
				// After one second, MSG_ID_RETRY_PREVIEW checks whether any frames arrived and
				// restarts the camera once if none did.
				handler.sendEmptyMessageDelayed(MSG_ID_RETRY_PREVIEW, 1000);
			}
		}
		cameraBusy.set(false);
		return (cameraManager != null) ? cameraManager.isPreviewing() : false;
	}

	/**
	 * Does nothing on devices without a front camera. The lens is switched only when it differs
	 * from the current one. async true calls initCamera on the calling thread and blocks; async
	 * false posts MSG_ID_OPEN_CAMERA, which goes through openCamera and its thread.
	 */
	public void restartPreview(boolean frontCamera, boolean async) {
		if (!CameraController.hasFrontCamera() || cameraManager == null)
			return;
		if (cameraManager != null && cameraManager.isFrontCamera() != frontCamera) {
			cameraManager.resetState();
			cameraManager.setFrontCamera(frontCamera);
		}

		if (async) {
			initCamera();
		} else {
			handler.sendEmptyMessage(MSG_ID_OPEN_CAMERA);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The volume stream is set to voice call for the duration of key handling and set back to
		// ring on every return path.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		boolean override = false;
		// The active mode panel sees the key first (action 0 = down). If it reports the key as
		// handled, the back logic is skipped and the default handling is not called.
		CaptureOverlayPanel modeInstance = modeManager.getModelLayout();
		if (modeInstance != null) {
			override = modeInstance.onKey(0, keyCode, event);
		}
		switch (keyCode) {
			// Back flow: with HomeActivity in the stack, return home. Otherwise the first press
			// shows a toast and arms a 3 s window. Example: a press at t=0 sets backPending, and a
			// second press at t=2 s exits everything; a press after 3 s starts the window again.
			case KeyEvent.KEYCODE_BACK:
				if ( backBlocked ) {
					setVolumeControlStream(AudioManager.STREAM_RING);
					return false;  //eat the event.
				}
				if (!override) {
					if (ActivityStack.findActivity(HomeActivity.class) != null) {
						ActivityStack.returnToHome(this);
						break;
					}
					if (backPending) {
						CropOverlayFactory.clearCache();
						ActivityStack.exitAll(this);
						break;
					} else if (quitPending) {
						if (adController != null) {
							adController.showAd(true, AdManager.AdPlacement.quit);
							setVolumeControlStream(AudioManager.STREAM_RING);
							return false;
						}
						break;
					}
					showToast(R.string.common_back_exit);
					// The quit window is used only when the "Quit" placement is enabled and its ad
					// is loaded; otherwise the plain exit window is used.
					if (adController.checkAdPlacement("Quit") && adController.isAdReady(AdManager.AdPlacement.quit)) {
						handler.sendEmptyMessageDelayed(MSG_ID_QUIT_PENDING, 3000);
						quitPending = true;
					} else {
						handler.sendEmptyMessageDelayed(MSG_ID_BACK_PENDING, 3000);
						backPending = true;
					}
					setVolumeControlStream(AudioManager.STREAM_RING);
					return false;
				}
				break;
			// Camera, focus, zoom, D-pad center and volume keys are marked handled so they are not
			// passed to the default handling; volume keys therefore do not change the system
			// volume here, and the method returns true.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				override = true;
				break;
		}
		setVolumeControlStream(AudioManager.STREAM_RING);

		if (!override) {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up is passed to the mode panel with action 1, then the menu popup, and always
		// reaches the default handling.
		CaptureOverlayPanel modeInstance = modeManager.getModelLayout();
		if (modeInstance != null) {
			modeInstance.onKey(1, keyCode, event);
		}
		// The menu key opens the app menu.
		gestureHelper.onKeyUp(keyCode);
		return super.onKeyUp(keyCode, event);
	}

	public void showCapturingDialog() {
		// One dp in pixels, used to center a 60 dp progress box in the preview container. Example:
		// container width 1080 and dm 3 give x = (1080 - 180) / 2 = 450.
		float dm = getResources().getDimension(R.dimen.dp_1);
		// Any dialog already showing is dismissed first, so at most one is held.
		dismissCapturingDialog();

		capturingDialog = new BaseDialog(this, R.style.Dialog_Theme_capturing);
		capturingDialog.setContentView(new ProgressImage(this));
		capturingDialog.setCancelable(false);
		WindowManager.LayoutParams layoutParams = capturingDialog.getWindow().getAttributes();
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.y = (int) (previewContainer.getHeight() - 60 * dm) / 2;
		layoutParams.x = (int) (previewContainer.getWidth() - 60 * dm) / 2;
		capturingDialog.show();
	}

	public void dismissCapturingDialog() {
		if (capturingDialog != null) {
			capturingDialog.dismiss();
			capturingDialog = null;
		}
	}

	private final static int MSG_ID_OPEN_CAMERA = 1101;
	private final static int MSG_ID_CAPTURE_ERROR = 1103;
	private final static int MSG_ID_BACK_PENDING = 1105;
	private final static int MSG_ID_SURVEY_ACTIVITY = 1106;
	private final static int MSG_ID_REFRESH_SURFACE_VIEW = 1107;
	private final static int MSG_ID_TRY_RESET_PREVIEW = 1108;
	private final static int MSG_ID_RETRY_PREVIEW = 1110;
	private final static int MSG_ID_UPDATE_LEVELLINE = 1111;
	private final static int MSG_ID_QUIT_PENDING = 1112;
	private final static int MSG_ID_MALL = 1113;
	private final static int MSG_ID_PRE_VIEW_FRAGMENT = 1114;

	@Override
	public boolean handleMessage(Message msg) {
		// Every message reports true as handled, including unknown ids.
		switch (msg.what) {

			case MSG_ID_OPEN_CAMERA:
				openCamera(false);
				break;

			case MSG_ID_CAPTURE_ERROR:
				showCaptureError();
				break;

			case MSG_ID_BACK_PENDING:
				backPending = false;
				break;

			case MSG_ID_SURVEY_ACTIVITY:
				// The DetectView size changed, so screen metrics are read again before the
				// surfaces are laid out.
				ApplicationUtils.initScreenMetrics(ApplicationUtils.getContext());
				layoutSurfaceView(true);
				break;

			case MSG_ID_REFRESH_SURFACE_VIEW:
				layoutSurfaceView(true);
				break;

			case MSG_ID_TRY_RESET_PREVIEW:
				openCamera(true);
				break;

			case MSG_ID_RETRY_PREVIEW:
				// "PreviewState" 0 means not yet checked. If frames have arrived it becomes 1; if
				// none arrived it becomes 2 and the camera is restarted. Once it is 1 or 2, later
				// opens skip the check, so this restart happens at most once per stored state.
				if (PrefsUtil.getInt("PreviewState", 0) == 0) {
					if ((cameraManager != null) && cameraManager.isPreviewing()) {
						if (cameraManager.getFrameCount() > 0) {
							PrefsUtil.putInt("PreviewState", 1);
						} else {
							PrefsUtil.putInt("PreviewState", 2);
							openCamera(true);
						}
					}
				}
				break;

			case MSG_ID_UPDATE_LEVELLINE:
				updateLevelLayout(View.VISIBLE);
				break;

			case MSG_ID_QUIT_PENDING:
				quitPending = false;
				break;

			case MSG_ID_MALL:
				// If store package 1 has both a title and a picture URL, its filter screen opens;
				// otherwise the general store opens.
				String packageTitle = MediaCache.getInstance().getPackageTitle(1);
				String picUrl = MediaCache.getInstance().getPackageFiltersPicUrl(1);

				if (packageTitle != null && !packageTitle.isEmpty() && picUrl != null && !picUrl.isEmpty()) {
					Intent intent1 = new Intent(this,PersonalFiltersActivity.class);
					intent1.putExtra("packageid",1);
					intent1.putExtra("type",1);
					intent1.putExtra("packagefilterspicurl",picUrl);
					intent1.putExtra("packageTitle",packageTitle);
					startActivity(intent1);
				}else {
					startActivity(new Intent(this, MallActivity.class));
				}
				break;
			case MSG_ID_PRE_VIEW_FRAGMENT:
				// In fragment mode this polls every 100 ms until more than 5 frames have come in,
				// then restarts the fragment preview with the captured paths. Polling stops if the
				// mode is no longer fragment capture.
				if (currentMode instanceof FragmentCaptureController && cameraManager != null) {
					if (cameraManager.getFrameCount() > 5) {
						fragmentView.setPreviewStartEnd(true);
						fragmentView.setBackground(((FragmentCaptureController) currentMode).getCapturedPaths());
					} else {
						handler.sendEmptyMessageDelayed(MSG_ID_PRE_VIEW_FRAGMENT, 100);
					}
				}
				break;
		}
		return true;
	}

	private void showCaptureError() {
		// The dialog cannot be cancelled and has no negative button. Its button restarts the home
		// screen and finishes this one.
		final MessageDialog errorDialog = new MessageDialog(CaptureActivity.this, R.style.DialogStyle);
		errorDialog.setMessage(R.string.capture_error_msg);
		errorDialog.getNegativeButton().setVisibility(View.GONE);
		errorDialog.setCancelable(false);
		errorDialog.getSplitView().setVisibility(View.GONE);
		errorDialog.show();
		errorDialog.setOnButtonClickListener(new ButtonDialog.OnButtonClickListener() {

			@Override
			public void onClick(int which, Dialog dialog) {
				ActivityStack.restartActivity(CaptureActivity.this, HomeActivity.class);
				errorDialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Lays out the preview surfaces for the current preview size.
	 */
	public void layoutSurfaceView(boolean ofMode) {
		// Needs a running preview, since the sizes come from the camera's preview size.
		if (cameraManager == null || !cameraManager.isPreviewing()) {
			FileLogger.verbose("CaptureActivity", "layoutSurfaceView camera not preview");
			return;
		}
		// Despite the local name, this holds the control panel's bottom bar height; it is
		// subtracted from the long side for targetHeight in the letterbox case.
		final int controlPanelWidth = controlPanel.getBottomBarHeight();

		int x = ApplicationUtils.getScreenShortSide();
		int y = ApplicationUtils.getScreenLongSide();

		final int controlPanelHeight = controlPanel.getPreviewHeight();

		if (cameraPreview == null || cameraPreview.getVisibility() == View.GONE) {
			Size size = cameraManager.getPreviewSize();
			int height = size.height;
			int width = size.width;
			// The height the preview would need at full screen width (preview width is its long
			// side). Example: a 1280x720 preview on 1080x1920 gives 1280*1080/720 = 1920, within
			// 2% of 1920, so the middle branch fills the screen.
			int ratio = (width * x) / height;
			AnimationUtil.setLayoutSize(previewContainer, x, y);

			// Preview taller than the screen: fit the height. Example: a 2000x900 preview on
			// 1080x1920 gives ratio 2400 > 1958.4, so width = 900*1920/2000 = 864.
			if (ratio > y * 1.02) {
				screenHeight = y;
				screenWidth = height * y / width;
				screenWidth = ((screenWidth + 3) / 4) * 4;
				screenHeight = ((screenHeight + 3) / 4) * 4;
				targetWidth = screenWidth;
				targetHeight = screenHeight;
				controlWidth = controlPanelWidth;
				controlHeight = controlPanelHeight;
				targetLayoutHeight = targetHeight;
			} else if (ratio > y * 0.98) {
				screenWidth = x;
				screenHeight = y;
				targetWidth = x;
				targetHeight = y;
				controlWidth = controlPanelWidth;
				controlHeight = controlPanelHeight;
				targetLayoutHeight = targetHeight;
			} else {
				// Aspect under 98% of the screen: fit the limiting side. Example: a 640x480
				// preview on 1080x1920 gives 921600 vs 691200, so width 1080 and height
				// 640*1080/480 = 1440, both already multiples of 4.
				if (  height * y < width * x ) {
					screenWidth = height * y / width;
					screenHeight = y;
				} else {
					screenWidth = x;
					screenHeight = width * x / height;
				}
				// ((v + 3) / 4) * 4 rounds up to a multiple of 4, e.g. 1437 becomes 1440.
				screenWidth = ((screenWidth + 3) / 4) * 4;
				screenHeight = ((screenHeight + 3) / 4) * 4;
				targetWidth = screenWidth;
				targetHeight = y - controlPanelWidth;
				controlWidth = controlPanelWidth;
				controlHeight = controlPanelHeight;
			}
			FileLogger.info("CaptureActivity", "layoutSurfaceView : " + screenWidth + "x" + screenHeight);
			computeSurfaceSize(screenWidth, screenHeight);
			applyLayoutSize(dummyPreview, surfaceWidth, surfaceHeight);
		} else {
			// With the effect surface visible, layout starts from the full screen and
			// computeSurfaceSize fits the surface inside it.
			screenWidth = x;
			screenHeight = y;
			targetWidth = x;
			targetHeight = y;
			controlWidth = controlPanelWidth;
			controlHeight = controlPanelHeight;
			targetLayoutHeight = targetHeight;
			computeSurfaceSize(screenWidth, screenHeight);
			applyLayoutSize(cameraPreview, surfaceWidth, surfaceHeight);
			AnimationUtil.setLayoutSize(previewContainer, x, y);
		}
		AnimationUtil.setLayoutSize(surfaceContainer, x, y);

		updateOverlays();

		// The saved mode is rebuilt only when asked and when the controller is not showing a
		// PreviewLayout.
		if (!(modeManager.getLayout() instanceof PreviewLayout)) {
			if (ofMode) {
				switchCaptureMode(PrefsUtil.getInt("capture_mode", 0));
			}
		}

		// The effect panel's top margin follows layoutSize, which computeSurfaceSize has just set.
		if (currentMode instanceof EffectCaptureLayout) {
			((EffectCaptureLayout) currentMode).setTopMargin(getLayoutSize());
		}
	}

	public boolean isSquareCapture() {
		// Mode 9 is square unless "multi_grid_model" is "4:3". Mode 0 is square only when
		// "effect_scale_size" is "1:1". Every other mode returns false.
		if (PrefsUtil.getInt("capture_mode", 0) == 9) {
			return !"4:3".equals(PrefsUtil.getString("multi_grid_model", "4:3"));
		} else if (PrefsUtil.getInt("capture_mode", 0) == 0) {
			return "1:1".equals(PrefsUtil.getString("effect_scale_size", "4:3"));
		} else {
			return false;
		}
	}

	private void updateOverlays() {
		// Square capture adds the grid overlay once and sizes it to the surface; otherwise the
		// overlay is removed.
		if (isSquareCapture()) {
			if (overlayView == null) {
				overlayView = new GridOverlayView(this);
				surfaceContainer.addView(overlayView);
				applyLayoutSize(overlayView, surfaceWidth, surfaceHeight);
			} else {
				overlayView.setMode(0, true);
			}
		} else if (overlayView != null) {
			surfaceContainer.removeView(overlayView);
			overlayView = null;
		}

		// Mode 16 gets a fragment view. On first creation it starts preview with an empty
		// background; later calls schedule the frame-count poll after 300 ms. Other modes remove
		// and release the view.
		if (PrefsUtil.getInt("capture_mode", 0) == 16) {
			if (fragmentView == null) {
				fragmentView = new CaptureFragmentLayout(this);
				fragmentView.setPreviewStartEnd(true);
				surfaceContainer.addView(fragmentView);
				fragmentView.setType(PrefsUtil.getInt("fragment_type", 1));
				applyLayoutSize(fragmentView, surfaceWidth, surfaceHeight);
				fragmentView.setBackground(new ArrayList());
			} else {
				handler.sendMessageDelayed(handler.obtainMessage(MSG_ID_PRE_VIEW_FRAGMENT), 300);
			}
		} else {
			if (fragmentView != null) {
				surfaceContainer.removeView(fragmentView);
				fragmentView.release();
				fragmentView = null;
			}
		}
	}
	public CaptureFragmentLayout getBackgroundView(){
		return fragmentView;
	}

	/**
	 * A newly created view gets only its type here; images are applied on a call made when the
	 * view already exists. Outside mode 16 the view is removed and released.
	 */
	public void setBackgroundImages(List images) {
		if (PrefsUtil.getInt("capture_mode", 0) == 16) {
			if (fragmentView == null) {
				fragmentView = new CaptureFragmentLayout(this);
				fragmentView.setType(PrefsUtil.getInt("fragment_type", 1));
				surfaceContainer.addView(fragmentView);
			} else {
				fragmentView.setBackground(images);
			}
		} else {
			if (fragmentView != null) {
				surfaceContainer.removeView(fragmentView);
				fragmentView.release();
				fragmentView = null;
			}
		}
	}

	public void refreshOverlays(int mode, boolean animate) {
		// Resizes whichever preview surface is active, then updates or creates the square overlay.
		// Only an existing overlay receives the mode and animate arguments.
		applyLayoutSize(getPreviewSurface(), surfaceWidth, surfaceHeight);

		if (isSquareCapture()) {
			if (overlayView != null) {
				applyLayoutSize(overlayView, surfaceWidth, surfaceHeight);
				overlayView.setMode(mode, animate);
			} else {
				overlayView = new GridOverlayView(this);
				surfaceContainer.addView(overlayView);
				applyLayoutSize(overlayView, surfaceWidth, surfaceHeight);
			}
		} else if (overlayView != null) {
			surfaceContainer.removeView(overlayView);
			overlayView = null;
		}
	}

	/**
	 * Fits the surface inside maxWidth x maxHeight using the same three aspect cases as
	 * layoutSurfaceView. This applies only when the effect surface is visible; otherwise the
	 * screen sizes are copied. layoutSize always ends up equal to the surface height.
	 */
	private void computeSurfaceSize(int maxWidth, int maxHeight) {
		if (cameraManager != null && cameraPreview != null && cameraPreview.getVisibility() != View.GONE) {
			Size size = cameraManager.getPreviewSize();
			int height = size.height;
			int width = size.width;

			int ratio = (width * maxWidth) / height;

			if (ratio > maxHeight * 1.02) {
				surfaceWidth = height * maxHeight / width;
				surfaceWidth = ((surfaceWidth + 3) / 4) * 4;
				surfaceHeight = maxHeight;
				surfaceWidth = ((surfaceWidth + 3) / 4) * 4;
				surfaceHeight = ((surfaceHeight + 3) / 4) * 4;
			} else if (ratio > maxHeight * 0.98) {
				surfaceWidth = maxWidth;
				surfaceHeight = maxHeight;
			} else {
				if ( height * maxHeight < width * maxWidth ) {
					surfaceWidth = height * maxHeight / width;
					surfaceHeight = maxHeight;
				} else {
					surfaceWidth = maxWidth;
					surfaceHeight = width * maxWidth / height;
				}
				surfaceWidth = ((surfaceWidth + 3) / 4) * 4;
				surfaceHeight = ((surfaceHeight + 3) / 4) * 4;
			}
		} else {
			surfaceWidth = screenWidth;
			surfaceHeight = screenHeight;
		}
		layoutSize = surfaceHeight;
	}

	private void applyLayoutSize(View view, int w, int h) {
		if (view != null) {
			// The cast assumes the view sits in a FrameLayout; params of another type would throw
			// ClassCastException.
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) view.getLayoutParams());
			if (layoutParams != null) {
				layoutParams.width = w;
				layoutParams.height = h;
				layoutParams.gravity = Gravity.TOP;
				// For square capture the top margin is (w - h) / 2 plus 50 dp. Example: a
				// 1080x1080 surface gets exactly 50 dp.
				if (isSquareCapture()) {
					layoutParams.topMargin = (w - h) / 2 + ApplicationUtils.dpToPx(50); 
				} else {
					layoutParams.topMargin = 0;
				}
				view.setLayoutParams(layoutParams);
			}
			view.invalidate();
		}
	}

	public void switchCaptureMode(int mode) {
		int width = targetWidth;
		int height = targetHeight;

		final FrameLayout container = frameContainer;

		// mode 11 shows the native ad and keeps the saved capture mode
		if (mode == 11) {
			if (adController != null && adController.isAdReady(AdManager.AdPlacement.nativeAd)) {
				adController.showAd(false, AdManager.AdPlacement.nativeAd);
			}
			mode = PrefsUtil.getInt("capture_mode", 0);
		}

		// The control panel, preferences and camera request id are updated before the panel is
		// built, so they hold the requested mode even when the panel is reused.
		controlPanel.setCaptureMode(mode);
		PrefsUtil.putInt("capture_mode", mode);

		if (cameraManager != null) {
			cameraManager.setRequestId(mode);
		}

		currentMode = modeManager.getModelLayout();
		// Same mode at the same target size reuses the existing panel and resets it instead of
		// building a new one.
		if (currentMode != null && mode == currentMode.getMode()) {
			int currentWidth = currentMode.getWidth();
			int currentHeight = currentMode.getHeight();
			if (width == currentWidth && height == currentHeight) {

				modeManager.switchModelLayout(currentMode);
				currentMode.reset();
				return;
			}
		}

		computeSurfaceSize(width, height);

		switch (mode) {
			case 0: {
				currentMode = new EffectCaptureLayout(this, container, width, height, R.layout.capture_priority_layout);
				break;
			}
			case 1: {
				currentMode = new PanoramaLayout(this, container, width, height, R.layout.capture_panorama_layout);
				break;
			}
			case 2: {
				currentMode = new DecolorCaptureModel(this, container, width, height, R.layout.capture_decolor_layout);
				break;
			}
			case 5: {
				// Tilt-shift is the only mode sized to the computed surface rather than the target
				// size.
				currentMode = new TiltShiftCaptureModel(this, container, surfaceWidth, surfaceHeight, R.layout.capture_tiltshift_layout);
				break;
			}
			case 7: {
				computeSurfaceSize(width, height);
				currentMode = new SmileDetector(this, container, width, height, R.layout.capture_face_layout);
				break;
			}
			case 9: {
				currentMode = new MultiGridCaptureMode(this, container, width, height, R.layout.capture_multi_grid_layout);
				break;
			}
			case 10: {
				currentMode = new VideoCaptureModel(this, container, width, height, R.layout.capture_video_layout);
				break;
			}
			case 16: {
				currentMode = new FragmentCaptureController(this, container, width, height, R.layout.capture_fragment_layout);
				break;
			}
			// Unknown modes fall back to effect mode. Example: mode 3 builds an effect panel, and
			// the 3 written earlier is overwritten with 0 below.
			default: {
				currentMode = new EffectCaptureLayout(this, container, width, height, R.layout.capture_priority_layout);
				mode = 0;
				break;
			}
		}

		PrefsUtil.putInt("capture_mode", mode);

		modeManager.switchModelLayout(currentMode);

		savedCaptureMode = mode;
	}

	private void showEffectPreview() {
		FileLogger.verbose("CaptureActivity", "real effect open");
		// Makes the effect surface visible and shrinks the dummy surface to 1x1 pixel while
		// keeping it in the layout.
		if (cameraPreview != null) {
			cameraPreview.setVisibility(View.VISIBLE);
		}
		applyLayoutSize(dummyPreview, 1, 1);
	}

	public CaptureControls getControlPanel() {
		return controlPanel;
	}

	public CameraCapture getCameraManager() {
		return cameraManager;
	}

	public int getOverlayOffset() {
		// Bottom bar height plus 15 dp.
		return controlWidth + ApplicationUtils.dpToPx(15);
	}

	public int getTopInset() {
		return 0;
	}

	public void updateGridLayout(int visibility) {

		// One params object is shared by the grid, snapshot and level views, so they always get
		// the same size. Square capture uses the shorter surface side with a 50 dp top margin;
		// otherwise the full surface size with no margin.
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridView.getLayoutParams();
		if (layoutParams != null) {
			if (isSquareCapture()) {

				if (surfaceWidth > surfaceHeight) {
					layoutSize = surfaceHeight;
				} else {
					layoutSize = surfaceWidth;
				}
				layoutParams.width = layoutSize;
				layoutParams.height = layoutSize;
				layoutParams.topMargin = ApplicationUtils.dpToPx(50);
			} else {
				layoutParams.width = surfaceWidth;
				layoutParams.height = surfaceHeight;
				layoutSize = surfaceHeight;
				layoutParams.topMargin = 0;
			}
			layoutParams.gravity = Gravity.TOP;
			gridView.setLayoutParams(layoutParams);
			snapshotView.setLayoutParams(layoutParams);
		}
		levelView.setLayoutParams(layoutParams);

		if (gridView != null && levelView != null) {
			final int grid = PrefsUtil.getInt("grid", 0);
			// Grid 0 hides the grid. Any other value sets that ratio on the grid and level views
			// and shows the grid. A GONE argument then hides the grid regardless.
			switch (grid) {
				case 0: {
					gridView.setVisibility(View.GONE);
					break;
				}
				default: {
					gridView.setVisibility(View.GONE);
					gridView.setRatio(grid);
					levelView.setRatio(grid);
					gridView.setVisibility(View.VISIBLE);
					break;
				}
			}
			gridView.setStyle(1);
			if (visibility == View.GONE) {
				gridView.setVisibility(visibility);
			}
		}
	}

	public void updateLevelLayout(int visibility) {

		if (gridView != null && levelView != null) {
			int levelLineRatio = 1;
			levelView.setOrientationEx(orientationListener);
			final int levelSwitch = PrefsUtil.getInt("camera_level_switch", 0);
			final int grid = PrefsUtil.getInt("grid", 0);
			// Level switch 1 shows the line with ratio 2 or 3 when the grid is 2 or 3, otherwise
			// 1. Switch 0 hides it. Other switch values leave the visibility as it was, unless
			// GONE is passed.
			switch (levelSwitch) {
				case 0: {
					levelView.setVisibility(View.GONE);
					break;
				}
				case 1: {
					switch (grid) {
						case 2:
							levelLineRatio = 2;
							break;
						case 3:
							levelLineRatio = 3;
							break;
					}
					levelView.setRatio(levelLineRatio);
					levelView.setVisibility(View.VISIBLE);
					break;
				}
			}
			if (visibility == View.GONE) {
				levelView.setVisibility(visibility);
			}
		}
	}

	private boolean isFrontCamera() {
		// Reads a device value from DeviceHelper, not the active lens; true only on an exact match
		// with this constant.
		return DeviceHelper.getVendorBits() == 117440512;
	}

	private void addDetectView(ViewGroup parent) {
		DetectView detecter = new DetectView(this);
		parent.addView(detecter, 0);
		ViewGroup.LayoutParams params = detecter.getLayoutParams();
		// -1 is MATCH_PARENT, so the view spans the frame and sees every size change.
		params.width = -1;
		params.height = -1;
		detecter.setLayoutParams(params);
		detecter.setOnDetectListener(new DetectView.OnDetectListener() {

			@Override
			public void onSizeChanged() {
				FileLogger.verbose("CaptureActivity", "onSizeChanged");
				if (handler != null) {
					handler.sendEmptyMessage(MSG_ID_SURVEY_ACTIVITY);
				}
			}
		});
	}

	public boolean isInFocusArea(int x, int y) {
		// Bounds are strict, so touches exactly on an edge do not count.
		return focusView != null && x > focusView.getLeft() && x < focusView.getRight() && y < focusView.getBottom() && y > focusView.getTop();
	}

	public boolean isInMeterArea(int x, int y) {
		return meterView != null && x > meterView.getLeft() && x < meterView.getRight() && y > meterView.getTop() && y < meterView.getBottom();
	}

	public boolean isFocusVisible() {
		return focusView != null && focusView.getVisibility() == View.VISIBLE;
	}

	public boolean isMeterVisible() {
		return meterView != null && meterView.getVisibility() == View.VISIBLE;
	}

	public void moveFocusView(int focusX, int focusY) {
		// Centers the view on the point at its current size, by direct layout only until the
		// parent lays out again.
		int l = focusX - focusView.getWidth() / 2;
		int t = focusY - focusView.getHeight() / 2;
		focusView.layout(l, t, l + focusView.getWidth(), t + focusView.getHeight());
	}

	public void moveMeterView(int meterX, int meterY) {
		int l = meterX - meterView.getWidth() / 2;
		int t = meterY - meterView.getHeight() / 2;
		meterView.layout(l, t, l + meterView.getWidth(), t + meterView.getHeight());
	}

	public void showFocusView(int visiblity, boolean startAnimation, int posX, int posY) {
		if (surfaceContainer == null || focusView == null) {
			return;
		}

		focusView.setVisibility(visiblity);
		// The background is set before placement so layoutFocusView reads this drawable's
		// intrinsic size.
		focusView.setBackgroundResource(R.drawable.icon_focus_b);
		layoutFocusView(posX, posY);

		if (startAnimation) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.focus_anim);
			anim.setAnimationListener(focusAnimationListener);
			focusView.startAnimation(anim);
		}
	}

	public void showMeterView(int visiblity, boolean startAnimation, int posX, int posY) {
		if (surfaceContainer == null || meterView == null) {
			return;
		}

		meterView.setVisibility(visiblity);
		meterView.setBackgroundResource(R.drawable.icon_meter_b);
		layoutMeterView(posX, posY);

		if (startAnimation) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.focus_anim);
			meterView.startAnimation(anim);
		}
	}

	public void setFocusVisibility(int visiblity, boolean startAnimation) {
		if (surfaceContainer == null || focusView == null) {
			return;
		}

		focusView.setVisibility(visiblity);
		focusView.setBackgroundResource(R.drawable.icon_focus_b);

		if (startAnimation) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.focus_anim);
			anim.setAnimationListener(focusAnimationListener);
			focusView.startAnimation(anim);
		}
	}

	public void setMeterVisibility(int visiblity, boolean startAnimation) {
		if (surfaceContainer == null || meterView == null) {
			return;
		}

		meterView.setVisibility(visiblity);
		meterView.setBackgroundResource(R.drawable.icon_meter_b);

		if (startAnimation) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.focus_anim);
			meterView.startAnimation(anim);
		}
	}

	/**
	 * Puts the focus icon back when the animation ends.
	 */
	private final Animation.AnimationListener focusAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			focusView.setBackgroundResource(R.drawable.icon_focus_b);
		}
	};

	private void layoutMeterView(int x, int y) {
		if ((surfaceContainer == null) || (meterView == null)) {
			return;
		}

		// Skips placement until the container has been measured.
		final int parentWidth = surfaceContainer.getWidth();
		final int parentHeight = surfaceContainer.getHeight();

		if ((parentWidth < 1) || (parentHeight < 1)) {
			return;
		}

		// Size comes from the background drawable, or 128 when there is no drawable or its width
		// is under 10.
		int w = 128;
		int h = 128;
		final Drawable drawable = meterView.getBackground();
		if (drawable != null) {
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
		}

		if (w < 10) {
			w = 128;
			h = 128;
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);

		if (layoutParams == null) {
			return;
		}

		// (0, 0) centers the view. Otherwise the point is an offset from the container center.
		// Example: parent 1080x1440, x=100, y=-200, w=h=128 gives left 540+100-64 = 576 and top
		// 720-200-64 = 456.
		if ((x == 0) && (y == 0)) {
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			layoutParams.gravity = Gravity.CENTER;
		} else {
			layoutParams.leftMargin = parentWidth / 2 + x - w / 2;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = parentHeight / 2 + y - h / 2;
			layoutParams.bottomMargin = 0;
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		}
		meterView.setLayoutParams(layoutParams);
	}

	private void layoutFocusView(int x, int y) {
		// Same placement rules as layoutMeterView, applied to the focus view.
		if ((surfaceContainer == null) || (focusView == null)) {
			return;
		}

		final int parentWidth = surfaceContainer.getWidth();
		final int parentHeight = surfaceContainer.getHeight();

		if ((parentWidth < 1) || (parentHeight < 1)) {
			return;
		}

		int w = 128;
		int h = 128;
		final Drawable drawable = focusView.getBackground();
		if (drawable != null) {
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
		}

		if (w < 10) {
			w = 128;
			h = 128;
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);

		if (layoutParams == null) {
			return;
		}

		if ((x == 0) && (y == 0)) {
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			layoutParams.gravity = Gravity.CENTER;
		} else {
			layoutParams.leftMargin = parentWidth / 2 + x - w / 2;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = parentHeight / 2 + y - h / 2;
			layoutParams.bottomMargin = 0;
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		}
		focusView.setLayoutParams(layoutParams);
	}

	public SurfaceView getPreviewSurface() {
		// Prefers the effect surface whenever it is not GONE, then the dummy surface.
		if (cameraPreview != null && cameraPreview.getVisibility() != View.GONE) {
			return cameraPreview;
		}
		if (dummyPreview != null) {
			return dummyPreview;
		}
		return null;
	}

	public void setPreviewClickable(boolean state) {
		if (cameraPreview != null && cameraPreview.getVisibility() != View.GONE) {
			cameraPreview.setClickable(state);
		} else if (dummyPreview != null) {
			dummyPreview.setClickable(state);
		}
	}

	@Override
	public void onRotationChanged(int previousRotation, int currentRotation) {
		if (cameraManager != null) {
			// Adds 360 before the modulo so small negatives wrap. Example: -90 becomes 270 and 450
			// becomes 90.
			int angle = (currentRotation + 360) % 360;
			cameraManager.setOrientation(angle);
		}
	}

	public OrientationHelper getOrientationListener() {
		return orientationListener;
	}

	public LayoutController getModeManager() {
		return modeManager;
	}

	/**
	 * Returns the crop state modeState, not the currentMode panel.
	 */
	public CropState getCurrentMode() {
		return modeState;
	}

	public void setCurrentMode(CropState currentMode) {
		this.modeState = currentMode;
	}

	public void setSnapshotVisible(boolean visible) {
		if (visible) {
			snapshotView.showSnapshot();
		} else {
			snapshotView.hideSnapshot();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 105 with RESULT_OK sets static flags on EffectCaptureLayout. The superclass
			// is called only for request 105; other codes return without it.
			case 105:
				if (resultCode == RESULT_OK) {
					EffectCaptureLayout.pendingTopFilter = true;
					EffectCaptureLayout.unused3 = true;
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	public int getLayoutSize() {
		return layoutSize;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Bitmap getLastBitmap() {
		return lastBitmap;
	}

	public void setLastBitmap(Bitmap bitmap) {
		this.lastBitmap = bitmap;
	}

	/**
	 * Resets the camera only when it is paused, the application's loggingEnabled flag is on and
	 * the app is in the background. The flag is then always cleared, so a later broadcast does
	 * nothing unless something sets it again.
	 */
	private class BackgroundReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cameraManager != null && cameraManager.isPaused()) {
				if (WSApplication.getInstance().loggingEnabled && DetectAppBackGroundService.isAppInBackground())
					cameraManager.resetState();
			}
			WSApplication.getInstance().loggingEnabled = false;
		}
	}
}
