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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import milero.activity.LaunchActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** How many screens the start follows before it stops. */
	private static final int MAX_SCREENS = 4;
	/** Frames drawn while a screen settles: about four seconds. */
	private static final int SETTLE_FRAMES = 250;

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

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LaunchActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		settle(activity);
		File dir = new File("target/screens");
		dir.mkdirs();
		int screen = 1;
		snapshot(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
		Intent next;
		while (screen < MAX_SCREENS && (next = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			settle(activity);
			screen++;
			File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
			snapshot(activity, png);
			System.out.println("screen " + screen + ": " + cls.getName() + " -> " + png.getPath());
		}
	}

	/**
	 * Lets the screen's own timed work (splash, animations, loaders) run for a few seconds, drawing
	 * a frame every 16 ms as a device's display would: view animations only advance, and end, when
	 * their view is drawn.
	 */
	private static void settle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for (int i = 0; i < SETTLE_FRAMES; i++) {
			setDrawingTime(root);
			root.draw(canvas);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Sets the window's drawing time to now, as a display frame does before it draws: Robolectric
	 * draws no frames itself, so animations would otherwise stay at their start.
	 */
	private static void setDrawingTime(View root) {
		try {
			java.lang.reflect.Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
			attachInfoField.setAccessible(true);
			Object attachInfo = attachInfoField.get(root);
			if (attachInfo != null) {
				java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
				time.setAccessible(true);
				time.setLong(attachInfo, android.os.SystemClock.uptimeMillis());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws the activity's window as the screen shows it and writes it as a PNG. */
	private static void snapshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
