/*
 * Exercises the instant-sharing settings list, in which each row is one network. Before each test
 * a sina token is committed and the sina preference is set, so that network reads as bound. The
 * tests pick a bound network, which back saves as instant_current_selection. They also sign in an
 * unbound one through the embedded OAuth web page. Finally they unbind, which clears the
 * preference, the saved choice, the authorization and the cached friends file.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.camera.anim.PrefsUtil;

import java.io.File;

import milero.activity.R;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import wshz.share.oauth.OAuthHelper;

@RunWith(RobolectricTestRunner.class)
public class InstantSettingActivityTest {

	/** Sina Weibo bound, as a finished sign-in leaves it. */
	@Before
	public void bindSina() {
		// commitOAuthInfo persists the token so that a provider built later by the screen reads it
		// as authorized; the sina preference is the flag the list treats as bound.
		OAuthHelper oauth = new OAuthHelper(1000, "YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "", false,
				RuntimeEnvironment.getApplication());
		oauth.setAccessToken("token");
		oauth.setTokenExpiredTime(0);
		oauth.commitOAuthInfo();
		PrefsUtil.putBoolean("sina", true);
	}

	private static InstantSettingActivity open() {
		InstantSettingActivity screen = Robolectric.buildActivity(InstantSettingActivity.class).setup().get();
		// Idling the main looper lets posted work, such as filling the list, run before the test
		// looks up rows.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void aBoundNetworkIsPickedForInstantSharingAndBackKeepsIt() {
		InstantSettingActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.sns_listview);

		// Check boxes are tagged with the network key, so the lookup needs no row index.
		CheckBox sina = (CheckBox) list.findViewWithTag("sina");
		sina.performClick();
		assertTrue(sina.isChecked());
		screen.findViewById(R.id.back_butn).performClick();

		// What is saved is the network's id from getSnsId, not its row position from getSnsIndex.
		assertEquals(ShareUtils.getSnsId("sina"), PrefsUtil.getInt("instant_current_selection", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tappingAnUnboundNetworkSignsItInOnTheScreen() throws Exception {
		InstantSettingActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.sns_listview);
		int position = ShareUtils.getSnsIndex("douban");

		// An unbound row answers a click with the in-screen login layout and its web view.
		list.performItemClick(list.getChildAt(position), position, position);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.share_layout_login).getVisibility());
		WebView page = (WebView) screen.findViewById(R.id.oauth_webview);
		// The authorize URL loads asynchronously, so the test waits until the web view has one.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.douban.com/service/auth2/auth?"));
		// The user allows the app: the page is sent to the redirect address with a code.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://oauth.example/callback/douban?code=7c1e", null);
		// The code exchange runs in the background; the douban preference turning true marks its
		// end, after which the login layout must be hidden.
		waitFor(() -> PrefsUtil.getBoolean("douban", false));

		assertEquals(View.GONE, screen.findViewById(R.id.share_layout_login).getVisibility());
		assertTrue(SnsFactory.getProviderByName(screen, "douban").isAuthorized());
	}

	@Test
	public void unbindingSignsOutAndDropsTheChoice() throws Exception {
		// The saved choice points at sina and a friends cache file exists, so the test can show
		// that unbinding removes both.
		PrefsUtil.putInt("instant_current_selection", ShareUtils.getSnsId("sina"));
		File friends = new File(RuntimeEnvironment.getApplication().getFilesDir(), "friends/sina");
		friends.getParentFile().mkdirs();
		assertTrue(friends.createNewFile());
		InstantSettingActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.sns_listview);
		int position = ShareUtils.getSnsIndex("sina");

		// A bound row answers a click with a confirmation dialog whose message names the network.
		list.performItemClick(list.getChildAt(position), position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().contains("Sina Weibo"));
		dialog.findViewById(R.id.button_positive).performClick();

		assertFalse(PrefsUtil.getBoolean("sina", false));
		assertEquals(-1, PrefsUtil.getInt("instant_current_selection", -1));
		assertFalse(SnsFactory.getProviderByName(screen, "sina").isAuthorized());
		assertFalse(friends.exists());
		// Rows are also tagged with their position, and after unbinding the row's name text shows
		// the unbound label.
		View row = list.findViewWithTag(position);
		assertEquals(screen.getString(R.string.unbound),
				((TextView) row.findViewById(R.id.snsname_text)).getText().toString());
	}
}
