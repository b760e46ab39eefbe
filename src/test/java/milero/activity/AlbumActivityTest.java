/*
 * Drives AlbumActivity. Photos are written to external storage, and own photos are also registered
 * in MediaCache and ImageIndex; the activity is then built and the main looper is run until its
 * album list is loaded. The tests read the pager's two pages: the app's photos grouped by day
 * under sticky headers, and other folders shown as albums. They check taps, select mode, delete
 * and collage launches through the intents, popups and dialogs that Robolectric records.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.database.GifContent;
import com.database.ImageIndex;
import com.database.MediaCache;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import milero.gallery.NewGalleryActivity;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

	private static final long DAY = 24L * 3600 * 1000;
	/** Noon of a fixed day, local time: photos minutes apart fall on the same day. */
	private static final long NOON = new java.util.GregorianCalendar(2024, 2, 10, 12, 0).getTimeInMillis();
	private final File ext = Environment.getExternalStorageDirectory();

	/** An own photo in MileRo/, taken at the given time, known to the media database as a capture's. */
	private String ownPhoto(String name, long time) throws Exception {
		// Each own photo is a 64 x 48 JPEG in the app folder. Its modification time and its
		// MediaCache entry both carry the given time, so the photo falls on that time's day, and
		// ImageIndex.insertFile adds it to the device's media index.
		File file = TestPhotos.jpeg(new File(ext, "MileRo/" + name), 64, 48);
		file.setLastModified(time);
		MediaCache.getInstance().addEntry(file.getPath(), name, time, "", 0, null);
		ImageIndex.insertFile(RuntimeEnvironment.getApplication(), file.getPath());
		return file.getPath();
	}

	/**
	 * Polls up to 400 times. Each round idles the main looper by 25 ms of looper time and sleeps
	 * 25 ms of real time so background loading can finish, about 10 seconds at most. A last idle
	 * runs any posted work, and then the condition must hold.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	public static AlbumActivity startAlbum() throws InterruptedException {
		return startAlbum(Robolectric.buildActivity(AlbumActivity.class, new Intent()));
	}

	/**
	 * setup runs the activity through create, start and resume; albumList becoming non-null marks
	 * the end of the load.
	 */
	private static AlbumActivity startAlbum(ActivityController<AlbumActivity> controller) throws InterruptedException {
		AlbumActivity album = controller.setup().get();
		waitFor(() -> album.albumList != null);
		standin.Display.settle(album, 20);
		return album;
	}

	/** The grid of page 0 (the app's photos) or page 1 (the other albums). */
	public static GridView grid(AlbumActivity album, int page) {
		// Page i is the pager's i-th child view, and each page holds its own gallery_list grid.
		ViewGroup pager = album.findViewById(R.id.album_content);
		return pager.getChildAt(page).findViewById(R.id.gallery_list);
	}

	/** The day headers of a photo grid, as each shows its count. */
	private static List<String> dayCounts(GridView grid) {
		// The grid's adapter is a wrapper, so the day data and header views come from the wrapped
		// adapter. Each header is built fresh with a null convert view so its count text can be
		// read.
		StickyGridHeadersBaseAdapter days = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
		List<String> counts = new ArrayList<String>();
		for (int i = 0; i < days.getNumHeaders(); i++) {
			counts.add(texts(days.getHeaderView(i, null, grid), R.id.head_time_count).get(0));
		}
		return counts;
	}

	private static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<String>();
		collect(root, id, texts);
		return texts;
	}

	/**
	 * A depth-first walk that collects the text of every TextView with the id, so the list comes
	 * out in view order.
	 */
	private static void collect(View view, int id, List<String> into) {
		if (view.getId() == id && view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, into);
			}
		}
	}

	/** Taps the grid cell that shows the given file, as a finger would. */
	public static void tap(GridView grid, String path) {
		// The file path is the tag of a view inside the cell, and its parent is the cell whose
		// position performItemClick needs.
		View cell = (View) grid.findViewWithTag(path).getParent();
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
	}

	private static void click(AlbumActivity album, int id) {
		assertTrue(album.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsOwnPhotosByDayAndOtherFoldersAsAlbums() throws Exception {
		// IMG_1 and IMG_2 are a minute apart on one day and IMG_3 is three days earlier. The own
		// page therefore shows two headers, newest day first: (2 photos), then (1 photos).
		String newest = ownPhoto("IMG_1.jpg", NOON);
		ownPhoto("IMG_2.jpg", NOON - 60000);
		ownPhoto("IMG_3.jpg", NOON - 3 * DAY);
		// Other folders are grouped by their parent folder name: Camera holds a and b, and Trip
		// holds c.
		TestPhotos.jpeg(new File(ext, "DCIM/Camera/a.jpg"), 64, 48);
		TestPhotos.jpeg(new File(ext, "DCIM/Camera/b.jpg"), 64, 48);
		TestPhotos.jpeg(new File(ext, "Pictures/Trip/c.jpg"), 64, 48);
		// a file in the storage root has no bucket name: it is left out, the rest still shows
		TestPhotos.jpeg(new File(ext, "root.jpg"), 64, 48);

		AlbumActivity album = startAlbum();

		GridView own = grid(album, 0);
		assertEquals(Arrays.asList("(2 photos)", "(1 photos)"), dayCounts(own));
		assertEquals(View.GONE, album.findViewById(R.id.gallery_progress_bar).getVisibility());
		// There are exactly two albums, Camera (2) and Trip (1); root.jpg adds none.
		assertTrue(texts(grid(album, 1), R.id.other_album_count).containsAll(Arrays.asList("Camera (2)", "Trip (1)")));
		assertEquals(2, texts(grid(album, 1), R.id.other_album_count).size());

		// a tap opens the viewer on that photo, with the app's list and no folder name
		tap(own, newest);
		Intent viewer = shadowOf(album).getNextStartedActivity();
		assertEquals(NewGalleryActivity.class.getName(), viewer.getComponent().getClassName());
		// The newest photo is position 0 of the three-path list, and the absent image_folder extra
		// marks the app's own list.
		assertEquals(0, viewer.getIntExtra("image_position", -1));
		assertEquals(3, viewer.getStringArrayListExtra("image_path_list").size());
		assertNull(viewer.getStringExtra("image_folder"));
	}

	/** The device's media store, remembering each cursor that it hands out. */
	public static class CountingMediaStore extends standin.MediaStoreProvider {
		/**
		 * The list is static so the test can read it without a handle on the provider instance the
		 * content resolver creates.
		 */
		static final List<Cursor> handedOut = new ArrayList<Cursor>();

		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			// Every cursor is kept so the test can check afterwards that the activity closed each
			// one.
			handedOut.add(cursor);
			return cursor;
		}
	}

	@Test
	public void loadingClosesTheMediaCursorsAndGetsPastAnUnlistableAppFolder() throws Exception {
		// The counting provider is registered for the media authority before the activity starts,
		// so its queries go through it.
		Robolectric.setupContentProvider(CountingMediaStore.class, "media");
		TestPhotos.jpeg(new File(ext, "DCIM/Camera/a.jpg"), 64, 48);
		// a file where the app's folder should be: it exists, but can't be listed
		com.camera.anim.FileUtils.deletePath(new File(ext, "MileRo").getPath());
		new java.io.FileOutputStream(new File(ext, "MileRo")).close();

		AlbumActivity album = startAlbum();

		assertEquals(Arrays.asList("Camera (1)"), texts(grid(album, 1), R.id.other_album_count));
		assertEquals(2, CountingMediaStore.handedOut.size());
		for (Cursor cursor : CountingMediaStore.handedOut) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void backKeyClosesTheGalleryWithoutAnError() throws Exception {
		ownPhoto("IMG_1.jpg", NOON);
		TestPhotos.jpeg(new File(ext, "DCIM/Camera/a.jpg"), 64, 48);
		ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class, new Intent());
		AlbumActivity album = startAlbum(controller);

		// A down event then an up event, as a real key press. The activity must finish, and pause,
		// stop and destroy must then run without throwing.
		album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(album.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(album.isDestroyed());
	}

	@Test
	public void emptyAlbumShowsItsEmptyViews() throws Exception {
		AlbumActivity album = startAlbum();

		// With no photos, each page shows its layout_none view, and pressing select then leaves
		// the toolbar hidden.
		assertEquals(View.VISIBLE, grid(album, 0).getRootView().findViewById(R.id.layout_none).getVisibility());
		ViewGroup pager = album.findViewById(R.id.album_content);
		assertEquals(View.VISIBLE, pager.getChildAt(1).findViewById(R.id.layout_none).getVisibility());
		click(album, R.id.button_select);
		assertEquals(View.GONE, album.findViewById(R.id.layout_toolbar).getVisibility());
	}

	@Test
	public void selectModeDeletesTheChosenPhotos() throws Exception {
		String a = ownPhoto("IMG_1.jpg", NOON);
		String b = ownPhoto("IMG_2.jpg", NOON - 1000);
		String kept = ownPhoto("IMG_3.jpg", NOON - 2000);
		AlbumActivity album = startAlbum();
		// Select mode, then two taps mark two of the three photos, and the title counts them as
		// 2/3.
		click(album, R.id.button_select);
		tap(grid(album, 0), a);
		tap(grid(album, 0), b);
		assertEquals("2/3", ((TextView) album.findViewById(R.id.text_title)).getText().toString());

		// Delete opens a popup whose confirm button starts the deletion. The wait ends once a
		// dialog exists and is no longer showing.
		click(album, R.id.button_delete);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popup_delete).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

		// Both files, their MediaCache rows and their media index entries must be gone, leaving
		// only kept. The grid then shows one day of one photo, and the toolbar is hidden again.
		assertFalse(new File(a).exists());
		assertFalse(new File(b).exists());
		assertTrue(new File(kept).exists());
		List<GifContent> rows = new ArrayList<GifContent>();
		MediaCache.getInstance().getDatabaseHelper().queryImages(rows, 2);
		assertEquals(1, rows.size());
		assertEquals(kept, rows.get(0).path);
		Cursor indexed = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertEquals(1, indexed.getCount());
		indexed.close();
		assertEquals(Arrays.asList("(1 photos)"), dayCounts(grid(album, 0)));
		assertEquals(View.GONE, album.findViewById(R.id.layout_toolbar).getVisibility());
	}

	@Test
	public void collageTakesTheSelectionAndAsksFirstAboveSeven() throws Exception {
		List<String> photos = new ArrayList<String>();
		// The photos are a second apart, so grid order matches list order, newest first.
		for (int i = 0; i < 8; i++) {
			photos.add(ownPhoto("IMG_" + i + ".jpg", NOON - i * 1000));
		}
		AlbumActivity album = startAlbum();
		click(album, R.id.button_select);
		for (int i = 0; i < 3; i++) {
			tap(grid(album, 0), photos.get(i));
		}
		// The three selected photos go straight to PuzzleActivity in list order.
		click(album, R.id.button_collage);
		Intent collage = shadowOf(album).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), collage.getComponent().getClassName());
		assertEquals(photos.subList(0, 3), collage.getStringArrayListExtra("image_paths"));

		click(album, R.id.button_select);
		// Select-all marks all eight. Above seven the collage button starts nothing and shows a
		// dialog instead, and the dialog's negative button still starts the collage with all eight
		// paths.
		click(album, R.id.button_select_all);
		click(album, R.id.button_collage);
		assertNull(shadowOf(album).getNextStartedActivity());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.button_negative).performClick();
		collage = shadowOf(album).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), collage.getComponent().getClassName());
		assertEquals(8, collage.getStringArrayListExtra("image_paths").size());
	}
}
