package milero.activity.capture;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.camera.CameraController;
import com.database.GifContent;
import com.database.MediaCache;

import milero.activity.CaptureActivity;
import milero.activity.R;
import standin.Display;

/** The capture screen as the tests drive it: started as Home starts it, on the camera stand-in. */
public final class CaptureScreen {

	/** The controller of the screen started last, to pause and resume it. */
	public static ActivityController<CaptureActivity> controller;

	private CaptureScreen() {
	}

	/** Starts the screen with the app's intent and waits until its mode is built on a running preview. */
	public static CaptureActivity start() {
		final CaptureActivity activity = create();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getModeManager().getModelLayout() != null
						&& activity.getCameraManager().getFrameCount() > 0;
			}
		});
		return activity;
	}

	/** Starts the screen and shows its window, which creates the preview surface. */
	public static CaptureActivity create() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		CaptureActivity activity = controller.get();
		Display.showSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	/**
	 * Closes the screen started last, as leaving it does, so that its camera and its photo
	 * worker stop before the next test.
	 */
	public static void close() {
		if (controller != null) {
			controller.pause();
			// It lets its camera go on a thread of its own: done before the next screen opens one.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return CameraController.getCamera() == null;
				}
			});
			controller.stop().destroy();
			controller = null;
		}
	}

	/** Runs the main looper, its clock advancing, until the condition holds; other threads work meanwhile. */
	public static void waitUntil(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 1500; i++) {
				if (condition.call()) {
					return;
				}
				Thread.sleep(2);
				idle(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not reached");
	}

	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** A click after a moment, as a person makes it. */
	public static void click(View view) {
		idle(600);
		assertTrue(view.performClick());
		idle(100);
	}

	/** A click on the bottom bar, which takes clicks at least half a second apart by the wall clock. */
	public static void clickBar(View view) {
		try {
			Thread.sleep(510);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		click(view);
	}

	public static void shutter(CaptureActivity activity) {
		clickBar(activity.findViewById(R.id.button_capture));
	}

	public static Camera.Parameters cameraParameters() {
		return CameraController.getCamera().getParameters();
	}

	/** Waits for the photo that the gallery lists first, and returns its file. */
	public static File savedPhoto() {
		return savedPhotoAfter(null);
	}

	/** The same for a photo listed first after the given one (null for none). */
	public static File savedPhotoAfter(final File previous) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				GifContent first = MediaCache.getInstance().getFirstEntry();
				return first != null && (previous == null || !previous.getPath().equals(first.path));
			}
		});
		GifContent saved = MediaCache.getInstance().getFirstEntry();
		return new File(saved.path);
	}

	/** Waits until the camera shows its preview again after a shot. */
	public static void waitForPreview(final CaptureActivity activity) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCameraManager().isPreviewing() && activity.getCameraManager().getFrameCount() > 0;
			}
		});
	}
}
