package com.camera;

/**
 * An alternative class for {@link android.hardware.Camera.CameraInfo}.
 */
public final class CameraInfo {

	/**
	 * The facing of the camera is opposite to that of the screen.
	 */
	public static final int CAMERA_FACING_BACK = 0;

	/**
	 * The facing of the camera is the same as that of the screen.
	 */
	public static final int CAMERA_FACING_FRONT = 1;

	/**
	 * The direction that the camera faces to.
	 * 
	 * It should be {@link #CAMERA_FACING_BACK} or {@link #CAMERA_FACING_FRONT}.
	 */
	public int facing;

	/**
	 * The orientation of the camera image.
	 * 
	 * This defines the correction angle which the image must be rotated clock-wise 
	 * to be shown correctly in the display in its natural orientation. 
	 *
	 * For example, suppose a device has a naturally tall screen. 
	 * The backfacing camera sensor is mounted in landscape. 
	 * You are looking at the screen. 
	 * If the top side of the camera sensor is aligned with the right edge of the screen in natural orientation, 
	 * the value should be 90. 
	 * If the top side of a front-facing camera sensor is aligned with the right of the screen, 
	 * the value should be 270.
	 */
	public int orientation;
	
    /**
     * Constructor.
     */
	public CameraInfo() {
		super();
		// These defaults remain when the reflective lookup fails. The facing values are compared
		// against android.hardware.Camera.CameraInfo constants, so they must match them.
		this.facing = CameraInfo.CAMERA_FACING_BACK;
		this.orientation = 0;
	}
	
    /**
     * Constructor.
     * 
     * @param info - the source information
     */
	public CameraInfo(CameraInfo info) {
		super();
		// The source must be non-null. Both fields are copied, so changing the copy leaves the
		// source untouched.
		this.facing = info.facing;
		this.orientation = info.orientation;
	}
}
