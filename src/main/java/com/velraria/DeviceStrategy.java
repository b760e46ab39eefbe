/*
 * Chooses camera preview and picture sizes for a CameraParameters object taken from a
 * CameraController. configure must run first: it stores the parameters and picks a preview size
 * either from the screen's pixel count or from its aspect ratio, depending on the mode the
 * constructor saved. configurePictureSize, reached through setListener, then picks a picture size.
 * Several picture-size choices are saved in preferences per camera facing, so a saved size is
 * reused without probing.
 */
package com.velraria;

import android.content.Context;
import android.graphics.Point;

import com.camera.CameraController;
import com.camera.Size;
import com.camera.parameters.CameraParameters;
import com.alletro.CameraCapture;
import com.alletro.render.PictureCapabilityChecker;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceStrategy {
	private CameraParameters parameters = null;

	// 2 picks the preview size from the screen resolution, any other value from the screen aspect ratio
	public DeviceStrategy(int configAspectRatio) {
		// The mode is written to preferences rather than kept in a field, and configure reads it
		// back with 2 as the default.
		PrefsUtil.putInt("strategyAspectRatio", configAspectRatio);
	}

	public void configure(Context context, CameraController controller) {
		parameters = controller.getFocusManager();
		// With no parameters nothing is configured, and configurePictureSize later does nothing
		// either.
		if (parameters != null) {
			if (PrefsUtil.getInt("strategyAspectRatio", 2) == 2) {
				chooseBestPreviewSize(context);
			} else {
				applyPreviewSizeByAspect(context);
			}
		}
	}

	private void chooseBestPreviewSize(Context context) {
		final List<Size> supportedSizes = parameters.getSupportedPreviewSizes();
		final Size previewSize = parameters.getPreviewSize();

		int horizontalSize = 320;
		int verticalSize = 240;
		boolean optimized = false;

		// densityDpi holds the screen's pixel count, short side times long side. A 320x480 screen
		// gives 153600, which lands in the middle range; 480x800 gives 384000, above 480*480, so
		// 640x480 becomes an inexact target.
		final int densityDpi = ApplicationUtils.getScreenShortSide() * ApplicationUtils.getScreenLongSide();

		if (densityDpi < 320 * 360) {
			optimized = false;
			horizontalSize = 320;
			verticalSize = 240;
		} else if (densityDpi < 480 * 480) {
			if (hasPreviewSize(480, 320, supportedSizes)) {
				optimized = true;
				horizontalSize = 480;
				verticalSize = 320;
			} else if (hasPreviewSize(320, 240, supportedSizes)) {
				optimized = true;
				horizontalSize = 320;
				verticalSize = 240;
			} else {
				optimized = false;
				horizontalSize = 640;
				verticalSize = 480;
			}
		}
		else {
			optimized = false;
			horizontalSize = 640;
			verticalSize = 480;
		}

		if (optimized) {
			// An optimized size was found by hasPreviewSize among the supported sizes, so it is
			// copied directly; otherwise the loop below searches.
			previewSize.width = horizontalSize;
			previewSize.height = verticalSize;
		} else {
			int widthMinDifference = Integer.MAX_VALUE;
			int heightMinDifference = Integer.MAX_VALUE;
			double PMinDifference = Double.MAX_VALUE;

			// a size wins when at least two of width, height and aspect ratio come closer
			for (Size s : supportedSizes) {
				final int widthDifference = Math.abs(s.width - horizontalSize);
				final int heightDifference = Math.abs(s.height - verticalSize);
				final double pDifference = 1.0 * s.width * verticalSize / (s.height * horizontalSize);

				int score = 0;
				// The first size always wins because every difference is within the starting
				// maxima. With target 640x480: 800x600 wins first; 640x480 then beats its width
				// and height and scores 2; 720x480 only ties the height, scores 1, and 640x480
				// stays.
				if (widthDifference <= widthMinDifference) {
					++score;
				}
				if (heightDifference <= heightMinDifference) {
					++score;
				}
				if (Math.abs(pDifference - 1) < PMinDifference) {
					++score;
				}

				if (score > 1) {
					widthMinDifference = widthDifference;
						heightMinDifference = heightDifference;
					PMinDifference = Math.abs(pDifference - 1);
					previewSize.setSize(s);
				}
			}
		}
		try {
			// this device (GT-I9000) gets half of the chosen preview size
			if (DeviceHelper.deviceId == 33591296) {
				parameters.setPreviewSize(previewSize.width / 2,
						previewSize.height / 2);
			} else {
				parameters.setPreviewSize(previewSize.width,
						previewSize.height);
			}
			FileLogger.verbose("DeviceStrategy", "preview size = " + parameters.getPreviewSize().toString());
		} catch (Exception e) {
			FileLogger.verbose("DeviceStrategy", "initialize preview size = " + e.getMessage());
		}
	}

	private boolean hasPreviewSize(int width, int height, List<Size> sizes) {
		for (Size size : sizes) {
			if (size.width == width && size.height == height) {
				return true;
			}
		}
		return false;
	}

	private void applyPreviewSizeByAspect(Context context) {
		final Point realScreenSize = ApplicationUtils.getRealScreenSize(context);
		final List<Size> supportedSizes = parameters.getSupportedPreviewSizes();

		Size previewSize;
		// The choice between a screen-ratio and a 4:3 preview is stored per camera facing; with no
		// stored value, the parameters' isFullScreenAspectRatio for the real screen size decides.
		String key = CameraController.isFrontCamera() ? "is_front_full_screen_aspect_ratio"
				: "is_back_full_screen_aspect_ratio";
		Point point = ApplicationUtils.getRealScreenSize(context);
		if (PrefsUtil.getBoolean(key, parameters.isFullScreenAspectRatio(point.x, point.y))) {
			// size with the screen's aspect ratio
			previewSize = findSizeByAspectRatio(supportedSizes, realScreenSize.x, realScreenSize.y);
		} else {
			// 4:3 size based on the screen's short side
			final int side = Math.min(realScreenSize.x, realScreenSize.y);
			// A 1080x1920 screen gives side 1080 and a 1440x1080 target.
			previewSize = findSizeByAspectRatio(supportedSizes, side * 4 / 3, side);
		}

		// A null size from findSizeByAspectRatio makes the width access throw inside this try, so
		// it is only logged.
		try {
			if (DeviceHelper.deviceId == 33591296) {
				parameters.setPreviewSize(previewSize.width / 2,
						previewSize.height / 2);
			} else {
				parameters.setPreviewSize(previewSize.width,
						previewSize.height);
			}
			FileLogger.verbose("DeviceStrategy", "preview size = " + parameters.getPreviewSize().toString());
		} catch (Exception e) {
			FileLogger.verbose("DeviceStrategy", "initialize preview size = " + e.getMessage());
		}
	}

	private Size findSizeByAspectRatio(List<Size> sizes, int width, int height) {
		Size previewSize = null;
		if (sizes != null) {
			final int maxSide = Math.max(width, height);
			final int minSide = Math.min(width, height);
			// The target ratio is long side over short side and each size's ratio is width over
			// height, so sizes are read as landscape.
			final double targetAspectRatio = 1.0 * maxSide / minSide;
			for (Size s : sizes) {
				double sizeAspectRatio = 1.0 * s.width / s.height;
				// Takes the first listed size strictly smaller than the target on both sides with
				// a ratio within 0.01, not the largest; for a 1440x1080 target, 1280x960 qualifies
				// but 1440x1080 does not.
				if (s.width < maxSide && s.height < minSide
						&& Math.abs(sizeAspectRatio - targetAspectRatio) <= 0.01) {
					previewSize = s;
					break;
				}
			}

			// With no such size, the size whose height is closest to the short side is used; a
			// null list gives null.
			if (previewSize == null) {
				previewSize = findClosestHeight(sizes, minSide);
			}
		}
		return previewSize;
	}

	private Size resolveSuperPictureSize(ArrayList<Size> supportSizes) {
		Size pictureSize = new Size(1280, 960);
		String key = "back_superpicsize";
		if (CameraController.isFrontCamera()) {
			key = "front_superpicsize";
		}

		String valueStr = PrefsUtil.getString(key, "");
		if (valueStr != null && valueStr.length() > 0) {
			pictureSize.setSize(valueStr);
		} else {
			PictureCapabilityChecker checker = new PictureCapabilityChecker();
			for (Size s : supportSizes) {
				// When the checker is unavailable, every size is skipped and 1280x960 is returned.
				if (!checker.isAvailable()) {
					continue;
				}

				if (checker.canDecode(s.width, s.height)) {
					// first decodable 4:3 size
					if (s.width * 3 == s.height * 4) {
						pictureSize.setSize(s);
						// Only a found size is saved, so when none qualifies the probing runs
						// again on the next call.
						PrefsUtil.putString(key, s.toString());
						break;
					}
				}
			}
			checker.release();
			checker = null;
		}
		return pictureSize;
	}

	/**
	 * The capture object is told the picture size that suits the preview size chosen in configure.
	 */
	public void setListener(CameraCapture camera) {
		configurePictureSize(camera);
	}

	public void configurePictureSize(CameraCapture camera) {
		if (parameters != null) {
			Size pictureSize = null;
			parameters.setPictureFormat(256);
			// With no stored preference, ApplicationUtils.isMultiCoreHighMemory decides.
			boolean needHighResolution = PrefsUtil.getBoolean("save_high_resolution",
					ApplicationUtils.isMultiCoreHighMemory());
			if (needHighResolution) {
				pictureSize = resolveSuperPictureSize(parameters.getSupportedPictureSizes());
			} else {
				final Size previewSize = parameters.getPreviewSize();

				// picture aspect ratio should be same as preview
				final int pictureAspectH = previewSize.width * 1500 / previewSize.height;
				pictureSize = findNormalPictureSize(parameters.getSupportedPictureSizes(), pictureAspectH, 1500, true);
			}

			if (pictureSize != null) {
				camera.setPictureSize(pictureSize.width, pictureSize.height);
				FileLogger.verbose("DeviceStrategy", "picture size = " + pictureSize.toString());
			}
		}
	}

	private Size findNormalPictureSize(List<Size> supportSizes, int width, int height, boolean lowMemory) {
		Size pictureSize = new Size(1280, 960);
		String key = "back_normalpicsize";
		if (CameraController.isFrontCamera()) {
			key = "front_normalpicsize";
		}

		String valueStr = PrefsUtil.getString(key, "");
		if (valueStr != null && valueStr.length() > 0) {
			pictureSize.setSize(valueStr);
		} else if (supportSizes != null) {
			final double targetAR = (width > height) ? (1.0 * width / height) : (1.0 * height / width);
			final int minSide = Math.min(width, height);
			PictureCapabilityChecker checker = new PictureCapabilityChecker();
			Size currentSize = null;
			double currentDiff = Double.MAX_VALUE;
			// Sizes more than 0.01 off the target ratio are skipped. A strictly smaller height gap
			// is needed to replace the current pick, so the earlier of two equal gaps stays.
			for (Size s : supportSizes) {
				final double aspectRatio = 1.0 * s.width / s.height;
				if (Math.abs(aspectRatio - targetAR) > 0.01) {
					continue;
				}
				// decodable size whose height is closest to the short side; without lowMemory the first one is taken
				if (Math.abs(s.height - minSide) < currentDiff && checker.isAvailable()
						&& checker.canDecode(s.width, s.height)) {
					currentDiff = Math.abs(s.height - minSide);
					currentSize = s;
					if (!lowMemory) {
						break;
					}
				}
			}

			checker.release();
			checker = null;
			// With no decodable size at the ratio, the closest height at any ratio is used and
			// written under the key; a size found by the loop is returned without being stored.
			if (currentSize == null) {
				currentSize = findClosestHeight(supportSizes, minSide);
				if (currentSize != null) {
					PrefsUtil.putString(key, currentSize.toString());
				}
			}
			pictureSize = currentSize;
		} else {
			pictureSize = null;
		}
		return pictureSize;
	}

	private Size findClosestHeight(List<Size> sizes, int val) {
		double minDiff = Double.MAX_VALUE;
		Size candidate = null;
		for (Size s : sizes) {
			// The strict comparison keeps the first of equally close sizes. Heights 720 and 1080
			// with val 1000 give the 1080 size, and an empty list gives null.
			if (minDiff > Math.abs(s.height - val)) {
				minDiff = Math.abs(s.height - val);
				candidate = s;
			}
		}
		return candidate;
	}
}
