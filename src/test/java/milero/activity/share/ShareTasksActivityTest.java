/*
 * Tests the upload-list screen through the share-task manager singleton, its saved "tasks_cache"
 * JSON file, the share-task service that Uploads drives, and the promotions pager. Each test first
 * sets up state: tasks it submits, a cache file written as a previous process would leave it, or a
 * promotions cache on external storage. It then opens the screen with open(), runs the service
 * with Uploads.runQueued() where uploads are expected, and checks the manager, the saved file or
 * the pager. setUp signs in "sina" and writes the 320x240 JPEG that every task points at.
 */
package milero.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.camera.anim.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milero.activity.R;
import milero.share.ShareTaskManager;
import milero.share.serialization.ObjectSerializer;
import milero.share.sns.ShareUtils;
import milero.share.sns.SignIn;
import milero.share.sns.SnsFactory;
import testsupport.TestPhotos;
import wshz.share.utils.ShareTask;

@RunWith(RobolectricTestRunner.class)
public class ShareTasksActivityTest {

	private Application app;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The photo sits in the external DCIM/Camera folder, and every task the tests create or
		// write into the cache uses its path.
		photo = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/tasks.jpg"), 320, 240);
		// Only "sina" is signed in at the start, so before the retry only that network's task can
		// succeed.
		SignIn.as("sina");
	}

	@After
	public void tearDown() {
		// Destroys the service even when a test only asked for it and never ran it, so its state
		// does not reach the next test.
		Uploads.endService();
	}

	private ShareTasksActivity open() {
		// setup() runs create, start and resume. Idling the main looper afterwards lets posted
		// work, such as loading the list, run before assertions read views.
		ShareTasksActivity list = Robolectric.buildActivity(ShareTasksActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * Returns the manager position of the first task whose network name matches, or -1 when none
	 * does; the tests use -1 to confirm a deletion.
	 */
	private static int indexOf(String network) {
		ShareTaskManager tasks = ShareTaskManager.getInstance(RuntimeEnvironment.getApplication());
		// Walks positions 0 to getTotalCount()-1 in manager order, which tap() also uses as the
		// adapter position.
		for (int i = 0; i < tasks.getTotalCount(); i++) {
			if (tasks.getTask(i).getSnsName().equals(network)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps a button of the task's row. */
	private static void tap(ShareTasksActivity list, String network, int button) {
		ListView rows = (ListView) list.findViewById(R.id.upload_list);
		// Builds a fresh row view from the adapter instead of using an on-screen child, so the
		// click works whether or not the row is laid out.
		rows.getAdapter().getView(indexOf(network), null, rows).findViewById(button).performClick();
	}

	private JSONArray saved() throws Exception {
		File file = app.getFileStreamPath("tasks_cache");
		// A missing file counts as an empty list, so the length-0 check after clearing holds
		// whether the file is emptied or removed.
		return file.exists() ? new JSONArray(FileUtils.readFileText(file)) : new JSONArray();
	}

	@Test
	public void retriesDeletesAndClears() throws Exception {
		// Twitter is not signed in and Tencent holds a token its network never issued: their uploads fail.
		Bundle madeUp = new Bundle();
		madeUp.putString("access_token", "made-up");
		madeUp.putString("expires_in", "604800");
		madeUp.putString("openid", "camerafan");
		// handleOauthResult must return true, so the "tencent" provider counts as signed in and
		// its task goes on to the upload step.
		assertTrue(SnsFactory.getProviderByName(app, "tencent").getHelper().handleOauthResult(madeUp));
		ArrayList<ShareTask> shared = new ArrayList<ShareTask>();
		for (String network : new String[] { "sina", "twitter", "tencent" }) {
			shared.add(new ShareTask(photo.getPath(), network, "Harbour", "", "", "", "1"));
		}
		// Three tasks for the same photo, one per network. With one valid sign-in, the expected
		// split is 1 succeeded and 2 failed.
		ShareUtils.submitShareTasks(shared, app);
		Uploads.runQueued();
		ShareTaskManager tasks = ShareTaskManager.getInstance(app);
		assertEquals(1, tasks.getSucceededCount());
		assertEquals(2, tasks.getFailedCount());
		ShareTasksActivity list = open();

		SignIn.as("twitter");
		// Signing in before the tap matters, because the retried upload is sent by the service run
		// that follows.
		tap(list, "twitter", R.id.butn_retry);
		Uploads.runQueued();
		// The retried task is expected to reach task_state 1 once that service run has ended.
		assertEquals(1, tasks.getTask(indexOf("twitter")).getTaskState());

		tap(list, "tencent", R.id.butn_delete);
		assertEquals(-1, indexOf("tencent"));
		// The deletion is saved at once: the cache holds the two remaining tasks without another
		// service run.
		assertEquals(2, saved().length());

		list.findViewById(R.id.upload_clear_list_butn).performClick();
		assertEquals(0, tasks.getTotalCount());
		// Clearing empties both the manager and the saved list.
		assertEquals(0, saved().length());
	}

	@Test
	public void tasksWaitingAtARestartResume() throws Exception {
		// The list a process left: one task waiting, one cut off while uploading.
		JSONArray left = new JSONArray();
		// Writes state 2 first and state 0 second, each with its state as its id. After the
		// restart, both saved entries must read task_state 1.
		for (int state : new int[] { 2, 0 }) {
			left.put(new JSONObject().put("source_file_path", photo.getPath()).put("sns_name", "sina")
					.put("status", "Left at " + state).put("task_state", state).put("real_size", photo.length())
					.put("lat", "").put("long", "").put("location_name", "").put("id", String.valueOf(state)));
		}
		// The file is written before open(), so the screen finds these tasks when it loads the
		// cache.
		FileUtils.writeFileText(app.getFileStreamPath("tasks_cache"), left.toString());

		open();
		// Resuming the left tasks must start the service; runQueued fails if no start request
		// arrives while it waits.
		Uploads.runQueued();

		JSONArray saved = saved();
		assertEquals(2, saved.length());
		assertEquals(1, saved.getJSONObject(0).getInt("task_state"));
		assertEquals(1, saved.getJSONObject(1).getInt("task_state"));
	}

	/** The promotions pager, once the loader has filled it. */
	private static ViewPager adPager(ShareTasksActivity list) throws InterruptedException {
		ViewPager ads = (ViewPager) list.findViewById(R.id.upload_ad_pager);
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each time so
		// the loader's results are delivered. It returns the pager even if it is still empty, so
		// the caller's count check reports the failure.
		for (int i = 0; i < 500 && ads.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ads;
	}

	@Test
	public void adPagerShowsThePromotions() throws Exception {
		ShareTasksActivity list = open();
		ViewPager ads = adPager(list);

		assertEquals(2, ads.getAdapter().getCount());
		assertEquals(View.VISIBLE, ads.getVisibility());
		// The promotion image must have been saved as a non-empty file in the app's external data
		// folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/milero.activity/promo_3231").length() == 0);
	}

	/** Counts how often the cache reader builds one. */
	static class NotAPromotion implements java.io.Serializable {
		/**
		 * Raised by readObject each time deserialization rebuilds an instance; any value above 0
		 * means the cache reader built an object that is not an advertisement.
		 */
		static int read;

		private void readObject(java.io.ObjectInputStream in) throws Exception {
			// Serialization calls a private readObject with exactly this signature.
			// defaultReadObject restores the fields before the count goes up.
			in.defaultReadObject();
			read++;
		}
	}

	@Test
	public void cachedPromotionsAreReadBackAndNothingElseIs() throws Exception {
		review.Advertisement promotion = new review.Advertisement("http://ads.example/promo_1.png", "1");
		promotion.setLocalPath(photo.getPath());
		// The cache carries a current modify_time and two serialized entries: an advertisement
		// whose local path is the test photo, and an unrelated Serializable.
		JSONObject cache = new JSONObject().put("modify_time", System.currentTimeMillis()).put("advertisements", new JSONArray()
				.put(ObjectSerializer.serialize(promotion)).put(ObjectSerializer.serialize(new NotAPromotion())));
		// The cache file is written to the same external data folder that holds the promotion
		// images.
		FileUtils.writeFileText(new File(Environment.getExternalStorageDirectory(), "Android/data/milero.activity/advertisements.json"), cache.toString());

		ShareTasksActivity list = open();
		ViewPager ads = adPager(list);

		// Only the advertisement reaches the pager, and read staying 0 shows the other entry was
		// rejected before its readObject ran.
		assertEquals(1, ads.getAdapter().getCount());
		assertEquals(0, NotAPromotion.read);
	}
}
