/*
 * Host glue, not part of the app: the application object that Robolectric (the host here) creates
 * for the start command and the tests (robolectric.properties names it). Before the app's own
 * onCreate it sets up what a device would have: external storage mounted (with the host's free
 * space), the stand-in media provider and the stand-in server. After each test it clears the
 * app's process-wide singletons, as a new process would, since Robolectric keeps one class loader
 * across tests.
 */
package standin;

import android.os.Environment;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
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
	private static final java.util.List<String> STATE_STRINGS = java.util.Arrays.asList("configString",
			"imageDir", "rootDir", "originalDir", "shareDir", "spareDir", "thumbDir", "logDir",
			"camerasDir", "filtersDir", "cachedVersionName");

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's StatFs reports no space for a path nobody registered: the storage has the
		// host's free space.
		java.io.File storage = Environment.getExternalStorageDirectory();
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		try {
			StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server", e);
		}
		MediaStoreProvider.install();
		warmUpDecoders();
		super.onCreate();
	}

	/**
	 * A device sets its image codecs and native class references up before any app runs;
	 * Robolectric's native graphics set them up on first use, and a first use on a background
	 * thread (thumbnail loaders, often several at once) can hang or abort the JVM. So each is used
	 * once here, on the main thread: every codec, a decode from a file, pixels through a buffer.
	 */
	private void warmUpDecoders() {
		android.graphics.Bitmap pixel = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
		pixel.copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(16));
		pixel.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16));
		java.io.File file = new java.io.File(getCacheDir(), "warm-up");
		for (android.graphics.Bitmap.CompressFormat format : android.graphics.Bitmap.CompressFormat.values()) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			pixel.compress(format, 90, out);
			android.graphics.BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(out.toByteArray()));
			try {
				java.nio.file.Files.write(file.toPath(), out.toByteArray());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			android.graphics.BitmapFactory.decodeFile(file.getPath());
		}
		file.delete();
	}

	@Override
	public void beforeTest(java.lang.reflect.Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(java.lang.reflect.Method method) {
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
