/*
 * Gives a null-tolerant view of the open camera's settings. create takes the camera from
 * CameraController. Every getter then reads a fresh copy of the parameters, and every setter
 * changes that copy and writes it straight back. After release, or when reading fails, getters
 * fall back to null, 0, false, an empty list or the caller's default, and setters do nothing.
 * Sizes are copied into the app's own Size type, so callers never hold platform size objects.
 */
package com.camera.parameters;

import android.hardware.Camera;

import com.camera.CameraController;
import com.camera.FocusArea;
import com.camera.Size;
import com.camera.anim.FileLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters manager of the open camera. There is no commit call: every setter reads the
 * current {@link android.hardware.Camera.Parameters}, changes them and writes them back at once.
 */
public final class CameraParameters {
	/**
	 * Set to null by release. From then on read returns null, so each call takes its fallback
	 * without touching the camera.
	 */
	private Camera camera;

	private CameraParameters(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Creates the manager of the camera that {@link CameraController} holds open, or null when no
	 * camera is open.
	 */
	public static CameraParameters create() {
		Camera camera = CameraController.getCamera();
		return camera != null ? new CameraParameters(camera) : null;
	}

	public void release() {
		camera = null;
	}

	/**
	 * Reads a new copy on each call, so a getter sees what an earlier setter wrote. A platform
	 * exception is logged and turned into null.
	 */
	private Camera.Parameters read() {
		if (camera == null) {
			return null;
		}
		try {
			return camera.getParameters();
		} catch (RuntimeException e) {
			FileLogger.error("CameraParameters", "getParameters failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Callers reach this only after read gave a non-null copy, so camera is set. A
	 * RuntimeException from the platform is logged and swallowed, so setters report no failure.
	 */
	private void write(Camera.Parameters params) {
		try {
			camera.setParameters(params);
		} catch (RuntimeException e) {
			FileLogger.error("CameraParameters", "setParameters failed: " + e.getMessage());
		}
	}

	private static Size toSize(Camera.Size size) {
		return size != null ? new Size(size.width, size.height) : null;
	}

	/**
	 * Never returns null: a missing list gives an empty one, so callers can loop over the result
	 * without a check.
	 */
	private static ArrayList<Size> toSizes(List<Camera.Size> sizes) {
		ArrayList<Size> result = new ArrayList<Size>();
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				result.add(new Size(s.width, s.height));
			}
		}
		return result;
	}

	/** A new Size each call, so the caller may change it freely. */
	public Size getPreviewSize() {
		Camera.Parameters p = read();
		return p != null ? toSize(p.getPreviewSize()) : null;
	}

	public void setPreviewSize(int width, int height) {
		Camera.Parameters p = read();
		if (p != null) {
			p.setPreviewSize(width, height);
			write(p);
		}
	}

	public List<Size> getSupportedPreviewSizes() {
		Camera.Parameters p = read();
		return toSizes(p != null ? p.getSupportedPreviewSizes() : null);
	}

	public ArrayList<Size> getSupportedPictureSizes() {
		Camera.Parameters p = read();
		return toSizes(p != null ? p.getSupportedPictureSizes() : null);
	}

	public Size getPictureSize() {
		Camera.Parameters p = read();
		return p != null ? toSize(p.getPictureSize()) : null;
	}

	public void setPictureSize(int width, int height) {
		Camera.Parameters p = read();
		if (p != null) {
			p.setPictureSize(width, height);
			write(p);
		}
	}

	public void setPictureFormat(int format) {
		Camera.Parameters p = read();
		if (p != null) {
			p.setPictureFormat(format);
			write(p);
		}
	}

	public void setJpegQuality(int quality) {
		Camera.Parameters p = read();
		if (p != null) {
			p.setJpegQuality(quality);
			write(p);
		}
	}

	public void setPreviewFormat(int format) {
		Camera.Parameters p = read();
		if (p != null) {
			p.setPreviewFormat(format);
			write(p);
		}
	}

	public int getPreviewFormat() {
		Camera.Parameters p = read();
		return p != null ? p.getPreviewFormat() : 0;
	}

	/**
	 * True when a supported preview size has the aspect ratio of the given screen size (long side
	 * over short side, within 0.01), so the preview can fill the screen.
	 */
	public boolean isFullScreenAspectRatio(int width, int height) {
		// Compares long side over short side, so orientation does not matter. A 1080x1920 screen
		// gives 1.777..., and a 1280x720 preview also gives 1.777... and matches. A 640x480
		// preview gives 1.333 and does not. With no camera the list is empty and the result is
		// false.
		double target = 1.0 * Math.max(width, height) / Math.min(width, height);
		for (Size s : getSupportedPreviewSizes()) {
			double ratio = 1.0 * Math.max(s.width, s.height) / Math.min(s.width, s.height);
			if (Math.abs(ratio - target) <= 0.01) {
				return true;
			}
		}
		return false;
	}

	public String getFlashMode() {
		Camera.Parameters p = read();
		return p != null ? p.getFlashMode() : null;
	}

	public void setFlashMode(String mode) {
		Camera.Parameters p = read();
		// A null mode is ignored. Unlike in setFocusMode, the mode is not checked against the
		// supported list.
		if (p != null && mode != null) {
			p.setFlashMode(mode);
			write(p);
		}
	}

	public boolean isFlashModeSupported(String mode) {
		Camera.Parameters p = read();
		return p != null && isSupported(mode, p.getSupportedFlashModes());
	}

	/**
	 * Fills the given list with the flash modes that the camera supports.
	 */
	public void getSupportedFlashModes(List modes) {
		Camera.Parameters p = read();
		List<String> supported = p != null ? p.getSupportedFlashModes() : null;
		// Adds to whatever the list already holds, without clearing it. Adds nothing when the
		// camera reports no flash modes.
		if (supported != null) {
			modes.addAll(supported);
		}
	}

	public void setFocusMode(String mode) {
		Camera.Parameters p = read();
		// A mode the camera does not list is dropped without any message.
		if (p != null && isSupported(mode, p.getSupportedFocusModes())) {
			p.setFocusMode(mode);
			write(p);
		}
	}

	public String getFocusMode() {
		Camera.Parameters p = read();
		return p != null ? p.getFocusMode() : null;
	}

	public boolean isFocusModeSupported(String mode) {
		Camera.Parameters p = read();
		return p != null && isSupported(mode, p.getSupportedFocusModes());
	}

	/**
	 * A null list, which the platform gives when the camera reports no values, counts as
	 * unsupported.
	 */
	private static boolean isSupported(String value, List<String> values) {
		return values != null && values.contains(value);
	}

	/**
	 * The metering mode is a vendor key; it is written only where the camera lists the value.
	 */
	public void setMeteringMode(String mode) {
		Camera.Parameters p = read();
		// The vendor key holds one comma-separated string, and contains tests for a substring of
		// it rather than for a whole listed value.
		String values = p != null ? p.get("metering-values") : null;
		if (values != null && values.contains(mode)) {
			p.set("metering", mode);
			write(p);
		}
	}

	/**
	 * Wraps the one area, with its weight, in the list form the platform setters take.
	 */
	private static List<Camera.Area> toAreas(FocusArea area) {
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(area.area, area.weight));
		return areas;
	}

	public void setFocusArea(FocusArea area) {
		Camera.Parameters p = read();
		// A maximum of 0 means the camera accepts no focus areas, so nothing is written.
		if (p != null && area != null && p.getMaxNumFocusAreas() > 0) {
			p.setFocusAreas(toAreas(area));
			write(p);
		}
	}

	public void setMeteringArea(FocusArea area) {
		Camera.Parameters p = read();
		if (p != null && area != null && p.getMaxNumMeteringAreas() > 0) {
			p.setMeteringAreas(toAreas(area));
			write(p);
		}
	}

	/**
	 * The old way of turning the picture: a vendor orientation key plus the rotation.
	 */
	public void setRotationMode(String orientation, int rotation) {
		Camera.Parameters p = read();
		if (p != null) {
			p.set("orientation", orientation);
			p.setRotation(rotation);
			write(p);
		}
	}

	public boolean isAeLockSupported() {
		Camera.Parameters p = read();
		return p != null && p.isAutoExposureLockSupported();
	}

	public boolean isAwbLockSupported() {
		Camera.Parameters p = read();
		return p != null && p.isAutoWhiteBalanceLockSupported();
	}

	public int getZoom() {
		Camera.Parameters p = read();
		return p != null ? p.getZoom() : 0;
	}

	public void setZoom(int zoom) {
		Camera.Parameters p = read();
		if (p != null && p.isZoomSupported()) {
			// Clamps into 0..max. With a maximum of 30, 45 becomes 30 and -3 becomes 0.
			p.setZoom(Math.max(0, Math.min(zoom, p.getMaxZoom())));
			write(p);
		}
	}

	public int getMaxZoom() {
		Camera.Parameters p = read();
		// Also gives 0 when the camera has no zoom, so a caller's zoom range collapses to 0..0.
		return p != null && p.isZoomSupported() ? p.getMaxZoom() : 0;
	}

	public String get(String key, String defaultValue) {
		Camera.Parameters p = read();
		String value = p != null ? p.get(key) : null;
		// The default covers both a missing key and a camera that cannot be read.
		return value != null ? value : defaultValue;
	}

	public void set(String key, String value) {
		Camera.Parameters p = read();
		if (p != null) {
			p.set(key, value);
			write(p);
		}
	}
}
