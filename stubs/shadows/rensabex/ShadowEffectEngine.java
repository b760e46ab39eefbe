// Robolectric shadow standing in for libEffectEngine, the missing native library of
// com.rensabex.EffectEngine: effect handles and their parameters, effects run on pixel buffers,
// the read-back of the (GL) effect pass, and the mask and table writers of the particle effects.
package shadows.rensabex;

import android.graphics.Bitmap;

import com.rensabex.EffectEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(EffectEngine.class)
public class ShadowEffectEngine {
	private static final Map<Integer, Effects.Fx> effects = new ConcurrentHashMap<Integer, Effects.Fx>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	// The effect a thread created last and still holds: the one its effect pass draws.
	private static final ThreadLocal<Integer> current = new ThreadLocal<Integer>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	static Effects.Fx get(int handle) {
		return effects.get(handle);
	}

	/**
	 * The effect of the pass that the calling thread draws on the GPU in the real engine (ids that
	 * EffectEngine.isSupportedType accepts); null when the pass only copies its input.
	 */
	static Effects.Fx currentPass() {
		Integer handle = current.get();
		Effects.Fx fx = handle == null ? null : effects.get(handle);
		return (fx != null && EffectEngine.isSupportedType(fx.id)) ? fx : null;
	}

	@Implementation
	protected static int nativeCreate(int effect) {
		if (!Effects.isKnown(effect)) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		effects.put(handle, new Effects.Fx(effect));
		current.set(handle);
		return handle;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		if (effects.remove(handle) == null) {
			return -1;
		}
		if (current.get() != null && current.get() == handle) {
			current.remove();
		}
		return 0;
	}

	private static float fixed(int whole, int fraction) {
		return whole + fraction / 100000000f;
	}

	@Implementation
	protected static int nativeSetParam(int handle, int type, int[] params) {
		Effects.Fx fx = effects.get(handle);
		if (fx == null || params == null) {
			return -1;
		}
		switch (type) {
		case 1:
			fx.level = params[0];
			fx.hasLevel = true;
			break;
		case 64:
			fx.pointX = fixed(params[0], params[1]);
			fx.pointY = fixed(params[2], params[3]);
			fx.hasPoint = true;
			break;
		case 128:
			fx.range = new int[] { params[0], params[1], params[2], params[3] };
			fx.hasPoint = false;
			break;
		case 256:
			fx.centerX = params[0];
			fx.centerY = params[1];
			break;
		case 512:
			fx.width = params[0];
			break;
		case 1024:
			fx.angle = params[0];
			break;
		case 2048:
			fx.mode = params[0];
			break;
		case 32768:
			fx.scalar = fixed(params[0], params[1]);
			break;
		default:
			return -1;
		}
		return 0;
	}

	/** Selector 128: the colour range that the last run picked, or the one that was set. */
	@Implementation
	protected static int nativeGetParam(int handle, int type, int[] params) {
		Effects.Fx fx = effects.get(handle);
		int[] range = fx == null ? null : (fx.picked != null ? fx.picked : fx.range);
		if (type != 128 || range == null || params == null || params.length < 4) {
			return -1;
		}
		System.arraycopy(range, 0, params, 0, 4);
		return 0;
	}

	@Implementation
	protected static int nativeExecuteI(int handle, int[] pixels, int width, int height, int[] points, int edgeOffset,
			int edgeWidth) {
		Effects.Fx fx = effects.get(handle);
		if (fx == null || pixels == null || pixels.length < width * height) {
			return -1;
		}
		return Effects.apply(fx, pixels, width, height, null, 0, 0);
	}

	/** The buffer holds RGBA bytes, as Bitmap.copyPixelsToBuffer writes them. */
	@Implementation
	protected static int nativeExecuteIBuf(int handle, ByteBuffer buffer, int width, int height, int[] points,
			int edgeOffset, int edgeWidth) {
		Effects.Fx fx = effects.get(handle);
		if (fx == null || buffer == null || buffer.capacity() < width * height * 4) {
			return -1;
		}
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Pixels.fromRgba(buffer, i * 4);
		}
		int result = Effects.apply(fx, pixels, width, height, null, 0, 0);
		for (int i = 0; i < pixels.length; i++) {
			Pixels.toRgba(pixels[i], buffer, i * 4);
		}
		return result;
	}

	/**
	 * Reads the effect pass back into bmp. With no GPU the pass is computed here: the effect that
	 * this thread's pass draws is applied to the bitmap's pixels.
	 */
	@Implementation
	protected static int nativeSavePixelsToBitmap(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled()) {
			return -1;
		}
		Effects.Fx fx = currentPass();
		return fx == null ? 0 : Effects.apply(fx, bmp, null, 0, 0);
	}

	/**
	 * Writes index into the first free (zero) RGBA channel of every pixel of the w x h mask inside
	 * left, top, right, bottom.
	 */
	@Implementation
	protected static void nativeSetMask(ByteBuffer mask, int index, int left, int top, int right, int bottom, int width,
			int height) {
		for (int y = Math.max(0, top); y < Math.min(bottom, height); y++) {
			for (int x = Math.max(0, left); x < Math.min(right, width); x++) {
				int at = (y * width + x) * 4;
				for (int c = 0; c < 4; c++) {
					if (mask.get(at + c) == 0) {
						mask.put(at + c, (byte) index);
						break;
					}
				}
			}
		}
	}

	/**
	 * Row row of the table is two RGBA texels: a and b as 16-bit values in the first, c as a 16-bit
	 * value then d and e in the second (the header row: frame width, height, mirror flag; a
	 * particle: left, top, size, 1, icon).
	 */
	@Implementation
	protected static void nativeSetAnimSnowTable(ByteBuffer table, int row, int a, int b, int c, int d, int e) {
		byte[] texels = { (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b, (byte) (c >> 8), (byte) c, (byte) d,
				(byte) e };
		for (int i = 0; i < 8; i++) {
			table.put(row * 8 + i, texels[i]);
		}
	}
}
