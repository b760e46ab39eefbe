/*
 * Tests the filter-package detail screen for package 2. @Before inserts the package's mall listing
 * into the media database, and openDetail starts the screen with the extras a tap in the mall
 * sends. One test waits for three demo pages, downloads and unpacks the package, then opens it and
 * checks the effect settings, the capture screen start and the filter list reloaded from disk. The
 * other records a complete download log for a zip that is not on disk. It checks that the button
 * already reads "Open" yet a tap downloads the zip again.
 */
package milero.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
public class DetailFiltersActivityTest {

	private static final String FILTERS = "http://downloads.example/files/filters/2/filter_2.zip";

	/** The mall has listed package 2 (Film Classics, type 0), as its filter tab stores it. */
	@Before
	public void listed() {
		// The listing uses the same zip URL that openDetail passes, so the screen's lookup and its
		// download use one address.
		MediaCache.getInstance().insertFilterPackage(2, "http://downloads.example/files/filters/2/cover.png", FILTERS,
				0, 1, "Film Classics", "The look of old film stock.", "", "");
	}

	/** The detail screen as a tap on the package in the mall opens it. */
	private static DetailFiltersActivity openDetail() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailFiltersActivity.class);
		intent.putExtra("packageid", 2);
		intent.putExtra("type", 0);
		intent.putExtra("packagefilterspicurl", FILTERS);
		return Robolectric.buildActivity(DetailFiltersActivity.class, intent).setup().get();
	}

	private static String text(DetailFiltersActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDemosDownloadsTheFiltersAndOpensThem() throws Exception {
		DetailFiltersActivity detail = openDetail();
		ViewPager demos = detail.findViewById(R.id.filters_viewpager);
		// Waits for the demo adapter to exist and hold exactly three pages.
		waitFor(() -> demos.getAdapter() != null && demos.getAdapter().getCount() == 3);
		assertEquals("Sepia", text(detail, R.id.title_tv));
		assertTrue(text(detail, R.id.filters_descript).length() > 0);
		ImageView first = (ImageView) demos.getChildAt(0);
		// The first demo image must be decoded 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		assertEquals("Free", text(detail, R.id.download_filters));

		detail.findViewById(R.id.download_filters).performClick();
		// The label changes from "Free" to "Open" once downloading and unpacking finish.
		waitFor(() -> "Open".equals(text(detail, R.id.download_filters)));
		// The zip unpacks into "2/filter_2" under the filters folder, with a .flt file and a .png
		// thumbnail for each filter.
		File unpacked = new File(MediaFiles.getFiltersDir() + "2/filter_2");
		for (String name : new String[] { "film_sepia", "film_slide", "film_noir" }) {
			assertTrue(name, new File(unpacked, name + ".flt").isFile() && new File(unpacked, name + ".png").isFile());
		}

		// A second tap on the button, now reading "Open", applies the package and starts the
		// capture screen.
		detail.findViewById(R.id.download_filters).performClick();
		assertEquals(4296 + 20 * 2, PrefsUtil.getInt("effect_type_id", 0));
		assertEquals(0, PrefsUtil.getInt("capture_mode", -1));
		assertEquals(12002, EffectManager.getGroupId());
		assertEquals(CaptureActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// Reloads downloaded effects from disk so the group's list reflects the unpacked files, in
		// sepia, slide, noir order.
		EffectManager.reloadDownloaded();
		List<String> files = new ArrayList<String>();
		for (FilterItem item : EffectManager.getListByGroup(12002)) {
			files.add(item.getThumbFile());
		}
		assertEquals(Arrays.asList(new File(unpacked, "film_sepia.png").getPath(),
				new File(unpacked, "film_slide.png").getPath(), new File(unpacked, "film_noir.png").getPath()), files);
	}

	@Test
	public void aCompleteLogWithoutItsFileDownloadsAgain() throws Exception {
		// The log's single entry and its total length are both 2000, so it reads as a finished
		// download even though the zip does not exist.
		MediaCache.getInstance().saveThreadLogs("filter_2", FILTERS, Collections.singletonMap(1, 2000), 2000,
				System.currentTimeMillis());
		File zip = new File(MediaFiles.getFiltersDir() + "2/filter_2.zip");
		assertFalse(zip.exists());
		DetailFiltersActivity detail = openDetail();
		waitFor(() -> ((ViewPager) detail.findViewById(R.id.filters_viewpager)).getAdapter() != null);
		// Because of that log, the label already reads "Open" before anything is downloaded.
		assertEquals("Open", text(detail, R.id.download_filters));

		detail.findViewById(R.id.download_filters).performClick();
		// The button is disabled while the download runs and enabled again when it ends. Then the
		// zip is non-empty and its contents are unpacked.
		assertFalse(detail.findViewById(R.id.download_filters).isEnabled());
		waitFor(() -> detail.findViewById(R.id.download_filters).isEnabled());
		assertTrue(zip.length() > 0);
		assertTrue(new File(MediaFiles.getFiltersDir() + "2/filter_2/film_noir.flt").isFile());
	}
}
