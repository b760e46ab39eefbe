/*
 * Runs the mall service under Robolectric and checks what it leaves behind. One test checks that
 * the launcher screen starts it. Another checks that it counts four filter packages in
 * preferences, writes the camera list file and stores package 1 in the media cache. A third checks
 * that a list file of another version gets its mismatching pack removed before the service stops
 * itself. The service works on other threads, so each test polls with waitFor, which moves the
 * main looper's clock on while it waits. The self-stop marks the end of the work.
 */
package milero.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Application;
import android.content.Intent;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milero.activity.LaunchActivity;
import milero.activity.WSApplication;

@RunWith(RobolectricTestRunner.class)
public class MallServiceTest {

	/**
	 * The camera list file in the cameras directory. Both service tests read its version field
	 * after the service has run.
	 */
	private final File list = new File(MediaFiles.getCamerasDir(), "camera_downinfor.json");

	/**
	 * Parses the whole file as one JSON object and returns its integer version. A missing or
	 * non-integer field throws, which fails the test.
	 */
	private static int version(File json) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getInt("version");
	}

	@Test
	public void theLauncherStartsIt() {
		Application app = RuntimeEnvironment.getApplication();
		// setup takes the launcher through create, start and resume, so any service started in
		// that time is queued in the shadow application.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		List<String> started = new ArrayList<String>();
		// getNextStartedService pops one queued intent per call and returns null once the queue is
		// empty, so this drains every start; their order is not checked.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			started.add(service.getComponent().getClassName());
		}
		// The collected names are the failure message, so a failure shows which services did
		// start.
		assertTrue(started.toString(), started.contains(MallService.class.getName()));
	}

	@Test
	public void fetchesTheCameraListThePackageCountAndPackageOne() throws Exception {
		MallService service = Robolectric.buildService(MallService.class).create().get();
		// The wait ends only when all three hold at once: the package count, the list file and
		// package 1's title.
		waitFor(() -> PrefsUtil.getInt("filterpackage_count", 0) == 4 && list.isFile()
				&& "Everyday Moods".equals(MediaCache.getInstance().getPackageTitle(1)));
		assertEquals(1, version(list));
		// The same string PersonalFiltersActivityTest passes as its download prefix for package 1.
		assertEquals("http://downloads.example/files/filters/1/filter_1/", MediaCache.getInstance().getPackageFiltersPicUrl(1));
		// Waiting for the self-stop checks that the service ends once the fetch is done.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aListOfAnotherVersionDropsPacksThatNoLongerMatch() throws Exception {
		// the list and two finished packs of an earlier app version: one that no longer matches,
		// one that does (13 zero bytes, whose md5 starts with a 0)
		list.getParentFile().mkdirs();
		// The stored list says version 0, while the list the service fetches is version 1, as the
		// last assertion checks.
		Files.write(list.toPath(), ("{\"version\":0,\"cameras\":[{\"cpu\":\"armeabi-v7a\",\"downloudinfor\":"
				+ "[{\"name\":\"PanoramaCamera\",\"md5\":\"0\"},"
				+ "{\"name\":\"FaceCamera\",\"md5\":\"0b867e53c1d233ce9fe49d54549a2323\"}]}]}").getBytes(StandardCharsets.UTF_8));
		File pack = new File(MediaFiles.getCamerasDir(), "PanoramaCamera.zip");
		FileOutputStream out = new FileOutputStream(pack);
		// One hundred zero bytes, matching the 100 of 100 bytes logged below, so the pack looks
		// finished. Its listed md5 is a single character, which no 32-character MD5 hex digest
		// equals.
		out.write(new byte[100]);
		out.close();
		// Logs the pack as finished, with thread 1 at 100 bytes of a 100-byte total. The
		// getDownloadProgressByName check below expects this entry to be gone.
		MediaCache.getInstance().saveThreadLogs("PanoramaCamera", "old", Collections.singletonMap(1, 100), 100, 1);
		File matching = new File(MediaFiles.getCamerasDir(), "FaceCamera.zip");
		Files.write(matching.toPath(), new byte[13]);
		MediaCache.getInstance().saveThreadLogs("FaceCamera", "old", Collections.singletonMap(1, 13), 13, 1);

		MallService service = Robolectric.buildService(MallService.class).create().get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		// The mismatching pack and its progress rows are removed. The matching pack stays, and the
		// application is flagged to update its modes.
		assertFalse(pack.exists());
		assertTrue(MediaCache.getInstance().getDownloadProgressByName("PanoramaCamera").isEmpty());
		assertTrue(matching.exists());
		assertTrue(WSApplication.getInstance().isModesUpdatePending());
		// The stored list is replaced by the fetched one.
		assertEquals(1, version(list));
	}
}
