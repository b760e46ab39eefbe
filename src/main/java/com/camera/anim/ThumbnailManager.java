/*
 * Caches square JPEG thumbnails for image files in the app's thumbnail folder, one file per image,
 * named from a hash of the image path. createThumbnail decodes the image at the current thumb size
 * and hands it to saveThumbnail; getThumbnail reads the cached file back, optionally discarding it
 * when its timestamp has drifted from the image's; deleteThumbnail removes it. updateThumbSize
 * resizes the shared thumbWidth and thumbHeight used when decoding, which only affects thumbnails
 * created afterwards.
 */
package com.camera.anim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import wshz.share.utils.CommonUtil;

/**
 * Create and manager thumbnail.
 */
public class ThumbnailManager {

	public static int thumbWidth = 108;
	public static int thumbHeight = 108;

	public static void updateThumbSize() {
		// three thumbnails per row, rounded down to a multiple of 10
		thumbWidth = (ApplicationUtils.getScreenShortSide() - ApplicationUtils
                .dpToPx(0) * 2) / 3
                - ApplicationUtils.dpToPx(3) * 2;
        // Example: with a short side of 1080 and dpToPx(0) and dpToPx(3) giving 0 and 9, 1080 / 3
        // - 18 = 342, which rounds down to 340.
        int sizeInt = thumbWidth / 10;
        thumbWidth = sizeInt * 10;
        thumbHeight = thumbWidth;
	}

	public static String getThumbnailPath(String imagePath) {
		String cacheDir = null;
		String cacheName = null;
		String thumbnailPath = null;

		if (imagePath == null) {
			return null;
		}

		cacheDir = MediaFiles.getThumbDir();
		cacheName = CommonUtil.getMd5(imagePath);
		// A 32-character hex digest is cut to its first 16 characters; the name gets no extension.
		if (cacheName != null && cacheName.length() == 32) {
			cacheName = cacheName.substring(0, 16);
		}

		thumbnailPath = cacheDir.concat(cacheName);
		return thumbnailPath;
	}

	public static Bitmap getThumbnail(String imagePath, boolean expire1minute) {
		Bitmap bitmap = null;
		String thumbnailPath = null;
		File thumbnailFile = null;
		File imageFile = null;

		thumbnailPath = getThumbnailPath(imagePath);
		thumbnailFile = new File(thumbnailPath);
		if (!thumbnailFile.exists()) {
			return bitmap;
		}

		if (expire1minute) {
			imageFile = new File(imagePath);
			// 检查缩略图是否过期
			if (imageFile.exists()) {
				// 如果原始图片与缩略图的修改时间相差超过一分钟则认为缩略图过期。
				long dt = imageFile.lastModified() - thumbnailFile.lastModified();
				// Either direction counts, so an image edited after its thumbnail, or a thumbnail
				// newer than its image by more than a minute, both lead to deletion and a null
				// result.
				if (Math.abs(dt) > 60000) {
					Log.w("ThumbnailManager", "getThumbnailBitmap : thumbnail out of date ! detete it !");
					thumbnailFile.delete();
					return bitmap;
				}
			}
		}

		// 读取缩略图
		bitmap = BitmapFactory.decodeFile(thumbnailPath);
		return bitmap;
	}

	public static boolean createThumbnail(String imagePath) {
		boolean ret = false;
		Bitmap bitmap = null;

		bitmap = loadScaledBitmap(imagePath);
		ret = saveThumbnail(bitmap, imagePath);

		// recycle
		BitmapUtils.recycleBitmap(bitmap);
		return ret;
	}

	public static boolean saveThumbnail(Bitmap bitmap, String imagePath) {
		boolean ret = false;
		boolean callerCreated = false;
		File thumbnailFile = null;
		FileOutputStream fileOutputStream = null;

		if (bitmap == null || imagePath == null) {
			return ret;
		}

		thumbnailFile = new File(getThumbnailPath(imagePath));
		// An existing thumbnail is never overwritten: callerCreated stays false, nothing is
		// written, and the method returns false.
		if (!thumbnailFile.exists()) {
			try {
				callerCreated = thumbnailFile.createNewFile();
				ret = callerCreated;
			} catch (IOException e) {
				Log.w("ThumbnailHelper",
						"cannot createNewFile: " + thumbnailFile.getAbsolutePath() + ", e: " + e.getMessage());
				callerCreated = false;
				ret = callerCreated;
			}
		}

		if (callerCreated) {
			try {
				fileOutputStream = new FileOutputStream(thumbnailFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				callerCreated = false;
				fileOutputStream = null;
				ret = callerCreated;
			}

			if (callerCreated && fileOutputStream != null) {
				ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					ret = false;
				}
			} else {
				ret = false;
			}
			// A failed compress or close deletes the new file, so no partial thumbnail is left for
			// getThumbnail to read.
			if (!ret) {
				thumbnailFile.delete();
			}

		}

		return ret;
	}

	public static boolean deleteThumbnail(String imagePath) {
		String thumbnailPath = null;
		File thumbnailFile = null;

		thumbnailPath = getThumbnailPath(imagePath);
		if (thumbnailPath != null) {
			thumbnailFile = new File(thumbnailPath);

			return thumbnailFile.delete();
		} else {
			return false;
		}
	}

	public static Bitmap loadScaledBitmap(String imagePath) {
		Bitmap.Config bitmapConfig;

		int type = MediaFiles.getExtensionType(imagePath);

		// PNG keeps ARGB_8888 so transparency survives decoding; other formats use RGB_565, half
		// the bytes per pixel.
		if (type == MediaFiles.FORMAT_PNG) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		} else {
			bitmapConfig = Bitmap.Config.RGB_565;
		}
		return BitmapUtils.decodeFill(imagePath, thumbWidth, thumbHeight, bitmapConfig);
	}

}
