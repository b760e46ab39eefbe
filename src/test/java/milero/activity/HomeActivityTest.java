/*
 * Exercises the home screen under Robolectric. The tests cover its splash on a first launch, the
 * tiles of its single page and the screens they start, a remote config that relabels the last
 * tile, the feedback badge, a restart and a double back. Most tests build the screen through
 * home(); one reuses the launcher's intent. Tiles are read by asking the grid adapter for a new
 * view at a position. Background work is awaited by sleeping and idling the main looper in bounded
 * loops. The feedback test first posts real HTTP requests to MessageStore.SERVER through
 * serverConversation.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.baidu.android.feedback.net.MessageStore;
import com.baidu.android.feedback.prefs.TimeFormatter;
import com.baidu.android.feedback.ui.FeedbackActivity;
import com.camera.anim.PrefsUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import milero.mall.MallActivity;
import milero.update.UpdateService;
import standin.Display;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** Home as it comes back from another screen: without the splash. */
	private static ActivityController<HomeActivity> home() {
		// An intent that names only the class carries no firstStartHome extra.
		return Robolectric.buildActivity(HomeActivity.class, new Intent(WSApplication.getAppContext(),
				HomeActivity.class)).setup();
	}

	private static GridView page(HomeActivity home, int index) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_content);
		// The page index is a child index of the pager, not an adapter position.
		return (GridView) pager.getChildAt(index);
	}

	/** Clicks the tile at position of the first page, as a tap on it does. */
	private static void clickTile(HomeActivity home, int position) {
		GridView grid = page(home, 0);
		// The adapter builds a new view for the tile, and position is passed as both the position
		// and the row id.
		View tile = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(tile, position, position);
	}

	private static String tileText(GridView grid, int position) {
		View tile = grid.getAdapter().getView(position, null, grid);
		return ((TextView) tile.findViewById(R.id.grid_text)).getText().toString();
	}

	@Test
	public void firstStartFromTheLauncherShowsTheSplashThenThePageOfTiles() {
		// The intent the launcher activity started is reused, so home gets the same extras as a
		// real launch.
		Intent launched = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get())
				.getNextStartedActivity();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launched).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.pre_layout).getVisibility());

		// Until the display settles, the splash layout is visible over the tiles.
		Display.settle(home);

		assertEquals(View.GONE, home.findViewById(R.id.pre_layout).getVisibility());
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_content);
		// All eight tiles sit on one page.
		assertEquals(1, pager.getAdapter().getCount());
		GridView grid = page(home, 0);
		// edit, collage, gallery, capture, multi grid, fragment, more, and the ad tile last
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals(home.getString(R.string.home_edit), tileText(grid, 0));
		assertEquals(home.getString(R.string.multi_grid_name), tileText(grid, 4));
		assertEquals(home.getString(R.string.recommend), tileText(grid, 7));
	}

	@Test
	public void tilesOpenTheirScreens() {
		HomeActivity home = home().get();

		clickTile(home, 0);
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(LoadPictureActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("gotoEdit", false));
		assertTrue(edit.getBooleanExtra("selectOne", false));
		assertEquals(R.string.edit_selectpic, edit.getIntExtra("title_id", 0));
		assertEquals(EditActivity.MIME_TYPES, edit.getSerializableExtra("supported_mimes"));

		clickTile(home, 4);
		// The multi grid tile stores capture_mode 9 before it starts the capture screen.
		assertEquals(9, PrefsUtil.getInt("capture_mode", -1));
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		clickTile(home, 2);
		assertEquals(AlbumActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The gallery tile leaves the capture_mode stored by the earlier click unchanged.
		assertEquals(9, PrefsUtil.getInt("capture_mode", -1));

		clickTile(home, 6);
		assertEquals(MallActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.home_setting).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRemoteConfigTurnsTheLastTileIntoTheAdThatOpensTheMarket() throws Exception {
		// Starts the update service once, with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// Polls up to 500 times at 10 ms each, about five seconds, for the config to arrive.
		for (int i = 0; i < 500 && UpdateService.configString == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull(UpdateService.configString);

		HomeActivity home = home().get();
		// Idling the main looper between sleeps lets the screen apply the config, which relabels
		// tile 7.
		for (int i = 0; i < 500 && !"Partner app".equals(tileText(page(home, 0), 7)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Partner app", tileText(page(home, 0), 7));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.partnerapp"));
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		// Registers a market app for the details intent, so the click resolves to that package.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(view, market);
		clickTile(home, 7);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The click starts a chooser whose wrapped EXTRA_INTENT must carry the details URI and
		// target the registered package.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(view.getData(), target.getData());
		assertEquals("com.example.market", target.getPackage());
	}

	/** A conversation of this install's user that the feedback server already holds. */
	private static void serverConversation(int messages) throws Exception {
		// A random user id gives each run a new conversation on the server.
		String user = UUID.randomUUID().toString();
		TimeFormatter.putString(WSApplication.getAppContext(), "baidu_feedback_info", "userId", user);
		for (int i = 0; i < messages; i++) {
			// Each message is one POST to the send endpoint. The content is form-encoded, so +
			// reads as a space.
			HttpURLConnection c = (HttpURLConnection) new URL(MessageStore.SERVER
					+ "send?appkey=YOUR_BAIDU_FEEDBACK_API_KEY&user=" + user + "&content=message+" + i).openConnection();
			c.setRequestMethod("POST");
			// Any status other than 200 stops the test before the screen is built.
			assertEquals(200, c.getResponseCode());
			c.disconnect();
		}
	}

	@Test
	public void theBadgeCountsTheRepliesNotYetSeenOverSeveralPages() throws Exception {
		// 31 messages and their 31 replies: four pages of 20.
		serverConversation(31);
		// A feedback_count of 1 marks one reply as already seen, so 31 replies leave 30 unseen.
		PrefsUtil.putInt("feedback_count", 1);

		HomeActivity home = home().get();
		// Up to 1000 polls of 10 ms, idling the main looper each time, until the badge becomes
		// visible.
		for (int i = 0; i < 1000 && home.findViewById(R.id.feedback_count_layout).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("30", ((TextView) home.findViewById(R.id.feedback_count)).getText().toString());

		// Opening feedback stores the total reply count, 31, and hides the badge.
		home.findViewById(R.id.home_feedback).performClick();
		assertEquals(31, PrefsUtil.getInt("feedback_count", 0));
		assertEquals(View.GONE, home.findViewById(R.id.feedback_count_layout).getVisibility());
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRestartedHomeStaysWhileTheOldOneGoes() {
		ActivityController<HomeActivity> old = home();
		// restartActivity starts a new HomeActivity from the old one, and that intent builds the
		// second instance.
		ActivityStack.restartActivity(old.get(), HomeActivity.class);
		HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(old.get()).getNextStartedActivity()).setup().get();

		// Destroying the old home once the new one exists must not finish the new one.
		old.pause().stop().destroy();

		assertFalse(restarted.isFinishing());
	}

	@Test
	public void backTwiceLeavesTheApp() {
		HomeActivity home = home().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first back press does not finish the screen; the second one does.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);

		assertTrue(home.isFinishing());
	}
}
