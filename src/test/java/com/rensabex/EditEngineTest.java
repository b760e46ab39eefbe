/*
 * Exercises EditEngine, which loads a JPEG from a path at a sample size, then crops, stamps,
 * frames or applies effects, and writes the result to a file. The capture save through
 * ImageItem.persist and the multi-grid save through GridPhotoSaver are checked here too. Results
 * are read back by decoding the written JPEG and sampling the four coloured quarters that
 * TestPhotos draws, with a tolerance for compression. setSource comes before the operations, and
 * release ends each engine. An engine with no handle refuses each call shown with -1 or false.
 */
package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.near;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alletro.ImageItem;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import milero.activity.capture.GridPhotoSaver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.TestPhotos;

/** The file-based image buffer of the capture save, the review save and the editor's export. */
@RunWith(RobolectricTestRunner.class)
public class EditEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String photo(String name, int width, int height) throws IOException {
		return TestPhotos.jpeg(new File(folder.getRoot(), name), width, height).getPath();
	}

	private String out(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * The tolerance of 40 covers JPEG colour drift; the message names the position and the actual
	 * value.
	 */
	private static void assertColour(int expected, Bitmap bitmap, int x, int y) {
		int actual = bitmap.getPixel(x, y);
		assertTrue("(" + x + ", " + y + "): " + Integer.toHexString(actual), near(expected, actual, 40));
	}

	@Test
	public void captureSaveKeepsTheOriginalTurnedUpright() throws IOException {
		// the camera's sensor image, 200 x 100, and the processed photo
		ImageItem item = ImageItem.newInstance();
		// The working file holds the 200 x 100 sensor image, and the output path holds the 100 x
		// 200 processed photo. After persist(true) the original is found in the originals folder
		// under the output's file name.
		TestPhotos.jpeg(new File(item.getWorkingPath()), 200, 100);
		String output = MediaFiles.getImageDir() + "IMG_1.jpg";
		TestPhotos.jpeg(new File(output), 100, 200);
		item.setOutputPath(output);

		assertTrue(item.persist(true));

		// the original is kept under the photo's name, turned clockwise by 90 degrees
		Bitmap original = TestPhotos.decode(new File(MediaFiles.getOriginalDir() + "IMG_1.jpg"));
		// Turning the 200 x 100 image clockwise gives 100 x 200. The old bottom-left quarter lands
		// top-left at (25, 50), and the old top-left lands top-right at (75, 50).
		assertEquals(100, original.getWidth());
		assertEquals(200, original.getHeight());
		assertColour(BOTTOM_LEFT, original, 25, 50);
		assertColour(TOP_LEFT, original, 75, 50);
		assertColour(BOTTOM_RIGHT, original, 25, 150);
		assertColour(TOP_RIGHT, original, 75, 150);
	}

	@Test
	public void cropSampleAndCropResize() throws IOException {
		String source = photo("source.jpg", 400, 200);
		EditEngine engine = new EditEngine();
		engine.ensureHandle();

		// crop takes left, top, right, bottom
		engine.setSource(source, 1);
		// Cropping (200, 0) to (400, 100) of the 400 x 200 source keeps its top-right quarter, so
		// both points sampled in the 200 x 100 result are TOP_RIGHT.
		assertEquals(0, engine.crop(200, 0, 400, 100));
		assertTrue(engine.saveCompressed(out("crop.jpg"), 95));
		Bitmap crop = TestPhotos.decode(new File(out("crop.jpg")));
		assertEquals(200, crop.getWidth());
		assertEquals(100, crop.getHeight());
		assertColour(TOP_RIGHT, crop, 20, 10);
		assertColour(TOP_RIGHT, crop, 180, 90);

		// 2 decodes the file at half size (the editor's preview)
		engine.setSource(source, 2);
		// With sample size 2, the 400-wide file decodes 200 wide, and saveToFile writes that
		// smaller image.
		assertTrue(engine.saveToFile(out("half.jpg")));
		assertEquals(200, TestPhotos.decode(new File(out("half.jpg"))).getWidth());

		// crop-resize writes the right half, scaled to 50 x 50, back over the source file
		engine.setSource(source, 1);
		// The first four values are the destination rectangle 0, 0, 50, 50. The last four are the
		// source rectangle: the right half, x 200..400 by y 0..200.
		assertEquals(0, engine.cropResize(0, 0, 50, 50, 200, 0, 400, 200));
		engine.release();
		Bitmap resized = TestPhotos.decode(new File(source));
		assertEquals(50, resized.getWidth());
		assertEquals(50, resized.getHeight());
		// The 200 x 200 right half squeezed to 50 x 50 keeps TOP_RIGHT above y = 25 and
		// BOTTOM_RIGHT below it.
		assertColour(TOP_RIGHT, resized, 25, 10);
		assertColour(BOTTOM_RIGHT, resized, 25, 40);
	}

	@Test
	public void stampWatermarkAndBlurFrame() throws IOException {
		String source = photo("source.jpg", 300, 150);
		// One 30 x 10 all-white ARGB array serves as both the date stamp and the logo image.
		int[] white = new int[30 * 10];
		java.util.Arrays.fill(white, Color.WHITE);
		EditEngine engine = new EditEngine();
		engine.setSource(source, 1);

		// date stamp bottom-right, logo top-left (position 2), margin: short side / 30 = 5
		assertTrue(engine.drawTextStamp(white, 30, 10));
		assertTrue(engine.drawWatermark(white, 30, 10, 2));
		assertTrue(engine.saveCompressed(out("stamped.jpg"), 100));
		Bitmap stamped = TestPhotos.decode(new File(out("stamped.jpg")));
		// The short side 150 / 30 gives a 5-pixel margin. The 30 x 10 stamp's centre at
		// bottom-right is (300 - 5 - 15, 150 - 5 - 5) = (280, 140), and the logo's centre is (20,
		// 10). (2, 2) lies inside the margin, so the photo shows there.
		assertColour(Color.WHITE, stamped, 300 - 5 - 15, 150 - 5 - 5);
		assertColour(Color.WHITE, stamped, 5 + 15, 5 + 5);
		assertColour(TOP_LEFT, stamped, 2, 2);

		// the review screen's blur frame: background square, photo at 50% of the long side, centred
		Bitmap background = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		background.eraseColor(Color.MAGENTA);
		engine.setSource(source, 1);
		// At scale 50 the 300 x 150 photo is drawn 150 x 75 on a square of side 300, centred. It
		// spans x 75..225 and y 112..188, so (150, 100) and (60, 150) fall outside it, (100, 135)
		// in its top-left quarter and (200, 165) in its bottom-right.
		engine.setScaleValue(50);
		// The magenta background shows wherever the centred photo does not cover the square.
		engine.setBackground(background);
		assertTrue(engine.saveLargeImage(out("frame.jpg")));
		engine.release();
		Bitmap frame = TestPhotos.decode(new File(out("frame.jpg")));
		assertEquals(300, frame.getWidth());
		assertEquals(300, frame.getHeight());
		assertColour(Color.MAGENTA, frame, 150, 100);
		assertColour(Color.MAGENTA, frame, 60, 150);
		assertColour(TOP_LEFT, frame, 100, 135);
		assertColour(BOTTOM_RIGHT, frame, 200, 165);
	}

	@Test
	public void effectsRunOnTheWholeImage() throws IOException {
		String source = photo("source.jpg", 80, 60);
		EditEngine engine = new EditEngine();

		// 14 (negative) runs on the CPU, the LUT 4196 through the (GL) effect pass
		engine.setSource(source, 1);
		// Effect 14 inverts colours, so the two sampled quarters come out as the inverse colours
		// cyan and blue.
		engine.ensureEffect(14);
		engine.renderEffect(80, 60, 90, null);
		engine.releaseEffect();
		assertTrue(engine.saveCompressed(out("negative.jpg"), 100));
		Bitmap negative = TestPhotos.decode(new File(out("negative.jpg")));
		assertColour(Color.CYAN, negative, 20, 15);
		assertColour(Color.BLUE, negative, 60, 45);

		// the same LUT on a bitmap of the source's pixels gives the same picture
		Bitmap expected = TestPhotos.decode(new File(source)).copy(Bitmap.Config.ARGB_8888, true);
		// The expected picture comes from BitmapEngine applying the same effect 4196 to a mutable
		// ARGB copy of the decoded source. The check therefore compares two paths rather than
		// fixed colours, and the final assert proves the effect changed the pixel at all.
		BitmapEngine.applyEffectWithConfig(null, expected, null, 4196);
		engine.setSource(source, 1);
		engine.ensureEffect(4196);
		engine.renderEffect(80, 60, 90, null);
		assertTrue(engine.saveCompressed(out("lut.jpg"), 100));
		engine.release();
		Bitmap lut = TestPhotos.decode(new File(out("lut.jpg")));
		assertTrue(near(expected.getPixel(20, 15), lut.getPixel(20, 15), 12));
		assertFalse(near(TOP_LEFT, lut.getPixel(20, 15), 12));
	}

	@Test
	public void imageTypeAndErrorPaths() throws IOException {
		String jpeg = photo("photo.jpg", 20, 20);
		String png = out("photo.png");
		FileOutputStream stream = new FileOutputStream(png);
		TestPhotos.decode(new File(jpeg)).compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		String missing = out("missing.jpg");

		// nativeGetType is static and reads the file at the path: it returns 1 for the JPEG, and
		// something else for a PNG of the same pixels and for a missing path.
		assertEquals(1, EditEngine.nativeGetType(jpeg));
		assertTrue(EditEngine.nativeGetType(png) != 1);
		assertTrue(EditEngine.nativeGetType(missing) != 1);

		// nothing to save from a missing file, and no file is written
		EditEngine engine = new EditEngine();
		engine.setSource(missing, 1);
		// A missing source leaves nothing loaded. saveToFile fails without creating the output,
		// and rotate returns non-zero.
		assertFalse(engine.saveToFile(out("none.jpg")));
		assertFalse(new File(out("none.jpg")).exists());
		assertTrue(engine.rotate(90) != 0);
		engine.release();

		// no handle: every call refuses without the native side
		EditEngine idle = new EditEngine();
		// This engine never got setSource or ensureHandle, so each call returns -1 or false.
		assertEquals(-1, idle.rotate(90));
		assertEquals(-1, idle.crop(0, 0, 10, 10));
		assertFalse(idle.saveCompressed(out("idle.jpg"), 95));
	}

	@Test
	public void gridSaverComposesTheShotsIntoOnePhoto() throws Exception {
		// Space between cells is turned off, so a 2 x 2 grid of 80 x 60 shots is exactly 160 x 120
		// with one whole shot per cell.
		PrefsUtil.putString("multi_grid_space", "none");
		List<String> shots = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			shots.add(photo("shot" + i + ".jpg", 80, 60));
		}
		final String[] saved = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The callback stores the path only on success and counts the latch down, and the test
		// awaits that latch for up to 20 seconds.
		GridPhotoSaver saver = new GridPhotoSaver(RuntimeEnvironment.getApplication(), new GridPhotoSaver.SaveCallback() {
			public boolean onSaved(String path, boolean success) {
				saved[0] = success ? path : null;
				done.countDown();
				return true;
			}
		});
		saver.setGridFiles(2, 2, shots);

		saver.saveMultiGrid();

		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNotNull(saved[0]);
		Bitmap grid = TestPhotos.decode(new File(saved[0]));
		assertEquals(160, grid.getWidth());
		assertEquals(120, grid.getHeight());
		// each cell holds a whole shot
		assertColour(TOP_LEFT, grid, 10, 8);
		assertColour(BOTTOM_RIGHT, grid, 70, 52);
		assertColour(TOP_LEFT, grid, 90, 68);
		assertColour(BOTTOM_RIGHT, grid, 150, 112);
	}
}
