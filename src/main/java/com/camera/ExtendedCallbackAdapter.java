package com.camera;

import android.hardware.Camera;

/**
 * The extended adapter chain call {@link android.hardware.Camera} <-> {@link CameraController}
 */
public class ExtendedCallbackAdapter extends CallbackAdapter implements Camera.AutoFocusMoveCallback {
	private CameraController.FocusMoveListener focusMoveCallback;

	/**
	 * Constructor.
	 * 
	 * @param controller - the target controller
	 */
	public ExtendedCallbackAdapter(CameraController controller) {
		// CameraController creates this adapter only from API 16, where AutoFocusMoveCallback
		// exists.
		super(controller);
	}
	
	/**
	 * Sets focus-move handler.
	 * 
	 * @param callback - the focus-move handler or NULL for deleting handler
	 */
	public final void setFocusMoveCallback(CameraController.FocusMoveListener callback) {
		this.focusMoveCallback = callback;
	}

    /**
     * Implements the callback adapter for {@link android.hardware.Camera.AutoFocusMoveCallback}.
     */
	@Override
	public void onAutoFocusMoving(boolean start, Camera camera) {
		// Forwards only while a listener is set, and passes the controller instead of the Camera.
		if (this.focusMoveCallback != null) {
			this.focusMoveCallback.onAutoFocusMoving(start, this.controller);
		}
	}
}
