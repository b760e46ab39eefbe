/*
 * Decodes image files, streams and byte arrays into Android bitmaps at reduced sizes, and crops,
 * scales, rounds, rotates and flips bitmaps already in memory. Sizes are read first with a
 * bounds-only decode. The options builders turn those dimensions into an inSampleSize, and the
 * mode decoders pass the subsampled bitmap to scaleFit, scaleFill or cropCenterScaled, recycling
 * the intermediate whenever a different bitmap comes back. All pixel decoding goes through
 * decodeFile, decodeStream or decodeByteArray, which catch exceptions and OutOfMemoryError and
 * return null. decodeThumbnail chains these steps with a native region decode, an indexed
 * thumbnail lookup and EXIF orientation.
 */
package com.camera.anim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.database.ImageIndex;
import com.exif.ExifWrapper;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapUtils {
	/**
	 * Mutable width/height pair; the getImageSize methods only build one when both values are
	 * positive and return null otherwise.
	 */
	public static class Size2 {
		public int width;
		public int height;

		public Size2(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * The argument must be non-null, since its fields are read directly.
		 */
		public boolean sameSize(Size2 size2) {
			return width == size2.width && height == size2.height;
		}

		@Override
		public String toString() {
			return width + ", " + height;
		}
	}

	/**
	 * A null or already recycled bitmap is a no-op, so this can be called more than once on the
	 * same bitmap.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/**
	 * Only the header is read, so no pixel memory is allocated; a missing or unreadable file gives
	 * false.
	 */
	public static boolean isDecodable(String s) {
		Size2 size2 = getImageSize(s);
		return size2 != null && size2.width > 0 && size2.height > 0;
	}

	/**
	 * Reads the stream's header bytes, so a caller that decodes the same stream afterwards must
	 * rewind it first, as decodeStreamMode does.
	 */
	public static Size2 getImageSize(InputStream inputstream) {
		if (inputstream != null) {
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			// With inJustDecodeBounds the decoder allocates no bitmap and only fills outWidth and
			// outHeight.
			options.inJustDecodeBounds = true;
			decodeStream(inputstream, options);
			if (options.outWidth > 0 && options.outHeight > 0)
				return new Size2(options.outWidth, options.outHeight);
		}
		return null;
	}

	public static Size2 getImageSize(byte data[]) {
		if (data != null) {
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeByteArray(data, options);
			if (options.outWidth > 0 && options.outHeight > 0)
				return new Size2(options.outWidth, options.outHeight);
		}
		return null;
	}

	/**
	 * decodeFile skips decoding when the file does not exist, so the size check fails and null is
	 * returned.
	 */
	public static Size2 getImageSize(String s) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(s, options);
		if (options.outWidth > 0 && options.outHeight > 0)
			return new Size2(options.outWidth, options.outHeight);
		else
			return null;
	}

	/**
	 * Returns 0 when the file is missing or its size can't be read; a 4000x3000 image gives
	 * 12,000,000.
	 */
	public static long getPixelCount(String s) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(s, options);
		long count = 0;
		if (options.outWidth > 0 && options.outHeight > 0)
			count = options.outWidth * options.outHeight;
		return count;
	}

	/**
	 * Mode 0 gives a bitmap of the requested size, cut from the centre of the source at the target
	 * aspect ratio.
	 */
	public static Bitmap decodeCropped(String s, int width, int height, Bitmap.Config config) {
		return decodeFileMode(s, width, height, config, 0);
	}

	/**
	 * Mode 1 keeps the aspect ratio and fits the whole image inside the requested box.
	 */
	public static Bitmap decodeFit(String s, int width, int height, Bitmap.Config config) {
		return decodeFileMode(s, width, height, config, 1);
	}

	/**
	 * Mode 2 keeps the aspect ratio and covers the box, so one side matches and the other is equal
	 * or larger.
	 */
	public static Bitmap decodeFill(String s, int width, int height, Bitmap.Config config) {
		return decodeFileMode(s, width, height, config, 2);
	}

	/**
	 * The stream must support reset back to its start, because the bounds probe reads from it
	 * before the real decode.
	 */
	public static Bitmap decodeFit(InputStream inputstream, int width, int height,
			Bitmap.Config config) {
		return decodeStreamMode(inputstream, width, height, config, 1);
	}

	public static Bitmap decodeCropped(InputStream inputstream, int width, int height,
			Bitmap.Config config) {
		return decodeStreamMode(inputstream, width, height, config, 0);
	}

	/**
	 * Cuts the largest centred region with the target aspect ratio and does no scaling. Example: a
	 * 4000x3000 source with a 100x100 target takes 3000x3000 starting at x 500, y 0.
	 */
	public static Bitmap cropCenter(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		Bitmap bitmap1;
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int cropWidth;
		int cropHeight;
		// Cross-multiplying compares the aspect ratios without division; true means the source is
		// relatively wider, so its width is trimmed.
		if (srcWidth * height > width * srcHeight) {
			cropWidth = (srcHeight * width) / height;
			cropHeight = srcHeight;
		} else {
			cropWidth = srcWidth;
			cropHeight = (srcWidth * height) / width;
		}
		bitmap1 = Bitmap.createBitmap(bitmap, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2, cropWidth,
				cropHeight);
		return bitmap1;
	}

	/**
	 * Same centred crop as cropCenter, then a matrix scales the crop to the target; the 3000x3000
	 * crop above is scaled by 1/30 to 100x100.
	 */
	public static Bitmap cropCenterScaled(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		Bitmap bitmap1;
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int cropWidth;
		int cropHeight;
		if (srcWidth * height > width * srcHeight) {
			cropWidth = (srcHeight * width) / height;
			cropHeight = srcHeight;
		} else {
			cropWidth = srcWidth;
			cropHeight = (srcWidth * height) / width;
		}
		int left = (srcWidth - cropWidth) / 2;
		int top = (srcHeight - cropHeight) / 2;
		Matrix matrix = new Matrix();
		matrix.setScale(1.0F * (float) width / (float) cropWidth, 1.0F * (float) height
				/ (float) cropHeight);
		bitmap1 = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight, matrix, true);
		return bitmap1;
	}

	/**
	 * Returns the input itself when it already has the fitted size, a new bitmap otherwise, or
	 * null if scaling fails.
	 */
	public static Bitmap scaleFit(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		Bitmap bitmap1;
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int dstWidth;
		int dstHeight;
		// A relatively taller source is limited by height. Example: 3000x4000 into 300x300 gives
		// 225x300.
		if (srcWidth * height < width * srcHeight) {
			dstHeight = height;
			dstWidth = (height * srcWidth) / srcHeight;
		} else {
			dstWidth = width;
			dstHeight = (width * srcHeight) / srcWidth;
		}
		if (dstWidth != srcWidth || dstHeight != srcHeight) {
			try {
				bitmap1 = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
				bitmap1 = null;
			} catch (Exception exception) {
				exception.printStackTrace();
				bitmap1 = null;
			}
			return bitmap1;
		} else {
			bitmap1 = bitmap;
		}

		return bitmap1;

	}

	/**
	 * Scales so that the box is covered. Returns null if scaling fails, after printing the error
	 * and, for OutOfMemoryError, requesting garbage collection.
	 */
	public static Bitmap scaleFill(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		Bitmap bitmap1 = null;

		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int dstWidth;
		int dstHeight;
		// Example: 4000x3000 into 300x300 is relatively wider, so the height becomes 300 and the
		// width 400.
		if (srcWidth * height > width * srcHeight) {
			dstHeight = height;
			dstWidth = (height * srcWidth) / srcHeight;
		} else {
			dstWidth = width;
			dstHeight = (width * srcHeight) / srcWidth;
		}

		try {
			bitmap1 = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		} catch (OutOfMemoryError outofmemoryerror) {
			outofmemoryerror.printStackTrace();
			System.gc();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bitmap1;
	}

	/**
	 * Estimates decoded size as bytesPerPixel*width*height in long arithmetic and, when that
	 * exceeds maxBytes, takes the square root of the ratio because the sample size divides both
	 * sides. Example: 4000x3000 at 4 bytes is 48,000,000; a budget of 12,000,000 gives ratio 4,
	 * root 2, plus the constant 2.9999, cast to 2. A ratio of 5 gives 3. Returns null when the
	 * size can't be read.
	 */
	public static final android.graphics.BitmapFactory.Options optionsForPixelBudget(
			String s, long maxBytes, int bytesPerPixel) {
		Size2 size2 = getImageSize(s);
		android.graphics.BitmapFactory.Options options;
		if (size2 == null) {
			options = null;
		} else {
			int width = size2.width;
			int height = size2.height;
			long totalBytes = (long) bytesPerPixel * width * height;
			options = new android.graphics.BitmapFactory.Options();
			options.inPurgeable = true;
			if (totalBytes > maxBytes)
				options.inSampleSize = (int) (Math
						.sqrt((1.0D * (double) totalBytes) / (double) maxBytes) + 0.9998999834060669D);
		}
		return options;
	}

	/**
	 * The sample size is an integer division by the limiting side. Example: 4000x3000 to 400x400
	 * is not relatively narrower, so it uses the height: 3000/400 = 7.
	 */
	public static final android.graphics.BitmapFactory.Options optionsForSize(
			String s, int width, int height) {
		Size2 size2 = getImageSize(s);
		android.graphics.BitmapFactory.Options options;
		if (size2 == null) {
			options = null;
		} else {
			options = new android.graphics.BitmapFactory.Options();
			options.inPurgeable = true;
			// A zero target dimension leaves the default sample size and also avoids dividing by
			// zero.
			if (width * height != 0) {
				if (size2.width * height < size2.height * width)
					options.inSampleSize = size2.width / width;
				else
					options.inSampleSize = size2.height / height;
			}
		}
		return options;
	}

	/**
	 * Reads the stream's header, which is why decodeStreamMode resets the stream before decoding
	 * pixels.
	 */
	private static final android.graphics.BitmapFactory.Options optionsForSize(
			InputStream inputstream, int width, int height) {
		Size2 size2 = getImageSize(inputstream);
		android.graphics.BitmapFactory.Options options;
		if (size2 == null) {
			options = null;
		} else {
			options = new android.graphics.BitmapFactory.Options();
			options.inPurgeable = true;
			if (width * height != 0) {
				if (size2.width * height < size2.height * width)
					options.inSampleSize = size2.width / width;
				else
					options.inSampleSize = size2.height / height;
			}
		}
		return options;
	}

	// mode: 0 = crop to the target aspect and scale, 1 = fit inside, 2 = fill
	private static Bitmap decodeStreamMode(InputStream inputstream, int width,
			int height, Bitmap.Config config, int mode) {
		// Returns null when bounds can't be read or decoding fails. A mode other than 0, 1 or 2
		// also yields null, and the decoded bitmap is then recycled by the identity check below.
		Bitmap bitmap = null;
		android.graphics.BitmapFactory.Options options = optionsForSize(
				inputstream, width, height);
		if (options != null) {
			options.inPreferredConfig = config;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				// Rewinds past the header bytes the bounds probe consumed; if reset throws, the
				// error is only printed and decoding continues from the stream's current position.
				inputstream.reset();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Bitmap bitmap2 = decodeStream(inputstream, options);
			if (bitmap2 != null) {
				if (mode == 1) {
					bitmap = scaleFit(bitmap2, width, height);
				} else if (mode == 2) {
					bitmap = scaleFill(bitmap2, width, height);
				} else if (mode == 0) {
					bitmap = cropCenterScaled(bitmap2, width, height);
				}
				// Recycles the intermediate only when the scaler produced a new bitmap, because
				// scaleFit can return its input unchanged.
				if (bitmap2 != bitmap)
					bitmap2.recycle();
			}
		}
		return bitmap;
	}

	private static Bitmap decodeFileMode(String s, int width, int height, Bitmap.Config config,
			int mode) {
		// The file is opened twice: once for bounds in optionsForSize and once for pixels.
		Bitmap bitmap = null;
		android.graphics.BitmapFactory.Options options = optionsForSize(s, width, height);
		if (options != null) {
			options.inPreferredConfig = config;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bitmap1 = decodeFile(s, options);
			if (bitmap1 != null) {
				if (mode == 1) {
					bitmap = scaleFit(bitmap1, width, height);
				} else if (mode == 2) {
					bitmap = scaleFill(bitmap1, width, height);
				} else if (mode == 0) {
					bitmap = cropCenterScaled(bitmap1, width, height);
				}
				Bitmap bitmap2 = bitmap;
				if (bitmap1 != bitmap2) {
					bitmap1.recycle();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Bytes per pixel: 4 for ARGB_8888, 2 for RGB_565, 1 for any other config; maxBytes limits the
	 * decoded bitmap's memory.
	 */
	public static Bitmap decodeWithBudget(String s, long maxBytes, Bitmap.Config config) {
		int bytesPerPixel;
		if (config == Bitmap.Config.ARGB_8888) {
			bytesPerPixel = 4;
		} else {
			if (config == Bitmap.Config.RGB_565) {
				bytesPerPixel = 2;
			} else
				bytesPerPixel = 1;
		}
		Bitmap bitmap = null;
		android.graphics.BitmapFactory.Options options = optionsForPixelBudget(
				s, maxBytes, bytesPerPixel);
		if (options == null) {
			bitmap = null;
		} else {
			options.inPreferredConfig = config;
			bitmap = decodeFile(s, options);
		}
		return bitmap;
	}

	/**
	 * Only subsamples by the integer factor from optionsForSize and does no exact scaling, so the
	 * result's dimensions are near the target rather than equal to it.
	 */
	public static Bitmap decodeSized(String s, int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
		if (FileUtils.fileExists(s)) {
			android.graphics.BitmapFactory.Options options = optionsForSize(s,
					width, height);
			if (options != null) {
				options.inPreferredConfig = config;
				bitmap = decodeFile(s, options);
			}
		}
		return bitmap;
	}

	/**
	 * Decodes at full resolution, with no subsampling.
	 */
	public static Bitmap decodeFileWithConfig(String s, Bitmap.Config config) {
		Bitmap bitmap = null;
		if (FileUtils.fileExists(s)) {
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = config;
			bitmap = decodeFile(s, options);
		}
		return bitmap;
	}

	/**
	 * Every file decode passes through here. A missing file returns null without calling the
	 * decoder, and OutOfMemoryError is caught and printed like other failures.
	 */
	public static Bitmap decodeFile(String s,
			android.graphics.BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (FileUtils.fileExists(s))
			try {
				bitmap = BitmapFactory.decodeFile(s, options);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		return bitmap;
	}

	/**
	 * Passes null for the padding rectangle; a null stream returns null.
	 */
	public static Bitmap decodeStream(InputStream inputstream,
			android.graphics.BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (inputstream != null)
			try {
				bitmap = BitmapFactory.decodeStream(inputstream, null, options);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		return bitmap;
	}

	/**
	 * Decodes the whole array from offset 0.
	 */
	public static Bitmap decodeByteArray(byte data[],
			android.graphics.BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (data != null)
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		return bitmap;
	}

	/**
	 * Draws an opaque rounded rectangle, then draws the source over it with SRC_IN, so only pixels
	 * inside the rounded shape survive. bitmap must be non-null, and it is not recycled.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;
		paint.setAntiAlias(true);
		// Clears to transparent so the cut-off corners stay transparent in the ARGB_8888 output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle already made the destination
		// opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	// flip: -1 = horizontal, -2 = vertical, -3 = both
	public static Bitmap rotateAndFlip(Bitmap bitmap, int degrees, int flip) {
		// Rotates first and then flips, because postScale runs after setRotate. The input is
		// returned unchanged when the matrix is identity or allocation runs out of memory;
		// otherwise a new bitmap is returned and the input is left for the caller to recycle.
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			if (degrees != 0)
				matrix.setRotate(degrees);
			if (flip == -1)
				matrix.postScale(-1F, 1.0F);
			else if (flip == -2)
				matrix.postScale(1.0F, -1F);
			else if (flip == -3)
				matrix.postScale(-1F, -1F);
			try {
				if (!matrix.isIdentity())
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Flips first and then rotates. This order is the reverse of rotateAndFlip, so a horizontal
	 * flip with 90 degrees gives a different image from the same arguments there.
	 */
	public static Bitmap flipAndRotate(Bitmap bitmap, int flip, int degrees) {
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			if (flip == -1)
				matrix.setScale(-1F, 1.0F);
			else if (flip == -2)
				matrix.setScale(1.0F, -1F);
			else if (flip == -3)
				matrix.setScale(-1F, -1F);
			if (degrees != 0)
				matrix.postRotate(degrees);
			try {
				if (!matrix.isIdentity())
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError outofmemoryerror) {
				outofmemoryerror.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Maps orientation values 2 to 8 to a rotation and flip; 1 and any other value map to none.
	 * For example, 5 becomes 90 degrees followed by a horizontal flip.
	 */
	public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
		int degrees;
		int flip;

		degrees = 0;
		flip = 0;
		switch (orientation) {
		default:
		case 1:
			break;

		case 2:
			flip = -1;
			break;

		case 3:
			flip = -3;
			break;

		case 4:
			flip = -2;
			break;

		case 5:
			degrees = 90;
			flip = -1;
			break;

		case 6:
			degrees = 90;
			break;

		case 7:
			degrees = 90;
			flip = -2;
			break;

		case 8:
			flip = 0;
			degrees = 270;
			break;
		}
		return rotateAndFlip(bitmap, degrees, flip);
	}

	/**
	 * Clamps the caller's Rect to the bitmap bounds in place, so the argument is changed. If
	 * nothing remains after clamping, the input bitmap is returned as it is.
	 */
	public static Bitmap cropRect(Bitmap bitmap, Rect rect) {
		if (rect != null && !rect.isEmpty() && bitmap != null) {
			rect.left = Math.max(0, rect.left);
			rect.top = Math.max(0, rect.top);
			rect.right = Math.min(bitmap.getWidth(), rect.right);
			rect.bottom = Math.min(bitmap.getHeight(), rect.bottom);
			if (rect.height() > 0 && rect.width() > 0)
				bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top,
						rect.width(), rect.height(), null, true);
		}
		return bitmap;
	}

	/**
	 * Copies the region into a new ARGB_8888 bitmap of the rect's size. Parts of the rect outside
	 * the source stay transparent, and a null or empty rect returns the input unchanged.
	 */
	public static Bitmap copyRegion(Bitmap bitmap, Rect rect) {
		if (rect == null || rect.isEmpty() || bitmap == null)
			;
		else {
			Bitmap bitmap2 = Bitmap.createBitmap(rect.width(), rect.height(),
					Bitmap.Config.ARGB_8888);
			Rect rect2 = new Rect(0, 0, rect.width(), rect.height());
			Canvas canvas = new Canvas(bitmap2);
			canvas.save();
			canvas.restore();
			canvas.drawBitmap(bitmap, rect, rect2, new Paint());
			canvas.save();
			bitmap = bitmap2;
		}
		return bitmap;
	}

	/**
	 * Recycles each bitmap still reachable through the WeakReference values. The entries stay in
	 * the map, and a garbage collection is requested at the end.
	 */
	public static void recycleCache() {
		int cacheSize = cache.size();
		Iterator iterator = cache.entrySet().iterator();
		for (int i = 0; i < cacheSize; i++) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			entry.getKey();
			WeakReference value = (WeakReference) entry.getValue();
			if (value != null && value.get() != null) {
				if (!((Bitmap) value.get()).isRecycled())
					((Bitmap) value.get()).recycle();

			}
		}

		System.gc();
	}

	/**
	 * Returns a width x height bitmap with EXIF orientation applied, or null. Null also results
	 * when a dimension is zero, or when the file size is under 1 byte or above half the maximum
	 * heap.
	 */
	public static Bitmap decodeThumbnail(String imgPath, int width, int height) {
		Bitmap bitmap = null;
		if (width * height == 0) {
			bitmap = null;
		} else {
			long maxlimit = (Runtime.getRuntime().maxMemory() / 2);// 可用内存的一半
			long fileSize = FileUtils.getFileSize(imgPath);
			if (fileSize > maxlimit || fileSize < 1) {
				FileLogger.verbose("BitmapHelper", imgPath
						+ " size is not support : " + fileSize);
				bitmap = null;
			} else {
				Size2 bmpSize = getImageSize(imgPath);
				if (bmpSize == null) {
					bitmap = null;
				} else {
					// The pixel count is compared with a byte figure: a quarter of the maximum
					// heap, but at least 5 MiB. A 256 MiB heap gives 67,108,864.
					long memoryCap = Math.max(
							Runtime.getRuntime().maxMemory() / 4, 5 * 1024 * 1024);
					// very large images: decode only the centred target region natively
					if (bmpSize.width * bmpSize.height > memoryCap) {
						Rect origin = new Rect();
						int cropWidth = bmpSize.width;
						int cropHeight = bmpSize.height;
						// Centred crop of the source at the target aspect ratio, the same
						// cross-multiplied test as cropCenter.
						if (bmpSize.width * height > bmpSize.height * width) {
							cropWidth = bmpSize.height * width / height;
						} else {
							cropHeight = bmpSize.width * height / width;
						}
						origin.left = (bmpSize.width - cropWidth) / 2;
						origin.top = (bmpSize.height - cropHeight) / 2;
						origin.right = origin.left + cropWidth;
						origin.bottom = origin.top + cropHeight;
						bitmap = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
						// The target-sized bitmap is filled by BitmapEngine from the origin
						// rectangle. A nonzero return recycles it and falls through to the regular
						// decode path below.
						if (BitmapEngine.cropByShape(imgPath, bitmap, origin) != 0) {
							bitmap.recycle();
						} else {
							Bitmap oriented = applyExifOrientation(bitmap,
									ExifWrapper.readOrientation(imgPath));
							if (oriented != bitmap) {
								bitmap.recycle();
							}
							return oriented;
						}
					}
					android.graphics.BitmapFactory.Options options1 = null;
					Bitmap decodedBitmap = null;
					Bitmap resizedBitmap = null;

					Bitmap.Config config = Bitmap.Config.ARGB_8888;
					// When EditEngine.nativeGetType reports 1, decoding uses RGB_565 at 2 bytes
					// per pixel instead of 4.
					if (EditEngine.nativeGetType(imgPath) == 1)
						config = Bitmap.Config.RGB_565;

					// 100WPixel use thumb first
					if (bmpSize.width * bmpSize.height > 1024 * 1024 ) {
						ImageIndex.ThumbInfo thumb = ImageIndex.queryThumbnail(
								ApplicationUtils.getContext(), imgPath);
						// The indexed thumbnail is used only if it has at least as many pixels as
						// the target; it is decoded at full resolution.
						if (thumb != null && thumb.path != null
								&& thumb.width * thumb.height >= width * height) {
							decodedBitmap = decodeFileWithConfig(thumb.path,
									config);
						} else {
							decodedBitmap = null;
						}
					}
					if (decodedBitmap == null) {
						options1 = new android.graphics.BitmapFactory.Options();
						options1.inPurgeable = true;
						// Divides by the limiting side and rounds the factor upward: 3000/400 =
						// 7.5 becomes 8.
						if (bmpSize.width * height < bmpSize.height * width) {
							options1.inSampleSize = (int) (bmpSize.width * 1.0F
									/ width + 0.9999F);
						} else {
							options1.inSampleSize = (int) (bmpSize.height * 1.0F
									/ height + 0.9999F);
						}
						options1.inPreferredConfig = config;
						decodedBitmap = decodeFile(imgPath, options1);

					}

					if (decodedBitmap != null) {

						// Only when both sides exceed the target is the crop scaled to exactly
						// width x height; otherwise cropCenter is used, which leaves the result
						// smaller than the target.
						if (decodedBitmap.getWidth() > width
								&& decodedBitmap.getHeight() > height) {
							resizedBitmap = cropCenterScaled(decodedBitmap,
									width, height);
						} else {
							resizedBitmap = cropCenter(decodedBitmap, width,
									height);
						}
						// The cropped result can be the decoded bitmap itself, so the intermediate
						// is recycled only when it differs.
						if (resizedBitmap != decodedBitmap) {
							decodedBitmap.recycle();
						}
						decodedBitmap = null;
					}

					if (resizedBitmap != null) {
						// Orientation is applied after sizing, so 90 or 270 degree cases return a
						// height x width bitmap.
						int orientation = ExifWrapper.readOrientation(imgPath);
						bitmap = applyExifOrientation(resizedBitmap,
								orientation);
						if (bitmap != resizedBitmap) {
							resizedBitmap.recycle();
						}

						resizedBitmap = null;

						return bitmap;
					}
					bitmap = null;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Shared, unsynchronized map whose values recycleCache casts to WeakReference holding Bitmap;
	 * other value types would throw there.
	 */
	public static Map cache = new HashMap();
}
