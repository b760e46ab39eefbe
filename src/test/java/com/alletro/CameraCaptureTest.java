/*
 * Robolectric tests that drive a CameraCapture through preview, camera switching, still, frame and
 * grid captures, crops, deletion, focus and flash, panorama, face detection and recording. Results
 * are checked on the shadow camera, in the saved files, in the media store and in the media cache.
 * Each test first calls startPreview. That helper records every message the capture listener
 * receives into two parallel lists, messages and payloads, at the same index. The wait helpers
 * then poll these lists while stepping the main looper. After each test, releaseCamera frees the
 * capture so the next test can open the camera again.
 */
package com.alletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.camera.CameraController;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ThumbnailManager;
import com.cydalin.recorder.StorageWatcher;
import com.database.GifContent;
import com.database.MediaCache;

import milero.activity.capture.EffectCaptureLayout;
import testsupport.TestPhotos;

/**
 * The camera engine as the capture screen joins it: a CameraCapture made from the application
 * context, bound to the screen's surface and GL preview view, started on the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
	/**
	 * Set inside startPreview before the preview starts, so releaseCamera can release it even when
	 * a later assertion fails.
	 */
	private CameraCapture capture;
	private Context context;
	/** type, arg1, arg2 of each message delivered, and its payload. */
	private final List<int[]> messages = new ArrayList<int[]>();
	/**
	 * Same index as messages. int[] payloads are cloned, so later writes to the array the capture
	 * passed do not change what was recorded.
	 */
	private final List<Object> payloads = new ArrayList<Object>();

	@After
	public void releaseCamera() {
		// Null only when a test failed before startPreview created the capture.
		if (capture != null) {
			capture.release();
		}
	}

	/** Starts the preview as CaptureActivity does; withGlView false leaves out the GL preview view. */
	private CameraCapture startPreview(boolean front, boolean withGlView) throws Exception {
		// A set-up activity supplies the views. The capture itself is built from the application
		// context, as the overview describes.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = activity.getApplicationContext();
		capture = new CameraCapture(context);
		capture.setFrontCamera(front);
		capture.setOrientation(0);
		capture.setScreenRotation(0);
		// With withGlView false, null goes in place of the GL view. The test without a GL view
		// depends on this to check that processCapture gives up.
		capture.bindSurface(new SurfaceView(activity), withGlView ? new PreviewSurfaceView(activity) : null);
		capture.setPreviewSize(480, 800);
		capture.setCaptureListener(new CameraCapture.CaptureMessageListener() {
			@Override
			public boolean deliver(CameraCapture.CaptureMessage message, CameraCapture c) {
				messages.add(new int[] { message.messageType, message.arg1, message.arg2 });
				payloads.add(message.payload instanceof int[] ? ((int[]) message.payload).clone() : message.payload);
				return true;
			}
		});
		// Every test starts from a running preview that has counted at least one frame.
		assertTrue(capture.startPreview());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return capture.getFrameCount() > 0;
			}
		});
		return capture;
	}

	/** Runs the main looper in 20 ms steps of its clock, the other threads working meanwhile. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1500 rounds, each sleeping 5 ms of real time and advancing the looper clock 20 ms.
		// That is at most about 7.5 s real and 30 s looper time before "not reached".
		for (int i = 0; i < 1500; i++) {
			if (condition.call()) {
				return;
			}
			// idleMainLooper only runs main-looper tasks, so the sleep is what gives the capture's
			// other threads real time to work.
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		throw new AssertionError("not reached");
	}

	private void idle(int millis) throws Exception {
		// millis / 20 rounds, so idle(200) is 10 rounds: 50 ms of real sleep and 200 ms on the
		// looper clock. Any millis below 20 does nothing.
		for (int i = 0; i < millis / 20; i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Returns {type, arg1, arg2} of the earliest matching message, since indexOf scans from the
	 * start.
	 */
	private int[] waitForMessage(final int type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(type) >= 0;
			}
		});
		return messages.get(indexOf(type));
	}

	/**
	 * Gives the first message of this type, or -1 when none was recorded.
	 */
	private int indexOf(int type) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i)[0] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A photo counts as processed only when message type 1 has arg1 1. The ImageItem is the
	 * payload at that same index.
	 */
	private ImageItem waitForPhoto() throws Exception {
		int[] result = waitForMessage(1);
		assertEquals("photo processed", 1, result[1]);
		return (ImageItem) payloads.get(indexOf(1));
	}

	private static Camera device() {
		return CameraController.getCamera();
	}

	/**
	 * True when the external images table has at least one row whose DATA column equals path. The
	 * cursor is closed in finally even if moveToFirst throws.
	 */
	private boolean inMediaStore(String path) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		try {
			return cursor != null && cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each cache entry is cast to GifContent, so an entry of another type would throw
	 * ClassCastException.
	 */
	private static boolean inMediaCache(String path) {
		for (Object entry : MediaCache.getInstance().getCacheList()) {
			if (path.equals(((GifContent) entry).path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gray means red–green and green–blue each differ by under 12: (100, 108, 115) passes, (100,
	 * 120, 100) fails.
	 */
	private static boolean isGray(int color) {
		return Math.abs(Color.red(color) - Color.green(color)) < 12 && Math.abs(Color.green(color) - Color.blue(color)) < 12;
	}

	@Test
	public void previewRunsOnBackCameraThenOnFront() throws Exception {
		startPreview(false, true);
		assertTrue(capture.isPreviewing());
		assertFalse(capture.isFrontCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The back camera is expected to open as id 0, with the display turned 90 degrees.
		assertEquals(90, shadowOf(device()).getDisplayOrientation());

		// The switch button: the session is reset and restarted on the other camera.
		capture.resetState();
		// The order the test follows for a switch: reset, choose the camera, start again.
		capture.setFrontCamera(true);
		assertTrue(capture.startPreview());
		// The count is taken after the restart, so only frames from the front camera can raise it
		// during idle(200).
		long frames = capture.getFrameCount();
		idle(200);
		assertTrue(capture.isFrontCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(capture.getFrameCount() > frames);
	}

	@Test
	public void frontRequestFallsBackToBackCameraUntilAFrontOneIsThere() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Only a back camera with id 0 is registered, so the front request below opens id 0 and
		// isFrontCamera stays false.
		ShadowCamera.addCameraInfo(0, back);

		startPreview(true, true);
		assertFalse(capture.isFrontCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// A camera that appears later (the list is not only read when the classes load).
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// Camera id 1 is added only after the first preview, so the next startPreview must read
		// the camera list again to find it.
		ShadowCamera.addCameraInfo(1, front);
		capture.resetState();
		capture.setFrontCamera(true);
		assertTrue(capture.startPreview());
		assertTrue(capture.isFrontCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void previewRunsOnCameraWithOnlyLargePreviewAndNoPictureSizes() throws Exception {
		PrefsUtil.putBoolean("save_high_resolution", false);
		// Camera 0 is set up before startPreview with only a 1280x720 preview size and no picture
		// sizes. It is then released so the capture can open it.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-size-values", "1280x720");
		parameters.setPreviewSize(1280, 720);
		parameters.remove("picture-size-values");
		camera.setParameters(parameters);
		camera.release();

		startPreview(false, true);
		assertEquals(1280, capture.getPreviewSize().width);
		assertTrue(capture.getFrameCount() > 0);
	}

	@Test
	public void photoIsSavedAsJpegOfPictureSizeWithEffectAndDateStamp() throws Exception {
		PrefsUtil.putBoolean("preview", false);
		PrefsUtil.putBoolean("time_stamp", true);
		PrefsUtil.putBoolean("water_mark", true);
		PrefsUtil.putInt("water_mark_position", 1);
		startPreview(false, true);
		// Read after startPreview, so this is the picture size the capture itself chose.
		Camera.Size pictureSize = device().getParameters().getPictureSize();
		CameraCapture.CaptureRequest request = new CameraCapture.CaptureRequest();
		// Effect 11; the gray checks below expect it to remove the colour.
		request.effectId = 11;

		capture.takePicture(request);
		ImageItem photo = waitForPhoto();
		// The first recorded message must be type 0 with arg1 1 and arg2 0, ahead of the type-1
		// photo result.
		assertEquals(Arrays.toString(new int[] { 0, 1, 0 }), Arrays.toString(messages.get(0)));
		// As the capture screen stores a photo that needs no review.
		assertTrue(EffectCaptureLayout.saveAndTagPhoto(photo, context));

		File file = new File(photo.getOutputPath());
		assertEquals(new File(MediaFiles.getPhotoDir()), file.getParentFile());
		Bitmap saved = TestPhotos.decode(file);
		// Turned upright: the camera's landscape picture stands portrait.
		assertEquals(pictureSize.height, saved.getWidth());
		assertEquals(pictureSize.width, saved.getHeight());
		int top = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 4);
		int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		assertTrue("gray effect", isGray(top) && isGray(middle));
		// The white date stamp sits in the bottom right corner only.
		assertTrue(countWhite(saved, saved.getWidth() / 2, saved.getHeight() * 9 / 10) > 0);
		assertEquals(0, countWhite(saved, 0, 0));
		// After saveAndTagPhoto, the file must be listed in both the media cache and the media
		// store.
		assertTrue(inMediaCache(file.getPath()));
		assertTrue(inMediaStore(file.getPath()));
	}

	/** Near-white pixels in the half-width, tenth-height strip that starts at (left, top). */
	private static int countWhite(Bitmap bitmap, int left, int top) {
		// The strip is width/2 by height/10: 240x64 = 15360 pixels for a 480x640 bitmap. left and
		// top must keep it inside the bitmap, or getPixel throws.
		int count = 0;
		for (int y = top; y < top + bitmap.getHeight() / 10; y++) {
			for (int x = left; x < left + bitmap.getWidth() / 2; x++) {
				int c = bitmap.getPixel(x, y);
				// Near-white needs all three channels above 245.
				if (Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void deletedPhotoLeavesNoFilesOrIndexEntries() throws Exception {
		PrefsUtil.putBoolean("preview", false);
		// With this preference on, the photo is expected to have an original copy as well, under
		// the original dir with the same file name.
		PrefsUtil.putBoolean("save_original_photo", true);
		startPreview(false, true);
		capture.takePicture(new CameraCapture.CaptureRequest());
		ImageItem photo = waitForPhoto();
		assertTrue(EffectCaptureLayout.saveAndTagPhoto(photo, context));
		String path = photo.getOutputPath();
		String original = photo.getWorkingPath();
		assertEquals(MediaFiles.appendFileName(MediaFiles.getOriginalDir(), path), original);
		assertTrue(new File(original).exists() && inMediaStore(original));
		assertTrue(new File(ThumbnailManager.getThumbnailPath(path)).exists());

		// After this call, the test expects both files, the thumbnail, both media-store rows and
		// the cache entry to be gone.
		ImageManager.deleteImage(context, path, true);

		assertFalse(new File(path).exists());
		assertFalse(new File(original).exists());
		assertFalse(new File(ThumbnailManager.getThumbnailPath(path)).exists());
		assertFalse(inMediaStore(path));
		assertFalse(inMediaStore(original));
		assertFalse(inMediaCache(path));
	}

	@Test
	public void renderedFrameCaptureSavesThePreviewWithItsEffect() throws Exception {
		startPreview(false, true);
		capture.setEffect(11);
		// Returns the ImageItem directly rather than through the listener.
		ImageItem photo = capture.processCapture(new CameraCapture.CaptureRequest(), true, false);

		assertNotNull(photo);
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		// The preview as shown: the 640x480 camera frame stood upright.
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		// Two gray pixels 40 apart on one row must still differ in red by over 20. That shows the
		// scene was kept and not a flat fill.
		int a = saved.getPixel(100, 100);
		int b = saved.getPixel(140, 100);
		assertTrue("gray effect", isGray(a) && isGray(b));
		assertTrue("the scene, not a blank frame", Math.abs(Color.red(a) - Color.red(b)) > 20);
	}

	@Test
	public void stillShotFromPreviewFrameIsTurnedUprightAndSquaredForOneToOne() throws Exception {
		// Set before startPreview; the frame capture below must then come out square, 480x480.
		PrefsUtil.putString("multi_grid_model", "1:1");
		startPreview(false, true);

		ImageItem shot = capture.processFrameCapture(new CameraCapture.CaptureRequest(), true);

		Bitmap saved = TestPhotos.decode(new File(shot.getOutputPath()));
		assertEquals(480, saved.getWidth());
		assertEquals(480, saved.getHeight());
		// The camera frame grows redder to its right, which stands at the bottom once upright.
		int top = saved.getPixel(240, 20);
		int bottom = saved.getPixel(240, 460);
		assertTrue(Color.red(bottom) - Color.green(bottom) > Color.red(top) - Color.green(top) + 50);
	}

	@Test
	public void gridCapturesTakeTheirBandOrTheWholeFrameAndCropsRewriteTheFile() throws Exception {
		startPreview(false, true);
		CameraCapture.CaptureRequest request = new CameraCapture.CaptureRequest();

		// Models 1 and 2 take a band (here the middle third), the others the whole frame.
		ImageItem band = capture.processGridCapture(request, 1, 3, 1);
		Bitmap bandBitmap = TestPhotos.decode(new File(band.getOutputPath()));
		assertEquals(480, bandBitmap.getWidth());
		assertEquals(640 / 3, bandBitmap.getHeight());
		// Model 7 takes the whole 640-high frame.
		ImageItem whole = capture.processGridCapture(request, 7, 3, 1);
		assertNotNull(whole);
		String path = whole.getOutputPath();
		assertEquals(640, TestPhotos.decode(new File(path)).getHeight());

		// Both crops rewrite the same file in place. The center crop makes it 480x480, and a 1:2
		// crop of that square is expected to be 240 high.
		assertTrue(capture.applyCenterCrop(path, 13));
		Bitmap square = TestPhotos.decode(new File(path));
		assertEquals(480, square.getWidth());
		assertEquals(480, square.getHeight());
		assertTrue(capture.cropImageToRatio(path, 1, 2));
		assertEquals(240, TestPhotos.decode(new File(path)).getHeight());
	}

	@Test
	public void captureWithoutDrawnFrameEndsAndRecorderStartsWithoutGlView() throws Exception {
		startPreview(false, false);

		// No GL view draws the frames: the capture gives up instead of waiting for ever.
		assertNull(capture.processCapture(new CameraCapture.CaptureRequest(), true, false));

		// Plenty of free blocks are registered, so the recorder finds enough space to start.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// No storage listener is given; the Handler is bound to the test thread's looper.
		capture.startRecording(MediaFiles.newVideoPath(MediaFiles.FORMAT_MP4), null, new Handler());
		assertTrue(capture.isRecording());
		capture.stopRecording();
		assertFalse(capture.isRecording());
	}

	@Test
	public void focusMeteringZoomAndFlashReachTheCamera() throws Exception {
		startPreview(false, true);

		assertTrue(capture.triggerAutoFocus(true));
		int[] focused = waitForMessage(3);
		// Type 3 with arg1 1 and arg2 1 is expected after the triggered focus.
		assertEquals(1, focused[1]);
		assertEquals(1, focused[2]);

		// A touch at (160, 120) of the 640x480 preview: a 200-unit box around (500, 500).
		capture.startTouchFocus(160, 120);
		capture.startMetering(160, 120);
		capture.setZoom(3);
		capture.setFlashMode("torch");
		// The "red-eye" request after "torch" is expected to leave "torch" in place.
		capture.setFlashMode("red-eye");
		Camera.Parameters parameters = device().getParameters();
		Camera.Area focus = parameters.getFocusAreas().get(0);
		assertEquals(new android.graphics.Rect(400, 400, 600, 600), focus.rect);
		// Touch focus gives its area weight 1000; metering gives 500.
		assertEquals(1000, focus.weight);
		assertEquals(500, parameters.getMeteringAreas().get(0).weight);
		assertEquals(3, parameters.getZoom());
		assertEquals(3, capture.getZoom());
		assertEquals("torch", parameters.getFlashMode());

		// The panorama screen reads the supported flash modes through this call.
		ArrayList<String> flashModes = new ArrayList<String>();
		// Given an empty list, the call is expected to fill it equal to the camera's supported
		// flash modes.
		capture.setFocusAreas(flashModes);
		assertEquals(parameters.getSupportedFlashModes(), flashModes);

		// In continuous focus the camera's own focus moves are reported: moving, then settled.
		capture.getCameraParams().setFocusMode("continuous-picture");
		// Messages are cleared and the preview restarted, so only the new session's reports are
		// recorded. Exactly two type-3 messages are expected, arg1 0 and then 1.
		messages.clear();
		capture.stopPreview();
		capture.startPreview();
		idle(300);
		assertEquals(Arrays.asList("3,0", "3,1"), typesAndArgs());
	}

	/**
	 * Formats each message as "type,arg1"; arg2 is left out.
	 */
	private List<String> typesAndArgs() {
		List<String> list = new ArrayList<String>();
		for (int[] m : messages) {
			list.add(m[0] + "," + m[1]);
		}
		return list;
	}

	@Test
	public void panoramaSweepSavesStitchedPhoto() throws Exception {
		PrefsUtil.putBoolean("preview", false);
		startPreview(false, true);

		// Both must hold right after startPreview. Message 2 must arrive, and 1000 ms of looper
		// time then passes before stopPanorama.
		assertTrue(capture.isPanoramaReady());
		assertTrue(capture.isPanoramaActive());
		waitForMessage(2);
		idle(1000);
		assertTrue(capture.stopPanorama());
		ImageItem photo = waitForPhoto();

		Bitmap stitched = TestPhotos.decode(new File(photo.getOutputPath()));
		// Upright frames side by side: several 480 wide, each 640 high.
		assertEquals(640, stitched.getHeight());
		// At least two upright 480-wide frames side by side.
		assertTrue(stitched.getWidth() >= 2 * 480);
		assertFalse(capture.isPanoramaActive());
	}

	@Test
	public void faceDetectionReportsTheFaceOfTheFrameUntilStopped() throws Exception {
		startPreview(false, true);

		assertTrue(capture.startFaceDetection());
		int[] faces = waitForMessage(4);
		assertEquals(1, faces[1]);
		int[] face = (int[]) payloads.get(indexOf(4));
		// Entries 2 and 3 of the face payload must both be positive.
		assertTrue(face[2] > 0 && face[3] > 0);

		capture.stopFaceDetection();
		// After stopping, 200 ms more of looper time must bring no type-4 message.
		messages.clear();
		idle(200);
		assertEquals(-1, indexOf(4));
	}

	@Test
	public void recordingWritesVideoAndStopsBelowTheSpaceLimit() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// Ample space at first; no storage event may arrive during the first 1200 ms.
		ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
		startPreview(false, true);
		final List<Integer> events = new ArrayList<Integer>();
		final List<Integer> muxerMessages = new ArrayList<Integer>();
		File video = new File(MediaFiles.newVideoPath(MediaFiles.FORMAT_MP4));

		// The listener and handler as the video mode passes them.
		capture.startRecording(video.getPath(), new StorageWatcher.EventListener() {
			@Override
			public void onEvent(StorageWatcher watcher, int event, int parameter) {
				events.add(event);
				// Event 802 stops recording from inside the callback itself.
				if (event == 802) {
					capture.stopRecording();
				}
			}
		}, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				muxerMessages.add(message.what);
				return true;
			}
		}));
		assertTrue(capture.isRecording());
		idle(1200);
		assertTrue(events.isEmpty());

		// Free and available blocks drop to 1000. Exactly one event, 802, is then expected, and
		// after it a message from the muxer handler.
		ShadowStatFs.registerStats(storage, 100000, 1000, 1000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !muxerMessages.isEmpty();
			}
		});
		assertEquals(Arrays.asList(802), events);
		assertFalse(capture.isRecording());
		// At least one whole 640x480 frame was written.
		assertTrue(video.length() >= 640 * 480 * 3 / 2);
	}
}
