/*
 * Tests the photo settings screen: the storage-location dialog, the picture-size dialog, the
 * location toggle and the back button. Choosing the SD card while no removable volume exists is
 * refused with a toast and stores nothing. Once a mounted, removable volume is added through the
 * StorageManager shadow, the same choice stores a MileRo root on that volume, makes it both the
 * root and the photo folder, and opens the folder browser.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import java.io.File;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoSettingActivityTest {

	private static PhotoSettingActivity open() {
		return Robolectric.buildActivity(PhotoSettingActivity.class).setup().get();
	}

	@Test
	public void theSdCardChoiceSticksAndTheFolderBrowserFollows() {
		Context app = RuntimeEnvironment.getApplication();
		PhotoSettingActivity settings = open();
		// With no SD card in, the choice is refused and the user told.
		settings.findViewById(R.id.setting_photo_path_layout).performClick();
		// last_layout is the SD card option in the path dialog, as the later successful pick
		// shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.last_layout).performClick();
		assertNull(PrefsUtil.getString("extenrnal_sdcard_path", null));
		assertFalse(PrefsUtil.getBoolean("extenrnal_sdcard", false));
		assertEquals(app.getString(R.string.common_sdcard_error), ShadowToast.getTextOfLatestToast());
		// A refused choice must not go on to the folder browser.
		assertNull(shadowOf(settings).getNextStartedActivity());

		File card = new File(app.getCacheDir(), "sdcard1");
		card.mkdirs();
		// Registers a removable, mounted volume rooted in the cache dir, where the screen's SD
		// card lookup can now find it.
		shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
				new StorageVolumeBuilder("sd", card, "SD card", Process.myUserHandle(), "mounted")
						.setIsRemovable(true).build());
		settings.findViewById(R.id.setting_photo_path_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.last_layout).performClick();

		// The root is the volume path plus MileRo/, so it has the form cache-dir/sdcard1/MileRo/.
		String root = card.getPath() + "/MileRo/";
		assertEquals(root, PrefsUtil.getString("extenrnal_sdcard_path", null));
		assertEquals(root, MediaFiles.getRootDir());
		assertTrue(PrefsUtil.getBoolean("extenrnal_sdcard", false));
		// With no folder picked on the card yet, the photo folder equals the new root.
		assertEquals(root, MediaFiles.getPhotoDir());
		assertEquals(FileBrowserActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pictureSizeAndLocationWriteTheirPrefsAndBackCloses() {
		PhotoSettingActivity settings = open();

		settings.findViewById(R.id.view_resolution_layout).performClick();
		// first_layout is the smaller size, so save_high_resolution becomes false and the label
		// reads setting_picture_small.
		ShadowDialog.getLatestDialog().findViewById(R.id.first_layout).performClick();
		assertFalse(PrefsUtil.getBoolean("save_high_resolution", true));
		assertEquals(settings.getString(R.string.setting_picture_small),
				((TextView) settings.findViewById(R.id.setting_text_resolution_mode)).getText().toString());
		settings.findViewById(R.id.setting_location_btn).performClick();
		// One click on the location toggle stores save_photo_location as true.
		assertTrue(PrefsUtil.getBoolean("save_photo_location", false));

		settings.findViewById(R.id.setting_back_butn).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
