/*
 * Drives the capture settings screen through clicks and reads back the shared preferences that
 * each control writes, then checks that the back button finishes the screen with RESULT_OK.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.camera.anim.PrefsUtil;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class CaptureSettingActivityTest {

	@Test
	public void meteringAndSaveModeWriteTheirPrefsAndBackCloses() {
		CaptureSettingActivity settings = Robolectric.buildActivity(CaptureSettingActivity.class).setup().get();

		// After one click, camera_meter_flag must read true; because getBoolean is given false as
		// the default, a key that was never written fails the check.
		settings.findViewById(R.id.meter_light_btn).performClick();
		assertTrue(PrefsUtil.getBoolean("camera_meter_flag", false));

		settings.findViewById(R.id.setting_save_layout).performClick();
		// The save-mode row opens a dialog. Its first option is the automatic mode, which stores
		// preview as false and sets the row label to setting_save_auto.
		ShadowDialog.getLatestDialog().findViewById(R.id.first_layout).performClick();
		assertFalse(PrefsUtil.getBoolean("preview", true));
		assertEquals(settings.getString(R.string.setting_save_auto),
				((TextView) settings.findViewById(R.id.setting_text_save_mode)).getText().toString());

		// Back finishes the screen, and the result code set beforehand must be RESULT_OK.
		settings.findViewById(R.id.setting_back_butn).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
