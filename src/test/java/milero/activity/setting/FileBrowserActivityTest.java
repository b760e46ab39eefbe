/*
 * Walks the folder browser the way a user would. It opens on the folder that holds the current
 * photo folder, enters DCIM through an item click, then picks Camera with a touch on its check
 * box. The pick finishes the screen and stores that folder as the photo folder, and a later
 * getRootDir call must leave it unchanged.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.camera.anim.MediaFiles;

import java.io.File;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

	/**
	 * Runs pending main-looper work so the list has laid out its rows, then returns the first
	 * visible row whose folder_name text matches. Only attached children are searched, so a row
	 * scrolled out of view counts as not listed.
	 */
	private static View row(ListView list, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void aFolderPickedInTheBrowserBecomesThePhotoFolderAndStays() {
		File storage = Environment.getExternalStorageDirectory();
		// mkdirs returns false when the folders already exist, so this also checks that the test
		// starts from empty storage.
		assertTrue(new File(storage, "DCIM/Camera").mkdirs());
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.path_listview);
		// It opens on the folder that holds the photo folder, which shows checked.
		assertTrue(((android.widget.CheckBox) row(list, "MileRo").findViewById(R.id.folder_checkbox)).isChecked());

		View dcim = row(list, "DCIM");
		list.performItemClick(dcim, list.indexOfChild(dcim), 0);
		View camera = row(list, "Camera");
		long now = SystemClock.uptimeMillis();
		View box = camera.findViewById(R.id.folder_checkbox);
		// The check box acts on a full touch of DOWN then UP, and after DOWN alone the screen must
		// still be open.
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(browser.isFinishing());
		// UP at the same point, 50 ms after DOWN, completes the tap.
		box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));

		assertTrue(browser.isFinishing());
		// The stored photo folder path ends in a slash.
		String chosen = storage.getPath() + "/DCIM/Camera/";
		assertEquals(chosen, MediaFiles.getPhotoDir());
		// Computing the root between the two reads must not reset the chosen photo folder.
		MediaFiles.getRootDir();
		assertEquals(chosen, MediaFiles.getPhotoDir());
	}
}
