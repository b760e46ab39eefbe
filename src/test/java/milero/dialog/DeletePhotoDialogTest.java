/*
 * Checks that the delete dialog, given two selected photos in the album screen, removes both files
 * from the photo folder and closes. The test shows the dialog, polls the main looper until it is
 * no longer showing, then checks that each file is gone.
 */
package milero.dialog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.camera.anim.MediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.gallery.AlbumAdapter;
import milero.activity.gallery.PhotoItem;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class DeletePhotoDialogTest {

	@Test
	public void deletesTheSelectedPhotosThenCloses() throws Exception {
		Activity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			// Two small 64x48 JPEGs go in the app's photo folder, and each is marked selected so
			// the dialog deletes it.
			File file = TestPhotos.jpeg(new File(MediaFiles.getPhotoDir(), "delete" + i + ".jpg"), 64, 48);
			files.add(file);
			PhotoItem photo = new PhotoItem();
			photo.setImagePath(file.getPath());
			photo.setSelected(true);
			photos.add(photo);
		}

		DeletePhotoDialog dialog = new DeletePhotoDialog(album, photos,
				new AlbumAdapter(album, new GridView(album)));
		dialog.show();
		// Polls up to 300 times at 10 ms, about three seconds, idling the main looper so the
		// deletion's posted work and the dismissal can run.
		for (int i = 0; i < 300 && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Fails if the dialog was still showing when polling gave up.
		assertFalse(dialog.isShowing());
		for (File file : files) {
			assertFalse(file.getPath(), file.exists());
		}
	}
}
