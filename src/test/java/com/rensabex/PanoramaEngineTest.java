package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.near;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import testsupport.TestPhotos;

/** The panorama capture, driven as the camera drives it: start, a frame each tick, save. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaEngineTest {
	private static final int W = 320, H = 240;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Vertical stripes 40 pixels wide, moved by shift as the camera turns. */
	private static byte[] view(final int shift) {
		return Frames.frame(W, H, Frames.NV21, (x, y) -> ((x + shift) / 40) % 2 == 0 ? Color.WHITE : Color.BLACK);
	}

	@Test
	public void keepsTheFramesOfANewViewAndStitchesThemUpright() {
		PanoramaEngine engine = new PanoramaEngine();
		assertEquals(0, engine.start(W, H, 90, Frames.NV21, folder.getRoot().getPath()));

		assertEquals(1, engine.processFrame(view(0)));
		// the same view again is not kept; a turned one is
		assertEquals(0, engine.processFrame(view(0)));
		assertEquals(2, engine.processFrame(view(40)));
		String path = new File(folder.getRoot(), "pano.jpg").getPath();
		assertEquals(0, engine.save(path, 100));

		// two portrait frames (turned by 90 degrees) side by side
		Bitmap panorama = TestPhotos.decode(new File(path));
		assertEquals(2 * H, panorama.getWidth());
		assertEquals(W, panorama.getHeight());
		assertTrue(near(Color.WHITE, panorama.getPixel(10, 20), 40));
		assertTrue(near(Color.BLACK, panorama.getPixel(H + 10, 20), 40));
	}

	@Test
	public void badInputFails() {
		PanoramaEngine engine = new PanoramaEngine();
		assertEquals(-1, engine.start(0, H, 90, Frames.NV21, folder.getRoot().getPath()));
		assertEquals(0, engine.start(W, H, 90, Frames.NV21, folder.getRoot().getPath()));
		// nothing kept yet
		assertEquals(-1, engine.save(new File(folder.getRoot(), "none.jpg").getPath(), 100));
		assertEquals(-1, engine.processFrame(new byte[W]));
		assertEquals(2, engine.getState());
	}
}
