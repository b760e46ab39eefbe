package com.display;

import android.view.Display;
import android.view.Surface;

/**
 * Display helpers for the capture screen.
 */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * The display's rotation from its natural orientation, in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Display display) {
		if (display == null) {
			return 0;
		}
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}
}
