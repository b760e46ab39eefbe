// Robolectric shadow standing in for libCSConvEngine, the missing native library of
// com.rensabex.CSConvEngine: pixel-format conversions of camera and video frames in Java.
// Callers pass (in, out, inFormat, outFormat, width, height). Formats: 4115 YUV420 semi-planar
// V/U (NV21), 4098 semi-planar U/V (NV12), 4114 and 4099 planar Y/U/V, 4097 planar Y/V/U
// (YV12), 8193 RGBA bytes (ARGB for int arrays), 8209 BGRA bytes, 8195 RGB565.
package shadows.rensabex;

import com.rensabex.CSConvEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(CSConvEngine.class)
public class ShadowCSConvEngine {

	/**
	 * Robolectric calls this empty method instead of the static initializer of CSConvEngine, so
	 * none of that initializer's code runs under the shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void convertBB(byte[] in, byte[] out, int inFormat, int outFormat, int width, int height) {
		encode(decode(in, inFormat, width, height), outFormat, width, height, out);
	}

	@Implementation
	protected static void convertBI(byte[] in, int[] out, int inFormat, int outFormat, int width, int height) {
		byte[][] yuv = decode(in, inFormat, width, height);
		for (int i = 0; i < width * height; i++) {
			out[i] = argb(yuv, i % width, i / width, width, height);
		}
	}

	@Implementation
	protected static void convertBBufB(ByteBuffer in, byte[] out, int inFormat, int outFormat, int width, int height) {
		byte[] bytes = new byte[in.capacity()];
		ByteBuffer source = in.duplicate();
		source.clear();
		source.get(bytes);
		convertBB(bytes, out, inFormat, outFormat, width, height);
	}

	@Implementation
	protected static void convertBArrayBBuf(byte[] in, ByteBuffer out, int inFormat, int outFormat, int width,
			int height) {
		byte[] bytes = new byte[out.capacity()];
		convertBB(in, bytes, inFormat, outFormat, width, height);
		ByteBuffer target = out.duplicate();
		target.clear();
		target.put(bytes);
	}

	private static boolean isYuv(int format) {
		return format == 4115 || format == 4114 || format == 4097 || format == 4098 || format == 4099;
	}

	/** The frame as three planes: Y (w x h), U and V (w/2 x h/2 each). */
	private static byte[][] decode(byte[] in, int format, int w, int h) {
		int size = w * h, q = (w / 2) * (h / 2);
		byte[] y = new byte[size], u = new byte[q], v = new byte[q];
		if (isYuv(format)) {
			System.arraycopy(in, 0, y, 0, size);
			for (int i = 0; i < q; i++) {
				switch (format) {
				case 4115: v[i] = in[size + 2 * i]; u[i] = in[size + 2 * i + 1]; break;
				case 4098: u[i] = in[size + 2 * i]; v[i] = in[size + 2 * i + 1]; break;
				case 4097: v[i] = in[size + i]; u[i] = in[size + q + i]; break;
				default: u[i] = in[size + i]; v[i] = in[size + q + i];
				}
			}
			return new byte[][] { y, u, v };
		}
		int[] su = new int[q], sv = new int[q];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = rgbAt(in, format, j * w + i);
				int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
				y[j * w + i] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				if (i / 2 < w / 2 && j / 2 < h / 2) {
					int k = (j / 2) * (w / 2) + i / 2;
					su[k] += (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
					sv[k] += (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
				}
			}
		}
		for (int k = 0; k < q; k++) {
			u[k] = (byte) clamp(su[k] / 4);
			v[k] = (byte) clamp(sv[k] / 4);
		}
		return new byte[][] { y, u, v };
	}

	private static int rgbAt(byte[] in, int format, int i) {
		if (format == 8195) {
			int c = (in[2 * i] & 255) | (in[2 * i + 1] & 255) << 8;
			return ((c >> 11) & 31) * 255 / 31 << 16 | ((c >> 5) & 63) * 255 / 63 << 8 | (c & 31) * 255 / 31;
		}
		int r = in[4 * i] & 255, g = in[4 * i + 1] & 255, b = in[4 * i + 2] & 255;
		return format == 8209 ? (b << 16 | g << 8 | r) : (r << 16 | g << 8 | b);
	}

	private static int argb(byte[][] yuv, int x, int y, int w, int h) {
		int k = Math.min(y / 2, h / 2 - 1) * (w / 2) + Math.min(x / 2, w / 2 - 1);
		int c = (yuv[0][y * w + x] & 255) - 16, d = (yuv[1][k] & 255) - 128, e = (yuv[2][k] & 255) - 128;
		int r = clamp((298 * c + 409 * e + 128) >> 8);
		int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
		int b = clamp((298 * c + 516 * d + 128) >> 8);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static void encode(byte[][] yuv, int format, int w, int h, byte[] out) {
		int size = w * h, q = yuv[1].length;
		if (isYuv(format)) {
			System.arraycopy(yuv[0], 0, out, 0, size);
			for (int i = 0; i < q; i++) {
				switch (format) {
				case 4115: out[size + 2 * i] = yuv[2][i]; out[size + 2 * i + 1] = yuv[1][i]; break;
				case 4098: out[size + 2 * i] = yuv[1][i]; out[size + 2 * i + 1] = yuv[2][i]; break;
				case 4097: out[size + i] = yuv[2][i]; out[size + q + i] = yuv[1][i]; break;
				default: out[size + i] = yuv[1][i]; out[size + q + i] = yuv[2][i];
				}
			}
			return;
		}
		for (int i = 0; i < size; i++) {
			int c = argb(yuv, i % w, i / w, w, h), r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			if (format == 8195) {
				int v = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				out[2 * i] = (byte) v;
				out[2 * i + 1] = (byte) (v >> 8);
			} else {
				out[4 * i] = (byte) (format == 8209 ? b : r);
				out[4 * i + 1] = (byte) g;
				out[4 * i + 2] = (byte) (format == 8209 ? r : b);
				out[4 * i + 3] = (byte) 255;
			}
		}
	}
}
