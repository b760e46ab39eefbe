// Robolectric shadow standing in for libFaceEngine (a downloaded camera pack), the missing native
// library of com.rensabex.FaceEngine. A plain stand-in, not a face detector: the face is the box
// of skin-coloured pixels of the NV21 frame, and the smile score grows with the dark pixels
// (an open mouth) in the lower part of that box.
package shadows.rensabex;

import com.rensabex.FaceEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(FaceEngine.class)
public class ShadowFaceEngine {
	private static final Map<Integer, int[]> engines = new ConcurrentHashMap<Integer, int[]>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** The frame width and height (the engine's first two settings) must be positive. */
	@Implementation
	protected static int nativeCreate(int width, int height, int sensitivity) {
		if (width <= 0 || height <= 0) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		engines.put(handle, new int[] { width, height, sensitivity });
		return handle;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		return engines.remove(handle) != null ? 0 : -1;
	}

	private static boolean isSkin(byte[] frame, int w, int h, int x, int y) {
		int at = w * h + (y / 2) * w + (x / 2) * 2;
		int cr = frame[at] & 255, cb = frame[at + 1] & 255;
		return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
	}

	/**
	 * rect is {width, height, facing, rotation} of the NV21 frame. Writes {centre along the shown
	 * vertical, centre along the shown horizontal, shown height, shown width, smile score} for the
	 * face found and returns the face count (0 or 1).
	 */
	@Implementation
	protected static int nativeDetect(int handle, byte[] frame, int[] rect, int[] results) {
		int w = rect[0], h = rect[1], rotation = rect[3];
		if (!engines.containsKey(handle) || frame == null || frame.length < w * h * 3 / 2 || results.length < 5) {
			return 0;
		}
		int step = Math.max(1, Math.min(w, h) / 80);
		int left = w, top = h, right = -1, bottom = -1, count = 0, total = 0;
		long luma = 0;
		for (int y = 0; y < h; y += step) {
			for (int x = 0; x < w; x += step) {
				total++;
				if (isSkin(frame, w, h, x, y)) {
					count++;
					luma += frame[y * w + x] & 255;
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		int boxSamples = ((right - left) / step + 1) * ((bottom - top) / step + 1);
		if (count < total / 200 || count < 4 || count * 2 < boxSamples) {
			return 0;
		}
		int skinLuma = (int) (luma / count), dark = 0, mouth = 0;
		int bw = right - left + 1, bh = bottom - top + 1;
		for (int y = top + bh * 2 / 3; y < top + bh * 9 / 10; y += step) {
			for (int x = left + bw / 5; x < right - bw / 5; x += step) {
				mouth++;
				if ((frame[y * w + x] & 255) < skinLuma - 40) {
					dark++;
				}
			}
		}
		int score = mouth == 0 ? 0 : Math.min(5, dark * 25 / mouth);
		boolean turned = rotation == 90 || rotation == 270;
		int cx = (left + right) / 2, cy = (top + bottom) / 2;
		results[0] = turned ? cx : cy;
		results[1] = turned ? cy : cx;
		results[2] = turned ? bw : bh;
		results[3] = turned ? bh : bw;
		results[4] = score;
		return 1;
	}
}
