package com.camera;

import android.hardware.Camera;

/**
 * The adapter chain call {@link android.hardware.Camera} <-> {@link CameraController}
 */
public class CallbackAdapter implements Camera.AutoFocusCallback, Camera.ErrorCallback,
Camera.PictureCallback, Camera.PreviewCallback, Camera.ShutterCallback {
	/**
	 * Each camera callback is forwarded with this controller in place of the Camera argument.
	 */
	protected CameraController controller;
	protected CameraController.AutoFocusListener autoFocusCallback;
	protected CameraController.PreviewListener previewCallback;
	protected CameraController.ErrorListener errorCallback;
	protected CameraController.PictureListener pictureCallback;
	protected CameraController.ShutterListener shutterCallback;
	
	/**
	 * Constructor.
	 * 
	 * @param controller - the target controller
	 */
	public CallbackAdapter(CameraController controller) {
		super();
		this.controller = controller;
	}

	/**
	 * Sets auto-focus handler.
	 * 
	 * @param callback - the auto-focus handler or NULL for deleting handler
	 */
	public final void setAutoFocusCallback(CameraController.AutoFocusListener callback) {
		// Setting a listener to null makes later callbacks of that kind do nothing.
		this.autoFocusCallback = callback;
	}

	/**
	 * Sets preview frame handler.
	 * 
	 * @param callback - the preview frame handler or NULL for deleting handler
	 */
	public final void setPreviewCallback(CameraController.PreviewListener callback) {
		this.previewCallback = callback;
	}
	
	/**
	 * Sets error handler.
	 * 
	 * @param callback - the error handler or NULL for deleting handler
	 */
	public final void setErrorCallback(CameraController.ErrorListener callback) {
		this.errorCallback = callback;
	}
	
	/**
	 * Sets end picture handler.
	 * 
	 * @param shutter - the shutter handler
	 * @param raw - the raw photo handler 
	 * @param jpeg - the jpeg photo handler 
	 */
	public final void setPictureCallbacks(CameraController.ShutterListener shutter, CameraController.PictureListener raw, CameraController.PictureListener jpeg) {
		this.shutterCallback = shutter;
		// Raw and jpeg share one slot. When both are given, only the raw listener is stored.
		this.pictureCallback = raw != null ? raw : jpeg;
	}

	@Override
	public void onError(int error, Camera camera) {
		// The camera may still call back after the listeners were cleared by release, so a null
		// listener is skipped.
		if (this.errorCallback != null) {
			this.errorCallback.onError(error, this.controller);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.previewCallback != null) {
			this.previewCallback.onPreviewFrame(data, this.controller);
		}
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (this.autoFocusCallback != null) {
			this.autoFocusCallback.onAutoFocus(success, this.controller);
		}
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (this.pictureCallback != null) {
			this.pictureCallback.onPictureTaken(data, this.controller);
		}
	}
	
	@Override
	public void onShutter() {
		if (this.shutterCallback != null) {
			// The shutter listener takes no arguments, so the controller is not passed.
			this.shutterCallback.onShutter();
		}
	}
}
