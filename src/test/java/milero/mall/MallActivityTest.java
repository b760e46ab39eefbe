/*
 * Tests the mall screen in three ways. First, the filter tab's paged package list, with load-more,
 * pull-to-refresh and pages of promotions that turn by themselves. Second, a second visit with the
 * network cut off, which must list the packages saved by the first. Third, the camera tab's
 * downloads, including resuming a half-finished one, and opening an installed pack. Helpers read
 * package ids from the list, find camera rows by title, fake a pull-down gesture and fetch
 * reference bytes straight from the download server.
 */
package milero.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.rensabex.CpuFeatures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.DownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MallActivityTest {

	private static MallActivity openMall() {
		return Robolectric.buildActivity(MallActivity.class, new Intent()).setup().get();
	}

	/** The ids of the packages the filter tab lists. */
	private static List<Integer> listed(MallActivity mall) {
		// Counts only items that are FilterPackage instances, so header rows and other entries are
		// left out.
		ListView list = mall.findViewById(R.id.filters_lv);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof FilterPackage) {
				ids.add(((FilterPackage) list.getItemAtPosition(i)).getId());
			}
		}
		return ids;
	}

	/** Pulls the list down with a finger, as one does to refresh it. */
	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 12; i++) {
			// Step 0 is the down event, step 12 the up event and steps 1 to 11 are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// y runs from 100 to 650 in 50-pixel steps and stays at 650 for the up event, a
			// 550-pixel drag down at x 50.
			MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, 50, 100 + Math.min(i, 11) * 50, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static View cameraRow(MallActivity mall, String title) {
		ListView list = mall.findViewById(R.id.cameras_lv);
		// Searches only laid-out children, so the row must be on screen; a title that is not found
		// fails the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title_tv)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no camera " + title);
	}

	private static String button(View row) {
		return ((TextView) row.findViewById(R.id.free_tv)).getText().toString();
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response so it can be compared with the files the app writes.
			return in.readAllBytes();
		}
	}

	@Test
	public void filterTabListsPackagesPagesThroughThemAndOpensOne() throws Exception {
		PrefsUtil.putInt("viplevel", 5);
		// Setting "filterpackage_count" to 2 matches the two packages of the first load and the
		// two more that onLoadMore adds.
		PrefsUtil.putInt("filterpackage_count", 2);
		MallActivity mall = openMall();
		ViewPager ads = mall.findViewById(R.id.advertisement_viewpager);
		// A one-element array lets the anonymous listener raise a count that the waitFor lambda
		// can read.
		int[] turns = new int[1];
		ads.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				turns[0]++;
			}
		});
		mall.findViewById(R.id.goods_filters).performClick();
		waitFor(() -> listed(mall).size() == 2);
		assertEquals(Arrays.asList(1, 2), listed(mall));
		assertEquals(View.GONE, mall.findViewById(R.id.filters_pb).getVisibility());

		mall.onLoadMore(); // the list's listener asks for more
		waitFor(() -> listed(mall).size() == 4);
		assertEquals(Arrays.asList(1, 2, 3, 4), listed(mall));
		// Seasons is a package of the kind whose downloaded filters the capture screen lists.
		ListView all = mall.findViewById(R.id.filters_lv);
		// Position 3 past the headers is the fourth package, id 4. getView builds the row fresh so
		// it can be clicked.
		all.getAdapter().getView(all.getHeaderViewsCount() + 3, null, all).performClick();
		Intent seasons = shadowOf(mall).getNextStartedActivity();
		assertEquals(DetailFiltersActivity.class.getName(), seasons.getComponent().getClassName());
		assertEquals(4, seasons.getIntExtra("packageid", 0));
		pullDown(mall.findViewById(R.id.filters_lv));
		// Pull-to-refresh reloads from the start, so the list shrinks back to two packages.
		waitFor(() -> listed(mall).size() == 2);

		waitFor(() -> turns[0] >= 1); // every five seconds of the clock

		ListView list = mall.findViewById(R.id.filters_lv);
		// The first package row, id 1, opens the personal filters screen with its title and folder
		// URL. The second row opens the detail screen with its zip URL.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		Intent personal = shadowOf(mall).getNextStartedActivity();
		assertEquals(PersonalFiltersActivity.class.getName(), personal.getComponent().getClassName());
		assertEquals(1, personal.getIntExtra("packageid", 0));
		assertEquals("Everyday Moods", personal.getStringExtra("packageTitle"));
		assertEquals("http://downloads.example/files/filters/1/filter_1/", personal.getStringExtra("packagefilterspicurl"));
		list.getChildAt(list.getHeaderViewsCount() + 1).performClick();
		Intent detail = shadowOf(mall).getNextStartedActivity();
		assertEquals(DetailFiltersActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("packageid", 0));
		assertEquals("http://downloads.example/files/filters/2/filter_2.zip", detail.getStringExtra("packagefilterspicurl"));
	}

	@Test
	public void offlineASecondVisitListsTheCachedPackages() throws Exception {
		// The first visit is online and lists three packages, which the offline visit must then
		// show from the cache.
		ActivityController<MallActivity> first = Robolectric.buildActivity(MallActivity.class, new Intent()).setup();
		waitFor(() -> listed(first.get()).size() == 3);
		first.pause().stop().destroy();

		String proxyPort = System.getProperty("http.proxyPort");
		// The previous proxy port is put back in finally, so later tests keep the network.
		System.setProperty("http.proxyPort", "1"); // the network is down
		try {
			MallActivity mall = openMall();
			standin.Display.settle(mall, 60);
			// The cached ids 2, 3 and 4 are listed, and the retry label stays invisible.
			assertEquals(Arrays.asList(2, 3, 4), listed(mall));
			assertEquals(View.INVISIBLE, mall.findViewById(R.id.retry_tv).getVisibility());
			mall.findViewById(R.id.back_iv).performClick();
			assertTrue(mall.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void cameraTabDownloadsResumesUnpacksAndOpensPacks() throws Exception {
		// Built from the download manager's base URL, 1 and the device ABI, the folder the camera
		// packs are fetched from.
		String base = DownloadManager.baseUrl + 1 + "/" + CpuFeatures.getAbi() + "/";
		// an earlier download of the face pack stopped half way
		byte[] face = fetch(base + "FaceCamera.zip");
		// Writes half the length as zero bytes, not the real first half. If the app downloaded the
		// whole file again, the first half would no longer be zeros.
		int half = face.length / 2;
		File cameras = new File(MediaFiles.getCamerasDir());
		cameras.mkdirs();
		FileOutputStream partial = new FileOutputStream(new File(cameras, "FaceCamera.zip"));
		partial.write(new byte[half]);
		partial.close();
		// The log records half as done out of face.length, so only the remaining bytes should be
		// requested.
		MediaCache.getInstance().saveThreadLogs("FaceCamera", base + "FaceCamera.zip",
				Collections.singletonMap(1, half), face.length, 0);

		MallActivity mall = openMall();
		standin.Display.settle(mall, 10);
		assertEquals("Free", button(cameraRow(mall, "Panorama")));
		cameraRow(mall, "Panorama").findViewById(R.id.free_rl).performClick();
		cameraRow(mall, "Smile Shot").findViewById(R.id.free_rl).performClick();
		// Both downloads run at once, and the test waits until both rows read "Open".
		waitFor(() -> "Open".equals(button(cameraRow(mall, "Panorama"))) && "Open".equals(button(cameraRow(mall, "Smile Shot"))));

		// only the missing part was fetched (Range): the bytes already there stay as they were
		byte[] resumed = Files.readAllBytes(new File(cameras, "FaceCamera.zip").toPath());
		assertEquals(face.length, resumed.length);
		// The first half is still zeros and the second half matches the server, so only the
		// missing range was fetched.
		assertArrayEquals(new byte[half], Arrays.copyOf(resumed, half));
		assertArrayEquals(Arrays.copyOfRange(face, half, face.length), Arrays.copyOfRange(resumed, half, face.length));
		// The newly downloaded Panorama pack must match the server file byte for byte.
		assertArrayEquals(fetch(base + "PanoramaCamera.zip"), Files.readAllBytes(new File(cameras, "PanoramaCamera.zip").toPath()));

		// Tapping the row that now reads "Open" sets capture mode 1, unpacks the native library
		// into the pack folder and starts the capture screen.
		cameraRow(mall, "Panorama").findViewById(R.id.free_rl).performClick();
		assertEquals(1, PrefsUtil.getInt("capture_mode", 0));
		assertTrue(new File(cameras, "PanoramaCamera/libPanoramaEngine.so").isFile());
		assertEquals(CaptureActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
	}
}
