package com.alletro;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rensabex.Frames;

import testsupport.TestPhotos;

/** The decolor capture's colour pick: a 32 x 32 crop of the NV21 preview frame, converted and run through effect 63. */
@RunWith(RobolectricTestRunner.class)
public class PreviewEffectProcessorTest {
	private static final int W = 640, H = 480;

	/** range is {blue, green, red, tolerance}. */
	private static void assertRange(int expected, int[] range) {
		assertTrue(range[0] + "," + range[1] + "," + range[2], TestPhotos.near(expected, Color.rgb(range[2], range[1], range[0]), 16) && range[3] > 0);
	}

	@Test
	public void picksTheColourUnderTheCropPoint() {
		PreviewEffectProcessor processor = new PreviewEffectProcessor();
		processor.setEffectType(63);
		int[] range = new int[4];

		processor.setCropPercent(25, 25);
		processor.processFrame(Frames.quarters(W, H, Frames.NV21), W, H, range);
		assertRange(TestPhotos.TOP_LEFT, range);

		processor.setCropPercent(75, 75);
		processor.processFrame(Frames.quarters(W, H, Frames.NV21), W, H, range);
		assertRange(TestPhotos.BOTTOM_RIGHT, range);
		processor.release();
	}
}
