package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import com.camera.anim.PrefsUtil;

import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.R;
import shadows.camera.ShadowCameraDevice;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class SmileDetectorTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	/** A face in front of a grey wall, with an open (dark) mouth when it smiles. */
	static Bitmap face(boolean smiling) {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(224, 172, 140));
		canvas.drawRect(100, 60, 220, 180, paint);
		if (smiling) {
			paint.setColor(Color.rgb(90, 30, 30));
			canvas.drawRect(130, 145, 190, 170, paint);
		}
		return picture;
	}

	@Test
	public void takesThePhotoOnceTheFaceSmiles() throws InterruptedException {
		PrefsUtil.putInt("capture_mode", 7);
		AutoReviewActivity.pendingPhoto = null;
		ShadowCameraDevice.setScene(face(false));
		CaptureActivity activity = CaptureScreen.start();

		shutter(activity);
		idle(3000);
		assertEquals(7, activity.getCameraManager().getActiveEngine());
		assertNull(AutoReviewActivity.pendingPhoto);
		// The box lies over the face as the screen shows the frame, turned a quarter: the face's
		// columns 100..220 of 320 run down the screen, its rows 60..180 of 240 across from the right.
		View box = ((ViewGroup) activity.findViewById(R.id.layout_face_detect)).getChildAt(0);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) box.getLayoutParams();
		float width = activity.getSurfaceWidth(), height = activity.getSurfaceHeight();
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(width / 4, at.leftMargin, 20);
		assertEquals(height * 100 / 320, at.topMargin, 20);
		assertEquals(width / 2, at.width, 20);
		assertEquals(height * 120 / 320, at.height, 20);

		// The camera focuses again at most every two seconds by the wall clock: the smile's focus
		// then runs before the shot.
		Thread.sleep(2100);
		ShadowCameraDevice.setScene(face(true));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AutoReviewActivity.pendingPhoto != null;
			}
		});
		Bitmap photo = TestPhotos.decode(new File(AutoReviewActivity.pendingPhoto.getWorkingPath()));
		assertTrue(TestPhotos.near(Color.rgb(224, 172, 140), photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2), 12));
	}
}
