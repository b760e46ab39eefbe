package milero.activity.share;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the share-task service as the system would on the app's start request, until its worker
 * has sent every queued task to the stand-in server and asked the service to stop.
 */
final class Uploads {

	private Uploads() {
	}

	static void runQueued() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = null;
		// A retry asks for the service from its own thread.
		for (int i = 0; i < 200 && start == null; i++) {
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				Thread.sleep(10);
			} else if (ShareTaskService.class.getName().equals(next.getComponent().getClassName())) {
				start = next;
			}
		}
		assertNotNull("the share service was not started", start);
		ServiceController<ShareTaskService> service = Robolectric.buildService(ShareTaskService.class, start)
				.create().startCommand(0, 1);
		Intent stop = null;
		// The worker uploads on its own thread; its events reach the main looper.
		for (int i = 0; i < 1200 && stop == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			stop = shadowOf(app).getNextStoppedService();
		}
		assertNotNull("the uploads did not end", stop);
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	/**
	 * Ends the service as the end of the process would, also when a test asked for it and never
	 * ran it: it is asked for only while it has not started.
	 */
	static void endService() {
		Robolectric.buildService(ShareTaskService.class).create().destroy();
	}
}
