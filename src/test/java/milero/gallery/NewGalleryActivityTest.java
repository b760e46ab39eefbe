/*
 * Drives the full-screen photo viewer as the album and capture screens start it. Helpers write
 * test JPEGs into the app's own external folder with set timestamps. They build the album's intent
 * with mode "Album", a start position and a path list, then open the viewer, wait for its progress
 * bar to go away and settle the display. The tests page with a made-up swipe, read the counter and
 * info panel, delete through a popup and follow the edit and collage intents. They also reopen the
 * viewer through a new intent and check the one-time import into the media database in capture
 * mode.
 */
package milero.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.camera.anim.PrefsUtil;
import com.database.GifContent;
import com.database.MediaCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import milero.activity.EditActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.R;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class NewGalleryActivityTest {

	private final File own = new File(Environment.getExternalStorageDirectory(), "MileRo");

	private ArrayList<String> photos(int count) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Photo i is 64+16i pixels wide and 48 high, so photo 2 is 96x48.
			File file = TestPhotos.jpeg(new File(own, "IMG_" + i + ".jpg"), 64 + i * 16, 48);
			// Each photo is dated one minute earlier than the one before, so index 0 is the
			// newest.
			file.setLastModified(System.currentTimeMillis() - i * 60000L);
			paths.add(file.getPath());
		}
		return paths;
	}

	/** The album's intent for a tap on the photo at position. */
	private static Intent fromAlbum(ArrayList<String> paths, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGalleryActivity.class);
		intent.putExtra("comeMode", "Album");
		intent.putExtra("image_position", position);
		intent.putStringArrayListExtra("image_path_list", new ArrayList<String>(paths));
		return intent;
	}

	private static NewGalleryActivity show(Intent intent) throws InterruptedException {
		NewGalleryActivity viewer = Robolectric.buildActivity(NewGalleryActivity.class, intent).setup().get();
		// Waits until the progress bar is no longer visible, which marks the photos as loaded,
		// then settles the display before returning.
		waitFor(() -> viewer.findViewById(R.id.gallery_progress_bar).getVisibility() != View.VISIBLE);
		standin.Display.settle(viewer, 30);
		return viewer;
	}

	/** A finger drawn right to left across the view, as the window gets it. */
	private static void swipeLeft(NewGalleryActivity viewer, View view) {
		// The events go through the activity's dispatchTouchEvent, which takes window positions,
		// so the view's place in the window is needed.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 90% of the view's width, on its vertical middle.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			// Eight moves, each 10% further left and 20 ms later. For i=8, x is 0.9-0.8 = 10% of
			// the width, the point where the finger lifts.
			float x = at[0] + view.getWidth() * (0.9f - 0.1f * i);
			viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The up event comes at 200 ms, so the whole drag covers 80% of the width.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + view.getWidth() * 0.1f, y, 0));
		// Settling after the gesture lets the page change finish before the counter is read.
		standin.Display.settle(viewer, 30);
	}

	private static String text(NewGalleryActivity viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesThroughTheListShowsFileInfoAndDeletes() throws Exception {
		ArrayList<String> paths = photos(3);
		NewGalleryActivity viewer = show(fromAlbum(paths, 1));
		// Position 1 of three shows as "2/3" because the counter counts from 1.
		assertEquals("2/3", text(viewer, R.id.image_count));

		// the photo area shows, and a swipe across it turns to the next photo
		WsViewPager pager = viewer.findViewById(R.id.viewpager);
		assertTrue(pager.isShown());
		swipeLeft(viewer, pager);
		assertEquals("3/3", text(viewer, R.id.image_count));

		viewer.findViewById(R.id.button_info).performClick();
		// Photo 2 is 64+2*16 = 96 pixels wide and 48 high.
		assertEquals("96 * 48", text(viewer, R.id.resolution));
		// The expected size is whole kilobytes from integer division with ".0KB" appended; for
		// example, 5300 bytes gives "5.0KB".
		assertEquals(new File(paths.get(2)).length() / 1024 + ".0KB", text(viewer, R.id.size));
		assertEquals("None", text(viewer, R.id.flash));
		// Opening the info panel hides the tool bar, and closing it shows the bar again.
		assertEquals(View.GONE, viewer.findViewById(R.id.layout_tool).getVisibility());
		viewer.findViewById(R.id.close_btn).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_tool).getVisibility());

		viewer.findViewById(R.id.button_delete).performClick();
		// The delete confirmation is a popup window, so its delete entry is found in the latest
		// popup the application shows.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_delete).performClick();
		standin.Display.settle(viewer, 30);
		assertFalse(new File(paths.get(2)).exists());
		assertEquals(2, pager.getAdapter().getCount());
		// After the last of three photos is deleted, the pager holds two and shows the new last
		// one as "2/2".
		assertEquals("2/2", text(viewer, R.id.image_count));
	}

	@Test
	public void editAndCollageOpenTheShownPhoto() throws Exception {
		ArrayList<String> paths = photos(2);
		NewGalleryActivity viewer = show(fromAlbum(paths, 1));

		viewer.findViewById(R.id.button_edit).performClick();
		// Edit is started for a result, so it is read from the for-result queue, unlike collage
		// below.
		Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(paths.get(1), edit.getStringExtra("image_path"));

		viewer.findViewById(R.id.button_collage).performClick();
		Intent collage = shadowOf(viewer).getNextStartedActivity();
		assertEquals(LoadPictureActivity.class.getName(), collage.getComponent().getClassName());
		assertEquals(paths.get(1), collage.getStringExtra("newImage"));
		assertTrue(collage.getBooleanExtra("intoMileRo", false));
	}

	@Test
	public void newIntentOpensItsPosition() throws Exception {
		ArrayList<String> paths = photos(3);
		ActivityController<NewGalleryActivity> controller = Robolectric.buildActivity(NewGalleryActivity.class,
				fromAlbum(paths, 0)).setup();
		// The second intent points at position 2. The activity is then paused and resumed before
		// the counter is read.
		controller.newIntent(fromAlbum(paths, 2)).pause().resume();
		standin.Display.settle(controller.get(), 30);
		assertEquals("3/3", text(controller.get(), R.id.image_count));
	}

	@Test
	public void fromCaptureImportsTheAppsFilesOnceForThisVersion() throws Exception {
		List<String> paths = photos(3);
		// A fresh test starts with "load_version_db" at 0, before any import.
		assertEquals(0, PrefsUtil.getInt("load_version_db", 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGalleryActivity.class);
		// No path list is passed: in capture mode the viewer must find the three written photos
		// itself.
		intent.putExtra("comeMode", "Capture");

		NewGalleryActivity viewer = show(intent);

		// The import sets "load_version_db" to 1.
		assertEquals(1, PrefsUtil.getInt("load_version_db", 0));
		List<GifContent> rows = new ArrayList<GifContent>();
		MediaCache.getInstance().getDatabaseHelper().queryImages(rows, 2);
		List<String> imported = new ArrayList<String>();
		for (GifContent row : rows) {
			imported.add(row.path);
		}
		// The imported rows must match the written paths in the same order, newest file first.
		assertEquals(paths, imported);
		// Capture mode opens on the first photo.
		assertEquals("1/3", text(viewer, R.id.image_count));
	}
}
