/*
 * Opens the personal filters screen for package 1 and checks its two rows. Tapping a row downloads
 * only that row's filter file into the package folder, and tapping it again opens the capture
 * screen. The rows still show when no download prefix is passed. After a failed load, a retry
 * button appears and loads the list once the network is back. Before each test the package is
 * written into the media cache and the level preference is set. The screen loads on other threads,
 * so open and the tests poll with waitFor.
 */
package milero.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milero.activity.CaptureActivity;
import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class PersonalFiltersActivityTest {

	/**
	 * The same prefix the mall service stores for package 1. Passed as packagefilterspicurl, it
	 * gives the rows a place to download from.
	 */
	private static final String PREFIX = "http://downloads.example/files/filters/1/filter_1/";

	/** Package 1 is listed (as the mall stores it) and the user's level shows two of its filters. */
	@Before
	public void listed() {
		MediaCache.getInstance().insertFilterPackage(1, "http://downloads.example/files/filters/1/cover.png", PREFIX,
				1, 1, "Everyday Moods", "Soft tones for every day.", "", "");
		PrefsUtil.putInt("viplevel", 3);
	}

	private static PersonalFiltersActivity open(Intent intent) throws InterruptedException {
		// setup takes the screen to resumed, but its rows arrive later, so the list is polled
		// after it.
		PersonalFiltersActivity screen = Robolectric.buildActivity(PersonalFiltersActivity.class, intent).setup().get();
		ListView rows = screen.findViewById(R.id.personfilters_lv);
		// getChildCount counts row views attached to the ListView, so 2 means both rows are laid
		// out, not only held by the adapter.
		waitFor(() -> rows.getChildCount() == 2);
		return screen;
	}

	private static Intent intent() {
		// The extras every test needs; only the download test adds the prefix.
		return new Intent(RuntimeEnvironment.getApplication(), PersonalFiltersActivity.class)
				.putExtra("packageid", 1).putExtra("type", 1).putExtra("packageTitle", "Everyday Moods");
	}

	private static View row(PersonalFiltersActivity screen, int position) {
		// getChildAt indexes visible children, so it matches a list position only while the list
		// starts at its first row, as it does with two rows.
		return ((ListView) screen.findViewById(R.id.personfilters_lv)).getChildAt(position);
	}

	private static String button(PersonalFiltersActivity screen, int position) {
		// The text of the row's action button: Free before its download, Open after it.
		return ((TextView) row(screen, position).findViewById(R.id.open_tv)).getText().toString();
	}

	@Test
	public void eachRowDownloadsItsOwnFilterAndOpensIt() throws Exception {
		PersonalFiltersActivity screen = open(intent().putExtra("packagefilterspicurl", PREFIX));
		List<String> names = MediaCache.getInstance().getFilterFileNames(1);
		// The cache lists two file names for package 1, and row 0 shows the first cached title, so
		// rows follow the cache's order.
		assertEquals(2, names.size());
		String title = ((TextView) row(screen, 0).findViewById(R.id.title_tv)).getText().toString();
		assertEquals(MediaCache.getInstance().getFilterTitles(1).get(0), title);

		// The first tap starts the download for row 0 only; the wait ends when that button reads
		// Open.
		row(screen, 0).findViewById(R.id.open_rl).performClick();
		waitFor(() -> "Open".equals(button(screen, 0)));
		assertEquals("Free", button(screen, 1));
		// Files land under the filters directory, in the package id folder and then filter_1, the
		// last segment of the prefix.
		File flat = new File(MediaFiles.getFiltersDir() + "1/filter_1");
		assertTrue(new File(flat, names.get(0) + ".flt").isFile());
		// Row 1's file is absent, so one tap fetches one filter, not the whole package.
		assertFalse(new File(flat, names.get(1) + ".flt").exists());

		// A second tap on a row that reads Open starts the capture screen with that filter chosen,
		// instead of downloading again.
		row(screen, 0).findViewById(R.id.open_rl).performClick();
		// The sum is 4316, the same id checked in group 12001 below.
		assertEquals(4296 + 20 + 0, PrefsUtil.getInt("effect_type_id", 0));
		assertEquals(12001, EffectManager.getGroupId());
		assertEquals(CaptureActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// After reloadDownloaded, group 12001 holds exactly the downloaded filter, with id 4316
		// and its .png thumbnail from the same folder.
		EffectManager.reloadDownloaded();
		List<FilterItem> group = EffectManager.getListByGroup(12001);
		assertEquals(1, group.size());
		assertEquals(4316, group.get(0).getId());
		assertEquals(new File(flat, names.get(0) + ".png").getPath(), group.get(0).getThumbFile());
	}

	@Test
	public void withoutADownloadPrefixTheRowsStillShow() throws Exception {
		// Without packagefilterspicurl, both rows stay at Free, the header item and loading text
		// are hidden, and a demo_1 folder still exists for the package.
		PersonalFiltersActivity screen = open(intent());
		assertEquals(Arrays.asList("Free", "Free"), Arrays.asList(button(screen, 0), button(screen, 1)));
		assertEquals(View.GONE, screen.findViewById(R.id.personal_item_rl).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.loading_tv).getVisibility());
		assertTrue(new File(MediaFiles.getFiltersDir() + "1/demo_1").isDirectory());
		// The back arrow finishes the screen.
		screen.findViewById(R.id.back_iv).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withTheServerUnreachableRetryShowsAndLoadsOnceItIsBack() throws Exception {
		// The previous value is kept so the finally block can restore it before any assertion
		// runs; that way later steps and tests reach the network again.
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // the network is down
		PersonalFiltersActivity screen;
		try {
			screen = Robolectric.buildActivity(PersonalFiltersActivity.class, intent()).setup().get();
			View retry = screen.findViewById(R.id.retry_tv);
			// The retry view turns visible only after the load has failed, and the wait stays
			// inside try so the property holds during the attempt.
			waitFor(() -> retry.getVisibility() == View.VISIBLE);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// Once retry shows, the loading text is gone.
		assertEquals(View.GONE, screen.findViewById(R.id.loading_tv).getVisibility());

		// With the property restored, retry loads both rows and hides the retry view as INVISIBLE
		// rather than GONE.
		screen.findViewById(R.id.retry_tv).performClick();
		ListView rows = screen.findViewById(R.id.personfilters_lv);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.retry_tv).getVisibility());
	}
}
