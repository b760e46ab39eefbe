/*
 * Tests the multi-photo share screen, opened with an image_paths list that holds one 640x480 JPEG.
 * Networks are picked by tapping grid cells: a signed-in network is selected, and an unsigned one
 * opens the embedded login web view. Sending finishes the screen and queues a task per selected
 * network. The tests also check the share notification, the saved tasks_cache file, the menu, the
 * 140-character text limit and a place from the location screen.
 */
package milero.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.camera.anim.FileUtils;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milero.activity.HomeActivity;
import milero.activity.CaptureActivityTest;
import milero.activity.R;
import milero.activity.share.location.LocationActivity;
import milero.share.ShareTaskManager;
import milero.share.sns.ShareLists;
import milero.share.sns.SignIn;
import testsupport.TestPhotos;
import wshz.share.utils.ShareTask;

@RunWith(RobolectricTestRunner.class)
public class ShareMultiActivityTest {

	private Application app;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		photo = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/multi.jpg"), 640, 480);
	}

	@After
	public void tearDown() {
		Uploads.endService();
	}

	/** The screen as the share sheet opens it. */
	private ShareMultiActivity open() {
		Intent intent = new Intent(app, ShareMultiActivity.class);
		intent.putStringArrayListExtra("image_paths", new ArrayList<String>(Arrays.asList(photo.getPath())));
		return Robolectric.buildActivity(ShareMultiActivity.class, intent).setup().get();
	}

	private static void tapNetwork(ShareMultiActivity multi, String network) {
		GridView grid = (GridView) multi.findViewById(R.id.share_snslist);
		// Grid cells follow ShareLists.snsKeys order, so a key's index is its cell position.
		int position = Arrays.asList(ShareLists.snsKeys).indexOf(network);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void sharesOnePhotoToTwoSignedInNetworks() throws Exception {
		SignIn.as("sina");
		SignIn.as("twitter");
		ShareMultiActivity multi = open();
		tapNetwork(multi, "sina");
		tapNetwork(multi, "twitter");
		((EditText) multi.findViewById(R.id.share_img_desc)).setText("Sunset at the lake");

		multi.findViewById(R.id.share_send_butn).performClick();

		// Here send needs no confirmation dialog; the screen finishes at once.
		assertTrue(multi.isFinishing());
		assertEquals(2, ShareTaskManager.getInstance(app).getTotalCount());
		Uploads.runQueued();
		// The stand-in answers an upload only when its photo is an image.
		assertEquals(2, ShareTaskManager.getInstance(app).getSucceededCount());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.layout.notification_share_handler,
				shadowOf(notifications).getNotification(1943).contentView.getLayoutId());
		// Tasks are persisted as a JSON array in the app's tasks_cache file, and both succeeded
		// tasks carry task_state 1.
		JSONArray saved = new JSONArray(FileUtils.readFileText(app.getFileStreamPath("tasks_cache")));
		assertEquals(2, saved.length());
		assertEquals(1, saved.getJSONObject(0).getInt("task_state"));
		assertEquals(1, saved.getJSONObject(1).getInt("task_state"));
	}

	@Test
	public void networkNotSignedInOpensItsSignInThenIsSelected() throws Exception {
		ShareMultiActivity multi = open();
		tapNetwork(multi, "sina");

		assertEquals(View.VISIBLE, multi.findViewById(R.id.share_layout_login).getVisibility());
		WebView page = (WebView) multi.findViewById(R.id.oauth_webview);
		// Polls up to 200 times at 20 ms while the authorize URL loads in the background.
		for (int i = 0; i < 200 && shadowOf(page).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://open.weibo.cn/oauth2/authorize?"));

		// The user allows the app: the page is sent to the redirect address with a code.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://oauth.example/callback/sina?code=4f2a", null);
		// Polls up to 400 times at 20 ms, about 8 s, until the token exchange sets the sina
		// preference.
		for (int i = 0; i < 400 && !PrefsUtil.getBoolean("sina", false); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(View.GONE, multi.findViewById(R.id.share_layout_login).getVisibility());
		// After sign-in the network counts as selected and is saved as the last selection.
		assertEquals("[sina]", PrefsUtil.getString("last_sns_selection", null));
	}

	@Test
	public void menuKeyOpensTheAppMenuLeadingHome() {
		ShareMultiActivity multi = open();
		CaptureActivityTest.pressMenu(multi.getWindow().getDecorView(), multi);
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());

		// menu_home finishes this screen and starts HomeActivity.
		menu.getContentView().findViewById(R.id.menu_home).performClick();
		assertTrue(multi.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(multi).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textStopsAt140Characters() {
		ShareMultiActivity multi = open();
		EditText text = (EditText) multi.findViewById(R.id.share_img_desc);
		char[] chars = new char[150];
		Arrays.fill(chars, 'a');
		// The field starts with 130 a characters and the cursor at the end.
		text.setText(new String(chars, 0, 130));
		text.setSelection(130);

		// Typed (or pasted) at the cursor, as the keyboard does.
		text.getText().insert(130, new String(chars, 0, 20));
		assertEquals(140, text.length());
		// At 140 characters a further one is refused, and the text stays 140 a characters.
		text.getText().insert(text.getSelectionEnd(), "b");

		assertEquals(new String(chars, 0, 140), text.getText().toString());
		// The counter shows the current length over the limit.
		assertEquals("140/140", ((TextView) multi.findViewById(R.id.text_limitation)).getText().toString());
	}

	@Test
	public void placeFromLocationScreenGoesWithTheTask() {
		SignIn.as("sina");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.15);
		here.setTime(1000);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The location picker starts from this last known fix.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShareMultiActivity multi = open();
		tapNetwork(multi, "sina");

		multi.findViewById(R.id.share_location).performClick();
		Intent pick = shadowOf(multi).getNextStartedActivity();
		LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.location_name_edit)).setText("West Lake");
		picker.findViewById(R.id.location_ok_butn).performClick();
		// The picker's result is handed back to the share screen by hand through the shadow.
		shadowOf(multi).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		multi.findViewById(R.id.share_send_butn).performClick();

		// The place name appears in share_location_text and, together with the fix's coordinates
		// as strings, in the queued task.
		assertEquals("West Lake", ((TextView) multi.findViewById(R.id.share_location_text)).getText().toString());
		ShareTask task = ShareTaskManager.getInstance(app).getTask(0);
		assertEquals("30.25", task.getLatitude());
		assertEquals("120.15", task.getLongitude());
		assertEquals("West Lake", task.getLocationName());
	}
}
