/*
 * Starts the settings screen as a BaseActivity and sets the "extenrnal_sdcard" preference to true.
 * It then checks that checkStorage returns false and that the latest toast shows the common SD
 * card error text.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.camera.anim.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void storageOnAnSdCardThatIsGoneCountsAsNoStorage() {
		BaseActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		PrefsUtil.putBoolean("extenrnal_sdcard", true);

		assertFalse(screen.checkStorage());
		assertEquals(screen.getString(R.string.common_sdcard_error), ShadowToast.getTextOfLatestToast());
	}
}
