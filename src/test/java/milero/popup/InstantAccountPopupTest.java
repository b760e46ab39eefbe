/*
 * Drives the account list of the instant-share settings, reached from the share menu popup, with
 * one network signed in. The setup stores a token through the OAuth helper and sets the network's
 * preference flag. It then shows the menu over a bare activity and taps the settings entry.
 * Ticking the account's checkbox stores its id as the instant selection and closes the popup.
 * Tapping the row instead opens a sign-out dialog naming the network, whose confirm button clears
 * the flag.
 */
package milero.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.camera.anim.PrefsUtil;

import milero.activity.R;
import milero.share.sns.ShareUtils;
import wshz.share.oauth.OAuthHelper;

@RunWith(RobolectricTestRunner.class)
public class InstantAccountPopupTest {

	/**
	 * The list from the second popup, laid out by hand so its rows exist as views.
	 */
	private ListView accounts;

	/** Sina Weibo signed in; the share menu's instant-share settings open the account list. */
	@Before
	public void openAccounts() {
		OAuthHelper oauth = new OAuthHelper(1000, "YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "", false,
				RuntimeEnvironment.getApplication());
		oauth.setAccessToken("token");
		oauth.setTokenExpiredTime(0);
		oauth.commitOAuthInfo();
		PrefsUtil.putBoolean("sina", true);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(screen);
		screen.setContentView(root);

		new SharePopup2(root, screen).show(Gravity.BOTTOM);
		// The settings tap leaves a different popup as the latest, so latestPopup is asked again
		// for the list.
		latestPopup().getContentView().findViewById(R.id.instant_share_setting).performClick();
		accounts = (ListView) latestPopup().getContentView().findViewById(R.id.sns_listview);
		// The popup is not laid out here, so measure and layout are called directly to create the
		// rows that findViewWithTag searches.
		accounts.measure(0, 0);
		accounts.layout(0, 0, 480, 800);
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void tickingASignedInAccountMakesItTheInstantTarget() {
		int sina = ShareUtils.getSnsIndex("sina");
		// Rows are tagged with the network's index; the checkbox inside the row is clicked, not
		// the row itself.
		accounts.findViewWithTag(sina).findViewById(R.id.snslist_checkBox).performClick();

		// The preference holds the id from getSnsId, not the row index.
		assertEquals(ShareUtils.getSnsId("sina"), PrefsUtil.getInt("instant_current_selection", -1));
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void tappingASignedInAccountAsksToSignOutOfItByName() {
		int sina = ShareUtils.getSnsIndex("sina");
		// The index serves as both position and id of the clicked row.
		accounts.performItemClick(accounts.findViewWithTag(sina), sina, sina);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().contains("Sina Weibo"));
		dialog.findViewById(R.id.button_positive).performClick();
		assertFalse(PrefsUtil.getBoolean("sina", false));
	}
}
