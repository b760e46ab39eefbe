package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureModelTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	static CaptureActivity startVideo(int freeBlocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
		PrefsUtil.putInt("capture_mode", 10);
		CaptureActivity activity = CaptureScreen.start();
		audio(activity).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		return activity;
	}

	static AudioManager audio(CaptureActivity activity) {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	static void waitForRecording(final CaptureActivity activity, final boolean recording) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCameraManager().isRecording() == recording;
			}
		});
	}

	@Test
	public void recordsToAFileWithTheTimerRunningAndStops() throws InterruptedException {
		CaptureActivity activity = startVideo(100000);
		VideoCaptureModel mode = (VideoCaptureModel) activity.getModeManager().getModelLayout();

		shutter(activity);
		waitForRecording(activity, true);
		idle(2500);
		assertEquals("02", ((TextView) activity.findViewById(R.id.video_time_second)).getText().toString());
		assertEquals(0, audio(activity).getStreamVolume(AudioManager.STREAM_SYSTEM));

		// The host has no video decoder: its retriever is told the recording's first frame, as a
		// device's would read it, so the bottom bar can show the video.
		String path = ReflectionHelpers.getField(mode, "videoPath");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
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
		assertEquals(5, audio(activity).getStreamVolume(AudioManager.STREAM_SYSTEM));
	}

	@Test
	public void lowSpaceStopsTheRecordingWithADialog() {
		CaptureActivity activity = startVideo(1000);

		shutter(activity);
		waitForRecording(activity, true);
		idle(1500);

		assertFalse(activity.getCameraManager().isRecording());
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
