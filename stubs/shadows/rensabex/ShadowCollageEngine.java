// Robolectric shadow standing in for libCollageEngine, the missing native library of
// com.rensabex.CollageEngine: an ARGB canvas per handle, drawn and saved as JPEG in Java.
package shadows.rensabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.rensabex.CollageEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(CollageEngine.class)
public class ShadowCollageEngine {
	private static final Map<Integer, Bitmap> canvases = new ConcurrentHashMap<Integer, Bitmap>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	/**
	 * Robolectric calls this empty method instead of the static initializer of CollageEngine, so
	 * none of that initializer's code runs under the shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static Rect rect(int[] bounds) {
		return new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	@Implementation
	protected static int nativeCreate(int width, int height) {
		if (width <= 0 || height <= 0) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		canvases.put(handle, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		return handle;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		Bitmap canvas = canvases.remove(handle);
		if (canvas == null) {
			return -1;
		}
		canvas.recycle();
		return 0;
	}

	/** Sets the pixels inside bounds to color, alpha included. */
	@Implementation
	protected static int nativeClear(int handle, int[] bounds, int color) {
		Bitmap canvas = canvases.get(handle);
		if (canvas == null) {
			return -1;
		}
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		new Canvas(canvas).drawRect(rect(bounds), paint);
		return 0;
	}

	/** Paints color over the pixels inside bounds. */
	@Implementation
	protected static int nativeDrawColor(int handle, int color, int[] bounds) {
		Bitmap canvas = canvases.get(handle);
		if (canvas == null) {
			return -1;
		}
		Paint paint = new Paint();
		paint.setColor(color);
		new Canvas(canvas).drawRect(rect(bounds), paint);
		return 0;
	}

	/** Draws rect of bitmap scaled into bounds, blended by the bitmap's alpha. */
	@Implementation
	protected static int nativeDrawBitmap(int handle, Bitmap bitmap, int[] rect, int[] bounds, int[] options) {
		Bitmap canvas = canvases.get(handle);
		if (canvas == null) {
			return -1;
		}
		new Canvas(canvas).drawBitmap(bitmap, rect(rect), rect(bounds), new Paint(Paint.FILTER_BITMAP_FLAG));
		return 0;
	}

	@Implementation
	protected static int nativeSaveFile(int handle, String saveTo, int quality) {
		return Pixels.saveJpeg(canvases.get(handle), saveTo, quality) ? 0 : -1;
	}
}
