/*
 * Tests the mention picker, which lists friends per network on LazyListView pages tagged with the
 * network key. setUp calls SignIn.as for sina and tencent. open passes a datas bundle with one
 * entry per network and waits until both lists hold FRIENDS rows, which are fetched in the
 * background. The tests then filter by search text, pick a row and read the chosen names back from
 * the result intent, and they check that a friend's picture replaces the row's placeholder.
 */
package milero.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wshz.widgets.LazyListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import milero.activity.R;
import milero.share.sns.SignIn;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class MentionActivityTest {

	/** The friends in the stand-in's sns.json: more than one page of its friend lists. */
	private static final int FRIENDS = 25;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SignIn.as("sina");
		SignIn.as("tencent");
	}

	/**
	 * Returns the row count of one network's page, or -1 while its adapter is unset, so that await
	 * can tell not loaded apart from loaded but empty.
	 */
	private static int rows(MentionActivity mention, String network) {
		ListAdapter adapter = ((LazyListView) mention.findViewById(R.id.user_pager).findViewWithTag(network)).getAdapter();
		return adapter == null ? -1 : adapter.getCount();
	}

	/** Waits for the background fetch or search to reach the screen. */
	private static void await(MentionActivity mention, int sina, int tencent) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 s, and idles the main looper each time so that
		// results posted from background threads reach the adapters. If the wait times out, the
		// asserts below report the counts seen last.
		for (int i = 0; i < 500 && (rows(mention, "sina") != sina || rows(mention, "tencent") != tencent); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(sina, rows(mention, "sina"));
		assertEquals(tencent, rows(mention, "tencent"));
	}

	/** Opens the list as the share screen does, with Sina and Tencent selected and no one mentioned yet. */
	private ActivityController<MentionActivity> open() throws InterruptedException {
		Bundle datas = new Bundle();
		datas.putStringArrayList("sina", null);
		datas.putStringArrayList("tencent", null);
		ActivityController<MentionActivity> controller = Robolectric.buildActivity(MentionActivity.class,
				new Intent(app, MentionActivity.class).putExtra("datas", datas)).setup();
		await(controller.get(), FRIENDS, FRIENDS);
		return controller;
	}

	@Test
	public void pagesThroughFriendsSearchesAndReturnsTheChosen() throws Exception {
		ActivityController<MentionActivity> controller = open();
		MentionActivity mention = controller.get();

		// "uncle" is the remark the account gave Bo Chen on Weibo; Tencent has no remarks.
		((EditText) mention.findViewById(R.id.mention_search_edit)).setText("uncle");
		// Search filters every page: one sina row matches the remark and no tencent row does.
		await(mention, 1, 0);
		LazyListView sina = (LazyListView) mention.findViewById(R.id.user_pager).findViewWithTag("sina");
		android.view.View row = sina.getAdapter().getView(0, null, sina);
		// The row shows the name followed by the remark in parentheses, while the result carries
		// the name alone.
		assertEquals("Bo Chen(Uncle Bo)", ((TextView) row.findViewById(R.id.mention_name)).getText().toString());
		row.performClick();
		// OK returns RESULT_OK with one list per network; tencent's list is empty rather than
		// missing.
		mention.findViewById(R.id.mention_ok).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(mention).getResultCode());
		Intent result = shadowOf(mention).getResultIntent();
		ArrayList<String> chosen = result.getStringArrayListExtra("sina");
		assertEquals(1, chosen.size());
		assertEquals("Bo Chen", chosen.get(0));
		assertTrue(result.getStringArrayListExtra("tencent").isEmpty());
		controller.destroy();
		// The friends cache file is checked after destroy, by which point the fetched sina list
		// must have been written to it.
		assertTrue(new File(app.getFilesDir(), "friends/sina").length() > 0);
	}

	@Test
	public void showsTheFriendsPictureInPlaceOfThePlaceholder() throws Exception {
		ActivityController<MentionActivity> controller = open();
		LazyListView tencent = (LazyListView) controller.get().findViewById(R.id.user_pager).findViewWithTag("tencent");
		// Builds a fresh row from the adapter and waits for its image to be swapped from the
		// placeholder to the downloaded 100x100 bitmap.
		ImageView picture = (ImageView) tencent.getAdapter().getView(0, null, tencent).findViewById(R.id.metion_img);
		// The stand-in serves Tencent's picture at the "/100" size that the row appends.
		Waits.waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 100);
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(100, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());
		controller.destroy();
	}
}
