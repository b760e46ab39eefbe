/*
 * Robolectric tests for SettingActivity: each builds a fresh, resumed screen with open, clicks its
 * rows and the buttons of the dialogs they show, then checks PrefsUtil values, which screens are
 * started, the state left by restoring the defaults, and the update check. next reads the screens
 * started, and awaitReply waits while a progress dialog shows before a reply arrives.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;

import java.io.File;

import milero.activity.setting.AboutActivity;
import milero.activity.setting.CaptureSettingActivity;
import milero.activity.setting.InstantSettingActivity;
import milero.activity.setting.PhotoSettingActivity;
import milero.activity.setting.ProductPlacardActivity;
import milero.activity.share.ShareTasksActivity;
import milero.dialog.UpdateDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Takes the next started intent off the queue, so each call in a row of clicks sees the screen
	 * started by the click just before it.
	 */
	private static String next(SettingActivity settings) {
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void togglesWriteTheirPrefs() {
		SettingActivity settings = open();

		// The first click on each control turns it on, the second turns it off; the grid
		// preference goes from 0 to 3 and back.
		settings.findViewById(R.id.setting_timestamp_btn).performClick();
		settings.findViewById(R.id.grid_btn).performClick();
		settings.findViewById(R.id.save_btn_original).performClick();
		// Each default is the opposite of the expected value, so a preference that was never
		// written fails the check.
		assertTrue(PrefsUtil.getBoolean("time_stamp", false));
		assertEquals(3, PrefsUtil.getInt("grid", 0));
		assertTrue(PrefsUtil.getBoolean("save_original_photo", false));

		settings.findViewById(R.id.setting_timestamp_btn).performClick();
		settings.findViewById(R.id.grid_btn).performClick();
		settings.findViewById(R.id.save_btn_original).performClick();
		assertFalse(PrefsUtil.getBoolean("time_stamp", true));
		assertEquals(0, PrefsUtil.getInt("grid", 3));
		assertFalse(PrefsUtil.getBoolean("save_original_photo", true));
	}

	@Test
	public void theStartupOptionDecidesWhereTheLauncherGoes() {
		SettingActivity settings = open();

		settings.findViewById(R.id.setting_laucher_layout).performClick();
		// In the startup dialog the last_layout row stores 2, and a launcher started afterwards
		// goes to CaptureActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.last_layout).performClick();

		assertEquals(2, PrefsUtil.getInt("startup_option", 1));
		assertEquals(settings.getString(R.string.setting_last_laucher_capture),
				((TextView) settings.findViewById(R.id.setting_text_launcher_mode)).getText().toString());
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.volume_capture_layout).performClick();
		// The same row id in the volume dialog stores false.
		ShadowDialog.getLatestDialog().findViewById(R.id.last_layout).performClick();
		assertFalse(PrefsUtil.getBoolean("volume_as_photo", true));
	}

	@Test
	public void restoringTheDefaultsClearsPrefsAndDownloads() {
		PrefsUtil.putInt("startup_option", 2);
		PrefsUtil.putBoolean("time_stamp", true);
		File camera = new File(MediaFiles.getCamerasDir(), "FaceCamera");
		// mkdirs must succeed, so the folder exists only because this test made it.
		assertTrue(camera.mkdirs());
		SettingActivity settings = open();

		settings.findViewById(R.id.setting_restore_default_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();

		// Restoring sets startup_option back to 1, turns the timestamp off, sets is_new, deletes
		// the camera folder and unchecks the box on screen.
		assertEquals(1, PrefsUtil.getInt("startup_option", 1));
		assertFalse(PrefsUtil.getBoolean("time_stamp", false));
		assertTrue(PrefsUtil.getBoolean("is_new", false));
		assertFalse(camera.exists());
		assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.setting_timestamp_btn)).isChecked());
	}

	@Test
	public void theRowsOpenTheirScreensAndBackCloses() {
		SettingActivity settings = open();

		settings.findViewById(R.id.setting_camera_more_layout).performClick();
		assertEquals(CaptureSettingActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_photo_more_layout).performClick();
		assertEquals(PhotoSettingActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_share_layout).performClick();
		assertEquals(InstantSettingActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_up_layout).performClick();
		assertEquals(ShareTasksActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_about_layout).performClick();
		assertEquals(AboutActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_product_layout).performClick();
		assertEquals(ProductPlacardActivity.class.getName(), next(settings));
		settings.findViewById(R.id.setting_feedback_layout).performClick();
		assertEquals(com.baidu.android.feedback.ui.FeedbackActivity.class.getName(), next(settings));

		settings.findViewById(R.id.setting_back_butn).performClick();
		assertTrue(settings.isFinishing());
	}

	private static void awaitReply() throws InterruptedException {
		// Polls at most 500 times, every 10 ms, while the latest dialog is a showing
		// ProgressDialog, idling the main looper each time; it returns quietly when the time is
		// up, leaving the checks that follow to fail.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theUpdateCheckOffersTheServersNewerVersion() throws Exception {
		SettingActivity settings = open();

		settings.findViewById(R.id.setting_update_layout).performClick();
		awaitReply();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog);
		assertTrue(dialog.isShowing());
		// OK starts an intent whose data is the download address from the server's reply.
		dialog.findViewById(R.id.dialog_butn_ok).performClick();
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals("http://downloads.example/files/apk/MileRo-2.apk", download.getDataString());
	}

	@Test
	public void theUpdateCheckSaysLatestWhenTheServerHasNoNewerVersion() throws Exception {
		// The installed version is already the newest the server knows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("milero.activity").versionCode = 2;
		SettingActivity settings = open();

		settings.findViewById(R.id.setting_update_layout).performClick();
		awaitReply();

		// With no newer version, no update dialog appears; a toast says the version is the latest.
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		assertEquals(settings.getString(R.string.setting_new_verion), ShadowToast.getTextOfLatestToast());
	}
}
