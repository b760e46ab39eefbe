/*
 * Exercises the capture screen under Robolectric. Each test sets preferences first and starts the
 * screen through CaptureScreen. It then drives the screen with clicks, taps, key events and the
 * shutter, and checks preferences, camera parameters, views, started intents and saved photos.
 * Results of a shot, a pause or a mode switch arrive later, so tests poll with waitUntil, idle or
 * firstListedPhoto instead of asserting at once. Shared helpers below fake touches, open the mode
 * chooser, place downloaded packs and read private fields by reflection, and the screen is closed
 * after every test.
 */
package milero.activity;

import static milero.activity.capture.CaptureScreen.cameraParameters;
import static milero.activity.capture.CaptureScreen.click;
import static milero.activity.capture.CaptureScreen.clickBar;
import static milero.activity.capture.CaptureScreen.idle;
import static milero.activity.capture.CaptureScreen.shutter;
import static milero.activity.capture.CaptureScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alletro.ImageItem;
import com.alletro.PreviewSurfaceView;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;

import milero.activity.capture.CaptureScreen;
import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.EffectPanel;
import milero.activity.capture.ModelSelectLayout;
import milero.activity.capture.MultiGridCaptureMode;
import milero.activity.capture.TiltShiftCaptureModel;
import milero.activity.homepage.HomeEntry;
import milero.dialog.MessageDialog;
import milero.mall.CameraModeAdapter;
import milero.mall.MallActivity;
import shadows.camera.ShadowCameraDevice;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * JUnit runs this after every test, failed ones too, so the screen each test started is closed
	 * even when its asserts throw.
	 */
	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	@Test
	public void screenComesUpWithPreviewAndModeZero() {
		CaptureActivity activity = CaptureScreen.start();

		assertTrue(activity.getCameraManager().isPreviewing());
		assertTrue(activity.getModeManager().getModelLayout() instanceof EffectCaptureLayout);
		// A fresh start lands on mode 0 and stores it under "capture_mode"; the default of -1
		// tells a missing key apart from a stored 0.
		assertEquals(0, PrefsUtil.getInt("capture_mode", -1));
		assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
	}

	@Test
	public void shutterSavesPhotoWhenNoReviewIsAsked() {
		// With "preview" off the shot is saved at once; the next test leaves "preview" unset and
		// gets the review screen instead.
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();

		shutter(activity);
		// the media store, which the album reads, lists the photo only once it is whole
		String[] listed = firstListedPhoto();
		File saved = CaptureScreen.savedPhoto();

		assertEquals(saved.getPath(), listed[0]);
		// Path and size both come back from the cursor as strings, hence the parse of the size.
		assertEquals(saved.length(), Long.parseLong(listed[1]));
		// The saved photo is turned a quarter: with a picture size of 640 by 480 it decodes 480
		// wide, while the copy handed to review keeps the width of 640.
		assertEquals(cameraParameters().getPictureSize().height, TestPhotos.decode(saved).getWidth());
		// Each saved shot adds one to "phototakencount", and the gallery button then shows a
		// thumbnail.
		assertEquals(1, PrefsUtil.getInt("phototakencount", 0));
		assertNotNull(((ImageView) activity.findViewById(R.id.button_gallery)).getDrawable());
		// With review off, no activity is started by the shot.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Asks the media store again and again, while the photo is processed, for a photo: its path and size. */
	static String[] firstListedPhoto() {
		// Polls for up to 15 seconds with no pause between rounds, opening and closing a fresh
		// cursor each round.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data", "_size" }, "_data LIKE ?",
					new String[] { "%/IMG_%" }, null);
			try {
				if (cursor.moveToFirst()) {
					return new String[] { cursor.getString(0), cursor.getString(1) };
				}
			} finally {
				cursor.close();
			}
		}
		// Running out of time fails the test instead of returning null.
		throw new AssertionError("no photo listed");
	}

	@Test
	public void shutterHandsPhotoToReviewWhenAsked() {
		// The field is static and outlives a test, so it is cleared first; a photo left from an
		// earlier test would otherwise end the wait at once.
		AutoReviewActivity.pendingPhoto = null;
		final CaptureActivity activity = CaptureScreen.start();

		shutter(activity);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AutoReviewActivity.pendingPhoto != null;
			}
		});

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AutoReviewActivity.class.getName(), next.getComponent().getClassName());
		ImageItem photo = AutoReviewActivity.pendingPhoto;
		// The review copy is not turned: its width equals the picture size's width, unlike the
		// saved photo above.
		assertEquals(cameraParameters().getPictureSize().width, TestPhotos.decode(new File(photo.getWorkingPath())).getWidth());
		// Handing the photo to review records no entry in the media cache.
		assertNull(MediaCache.getInstance().getFirstEntry());
	}

	@Test
	public void timerDelaysTheShot() {
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		// Two clicks, first the timer button and then its text, leave 2 stored under
		// "CameraTimgLength".
		click(activity.findViewById(R.id.butn_timer));
		click(activity.findViewById(R.id.text_timer));
		assertEquals(2, PrefsUtil.getInt("CameraTimgLength", -1));

		shutter(activity);
		// Right after the shutter the countdown shows 2 and the preview still runs, so the shot
		// waits for the timer instead of being taken at once.
		assertEquals("2", ((TextView) activity.findViewById(R.id.text_effect)).getText().toString());
		assertTrue(activity.getCameraManager().isPreviewing());

		CaptureScreen.savedPhoto();
	}

	@Test
	public void flashAndZoomReachTheCamera() {
		// With "volume_as_photo" off the volume keys zoom instead of shooting; two presses end at
		// zoom 2.
		PrefsUtil.putBoolean("volume_as_photo", false);
		CaptureActivity activity = CaptureScreen.start();

		// One click on the flash button sets auto in both the camera parameters and the
		// "CameraFlash" preference.
		click(activity.findViewById(R.id.butn_flash));
		assertEquals("auto", cameraParameters().getFlashMode());
		assertEquals("auto", PrefsUtil.getString("CameraFlash", null));

		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, cameraParameters().getZoom());
	}

	@Test
	public void squareSettingSavesASquarePhoto() {
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();

		// One click on the settings button stores "1:1" as the scale, and the photo taken after it
		// comes out with equal sides.
		click(activity.findViewById(R.id.butn_settings));
		assertEquals("1:1", PrefsUtil.getString("effect_scale_size", null));
		shutter(activity);

		Bitmap photo = TestPhotos.decode(CaptureScreen.savedPhoto());
		assertEquals(photo.getWidth(), photo.getHeight());
	}

	@Test
	public void touchShotTakesThePhotoOnATap() {
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();

		// The touch button stores 1 in "camera_level_touch"; a tap on the preview then takes the
		// photo with no shutter press.
		click(activity.findViewById(R.id.layout_touch));
		assertEquals(1, PrefsUtil.getInt("camera_level_touch", 0));
		tapPreview(activity);

		CaptureScreen.savedPhoto();
	}

	@Test
	public void tapFocusesAndMetersWhenMeteringIsOn() {
		// With "camera_meter_flag" on, one tap shows both the focus and the meter marks and gives
		// the camera a "metering-areas" value.
		PrefsUtil.putBoolean("camera_meter_flag", true);
		CaptureActivity activity = CaptureScreen.start();

		tapPreview(activity);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_focus).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_meter).getVisibility());
		assertNotNull(cameraParameters().get("metering-areas"));
	}

	/** A finger taps the middle of the preview, above the mode's controls. */
	static void tapPreview(CaptureActivity activity) {
		// Events go to the parent of layout_priority, the mode's view, not to the preview surface
		// itself.
		View mode = (View) activity.findViewById(R.id.layout_priority).getParent();
		// Half the width and a third of the height: on a 1080 by 1920 view the tap lands at 540,
		// 640.
		float x = mode.getWidth() / 2f, y = mode.getHeight() / 3f;
		long now = SystemClock.uptimeMillis();
		// Both events share the down time now, which binds them into one gesture; the up comes 50
		// ms later, well short of a long press.
		mode.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mode.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Half a second of idle lets the work posted by the tap run before the caller checks.
		idle(500);
	}

	@Test
	public void moreMenuWritesItsSettings() {
		CaptureActivity activity = CaptureScreen.start();
		click(activity.findViewById(R.id.butn_more));
		// The more button shows a popup, found as the application's latest popup window.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

		// Each button writes its own preference; level and shake also show a line or mark on the
		// screen, shake storing 3 under "time_smile_steady".
		click(menu.findViewById(R.id.sound_btn));
		click(menu.findViewById(R.id.level_btn));
		click(menu.findViewById(R.id.shake_btn));

		assertTrue(PrefsUtil.getBoolean("sound", false));
		assertEquals(1, PrefsUtil.getInt("camera_level_switch", 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_level_line).getVisibility());
		assertEquals(3, PrefsUtil.getInt("time_smile_steady", -1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_steady).getVisibility());
	}

	@Test
	public void pauseAndResumeBringTheModeBackOnAFreshPreview() {
		final CaptureActivity activity = CaptureScreen.start();
		// The current mode layout is kept to prove below that resuming builds a new one.
		final Object before = activity.getModeManager().getModelLayout();

		CaptureScreen.controller.pause();
		// Resume is called only after the preview has stopped, so the later check sees a preview
		// started again and not one left over from before the pause.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !activity.getCameraManager().isPreviewing();
			}
		});
		CaptureScreen.controller.resume();

		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Object mode = activity.getModeManager().getModelLayout();
				// All three must hold together: an EffectCaptureLayout, a different instance from
				// the old one, and a running preview.
				return mode instanceof EffectCaptureLayout && mode != before && activity.getCameraManager().isPreviewing();
			}
		});
	}

	@Test
	public void effectPickedInPanelGoesToCameraAndPrefsAndStaysAfterAShot() {
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		// The half second lets the effect panel open before the layout check.
		clickBar(activity.findViewById(R.id.ctl_layout_effect));
		idle(500);
		assertTrue(activity.getModeManager().getLayout() instanceof EffectPanel);

		// The first effect cell in the list is taken; its effect image carries the effect id as
		// its tag.
		View cell = activity.findViewById(R.id.list_view).findViewById(R.id.layout_item);
		int effectId = (Integer) cell.findViewById(R.id.iv_effect).getTag();
		click(cell);

		assertEquals(effectId, PrefsUtil.getInt("effect_type_id", 0));
		// The id must reach three places: the preference, the camera manager's private field and
		// the preview renderer's.
		assertEquals(effectId, ((Integer) ReflectionHelpers.getField(activity.getCameraManager(), "effectId")).intValue());
		assertEquals(effectId, previewEffect(activity));

		// the preview starts again after the shot, with the effect
		shutter(activity);
		CaptureScreen.savedPhoto();
		// The renderer is read only after the preview is back and has had 100 ms more.
		CaptureScreen.waitForPreview(activity);
		idle(100);
		assertEquals(effectId, previewEffect(activity));
	}

	/** The effect that the preview draws. */
	static int previewEffect(CaptureActivity activity) {
		// Reads the renderer's private effectId by reflection; the surface must be a
		// PreviewSurfaceView or the cast throws.
		return (Integer) ReflectionHelpers.getField(((PreviewSurfaceView) activity.getPreviewSurface()).renderer, "effectId");
	}

	@Test
	public void mirrorPresetShowsInThePhotoAsNamed() throws IOException {
		PrefsUtil.putBoolean("preview", false);
		// Effect 23 is stored before start, so the screen opens with it already chosen.
		PrefsUtil.putInt("effect_type_id", 23);
		assertEquals(R.string.e_mirror_x, EffectManager.getEffectNameResById(23)); // "Symmetry left-right"
		// A 320 by 240 JPEG made on the spot becomes the fake camera's scene, giving the effect a
		// real picture to mirror.
		ShadowCameraDevice.setScene(TestPhotos.decode(TestPhotos.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.jpg"), 320, 240)));
		CaptureActivity activity = CaptureScreen.start();
		// The preview frame from the renderer's private drawPicture is checked before the shot,
		// and the saved photo after it.
		assertMirroredLeftRight((Bitmap) ReflectionHelpers.callInstanceMethod(
				((PreviewSurfaceView) activity.getPreviewSurface()).renderer, "drawPicture"));

		shutter(activity);

		assertMirroredLeftRight(TestPhotos.decode(CaptureScreen.savedPhoto()));
	}

	/** Left and right mirror each other, top and bottom don't. */
	static void assertMirroredLeftRight(Bitmap picture) {
		// Tolerance is 24; the third check fails on a plain picture whose four quarters all match,
		// which would pass the first two.
		assertTrue(TestPhotos.near(TestPhotos.quarter(picture, 0), TestPhotos.quarter(picture, 1), 24));
		assertTrue(TestPhotos.near(TestPhotos.quarter(picture, 2), TestPhotos.quarter(picture, 3), 24));
		assertFalse(TestPhotos.near(TestPhotos.quarter(picture, 0), TestPhotos.quarter(picture, 2), 24));
	}

	@Test
	public void favouritesAreAddedInEditModeAndReorderedByDragging() {
		CaptureActivity activity = CaptureScreen.start();
		clickBar(activity.findViewById(R.id.ctl_layout_effect));
		click(activity.findViewById(R.id.edit_btn));
		ViewGroup all = (ViewGroup) activity.findViewById(R.id.list_view);
		List<Integer> picked = new ArrayList<Integer>();
		// Stops after two picks; children without a layout_item cell are skipped.
		for (int i = 0; i < all.getChildCount() && picked.size() < 2; i++) {
			View cell = all.getChildAt(i).findViewById(R.id.layout_item);
			if (cell != null) {
				picked.add((Integer) cell.findViewById(R.id.iv_effect).getTag());
				click(cell);
			}
		}
		// After confirming, the favourites hold the picked ids in the order they were clicked.
		click(activity.findViewById(R.id.ok_btn));
		assertEquals(picked, favouriteIds());

		click(activity.findViewById(R.id.layout_favorite_effect));
		GridView favourites = (GridView) activity.findViewById(R.id.grid_view);
		View first = favourites.getChildAt(0);
		View second = favourites.getChildAt(1);
		// A press on the first cell, held a second, then moved onto the second cell and lifted
		// there, swaps the two.
		touch(favourites, MotionEvent.ACTION_DOWN, first);
		idle(1000);
		touch(favourites, MotionEvent.ACTION_MOVE, second);
		touch(favourites, MotionEvent.ACTION_UP, second);
		assertEquals(Arrays.asList(picked.get(1), picked.get(0)), favouriteIds());
	}

	static List<Integer> favouriteIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Each entry of the media cache's download list is cast to FilterItem, and the ids are
		// kept in list order.
		for (Object item : MediaCache.getInstance().getDownloadList()) {
			ids.add(((FilterItem) item).getId());
		}
		return ids;
	}

	/** A finger on the grid at the centre of the cell. */
	static void touch(View grid, int action, View cell) {
		// Cell bounds are relative to the grid, so the centre is in the grid's own coordinates, as
		// dispatchTouchEvent on the grid needs.
		float x = (cell.getLeft() + cell.getRight()) / 2f;
		float y = (cell.getTop() + cell.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void modeChooserSwitchesToMultiGridAndBack() {
		final CaptureActivity activity = CaptureScreen.start();

		// With no packs the chooser offers four modes, read in adapter order across its pages.
		assertEquals(Arrays.asList(0, 9, 16, 15), offeredModes(openModeChooser(activity)));
		pickMode(activity, 9);
		waitForMode(activity, MultiGridCaptureMode.class);
		// The picked mode is stored under "capture_mode" each time, first 9 and then 0.
		assertEquals(9, PrefsUtil.getInt("capture_mode", -1));

		openModeChooser(activity);
		pickMode(activity, 0);
		waitForMode(activity, EffectCaptureLayout.class);
		assertEquals(0, PrefsUtil.getInt("capture_mode", -1));
	}

	/** With the silent shutter on, leaving a mode that took no shot gives the device its volumes back unchanged. */
	@Test
	public void switchingModeWithTheSilentShutterKeepsTheVolumes() {
		// With "sound" on and the music volume at 5 before start, the volume must read 5 again
		// after the switch and 600 ms of idle.
		PrefsUtil.putBoolean("sound", true);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		CaptureActivity activity = CaptureScreen.start();

		openModeChooser(activity);
		pickMode(activity, 9);
		waitForMode(activity, MultiGridCaptureMode.class);
		idle(600);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void modesOfDownloadedCameraPacksAreOffered() throws IOException {
		// The packs are placed before start, so the chooser is built with them.
		for (String pack : new String[] { CameraModeAdapter.videoRecName, CameraModeAdapter.panoramaName,
				CameraModeAdapter.faceName, CameraModeAdapter.decolorName, CameraModeAdapter.tiltShiftName }) {
			placeDownloadedPack(pack);
		}
		CaptureActivity activity = CaptureScreen.start();

		// The five packs add five modes between 16 and 15, nine in all; mode 5 opens the
		// tilt-shift layout.
		assertEquals(Arrays.asList(0, 9, 16, 10, 1, 7, 2, 5, 15), offeredModes(openModeChooser(activity)));
		pickMode(activity, 5);
		waitForMode(activity, TiltShiftCaptureModel.class);
	}

	/** The pack as the mall's download leaves it: its zip in the packs folder, its log complete. */
	static void placeDownloadedPack(String name) throws IOException {
		// The cameras folder path is joined to the name with no separator, so it has to end in one
		// already.
		File zip = new File(MediaFiles.getCamerasDir() + name + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The zip holds a single entry, name/readme.txt, whose text is the name itself.
		out.putNextEntry(new ZipEntry(name + "/readme.txt"));
		out.write(name.getBytes("UTF-8"));
		out.close();
		Map<Integer, Integer> threads = new HashMap<Integer, Integer>();
		// One thread whose count equals the zip's length, with a total of the same length, makes
		// the log read as a finished download.
		threads.put(1, (int) zip.length());
		MediaCache.getInstance().saveThreadLogs(name, "http://downloads.example/" + name + ".zip", threads,
				zip.length(), System.currentTimeMillis());
	}

	/** Opens the mode chooser from the bottom bar; returns its pages of mode cells. */
	static ViewGroup openModeChooser(CaptureActivity activity) {
		clickBar(activity.findViewById(R.id.button_module));
		// The half second lets the chooser open; the layout check fails fast if it didn't.
		idle(500);
		assertTrue(activity.getModeManager().getLayout() instanceof ModelSelectLayout);
		return (ViewGroup) activity.findViewById(R.id.layout_camera_grid_view);
	}

	static List<Integer> offeredModes(ViewGroup pages) {
		List<Integer> modes = new ArrayList<Integer>();
		for (int page = 0; page < pages.getChildCount(); page++) {
			GridView grid = (GridView) pages.getChildAt(page);
			// Items come from each page's adapter, not its child views, so cells that aren't laid
			// out still count.
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				modes.add(((HomeEntry) grid.getAdapter().getItem(i)).mode);
			}
		}
		return modes;
	}

	/** Taps the mode's cell on the chooser's first page. */
	static void pickMode(CaptureActivity activity, int mode) {
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.layout_camera_grid_view)).getChildAt(0);
		// The position is counted over all pages but clicked on the first page, so the two agree
		// only for a mode on that page.
		int position = offeredModes((ViewGroup) grid.getParent()).indexOf(mode);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle(100);
	}

	static void waitForMode(final CaptureActivity activity, final Class<?> mode) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Exact class match, so a subclass of the wanted mode doesn't count.
				return activity.getModeManager().getModelLayout().getClass() == mode;
			}
		});
	}

	@Test
	public void galleryButtonOpensTheAlbum() {
		CaptureActivity activity = CaptureScreen.start();

		clickBar(activity.findViewById(R.id.layout_button_gallery));

		assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newLevelIsAnnouncedAndLeadsToTheMall() {
		// Five photos counted before start raise the level to 2 at start, announced by a dialog
		// whose negative button leads to the mall after 200 ms.
		PrefsUtil.putInt("phototakencount", 5);
		CaptureActivity activity = CaptureScreen.start();

		assertEquals(2, PrefsUtil.getInt("viplevel", 1));
		MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getNegativeButton().performClick();
		idle(200);
		assertEquals(MallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceExits() {
		CaptureActivity activity = CaptureScreen.start();

		// The first back press returns false and doesn't finish the screen.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		// The second press comes a second later and still closes the screen.
		idle(1000);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The menu key pressed on the window that has the keys (the menu's while it shows) and let go
	 * on the screen's, the menu's window being closed by then or not yet open.
	 */
	public static void pressMenu(View withKeys, Activity screen) {
		// The down goes to the window holding the keys and the up to the screen's decor view,
		// matching a menu that opens or closes between the two.
		withKeys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void menuKeyOpensAndClosesTheAppMenu() {
		CaptureActivity activity = CaptureScreen.start();
		View screen = activity.getWindow().getDecorView();

		pressMenu(screen, activity);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		idle(100); // the menu's window is laid out and takes the keys
		// With the menu shown, the press goes to its root view and closes it; the next press on
		// the screen opens the same popup again.
		pressMenu(menu.getContentView().getRootView(), activity);
		assertFalse(menu.isShowing());
		pressMenu(screen, activity);
		assertTrue(menu.isShowing());

		// Choosing settings closes the menu and starts SettingActivity.
		click(menu.getContentView().findViewById(R.id.menu_setting));
		assertFalse(menu.isShowing());
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cameraThatCannotOpenShowsErrorDialogLeadingHome() {
		// Camera 0 is opened first, so the screen can't get it.
		Camera heldByAnotherApp = Camera.open(0);
		// The screen is only created; the error dialog shows up later, hence the wait.
		CaptureActivity activity = CaptureScreen.create();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof MessageDialog;
			}
		});
		MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// No mode layout is set up when the camera fails.
		assertNull(activity.getModeManager().getModelLayout());

		// The positive button finishes the screen and opens HomeActivity.
		dialog.findViewById(R.id.button_positive).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The held camera is released at the end of the test.
		heldByAnotherApp.release();
	}
}
