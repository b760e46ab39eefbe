/*
 * Drives the mode whose layout is a FragmentCaptureController, stored as 16. The first shot comes
 * from the back camera and the second from the front one. The second is then deleted through its
 * popup and taken again, and a last shutter press saves one image built from both. The captured
 * path list holds one entry per half and null where a half is empty. The saved image's height must
 * equal the two halves' heights added together, and the middle column of each half must match its
 * shot within 8.
 */
package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.click;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class FragmentCaptureControllerTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/** Waits until the camera that a shot switched to shows its preview again. */
	static void waitForPreview(final CaptureActivity activity, final boolean front) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The camera side is matched as well as the preview flag, so a preview still
				// running on the previous camera does not count.
				return activity.getCameraManager().isFrontCamera() == front
						&& activity.getBackgroundView().getPreviewStartEnd();
			}
		});
	}

	@Test
	public void takesTwoShotsWithBothCamerasAndSavesTheSplitImage() {
		PrefsUtil.putInt("capture_mode", 16);
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		FragmentCaptureController mode = (FragmentCaptureController) activity.getModeManager().getModelLayout();
		waitForPreview(activity, false);

		shutter(activity);
		assertNotNull(mode.getCapturedPaths().get(0));
		waitForPreview(activity, true);
		shutter(activity);
		String second = (String) mode.getCapturedPaths().get(1);
		assertNotNull(second);

		click(activity.findViewById(R.id.fragment_type_1_2));
		// Clicking the filled second half opens a popup, which Robolectric records as the
		// application's latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(popup.getContentView().findViewById(R.id.popup_delete));
		assertNull(mode.getCapturedPaths().get(1));
		// Deleting empties the slot and also removes the file from disk.
		assertFalse(new File(second).exists());
		shutter(activity);
		assertNotNull(mode.getCapturedPaths().get(1));

		Bitmap top = TestPhotos.decode(new File((String) mode.getCapturedPaths().get(0)));
		Bitmap bottom = TestPhotos.decode(new File((String) mode.getCapturedPaths().get(1)));

		// Both slots are filled, so this press saves the combined image that savedPhoto waits for.
		shutter(activity);
		Bitmap split = TestPhotos.decode(CaptureScreen.savedPhoto());
		assertEquals(top.getHeight() + bottom.getHeight(), split.getHeight());
		int x = split.getWidth() / 2;
		// Halves are stacked top to bottom: with two halves 240 high the result is 480 high, and
		// the bottom half's middle row sits at 240 + 120 = 360.
		assertTrue(TestPhotos.near(top.getPixel(x, top.getHeight() / 2), split.getPixel(x, top.getHeight() / 2), 8));
		assertTrue(TestPhotos.near(bottom.getPixel(x, bottom.getHeight() / 2),
				split.getPixel(x, top.getHeight() + bottom.getHeight() / 2), 8));
	}
}
