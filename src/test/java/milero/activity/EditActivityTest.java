/*
 * Drives the photo editor end to end under Robolectric. Each test writes a test JPEG whose four
 * quarters carry the TestPhotos colours, starts the editor with an intent, and works its tools
 * through view clicks and synthetic touch events. It then either inspects the preview bitmap or
 * presses save and decodes the single new JPEG that appears in the photo folder. The click, touch
 * and drag helpers end by settling the display, so the work a step posts has run before the next
 * step. The controller and activity fields always hold the editor started most recently.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.assertQuarters;
import static testsupport.TestPhotos.quarter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.camera.anim.MediaFiles;
import com.garnobex.FilterItem;

import milero.activity.edit.EditItem;
import milero.gallery.NewGalleryActivity;
import standin.Display;
import testsupport.TestPhotos;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/**
	 * Reassigned by each call to open and by the picker test, so every helper acts on the latest
	 * editor.
	 */
	private EditActivity activity;
	/**
	 * Kept so a test can send the same editor further lifecycle events, such as window focus,
	 * after setup.
	 */
	private ActivityController<EditActivity> controller;

	// ---- the jobs of the editor's tools, each started as the gallery starts it ("image_path")

	@Test
	public void effectRecoloursTheSavedPhoto() throws Exception {
		// The editor reads the path of the 400x300 photo from the image_path extra, as the gallery
		// passes it.
		openPhoto(400, 300);
		effect(10103, 4103); // the Retro group's Coral, a LUT of NewFilters/L4L

		Bitmap saved = save();
		assertSize(400, 300, saved);
		// With a tolerance of 30, the red quarter and the opposite quarter must both move beyond
		// it from their source colours.
		assertFalse(TestPhotos.near(TOP_LEFT, quarter(saved, 0), 30));
		assertFalse(TestPhotos.near(BOTTOM_RIGHT, quarter(saved, 3), 30));
		// Saving also starts the gallery screen on the application, with comeMode set to Capture.
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("Capture", gallery.getStringExtra("comeMode"));
	}

	@Test
	public void funnyMirrorFlipsAsNamed() throws Exception {
		openPhoto(400, 300);
		effect(10109, 19); // the Funny group's "Mirror left-right"

		// A left-right mirror swaps the quarters within each row, so the top-left quarter now
		// holds the top-right colour, and likewise for the rest.
		assertQuarters(save(), 24, TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT);
	}

	@Test
	public void tiltShiftBlursOutsideTheFocus() throws Exception {
		openPhoto(400, 300);
		click(R.id.edit_btn_tiltshift);
		// The panel's tool is picked by its child position, 1 here.
		click(tool(R.id.edit_tools_tiltshift_layout, 1)); // round
		click(R.id.edit_ok);

		Bitmap saved = save();
		// the seam between the top quarters is smeared near the edge, sharp near the centre
		assertTrue(mixedPixels(saved, 5) > mixedPixels(saved, 100) + 3);
	}

	@Test
	public void adjustLevelBrightensTheSavedPhoto() throws Exception {
		openPhoto(400, 300);
		click(R.id.edit_btn_adjust);
		// The adjust panel has only just opened, so the wait clears its 400 ms click guard before
		// the tool is picked.
		pastClickGuard();
		click(tool(R.id.edit_tools_adjust_layout, 0)); // brightness
		// A fraction of 1 drags the thumb from the middle of the bar to its right end.
		drag((SeekBar) activity.findViewById(R.id.seek_bar), 1f);
		click(R.id.edit_ok);

		Bitmap saved = save();
		int red = quarter(saved, 0);
		// Brightening lifts the green and blue of the red quarter above 70 while its red channel
		// stays above 240.
		assertTrue(Color.green(red) > 70 && Color.blue(red) > 70 && Color.red(red) > 240);
	}

	@Test
	public void cropKeepsEachRatio() throws Exception {
		// Expected sizes for crop tools 1 to 4 on a 500x300 photo. Each is the largest box of its
		// ratio that fits: 4:3 at height 300 gives 400x300, and 16:9 at width 500 gives about
		// 500x281.
		int[][] sizes = { { 300, 300 }, { 400, 300 }, { 450, 300 }, { 500, 281 } }; // 1:1 4:3 3:2 16:9
		// Tool 0 is not tried. Each pass opens a fresh editor on a newly written photo, so crops
		// do not compound.
		for (int ratio = 1; ratio <= 4; ratio++) {
			openPhoto(500, 300);
			click(R.id.edit_btn_crop);
			click(tool(R.id.edit_tools_crop_layout, ratio));
			click(R.id.edit_ok);

			Bitmap saved = save();
			// A delta of 5 pixels allows for rounding of the crop box.
			assertEquals(sizes[ratio - 1][0], saved.getWidth(), 5);
			assertEquals(sizes[ratio - 1][1], saved.getHeight(), 5);
			// Cropping must not reorder the quarters.
			assertQuarters(saved, 24, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
		}
	}

	@Test
	public void rotateAndFlipAreSavedAndUndoRedoStepThroughThem() throws Exception {
		openPhoto(400, 300);
		// Tool 1 of the rotate panel. The step is only kept by the edit_ok click that follows.
		rotateTool(1); // right
		click(R.id.edit_ok);
		// PhotoEditor ignores a turn or flip within 330 ms of the last one, by the wall clock
		Thread.sleep(400);
		rotateTool(2); // mirror left-right
		click(R.id.edit_ok);

		click(R.id.undo_butn);
		// After undo only the right turn is left. Turned clockwise, the new top row is the old
		// left column read upward, giving bottom-left and top-left over bottom-right and
		// top-right.
		assertQuarters(preview(), 24, BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT);
		assertTrue(activity.findViewById(R.id.redo_butn).isEnabled());
		// Redo brings back the left-right mirror, which swaps the quarters within each row of the
		// turned image.
		click(R.id.redo_butn);
		assertQuarters(preview(), 24, TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT);

		Bitmap saved = save();
		// The quarter turn swaps the sides, so the 400x300 photo is saved as 300x400.
		assertSize(300, 400, saved);
		assertQuarters(saved, 24, TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT);
	}

	@Test
	public void decolorKeepsOnlyThePickedColour() throws Exception {
		openPhoto(400, 300);
		click(R.id.edit_btn_decolor);
		// Tool 0 is the retain mode. The touch that follows picks the colour to keep.
		click(tool(R.id.edit_tools_decolor_layout, 0)); // retain
		View image = activity.findViewById(R.id.image_view);
		touch(image, image.getWidth() / 4f, image.getHeight() / 4f); // on the red quarter
		click(R.id.edit_ok);

		Bitmap saved = save();
		assertTrue(TestPhotos.near(TOP_LEFT, quarter(saved, 0), 16));
		// The picked red stays within 16 of itself, while every other quarter turns grey, with
		// neighbouring channels less than 12 apart.
		for (int i = 1; i < 4; i++) {
			int c = quarter(saved, i);
			assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12);
		}
	}

	@Test
	public void leavingWithUnsavedStepsAsksFirst() throws Exception {
		openPhoto(400, 300);
		// One kept rotation leaves the editor with an unsaved step.
		rotateTool(1);
		click(R.id.edit_ok);

		click(R.id.back_butn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Back only opens the dialog; the editor stays open until the dialog is answered.
		assertFalse(activity.isFinishing());
		dialog.findViewById(R.id.button_negative).performClick(); // don't save
		assertTrue(activity.isFinishing());
		// Declining to save leaves no JPEG in the photo folder.
		assertEquals(0, photos().size());
	}

	/** The EXIF turn is applied once to the export, however many steps it replays. */
	@Test
	public void exifTurnedPhotoIsSavedUprightAfterSeveralSteps() throws Exception {
		File photo = photo(400, 300);
		// Tags the file as turned by 90 degrees, so the editor must apply that turn to the pixels
		// it exports.
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Started directly rather than through openPhoto, which would write photo.jpg anew after
		// the tag was set.
		open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("image_path", photo.getPath()));
		rotateTool(2); // mirror left-right
		click(R.id.edit_ok);
		click(R.id.edit_btn_crop);
		click(tool(R.id.edit_tools_crop_layout, 1)); // 1:1
		click(R.id.edit_ok);

		Bitmap saved = save();
		// Upright, the photo is 300x400, and the 1:1 crop keeps 300x300 of it.
		assertSize(300, 300, saved);
		// turned upright (bottom-left, top-left / bottom-right, top-right), then mirrored
		assertQuarters(saved, 24, TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT);
	}

	// ---- how the editor is started

	@Test
	public void viewAndEditIntentsOfAnImageOpenIt() throws Exception {
		File photo = photo(400, 300);
		// An ACTION_VIEW intent with a file URI and no image_path extra must still load the photo.
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
		assertFalse(activity.isFinishing());
		assertQuarters(preview(), 24, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);

		// Registers the same file in the media store, so the second start carries a content URI
		// instead of a file URI.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, photo.getPath());
		Uri media = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Reassigns controller and activity; the first editor is left running.
		open(new Intent(Intent.ACTION_EDIT).setDataAndType(media, "image/jpeg"));
		assertFalse(activity.isFinishing());
		assertQuarters(preview(), 24, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
	}

	@Test
	public void aViewIntentOfAPhotoWithASpaceInItsNameOpensIt() throws Exception {
		// Uri.fromFile percent-encodes the space in the name, so the editor must find the file
		// from the encoded URI.
		File photo = TestPhotos.jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
				"my photo.jpg"), 400, 300);
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void nonImageIntentToastsAndCloses() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "note.txt");
		// A plain text file behind a file URI, which cannot be decoded as an image.
		Files.write(text.toPath(), "not a picture".getBytes());
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));

		assertTrue(activity.isFinishing());
		// The editor gives the unsupported_format string as the reason it closes.
		assertEquals(activity.getString(R.string.unsupported_format), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAPathThePickerIsAskedAndItsPickOpens() throws Exception {
		File photo = photo(400, 300);
		// With neither image_path nor data, setup alone must start the picker for a result.
		controller = Robolectric.buildActivity(EditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)).setup();
		activity = controller.get();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoadPictureActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertTrue(picker.intent.getBooleanExtra("selectOne", false));
		// The picker is limited to the editor's MIME_TYPES, passed as a string array.
		assertEquals(Arrays.asList(EditActivity.MIME_TYPES),
				Arrays.asList(picker.intent.getStringArrayExtra("supported_mimes")));

		// the picker answers RESULT_FIRST_USER with the picked path
		shadowOf(activity).receiveResult(picker.intent, 1, new Intent().putExtra("newImage", photo.getPath()));
		// As in open, window focus and settling let the editor lay out the photo it was sent.
		controller.windowFocusChanged(true);
		Display.settle(activity, 30);
		assertFalse(activity.isFinishing());
		assertQuarters(preview(), 24, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);

		// A second editor, whose picker is cancelled with no data, must close. Only the activity
		// field is updated for it.
		activity = Robolectric.buildActivity(EditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)).setup().get();
		picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	// ---- helpers

	private File photo(int width, int height) throws IOException {
		// Every call writes to the same name, photo.jpg, in the app's external files folder.
		return TestPhotos.jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.jpg"),
				width, height);
	}

	private void openPhoto(int width, int height) throws IOException {
		open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("image_path",
				photo(width, height).getPath()));
	}

	/** Starts the editor and gives its window the focus, on which it lays the image out. */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
		activity = controller.get();
		controller.windowFocusChanged(true);
		Display.settle(activity, 30);
	}

	/** The tool panels ignore a click within 400 ms of opening, by the wall clock. */
	private static void pastClickGuard() throws InterruptedException {
		// 450 ms clears the 400 ms guard with 50 ms to spare.
		Thread.sleep(450);
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void click(View view) {
		view.performClick();
		// Settling after each click lets the work the click posted finish before the next step
		// looks at the views.
		Display.settle(activity, 40);
	}

	private void rotateTool(int index) {
		click(R.id.edit_btn_rotate);
		// Opens the rotate panel and then picks the tool. The callers click edit_ok themselves to
		// keep the step.
		click(tool(R.id.edit_tools_rotate_layout, index));
	}

	private View tool(int layoutId, int index) {
		// Tools are found by their position among the panel's children, so reordering the layout
		// changes which tool is clicked.
		return ((ViewGroup) activity.findViewById(layoutId)).getChildAt(index);
	}

	/** The child of the layout whose tag (an effect group or an effect item) has the given id. */
	private View viewTagged(int layoutId, int id) {
		ViewGroup layout = activity.findViewById(layoutId);
		for (int i = 0; i < layout.getChildCount(); i++) {
			Object tag = layout.getChildAt(i).getTag();
			// A group tag is an array whose first item carries the id in category, and an effect
			// tag is an EditItem matched on getStrength. Because && binds tighter than ||, each
			// instanceof guards its own cast.
			if (tag instanceof FilterItem[] && ((FilterItem[]) tag)[0].category == id
					|| tag instanceof EditItem && ((EditItem) tag).getStrength() == id) {
				return layout.getChildAt(i);
			}
		}
		// Fails the test at once when no child matches, instead of clicking null.
		throw new AssertionError("no view for " + id);
	}

	/** Picks the effect in its group of the effects tool and keeps it. */
	private void effect(int group, int effect) throws InterruptedException {
		click(R.id.edit_btn_effects);
		pastClickGuard();
		// The group is picked in the switch view first, and the effect is then picked in the
		// category layout.
		click(viewTagged(R.id.edit_effects_switch_view, group));
		click(viewTagged(R.id.edit_tools_back_category_layout, effect));
		click(R.id.edit_ok);
	}

	private void touch(View view, float x, float y) {
		// Both events share one down time, and the up comes 50 ms after the down, making a short
		// tap at a single point.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Display.settle(activity, 20);
	}

	/** Drags the seek bar's thumb from its middle to the given fraction of its width. */
	private void drag(SeekBar bar, float to) {
		long t = SystemClock.uptimeMillis();
		// x stops one pixel short of the fraction, so with to = 1 a 200-pixel bar is dragged to x
		// = 199, its last pixel.
		float y = bar.getHeight() / 2f, x = bar.getWidth() * to - 1;
		// The press starts at the middle of the bar, and DOWN, MOVE and UP are 50 ms apart.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		Display.settle(activity, 20);
	}

	/** Saves through the save button and returns the new JPEG, once the editor has closed. */
	private Bitmap save() {
		// Files already present are subtracted, so repeated saves in one test, as
		// cropKeepsEachRatio makes four of, each return only their own export.
		Set<File> before = photos();
		click(R.id.save_butn);
		// The save is complete when the editor finishes, which waitFor polls for.
		Waits.waitFor(activity, () -> activity.isFinishing());
		Set<File> saved = photos();
		saved.removeAll(before);
		// Exactly one new JPEG must appear for each save.
		assertEquals(1, saved.size());
		return TestPhotos.decode(saved.iterator().next());
	}

	/** The JPEGs in the app's photo folder. */
	private static Set<File> photos() {
		Set<File> photos = new HashSet<File>();
		for (File file : new File(MediaFiles.getPhotoDir()).listFiles()) {
			// Only names ending in .jpg are counted; any other file in the folder is ignored.
			if (file.getName().endsWith(".jpg")) {
				photos.add(file);
			}
		}
		return photos;
	}


	private Bitmap preview() {
		// The preview is the bitmap of the image view's drawable, which the cast requires to be a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Compared as one WxH string, so a failure reports both sizes.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/** Pixels of row y around the middle seam that mix the red and the green quarter. */
	private static int mixedPixels(Bitmap bitmap, int y) {
		int count = 0;
		// Scans 30 pixels, from 15 left of the middle to 14 right of it. On a 400-wide image, x
		// runs from 185 to 214.
		for (int x = bitmap.getWidth() / 2 - 15; x < bitmap.getWidth() / 2 + 15; x++) {
			int c = bitmap.getPixel(x, y);
			// A pixel counts when both its red and its green exceed 16, so it blends the two top
			// quarters.
			if (Color.red(c) > 16 && Color.green(c) > 16) {
				count++;
			}
		}
		return count;
	}
}
