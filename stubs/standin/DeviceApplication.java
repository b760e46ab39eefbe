/*
 * Host glue, not part of the app: the application object that Robolectric (the host here) creates
 * for the start command and the tests (robolectric.properties names it). Before the app's own
 * onCreate it sets up what a device would have: external storage mounted (with the host's free
 * space), the stand-in media provider and the stand-in server, and the status bar. After each test
 * it clears the app's process-wide singletons, as a new process would, since Robolectric keeps one
 * class loader across tests.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import milero.activity.WSApplication;

public class DeviceApplication extends WSApplication implements TestLifecycleApplication {

	/** Classes whose static state lives for the whole process in the app. */
	private static final String[] PROCESS_STATE = {
			"milero.activity.ActivityStack", "milero.activity.wxapi.WxShareHelper",
			"milero.mall.download.DownloadManager", "milero.share.cache.FriendRepository",
			"milero.share.ShareTaskManager", "milero.share.sns.SnsFactory",
			"milero.update.UpdateService", "com.baidu.android.feedback.message.MessageManager",
			"com.baidu.android.feedback.net.MessageStore", "com.baidu.android.feedback.FeedbackApi",
			"com.baidu.android.feedback.db.LocalMessageDao",
			"com.database.MediaCache", "com.ui.collage.CollageFrameTool",
			"com.downloader.DownloadManager", "com.alletro.ImageManager",
			"com.camera.anim.TaskThreadPool", "com.camera.anim.PrefsUtil",
			"com.camera.anim.StorageVolumes", "com.camera.anim.MediaFiles",
			"com.camera.anim.ImageLoader", "com.camera.anim.ApplicationUtils",
			"com.camera.anim.ToastUtil", "wshz.share.utils.PreferencesHelper", "review.AdManager",
			"shadows.camera.ShadowCameraDevice" };

	/** Strings among that state that are not constants (caches and loaded values). */
	private static final List<String> STATE_STRINGS = Arrays.asList("configString",
			"imageDir", "rootDir", "originalDir", "shareDir", "spareDir", "thumbDir", "logDir",
			"camerasDir", "filtersDir", "cachedVersionName");

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's StatFs reports no space for a path nobody registered: the storage has the
		// host's free space.
		File storage = Environment.getExternalStorageDirectory();
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		try {
			StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server", e);
		}
		MediaStoreProvider.install();
		showStatusBar();
		warmUpDecoders();
		super.onCreate();
	}

	/**
	 * A device's status bar, 24 dp at the top of the screen, which windows that aren't full screen
	 * lay their content out below. Robolectric has one, off unless asked for, and no public call
	 * that asks.
	 */
	private static void showStatusBar() {
		try {
			Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
			Method display = systemUi.getDeclaredMethod("systemUiForDefaultDisplay");
			Field standard = systemUi.getDeclaredField("STANDARD_STATUS_BAR");
			Method behavior = systemUi.getDeclaredMethod("setStatusBarBehavior", standard.getType());
			display.setAccessible(true);
			standard.setAccessible(true);
			behavior.setAccessible(true);
			behavior.invoke(display.invoke(null), standard.get(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("status bar", e);
		}
	}

	/**
	 * A device sets its image codecs and native class references up before any app runs;
	 * Robolectric's native graphics set them up on first use, and a first use on a background
	 * thread (thumbnail loaders, often several at once) can hang or abort the JVM. So each is used
	 * once here, on the main thread: every codec, a decode from a file, pixels through a buffer.
	 */
	private void warmUpDecoders() {
		Bitmap pixel = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		pixel.copyPixelsFromBuffer(ByteBuffer.allocate(16));
		pixel.copyPixelsToBuffer(ByteBuffer.allocate(16));
		File file = new File(getCacheDir(), "warm-up");
		for (Bitmap.CompressFormat format : Bitmap.CompressFormat.values()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pixel.compress(format, 90, out);
			BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
			try {
				Files.write(file.toPath(), out.toByteArray());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			BitmapFactory.decodeFile(file.getPath());
		}
		file.delete();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		for (String name : PROCESS_STATE) {
			try {
				clearStatics(Class.forName(name, false, getClass().getClassLoader()));
			} catch (ClassNotFoundException e) {
				// Not in the build.
			}
		}
	}

	/**
	 * Empties static collections and drops static references (but string constants), so the next
	 * test's application builds them again.
	 */
	private static void clearStatics(Class<?> cls) {
		for (Field field : cls.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) || field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(null);
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				} else if (!Modifier.isFinal(mod) && value != null
						&& (!(value instanceof String) || STATE_STRINGS.contains(field.getName()))) {
					field.set(null, null);
				}
			} catch (Exception e) {
				// Left as it is.
			}
		}
	}
}
