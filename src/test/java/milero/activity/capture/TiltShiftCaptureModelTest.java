package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.shutter;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class TiltShiftCaptureModelTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/**
	 * The largest step in brightness between neighbours along the rows of the area: the scene's
	 * light bands end in sharp steps, which a blur smooths.
	 */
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
	public void savedPhotoIsBlurredOutsideTheShape() {
		PrefsUtil.putInt("capture_mode", 5);
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();

		shutter(activity);

		Bitmap photo = TestPhotos.decode(CaptureScreen.savedPhoto());
		int w = photo.getWidth(), h = photo.getHeight();
		// The default shape is a narrow band through the centre: strips across the middle meet it
		// whichever way it lies, a corner lies outside it.
		int middle = Math.max(sharpness(photo, w / 2 - 20, 0, w / 2 + 20, h), sharpness(photo, 0, h / 2 - 20, w, h / 2 + 20));
		int corner = sharpness(photo, 0, 0, w / 4, w / 4);
		assertTrue(middle > 50);
		assertTrue(corner < 25);
	}
}
