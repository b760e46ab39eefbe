/*
 * Drives DetectAppBackGroundService by faking the app's process importance through the shadowed
 * ActivityManager and counting the "notification_background" broadcasts it sends. Each test sets
 * the importance, starts the service and then polls for about a second so the service can react.
 * With a camera opened through CameraController, a drop from foreground to cached gives one
 * broadcast and sets the application's loggingEnabled flag, which a return to foreground clears.
 * With no camera open nothing is sent. Teardown destroys the service and releases the camera.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.camera.CameraController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectAppBackGroundServiceTest {

	private ServiceController<DetectAppBackGroundService> service;

	@After
	public void stopService() {
		// The service stays null when a test fails before building it.
		if (service != null) {
			service.destroy();
		}
		// The camera is released after every test, whether or not the test opened one.
		CameraController.releaseCamera();
	}

	/** The app's process as the system ranks it: foreground while one of its screens is shown. */
	private static void processImportance(int importance) {
		// Replaces the system's list of running processes with one entry, this app's own pid, at
		// the given importance.
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private static int backgroundBroadcasts() {
		int count = 0;
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent intent : sent.toArray(new Intent[0])) {
			// Only intents with the "notification_background" action count; other broadcasts are
			// ignored.
			if ("notification_background".equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	/** Lets the service's polling thread run for about a second. */
	private static void poll() throws InterruptedException {
		// A hundred rounds of a 10 ms sleep, each followed by running whatever is posted to the
		// main looper.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void leavingTheForegroundWithTheCameraOpenIsBroadcastOnce() throws Exception {
		assertNotNull(CameraController.openCamera(0));
		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		service = Robolectric.buildService(DetectAppBackGroundService.class).create().startCommand(0, 1);
		poll();
		assertEquals(0, backgroundBroadcasts());

		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		poll();
		// Exactly one broadcast for the drop to cached, though the service has a second to send
		// more.
		assertEquals(1, backgroundBroadcasts());
		assertTrue(WSApplication.getInstance().loggingEnabled);

		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		poll();
		// Coming back to the foreground clears the logging flag again.
		assertFalse(WSApplication.getInstance().loggingEnabled);
	}

	@Test
	public void withTheCameraClosedNothingIsBroadcast() throws Exception {
		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		service = Robolectric.buildService(DetectAppBackGroundService.class).create().startCommand(0, 1);
		poll();

		assertEquals(0, backgroundBroadcasts());
	}
}
