package milero.activity.capture;

import com.camera.util.OrientationHelper;

import milero.activity.ActivityStack;
import milero.activity.CaptureActivity;

/**
 * The device orientation as the capture screen tracks it.
 */
public final class DeviceOrientation {

	private DeviceOrientation() {
	}

	/**
	 * The rotation, 0, 90, 180 or 270, last reported by the capture screen's orientation helper;
	 * 0 while no capture screen is open.
	 */
	public static int getAngle() {
		CaptureActivity activity = (CaptureActivity) ActivityStack.findActivity(CaptureActivity.class);
		if (activity != null) {
			OrientationHelper helper = activity.getOrientationListener();
			if (helper != null) {
				return helper.getRotation();
			}
		}
		return 0;
	}
}
