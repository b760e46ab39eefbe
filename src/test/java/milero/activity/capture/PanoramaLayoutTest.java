/*
 * Drives the mode stored as 1 with the flash preference set to torch. It waits for focus, then
 * starts a sweep with the shutter. While the sweep runs it feeds the camera four scenes whose
 * stripes move along. A second shutter press ends the sweep, and the saved image must be wider
 * than it is high.
 */
package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.cameraParameters;
import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import shadows.camera.ShadowCameraDevice;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class PanoramaLayoutTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/** What the camera sees when turned to the given step of a sweep: stripes pass by. */
	static Bitmap view(int step) {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		// Stripes 40 wide alternate white and black with a period of 80, and each step moves them
		// 40 to the left. The start lies left of the image so that the left edge is covered: step
		// 1 starts at -40 % 80 - 80 = -120, and step 2 at -80.
		for (int x = -step * 40 % 80 - 80; x < 320; x += 80) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(x, 0, x + 40, 240, paint);
			paint.setColor(Color.BLACK);
			canvas.drawRect(x + 40, 0, x + 80, 240, paint);
		}
		return picture;
	}

	@Test
	public void sweepIsSavedAsOneWideImage() throws InterruptedException {
		PrefsUtil.putInt("capture_mode", 1);
		PrefsUtil.putBoolean("preview", false);
		PrefsUtil.putString("CameraFlash", "torch");
		ShadowCameraDevice.setScene(view(0));
		final CaptureActivity activity = CaptureScreen.start();
		// The torch preference has reached the camera's parameters by the time the screen is
		// running.
		assertEquals("torch", cameraParameters().getFlashMode());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCameraManager().isFocusSuccess();
			}
		});

		shutter(activity);
		// Scenes are fed only once the camera manager reports the sweep active; before that they
		// would not be part of it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCameraManager().isPanoramaActive();
			}
		});
		for (int step = 1; step <= 4; step++) {
			ShadowCameraDevice.setScene(view(step));
			// Each scene is held for 300 ms of looper time so that preview frames carry it.
			idle(300);
		}
		Thread.sleep(1000);
		shutter(activity);

		Bitmap panorama = TestPhotos.decode(CaptureScreen.savedPhoto());
		assertTrue(panorama.getWidth() > panorama.getHeight());
	}
}
