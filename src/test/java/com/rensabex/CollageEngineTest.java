/*
 * Tests the collage canvas in two ways. One test draws a photo and a colour band into a 200 x 100
 * canvas, saves it as JPEG and samples the decoded file. The other checks the negative codes
 * returned when there is no canvas or the bitmap is recycled. Each test makes its own engine and
 * releases it, and a return of 0 means the call worked.
 */
package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.near;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import testsupport.TestPhotos;

/** The puzzle screen's canvas: cleared, photos and frame bands drawn into cells, saved as JPEG. */
@RunWith(RobolectricTestRunner.class)
public class CollageEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tolerance of 40 per TestPhotos.near absorbs the colour drift of JPEG compression; the
	 * message gives the position and the actual pixel in hex.
	 */
	private static void assertColour(int expected, Bitmap bitmap, int x, int y) {
		int actual = bitmap.getPixel(x, y);
		assertTrue("(" + x + ", " + y + "): " + Integer.toHexString(actual), near(expected, actual, 40));
	}

	@Test
	public void drawsPhotosIntoCellsAndSaves() throws IOException {
		Bitmap photo = TestPhotos.decode(TestPhotos.jpeg(new File(folder.getRoot(), "p.jpg"), 80, 60));
		CollageEngine engine = new CollageEngine();
		assertTrue(engine.create(200, 100));

		// The canvas is cleared to white first, so the pixel at (5, 5), outside both cells, checks
		// the background.
		assertEquals(0, engine.clear(null, Color.WHITE));
		// the photo scaled into the left cell, a colour band over the right one's bottom half
		assertEquals(0, engine.drawBitmap(photo, null, new Rect(10, 10, 90, 90), 1));
		assertEquals(0, engine.drawColor(Color.BLUE, new Rect(110, 50, 190, 90)));
		String path = new File(folder.getRoot(), "collage.jpg").getPath();
		assertEquals(0, engine.saveFile(path));
		engine.release();

		Bitmap collage = TestPhotos.decode(new File(path));
		assertEquals(200, collage.getWidth());
		assertEquals(100, collage.getHeight());
		assertColour(Color.WHITE, collage, 5, 5);
		// The 80 x 60 photo is stretched over the 80 x 80 cell cornered at (10, 10). (20, 20) maps
		// to source (10, 7.5) in its top-left quarter, and (80, 80) maps to (70, 52.5) in its
		// bottom-right quarter.
		assertColour(TOP_LEFT, collage, 20, 20);
		assertColour(BOTTOM_RIGHT, collage, 80, 80);
		// (150, 30) lies in the right cell above the band, which starts at y = 50, so it stays
		// white; (150, 70) lies inside the band.
		assertColour(Color.WHITE, collage, 150, 30);
		assertColour(Color.BLUE, collage, 150, 70);
	}

	@Test
	public void refusesWithoutCanvasOrBitmap() throws IOException {
		CollageEngine engine = new CollageEngine();
		// A zero-size canvas is refused, and saving then returns -1 because there is no canvas to
		// write.
		assertFalse(engine.create(0, 0));
		assertEquals(-1, engine.saveFile(new File(folder.getRoot(), "none.jpg").getPath()));

		Bitmap recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		recycled.recycle();
		assertTrue(engine.create(20, 20));
		// With a canvas present but a recycled bitmap, drawBitmap returns -2, which tells this
		// case apart from the -1 of a missing canvas.
		assertEquals(-2, engine.drawBitmap(recycled, null, null, 1));
		engine.release();
		// After release the canvas is gone, so clear is back to -1; the last check confirms that
		// the failed save at the start wrote no file.
		assertEquals(-1, engine.clear(null, Color.WHITE));
		assertFalse(new File(folder.getRoot(), "none.jpg").exists());
	}
}
