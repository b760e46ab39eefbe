/*
 * Drives one camera device for a capture screen. It opens the camera, sets its parameters, runs
 * the preview and copies each preview frame into a shared buffer that panorama, face detection and
 * frame capture read. Results and state changes reach one CaptureMessageListener through
 * dispatchMessage. Most of them go through handler messages the class posts to itself, so engine
 * polling, focus timeouts and capture timeouts all run on the handler's thread. A capture comes
 * from the renderer (processCapture, processGridCapture), from the copied frame
 * (processFrameCapture) or from the camera's own picture call (takePicture), and finished
 * ImageItems come back through the ImageManager singleton's onResult callback. The apply and crop
 * methods rewrite a saved JPEG in place through EditEngine, and startPreview reads the surface
 * given to bindSurface.
 */
package com.alletro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.analytics.AnalyticsUtil;
import com.camera.CameraController;
import com.camera.CameraException;
import com.camera.CameraInfo;
import com.camera.FocusArea;
import com.camera.MotionDetector;
import com.camera.Size;
import com.camera.parameters.CameraParameters;
import com.alletro.render.BaseRenderer;
import com.alletro.render.FrameObserver;
import com.alletro.render.FrameWorker;
import com.alletro.render.PreviewRenderer;
import com.alletro.render.filter.BaseFilter;
import com.alletro.filter.JpgOverlayFilter;
import com.alletro.filter.SakuraParticleEffect;
import com.alletro.filter.SnowEffectFilter;
import com.velraria.DeviceHelper;
import com.velraria.DeviceStrategy;
import com.garnobex.EffectManager;
import com.camera.util.WeakCallbackHandler;
import com.rensabex.CSConvEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.FaceEngine;
import com.rensabex.PanoramaEngine;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.AppConfig.ModelNames;
import com.cydalin.recorder.AVRecorder;
import com.cydalin.recorder.EncoderProfiles;
import com.cydalin.recorder.RecorderConfig;
import com.cydalin.recorder.StorageWatcher;
import milero.activity.capture.EffectCaptureLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraCapture implements
		Handler.Callback,
		CameraController.AutoFocusListener,
		CameraController.FocusMoveListener,
		CameraController.ErrorListener,
		CameraController.PreviewListener,
		MotionDetector.MotionListener,
		FrameObserver,
		ImageManager.ResultCallback {

	/**
	 * Handler message codes, all 65536 or above, that handleMessage switches on; release removes
	 * every one of them from the handler when the object is torn down.
	 */
	static final int MSG_FRAME_SHOT 		= 65536;
	static final int MSG_PANORAMA_FRAME 	= 65537;
	static final int MSG_CAMERA_ERROR 		= 65538;
	private static final int MSG_CAPTURE_TIMEOUT    = 65539;
	static final int MSG_AUTO_MODE_CHANGED 	= 65540;
	static final int MSG_FOCUS_COMPLETED 	= 65541;
	static final int MSG_AUTO_FOCUS_TIMEOUT	= 65542;
	static final int MSG_BEAUTY_FRAME_SHOT 	= 65543;
	
	/**
	 * Receives every message the class produces; dispatchMessage ignores the returned boolean. In
	 * the shown code the message types are -1 for a camera error, 0 or 1 from MSG_FRAME_SHOT and
	 * the capture timeout, 1 for ImageManager results, 2 for panorama status, 3 for a focus
	 * outcome and 4 for face data.
	 */
	public interface CaptureMessageListener {
		boolean deliver(CaptureMessage message, CameraCapture capture);
	}
	
	/**
	 * captureType decides how createCaptureRequest reads a subclass: 5 for SpecialRequest and 2
	 * for RegionRequest. effectId is the filter to apply, and processFrameCapture may set it to 0
	 * when an effect group handles it.
	 */
	public static class CaptureRequest {
		public int captureType;
		public int effectId;
	}
	
	/**
	 * Only the captureType value of 5 makes createCaptureRequest copy these fields; the kind field
	 * is not read by that method.
	 */
	public static class SpecialRequest extends CaptureRequest {
		public byte kind = 5;
		public float zoomRatio;
		public int width;
		public int height;
		public int cropLeft;
		public int cropTop;
		public int cropRight;
	}
	
	/**
	 * With captureType 2, a mode of 1 copies the four bounds into photo.regionBounds, and any
	 * other mode copies normalizedX and normalizedY as the photo's centre.
	 */
	public static class RegionRequest extends CaptureRequest {
		public int mode;
		public int left;
		public int top;
		public int right;
		public int bottom;
		public float normalizedX;
		public float normalizedY;
	}
	
	/**
	 * Instances are pooled by dispatchMessage: after deliver returns, payload is set to null and
	 * the same object is handed out for a later message, so a listener must copy any field it
	 * wants to keep.
	 */
	public static class CaptureMessage {
		public int requestId;
    	public int messageType;
    	public int arg1;
    	public int arg2;
		public Object payload;
	}
	
	// 当前照片
	private ImageItem currentPhoto = null;
	
	/**
	 * triggerAutoFocus refuses a new focus within 2000 ms of this time; the value 0 means no focus
	 * has been started yet.
	 */
	private long lastFocusTime = 0;
	/**
	 * False after each preview start and set true once MSG_AUTO_MODE_CHANGED runs; onMotion starts
	 * nothing while it is false.
	 */
	private boolean autoFocusEnabled = false;
	/**
	 * Cleared once camera.takePicture has been issued and set again at the end of the picture
	 * callback; isCaptureReady exposes it to callers.
	 */
	private boolean captureReady = true;
	/**
	 * Recycled CaptureMessage objects. Each dispatch takes one out and puts it back, so the list
	 * only grows to the deepest nesting of deliver calls that re-enter dispatchMessage.
	 */
	private final ArrayList messagePool = new ArrayList();
	
	private final int maxPixelCount = 320 * 240;
	private final int maxBufferBytes = 8 * 1024 * 1024;
	
	/**
	 * Starts at 640x480 and is replaced by the camera's preview size in startPreview; resetState
	 * sets its width and height back to 640 and 480.
	 */
	private Size previewSize = new Size(640, 480);
	/**
	 * Requested picture size. After setPictureSize it holds whatever size the parameters report,
	 * and createCaptureRequest logs that size with each capture.
	 */
	private Size captureSize = new Size(640, 480);
	private final Context context;
	private CameraController camera;
    private CameraCapture.CaptureMessageListener captureListener;

	private CameraParameters cameraParams;
	private  final Handler handler;
	
	/**
	 * The one buffer given to camera.addCallbackBuffer. It is reallocated only when it is too
	 * small for the current preview size, and onPreviewFrame queues it again after each frame.
	 */
	private byte[] callbackBuffer;
    /**
     * Holds the last preview frame, converted or copied. Panorama and face polling,
     * processFrameCapture and setEffectMask read it. It grows to the frame's byte length and is
     * dropped by resetState.
     */
    private byte[] frameBuffer;
    /**
     * Converter code from toConvertType, passed to previewView.updateFrame with every frame.
     */
    private int previewFormat;
    /**
     * Which polling engine runs: -1 none, 1 panorama, 7 face detection. The handler loops for each
     * engine stop at their next tick once this value changes.
     */
    private int activeEngine = -1;
    /**
     * Preview format read back from the camera, after any device override in adjustPreviewFormat;
     * it picks the conversion branch in onPreviewFrame.
     */
    private int convertType;

	/**
	 * Output array of 640 ints for FaceEngine.detect, also sent as the payload of type 4 messages.
	 */
	private int[] faceData;
	
	/**
	 * Frames received since the last preview start or stop. Every capture and engine start needs
	 * at least one, and a capture without one posts a type 0 message instead.
	 */
	private long frameCount;
	/**
	 * Copied into every CaptureMessage so the listener can tell which request a message belongs
	 * to.
	 */
	private int requestId = 0;
    private int screenRotation;
    private int deviceOrientation = 0;
    /**
     * Always (deviceOrientation + 90) % 360; see setOrientation.
     */
    private int jpegRotation = 0;
    private boolean frontCamera = false;
    /**
     * 1 for a front camera and 0 for a back one. It is set in openCamera from what
     * CameraController reports, and it feeds filters, panorama, face detection and
     * photo.filterType.
     */
    private int facing;
    
    /**
     * When true, every new photo gets processed = false, whatever the "preview" preference says.
     */
    private boolean previewDisabled;
    private boolean previewing;
    private boolean startFailed;
    /**
     * While true, frames are counted but neither drawn nor copied, startPreview returns false, and
     * onResult releases photos instead of delivering them.
     */
    private boolean paused;
    private boolean autoFocusSupported;
    /**
     * True when the running focus should be followed by a capture. It becomes arg2 of the focus
     * messages, and when it was false the focus result is posted 50 ms late instead of at once.
     */
    private boolean readyCapture;
    /**
     * True from triggerAutoFocus until the focus callback, the focus-move callback, the 2 s
     * timeout or cancelPendingFocus clears it. takePicture will not shoot while it is set.
     */
    private boolean autoFocusing;
    
    // 对焦完成后置位，画面明显移动后复位
    private boolean focusLocked;

    private FaceEngine faceEngine;
    private PanoramaEngine panoramaEngine;
    /**
     * Effect id given to the saved panorama, chosen by updatePanoramaEffect when the panorama
     * starts.
     */
    private int panoramaEffect;
    /**
     * 0 idle, 1 capturing, 2 saving. It is volatile because finishPanorama sets it back to 0 on
     * its own thread while other code reads it.
     */
    private volatile int panoramaState;
    /**
     * When above zero, the next panorama tick passes panoramaIndex - 1 to the engine's setIndex
     * and then clears it.
     */
    private int panoramaIndex;

	private BaseRenderer renderer;
	/**
	 * Two-worker FrameWorker that observes the renderer; stopPreview stops it and release drops
	 * it.
	 */
	private FrameWorker effectPipeline;
	/**
	 * Reports movement through onMotion; it is stopped while paused and released by release.
	 */
	private final MotionDetector motionDetector;
	/**
	 * Non-null while a recording object exists; isRecording asks it whether it is running.
	 */
	private StorageWatcher videoRecorder;

	/**
	 * GL preview view. When it is null, effects, focus points and masks go to effectProcessor
	 * instead.
	 */
	private PreviewSurfaceView previewView;
	private SurfaceView surfaceView;

    private boolean focusSuccess;
    private int previewWidth;
    private int previewHeight;
    /**
     * Current preview effect id. Each new photo starts with it, and panorama maps it through
     * updatePanoramaEffect.
     */
    private int effectId = 0;

    /**
     * When true, the next preview frame clears it and posts MSG_AUTO_MODE_CHANGED two seconds
     * later, which starts a focus and enables motion focus. A change of pause state or camera
     * side, a finished picture and a capture timeout all set it.
     */
    private boolean parametersDirty = true;

    // Panels shown over the preview (bits: effect panel 1, mode selection 2, grid settings 4,
    // overlay 8); while any is shown, motion starts no focus.
    private int shownPanels;
    
    private String currentFlashMode;
    /**
     * Flash mode held by triggerAutoFocus for device id 33593600 while a pre-capture focus runs,
     * and written back by onAutoFocus.
     */
    private String savedFlashMode;
    /**
     * CPU-side effect path used only when no GL preview view is bound.
     */
    private final PreviewEffectProcessor effectProcessor;

    /**
     * Wires up everything that does not need the camera. The handler gets this object as its
     * callback, ImageManager gets it as result callback and is started, the motion detector starts
     * reporting, and a PreviewRenderer feeds a two-worker FrameWorker. The camera itself is opened
     * later by startPreview.
     */
    public CameraCapture(Context context) {
    	this.context = context;
    	this.handler = new WeakCallbackHandler(this);
    	this.effectProcessor = new PreviewEffectProcessor();
    	
    	ImageManager.getInstance().setCallback(this);
    	ImageManager.getInstance().startIfIdle();

    	motionDetector = new MotionDetector(context);
		motionDetector.setListener(this);
		motionDetector.start();
		
		renderer = new PreviewRenderer();
		effectPipeline = new FrameWorker(2);
		renderer.addObserver(effectPipeline);
	}
	
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
    
    /**
     * Motion detection is stopped or restarted on every call, but only a real change of the pause
     * flag marks the parameters dirty so that the next frame arms focus again. setPausedSilently
     * changes only the flag.
     */
    public void setPaused(boolean paused) {
    	if(motionDetector != null) {
    		if(paused) {
    			motionDetector.stop();
    		} else {   			
    			motionDetector.start();
    		}
    	}
    	
    	if(this.paused != paused) {
    		this.paused = paused;
    		parametersDirty = true;
    	}
    }
    
    public boolean isPaused() {
    	return paused;
    }

    public void setPreviewDisabled(boolean disabled) {
    	this.previewDisabled = disabled;
    }
    
    /**
     * Records the choice only. It takes effect the next time openCamera runs with no camera held,
     * that is after resetState or release has closed the current one.
     */
    public void setFrontCamera(boolean front) {
    	if(this.frontCamera != front) {
	    	this.frontCamera = front;
	    	this.parametersDirty = true;
    	}
    }
    
    public void setPreviewSize(int width, int height) {
    	this.previewWidth = width;
    	this.previewHeight = height;
    }
    
    public void setScreenRotation(int rotation) {
    	this.screenRotation = rotation;
    }
    
    public boolean isPreviewing() {
    	return this.previewing;
    }

    public boolean isFocusSuccess(){
        return this.focusSuccess;
    }

	public boolean isFrontCamera() {
		return frontCamera;
	}
    
    public long getFrameCount() {
    	return frameCount;
    }
    
    public int getActiveEngine() {
    	return activeEngine;
    }

	/**
	 * Once parameters exist this is the camera's live preview size; before that it is the held
	 * default.
	 */
	public Size getPreviewSize() {
		return cameraParams != null ? cameraParams.getPreviewSize() : previewSize;
	}

    /**
     * The rotation is computed here once; for example an orientation of 0 gives 90, and 270 gives
     * (270 + 90) % 360 = 0.
     */
    public void setOrientation(int orientation) {
    	deviceOrientation = orientation;
    	jpegRotation = (deviceOrientation + 90) % 360;
    }

    public void setRenderListener(final BaseRenderer.TextureListener listener) {
    	if(renderer != null) {
    		renderer.setTextureListener(listener);
    	}
    }
    
    /**
     * Starts only while the preview runs. The profile quality picks the recorder config, the
     * renderer supplies the frames, and onTick runs once before start.
     */
    public void startRecording(String outputPath, StorageWatcher.EventListener listener, Handler handler) {
    	if(previewing) {
	    	if(videoRecorder != null) {
	    		videoRecorder = null;
	    	}
			
			// Profile qualities 5 and 6 have their own presets; the others go by profile. The
			// default quality is 4. The config (and its output file) is built once, with the
			// JPEG rotation as the video orientation, and the renderer always feeds the frames.
			RecorderConfig config;
			int profileQuality = PrefsUtil.getInt("camcorder_profile_quality", 4);
			switch(profileQuality) {
				case 5:
					config = EncoderProfiles.createStandard(outputPath, jpegRotation);
					break;
				case 6:
					config = EncoderProfiles.createHdAnamorphic(outputPath, jpegRotation);
					break;
				default:
					config = EncoderProfiles.createByProfile(outputPath, jpegRotation, profileQuality);
					break;
			}
			// The handler used here is the method's parameter, which receives the muxer's events,
			// not this class's own handler field.
			config.getMuxer().setEventHandler(handler);
			videoRecorder = new AVRecorder(config, renderer);
			videoRecorder.setListener(listener);
			videoRecorder.onTick();
    		videoRecorder.start();
    	}
    }
    
    public void stopRecording() {
    	if(videoRecorder != null) {
    		videoRecorder.stop();
    		videoRecorder = null;
    	}
    }
    
    public boolean isRecording() {
    	return (videoRecorder != null) ? videoRecorder.isRunning() : false;
    }
    
    public void setPausedSilently(boolean paused) {
    	this.paused = paused;
    }
	
	/**
	 * Tears down in order: the motion detector, then resetState (which closes the camera), then
	 * the ImageManager link and the listener, so later dispatches do nothing. After that come the
	 * renderer reset, recording and the pending handler messages. Afterwards renderer and
	 * effectPipeline are null, so capture methods that use the renderer without a check must not
	 * be called.
	 */
	public void release() {
		if(motionDetector != null) {
			motionDetector.release();
		}
		resetState();
		
    	ImageManager.getInstance().setCallback((ImageManager.ResultCallback) null);
		ImageManager.getInstance().stop();

		captureListener = null;

		if (renderer != null) {
			renderer.onStart();
			if (previewView != null) {
				previewView.requestRender();
			}

			renderer.resetDefaults();
			renderer = null;
		}
		
		effectPipeline = null;

		if(videoRecorder != null) {
			videoRecorder.stop();
			videoRecorder = null;
		}
		
		// Removes the class's own message codes and also the numeric codes listed below, some of
		// them more than once.
		if (handler != null) {
			handler.removeMessages(MSG_FRAME_SHOT);
			handler.removeMessages(MSG_PANORAMA_FRAME);
			handler.removeMessages(MSG_CAMERA_ERROR);
			handler.removeMessages(MSG_CAPTURE_TIMEOUT);
			handler.removeMessages(MSG_AUTO_MODE_CHANGED);
			handler.removeMessages(MSG_FOCUS_COMPLETED);
			handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
			handler.removeMessages(MSG_BEAUTY_FRAME_SHOT);
			
			handler.removeMessages(-1);
			handler.removeMessages(0);
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);

            handler.removeMessages(240);
            handler.removeMessages(241);
            handler.removeMessages(242);
            handler.removeMessages(243);
            handler.removeMessages(244);
            handler.removeMessages(255);

            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
		}
		
		currentPhoto = null;
	}
	
	/**
	 * Synchronized with startPreview and stopPreview. It drops both frame buffers, restores the
	 * default preview size, releases the effect processor, cancels any focus, stops the preview,
	 * closes the camera and releases face detection. It runs from release, from a failed
	 * startPreview, on a server-died error and before restartPreview on device id 33592581. The
	 * next startPreview opens a fresh camera.
	 */
	public synchronized void resetState() {
		frameBuffer = null;
		callbackBuffer = null;
		previewSize.width = 640;
		previewSize.height = 480;
        effectProcessor.release();

		cancelPendingFocus();
        stopPreview();
		closeDevice();
		
		if(faceEngine != null) {
			faceEngine.release();
			faceEngine = null;
		}
	}
	
	/**
	 * Returns true at once when already previewing. It opens the camera if none is held, then
	 * returns false while paused, leaving the camera open. The order matters: previewSize is read
	 * before attachPreviewCallback sizes the buffer from it, callbacks are attached before
	 * camera.startPreview, and JPEG quality 95 and the picture size are applied only after the
	 * preview has started. Any throwable marks startFailed and closes everything through
	 * resetState, so the caller sees false.
	 */
	public synchronized boolean startPreview() throws CameraException {
		FileLogger.verbose("CameraCapture", "startPreview");
		
		if(previewing) {
			return previewing;
		}
		
		if(!openCamera()) {
			return false;
		}
		
		if(paused) {
			return false;
		}
		
		if(previewView != null) {
			updatePreviewRotation(); 
			previewView.setPreviewEffect(0);
		}
		
		// Resets the frame count so captures and engines wait for a frame from this preview
		// session.
		frameCount = 0;
		readyCapture = true;
		panoramaState = 0;
		try {
			previewSize = cameraParams.getPreviewSize();
			setPreviewDisplay(surfaceView.getHolder());
			attachPreviewCallback(this);
			attachCameraCallback(this);
			camera.setAutoFocusMoveCallback(this);
				
			setDisplayOrientation(screenRotation);
			
			if(!paused) {
				camera.startPreview();
				autoFocusEnabled = false;
				previewing = true;
				startFailed = false;
			}
			
			if(previewing) {		
				cameraParams.setJpegQuality(95);
				cameraParams.setPictureSize(captureSize.width, captureSize.height);
				// captureSize then holds the size the parameters report back, not just the one
				// requested.
				captureSize = cameraParams.getPictureSize();
				previewSize = cameraParams.getPreviewSize();
			}
		} catch (Throwable error) {
			startFailed = true;
			resetState();
			FileLogger.error("CameraCapture", "startPreview failed");
		}
		
		return previewing;
	}
	
	/**
	 * The effect processor, capture timeout, frame count, renderer and frame worker are reset on
	 * every call, even with no camera open; only the camera part is skipped then. The preview
	 * callback and error callback are detached before the 100 ms sleep and camera.stopPreview. An
	 * exception is logged, and previewing stays true if it came before the stop.
	 */
	public synchronized void stopPreview() {
		FileLogger.verbose("CameraCapture", "stopPreview");

		effectProcessor.release();
		handler.removeMessages(MSG_CAPTURE_TIMEOUT);
		
		frameCount = 0;
		if (renderer != null) {
			renderer.resetDefaults();
			if (effectPipeline != null) {
				effectPipeline.stop();
			}
		}
		
		// Returns here when no camera is held or the preview is not running, so calling it twice
		// is harmless.
		if (camera == null || !previewing) {
			return;
		}
		try {		
			attachPreviewCallback(null);
			camera.setErrorCallback(null);
		    
			if (previewing) {
				Thread.sleep(100);
				camera.stopPreview();
				previewing = false;
			}
		} catch (Throwable error) {
			FileLogger.error("CameraCapture", "stopPreview failed");
		}
	}
	
	/**
	 * Works out the display rotation from the sensor's mounting angle and the screen rotation in
	 * degrees. A reported angle of 0 is replaced: before API 11 with 270 for facing 1 and 90
	 * otherwise, and on device id 16777225 with 180. The change is written into the CameraInfo
	 * object returned by getCameraInfo.
	 */
	public void setDisplayOrientation(int degrees) {
		if (camera == null) {
			return;
		}
		CameraInfo cameraInfo = camera.getCameraInfo();
		if(cameraInfo == null) {
			return;
		}
		
		FileLogger.verbose("CameraCapture", "CameraInfo.orientation = " + cameraInfo.orientation);
		if(cameraInfo.orientation == 0) {
			if (Build.VERSION.SDK_INT < 11) {
				if(cameraInfo.facing == 1) {
					cameraInfo.orientation = 270;
				} else {
					cameraInfo.orientation = 90;
				}
				FileLogger.verbose("CameraCapture", "CameraInfo.orientation = " + cameraInfo.orientation);
			}
			
			if(DeviceHelper.deviceId == 16777225) {
				cameraInfo.orientation = 180;
			}
		}
		
		// Front camera: (360 - (o + d) % 360) % 360, so o = 270 and d = 0 give 90. Back camera: (o
		// - d + 360) % 360, so o = 90 and d = 90 give 0.
		int rotation;
        if (cameraInfo.facing == 1) {
            rotation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            rotation = ((cameraInfo.orientation - degrees) + 360) % 360;
        }

        // Before API 8 the angle goes into the parameters as a portrait rotation mode, except for
        // device ids whose top byte is 0x05; later versions use camera.setDisplayOrientation.
        if (Build.VERSION.SDK_INT < 8) {
			if((DeviceHelper.deviceId & 0xFF000000) != 0x05000000 && cameraParams != null) {
				cameraParams.setRotationMode("portrait", rotation);
            }
        } else if(camera != null){
            camera.setDisplayOrientation(rotation);
        }
	}

	/**
	 * Renderer observer callback. When a renderer capture is pending it detaches itself, so it
	 * reacts to one frame per capture, and passes control to currentPhoto.waitForEngine.
	 */
	@Override
	public void onFrameReady() {
		if(currentPhoto != null) {
			renderer.removeObserver(this);
			currentPhoto.waitForEngine();
		}
	}

    /**
     * 裁剪图片
     * */
    private boolean needsGridCrop(int width, int height) {
        // True only in "1:1" grid mode with a non-square area; the preference defaults to "4:3",
        // so by default no crop happens.
        if (!"1:1".equals(PrefsUtil.getString("multi_grid_model", "4:3"))) {
            return false;
        }
        return width != height;
    }

    /**
     * Largest centred square: 480x640 gives Rect(0, 80, 480, 560), and 640x480 gives Rect(80, 0,
     * 560, 480).
     */
    private Rect centeredRect(int width, int height) {
        return width < height
                ? new Rect(0, (height - width) / 2, width, height - ((height - width) / 2))
                : new Rect((width - height) / 2, 0, width - ((width - height) / 2), height);
    }

    /**
     * Takes the frame the renderer currently shows instead of a camera picture. With no frame yet
     * it posts a type 0 message and returns null. Otherwise it builds the photo, registers as
     * renderer observer so onFrameReady fires, and reads back the renderer area while forcing
     * continuous rendering, squared in 1:1 mode. The view then goes back to rendering on demand.
     * When flag is false, save chooses between queueing the photo to ImageManager and pointing its
     * output path at the working path.
     */
    public ImageItem processCapture(CaptureRequest request, boolean flag, boolean save) {
        if (frameCount < 1) {
            sendMessage(MSG_FRAME_SHOT, 0, 0, null);
            return null;
        }

        currentPhoto = createCaptureRequest(request);
        renderer.addObserver(this);
        currentPhoto.engineReady = false;

        Rect r = new Rect(0, 0, renderer.getWidth(), renderer.getHeight());
        if (needsGridCrop(r.width(), r.height())) {
            r = centeredRect(r.width(), r.height());
        }

        if (previewView != null) {
            previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        boolean success = currentPhoto.renderPreview(r.left, r.top, r.width(), r.height(), flag);
        if (previewView != null) {
            previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        if (!success) {
            return null;
        }

        if (!flag) {
            if (save) {
                currentPhoto.effectType = 0;
                currentPhoto.rotation = 0;
                currentPhoto.setOutputPath(null);
                ImageManager.getInstance().enqueue(currentPhoto);
            } else {
                currentPhoto.setOutputPath(currentPhoto.getWorkingPath());
            }
        }

        return currentPhoto;
    }

	/**
	 * Builds the photo from the last copied preview frame at preview size, not from the renderer.
	 * If the request's effect belongs to an available effect group, an effect EffectEngine
	 * supports is set to 0. Otherwise the "special_effect_decorate_id" preference may choose a
	 * decorate filter. That filter runs with processing skipped, then is switched back and
	 * destroyed after rendering. In save mode with the "1:1" grid, the saved file is cropped to a
	 * centred square and saved at quality 95; any failure returns null.
	 */
	public ImageItem processFrameCapture(CaptureRequest request, boolean save) {
		if(frameCount < 1) {
			sendMessage(MSG_FRAME_SHOT, 0, 0, null);
			return null;
		}
		
		BaseFilter effect = null;
        if (EffectCaptureLayout.isEffectGroupAvailable(request.effectId)) {
            if (EffectEngine.isSupportedType(request.effectId)) {
                request.effectId = 0;
            }
        } else {
            int effectId = PrefsUtil.getInt("special_effect_decorate_id", 0);

            // Only ids above 0x2000 choose a filter. 8393 gives SnowEffectFilter and 8394 gives
            // SakuraParticleEffect, both set up at 640x480; other ids above 0x20C8 give none; ids
            // from 0x2001 to 0x20C8 give a JpgOverlayFilter.
            if (effectId > 0x2000) {
                if (effectId > 0x20C8) {
                    if (8393 == effectId) {
                        effect = new SnowEffectFilter(0);
                        ((SnowEffectFilter)effect).configure(facing == 1, 640, 480, effectId);
                        ((SnowEffectFilter)effect).updateFlakes();
                    } else if (8394 == effectId) {
                        effect = new SakuraParticleEffect(0);
                        ((SakuraParticleEffect)effect).loadIconBitmaps(facing == 1, 640, 480, effectId);
                        ((SakuraParticleEffect)effect).initParticles();
                    }
                } else if (0x0000 != effectId) {
                    effect = new JpgOverlayFilter();
                    JpgOverlayFilter flt = ((JpgOverlayFilter) effect);
                    flt.loadBitmap(facing == 1, effectId);
                }
                if (effect != null) {
                    effect.setSkipProcessing(true);
                }
            }
        }

		ImageItem photo = createCaptureRequest(request);
		photo.setParams(effect);
		// The frame is passed with format code 17 and the current previewSize, so frameBuffer must
		// hold a full frame at that size.
		boolean success = photo.renderFrame(frameBuffer, 17, previewSize.width, previewSize.height,
				save, isFrontCamera());
		if(effect != null) {
			effect.setSkipProcessing(false);
			effect.destroy();
		}
		if(!success) {
			return null;
		}

        if (!save) {
            return photo;
        }
        if (!"1:1".equals(PrefsUtil.getString("multi_grid_model", "4:3"))) {
            return photo;
        }

        // The rect assumes the image is at least as tall as wide: 3000x4000 gives (0, 500, 3000,
        // 3500), a 3000x3000 square.
        Rect srcRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(photo.getOutputPath());
        if (imgSize == null) {
            return null;
        }
        srcRect.left = 0;
        srcRect.top = (imgSize.height - imgSize.width) / 2;
        srcRect.right = imgSize.width;
        srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
        EditEngine engine = new EditEngine();
        engine.ensureHandle();
        engine.setSource(photo.getOutputPath(), 1);
        engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        success = engine.saveCompressed(photo.getOutputPath(), 95);
        engine.release();
        if (!success) {
            return null;
        }

        return photo;
	}
	
	/**
	 * Full-resolution capture through camera.takePicture. With no frame yet it posts a type 0
	 * message. While a focus runs (except on device id 33592581) it only clears readyCapture and
	 * returns, so the caller must try again. Preview callbacks are removed before the shot, and a
	 * 5 s MSG_CAPTURE_TIMEOUT is armed after it. The picture callback removes that timeout;
	 * otherwise the timeout sends a type 0 message and restarts the preview.
	 */
	public void takePicture(final CaptureRequest request) {
		if (this.frameCount < 1) {
			sendMessage(MSG_FRAME_SHOT, 0, 0, null);
			return;
		}
		
		// The early return leaves nothing queued: readyCapture only makes the next focus result
		// arrive 50 ms late with arg2 0.
		if (autoFocusing && DeviceHelper.deviceId != 33592581) {
			this.readyCapture = false;
			return;
		}
		
		if(cameraParams != null && "torch".equals(cameraParams.getFlashMode())) { 
			if(DeviceHelper.deviceId == 83886160) {
				cameraParams.setFlashMode("off");
			}
		}
		
		// Tells the listener the shot is starting: a type 0 message with arg1 1, the same signal
		// stopPanorama sends.
		sendMessage(MSG_FRAME_SHOT, 0, 1, null);
		
		// Runs once per picture. It builds the photo, using the renderer's decorate effect unless
		// the effect group handles the request. It then stops the preview and marks parameters
		// dirty so the next preview arms focus again. On device id 33592581 with a flash
		// preference other than "off", it sets flash to off and back to the preference. It decodes
		// the JPEG bytes, then queues the photo or sends a type 1 message with arg1 0. The preview
		// is not restarted here; dispatchMessage does that for type 1 on some devices or settings.
		CameraController.PictureListener pictureListener = new CameraController.PictureListener() {			
			@Override
			public void onPictureTaken(byte[] data, CameraController camera) {
				ImageItem photo = createCaptureRequest(request);
				if (EffectCaptureLayout.isEffectGroupAvailable(request.effectId)) {
					if (EffectEngine.isSupportedType(request.effectId)) {
						photo.effectType = 0;
					}
					photo.setParams((BaseFilter) null);
				} else {
					photo.setParams(((PreviewRenderer) renderer).createDecorateEffect());
				}

				stopPreview();
				handler.removeMessages(MSG_CAPTURE_TIMEOUT);
				previewing = false;
				frameCount = 0;
				parametersDirty = true;

				if (DeviceHelper.deviceId == 33592581
						&& !"off".equals(PrefsUtil.getString("CameraFlash", "off"))) {
					setFlashMode("off");
					setFlashMode(PrefsUtil.getString("CameraFlash", "off"));
				}

				if (photo.decodeBytes(context, data, isFrontCamera())) {
					ImageManager.getInstance().enqueue(photo);
				} else {
					sendMessage(MSG_FRAME_SHOT, 1, 0, null);
				}

				captureReady = true;
			}};
		CameraController.ShutterListener shutterListener = new CameraController.ShutterListener() {			
			@Override
			public void onShutter() {
			}};
			
		FileLogger.verbose("CameraCapture", "begin takePicture");
		
		// Locks focus so that onMotion starts no focus while the picture is being taken.
		focusLocked = true;
		camera.setPreviewCallback(null);
		camera.setOneShotPreviewCallback(null);
		
		try {
		    // With the "sound" preference false a ShutterListener is passed, which does nothing;
		    // with it true no shutter listener is given.
		    if(!PrefsUtil.getBoolean("sound", false)) {
		    	camera.takePicture(shutterListener, null, pictureListener);
		    } else {
		    	camera.takePicture(null, null, pictureListener);
		    }
			captureReady = false;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Armed after the call, with arg1 0, so a timeout reaches the listener as a type 0
		// message.
		dispatchMessageDelayed(MSG_CAPTURE_TIMEOUT, 0, 5000);
		FileLogger.verbose("CameraCapture", "end takePicture");
	}
	
	/**
	 * Builds a new ImageItem from the current state and preferences: effect, facing as filterType,
	 * JPEG rotation, device orientation as sceneMode, processed from "preview" unless
	 * previewDisabled, watermark from "time_stamp" and auto-save from "save_original_photo". The
	 * request's subtype then overrides effect and geometry. Every call logs one analytics event.
	 */
	private ImageItem createCaptureRequest(CaptureRequest request) {
		boolean cacheEnabled = PrefsUtil.getBoolean("save_original_photo", false);
		boolean original = PrefsUtil.getBoolean("preview", true);
		boolean stamp = PrefsUtil.getBoolean("time_stamp", false);

		ImageItem photo = ImageItem.newInstance();
		photo.effectType = effectId;
		photo.filterType = facing;
		// On the two listed device ids the front camera adds 180, and the sum is not reduced
		// modulo 360, so for example 270 becomes 450.
		photo.rotation = jpegRotation;
		if ((DeviceHelper.deviceId == 0xD0D0801)
				|| (DeviceHelper.deviceId == 0xD0D0803)) {
			if (isFrontCamera()) {
				photo.rotation += 180;
			}
		}
		photo.sceneMode = deviceOrientation;
		photo.processed = previewDisabled ? false : original;
		photo.hasWatermark = stamp;
		photo.setAutoSave(cacheEnabled);
		// A SpecialRequest whose captureType is not 5 keeps the current preview effect, because
		// only the plain-request branch copies effectId unconditionally.
		if (request instanceof SpecialRequest) {
			SpecialRequest special = (SpecialRequest) request;
			// Request fields map to photo fields by position, not by name. cropLeft (the width)
			// goes to strength, cropTop (the angle) to saturation, zoomRatio to radius, width and
			// height to the centre, and cropRight to level, in the order of the tilt-shift
			// effect's parameters.
			if (special.captureType == 5) {
				photo.effectType = special.effectId;
				photo.strength = special.cropLeft;
				photo.saturation = special.cropTop;
				photo.radius = special.zoomRatio;
				photo.centerX = special.width;
				photo.centerY = special.height;
				photo.level = special.cropRight;
			}
		} else {
			// Likewise, a RegionRequest with a captureType other than 2 keeps the current preview
			// effect.
			if (request instanceof RegionRequest) {
				RegionRequest region = (RegionRequest) request;
				if (region.captureType == 2) {
					photo.effectType = region.effectId;
					if (region.mode == 1) {
						photo.regionBounds = new int[4];
						photo.regionBounds[0] = region.left;
						photo.regionBounds[1] = region.top;
						photo.regionBounds[2] = region.right;
						photo.regionBounds[3] = region.bottom;
					} else {
						photo.centerX = region.normalizedX;
						photo.centerY = region.normalizedY;
					}
				}
			} else {
				photo.effectType = request.effectId;
			}
		}

		// The event records camera side, effect description, capture model name and picture size,
		// which come from captureSize and not from the request.
		HashMap<String, Object> eventParams = new HashMap<>();
		eventParams.put("Camera Type", frontCamera ? "Front Camera" : "Back Camera");
		eventParams.put("Filter Name", EffectManager.getEffectDescription(photo.effectType));
		eventParams.put("Capture Model Name", ModelNames.getModelName(request.captureType));
        eventParams.put("Resolution Size", captureSize.getSize());
		AnalyticsUtil.logAnalyticsEvent("CapturedWithParams", eventParams);

		return photo;
	}

    /* 全景拍照（下文简称“全景”）相关 START */
    /**
     * 调用Native的PanoramaEngine执行开始方法
     */
    public boolean isPanoramaReady() {
        // Starts a panorama when it can and reports whether one is running. It needs a running
        // preview with a frame, and returns true at once while capturing. A new engine starts only
        // when no panorama engine is active and no save is in progress. Success (result 0) sets
        // facing, schedules the first tick after 500 ms and maps the effect for the rotation. A
        // failed start releases the engine and returns false. Starting while face detection runs
        // sets activeEngine to 1, which ends face polling at its next tick.
        if (!previewing || frameCount < 1) {
            return false;
        }
        if (panoramaState == 1) {
            return true;
        }
        if (activeEngine != 1 && panoramaState != 2) {
            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;
            panoramaIndex = 0;
            String dirPath = MediaFiles.getImageDir();
            panoramaEngine = new PanoramaEngine();
            // 4115 is the same target code that onPreviewFrame's conversions write into
            // frameBuffer, which is what each tick passes to processFrame.
            int result = panoramaEngine.start(previewWidth,
                    previewHeight,
                    jpegRotation,
                    4115, dirPath);
            if (result == 0) {
                panoramaEngine.setFacing(facing);
                handler.sendEmptyMessageDelayed(MSG_PANORAMA_FRAME, 500);
                activeEngine = 1;
                panoramaState = 1;
                panoramaEffect = effectId;
                updatePanoramaEffect();
            } else {
                panoramaEngine.release();
                panoramaEngine = null;
            }
        }

        return activeEngine == 1;
    }

	/**
	 * 开启线程完成全景图片保存，以及通知上层
	 */
	private static class PanoramaFinisher implements Runnable {
		private final WeakReference<CameraCapture> ref;

		public PanoramaFinisher(CameraCapture capture) {
			this.ref = new WeakReference<CameraCapture>(capture);
		}

		@Override
		public void run() {
			CameraCapture capture = ref.get();
			if (capture != null) {
				capture.finishPanorama();
			}
		}
	}

	/**
	 * Acts only while a panorama is capturing. State 2 keeps isPanoramaReady from starting another
	 * one during the save. Polling stops, the listener gets the same type 0, arg1 1 message as a
	 * shot, and the save runs on a new thread. It returns true in every case.
	 */
	public boolean stopPanorama() {
		if (activeEngine == 1 && panoramaState == 1) {
			panoramaState = 2;
			activeEngine = -1;
			handler.removeMessages(MSG_PANORAMA_FRAME);
			sendMessage(MSG_FRAME_SHOT, 0, 1, null);
			new Thread(new PanoramaFinisher(this)).start();
		}
		return true;
	}
	
	/**
	 * 完成全景图片保存，以及通知界面
	 */
	private void finishPanorama() {
		// Runs on the finisher thread. It saves the stitched image at quality 100 into a new JPG
		// in the original-image directory and releases the engine. Success queues a photo marked
		// as copied with rotation 0; failure posts a type 1 message with arg1 0, delivered later
		// on the handler's thread. The temporary frame directory is cleared in both cases, and
		// state 0 then allows a new panorama.
		if (panoramaEngine == null) {
			return;
		}
		String imagePath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(),
				MediaFiles.FORMAT_JPG);
		int result = panoramaEngine.save(imagePath, 100);
		panoramaEngine.release();
		panoramaEngine = null;

		if (result == 0) {
			boolean original = PrefsUtil.getBoolean("preview", true);
			boolean cacheEnabled = PrefsUtil.getBoolean("save_original_photo", false);
			boolean stamp = PrefsUtil.getBoolean("time_stamp", false);

			ImageItem photo = ImageItem.newInstance();
			photo.effectType = panoramaEffect;
			photo.filterType = 0;
			photo.rotation = 0;
			photo.copied = true;
			photo.sceneMode = deviceOrientation;
			photo.processed = previewDisabled ? false : original;
			photo.hasWatermark = stamp;
			photo.setAutoSave(cacheEnabled);
			photo.saveTo(imagePath);

			ImageManager.getInstance().enqueue(photo);
		} else {
			sendMessage(MSG_FRAME_SHOT, 1, 0, null);
		}

		// 清理全景的临时图片目录
		FileUtils.clearDirectoryAsync(MediaFiles.getImageDir());

		panoramaState = 0;
	}

	/**
	 * 更新全景特效 与 前后摄像头、旋转角度的结合，
	 * 取得当前特效对应到全景的特效
	 */
	private void updatePanoramaEffect() {
		// At rotation 90 or 270 the pairs 19/20 and 22/23 are swapped, so effect 22 at rotation 90
		// saves as 23; other ids and rotations keep the current effect.
		panoramaEffect = effectId;
		if (jpegRotation == 90 || jpegRotation == 270) {
			switch (effectId) {
			case 19:
				panoramaEffect = 20;
				break;
			case 20:
				panoramaEffect = 19;
				break;
			case 22:
				panoramaEffect = 23;
				break;
			case 23:
				panoramaEffect = 22;
				break;
			}
		}
	}

    /** 全景结束 */

    /** 人脸检测 START */
    public boolean startFaceDetection() {
        // Needs a running preview with a frame. A second call while detection runs returns true
        // without a new engine. Starting while a panorama is active sets activeEngine to 7, which
        // ends panorama polling at its next tick.
        if(!previewing || frameCount < 1)
            return false;

        if(activeEngine != 7) {
            int width = previewSize.width;
            int height = previewSize.height;
            int sensitivity = PrefsUtil.getInt("smile_detection_sensitivity", 1);

            faceEngine = new FaceEngine();
            // initialize signals success with a non-zero result. Success allocates the output
            // array and starts polling after 10 ms; failure releases the engine and returns false.
            if(faceEngine.initialize(width, height, sensitivity) != 0) {
                faceData = new int[640];
                handler.sendEmptyMessageDelayed(MSG_BEAUTY_FRAME_SHOT, 10);
                activeEngine = 7;
            } else {
                faceEngine.release();
                faceEngine = null;
            }
        }
        return activeEngine == 7;
    }

    /**
     * Sets activeEngine to -1 whatever engine was active, removes the face tick and frees the
     * engine and its output array; it returns true in every case.
     */
    public boolean stopFaceDetection() {
        activeEngine = -1;
        handler.removeMessages(MSG_BEAUTY_FRAME_SHOT);

        if(faceEngine != null) {
            faceEngine.release();
            faceEngine = null;
        }

        faceData = null;

        return true;
    }
    /** 人脸检测 END */

	public void setFlashMode(String mode) {
		if(cameraParams != null && cameraParams.isFlashModeSupported(mode)) {
			currentFlashMode = mode;
			if("torch".equals(cameraParams.getFlashMode())) {
				cameraParams.setFlashMode("off");
			}
			cameraParams.setFlashMode(mode);
		}
	}

	/** Fills the list with the flash modes that the camera supports. */
	public void setFocusAreas(ArrayList areas) {
		if(cameraParams != null) {
			cameraParams.getSupportedFlashModes(areas);
		}
	}

	/**
	 * With a GL view the effect goes to the view and the CPU processor is released. Without a
	 * view, only effect ids 75 and 63 use the CPU processor, and any other id releases it.
	 */
	public void setEffect(int effectType) {
		effectId = effectType;
		if(previewView != null) {
			previewView.setPreviewEffect(effectType);
			effectProcessor.release();
		} else {
			if(effectType == 75 || effectType == 63) {
				effectProcessor.setEffectType(effectType);
			} else {
				effectProcessor.release();
			}
		}
	}

	public void setTouchFocusPoint(float x, float y) {
        if (previewView != null) {
            previewView.setFocus(x, y);
        } else {
            effectProcessor.setCropPercent(x, y);
        }
	}

	public void setEffectColor(int[] area) {
		if (previewView != null) {
			previewView.setEffectColor(area);
		}
	}

	/**
	 * Without a GL view this processes the current frameBuffer at once at preview size, so a frame
	 * must already have been copied.
	 */
	public void setEffectMask(int[] area) {
		if (previewView != null) {
			previewView.setColorTable(area);
		} else {
			effectProcessor.processFrame(
					frameBuffer, previewSize.width, previewSize.height, area);
		}
	}

	public void setPictureSize(int width, int height) {
		if(cameraParams != null) {
			cameraParams.setPictureSize(width, height);
			captureSize = cameraParams.getPictureSize();
		}
	}

	/**
	 * Must run before startPreview, which takes its SurfaceHolder from the surface given here; the
	 * renderer is attached to the GL view now.
	 */
	public void bindSurface(SurfaceView surfaceView, PreviewSurfaceView previewView) {
		this.surfaceView = surfaceView;
		this.previewView = previewView;

		if (this.previewView != null && renderer != null) {
			this.previewView.setRenderer(renderer);
		}
	}

	/**
	 * Rotation code 3 goes to the front camera on two device ids and 1 everywhere else. Flip is 0
	 * for the front camera on device id 33591297 and the facing value otherwise.
	 */
	public void updatePreviewRotation() {
		if(previewView != null) {
			if ((DeviceHelper.deviceId == 218103809 || DeviceHelper.deviceId == 218103811) && frontCamera) {
				previewView.setPreviewRotate(3);
			} else {
				previewView.setPreviewRotate(1);
			}
			if(DeviceHelper.deviceId == 33591297 && frontCamera) {
				previewView.setPreviewFlip(0);
			} else {
				previewView.setPreviewFlip(facing);
			}
		}
	}

	/**
	 * Acts only while a focus runs: it restores readyCapture, drops the timeout and cancels the
	 * camera's focus. Exceptions are swallowed so that resetState carries on closing the camera.
	 */
	public void cancelPendingFocus() {
		try {
			if(autoFocusing) {
				readyCapture = true;
				autoFocusing = false;
				if(handler != null && handler.hasMessages(MSG_AUTO_FOCUS_TIMEOUT)) {
					handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
				}
				if(camera != null) {
					camera.cancelAutoFocus();
				}
			}
		} catch(Exception e) {
		}
	}
	/** 触屏对焦 START */
    public void startTouchFocus(int x, int y) {
        // Scales the point by half the preview size into focus-area units: with a 640x480 preview,
        // x = 160 and y = 120 give 500 and 500, so the area is (400, 400)-(600, 600) with weight
        // 1000.
        if(cameraParams == null || previewSize.width == 0) {
            return;
        }
        x = x * 1000 / (previewSize.width / 2);
        y = y * 1000 / (previewSize.height / 2);

        // Built with weight 500, which the focus path raises to 1000 below, while startMetering
        // keeps 500.
        FocusArea focusArea = new FocusArea(0, 0, 0, 0, 500);
        focusArea.area.left = x - 100;
        focusArea.area.right = x + 100;
        focusArea.area.top = y - 100;
        focusArea.area.bottom = y + 100;
        focusArea.weight = 1000;
        cameraParams.setFocusArea(focusArea);
    }

    /** 触屏测光 START */
    public void startMetering(int x, int y) {
        // Same scaling and 200-unit square as startTouchFocus, but the area becomes the metering
        // area with weight 500.
        if(cameraParams == null || previewSize.width == 0) {
            return;
        }
        x = x * 1000 / (previewSize.width / 2);
        y = y * 1000 / (previewSize.height / 2);

        FocusArea focusArea = new FocusArea(0, 0, 0, 0, 500);
        focusArea.area.left = x - 100;
        focusArea.area.right = x + 100;
        focusArea.area.top = y - 100;
        focusArea.area.bottom = y + 100;
        focusArea.weight = 500;
        cameraParams.setMeteringArea(focusArea);
    }/** 触屏测光 END */

    public boolean isAutoFocusing() {
        return this.autoFocusing;
    }

    /**
     * Starts an autofocus only when not paused, focus is supported, none is running, a frame has
     * arrived, a camera is held and at least 2000 ms have passed since the last start. With the
     * last start at 10,000 ms, a call at 11,500 is refused and one at 12,000 goes ahead. It
     * returns whether a focus started.
     */
    public boolean triggerAutoFocus(boolean readyCapture) {
    	boolean started = false;
        if(!paused && autoFocusSupported && !autoFocusing
                && frameCount >= 1
                && (lastFocusTime == 0
                        || System.currentTimeMillis() - lastFocusTime >= 2000)
                && camera != null) {
	    	this.readyCapture = readyCapture;
            if(readyCapture && DeviceHelper.deviceId == 33593600) {
                savedFlashMode = cameraParams.getFlashMode();
                cameraParams.setFlashMode("off");
            }
            
            if(!readyCapture) {
                cancelPendingFocus();
                focusLocked = true;
            }
	    	autoFocusing = true;
	    	
			if (handler != null) {
				// A 2 s timeout with arg1 0 and arg2 set from readyCapture ensures the listener
				// gets a type 3 message even if the camera never calls back.
				if(handler.hasMessages(MSG_AUTO_FOCUS_TIMEOUT)) {
					handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
				}
				Message msg = handler.obtainMessage(MSG_AUTO_FOCUS_TIMEOUT);
				msg.arg1 = 0;
				msg.arg2 = readyCapture ? 1 : 0;
				handler.sendMessageDelayed(msg, 2000);
			}

            camera.autoFocus(this);
	    	lastFocusTime = System.currentTimeMillis();
	    	started = true;
        }
        return started;
    }
    
    /**
     * 打开相机并初始化参数
     * */
    private synchronized boolean openCamera() throws CameraException {
    	// Opens a camera only when none is held, so switching sides needs the current camera
    	// closed first. Parameters are set up only when a camera was obtained, and the result is
    	// whether one is now held.
    	FileLogger.verbose("CameraCapture", "openCamera");
    	
    	if(camera == null) {
			if (frontCamera) {
				camera = CameraController.openFrontCamera();
			} else {
				camera = CameraController.openBackCamera();
			}
			// frontCamera is taken from CameraController after opening, not from the earlier
			// request, and facing follows it.
			frontCamera = CameraController.isFrontCamera();
		    if(frontCamera) {
				FileLogger.verbose("CameraCapture", "Use Front Camera");
			} else {
				FileLogger.verbose("CameraCapture", "Use Back Camera");
			}
		    facing = frontCamera ? 0x01 : 0x00;

			if (camera != null) {
				setupParameters();
			}
	    }

    	return (camera != null);
    }
    
    /** 释放相机占用的资源 */
    private synchronized void closeDevice() {
    	// Also clears previewing, so the next startPreview goes through the full setup again.
    	FileLogger.verbose("CameraCapture", "closeDevice");
    	this.releaseCamera();
    	this.previewing = false;
    }
    
    private void releaseCamera() {
    	if(camera != null) {
	    	camera.release();
	    	camera = null;
    	}
    	if(cameraParams != null) {
    		cameraParams.release();
    		cameraParams = null;
    	}
    }
    
    /**
     * Asks for preview format 0x11, then reads back the format the camera uses, applies device
     * overrides and derives the converter code. Focus state is cleared for the new camera, and
     * focus "auto", flash "off" and average metering are set.
     */
    private void setupParameters() {
	    cameraParams = camera.getFocusManager();
        
    	if(cameraParams != null) {
	        cameraParams.setPreviewFormat(0x11);
	        autoFocusSupported = cameraParams.isFocusModeSupported("auto");
	        convertType = cameraParams.getPreviewFormat();
            convertType = adjustPreviewFormat(convertType);
	        previewFormat = toConvertType(convertType);
	        
	        autoFocusing = false;
	        if(handler != null && handler.hasMessages(MSG_AUTO_FOCUS_TIMEOUT)) {
        		handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
	        }
	        
	        cameraParams.setFocusMode("auto");
	        cameraParams.setFlashMode("off");
	        cameraParams.setMeteringMode("meter-average");
        }
    	
    	// The device strategy is configured on every open, even when no parameters were obtained.
    	DeviceStrategy strategy = new DeviceStrategy(0x2);
        strategy.configure(context, camera);
        strategy.setListener(this);
    }
    
    /**
     * If the camera rejects the surface, the device is closed; startPreview's later camera calls
     * then throw, land in its catch block, and it returns false.
     */
    private void setPreviewDisplay(SurfaceHolder surfaceHolder) {
    	if(camera != null && !camera.setPreviewDisplay(surfaceHolder)) {
			this.closeDevice();
			FileLogger.error("CameraCapture", "setPreviewDisplay failed");
    	}
    }
    
    /**
     * Buffer size is bitsPerPixel times pixel count divided by 8, so a 12-bit format at 640x480
     * needs 460,800 bytes. The buffer is queued even when callback is null, as from stopPreview.
     */
    private void attachPreviewCallback(CameraController.PreviewListener callback) {
    	if (camera != null) {
           PixelFormat pixelFormat = new PixelFormat();
           PixelFormat.getPixelFormatInfo(cameraParams.getPreviewFormat(), pixelFormat);
      	   int pixelCount = previewSize.width * previewSize.height;
      	   int bufferSize = pixelFormat.bitsPerPixel * pixelCount / 8;
           if (callbackBuffer == null || callbackBuffer.length < bufferSize) {
        	   callbackBuffer = new byte[bufferSize];
      	   }

		   camera.setPreviewCallback(callback);
		   camera.addCallbackBuffer(callbackBuffer);
    	}
    }
    
    private void attachCameraCallback(CameraController.ErrorListener callback) {
    	if (camera != null) {
    		camera.setErrorCallback(callback);
    	}
    }

	/**
	 * Runs on the handler's thread. MSG_FRAME_SHOT turns arg1 into the message type and arg2 into
	 * arg1. The panorama and face ticks repeat every 50 ms while their engine is active. A capture
	 * timeout marks the preview stopped, sends a type 0 message and restarts the preview.
	 * MSG_AUTO_MODE_CHANGED starts a capture-ready focus and then enables motion focus. The
	 * message is always reported as handled.
	 */
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case MSG_FRAME_SHOT:
				dispatchMessage(message.arg1, message.arg2, 0, message.obj);
				break;

			case MSG_PANORAMA_FRAME:
				// The next tick is queued before this frame is processed. The loop ends by itself
				// once activeEngine changes or the engine is gone; the status code and the
				// processFrame result go out as type 2.
				if (activeEngine == 1 && panoramaEngine != null) {
					handler.sendEmptyMessageDelayed(MSG_PANORAMA_FRAME, 50);
					if (panoramaIndex > 0) {
						panoramaEngine.setIndex(panoramaIndex - 1);
						panoramaIndex = 0;
					}
					int result = panoramaEngine.processFrame(frameBuffer);
					dispatchMessage(2, toPanoramaStatus(panoramaEngine.getState()), result, null);
				}
				break;

			case MSG_CAPTURE_TIMEOUT:
				previewing = false;
				parametersDirty = true;
				dispatchMessage(message.arg1, 0, 0, null);
				restartPreview();
				break;

			case MSG_AUTO_MODE_CHANGED:
				triggerAutoFocus(true);
				autoFocusEnabled = true;
				break;

			// A timeout clears autoFocusing and then reports like a finished focus; since the
			// timeout's arg1 is 0, the listener sees a type 3 message with arg1 0.
			case MSG_AUTO_FOCUS_TIMEOUT:
				autoFocusing = false;
				// fall through
			case MSG_FOCUS_COMPLETED:
				dispatchMessage(3, message.arg1, message.arg2, null);
				break;

			case MSG_BEAUTY_FRAME_SHOT:
				if(activeEngine == 7 && faceEngine != null) {
					handler.sendEmptyMessageDelayed(MSG_BEAUTY_FRAME_SHOT, 50);
					int width = previewSize.width;
					int height = previewSize.height;
					dispatchMessage(4, faceEngine.detect(frameBuffer, width, height, facing, jpegRotation,
							faceData), 0, faceData);
				}
				break;

			default:
				break;
		}
		return true;
	}

	/** 将全景引擎状态转换为界面消息码 */
	private int toPanoramaStatus(int state) {
		// Engine states 1 to 4 map to 243, 241, 242 and 244; any other state, including 0, gives
		// 240.
		int status;
		switch (state) {
			case 1:
				status = 243;
				break;
			case 2:
				status = 241;
				break;
			case 3:
				status = 242;
				break;
			case 4:
				status = 244;
				break;
			default:
				status = 240;
				break;
		}
		return status;
	}

	/**
	 * Posting instead of dispatching directly means delivery happens on the handler's thread, even
	 * when called from finishPanorama's thread or the picture callback.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		if (handler != null) {
			Message message = handler.obtainMessage(what, arg1, arg2, obj);
			handler.sendMessage(message);
		}
	}
	
	private void dispatchMessageDelayed(int what, int arg1, int delay) {
		if (handler != null) {
			Message message = handler.obtainMessage(what, arg1, 0, null);
			handler.sendMessageDelayed(message, delay);
		}
	}

	/**
	 * Does nothing once the listener is gone, as after release. It delivers synchronously on the
	 * calling thread with a pooled message, then clears the payload and returns the message to the
	 * pool.
	 */
	private void dispatchMessage(int messageType, int arg1, int arg2, Object payload) {
		if(captureListener != null) {
			CaptureMessage msg;
	        if (!messagePool.isEmpty()) {
	            msg = (CaptureMessage) messagePool.remove(messagePool.size() - 1);
	        } else {
	        	msg = new CaptureMessage();
	        }
	        msg.requestId = requestId;
	    	msg.messageType = messageType;
	    	msg.arg1 = arg1;
	    	msg.arg2 = arg2;
			msg.payload = payload;
			captureListener.deliver(msg, this);
			msg.payload = null;
			messagePool.add(msg);

			// Type 1 (a result or a failed decode) restarts the preview on device id 33592581
			// always, and elsewhere only when the "preview" preference is false; startPreview
			// returns at once if the preview is already running.
			if(messageType == 1) {
				if(DeviceHelper.deviceId == 33592581) {
					restartPreview();
				} else if(!PrefsUtil.getBoolean("preview", true)) {
					restartPreview();
				}
			}
		}
	}
	
    /**
     * Counts every frame, even while paused. The first frame after a dirty mark posts
     * MSG_AUTO_MODE_CHANGED with a 2000 ms delay, so focus starts about two seconds into the
     * preview. While not paused, the frame is drawn and then converted or copied into frameBuffer.
     * The callback buffer is queued again after every frame so the camera has one for the next.
     */
    @Override
    public void onPreviewFrame(byte[] data, CameraController camera) {
        ++frameCount;

		if (parametersDirty) {
			parametersDirty = false;
			dispatchMessageDelayed(MSG_AUTO_MODE_CHANGED, 1, 2000);
		}

        if (!paused) {
            if (previewView != null) {
                previewView.updateFrame(
                        data, previewSize.width, previewSize.height, previewFormat);
            }

            // frameBuffer is grown to the incoming length and never shrunk, so a smaller later
            // frame leaves old bytes past its end.
            if (frameBuffer == null || frameBuffer.length < data.length) {
                frameBuffer = new byte[data.length];
            }
            // YUV preview data conversion
            switch (convertType) {
				case 18:
					CSConvEngine.convertBB(data, frameBuffer, 4114, 4115,
							previewSize.width, previewSize.height);
					break;

				case 842094169:
					CSConvEngine.convertBB(data, frameBuffer, 4097, 4115,
							previewSize.width, previewSize.height);
					break;

				case 842094176:
					CSConvEngine.convertBB(data, frameBuffer, 4098, 4115,
							previewSize.width, previewSize.height);
					break;

				default:
					System.arraycopy(data, 0, frameBuffer, 0, data.length);
					break;
			}
        }
        
        // Formats 18, 842094169 and 842094176 are converted to target code 4115 above, using the
        // same source codes that toConvertType returns; any other format is copied byte for byte.
        if (callbackBuffer != null) {
        	camera.addCallbackBuffer(callbackBuffer);
        }
    }
    
	/**
	 * Handled like the end of a focus: it clears autoFocusing, restores readyCapture, drops the
	 * timeout and posts MSG_FOCUS_COMPLETED. arg1 is 0 for true and 1 for false, and arg2 is the
	 * earlier readyCapture. The delay is 0 ms when readyCapture was set and 50 ms otherwise.
	 */
	@Override
	public void onAutoFocusMoving(boolean success, CameraController ctrl) {
		FileLogger.info("CameraCapture", "onAutoFocusMoving");
		boolean wasReady = readyCapture;
		int delay = wasReady ? 0 : 50;
		readyCapture = true;
		autoFocusing = false;
		
		if(handler != null) {
			if(handler.hasMessages(MSG_AUTO_FOCUS_TIMEOUT)) {
				handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
			}
			Message msg = handler.obtainMessage(MSG_FOCUS_COMPLETED);
			msg.arg1 = success ? 0 : 1;
			msg.arg2 = wasReady ? 1 : 0;
			handler.sendMessageDelayed(msg, delay);
		}
	}

    /**
     * Records the outcome for isFocusSuccess, and a success locks focus so that motion starts no
     * new focus until a large movement. On device id 33593600 a capture-ready focus writes back
     * the saved flash mode. MSG_FOCUS_COMPLETED carries arg1 1 for success and arg2 the earlier
     * readyCapture, after 0 ms or 50 ms.
     */
    @Override
    public void onAutoFocus(boolean success, CameraController camera) {
    	FileLogger.info("CameraCapture", "onAutoFocus==success is ==>" + success);

    	focusSuccess = success;
    	if(success){
    		focusLocked = true;
    	}
    	
    	boolean wasReady = readyCapture;
        if(wasReady && DeviceHelper.deviceId == 33593600) {
			cameraParams.setFlashMode(savedFlashMode);
        }
    	
        int delay = wasReady ? 0 : 50;
		readyCapture = true;
		autoFocusing = false;
		
		if(handler != null) {
			if(handler.hasMessages(MSG_AUTO_FOCUS_TIMEOUT)) {
				handler.removeMessages(MSG_AUTO_FOCUS_TIMEOUT);
			}
			Message msg = handler.obtainMessage(MSG_FOCUS_COMPLETED);
			msg.arg1 = success ? 1 : 0;
			msg.arg2 = wasReady ? 1 : 0;
			handler.sendMessageDelayed(msg, delay);
		}

    }

    /**
     * Error 1 only notifies the listener with type -1. Error 100 notifies and then closes
     * everything through resetState, so the caller must call startPreview again. Other codes are
     * ignored.
     */
    @Override
    public void onError(int error, CameraController camera) {
        switch (error) {
            case 1:
                FileLogger.error("CameraCapture", "CAMERA_ERROR_UNKNOWN");
				dispatchMessage(-1, 0, 0, null);
                break;

            case 100:
                FileLogger.error("CameraCapture", "CAMERA_ERROR_SERVER_DIED");
				dispatchMessage(-1, 0, 0, null);
				resetState();
                break;

            default:
                break;
        }
    }

    public boolean isAeLockSupported() {
        return cameraParams != null ? cameraParams.isAeLockSupported() : false;
    }
    
    public boolean isAwbLockSupported() {
        return cameraParams != null ? cameraParams.isAwbLockSupported() : false;
    }

    /**
     * On device id 83886144, values below 2 read as 0, and setZoom stores 0 or less as 1. Setting
     * 0 therefore stores 1, which reads back as 0.
     */
    public int getZoom() {
        int value = 0;
        
        if(cameraParams != null) {
            value = cameraParams.getZoom();
        }
        
        if (DeviceHelper.deviceId == 83886144) {       
            return value >= 2 ? value : 0;
        } else {
            return value;
        }

    }

    /**
     * Without parameters the value is dropped.
     */
    public void setZoom(int zoom) {
        if (DeviceHelper.deviceId == 83886144) {       
        	zoom = zoom > 0 ? zoom : 1;
        }
        if (cameraParams != null) {        
        	cameraParams.setZoom(zoom);
        }
    }
    
    public int getMaxZoom() {
        int value = 1;

        if(cameraParams != null) {
        	value = cameraParams.getMaxZoom();
        }
        
    	return value;
    }

    /**
     * A first key press (repeat 0) writes a "zoom-action" parameter for the zoom-in or zoom-out
     * key, chosen by the action code and skipped if that action is already set. Any repeated event
     * writes "zoom-stop", whatever the key.
     */
    public void handleZoomKey(int keyCode, int action, int repeat) {
        if(cameraParams == null) {
            return;
        }

        // On a first press, other key codes, or action codes not listed, change nothing.
        if (repeat == 0) {
            if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
                String curZoomAction = cameraParams.get("zoom-action", "zoom-stop");
                if (action == 0x215) {
                    if (!curZoomAction.equals("slow-tele-start")) {
						cameraParams.set("zoom-action", "slow-tele-start");
                    }
                } else if (action == 0x221) {
                    if (!curZoomAction.equals("optical-tele-start")) {
						cameraParams.set("zoom-action", "optical-tele-start");
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
                String curZoomAction = cameraParams.get("zoom-action", "zoom-stop");
                if (action == 0x216) {
                    if (!curZoomAction.equals("slow-wide-start")) {
						cameraParams.set("zoom-action", "slow-wide-start");
                    }
                } else if (action == 0x222) {
                    if (!curZoomAction.equals("optical-wide-start")) {
						cameraParams.set("zoom-action", "optical-wide-start");
                    }
                }
            }
        } else {
			cameraParams.set("zoom-action", "zoom-stop");
        }
    }
    
    public boolean isFocusModeAuto() {
        return cameraParams != null ?
        	("auto".equals(cameraParams.getFocusMode())) : false;
    }
    
    public boolean hasMultipleCameras() {
    	return CameraController.getCameraCount() > 1;
    }

	public void setCaptureListener(final CaptureMessageListener listener) {
	    captureListener = listener;
	}

	/**
	 * ImageManager result callback. While paused, the photo is released and not delivered.
	 * Otherwise the listener gets type 1 with the result as arg1 and the photo as payload, which
	 * is cleared after deliver. It returns true only for result 1.
	 */
	@Override
	public boolean onResult(ImageItem photo, int result) {
		if(paused) {
			if (photo != null) {
				photo.release();
			}
		} else {
			dispatchMessage(1, result, 0, photo);
		}
		return result == 1;
	}

    /**
     * Also true during the save after stopPanorama, since state 2 is not 0.
     */
    public boolean isPanoramaActive() {
        return this.panoramaState != 0;
    }

    /**
     * Device overrides force format 18: on device id 16777225 only before API 9, and on device id
     * 184549377 always.
     */
    private static int adjustPreviewFormat(int format) {
        switch (DeviceHelper.deviceId) {
            case 16777225:
                if (Build.VERSION.SDK_INT < 9) {
                    format = 18;
                }
                break;

            case 184549377:
                format = 18;
                break;

            default:
                break;
        }
        return format;
    }

	/**
	 * 18 maps to 4114, 842094169 to 4097 and 842094176 to 4098; every other format maps to 4115.
	 */
	private static int toConvertType(int format) {
		switch(format) {
			case 18:
				return 4114;
			case 842094169:
				return 4097;
			case 842094176:
				return 4098;
		}
		return 4115;
	}

    public CameraParameters getCameraParams() {
        return cameraParams;
    }

    @Override
    public void onMotion(float velocity, boolean firstTime) {
        // Motion is ignored until MSG_AUTO_MODE_CHANGED has run once after preview start, and
        // while a panel covers the preview.
        if(!autoFocusEnabled || shownPanels != 0) {
            return;
        }
        // The scaled value below 10 (raw below 0.1) starts a capture-ready focus if none runs and
        // focus is unlocked, then locks it. Above 185 (raw above 1.85) unlocks it. For example raw
        // 0.05 gives 5 and focuses, raw 2.0 gives 200 and unlocks, and values in between keep the
        // lock as it is.
        velocity *= 100;
        if(!autoFocusing && velocity < 10 && !focusLocked) {
            FileLogger.info("CameraCapture", "move to focus!!!!");
            focusLocked = true;
            FileLogger.debug("CameraCapture", "isReadyCapture is false in moveToFocus ");
            triggerAutoFocus(true);
        } else if(velocity > 185) {
            focusLocked = false;
        }
    }

	/**
	 * On device id 33592581 everything is closed first, so the camera is reopened. On that device
	 * and on 83886160 the flash is set again from the "CameraFlash" preference. A CameraException
	 * is only printed.
	 */
	private void restartPreview() {
		try {
			if(DeviceHelper.deviceId == 33592581) {
				resetState();
			}
			startPreview();
			if (DeviceHelper.deviceId == 33592581
                    || DeviceHelper.deviceId == 83886160) {
				setFlashMode(PrefsUtil.getString("CameraFlash", "off"));
			}
		} catch (CameraException e) {
			e.printStackTrace();
		}
	}

	public boolean isCaptureReady() {
		return captureReady;
	}

	public boolean isOpened() {
		return camera != null;
	}

	/**
	 * Sets or clears one bit: with shownPanels 0b0101, hiding panel 4 leaves 0b0001, and onMotion
	 * reacts only at 0.
	 */
	private void setPanelShown(int panel, boolean shown) {
		shownPanels = shown ? (shownPanels | panel) : (shownPanels & ~panel);
	}

	public void setEffectPanelShowing(boolean showing) {
		setPanelShown(1, showing);
	}

	public void setModeSelectShowing(boolean showing) {
		setPanelShown(2, showing);
	}

	public void setMultiGridPanelVisible(boolean visible) {
		setPanelShown(4, visible);
	}

	public void setOverlayShown(boolean shown) {
		setPanelShown(8, shown);
	}

    /**
     * Rewrites the image at outputPath. A missing or unreadable file gives false. Every branch
     * opens an EditEngine on the file and releases it afterwards.
     */
    public boolean applyGuideCrop(String outputPath, boolean horizontal, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            // Model 5 maps the centred square into a square half the width: 3000x4000 sends (0,
            // 500, 3000, 3500) to 1500x1500. Success is cropResize returning 0, with no
            // saveCompressed call.
            if (multiGridModel == 5) {
                srcRect.left = 0;
                srcRect.top = (imgSize.height - imgSize.width) / 2;
                srcRect.right = imgSize.width;
                srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
                dstRect.left = 0;
                dstRect.top = 0;
                dstRect.right = imgSize.width / 2;
                dstRect.bottom = imgSize.width / 2;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            } else {
                // Horizontal keeps a full-width band half the width tall: 3000x4000 gives top 1250
                // and bottom 2750. Vertical keeps a centred column half the width wide and as tall
                // as the width: left 750, right 2250, top 500, bottom 3500.
                if (horizontal) {
                    srcRect.left = 0;
                    srcRect.top = (imgSize.height - imgSize.width / 2) / 2;
                    srcRect.right = imgSize.width;
                    srcRect.bottom = srcRect.top + imgSize.width / 2;
                } else {
                    srcRect.left = (imgSize.width - imgSize.width / 2) / 2;
                    srcRect.top = (imgSize.height - imgSize.width) / 2;
                    srcRect.right = srcRect.left + imgSize.width / 2;
                    srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
                }
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            }
            engine.release();
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Crops the image to its centred square. Model 5 resizes it; other models save the crop at
     * quality 95. Model 5 may then cut divider lines into the result.
     */
    public boolean applyGridOverlay(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            if(multiGridModel == 5) {
                dstRect.left = 0;
                dstRect.top = 0;
                // The target side is 1.382 times the width, truncated and bumped to an even
                // number: width 1001 gives 1383, then 1384.
                dstRect.right = (int) (imgSize.width * 1.382f);
                dstRect.bottom = (int) (imgSize.width * 1.382f);
                if(dstRect.right %2 == 1) dstRect.right ++;
                if(dstRect.bottom %2 == 1) dstRect.bottom ++;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            } else {
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            }
            engine.release();
        } else {
            success = false;
        }

        //设置分割线
        int width;
        // Line width comes from "multi_grid_space": "light" 4, "bold" 10, and "none" or anything
        // else 0, which skips the lines.
        String multiGridLineWidth = PrefsUtil.getString("multi_grid_space", "light");
        if(multiGridLineWidth.equals("none")) {
            width = 0;
        } else if (multiGridLineWidth.equals("light")) {
            width = 4;
        } else if (multiGridLineWidth.equals("bold")) {
            width = 10;
        } else {
            width = 0;
        }
        // The size is read again from the file at this point. The colour from
        // "multi_grid_space_color" is white, black or (7, 122, 251), and unknown names give white.
        if(multiGridModel == 5 && width > 0) {
            BitmapUtils.Size2 imgSize1 = BitmapUtils.getImageSize(outputPath);
            if (imgSize1 != null) {
            	String multiGridLineColor = PrefsUtil.getString("multi_grid_space_color", "white");
            	int blue, red, green = 255;
            	if(multiGridLineColor.equals("white")) {
            		blue = 255;
            		red = 255;
            	} else if(multiGridLineColor.equals("black")) {
            		blue = 0;
            		green = 0;
            		red = 0;
            	} else if(multiGridLineColor.equals("blue")) {
            		green = 122;
            		red = 7;
                    blue = 251;
            	} else {
            		blue = 255;
            		red = 255;
            	}

                EditEngine engine = new EditEngine();
                engine.ensureHandle();
                engine.setSource(outputPath, 1);
                engine.setSpaceRGB(red, green, blue);
                // The four points are the edge midpoints of a width-sided square, each moved
                // inward by line width times 1.414. For a 1384 square with width 4 the inset is 5:
                // (5, 692), (692, 5), (1379, 692), (692, 1379). The save result here replaces the
                // earlier success value.
                Point pleft = new Point(0, imgSize1.width / 2);
                Point ptop = new Point(imgSize1.width / 2, 0);
                Point pright = new Point(imgSize1.width, imgSize1.width / 2);
                Point pbottom = new Point(imgSize1.width / 2, imgSize1.width);
                engine.cropFourEdges(pleft.x + (int) (width * 1.414f), pleft.y,
                        ptop.x, ptop.y + (int) (width * 1.414f),
                        pright.x - (int) (width * 1.414f), pright.y,
                        pbottom.x, pbottom.y - (int) (width * 1.414f));

                success = engine.saveCompressed(outputPath, 95);
                engine.release();
            }
        }
        return success;
    }

    /**
     * Crops outputPath to a centred region chosen by comparing numerator with denominator, then
     * saves at quality 95 and returns the save result. If the size cannot be read, the rect stays
     * (0, 0, 0, 0) and the crop still runs.
     */
    public boolean cropImageToRatio(String outputPath, int numerator, int denominator) {
        Rect srcRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

        if (imgSize != null) {
            // numerator > denominator keeps a full-height column height / numerator wide:
            // 3000x4000 with 4 gives width 1000, left 1000, right 2000. numerator < denominator
            // keeps a full-width band width / denominator tall. Equal values keep a centred
            // square.
            if (numerator > denominator) {
                srcRect.left = (imgSize.width - imgSize.height / numerator) / 2;
                srcRect.top = 0;
                srcRect.right = srcRect.left + imgSize.height / numerator;
                srcRect.bottom = imgSize.height;
            } else if (numerator < denominator) {
                srcRect.left = 0;
                srcRect.top = (imgSize.height - imgSize.width / denominator) / 2;
                srcRect.right = imgSize.width;
                srcRect.bottom = srcRect.top + imgSize.width / denominator;
            } else {
                srcRect.left = 0;
                srcRect.top = (imgSize.height -  imgSize.width) / 2;
                srcRect.right = imgSize.width;
                srcRect.bottom = srcRect.top + imgSize.width;
            }
        }

        System.currentTimeMillis();
        EditEngine engine = new EditEngine();
        engine.ensureHandle();
        engine.setSource(outputPath, 1);
        engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        boolean success = engine.saveCompressed(outputPath, 95);
        engine.release();
        return success;
    }

    /**
     * Model 13 saves the centred square at quality 95; any other model maps that square into a
     * square half the width through cropResize.
     */
    public boolean applyCenterCrop(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            if (multiGridModel == 13) {
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            } else {
                dstRect.left = 0;
                dstRect.top = 0;
                dstRect.right = imgSize.width / 2;
                dstRect.bottom = imgSize.width / 2;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            }
            engine.release();
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Keeps a centred full-height column two thirds of the height wide: 3000x4000 gives 2666, left
     * 167, right 2833. It then saves at quality 95.
     */
    public boolean applyPortraitCrop(String outputPath, int multiGridModel) {
        boolean success = false;
        Rect srcRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

        if (imgSize != null) {
            srcRect.left = (imgSize.width - imgSize.height * 2 / 3) / 2;
            srcRect.top = 0;
            srcRect.right =
                    (imgSize.width - imgSize.height * 2 / 3) / 2 + imgSize.height * 2 / 3;
            srcRect.bottom = imgSize.height;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);
            engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
            success = engine.saveCompressed(outputPath, 95);
            engine.release();
        }

        return success;
    }

    /**
     * Keeps a centred full-width band two thirds of the width tall: 3000x4000 gives 2000, top
     * 1000, bottom 3000. It then saves at quality 95.
     */
    public boolean applyHorizontalCrop(String outputPath, int multiGridModel) {
        boolean success = false;
        Rect srcRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width * 2 / 3) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom =
                    (imgSize.height - imgSize.width * 2 / 3) / 2 + imgSize.width * 2 / 3;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);
            engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
            success = engine.saveCompressed(outputPath, 95);
            engine.release();
        }

        return success;
    }
    
    /**
     * The centred square is always mapped into a square half the width through cropResize,
     * whatever the model.
     */
    public boolean applyLeftHalfEffect(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);
            dstRect.left = 0;
            dstRect.top = 0;
            dstRect.right = imgSize.width / 2;
            dstRect.bottom = imgSize.width / 2;
            success = engine.cropResize(
                    dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                    srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            engine.release();
        } else {
            success = false;
        }

        return success;
    }
    
    /**
     * Model 6 saves the centred square at quality 95; other models map it into a square half the
     * width.
     */
    public boolean applyRightHalfEffect(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            if (multiGridModel == 6) {
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            } else {
                dstRect.left = 0;
                dstRect.top = 0;
                dstRect.right = imgSize.width / 2;
                dstRect.bottom = imgSize.width / 2;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            }
            engine.release();
        } else {
            success = false;
        }

        return success;
    }
    
    /**
     * Starts from the centred square. Model 3 instead keeps a full-height column half the height
     * wide, starting (height - width) / 2 from the left: 3000x4000 gives left 500, right 2500.
     * Other models map the square into a square half the height, so 2000x2000.
     */
    public boolean applyBottomHalfEffect(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            // This branch only makes sense when the image is taller than wide, since the left edge
            // is height minus width halved.
            if (multiGridModel == 3) {
                srcRect.left = (imgSize.height - imgSize.width) / 2;
                srcRect.top = 0;
                srcRect.right = (imgSize.height - imgSize.width) / 2 + imgSize.height / 2;
                srcRect.bottom = imgSize.height;
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            } else {
                dstRect.left = 0;
                dstRect.top = 0;
                dstRect.right = imgSize.height / 2;
                dstRect.bottom = imgSize.height / 2;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            }
            engine.release();
        } else {
            success = false;
        }

        return success;
    }
    
	/**
	 * Crops to the centred square and saves at quality 95; a missing size returns false.
	 */
	public boolean applyCenterCropAlt(String outputPath, int multiGridModel) {
		boolean success = false;
		Rect srcRect = new Rect();
		BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

		if (imgSize != null) {
			srcRect.left = 0;
			srcRect.top = (imgSize.height - imgSize.width) / 2;
			srcRect.right = imgSize.width;
			srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
			EditEngine engine = new EditEngine();
			engine.ensureHandle();
			engine.setSource(outputPath, 1);
			engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
			success = engine.saveCompressed(outputPath, 95);
			engine.release();
		}
		return success;
	}

	/**
	 * Same choice as applyRightHalfEffect: model 6 saves the centred square, and other models map
	 * it into a square half the width.
	 */
	public boolean applyLeftHalfAlt(String outputPath, int multiGridModel) {
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
		boolean success;

		if (imgSize != null) {
			srcRect.left = 0;
			srcRect.top = (imgSize.height - imgSize.width) / 2;
			srcRect.right = imgSize.width;
			srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
			EditEngine engine = new EditEngine();
			engine.ensureHandle();
			engine.setSource(outputPath, 1);

			if (multiGridModel == 6) {
				engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
				success = engine.saveCompressed(outputPath, 95);
			} else {
				dstRect.left = 0;
				dstRect.top = 0;
				dstRect.right = imgSize.width / 2;
				dstRect.bottom = imgSize.width / 2;
				success = engine.cropResize(
						dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
						srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
			}
			engine.release();
		} else {
			success = false;
		}

		return success;
	}

    /**
     * Model 5 maps the centred square into a square 1.3 times the width, made even. Other models
     * save the square crop at quality 95.
     */
    public boolean applyZoomCrop(String outputPath, int multiGridModel) {
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
        boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            if (multiGridModel == 5) {
                dstRect.left = 0;
                dstRect.top = 0;
                // Width 1001 gives 1301 after truncation, which is bumped to 1302.
                dstRect.right = (int) (imgSize.width * 1.3f);
                dstRect.bottom = (int) (imgSize.width * 1.3f);
                if (dstRect.right % 2 == 1) dstRect.right++;
                if (dstRect.bottom % 2 == 1) dstRect.bottom++;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            } else {
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            }
            engine.release();
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Crops to the centred square and saves at quality 95; the result is the save result.
     */
    public boolean applyPlainEdit(String outputPath, int multiGridModel) {
        Rect roi = new Rect();
        BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

        roi.left = 0;
        roi.top = (imgSize.height - imgSize.width) / 2;
        roi.right = imgSize.width;
        roi.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
        EditEngine engine = new EditEngine();
        engine.ensureHandle();
        engine.setSource(outputPath, 1);
        engine.crop(roi.left, roi.top, roi.right, roi.bottom);
        boolean saved = engine.saveCompressed(outputPath, 95);
        engine.release();
        if (!saved) {
            return false;
        }
        return true;
    }
    
	/**
	 * Same steps as applyPlainEdit: a centred square crop saved at quality 95.
	 */
	public boolean applyPlainEditAlt(String outputPath, int multiGridModel) {
		Rect roi = new Rect();
		BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);

		roi.left = 0;
		roi.top = (imgSize.height - imgSize.width) / 2;
		roi.right = imgSize.width;
		roi.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
		EditEngine engine = new EditEngine();
		engine.ensureHandle();
		engine.setSource(outputPath, 1);
		engine.crop(roi.left, roi.top, roi.right, roi.bottom);
		boolean saved = engine.saveCompressed(outputPath, 95);
		engine.release();
		if (!saved) {
			return false;
		}
		return true;
	}

	/**
	 * Mirrors applyBottomHalfEffect, with model 1 choosing the full-height column instead of model
	 * 3.
	 */
	public boolean applyTopHalfEffect(String outputPath, int multiGridModel) {
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
		boolean success;

        if (imgSize != null) {
            srcRect.left = 0;
            srcRect.top = (imgSize.height - imgSize.width) / 2;
            srcRect.right = imgSize.width;
            srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
            EditEngine engine = new EditEngine();
            engine.ensureHandle();
            engine.setSource(outputPath, 1);

            if(multiGridModel == 1) {
                srcRect.left = (imgSize.height - imgSize.width) / 2;
                srcRect.top = 0;
                srcRect.right = (imgSize.height - imgSize.width) / 2 + imgSize.height / 2;
                srcRect.bottom = imgSize.height;
                engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                success = engine.saveCompressed(outputPath, 95);
            } else {
                dstRect.left = 0;
                dstRect.top = 0;
                dstRect.right = imgSize.height / 2;
                dstRect.bottom = imgSize.height / 2;
                success = engine.cropResize(
                        dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
                        srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
            }
            engine.release();
        } else {
            success = false;
        }
        return success;
	}
	
	/**
	 * Works out a band of the renderer's area from w and h with integer division. With a 720x960
	 * renderer, w = 4 and h = 3, bottom is (4 - 3) * 960 / 4 = 240 and top is 240 - 960 / 4 = 0,
	 * giving Rect(0, 0, 720, 240).
	 */
	private Rect computeCropRect(int w, int h)
	{
		int displayWidth = renderer.getWidth();
		int displayHeight = renderer.getHeight();
		int displayBottom = (w - h) * displayHeight / w;
		int displayTop = displayBottom - displayHeight / w;

		return new Rect(0, displayTop, displayWidth, displayBottom);
	}
	
	/**
	 * Works like processCapture but always passes true to renderPreview and never queues or sets
	 * an output path; it returns the photo only when rendering succeeds. With no frame yet it
	 * posts a type 0 message and returns null.
	 */
	public ImageItem processGridCapture(CaptureRequest request, int multiGridModel, int w, int h)
	{
		ImageItem result = null;
		if (frameCount < 1) {
			sendMessage(MSG_FRAME_SHOT, 0, 0, null);
			return result;
		}
		currentPhoto = createCaptureRequest(request);
		this.renderer.addObserver(this);
		currentPhoto.engineReady = false;
		Rect r;

		// Models 1 and 2 capture the computed band, and the others the whole frame.
		if (multiGridModel == 1 || multiGridModel == 2) {
			r = computeCropRect(w, h);
		} else {
			r = new Rect(0, 0, renderer.getWidth(), renderer.getHeight());
		}

		if (previewView != null) {
			previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		boolean success = currentPhoto.renderPreview(r.left, r.top, r.width(), r.height(), true);
		if (previewView != null) {
			previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		if(success) {
			result = currentPhoto;
		}
		return result;
	}

	/**
	 * Maps the centred square into a square half the width, made even: width 3002 gives 1501, then
	 * 1502. Success is cropResize returning 0.
	 */
	public boolean applyScaledFilter(String outputPath) {
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		BitmapUtils.Size2 imgSize = BitmapUtils.getImageSize(outputPath);
		boolean success;

		if (imgSize != null) {
			srcRect.left = 0;
			srcRect.top = (imgSize.height - imgSize.width) / 2;
			srcRect.right = imgSize.width;
			srcRect.bottom = imgSize.height - (imgSize.height - imgSize.width) / 2;
			EditEngine engine = new EditEngine();
			engine.ensureHandle();
			engine.setSource(outputPath, 1);
			dstRect.left = 0;
			dstRect.top = 0;
			dstRect.right = (int) (imgSize.width * 0.5f);
			dstRect.bottom = (int) (imgSize.width * 0.5f);
			if(dstRect.right %2 == 1)
				dstRect.right ++;
			if(dstRect.bottom %2 == 1)
				dstRect.bottom ++;
			success = engine.cropResize(
					dstRect.left, dstRect.top, dstRect.right, dstRect.bottom,
					srcRect.left, srcRect.top, srcRect.right, srcRect.bottom) == 0;
			engine.release();
		} else {
			success = false;
		}
		return success;
	}

}
