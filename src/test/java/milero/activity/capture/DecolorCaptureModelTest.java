/*
 * Drives the capture mode stored as 2 through two shots, touching the preview at a different
 * quarter before each. Each saved photo must keep strong colour where the touch was and be close
 * to grey at the mirrored point.
 */
package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class DecolorCaptureModelTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/**
	 * Sends one touch event whose down time and event time are both now; the tilt-shift test
	 * reuses it through a static import.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Colour strength as the spread between the largest and smallest channel: any grey gives 0,
	 * rgb(200, 40, 40) gives 160.
	 */
	static int saturation(int color) {
		int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
		int min = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
		return max - min;
	}

	@Test
	public void eachSavedPhotoKeepsOnlyTheColourTouchedLast() {
		PrefsUtil.putInt("capture_mode", 2);
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		// The mode's touch target is the parent of layout_priority, not that view itself.
		View mode = (View) activity.findViewById(R.id.layout_priority).getParent();
		float width = activity.getSurfaceWidth();
		float height = activity.getSurfaceHeight();

		File previous = null;
		for (int shot = 1; shot <= 2; shot++) {
			// the top-left quarter's colour first, then the bottom-right one's
			float at = shot == 1 ? 0.25f : 0.75f, other = 1 - at;
			touch(mode, MotionEvent.ACTION_DOWN, width * at, height * at);
			touch(mode, MotionEvent.ACTION_UP, width * at, height * at);
			idle(1500);
			shutter(activity);

			// Waits for a gallery entry other than the last shot's, so the second round cannot
			// read the first photo again.
			previous = CaptureScreen.savedPhotoAfter(previous);
			Bitmap photo = TestPhotos.decode(previous);
			// A touched pixel must spread more than 20 between channels, the other one less than
			// 8.
			assertTrue(saturation(photo.getPixel((int) (photo.getWidth() * at), (int) (photo.getHeight() * at))) > 20);
			assertTrue(saturation(photo.getPixel((int) (photo.getWidth() * other), (int) (photo.getHeight() * other))) < 8);
			// The next touch and shot need the preview running again.
			CaptureScreen.waitForPreview(activity);
		}
	}
}
