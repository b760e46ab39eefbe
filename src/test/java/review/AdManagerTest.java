/*
 * Starts the update service once so it loads the server's configuration. On the settings screen it
 * then checks that the quit placement is configured, that neither placement ever reports an ad
 * ready, and that showing either one returns without throwing.
 */
package review;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import milero.activity.SettingActivity;
import milero.update.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void theServersConfigPlacesAdsButNoneIsEverReadyOrShown() throws Exception {
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// Polls the static configString for up to 500 steps of 10 ms, about five seconds, without
		// running the looper.
		for (int i = 0; i < 500 && UpdateService.configString == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull(UpdateService.configString);
		Activity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AdManager ads = new AdManager(screen, null);

		assertTrue(ads.checkAdPlacement("Quit"));
		assertFalse(ads.isAdReady(AdManager.AdPlacement.quit));
		ads.showAd(true, AdManager.AdPlacement.quit);
		// The review placement is served by the interstitial, even before one was made.
		ads.checkAdPlacement("AutoReviewActivity");
		// The static interstitial is cleared, so showAd for autoReview runs with none made.
		AdManager.interstitialAd = null;
		ads.showAd(true, AdManager.AdPlacement.autoReview);
		assertFalse(ads.isAdReady(AdManager.AdPlacement.autoReview));
	}
}
