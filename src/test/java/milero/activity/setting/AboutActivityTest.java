/*
 * Starts the about screen under Robolectric and checks the two texts it fills: the version label,
 * which drops the last dot-separated part of versionName and adds a V prefix, and the description
 * taken from a string resource.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheVersionUpToItsLastPart() {
		// The manifest's versionName is 1.0.0.1.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals(about.getString(R.string.setting_ws_desc),
				((TextView) about.findViewById(R.id.about_contect)).getText().toString());
	}
}
