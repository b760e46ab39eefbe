package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.assertQuarters;
import static testsupport.TestPhotos.near;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.garnobex.EffectManager;
import com.garnobex.FileDecryptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import testsupport.TestPhotos;

/** The in-place bitmap jobs of the review, editor, collage and gallery screens. */
@RunWith(RobolectricTestRunner.class)
public class BitmapEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File photoFile(int width, int height) throws IOException {
		return TestPhotos.jpeg(new File(folder.getRoot(), "photo.jpg"), width, height);
	}

	private Bitmap photo(int width, int height) throws IOException {
		return TestPhotos.decode(photoFile(width, height)).copy(Bitmap.Config.ARGB_8888, true);
	}

	@Test
	public void cropByShapeDecodesTheRegionOfTheFileIntoTheWholeBitmap() throws IOException {
		File file = photoFile(400, 200);
		Bitmap dst = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);

		// the top-right quarter of the file, as the collage and gallery thumbnails crop it
		assertEquals(0, BitmapEngine.cropByShape(file.getPath(), dst, new Rect(200, 0, 400, 100)));

		assertQuarters(dst, 40, TOP_RIGHT, TOP_RIGHT, TOP_RIGHT, TOP_RIGHT);
		// the whole file scaled down keeps its quarters
		assertEquals(0, BitmapEngine.cropByShape(file.getPath(), dst, new Rect(0, 0, 400, 200)));
		assertQuarters(dst, 40, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
	}

	@Test
	public void errorPathsLeaveTheBitmapAsItIs() throws IOException {
		Bitmap dst = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		String missing = new File(folder.getRoot(), "missing.jpg").getPath();

		assertTrue(BitmapEngine.cropByShape(missing, dst, null) != 0);
		assertEquals(0, dst.getPixel(10, 10));
		assertEquals(-1, BitmapEngine.cropByShape(null, dst, null));

		Bitmap recycled = photo(40, 40);
		recycled.recycle();
		assertEquals(-1, BitmapEngine.flip(recycled, 1));
		assertEquals(-1, BitmapEngine.flip(null, 1));
		assertEquals(-1, BitmapEngine.cropByShape(photoFile(40, 40).getPath(), recycled, null));
		assertEquals(-1, BitmapEngine.applyEffectWithConfig(null, recycled, null, 11));
		assertEquals(-1, BitmapEngine.applyEffectWithLevel(recycled, null, 126, 80));
		assertEquals(-1, BitmapEngine.applyShift(recycled, 50, 50, new int[4]));

		// an id that no effect has: nothing is drawn
		Bitmap bitmap = photo(40, 40);
		assertEquals(-1, BitmapEngine.applyEffectWithConfig(null, bitmap, null, 999));
		assertQuarters(bitmap, 40, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
	}

	@Test
	public void flipMirrorsAndBlurMixesNeighbours() throws IOException {
		Bitmap bitmap = photo(80, 60);

		assertEquals(0, BitmapEngine.flip(bitmap, 1));
		assertQuarters(bitmap, 40, TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT);
		assertEquals(0, BitmapEngine.flip(bitmap, 2));
		assertQuarters(bitmap, 40, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_RIGHT, TOP_LEFT);
		// the decoded (immutable) review bitmap is flipped too, as native code writes its pixels
		Bitmap decoded = TestPhotos.decode(photoFile(80, 60));
		assertEquals(0, BitmapEngine.flip(decoded, 3));
		assertQuarters(decoded, 40, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_RIGHT, TOP_LEFT);

		// the review screen's blurred background: red and green mix where they meet
		Bitmap blurred = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		blurred.eraseColor(Color.RED);
		for (int x = 40; x < 80; x++) {
			for (int y = 0; y < 60; y++) {
				blurred.setPixel(x, y, Color.GREEN);
			}
		}
		assertEquals(0, BitmapEngine.nativeBlur(blurred, 8));
		int edge = blurred.getPixel(44, 30);
		assertTrue(Integer.toHexString(edge), Color.red(edge) > 60 && Color.green(edge) > 60);
		assertTrue(near(Color.RED, blurred.getPixel(2, 30), 10));
	}

	@Test
	public void effectsChangeThePixelsAsTheirNamesSay() throws IOException {
		// 11 gray, inside the given region only
		Bitmap gray = photo(80, 60);
		assertEquals(0, BitmapEngine.applyEffectWithConfig(null, gray, new Rect(0, 0, 40, 60), 11));
		int left = gray.getPixel(20, 15);
		assertTrue(Color.red(left) == Color.green(left) && Color.green(left) == Color.blue(left));
		assertTrue(near(TOP_RIGHT, gray.getPixel(60, 15), 40));

		// 14 negative
		Bitmap negative = photo(80, 60);
		assertEquals(0, BitmapEngine.applyEffectWithConfig(null, negative, null, 14));
		assertQuarters(negative, 40, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.BLUE);

		// 126 brightness at the editor's adjust level: 100 brighter, 0 darker
		Bitmap bright = photo(80, 60), dark = photo(80, 60);
		int before = Color.blue(bright.getPixel(20, 15));
		BitmapEngine.applyEffectWithLevel(bright, null, 126, 100);
		BitmapEngine.applyEffectWithLevel(dark, null, 126, 0);
		assertTrue(Color.blue(bright.getPixel(20, 15)) > before + 60);
		assertTrue(Color.red(dark.getPixel(20, 15)) < 255 - 60);
	}

	@Test
	public void applyShiftKeepsThePickedColourAndReturnsItsRange() throws IOException {
		Bitmap bitmap = photo(80, 60);
		int[] range = new int[4];

		// the editor's decolor tool, touched at 25%, 25% (the red quarter)
		assertEquals(0, BitmapEngine.applyShift(bitmap, 25, 25, range));

		assertTrue(near(TOP_LEFT, bitmap.getPixel(20, 15), 40));
		int green = bitmap.getPixel(60, 15);
		assertTrue(Color.red(green) == Color.green(green) && Color.green(green) == Color.blue(green));
		// {blue, green, red, tolerance} of the picked colour, for the next run of effect 63
		assertTrue(range[2] > 200 && range[1] < 60 && range[0] < 60 && range[3] > 0);
	}

	@Test
	public void tiltShiftBlursOutsideTheBandOnly() {
		// fine vertical stripes: a blur turns them gray
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				bitmap.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}

		// centre 50%, 50%, band 20% wide, angle 0, mode 0 (band), as the editor's tilt-shift sends them
		assertEquals(0, BitmapEngine.applyEffectWithStrength(bitmap, null, 1041, new int[] { 50, 50, 20, 0, 0 }, 1f));

		int middle = bitmap.getPixel(50, 50), top = bitmap.getPixel(50, 2);
		assertTrue(Integer.toHexString(middle), Color.red(middle) < 20);
		assertTrue(Integer.toHexString(top), Color.red(top) > 80 && Color.red(top) < 180);
	}

	@Test
	public void lutEffectLooksTheColourUpInTheDecryptedFilterFile() throws Exception {
		// 4196 is drawn by the GL effect pass, read back into the bitmap
		byte[] key = { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0' };
		Bitmap lut = BitmapFactory.decodeStream(FileDecryptor.decryptStream(key,
				RuntimeEnvironment.getApplication().getAssets().open(EffectManager.findEffectById(4196).filterPath)));
		// pure red is cell (63, 0) of the first 64 x 64 tile, pure blue cell (0, 0) of the last
		int red = lut.getPixel(63, 0), blue = lut.getPixel(448, 448);
		assertFalse(near(Color.RED, red, 10) && near(Color.BLUE, blue, 10));

		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		bitmap.setPixel(0, 0, Color.BLUE);
		assertEquals(0, BitmapEngine.applyEffectWithConfig(null, bitmap, null, 4196));

		assertTrue(near(red, bitmap.getPixel(10, 10), 2));
		assertTrue(near(blue, bitmap.getPixel(0, 0), 2));
	}

	@Test
	public void textureEffectBlendsItsAssetOverThePhoto() throws IOException {
		Bitmap bitmap = photo(80, 60);

		// 2097 lightning: effect/pf_lightning1.png (a light blue disc) screened over the photo
		assertEquals(0, BitmapEngine.applyEffectWithConfig(null, bitmap, null, 2097));

		// in the red quarter, only where the disc covers it
		int corner = bitmap.getPixel(1, 1), covered = bitmap.getPixel(36, 26);
		assertTrue(Integer.toHexString(corner), Color.blue(corner) < 60);
		assertTrue(Integer.toHexString(covered), Color.blue(covered) > 150);
	}
}
