/*
 * Host glue, not part of the app: the display that Robolectric (the host here) lacks. It draws the
 * window's frames as a device's display would, so that view animations advance and end, creates
 * the window's surfaces, and takes a picture of a screen. Used by the start command and the tests.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class Display {

	/** Frames drawn while a screen settles: about four seconds. */
	private static final int SETTLE_FRAMES = 250;

	private Display() {
	}

	public static void settle(Activity activity) {
		settle(activity, SETTLE_FRAMES);
	}

	/**
	 * Lets the screen's own timed work (splash, animations, loaders) run for a few seconds, drawing
	 * a frame every 16 ms as a device's display would: view animations only advance, and end, when
	 * their view is drawn.
	 */
	public static void settle(Activity activity, int frames) {
		settle(activity.getWindow().getDecorView(), frames);
	}

	/** The same for another window's root view, such as a popup's. */
	public static void settle(View root, int frames) {
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for (int i = 0; i < frames; i++) {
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

	/**
	 * Creates the surfaces of the window's SurfaceViews, as a device's window does when it is shown:
	 * Robolectric makes none, so their holders' callbacks never hear of one.
	 */
	public static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				showSurfaces(group.getChildAt(i));
			}
		}
	}

	/** Draws the activity's window as the screen shows it and writes it as a PNG. */
	public static void snapshot(Activity activity, File png) throws IOException {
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
