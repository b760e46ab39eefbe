package com.rensabex;

import java.util.function.IntBinaryOperator;

/** Made camera frames for the engine tests: a picture, given as a colour per pixel, in the YUV layouts. */
public final class Frames {
	public static final int NV21 = 4115, NV12 = 4098, I420 = 4114, YV12 = 4097;

	private Frames() {
	}

	/** The picture in the given YUV 4:2:0 layout (BT.601, as camera frames hold it). */
	public static byte[] frame(int width, int height, int format, IntBinaryOperator colourAt) {
		int size = width * height, quarter = size / 4;
		byte[] frame = new byte[size * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = colourAt.applyAsInt(x, y), r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
				frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (x % 2 == 0 && y % 2 == 0) {
					int k = (y / 2) * (width / 2) + x / 2;
					byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					switch (format) {
					case NV21: frame[size + 2 * k] = v; frame[size + 2 * k + 1] = u; break;
					case NV12: frame[size + 2 * k] = u; frame[size + 2 * k + 1] = v; break;
					case YV12: frame[size + k] = v; frame[size + quarter + k] = u; break;
					default: frame[size + k] = u; frame[size + quarter + k] = v;
					}
				}
			}
		}
		return frame;
	}

	/** Four coloured quarters, as testsupport.TestPhotos draws them. */
	public static byte[] quarters(int width, int height, int format) {
		final int[] colours = { testsupport.TestPhotos.TOP_LEFT, testsupport.TestPhotos.TOP_RIGHT,
				testsupport.TestPhotos.BOTTOM_LEFT, testsupport.TestPhotos.BOTTOM_RIGHT };
		final int w = width, h = height;
		return frame(width, height, format, (x, y) -> colours[(x < w / 2 ? 0 : 1) + (y < h / 2 ? 0 : 2)]);
	}
}
