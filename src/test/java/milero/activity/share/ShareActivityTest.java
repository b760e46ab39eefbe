/*
 * Tests the single-photo share screen, with a JPEG written to DCIM/Camera before each test. A
 * screen is opened from an intent, networks are chosen through row check boxes, and send plus the
 * confirmation dialog queues upload tasks in ShareTaskManager before the upload list opens. The
 * tests cover an external ACTION_SEND, sign-in through the OAuth dialog, the menu key, and a place
 * and a mention that travel with the task. tearDown ends the upload service after every test.
 */
package milero.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import milero.activity.CaptureActivityTest;
import milero.activity.R;
import milero.activity.share.location.LocationActivity;
import milero.share.ShareTaskManager;
import milero.share.sns.ShareLists;
import milero.share.sns.SignIn;
import testsupport.TestPhotos;
import testsupport.Waits;
import wshz.share.utils.ShareTask;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private Application app;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A 320x240 JPEG that the share screen reads by its path.
		photo = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/single.jpg"), 320, 240);
	}

	@After
	public void tearDown() {
		Uploads.endService();
	}

	private ShareActivity open(Intent intent) {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// Idling lets the network list and other posted work finish before the test looks up rows.
		shadowOf(Looper.getMainLooper()).idle();
		return share;
	}

	private static CheckBox checkBoxOf(ShareActivity share, String network) {
		ListView list = (ListView) share.findViewById(R.id.share_snslist);
		// Rows are tagged with the network's index in ShareLists.firstList, so the first key's row
		// has tag 0; a key missing from that list gives -1 and the lookup fails.
		int row = Arrays.asList(ShareLists.firstList).indexOf(network);
		return (CheckBox) list.findViewWithTag(row).findViewById(R.id.snslist_checkBox);
	}

	/** Send, then OK on the confirmation. */
	private static void send(ShareActivity share) {
		share.findViewById(R.id.share_send_butn).performClick();
		// The send button asks for confirmation, so the test takes the dialog Robolectric saw last
		// and presses its positive button.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button_positive).performClick();
	}

	@Test
	public void externalSendPicksNetworksAndSubmits() {
		SignIn.as("sina");
		SignIn.as("tencent");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		send.putExtra(Intent.EXTRA_TEXT, "From the gallery");
		// Checks that the manifest routes an image ACTION_SEND to this screen.
		assertEquals(ShareActivity.class.getName(),
				app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		// setClass keeps the action, type and extras but targets the screen directly.
		ShareActivity share = open(send.setClass(app, ShareActivity.class));
		assertEquals("From the gallery", ((EditText) share.findViewById(R.id.share_img_desc)).getText().toString());

		checkBoxOf(share, "sina").performClick();
		checkBoxOf(share, "tencent").performClick();
		send(share);

		assertEquals(ShareTasksActivity.class.getName(),
				shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		ShareTaskManager tasks = ShareTaskManager.getInstance(app);
		// Two checked networks give two tasks, each holding the photo path and the shared text as
		// its status.
		assertEquals(2, tasks.getTotalCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(photo.getPath(), tasks.getTask(i).getSourceFilePath());
			assertEquals("From the gallery", tasks.getTask(i).getStatus());
		}
		// The selection is saved as the list's text form, here in the order the boxes were
		// clicked.
		assertEquals("[sina, tencent]", com.camera.anim.PrefsUtil.getString("last_sns_selection", null));
	}

	@Test
	public void networkNotSignedInStaysUncheckedAndOpensSignIn() {
		ShareActivity share = open(new Intent(app, ShareActivity.class).putExtra("image_path", photo.getPath()));

		// twitter is not signed in for this test, so a click opens an OauthDialog and leaves the
		// box unchecked.
		CheckBox twitter = checkBoxOf(share, "twitter");
		twitter.performClick();

		assertFalse(twitter.isChecked());
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof OauthDialog);
		assertTrue(latest.isShowing());
	}

	@Test
	public void signsInThroughTheDialogAndShares() throws Exception {
		ShareActivity share = open(new Intent(app, ShareActivity.class).putExtra("image_path", photo.getPath()));
		// Each network is clicked once to open its sign-in dialog, and once more after sign-in to
		// check its box.
		for (String network : new String[] { "tencent", "facebook" }) {
			checkBoxOf(share, network).performClick();
			OauthDialog dialog = (OauthDialog) ShadowDialog.getLatestDialog();
			WebView page = (WebView) dialog.findViewById(R.id.oauth_webview);
			Waits.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
			// The browser's part: the page, once allowed, redirects to the address the dialog watches for.
			shadowOf(page).getWebViewClient().onPageStarted(page, SignIn.allow(shadowOf(page).getLastLoadedUrl()), null);
			// The dialog closes when the background code exchange finishes.
			Waits.waitFor(() -> !dialog.isShowing());
			checkBoxOf(share, network).performClick();
		}
		send(share);
		// Runs the queued uploads so the success count is final.
		Uploads.runQueued();

		ShareTaskManager tasks = ShareTaskManager.getInstance(app);
		assertEquals(2, tasks.getTotalCount());
		assertEquals(2, tasks.getSucceededCount());
	}

	@Test
	public void menuKeyOpensTheAppMenuLeadingToTheUploadList() {
		ShareActivity share = open(new Intent(app, ShareActivity.class).putExtra("image_path", photo.getPath()));
		// pressMenu sends the menu key to the decor view, and the app menu appears as a
		// PopupWindow.
		CaptureActivityTest.pressMenu(share.getWindow().getDecorView(), share);
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());

		menu.getContentView().findViewById(R.id.menu_upload).performClick();
		assertEquals(ShareTasksActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mentionsKeepThePlacePicked() {
		SignIn.as("sina");
		// Registering a GPS fix as the last known location gives the location picker 39.9, 116.4
		// to start from.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShareActivity share = open(new Intent(app, ShareActivity.class).putExtra("image_path", photo.getPath()));
		checkBoxOf(share, "sina").performClick();

		share.findViewById(R.id.share_location).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.location_name_edit)).setText("Old Town");
		picker.findViewById(R.id.location_ok_butn).performClick();
		// The picker's result is handed back to the share screen by hand through the shadow.
		shadowOf(share).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		share.findViewById(R.id.share_mention_butn).performClick();
		Intent mention = shadowOf(share).getNextStartedActivity();
		Intent chosen = new Intent().putStringArrayListExtra("sina", new ArrayList<String>(Arrays.asList("Ada Lin")));
		// The mention picker is not run; a result naming one sina friend is fed back directly.
		shadowOf(share).receiveResult(mention, Activity.RESULT_OK, chosen);
		send(share);

		ShareTask task = ShareTaskManager.getInstance(app).getTask(0);
		// The mention becomes @ plus the name and a space, and because no other text was typed,
		// that is the whole status.
		assertEquals("@Ada Lin ", task.getStatus());
		assertEquals("39.9", task.getLatitude());
		assertEquals("116.4", task.getLongitude());
		assertEquals("Old Town", task.getLocationName());
	}
}
