/*
 * Drives the video mode stored as 10, with the external storage's free blocks set through
 * ShadowStatFs before the screen starts. With plenty of space, a recording of a red scene runs the
 * on-screen timer and mutes the system stream while it lasts. Once stopped, the recording shows up
 * in the gallery cache, in MediaStore and as the bottom bar's thumbnail, and the volume comes
 * back. With little space the recording ends by itself and a message dialog shows. Teardown also
 * clears the camera scene so that later tests start without it.
 */
package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import com.camera.anim.PrefsUtil;
import com.database.GifContent;
import com.database.MediaCache;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.dialog.MessageDialog;
import shadows.camera.ShadowCameraDevice;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureModelTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
		ShadowCameraDevice.setScene(null);
	}

	static CaptureActivity startVideo(int freeBlocks) {
		// 100000 blocks in all, with the given count both free and available: 100000 means an
		// empty disk, 1000 one hundredth of it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
		PrefsUtil.putInt("capture_mode", 10);
		CaptureActivity activity = CaptureScreen.start();
		// The system stream starts at 5 so the test can see it fall to 0 while recording and come
		// back to 5 afterwards.
		audio(activity).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		return activity;
	}

	static AudioManager audio(CaptureActivity activity) {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Recording starts and stops after the shutter click has returned, so the tests poll the flag
	 * until it reaches the wanted state.
	 */
	static void waitForRecording(final CaptureActivity activity, final boolean recording) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCameraManager().isRecording() == recording;
			}
		});
	}

	@Test
	public void recordsToAFileWithTheTimerRunningAndStops() throws InterruptedException {
		Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.RED);
		ShadowCameraDevice.setScene(scene);
		CaptureActivity activity = startVideo(100000);
		VideoCaptureModel mode = (VideoCaptureModel) activity.getModeManager().getModelLayout();

		shutter(activity);
		waitForRecording(activity, true);
		idle(2500);
		// Recording started before the 2.5 seconds of looper time, so the seconds field reads 02.
		assertEquals("02", ((TextView) activity.findViewById(R.id.video_time_second)).getText().toString());
		assertEquals(0, audio(activity).getStreamVolume(AudioManager.STREAM_SYSTEM));

		// The mode's private videoPath field is read by reflection while recording runs; the
		// gallery entry must name the same path later.
		String path = ReflectionHelpers.getField(mode, "videoPath");
		Thread.sleep(600);
		shutter(activity);
		waitForRecording(activity, false);

		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MediaCache.getInstance().getFirstEntry() != null;
			}
		});
		GifContent video = MediaCache.getInstance().getFirstEntry();
		assertEquals(path, video.path);
		assertTrue(new File(path).length() > 0);
		// Looks up the MediaStore row by its path in the DATA column; exactly one row means the
		// file was registered once.
		Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		assertEquals(1, row.getCount());
		row.close();
		// The bottom bar shows the recording's first frame: the red scene.
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.button_gallery)).getDrawable()).getBitmap();
		int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
		// The thumbnail's centre must be strongly red, above 200, with green and blue each below
		// 60.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
		assertEquals(5, audio(activity).getStreamVolume(AudioManager.STREAM_SYSTEM));
	}

	@Test
	public void lowSpaceStopsTheRecordingWithADialog() {
		CaptureActivity activity = startVideo(1000);

		shutter(activity);
		waitForRecording(activity, true);
		// Within 1.5 seconds of looper time the low free space has ended the recording, so the
		// flag is already off below.
		idle(1500);

		assertFalse(activity.getCameraManager().isRecording());
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
