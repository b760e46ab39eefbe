/*
 * Follows one APK download from enqueue to the install offer. Enqueueing shows a toast and starts
 * DownLoadService, but Robolectric only records the start, so the test builds and starts the
 * service by hand with the recorded intent. It then waits for the single notification to show the
 * finished icon, compares the written file with a direct fetch of the same address, and checks
 * that the notification opens a view intent for the file with the APK MIME type.
 */
package com.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.camera.anim.MediaFiles;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private static final String URL = "http://mi1.cc/down302?c=4051_2_android";

	/**
	 * Reads the whole response body; try-with-resources closes the stream even when reading fails.
	 */
	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void theApkDownloadWritesItsFileAndOffersToInstallIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File apk = new File(MediaFiles.getImageDir() + "MiLiao.apk");
		// as the collage's share menu asks for the messenger app
		DownloadManager.getInstance(app).enqueue(new DownloadItem(URL, apk.getPath(),
				app.getString(R.string.share_miliao), "popularize/icons/icon_miliao.png"));
		assertEquals(app.getString(R.string.share_noti_added), ShadowToast.getTextOfLatestToast());
		// Pops the recorded service start, which carries the download's details to the service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), start.getComponent().getClassName());
		// Flags 0 and start id 1.
		Robolectric.buildService(DownLoadService.class, start).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Keeps waiting while the count differs from one or the icon is not noti_ok.
		waitFor(() -> shadowOf(notifications).size() == 1
				&& shadowOf(notifications).getAllNotifications().get(0).icon == R.drawable.noti_ok);

		// A second fetch of the address must give exactly the bytes the service wrote.
		assertArrayEquals(fetch(URL), Files.readAllBytes(apk.toPath()));
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
