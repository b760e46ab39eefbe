/*
 * Tests the photo picker against an external storage that is seeded before each test with three
 * camera photos, one photo in a Trip folder and one in the app's own folder. The open helper
 * builds the picker and can name a calling activity, so the picker answers with a result instead
 * of starting the collage screen. It then waits until the progress bar is hidden and settles the
 * display. Folder rows and grid cells are read and tapped through their AdapterViews. Outcomes are
 * checked on the shadow activity: the started intent, or the result code with its paths and folder
 * name.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class LoadPictureActivityTest {

	/**
	 * Every file of the tests is written under this root.
	 */
	private final File ext = Environment.getExternalStorageDirectory();
	/**
	 * Paths of the camera photos in the order they were written, newest first.
	 */
	private final List<String> camera = new ArrayList<String>();
	/**
	 * Path of the single photo in the app's own folder.
	 */
	private String own;

	@Before
	public void photos() throws Exception {
		long now = System.currentTimeMillis();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			File file = TestPhotos.jpeg(new File(ext, "DCIM/Camera/" + name), 64, 48);
			// Each later photo is one second older, so a, b and c get now, now minus 1 s and now
			// minus 2 s.
			file.setLastModified(now - camera.size() * 1000L);
			camera.add(file.getPath());
		}
		// A folder outside the camera's, holding one photo.
		TestPhotos.jpeg(new File(ext, "Pictures/Trip/d.jpg"), 64, 48);
		own = TestPhotos.jpeg(new File(ext, "MileRo/IMG_1.jpg"), 64, 48).getPath();
	}

	private static LoadPictureActivity open(Intent intent) throws InterruptedException {
		return open(intent, null);
	}

	/** Starts the picker as the app would, for a result of the caller if one is named. */
	private static LoadPictureActivity open(Intent intent, Class<?> caller) throws InterruptedException {
		ActivityController<LoadPictureActivity> controller = Robolectric.buildActivity(LoadPictureActivity.class, intent);
		if (caller != null) {
			// Set before setup, so the picker already has its caller while it is created.
			shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), caller));
		}
		LoadPictureActivity picker = controller.setup().get();
		// Waits until the scan's progress bar is no longer visible before the lists are read.
		waitFor(() -> picker.findViewById(R.id.gallery_progress_bar).getVisibility() != View.VISIBLE);
		standin.Display.settle(picker, 20);
		return picker;
	}

	private static Intent picker() {
		return new Intent(RuntimeEnvironment.getApplication(), LoadPictureActivity.class);
	}

	/** The folder rows as they read: name and count. */
	private static List<String> folders(LoadPictureActivity picker) {
		AdapterView<?> list = picker.findViewById(R.id.listview_folder);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row reads as its name, a space and its count, for example Camera (3).
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textview_name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.textview_num)).getText());
		}
		return rows;
	}

	private static void tapRow(LoadPictureActivity picker, int listId, int position) {
		AdapterView<?> list = picker.findViewById(listId);
		// Children are counted from the first visible row, so the position is turned into a child
		// index. The row must be on screen.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		standin.Display.settle(picker, 10);
	}

	private static void openFolder(LoadPictureActivity picker, String name) {
		AdapterView<?> list = picker.findViewById(R.id.listview_folder);
		for (int i = 0; i < list.getCount(); i++) {
			// Matches on the folder item's name rather than on the row text, so the count does not
			// matter.
			if (name.equals(((LoadPictureActivity.PicFolderInfo) list.getItemAtPosition(i)).getFolderName())) {
				tapRow(picker, R.id.listview_folder, i);
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	private static List<String> grid(LoadPictureActivity picker) {
		AdapterView<?> grid = picker.findViewById(R.id.gridview_select);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is a photo path.
			paths.add((String) grid.getItemAtPosition(i));
		}
		return paths;
	}

	@Test
	public void collageFromHomeListsFoldersAndSendsTheSelection() throws Exception {
		LoadPictureActivity picker = open(picker());

		List<String> rows = folders(picker);
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Camera (3)", "Trip (1)")));
		// The app's own folder is listed third, while Camera and Trip may come in either order.
		assertEquals("MileRo (1)", rows.get(2));

		openFolder(picker, "Camera");
		assertEquals("Camera", ((TextView) picker.findViewById(R.id.title_tv)).getText().toString());
		List<String> shown = grid(picker);
		// Membership and size are checked, so the order in the grid is not fixed.
		assertTrue(shown.containsAll(camera) && shown.size() == 3);
		tapRow(picker, R.id.gridview_select, 0);
		tapRow(picker, R.id.gridview_select, 2);
		picker.findViewById(R.id.button_preview).performClick();

		Intent collage = shadowOf(picker).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), collage.getComponent().getClassName());
		// The first and third cells go to the collage screen in grid order, along with the folder
		// name.
		assertEquals(Arrays.asList(shown.get(0), shown.get(2)), collage.getStringArrayListExtra("image_paths"));
		assertEquals("Camera", collage.getStringExtra("image_folder"));
	}

	@Test
	public void forACallerSelectsUpToMaxCountAndReturnsThePaths() throws Exception {
		// max_count 2 caps the selection, so the third of the three taps below selects nothing.
		Intent intent = picker().putExtra("max_count", 2);
		LoadPictureActivity picker = open(intent, PuzzleActivity.class);

		openFolder(picker, "Camera");
		for (int i = 0; i < 3; i++) {
			tapRow(picker, R.id.gridview_select, i);
		}
		picker.findViewById(R.id.button_preview).performClick();

		ShadowActivity shadow = shadowOf(picker);
		assertTrue(picker.isFinishing());
		// A caller with a max count gets RESULT_FIRST_USER + 1, while selectOne answers with
		// RESULT_FIRST_USER.
		assertEquals(Activity.RESULT_FIRST_USER + 1, shadow.getResultCode());
		assertEquals(grid(picker).subList(0, 2), shadow.getResultIntent().getStringArrayListExtra("image_paths"));
		assertEquals("Camera", shadow.getResultIntent().getStringExtra("image_folder"));
	}

	@Test
	public void selectOneReturnsTheTappedPhoto() throws Exception {
		Intent intent = picker().putExtra("supported_mimes", EditActivity.MIME_TYPES)
				.putExtra("title_id", R.string.edit_selectpic).putExtra("selectOne", true);
		LoadPictureActivity picker = open(intent, EditActivity.class);
		// In selectOne mode the selection bar is hidden, and a single tap returns the photo.
		assertEquals(View.GONE, picker.findViewById(R.id.load_image_select_view).getVisibility());

		openFolder(picker, "Trip");
		tapRow(picker, R.id.gridview_select, 0);

		ShadowActivity shadow = shadowOf(picker);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
		// newImage carries the path of the tapped photo, and image_folder its folder name.
		assertEquals(new File(ext, "Pictures/Trip/d.jpg").getPath(), shadow.getResultIntent().getStringExtra("newImage"));
		assertEquals("Trip", shadow.getResultIntent().getStringExtra("image_folder"));
	}

	@Test
	public void fromTheViewerOpensTheAppsFolderWithThePhotoChosen() throws Exception {
		// An 8x8 file in the originals subfolder whose name does not start with IMG.
		File stale = TestPhotos.jpeg(new File(ext, "MileRo/Original/tmp.jpg"), 8, 8);
		// newImage names the app's own photo, and intoMileRo opens that folder's grid directly.
		Intent intent = picker().putExtra("newImage", own).putExtra("intoMileRo", true);
		LoadPictureActivity picker = open(intent);

		assertEquals(View.VISIBLE, picker.findViewById(R.id.gridview_select).getVisibility());
		assertEquals("MileRo", ((TextView) picker.findViewById(R.id.title_tv)).getText().toString());
		// The grid holds just that photo, and preview is already enabled, so the photo starts out
		// chosen.
		assertEquals(Arrays.asList(own), grid(picker));
		assertTrue(picker.findViewById(R.id.button_preview).isEnabled());
		// a file in the originals folder that the app did not name IMG* is a leftover: it goes
		assertFalse(stale.exists());
	}
}
