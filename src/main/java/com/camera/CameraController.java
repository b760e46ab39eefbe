package com.camera;

import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import com.camera.parameters.CameraParameters;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The class is a wrapper for {@link android.hardware.Camera}.
 * It forwards camera events to listeners and enumerates the cameras of the device.
 */
public final class CameraController {
	/**
	 * This state is static, so every controller shares one camera. A cameraIndex of -1 means no
	 * camera is open.
	 */
	private static ArrayList<CameraInfo> cameras;
	private static Camera camera;
	private static int cameraIndex = -1;
	
	static {
		// Cameras are enumerated when the class loads, and again each time a camera is opened by
		// facing, so cameras that appear later are found.
		cameras = enumerateCameras();
	}
	
	public interface ErrorListener {
		void onError(int error, CameraController camera);
	}

	public interface AutoFocusListener {
		void onAutoFocus(boolean success, CameraController camera);
	}
	
	public interface FocusMoveListener {
		void onAutoFocusMoving(boolean start, CameraController camera);
	}
	
	public interface PreviewListener {
		void onPreviewFrame(byte[] data, CameraController camera);
	}
	
	public interface PictureListener {
		void onPictureTaken(byte[] data, CameraController camera);
	}
	
	public interface ShutterListener {
		void onShutter();
	}
	
	private CallbackAdapter callbacks;
	private CameraParameters focusManager;

	/**
	 * Releases the camera. All its internal variables and states are cleared.
	 */
	public final void release() {
		// Listeners are cleared and the parameters released before the shared camera is closed.
		// Because the camera is static, this also affects any other controller.
		if (this.callbacks != null) {
			this.callbacks.setErrorCallback(null);
			this.callbacks.setPreviewCallback(null);
			this.callbacks = null;			
		}
		if (this.focusManager != null) {
			this.focusManager.release();
			this.focusManager = null;
		}
		CameraController.releaseCamera();
	}
	
	/**
	 * Constructor.
	 */
	protected CameraController() {
		super();
		
		// AutoFocusMoveCallback exists only from API 16, so the extended adapter is used only
		// there.
		if (Build.VERSION.SDK_INT >= 16) {
	        this.callbacks = new ExtendedCallbackAdapter(this);
	    } else {
	        this.callbacks = new CallbackAdapter(this);
	    }
		this.focusManager = CameraParameters.create();
	}
	
	/**
	 * Gets the parameters manager of this controller.
	 * 
	 * @return the parameters manager.
	 */
	public final CameraParameters getFocusManager() {
		return this.focusManager;
	}
	
	/**
	 * Sets the {@link android.view.SurfaceHolder} to be used for a picture preview.
	 * 
	 * @param holder - camera preview holder
	 */
	public final boolean setPreviewDisplay(SurfaceHolder holder) {
        try {
        	Camera camera = CameraController.getCamera();
        	if(camera != null) {
        		camera.setPreviewDisplay(holder);
        		return true;
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
        return false;
	}
	
	/**
	 * Starts camera preview.
	 */
	public final void startPreview() {
		Camera c = CameraController.getCamera();
        if (c != null) {
        	c.startPreview();
        }
	}
	
	/**
	 * Stops camera preview.
	 */
	public final void stopPreview() {
		Camera c = CameraController.getCamera();
        if (c != null) {
	        c.stopPreview();
	    }
	}
	
	/**
	 * Starts camera auto-focusing.
	 * 
	 * @param handler - handler for tracking auto-focusing completing.
	 */
	public final void autoFocus(AutoFocusListener handler) {
		Camera c = CameraController.getCamera();
        if (c != null && this.callbacks != null) {
			try {
				this.callbacks.setAutoFocusCallback(handler);
				// The adapter is registered instead of the handler, so listeners receive this
				// controller. A null handler unregisters the callback.
				c.autoFocus(handler != null ? this.callbacks : null);
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					handler.onAutoFocus(false, this);
				}
			}
		}
	}
	
	/**
	 * Sets callback for preview frames processing.
	 * 
	 * @param handler - handler for tracking frame completion.
	 */
	public final void setPreviewCallback(PreviewListener handler) {
	    Camera c = CameraController.getCamera();
	    if(c != null && this.callbacks != null) {
	        this.callbacks.setPreviewCallback(handler);
	        // This goes through reflection. Where the method is unavailable nothing is registered,
	        // although the adapter still stores the handler.
	        CameraCompat.setPreviewCallbackWithBuffer(c, handler != null ? this.callbacks : null);
	    }
	}
	
	/**
	 * Sets callback for one-shot preview frames processing.
	 * 
	 * @param handler - handler for tracking frame completion.
	 */
	public final void setOneShotPreviewCallback(PreviewListener handler) {
	    Camera c = CameraController.getCamera();
	    if(c != null && this.callbacks != null) {
	        this.callbacks.setPreviewCallback(handler);
	        c.setOneShotPreviewCallback(handler != null ? this.callbacks : null);
	    }
	}
	
	/**
     * Adds raw preview pixel buffer.
     * 
     * @see {@link #setPreviewCallback(PreviewListener)}
     * @see {@link #setOneShotPreviewCallback(PreviewListener)}
     */
	public final void addCallbackBuffer(byte[] buffer) {
	    Camera c = CameraController.getCamera();
	    if(c != null) {
	        CameraCompat.addCallbackBuffer(c, buffer);
	    }
	}
	
	/**
     * Sets the callback for continuous auto-focus moves (API 16 and later).
     * 
     * @param handler - handler for tracking focus moves, or null.
     */
	public final void setAutoFocusMoveCallback(FocusMoveListener handler) {
	    Camera c = CameraController.getCamera();
	    if(c != null && this.callbacks instanceof ExtendedCallbackAdapter) {
	        ExtendedCallbackAdapter adapter = (ExtendedCallbackAdapter) this.callbacks;
	        adapter.setFocusMoveCallback(handler);
	        c.setAutoFocusMoveCallback(handler != null ? adapter : null);
	    }
	}
	
	/**
     * Sets error callback.
     * 
     * @param handler - handler for tracking errors.
     */
	public final void setErrorCallback(ErrorListener handler) {
	    Camera c = CameraController.getCamera();
	    if(c != null && this.callbacks != null) {
	        this.callbacks.setErrorCallback(handler);
	        c.setErrorCallback(handler != null ? this.callbacks : null);
	    }
	}
	
	/**
     * Takes a picture and reports the camera events to the given handlers.
     * 
     * @param shutter - handler for tracking occur shutter event.
     * @param raw - handler for tracking finish of raw photo data processing.
     * @param jpeg - handler for tracking finish of jpeg photo data processing.
     */
	public final void takePicture(ShutterListener shutter, PictureListener raw, PictureListener jpeg) {
	    Camera c = CameraController.getCamera();
	    if(c != null && this.callbacks != null) {
	        this.callbacks.setPictureCallbacks(shutter, raw, jpeg);
	        // The same adapter is registered for each non-null stage. A null handler leaves that
	        // stage without a callback.
	        c.takePicture(shutter != null ? this.callbacks : null,
	                raw != null ? this.callbacks : null,
                    jpeg != null ? this.callbacks : null);
	    }
	}
	
	/**
     * Cancels auto-focusing immediately.
     */
	public final void cancelAutoFocus() {
	    Camera c = CameraController.getCamera();
	    if(c != null) {
	        // cancelAutoFocus is called only above API 4. On older versions this method does
	        // nothing.
	        if (Build.VERSION.SDK_INT > 4) {
	            c.cancelAutoFocus();
	        }
	    }
	}
	
	/**
     * Sets display orientation.
     * 
     * @param degree - rotated angle.
     */
	public final void setDisplayOrientation(int degree) {
	    Camera c = CameraController.getCamera();
	    if(c != null) {
	        // setDisplayOrientation is called only above API 7. On older versions the degree is
	        // ignored.
	        if (Build.VERSION.SDK_INT > 7) {
	            c.setDisplayOrientation(degree);
	        }
	    }
	}
	
	/**
     * Gets information about the current camera.
     * 
     * @return cameraInfo - information about camera parameters.
     */
	public final CameraInfo getCameraInfo() {
		// This returns a copy, so callers cannot change the enumerated entry. It returns null
		// while no camera is open.
		return CameraController.cameraIndex < 0 || CameraController.cameraIndex >= CameraController.cameras.size() ? null 
				: new CameraInfo(CameraController.cameras.get(CameraController.cameraIndex));
	}
	
	private static ArrayList<CameraInfo> enumerateCameras() {
		ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();

		CameraInfo info;
		// Without the reflective count this is 1, which gives a single entry with the default back
		// facing and orientation 0.
		int count = CameraCompat.getNumberOfCameras();
		for(int i = 0; i < count; i++) {
			info = new CameraInfo();
			CameraCompat.fillCameraInfo(i, info);
			cameras.add(info);
		}
		return cameras;
	}
	
	/**
	 * Opens the camera with the given index, falling back to the default camera.
	 * 
	 * @throws CameraException if camera has not opened.
	 * 
	 * @return controller - camera controller or null if camera has not opened.
	 */
	public static final CameraController openCamera(int cameraIndex) throws CameraException {
		// Any open camera is released first, because only one camera is held at a time.
		CameraController.releaseCamera();
		Camera camera = null;
		try {
			// Opening by index needs API above 8 and an index below the enumerated count.
			// Otherwise the default camera is tried.
			if (cameraIndex < CameraController.cameras.size() && Build.VERSION.SDK_INT > 8) {
				camera = CameraCompat.openCamera(cameraIndex);
				CameraController.cameraIndex = cameraIndex;
			}
			if(camera == null) {
				camera = Camera.open();
				// When the default open is used, the recorded index is always 0, whatever index
				// was requested.
				CameraController.cameraIndex = 0;
			}
			CameraController.camera = camera;
			// If nothing was opened, the index goes back to -1 so that getCameraInfo and
			// isFrontCamera report no camera.
			if(CameraController.camera == null) CameraController.cameraIndex = -1;
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the state is reset to no camera before the exception is wrapped and
			// rethrown.
			CameraController.cameraIndex = -1;
			CameraController.camera = null;
			throw new CameraException(e);
		}
		// Each successful open returns a new controller, but all controllers share the static
		// camera.
		return CameraController.camera != null ? new CameraController() : null;
	}
	
	/**
	 * Close the connection with the camera.
	 */
	public static final void releaseCamera() {
	    if(CameraController.camera != null) {
	        CameraController.camera.release();
	        CameraController.camera = null;
	    }
	    // The index is cleared even when no camera was open.
	    CameraController.cameraIndex = -1;
	}
	
	/**
	 * Gets the current camera.
	 * 
	 * @return camera - the current camera.
	 */
	public static final Camera getCamera() {
	    return CameraController.camera;
	}
	
	/**
	 * Opens camera for taking photos from front side.
	 * 
	 * @throws CameraException if camera has not opened.
	 * 
	 * @return controller - camera controller or null if camera has not opened.
	 */
	public static final CameraController openFrontCamera() throws CameraException {
		CameraController.cameras = enumerateCameras();
		int id = CameraController.getFrontCameraId();
		// If no front camera is enumerated, camera 0 is opened instead.
		return id > -1 ? CameraController.openCamera(id) : CameraController.openCamera(0); 
	}
	
	/**
	 * Opens camera for taking photos from back side.
	 * 
	 * @throws CameraException if camera has not opened.
	 * 
	 * @return controller - camera controller or null if camera has not opened.
	 */
	public static final CameraController openBackCamera() throws CameraException {
		CameraController.cameras = enumerateCameras();
		int id = CameraController.getBackCameraId();
		// If no back camera is enumerated, camera 0 is opened instead.
		return id > -1 ? CameraController.openCamera(id) : CameraController.openCamera(0);
	}
	
	/**
     * Gets the count of cameras of device
     * 
     * @return count - count of cameras.
     */
	public static final int getCameraCount() {
		return CameraController.cameras.size();
	}

	/**
	 * Counts back cameras.
	 * 
	 * @return count - count of back cameras.
	 */
	public static final int getBackCameraCount() {
		int count = 0;
		for (int i = 0; i < CameraController.cameras.size(); i++) {
			if (CameraController.cameras.get(i).facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks front camera
	 * 
	 * @return true - the front camera exists.
	 */
	public static final boolean hasFrontCamera() {
		boolean result = false;
		for (int i = 0; i < CameraController.cameras.size(); i++) {
			if (CameraController.cameras.get(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gets the front camera identifier.
	 * 
	 * @return identifier - front camera identifier.
	 */
	public static final int getFrontCameraId() {
		for (int i = 0; i < CameraController.cameras.size(); i++) {
			if (CameraController.cameras.get(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the back camera identifier.
	 * 
	 * @return identifier - back camera identifier.
	 */
	public static final int getBackCameraId() {
		for (int i = 0; i < CameraController.cameras.size(); i++) {
			if (CameraController.cameras.get(i).facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks that the current camera is front.
	 * 
	 * @return true - the current camera is front.
	 */
	public static final boolean isFrontCamera() {
		// This bound check also covers the -1 index used when no camera is open.
		if (CameraController.cameraIndex >= 0 && CameraController.cameraIndex < CameraController.cameras.size()) {
			CameraInfo info = CameraController.cameras.get(CameraController.cameraIndex);
			return info != null && info.facing == CameraInfo.CAMERA_FACING_FRONT;
		}
		return false;
	}
}
