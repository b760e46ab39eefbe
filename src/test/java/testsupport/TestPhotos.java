package testsupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Made photos for the tests: four coloured quarters, so that turns, flips and crops show. */
public final class TestPhotos {

	public static final int TOP_LEFT = Color.RED;
	public static final int TOP_RIGHT = Color.GREEN;
	public static final int BOTTOM_LEFT = Color.BLUE;
	public static final int BOTTOM_RIGHT = Color.YELLOW;

	private TestPhotos() {
	}

	/** Writes a JPEG of the given size to file (its folder is made) and returns the file. */
	public static File jpeg(File file, int width, int height) throws IOException {
		return jpeg(file, width, height, Color.TRANSPARENT);
	}

	/** The same with the middle sixth of each side in the centre colour (transparent draws nothing). */
	public static File jpeg(File file, int width, int height, int centre) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int[] colors = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			int left = (i % 2) * width / 2, top = (i / 2) * height / 2;
			canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
		}
		paint.setColor(centre);
		canvas.drawRect(width * 5 / 12f, height * 5 / 12f, width * 7 / 12f, height * 7 / 12f, paint);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} finally {
			out.close();
		}
		return file;
	}

	/** Decodes a saved image, failing the test if it isn't one. */
	public static Bitmap decode(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			throw new AssertionError("not an image: " + file);
		}
		return bitmap;
	}

	/** The colour in the middle of quarter i (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right). */
	public static int quarter(Bitmap bitmap, int i) {
		return bitmap.getPixel((1 + 2 * (i % 2)) * bitmap.getWidth() / 4, (1 + 2 * (i / 2)) * bitmap.getHeight() / 4);
	}

	/** Fails unless the middle of each quarter, in quarter order, is near the colour given for it. */
	public static void assertQuarters(Bitmap bitmap, int tolerance, int... colours) {
		for (int i = 0; i < 4; i++) {
			int actual = quarter(bitmap, i);
			if (!near(colours[i], actual, tolerance)) {
				throw new AssertionError("quarter " + i + ": " + Integer.toHexString(actual));
			}
		}
	}

	/** True when the two colours differ by at most tolerance in each channel (JPEG changes them). */
	public static boolean near(int expected, int actual, int tolerance) {
		return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
	}
}
