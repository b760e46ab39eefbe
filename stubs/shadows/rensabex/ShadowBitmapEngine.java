// Robolectric shadow standing in for libBitmapEngine, the missing native library of
// com.rensabex.BitmapEngine: flip, blur, region decode and effects done in Java on the Bitmap.
package shadows.rensabex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.rensabex.BitmapEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapEngine.class)
public class ShadowBitmapEngine {

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** type 1 mirrors left and right, 2 top and bottom, 3 both. */
	@Implementation
	protected static int nativeFlip(Bitmap dst, int type) {
		if (type < 1 || type > 3) {
			return -1;
		}
		int[] pixels = Pixels.read(dst);
		Effects.flip(pixels, dst.getWidth(), dst.getHeight(), type);
		Pixels.write(dst, pixels, 0, 0, dst.getWidth(), dst.getHeight());
		return 0;
	}

	@Implementation
	protected static int nativeBlur(Bitmap dst, int radius) {
		if (dst == null || dst.isRecycled() || radius < 0) {
			return -1;
		}
		int[] pixels = Pixels.read(dst);
		Effects.blur(pixels, dst.getWidth(), dst.getHeight(), radius);
		Pixels.write(dst, pixels, 0, 0, dst.getWidth(), dst.getHeight());
		return 0;
	}

	/** Decodes region bounds (left, top, right, bottom) of the image file path, scaled to fill dst. */
	@Implementation
	protected static int nativeCropBS(Bitmap dst, String path, int[] bounds) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Pixels.decode(path, options);
		Rect region = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
		if (options.outWidth <= 0 || !region.intersect(0, 0, options.outWidth, options.outHeight)) {
			return -1;
		}
		int fullWidth = options.outWidth, sample = 1;
		while (region.width() / (sample * 2) >= dst.getWidth() && region.height() / (sample * 2) >= dst.getHeight()) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap source = Pixels.decode(path, options);
		if (source == null) {
			return -1;
		}
		float scale = (float) source.getWidth() / fullWidth;
		Rect from = new Rect((int) (region.left * scale), (int) (region.top * scale), (int) (region.right * scale),
				(int) (region.bottom * scale));
		Bitmap scaled = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(source, from, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		source.recycle();
		Pixels.write(dst, Pixels.read(scaled), 0, 0, dst.getWidth(), dst.getHeight());
		scaled.recycle();
		return 0;
	}

	/**
	 * Runs effect hEffect on the part of dst inside bounds; raw is the effect's texture (texWidth x
	 * texHeight RGBA) or null.
	 */
	@Implementation
	protected static int nativeDoEffect(Bitmap dst, byte[] raw, int texWidth, int texHeight, int format, int hEffect,
			int[] bounds) {
		Effects.Fx fx = ShadowEffectEngine.get(hEffect);
		Rect area = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
		if (fx == null || !area.intersect(0, 0, dst.getWidth(), dst.getHeight())) {
			return -1;
		}
		int w = area.width(), h = area.height();
		int[] pixels = new int[w * h];
		dst.getPixels(pixels, 0, w, area.left, area.top, w, h);
		int result = Effects.apply(fx, pixels, w, h, Pixels.fromRgba(raw, texWidth, texHeight), texWidth, texHeight);
		Pixels.write(dst, pixels, area.left, area.top, w, h);
		return result;
	}
}
