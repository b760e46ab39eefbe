/*
 * The start command (host side, not part of the app): runs the app under Robolectric, which stands
 * in for the Android device here, from its launcher activity as a launcher would, with the stand-in
 * server, the stand-in media provider and the camera stand-in. It follows each screen that the app
 * starts and writes a PNG of each one into target/screens/.
 * Run it with: mvn -q compile exec:exec@start
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import milero.activity.LaunchActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** How many screens the start follows before it stops. */
	private static final int MAX_SCREENS = 4;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The device's set-up (storage, media provider, server) is done by DeviceApplication.
		Application app = RuntimeEnvironment.getApplication();

		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LaunchActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int screen = 1; screen <= MAX_SCREENS && next != null; screen++) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, next).setup().get();
			Display.showSurfaces(activity.getWindow().getDecorView());
			Display.settle(activity);
			File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
			Display.snapshot(activity, png);
			System.out.println("screen " + screen + ": " + cls.getName() + " -> " + png.getPath());
			next = shadowOf(app).getNextStartedActivity();
		}
	}
}
