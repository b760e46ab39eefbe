/*
 * Robolectric tests that drive PuzzleActivity through its three boards (template grid, scattered
 * freedom board and vertical strip), the edit panel's thumbnail strips, a cell's menu and
 * gestures, picker round trips, saving, sharing and closing. Each test calls open to write made
 * JPEGs under DCIM/Trip and start the screen, then acts through click, clickItem, tap, drag or
 * slide, each of which ends in settle so loaders and animations finish before anything is checked.
 * Most checks render a view into a bitmap and sample pixels against the photos' quarter colours,
 * using cell rects taken in window coordinates and shifted to the rendered view's origin. Each
 * test gets fresh fields: photos holds the written paths in order, and controller and activity
 * hold the running screen.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.camera.anim.PrefsUtil;
import com.database.MediaCache;

import milero.activity.collage.CollageCell;
import milero.activity.collage.CollageView;
import milero.activity.collage.JsonUtil2;
import milero.activity.collage.LocatedImageView;
import milero.activity.collage.PuzzleLayout;
import milero.activity.collage.PuzzleLayout2;
import milero.activity.collage.PuzzleScrollLayout;
import milero.activity.collage.RotateImageView2;
import milero.gallery.NewGalleryActivity;
import standin.Display;
import testsupport.TestPhotos;

/**
 * The collage editor, opened with made photos as LoadPictureActivity's preview button opens it.
 * Every photo shows red, green, blue and yellow quarters, so each cell's quarters tell where and
 * how its photo is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

	/**
	 * The four quarter colours in assertShows' order (top-left, top-right, bottom-left,
	 * bottom-right) for a photo drawn neither turned nor flipped.
	 */
	private static final int[] UPRIGHT = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
	// The centre colours of the photos that open(count, true) writes, one for each photo: none is
	// near a quarter's colour or a blend of two neighbouring quarters (such as grey or purple).
	private static final int[] CENTRES = { Color.WHITE, Color.BLACK, Color.CYAN, Color.MAGENTA, 0xFF008080, 0xFFFF8000, 0xFFFF80FF };

	/**
	 * Paths written by open, in the order handed to the editor; tests compare cellPaths with it,
	 * and some edit it first to state the order they expect.
	 */
	private final ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Kept so returnFromPicker can drive the lifecycle around a result, and so a test can tear the
	 * screen down.
	 */
	private ActivityController<PuzzleActivity> controller;
	private PuzzleActivity activity;

	// Modes

	@Test
	public void opensInTemplateModeWithEachPhotoInItsOwnCell() throws Exception {
		open(4);

		assertTrue(board() instanceof PuzzleLayout);
		assertEquals(photos, cellPaths());
		// Template cells tile the frame, so no two rects, in window coordinates, may intersect.
		List<Rect> rects = cellRects();
		for (int i = 0; i < rects.size(); i++) {
			for (int j = i + 1; j < rects.size(); j++) {
				assertFalse("cells " + i + " and " + j + " overlap", Rect.intersects(rects.get(i), rects.get(j)));
			}
		}
		assertCellsShowPhotos(R.id.puzzle_layout);
	}

	@Test
	public void freedomModeScattersTurnedPhotosOnAFullBackground() throws Exception {
		open(4);

		click(R.id.button_freedom);

		assertTrue(board() instanceof CollageView);
		assertEquals(photos, cellPaths());
		// cellAngles reports 0 for a cell that is not a RotateImageView2, so this also needs every
		// freedom cell to be one that is turned.
		assertFalse(cellAngles().contains(0));
		assertCellsShowPhotos(R.id.puzzle_layout);
		View frame = activity.findViewById(R.id.view_image);
		// The freedom board is as large as the whole frame, so its background fills the frame
		// behind the photos.
		assertEquals(board().getWidth(), frame.getWidth());
		assertEquals(board().getHeight(), frame.getHeight());
	}

	@Test
	public void stripModeStacksFullWidthPhotosAtTheirOwnShape() throws Exception {
		open(3);

		click(R.id.button_erect);

		assertTrue(board() instanceof PuzzleScrollLayout);
		assertEquals(photos, cellPaths());
		List<Rect> rects = cellRects();
		for (int i = 0; i < rects.size(); i++) {
			Rect r = rects.get(i);
			Bitmap photo = TestPhotos.decode(new File(photos.get(i)));
			// open(3) writes photos 400, 420 and 440 wide by 300 tall, so the cells'
			// height-to-width ratios must be about 0.75, 0.714 and 0.682, within 0.03.
			assertEquals(photo.getHeight() / (float) photo.getWidth(), r.height() / (float) r.width(), 0.03);
			assertEquals(rects.get(0).width(), r.width());
			if (i > 0) {
				// In integers, top > bottom - 1 means top >= bottom: each cell starts at or below
				// the previous cell's bottom.
				assertTrue(r.top > rects.get(i - 1).bottom - 1);
			}
		}
		assertCellsShowPhotos(R.id.erect_layout);
	}

	@Test
	public void eightPhotosAreCutToTheFirstSeven() throws Exception {
		open(8);

		// Only the first seven photos get cells, in their order.
		assertEquals(photos.subList(0, 7), cellPaths());
	}

	// The edit panel

	@Test
	public void pickingTemplatesRearrangesTheCellsEachCentredOnItsPhoto() throws Exception {
		// Marked centres are needed because assertCellsCentreTheirPhotos finds each photo by its
		// centre colour.
		open(7, true);
		click(R.id.collage_edit_template);
		ViewGroup strip = strip(R.id.edit_view_template_container);

		clickItem(strip, 0);
		List<Rect> first = cellRects();
		// After the first template the fit is checked on screen only; after the second, the saved
		// picture is checked too.
		assertCellsCentreTheirPhotos(true, false);
		clickItem(strip, 1);

		assertNotEquals(first, cellRects());
		assertEquals(photos, cellPaths());
		assertCellsCentreTheirPhotos(true, true);
	}

	@Test
	public void pickingARatioReshapesTheFrameAndItsCells() throws Exception {
		open(3, true);
		click(R.id.collage_edit_size);
		ViewGroup strip = strip(R.id.edit_view_size_container);

		clickItem(strip, 0);
		// aspect divides height by width, so item 0 gives a square frame and item 4 a frame 16
		// high for every 9 wide.
		assertEquals(1f, aspect(R.id.view_image), 0.05f);
		assertCellsCentreTheirPhotos(true, false);
		clickItem(strip, 4);
		assertEquals(16f / 9f, aspect(R.id.view_image), 0.05f);
		assertCellsShowPhotos(R.id.puzzle_layout);
		assertCellsCentreTheirPhotos(true, true);
	}

	@Test
	public void pickingABorderStyleSetsTheBorderWidth() throws Exception {
		open(2);
		click(R.id.collage_edit_style);
		ViewGroup strip = strip(R.id.edit_view_style_bg_container);

		clickItem(strip, 17); // side_005_00: size code 0
		int width = board().getWidth();
		clickItem(strip, 0); // side_000_14: the photos reach 14 dp further out

		// A board that grows wider is how the larger border width shows here.
		assertTrue(board().getWidth() > width);
		assertCellsShowPhotos(R.id.puzzle_layout);
	}

	@Test
	public void pickingAPatternTilesTheBackground() throws Exception {
		open(2);
		click(R.id.collage_edit_pattern);
		ViewGroup strip = strip(R.id.edit_view_image_bg_container);

		clickItem(strip, 1);
		// backgroundColour samples the gap left of the first cell and compares it with the tile's
		// centre pixel, within 12 per channel.
		assertNear(assetColour("inner/bg-0429.png"), backgroundColour());
		clickItem(strip, 0);
		assertNear(assetColour("inner/bg-0121.png"), backgroundColour());
	}

	@Test
	public void pickingAColourFillsTheBackground() throws Exception {
		open(2);
		click(R.id.collage_edit_color);
		ViewGroup strip = strip(R.id.edit_view_color_bg_container);

		clickItem(strip, 2);
		assertNear(Color.RED, backgroundColour());
		clickItem(strip, 6);
		assertNear(0xFF0000EE, backgroundColour());
	}

	@Test
	public void pickingAFreedomBackgroundShowsItsPicture() throws Exception {
		open(2);
		click(R.id.button_freedom);
		click(R.id.freedom_edit_pattern);
		ViewGroup strip = strip(R.id.edit_view_freedom_bg_container);

		// Two backgrounds are picked in turn; only the second must show.
		clickItem(strip, 3);
		clickItem(strip, 5);

		int colour = assetColour("freedom/freedom_005.jpg");
		// Pixel (2, 2) is at the frame's top-left corner, where the background is sampled.
		assertNear(colour, render(activity.findViewById(R.id.view_image)).getPixel(2, 2));
		// The picked item's thumbnail shows the same picture at its middle.
		Bitmap thumb = render(strip.getChildAt(5));
		assertNear(colour, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
	}

	@Test
	public void anAddedFreedomBackgroundIsKeptAndShown() throws Exception {
		open(2);
		click(R.id.button_freedom);
		click(R.id.freedom_edit_pattern);
		ViewGroup strip = strip(R.id.edit_view_freedom_bg_container);
		// A portrait photo of the user's own, which is not among the bundled backgrounds.
		File picked = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/wall.jpg"), 300, 400);

		// The strip's last tile is the one that opens the picker.
		clickItem(strip, strip.getChildCount() - 1);
		// Result code 1 returns the chosen file under "newImage".
		Intent request = returnFromPicker(1, new Intent().putExtra("newImage", picked.getPath()));

		assertTrue(request.getBooleanExtra("selectOne", false));
		// The added path is kept in the "extendsPath" preference.
		assertTrue(PrefsUtil.getString("extendsPath", "").contains(picked.getName()));
		View frame = activity.findViewById(R.id.view_image);
		// The frame as a whole shows the new background's quarters upright.
		assertShows(render(frame), new Rect(0, 0, frame.getWidth(), frame.getHeight()), 0, UPRIGHT);
	}

	@Test
	public void aLongPressedUserBackgroundIsRemovedByATap() throws Exception {
		File wall = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/wall.jpg"), 300, 400);
		ArrayList<String> added = new ArrayList<String>();
		added.add(wall.getPath());
		// The pref holds a JSON list of one user background, written before the editor opens so
		// the strip lists it.
		PrefsUtil.putString("extendsPath", JsonUtil2.toJsonString(added));
		open(2);
		click(R.id.button_freedom);
		click(R.id.freedom_edit_pattern);
		ViewGroup strip = strip(R.id.edit_view_freedom_bg_container);
		int item = strip.getChildCount() - 2; // before the add tile

		// A long press marks the tile; the following tap removes it.
		strip.getChildAt(item).performLongClick();
		clickItem(strip, item);

		assertFalse(PrefsUtil.getString("extendsPath", "").contains(wall.getName()));
		// One tile fewer: the removed background's tile is gone and the add tile is last again.
		assertEquals(item + 1, strip.getChildCount());
	}

	@Test
	public void marginAndCornerSlidersSpaceAndRoundTheCells() throws Exception {
		open(4);
		click(R.id.collage_edit_frame);
		// Total cell area before either slider moves.
		int area = cellArea();

		// A wider margin leaves less room for the cells.
		slide(R.id.frame_view_edge);
		assertTrue(cellArea() < area);
		slide(R.id.frame_view_round);
		Bitmap cell = render(board().getCell(0));
		// With rounded corners the cell's corner pixel is fully transparent while its centre stays
		// opaque.
		assertEquals(0, Color.alpha(cell.getPixel(0, 0)));
		assertEquals(255, Color.alpha(cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2)));
	}

	// A cell's menu and gestures

	@Test
	public void cellMenuTurnsAndFlipsThePhoto() throws Exception {
		open(1); // a 4:3 photo in a 3:4 cell: turned, it fills the cell uncropped
		tap(board().getCell(0));

		// By the asserted quarters, the cell then shows the photo's bottom-left at its top-left
		// and its top-left at its top-right.
		click(R.id.puzzle_edit_rotate_anticlockwise_90);
		assertShowsPhoto(board().getCell(0), BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT);
		// The horizontal flip swaps the left and right columns of what the cell showed; the
		// vertical flip below swaps its top and bottom rows.
		click(R.id.puzzle_edit_trun_horizontal);
		assertShowsPhoto(board().getCell(0), TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT);
		click(R.id.puzzle_edit_trun_vertical);
		assertShowsPhoto(board().getCell(0), TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT);
	}

	@Test
	public void restoreUndoesTheCellEdits() throws Exception {
		open(1);
		tap(board().getCell(0));
		click(R.id.puzzle_edit_rotate_anticlockwise_90);
		View restore = activity.findViewById(R.id.puzzle_restore);
		// The restore button only shows once a cell has been edited.
		assertEquals(View.VISIBLE, restore.getVisibility());

		click(R.id.puzzle_restore);

		assertEquals(View.GONE, restore.getVisibility());
		assertShowsPhoto(board().getCell(0), UPRIGHT);
	}

	@Test
	public void cellMenuDeletesThePhoto() throws Exception {
		open(4);
		tap(board().getCell(1));

		click(R.id.puzzle_edit_delete);

		// The expected paths are the written ones without the second, still in order, and each
		// remaining cell still has a bitmap.
		photos.remove(1);
		assertEquals(photos, cellPaths());
		for (CollageCell cell : board().getCellViewList()) {
			assertNotNull(cell.getBitmap());
		}
	}

	/** The next mode puts swapped photos back in their order, without the one deleted meanwhile. */
	@Test
	public void aPhotoDeletedAfterASwapStaysDeletedInTheNextMode() throws Exception {
		open(3);
		// After the swap cell 0 holds photo 1, so the delete that follows removes photo 1 and the
		// next mode must list photos 0 and 2 in their first order.
		drag(board().getCell(0), board().getCell(1));
		tap(board().getCell(0));
		click(R.id.puzzle_edit_delete);

		click(R.id.button_freedom);

		assertEquals(Arrays.asList(photos.get(0), photos.get(2)), cellPaths());
	}

	@Test
	public void cellMenuRepicksThePhotoFromThePicker() throws Exception {
		open(2);
		File picked = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/new.jpg"), 500, 300);
		tap(board().getCell(0));

		click(R.id.puzzle_edit_repick);
		// Result code 1 returns the repicked file under "newImage".
		Intent request = returnFromPicker(1, new Intent().putExtra("newImage", picked.getPath()));

		assertEquals(LoadPictureActivity.class.getName(), request.getComponent().getClassName());
		assertTrue(request.getBooleanExtra("selectOne", false));
		// The picker opens in the folder open passed in, "Trip".
		assertEquals("Trip", request.getStringExtra("image_folder"));
		assertEquals(picked.getPath(), board().getCell(0).getImagePath());
		assertEquals(photos.get(1), board().getCell(1).getImagePath());
		// The new 500 by 300 photo is drawn upright in the first cell, and the second cell keeps
		// its photo.
		assertShowsPhoto(board().getCell(0), UPRIGHT);
	}

	@Test
	public void draggingACellOntoAnotherOfOtherShapeSwapsTheirPhotos() throws Exception {
		open(3, true);
		click(R.id.collage_edit_template);
		clickItem(strip(R.id.edit_view_template_container), 0); // a tall cell, then a less tall one
		List<Rect> rects = cellRects();
		// Cross-multiplied to stay in integers, this needs cell 0's height-to-width ratio to
		// exceed cell 1's by more than a quarter; for example 300 by 200 against 200 by 200 gives
		// 60000 > 50000.
		assertTrue(rects.toString(), rects.get(0).height() * rects.get(1).width() > rects.get(1).height() * rects.get(0).width() * 5 / 4);
		Bitmap first = board().getCell(0).getBitmap(), second = board().getCell(1).getBitmap();

		drag(board().getCell(0), board().getCell(1));

		assertEquals(photos.get(1), board().getCell(0).getImagePath());
		assertEquals(photos.get(0), board().getCell(1).getImagePath());
		// assertSame shows the bitmaps moved with their photos rather than being decoded again.
		assertSame(second, board().getCell(0).getBitmap());
		assertSame(first, board().getCell(1).getBitmap());
		// The cells differ in shape, so the fit is not checked, only that each moved photo is
		// centred, on screen and in the saved picture.
		assertCellsCentreTheirPhotos(false, true);
	}

	@Test
	public void stripCellsOpenTheMenuOnATapAndSwapOnADrag() throws Exception {
		open(2);
		click(R.id.button_erect);

		// A tap on a strip cell opens the same menu as in template mode.
		tap(board().getCell(1));
		click(R.id.puzzle_edit_trun_horizontal);
		assertShowsPhoto(board().getCell(1), TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT);
		drag(board().getCell(0), board().getCell(1));

		assertEquals(photos.get(1), board().getCell(0).getImagePath());
		assertEquals(photos.get(0), board().getCell(1).getImagePath());
	}

	@Test
	public void adjustModeDragsTheSharedEdgeBetweenCells() throws Exception {
		open(2);
		List<Rect> before = cellRects();

		click(R.id.template_switch_adjust);
		LocatedImageView handle = null;
		// The last LocatedImageView child found is used as the edge handle.
		for (int i = 0; i < board().getChildCount(); i++) {
			if (board().getChildAt(i) instanceof LocatedImageView) {
				handle = (LocatedImageView) board().getChildAt(i);
			}
		}
		assertNotNull("no edge handle shown", handle);
		// A changeDirection of 1 is taken as an edge that moves sideways, so the drag goes 40 px
		// along x; any other value drags 40 px along y.
		boolean across = handle.changeDirection == 1;
		int dx = across ? 40 : 0;
		int dy = across ? 0 : 40;
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		settle();

		List<Rect> after = cellRects();
		int grown = 0;
		for (int i = 0; i < 2; i++) {
			int change = across ? after.get(i).width() - before.get(i).width()
					: after.get(i).height() - before.get(i).height();
			// Each of the two cells changes by 40 px, within 2.
			assertEquals(40, Math.abs(change), 2);
			grown += change;
		}
		// What one cell gains the other loses, so the changes sum to about 0.
		assertEquals(0, grown, 2);
	}

	// Photos in and out

	@Test
	public void addPhotosReloadsTheCollageWithThePickedPhotos() throws Exception {
		open(2);
		// The picker's answer is the current photos plus one new 400 by 400 photo.
		ArrayList<String> picked = new ArrayList<String>(photos);
		picked.add(TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/more.jpg"), 400, 400).getPath());

		click(R.id.template_switch_add);
		// Result code 2 carries the whole new list under "image_paths".
		Intent request = returnFromPicker(2, new Intent().putExtra("image_paths", picked).putExtra("image_folder", "Trip"));

		assertTrue(request.getBooleanExtra("imagesAdd", false));
		assertEquals("Trip", request.getStringExtra("image_folder"));
		// The request passes the current paths to the picker.
		assertEquals(photos, request.getStringArrayListExtra("image_paths"));
		assertEquals(picked, cellPaths());
		assertCellsShowPhotos(R.id.puzzle_layout);
	}

	@Test
	public void savingATemplateCollageWritesItAndOpensTheGallery() throws Exception {
		open(4);
		assertSavesTheCollage(R.id.view_image);
	}

	@Test
	public void savingAFreedomCollageWritesItAndOpensTheGallery() throws Exception {
		open(3);
		click(R.id.button_freedom);
		assertSavesTheCollage(R.id.view_image);
	}

	@Test
	public void savingAStripCollageWritesItAndOpensTheGallery() throws Exception {
		open(3);
		click(R.id.button_erect);
		assertSavesTheCollage(R.id.erect_image);
	}

	@Test
	public void aFailedSaveKeepsTheEditorOpenAndSaysNothing() throws Exception {
		open(2);
		// With one photo's file deleted, the save cannot complete.
		new File(photos.get(1)).delete();

		activity.findViewById(R.id.button_save).performClick();
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress dialog must show and then close on its own.
		waitFor(() -> !progress.isShowing());
		settle();

		// Nothing was recorded, nothing was started and no toast was shown.
		assertNull(MediaCache.getInstance().getFirstEntry());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSavesTheCollageThenOffersTheNetworks() throws Exception {
		open(2);

		click(R.id.button_share);
		// Share first shows a popup of networks; picking one saves the collage and then replaces
		// the popup.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.friends_share).performClick();
		// Waits until a different popup instance is the latest one.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu);

		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertTrue(new File(MediaCache.getInstance().getFirstEntry().path).exists());
	}

	@Test
	public void backWithUnsavedWorkAsksAndSavesBeforeClosing() throws Exception {
		open(2);

		// With unsaved work, back shows a prompt instead of closing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(activity.isFinishing());
		// The positive button saves, and the screen finishes once the save is done.
		prompt.findViewById(R.id.button_positive).performClick();
		waitFor(() -> activity.isFinishing());

		assertTrue(new File(MediaCache.getInstance().getFirstEntry().path).exists());
	}

	@Test
	public void backAfterASaveClosesAtOnce() throws Exception {
		open(2);
		// The save starts the gallery; once it has, the work counts as saved.
		click(R.id.button_save);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		settle();

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMissingPhotoClosesTheEditor() throws Exception {
		// The first path is never written; the second photo exists.
		photos.add(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/gone.jpg").getPath());
		photos.add(TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/here.jpg"), 400, 300).getPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
		intent.putExtra("image_paths", new ArrayList<String>(photos));
		controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();

		// The editor finishes during setup when a photo cannot be read.
		assertTrue(controller.get().isFinishing());
		// The controller is torn down here because the activity field was never set.
		controller.pause().stop().destroy();
	}

	// Helpers

	private void open(int count) throws Exception {
		open(count, false);
	}

	/**
	 * Writes count made photos, their centres in the CENTRES colours if asked, and opens the editor
	 * as LoadPictureActivity's preview button does.
	 */
	private void open(int count, boolean markCentres) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
		for (int i = 0; i < count; i++) {
			File photo = new File(folder, "photo" + i + ".jpg");
			// Photo i is 400 + 20 * i wide by 300 tall, so the photos' shapes differ; CENTRES has
			// seven entries, so marked centres work for at most seven photos.
			photos.add(TestPhotos.jpeg(photo, 400 + 20 * i, 300, markCentres ? CENTRES[i] : Color.TRANSPARENT).getPath());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
		intent.putExtra("image_folder", "Trip");
		intent.putExtra("image_paths", new ArrayList<String>(photos));
		controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
		activity = controller.get();
		settle();
	}

	/**
	 * Lets the screen's loader threads, tasks and animations finish, drawing frames as a display
	 * does (view animations only advance when drawn).
	 */
	private void settle() throws InterruptedException {
		// Eight frames first let the loaders start; then the wait lasts until a board exists, the
		// loading view is gone and every cell is visible; forty more frames let the animations
		// end.
		Display.settle(activity, 8);
		waitFor(() -> {
			PuzzleLayout2 board = board();
			if (board == null || activity.findViewById(R.id.puzzle_loading_view).getVisibility() != View.GONE) {
				return false;
			}
			for (CollageCell cell : board.getCellViewList()) {
				if (cell.getVisibility() != View.VISIBLE) {
					return false;
				}
			}
			return true;
		});
		Display.settle(activity, 40);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 1500 times, sleeping 10 ms and drawing two frames each time, which is
		// about 15 seconds plus drawing time, then fails with "timed out".
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			Display.settle(activity, 2);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/** A thumbnail strip of the edit panel, once its thumbnails (made in the background) are in. */
	private ViewGroup strip(int containerId) throws InterruptedException {
		// Thumbnails arrive in the background, so the strip is returned only once it has a child.
		ViewGroup strip = (ViewGroup) activity.findViewById(containerId);
		waitFor(() -> strip.getChildCount() > 0);
		return strip;
	}

	private void clickItem(ViewGroup strip, int index) throws InterruptedException {
		strip.getChildAt(index).performClick();
		settle();
	}

	/** The returned picker request after the picker answered, in Android's order of calls. */
	private Intent returnFromPicker(int resultCode, Intent result) throws InterruptedException {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Every picker call checked here uses request code 255 and carries "fromPuzzle".
		assertEquals(255, request.requestCode);
		assertTrue(request.intent.getBooleanExtra("fromPuzzle", false));
		// Pausing and stopping before the result, then restarting and resuming after it, follows
		// the order in which Android hands a result to an activity that was covered.
		controller.pause().stop();
		shadowOf(activity).receiveResult(request.intent, resultCode, result);
		controller.restart().resume();
		settle();
		return request.intent;
	}

	private void tap(View cell) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// Touches at 80% of the width and height, away from the cell's centre; up follows down
		// after 30 ms, well short of a long press.
		float x = cell.getWidth() * 0.8f, y = cell.getHeight() * 0.8f;
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** A long press on from, moved onto the middle of to, and let go. */
	private void drag(View from, View to) throws InterruptedException {
		int[] a = location(from), b = location(to);
		float x = from.getWidth() / 2f, y = from.getHeight() / 2f;
		// The finger moves from the centre of from to the centre of to, in window offsets; for
		// example, from at x 0 and to at x 120, both 100 wide, gives x = 50 and dx = 120.
		float dx = b[0] - a[0] + to.getWidth() / 2f - x, dy = b[1] - a[1] + to.getHeight() / 2f - y;
		long t = SystemClock.uptimeMillis();
		from.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 800 ms of looper time lets the long press fire before the finger moves.
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		// Five moves, each a fifth of the way, end on the target.
		for (int i = 1; i <= 5; i++) {
			from.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + dx * i / 5, y + dy * i / 5, 0));
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		from.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
	}

	/** Moves the slider in the given row step by step, as a finger does. */
	private void slide(int rowId) throws InterruptedException {
		ViewGroup row = (ViewGroup) activity.findViewById(rowId);
		// The row's last child is taken as its SeekBar.
		SeekBar bar = (SeekBar) row.getChildAt(row.getChildCount() - 1);
		// Progress goes 10, 20 up to 60, one step at a time, so listeners see each change.
		for (int p = 10; p <= 60; p += 10) {
			bar.setProgress(p);
		}
		settle();
	}

	private void assertSavesTheCollage(int frameId) throws Exception {
		View frame = activity.findViewById(frameId);
		// Cell positions, angles and uncovered cells are read before the save.
		List<Rect> rects = cellRects();
		List<Integer> angles = cellAngles();
		List<Integer> uncovered = uncoveredCells();

		click(R.id.button_save);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewGalleryActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Capture", viewer.getStringExtra("comeMode"));
		File saved = new File(MediaCache.getInstance().getFirstEntry().path);
		Bitmap picture = TestPhotos.decode(saved);
		// The strip renderer rounds the size to whole frame tiles.
		assertEquals(frame.getHeight() / (float) frame.getWidth(), picture.getHeight() / (float) picture.getWidth(), 0.03);
		// The scale from on-screen frame pixels to saved-picture pixels, one per axis.
		float sx = picture.getWidth() / (float) frame.getWidth(), sy = picture.getHeight() / (float) frame.getHeight();
		int[] origin = location(frame);
		for (int i : uncovered) {
			Rect r = rects.get(i);
			// Each cell rect is made relative to the frame, then scaled into the saved picture.
			Rect out = new Rect((int) ((r.left - origin[0]) * sx), (int) ((r.top - origin[1]) * sy),
					(int) ((r.right - origin[0]) * sx), (int) ((r.bottom - origin[1]) * sy));
			assertShows(picture, out, angles.get(i), UPRIGHT);
		}
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved.getPath()));
	}

	/**
	 * Every cell shows the marked middle of its photo centred in it, as wide as a first load fits
	 * it if asked (a sixth of the cell's width or height, whichever the whole photo spans), and
	 * the collage then saved shows it there too if asked.
	 */
	private void assertCellsCentreTheirPhotos(boolean fitted, boolean saved) throws Exception {
		View container = activity.findViewById(R.id.puzzle_layout), frame = activity.findViewById(R.id.view_image);
		Bitmap screen = render(container);
		int[] origin = location(container), frameOrigin = location(frame);
		List<Rect> rects = cellRects();
		List<String> paths = cellPaths();
		Bitmap picture = null;
		if (saved) {
			click(R.id.button_save);
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			picture = TestPhotos.decode(new File(MediaCache.getInstance().getFirstEntry().path));
		}
		for (int i = 0; i < rects.size(); i++) {
			// The centre colour follows the photo a cell holds, found by its path, not the cell's
			// index.
			int centre = CENTRES[photos.indexOf(paths.get(i))];
			Rect r = new Rect(rects.get(i));
			r.offset(-origin[0], -origin[1]);
			// The marked middle's extent is measured along the cell's centre row and centre
			// column.
			int[] across = span(screen, centre, r.left, r.right, r.centerY(), true);
			int[] down = span(screen, centre, r.top, r.bottom, r.centerX(), false);
			String cell = "cell " + i + " " + r + " middle " + Arrays.toString(across) + Arrays.toString(down);
			// The middle of that extent must lie within 3 px of the cell's centre.
			assertEquals(cell, r.exactCenterX(), (across[0] + across[1]) / 2f, 3);
			assertEquals(cell, r.exactCenterY(), (down[0] + down[1]) / 2f, 3);
			if (fitted) {
				// For example, a marked run 50 px across in a cell 300 px wide gives 0.167, which
				// matches a sixth.
				float share = Math.min((across[1] - across[0]) / (float) r.width(), (down[1] - down[0]) / (float) r.height());
				assertEquals(cell, 1 / 6f, share, 0.03f);
			}
			if (picture != null) {
				// The cell's centre, moved into frame coordinates and scaled to the saved picture.
				int shown = picture.getPixel((rects.get(i).centerX() - frameOrigin[0]) * picture.getWidth() / frame.getWidth(),
						(rects.get(i).centerY() - frameOrigin[1]) * picture.getHeight() / frame.getHeight());
				assertTrue("saved " + cell + " shows " + Integer.toHexString(shown), TestPhotos.near(centre, shown, 40));
			}
		}
	}

	/** Where colour starts and ends on the row (or column) at of the picture between start and end. */
	private static int[] span(Bitmap picture, int colour, int start, int end, int at, boolean row) {
		// Starting at {end, end} gives an empty span at end when the colour is absent; span[1]
		// ends up one past the last match, and gaps between matches are not noticed.
		int[] span = { end, end };
		for (int p = start; p < end; p++) {
			if (TestPhotos.near(colour, row ? picture.getPixel(p, at) : picture.getPixel(at, p), 40)) {
				span[0] = Math.min(span[0], p);
				span[1] = p + 1;
			}
		}
		return span;
	}

	private PuzzleLayout2 board() {
		// Searches the template/freedom container before the strip container and returns the first
		// PuzzleLayout2 child; it returns null while neither has one, which settle waits out.
		for (int id : new int[] { R.id.puzzle_layout, R.id.erect_layout }) {
			ViewGroup parent = (ViewGroup) activity.findViewById(id);
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof PuzzleLayout2) {
					return (PuzzleLayout2) parent.getChildAt(i);
				}
			}
		}
		return null;
	}

	private List<String> cellPaths() {
		List<String> paths = new ArrayList<String>();
		for (CollageCell cell : board().getCellViewList()) {
			paths.add(cell.getImagePath());
		}
		return paths;
	}

	/** The cells' rects in window coordinates. */
	private List<Rect> cellRects() {
		List<Rect> rects = new ArrayList<Rect>();
		for (CollageCell cell : board().getCellViewList()) {
			int[] at = location(cell);
			rects.add(new Rect(at[0], at[1], at[0] + cell.getWidth(), at[1] + cell.getHeight()));
		}
		return rects;
	}

	/** The cells drawn uncovered: all of them, or in freedom mode (where they may overlap) the top one. */
	private List<Integer> uncoveredCells() {
		List<Integer> cells = new ArrayList<Integer>();
		if (board() instanceof CollageView) {
			List<?> order = ((CollageView) board()).getDrawOrder();
			// The last entry of the draw order is taken as the top cell; entries are Floats
			// holding cell indexes.
			cells.add(((Float) order.get(order.size() - 1)).intValue());
		} else {
			for (int i = 0; i < board().getCellViewList().size(); i++) {
				cells.add(i);
			}
		}
		return cells;
	}

	private List<Integer> cellAngles() {
		List<Integer> angles = new ArrayList<Integer>();
		for (CollageCell cell : board().getCellViewList()) {
			angles.add(cell instanceof RotateImageView2 ? ((RotateImageView2) cell).getAngle() : 0);
		}
		return angles;
	}

	private int cellArea() {
		int area = 0;
		for (Rect r : cellRects()) {
			area += r.width() * r.height();
		}
		return area;
	}

	private float aspect(int id) {
		View view = activity.findViewById(id);
		return view.getHeight() / (float) view.getWidth();
	}

	/** The frame's colour half-way between its left edge and the first cell. */
	private int backgroundColour() {
		View frame = activity.findViewById(R.id.view_image);
		// Half the distance from the frame's left edge to the board's left edge.
		int x = (location(board())[0] - location(frame)[0]) / 2;
		return render(frame).getPixel(x, frame.getHeight() / 2);
	}

	private int assetColour(String path) throws IOException {
		InputStream in = activity.getAssets().open(path);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// The asset's centre pixel stands for its colour.
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		} finally {
			in.close();
		}
	}

	private static int[] location(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at;
	}

	private static Bitmap render(View view) {
		// Draws the view at its current size into a new ARGB bitmap.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Every cell, drawn in the given container, shows its photo's quarters in place. */
	private void assertCellsShowPhotos(int containerId) {
		View container = activity.findViewById(containerId);
		Bitmap picture = render(container);
		int[] origin = location(container);
		List<Rect> rects = cellRects();
		List<Integer> angles = cellAngles();
		for (int i : uncoveredCells()) {
			Rect r = new Rect(rects.get(i));
			r.offset(-origin[0], -origin[1]);
			assertShows(picture, r, angles.get(i), UPRIGHT);
		}
	}

	private void assertShowsPhoto(CollageCell cell, int... quarters) {
		assertShows(render(cell), new Rect(0, 0, cell.getWidth(), cell.getHeight()), 0, quarters);
	}

	/**
	 * The rect of the picture, turned by angle degrees about its centre, shows the given colours in
	 * its top-left, top-right, bottom-left and bottom-right quarters.
	 */
	private static void assertShows(Bitmap picture, Rect rect, int angle, int... quarters) {
		double turn = Math.toRadians(angle);
		for (int q = 0; q < 4; q++) {
			// The four sample points sit a quarter of the width and height from the centre: dx is
			// negative for even q and dy is negative for q below 2; for example, q = 3 in a 200 by
			// 100 rect at angle 0 samples (150, 75).
			float dx = (q % 2 == 0 ? -1 : 1) * rect.width() / 4f;
			float dy = (q < 2 ? -1 : 1) * rect.height() / 4f;
			// The point is turned about the rect's centre by angle, so a turned photo is sampled
			// at its own quarters.
			int x = (int) (rect.exactCenterX() + dx * Math.cos(turn) - dy * Math.sin(turn));
			int y = (int) (rect.exactCenterY() + dx * Math.sin(turn) + dy * Math.cos(turn));
			int colour = picture.getPixel(x, y);
			// Up to 60 per channel are allowed, for JPEG and scaling blur.
			assertTrue("quarter " + q + " of " + rect + " is " + Integer.toHexString(colour),
					TestPhotos.near(quarters[q], colour, 60));
		}
	}

	private static void assertNear(int expected, int actual) {
		// A tight tolerance of 12, for flat background colours.
		assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual),
				TestPhotos.near(expected, actual, 12));
	}
}
