/*
 * Checks the launcher activity. It must finish at once, start its background services and pass on
 * to home, with the splash flag set. When startup_option is 2 it passes on to capture instead, but
 * a marketurl extra still sends it home, carrying the URL along. The launch helper sets up the
 * activity, asserts that it is finishing and returns the next activity it started.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.camera.anim.PrefsUtil;

import java.util.HashSet;
import java.util.Set;

import milero.mall.MallService;
import milero.update.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	private Intent launch(Intent intent) {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startsTheServicesAndOpensHomeWithItsSplash() {
		Intent next = launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("firstStartHome", false));
		// With no marketurl coming in, none is passed on.
		assertFalse(next.hasExtra("marketurl"));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Set<String> services = new HashSet<String>();
		// Drains every service intent the application started, so their order does not matter.
		for (Intent service; (service = app.getNextStartedService()) != null;) {
			services.add(service.getComponent().getClassName());
		}
		assertTrue(services.contains(UpdateService.class.getName()));
		assertTrue(services.contains(MallService.class.getName()));
		assertTrue(services.contains(DetectAppBackGroundService.class.getName()));
	}

	@Test
	public void startupOptionTwoOpensCaptureButAMarketUrlStillGoesHome() {
		// Stored before the launch reads it. It is still set for the second launch in the same
		// test.
		PrefsUtil.putInt("startup_option", 2);
		assertEquals(CaptureActivity.class.getName(),
				launch(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());

		Intent next = launch(new Intent(Intent.ACTION_MAIN).putExtra("marketurl", "market://details?id=x.y"));
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("market://details?id=x.y", next.getStringExtra("marketurl"));
	}
}
