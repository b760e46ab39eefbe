package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.click;
import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.DecolorCaptureModelTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.crop.CropOverlayFactory;
import milero.activity.crop.CropState;
import shadows.camera.ShadowCameraDevice;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class TiltShiftCaptureModelTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/** A fine black and white chequer: sharp steps everywhere, which a blur smooths. */
	static Bitmap chequer() {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				picture.setPixel(x, y, ((x / 4 + y / 4) % 2 == 0) ? Color.BLACK : Color.WHITE);
			}
		}
		return picture;
	}

	/** The largest step in brightness between neighbours along the rows of the area. */
	static int sharpness(Bitmap photo, int left, int top, int right, int bottom) {
		int largest = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left + 1; x < right; x++) {
				largest = Math.max(largest, Math.abs(Color.green(photo.getPixel(x, y)) - Color.green(photo.getPixel(x - 1, y))));
			}
		}
		return largest;
	}

	@Test
	public void savedPhotoIsSharpWhereTheScreenShowsEachShape() {
		PrefsUtil.putInt("capture_mode", 5);
		PrefsUtil.putBoolean("preview", false);
		ShadowCameraDevice.setScene(chequer());
		CropOverlayFactory.clearCache(); // the horizontal band first, as in a new process
		CaptureActivity activity = CaptureScreen.start();
		Set<Byte> shapes = new HashSet<Byte>();
		File previous = null;
		for (int shot = 0; shot < 5; shot++) {
			// the shape is dragged off the centre
			View overlay = ((ViewGroup) activity.findViewById(R.id.layout_cover)).getChildAt(0);
			float vw = overlay.getWidth(), vh = overlay.getHeight();
			touch(overlay, MotionEvent.ACTION_DOWN, vw / 2, vh / 2);
			for (int step = 1; step <= 4; step++) {
				touch(overlay, MotionEvent.ACTION_MOVE, vw / 2 - 15 * step, vh / 2 + 20 * step);
			}
			touch(overlay, MotionEvent.ACTION_UP, vw / 2 - 60, vh / 2 + 80);
			CropState shown = activity.getCurrentMode();
			shapes.add(shown.getType());
			// past the camera's first focus, during which a tilt-shift shot is dropped
			idle(2500);
			shutter(activity);

			previous = CaptureScreen.savedPhotoAfter(previous);
			assertSharpWhereShown(TestPhotos.decode(previous), shown, vw, vh);
			CaptureScreen.waitForPreview(activity);
			click(activity.findViewById(R.id.butn_direction));
		}
		// horizontal, free, oval, round and vertical
		assertEquals(5, shapes.size());
	}

	/**
	 * Each point of a grid over the photo is sharp well inside the shape that the screen showed
	 * and blurred well outside it (the blur fades in over 0.6 of the shape's half width).
	 */
	static void assertSharpWhereShown(Bitmap photo, CropState shown, float vw, float vh) {
		int w = photo.getWidth(), h = photo.getHeight();
		float scale = w / vw;
		float cx = shown.getX() * w / 100, cy = shown.getY() * h / 100;
		float half = shown.getWidth() * Math.max(vw, vh) * scale / 200;
		double a = Math.toRadians(shown.getAngle());
		int sharp = 0, blurred = 0;
		for (int y = 40; y < h - 40; y += 40) {
			for (int x = 40; x < w - 40; x += 40) {
				float dx = x - cx, dy = y - cy, d;
				if (shown.getMode() == 3) {
					d = (float) Math.hypot(dx, dy);
				} else if (shown.getMode() == 2) {
					// the oval's width across, its height from the ratio (width over height)
					d = (float) Math.hypot(dx, dy * shown.getRatio());
				} else {
					d = (float) Math.abs(dx * Math.sin(a) - dy * Math.cos(a));
				}
				int s = sharpness(photo, x - 12, y - 12, x + 12, y + 12);
				String at = "shape " + shown.getType() + " at " + x + "," + y + ": " + s;
				if (d < half - 16) {
					assertTrue(at, s > 48);
					sharp++;
				} else if (d > 1.6f * half + 20) {
					assertTrue(at, s < 16);
					blurred++;
				}
			}
		}
		assertTrue(sharp > 2 && blurred > 2);
	}
}
