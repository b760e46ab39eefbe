package com.rensabex;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The particle mask that the sakura and snow effects hand to their shader. */
@RunWith(RobolectricTestRunner.class)
public class EffectEngineTest {

	@Test
	public void maskHoldsUpToFourParticlesPerPixel() {
		int w = 8, h = 4;
		ByteBuffer mask = ByteBuffer.allocateDirect(w * h * 4);

		// five particles over pixel (2, 1); particle 5 also covers (6, 3)
		for (int i = 1; i <= 5; i++) {
			EffectEngine.nativeSetMask(mask, i, 0, 0, i == 5 ? 8 : 4, i == 5 ? 4 : 2, w, h);
		}

		byte[] pixel = new byte[4];
		mask.position((1 * w + 2) * 4);
		mask.get(pixel);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, pixel);
		mask.position((3 * w + 6) * 4);
		mask.get(pixel);
		assertArrayEquals(new byte[] { 5, 0, 0, 0 }, pixel);
	}
}
