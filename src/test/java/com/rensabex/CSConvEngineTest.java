package com.rensabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.near;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The frame conversions of the camera preview, the decolor preview and the video recorder. */
@RunWith(RobolectricTestRunner.class)
public class CSConvEngineTest {
	private static final int W = 64, H = 48;

	@Test
	public void previewFramesOfEveryLayoutBecomeNv21() {
		byte[] nv21 = Frames.quarters(W, H, Frames.NV21);

		// the camera's I420, YV12 and NV12 previews, converted as the capture screen does
		for (int format : new int[] { Frames.I420, Frames.YV12, Frames.NV12 }) {
			byte[] out = new byte[nv21.length];
			CSConvEngine.convertBB(Frames.quarters(W, H, format), out, format, Frames.NV21, W, H);
			assertArrayEquals("format " + format, nv21, out);
		}

		// and the recorder's frame (a buffer) to the software encoder's planar layout
		byte[] i420 = new byte[nv21.length];
		CSConvEngine.convertBBufB(ByteBuffer.wrap(nv21), i420, Frames.NV21, Frames.I420, W, H);
		assertArrayEquals(Frames.quarters(W, H, Frames.I420), i420);
	}

	@Test
	public void nv21BecomesArgbPixels() {
		int[] argb = new int[W * H];

		CSConvEngine.convertBI(Frames.quarters(W, H, Frames.NV21), argb, Frames.NV21, 8193, W, H);

		int[] expected = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
		int[] at = { (H / 4) * W + W / 4, (H / 4) * W + W * 3 / 4, (H * 3 / 4) * W + W / 4, (H * 3 / 4) * W + W * 3 / 4 };
		for (int i = 0; i < 4; i++) {
			assertTrue(Integer.toHexString(argb[at[i]]), near(expected[i], argb[at[i]], 12) && argb[at[i]] >>> 24 == 255);
		}
	}
}
