// Part of the stand-in for the missing native engines of com.rensabex: pixel access, decoding
// and encoding shared by the engine shadows of this package.
package shadows.rensabex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

final class Pixels {
	private Pixels() {
	}

	static int fromRgba(ByteBuffer buffer, int at) {
		return ((buffer.get(at + 3) & 255) << 24) | ((buffer.get(at) & 255) << 16) | ((buffer.get(at + 1) & 255) << 8)
				| (buffer.get(at + 2) & 255);
	}

	static void toRgba(int c, ByteBuffer buffer, int at) {
		buffer.put(at, (byte) (c >> 16));
		buffer.put(at + 1, (byte) (c >> 8));
		buffer.put(at + 2, (byte) c);
		buffer.put(at + 3, (byte) (c >>> 24));
	}

	/**
	 * The texture bytes of format 8193, as EffectManager.loadRawImage takes them from
	 * Bitmap.copyPixelsToBuffer, as ARGB ints; null if none. A bitmap reads them back, so the byte
	 * order and premultiplied alpha are the platform's own (RGBA on a device, BGRA on some hosts).
	 */
	static int[] fromRgba(byte[] raw, int width, int height) {
		if (raw == null || width <= 0 || height <= 0 || raw.length < width * height * 4) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(raw, 0, width * height * 4));
		int[] pixels = read(bitmap);
		bitmap.recycle();
		return pixels;
	}

	/**
	 * Writes pixels into a region of bmp, as native code writes into locked pixels: an immutable
	 * bitmap is written too.
	 */
	static void write(Bitmap bmp, int[] pixels, int x, int y, int w, int h) {
		if (bmp.isMutable()) {
			bmp.setPixels(pixels, 0, w, x, y, w, h);
			return;
		}
		try {
			Field ptr = Bitmap.class.getDeclaredField("mNativePtr");
			ptr.setAccessible(true);
			Method set = Bitmap.class.getDeclaredMethod("nativeSetPixels", long.class, int[].class, int.class,
					int.class, int.class, int.class, int.class, int.class);
			set.setAccessible(true);
			set.invoke(null, ptr.getLong(bmp), pixels, 0, w, x, y, w, h);
		} catch (Exception e) {
			throw new IllegalStateException("can't write the bitmap's pixels", e);
		}
	}

	static int[] read(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** Decodes an image file to ARGB_8888, halved (sample - 1) times when sample is 2 or more. */
	static Bitmap decode(String path, int sample) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inMutable = true;
		options.inSampleSize = sample >= 2 ? 1 << (sample - 1) : 1;
		return decode(path, options);
	}

	/** BitmapFactory.decodeFile through a stream of this process's own. */
	static Bitmap decode(String path, BitmapFactory.Options options) {
		try {
			InputStream in = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Saves a JPEG whole: it is written beside the file under another name (no image's) and then
	 * takes the file's name, so that a reader, such as the media store listing the folder, never
	 * finds it half written.
	 */
	static boolean saveJpeg(Bitmap bmp, String path, int quality) {
		if (bmp == null || path == null) {
			return false;
		}
		try {
			File part = new File(path + ".part");
			FileOutputStream out = new FileOutputStream(part);
			boolean done = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return done && part.renameTo(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
