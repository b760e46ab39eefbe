/*
 * Checks the review screen that follows a capture. Each test builds a 400 x 300 ImageItem, hands
 * it over through the static AutoReviewActivity.pendingPhoto, starts the activity and waits until
 * save_progress_view is gone. It then presses edit tools and bottom buttons, and checks the next
 * started intent and the JPEG saved at the item's output path by sampling quarters or pixels near
 * an edge. nextActivity waits for the activity to finish before reading the started intent.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.assertQuarters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alletro.ImageItem;
import com.camera.anim.PrefsUtil;

import milero.activity.autoreview.WaterMarkAdapter;
import standin.Display;
import testsupport.TestPhotos;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class AutoReviewActivityTest {

	/**
	 * Set by open and read by click, nextActivity and the tests; each test opens one activity.
	 */
	private AutoReviewActivity activity;

	@Test
	public void editButtonSavesThePhotoTurnedAsShotAndOpensItInTheEditor() throws Exception {
		// Rotation 90 is the camera's turn. The 400 x 300 working image is saved upright as 300 x
		// 400, with its bottom-left quarter now at top-left.
		ImageItem photo = capturedPhoto(90);
		open(photo);
		click(R.id.auto_review_bottom_edit);

		Intent editor = nextActivity(EditActivity.class);
		assertEquals(photo.getOutputPath(), editor.getStringExtra("image_path"));
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		assertEquals("300x400", saved.getWidth() + "x" + saved.getHeight());
		assertQuarters(saved, 24, BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT);
		assertFalse(new File(photo.getWorkingPath()).exists()); // the original is not kept by default
	}

	@Test
	public void rotateTurnsTheSavedPhotoAndGalleryButtonOpensTheAlbum() throws Exception {
		ImageItem photo = capturedPhoto(0);
		open(photo);
		// One press of rotate turns the photo a quarter turn counter-clockwise to 300 x 400,
		// putting its top-right quarter at top-left. The gallery button then saves and opens the
		// album, reordered to the front.
		click(R.id.auto_review_edit_view_rotate);
		click(R.id.right_iv);

		Intent album = nextActivity(AlbumActivity.class);
		assertTrue((album.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		assertEquals("300x400", saved.getWidth() + "x" + saved.getHeight());
		assertQuarters(saved, 24, TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT);
	}

	@Test
	public void beautySmoothsTheSavedPhotoAndCaptureButtonReturns() throws Exception {
		ImageItem photo = capturedSquarePhoto();
		open(photo);
		// Beauty runs behind save_progress_view, so the wait holds the capture press until it is
		// done. (148, 150) is 2 pixels left of the dark square at x 150..250, and smoothing pulls
		// its grey of 128 below 125. (40, 150) is far from the square and stays 128 within 2.
		click(R.id.auto_review_edit_view_beauty);
		Waits.waitFor(activity, () -> activity.findViewById(R.id.save_progress_view).getVisibility() == View.GONE);
		click(R.id.auto_review_bottom_capture);

		// The capture button returns without starting another activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		// just outside the dark square the grey is pulled towards it; far from it nothing changes
		assertTrue(Color.red(saved.getPixel(148, 150)) < 125);
		assertEquals(128, Color.red(saved.getPixel(40, 150)), 2);
	}

	@Test
	public void hdrRaisesTheContrastAtEdgesAndBackSaves() throws Exception {
		ImageItem photo = capturedSquarePhoto();
		open(photo);
		click(R.id.auto_review_edit_view_hdr);
		Waits.waitFor(activity, () -> activity.findViewById(R.id.save_progress_view).getVisibility() == View.GONE);
		// onKeyDown is called directly with the back key; the screen saves and then finishes, so
		// the wait is on isFinishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Waits.waitFor(activity, () -> activity.isFinishing());

		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		// These pixels sit three either side of the square's left edge at x = 150. HDR lifts the
		// outer grey of 128 above 131 and drops the inner 110 below 107.
		assertTrue(Color.red(saved.getPixel(147, 150)) > 131); // outside the square, lighter
		assertTrue(Color.red(saved.getPixel(153, 150)) < 107); // inside, darker
	}

	@Test
	public void watermarkDrawsTheChosenLogoAndCollageButtonOpensThePicker() throws Exception {
		ImageItem photo = capturedPhoto(0);
		open(photo);
		click(R.id.auto_review_edit_view_watermark);
		GridView logos = activity.findViewById(R.id.water_mark_grid);
		// Picking grid position 3 and confirming stores 3 under water_mark_position.
		logos.performItemClick(logos.getChildAt(3), 3, 3);
		click(R.id.water_mark_click);
		click(R.id.auto_review_bottom_puzzle);

		Intent picker = nextActivity(LoadPictureActivity.class);
		assertEquals(photo.getOutputPath(), picker.getStringExtra("newImage"));
		assertTrue(picker.getBooleanExtra("intoMileRo", false));
		assertEquals(3, PrefsUtil.getInt("water_mark_position", 0));
		// the logo sits in the bottom-right corner, a quarter of the short side wide
		Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), WaterMarkAdapter.logoIds[3]);
		int logoColour = logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		// The logo is a quarter of the 300 short side, 75 wide, with a 10-pixel margin. Its centre
		// column is 400 - 10 - 37 = 353, and y = 280 lies near its bottom. Twenty pixels left of
		// the logo, at x = 295, the photo's BOTTOM_RIGHT quarter still shows.
		assertTrue(TestPhotos.near(logoColour, saved.getPixel(400 - 10 - 75 / 2, 300 - 10 - 10), 24));
		assertTrue(TestPhotos.near(BOTTOM_RIGHT, saved.getPixel(400 - 10 - 75 - 20, 300 - 10 - 10), 24));
	}

	@Test
	public void blurFrameSavesASquareAndShareButtonSharesIt() throws Exception {
		ImageItem photo = capturedPhoto(0);
		open(photo);
		// The blur frame is built behind the progress view, blur_click applies it, and share_more
		// sends an ACTION_SEND intent through a chooser with the saved file as EXTRA_STREAM.
		click(R.id.auto_review_edit_blur);
		Waits.waitFor(activity, () -> activity.findViewById(R.id.save_progress_view).getVisibility() == View.GONE);
		click(R.id.blur_click);
		click(R.id.auto_review_bottom_share);
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		share.getContentView().findViewById(R.id.share_more).performClick();
		Waits.waitFor(activity, () -> activity.isFinishing());

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(photo.getOutputPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Bitmap saved = TestPhotos.decode(new File(photo.getOutputPath()));
		assertEquals("400x400", saved.getWidth() + "x" + saved.getHeight());
		// the photo at 70% in the middle, the blurred photo behind it
		assertQuarters(saved, 24, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
		// (200, 5) lies near the top edge, outside the centred photo, where the blurred photo
		// shows. Its red and green both stay above 80 at the seam of the two top quarters.
		int seam = saved.getPixel(200, 5);
		assertTrue(Color.red(seam) > 80 && Color.green(seam) > 80);
	}

	@Test
	public void deleteRemovesThePhoto() throws Exception {
		ImageItem photo = capturedPhoto(0);
		open(photo);
		// Confirming delete in the popup finishes the screen at once, removes the working file and
		// clears the output path.
		click(R.id.auto_review_bottom_delete);
		PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		confirm.getContentView().findViewById(R.id.popup_delete).performClick();

		assertTrue(activity.isFinishing());
		assertFalse(new File(photo.getWorkingPath()).exists());
		assertNull(photo.getOutputPath());
	}

	// ---- helpers

	/**
	 * A 400x300 photo as the capture screen hands it to the review: its JPEG in the working file,
	 * the camera's turn, and the settings read when it was taken ("preview" on sends it here).
	 */
	private static ImageItem capturedPhoto(int rotation) throws Exception {
		// The working file holds the JPEG, and width, height and rotation are set directly.
		// processed, hasWatermark and auto-save come from the preferences with the defaults shown,
		// and the assert confirms that the default preview setting holds.
		ImageItem photo = ImageItem.newInstance();
		TestPhotos.jpeg(new File(photo.getWorkingPath()), 400, 300);
		photo.width = 400;
		photo.height = 300;
		photo.rotation = rotation;
		photo.processed = PrefsUtil.getBoolean("preview", true);
		photo.hasWatermark = PrefsUtil.getBoolean("time_stamp", false);
		photo.setAutoSave(PrefsUtil.getBoolean("save_original_photo", false));
		assertTrue(photo.processed);
		return photo;
	}

	/** A grey photo with a darker square in its middle, for effects that work on local contrast. */
	private static ImageItem capturedSquarePhoto() throws Exception {
		// This is the same item as capturedPhoto(0), but its working file is overwritten with flat
		// grey 128 and a 100 x 100 square of grey 110 at x 150..250, y 100..200. It is stored at
		// quality 100 so the square's edge survives compression.
		ImageItem photo = capturedPhoto(0);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(128, 128, 128));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(110, 110, 110));
		canvas.drawRect(150, 100, 250, 200, paint);
		FileOutputStream out = new FileOutputStream(photo.getWorkingPath());
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
		return photo;
	}

	/** Hands the photo over as the capture screen does and waits for the review to show it. */
	private void open(ImageItem photo) {
		// The photo must be set before the activity is built, because it travels through this
		// static field and not through the intent.
		AutoReviewActivity.pendingPhoto = photo;
		activity = Robolectric.buildActivity(AutoReviewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AutoReviewActivity.class)).setup().get();
		Display.settle(activity, 10);
		Waits.waitFor(activity, () -> activity.findViewById(R.id.save_progress_view).getVisibility() == View.GONE);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Display.settle(activity, 40);
	}


	/** The screen the review went to once its save ended. */
	private Intent nextActivity(Class<?> expected) {
		// The next screen is read only once the activity finishes, and the started intent is taken
		// from the application's record.
		Waits.waitFor(activity, () -> activity.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}
}
