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

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static int saturation(int color) {
		int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
		int min = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
		return max - min;
	}

	@Test
	public void savedPhotoKeepsOnlyTheTouchedColour() {
		PrefsUtil.putInt("capture_mode", 2);
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		View mode = (View) activity.findViewById(R.id.layout_priority).getParent();
		float width = activity.getSurfaceWidth();
		float height = activity.getSurfaceHeight();

		touch(mode, MotionEvent.ACTION_DOWN, width / 4, height / 4);
		touch(mode, MotionEvent.ACTION_UP, width / 4, height / 4);
		idle(1500);
		shutter(activity);

		Bitmap photo = TestPhotos.decode(CaptureScreen.savedPhoto());
		assertTrue(saturation(photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 4)) > 20);
		assertTrue(saturation(photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() * 3 / 4)) < 8);
	}
}
