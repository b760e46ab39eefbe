/*
 * Shows the share sheet and taps its targets, then reads what each tap starts. The checks cover a
 * send intent to one installed package, choosers for mail and for more, the multi-share screen for
 * the social row, and one chat and one timeline request carrying a scene and a thumbnail. A
 * missing package gets a toast and no start. show builds a fresh host and sheet each time. tap
 * clicks a target and draws frames until the slide-out closes the sheet, then runs the main looper
 * so the host's handler acts.
 */
package milero.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.database.MediaCache;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import milero.activity.AlbumActivity;
import milero.activity.AlbumActivityTest;
import milero.activity.R;
import milero.activity.share.ShareMultiActivity;
import milero.share.sns.SignIn;
import standin.Display;
import testsupport.TestPhotos;

/**
 * The share sheet as its hosts (album, review, gallery, collage) use it: shown over the host, and
 * when a tap has slid it out, the host's handler gets 9999, gives it the photo and calls
 * performShare.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePopupTest {

	private Application app;
	private File photo;
	/**
	 * Set by show and read by the host handler when 9999 arrives, so the handler acts on the
	 * latest sheet.
	 */
	private SharePopup sheet;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A 400 by 300 photo under DCIM/Camera. The chat test replaces it with a larger one
		// elsewhere.
		photo = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/share.jpg"), 400, 300);
	}

	private View show() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup root = (ViewGroup) host.findViewById(android.R.id.content);
		// A second view added to the content root and handed to the sheet with the root.
		FrameLayout dim = new FrameLayout(host);
		root.addView(dim);
		// Plays the host's part: on 9999 it gives the sheet the photo path and calls performShare,
		// which makes the share happen.
		Handler hostHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 9999) {
					sheet.setImagePath(photo.getPath());
					sheet.performShare();
				}
			}
		};
		sheet = new SharePopup(root, dim, host, hostHandler);
		sheet.show();
		// The sheet shows as a PopupWindow, so its views are reached through the application's
		// latest popup.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Selects the photo in the album and taps share: the album's own handler gets the sheet's 9999. */
	private AlbumActivity shareFromAlbum() throws Exception {
		// The photo goes into the media cache before the album starts, so the album's first grid
		// holds it at position 0.
		MediaCache.getInstance().addEntry(photo.getPath(), photo.getName(), photo.lastModified(), "", 0, null);
		AlbumActivity album = AlbumActivityTest.startAlbum();
		album.findViewById(R.id.button_select).performClick();
		AlbumActivityTest.tap(AlbumActivityTest.grid(album, 0), photo.getPath());
		album.findViewById(R.id.button_share).performClick();
		return album;
	}

	/** Taps a view of the sheet and lets its slide-out end: the sheet is drawn while it shows. */
	private void tap(View view) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		view.performClick();
		// At most 60 frames. When a target keeps the sheet open, as a missing app does, the loop
		// ends on the count.
		for (int frame = 0; frame < 60 && popup.isShowing(); frame++) {
			Display.settle(view.getRootView(), 1);
		}
		// Runs messages posted during the slide-out, such as the 9999 to the host's handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// A bare PackageInfo with only a name is enough for the package manager to report the
		// package as installed.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void appTargetSendsThePhotoToThatAppOnly() {
		install("com.whatsapp");
		View content = show();

		tap(content.findViewWithTag("com.whatsapp"));

		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getPackage());
		assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void mailAndMoreOpenChoosers() throws Exception {
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		// The mail activity is registered for ACTION_SEND_MULTIPLE of message/rfc822 in the
		// default category; the wrapped intent is then expected to name its package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("message/rfc822");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

		tap(show().findViewWithTag("com.mail"));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", email.getPackage());
		// The first recipient and the one-photo stream list are read from the wrapped intent.
		assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Uri.fromFile(photo), email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

		// A new sheet is shown because the previous tap closed the old one.
		tap(show().findViewById(R.id.share_more));
		chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void socialRowOpensMultiShareWithThePhoto() {
		// Signs in only this network, so its icon is enabled and the other stays disabled.
		SignIn.as("twitter");
		View content = show();
		// Outside the Chinese locales the row shows Facebook and Twitter: only Twitter is signed in.
		ViewGroup icons = (ViewGroup) content.findViewById(R.id.share_social_layout);
		assertFalse(icons.getChildAt(0).isEnabled());
		assertTrue(icons.getChildAt(1).isEnabled());

		tap(content.findViewById(R.id.share_socail_layout));

		Intent multi = shadowOf(app).getNextStartedActivity();
		assertEquals(ShareMultiActivity.class.getName(), multi.getComponent().getClassName());
		ArrayList<String> paths = multi.getStringArrayListExtra("image_paths");
		assertEquals(photo.getPath(), paths.get(0));
	}

	@Test
	public void weChatTargetsSendTheImageToChatOnceAndTimeline() throws Exception {
		// A 1024-pixel-wide photo in another folder, so the thumbnail must be scaled down.
		photo = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "MileRo/IMG_1.jpg"), 1024, 768);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.versionCode = 553779201;
		shadowOf(app.getPackageManager()).installPackage(weChat);

		// This case shares from the album, whose own handler answers 9999, rather than from show's
		// host.
		AlbumActivity album = shareFromAlbum();
		tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("com.tencent.mm.friends"));
		Intent chat = shadowOf(app).getNextStartedActivity();
		// one request: sharing hides the sheet, closed by then, again; no second request follows
		Display.settle(album, 60);
		assertNull(shadowOf(app).getNextStartedActivity());
		// The timeline target is tapped on a fresh sheet over a plain host.
		tap(show().findViewWithTag("com.tencent.mm.group"));
		Intent timeline = shadowOf(app).getNextStartedActivity();

		assertEquals("com.tencent.mm", chat.getPackage());
		assertEquals("send_message", chat.getStringExtra("wx_command"));
		// Scene 0 marks the chat request, and scene 1 below marks the timeline request.
		assertEquals(0, chat.getIntExtra("wx_scene", -1));
		assertEquals(photo.getPath(), chat.getStringExtra("wx_image_path"));
		byte[] thumb = chat.getByteArrayExtra("wx_thumb_data");
		// The thumbnail is under 30 KB and decodes 256 pixels wide from the 1024-pixel photo.
		assertTrue(thumb.length < 30 * 1024);
		assertEquals(256, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		assertEquals(1, timeline.getIntExtra("wx_scene", -1));
		assertEquals(photo.getPath(), timeline.getStringExtra("wx_image_path"));
	}

	@Test
	public void missingAppKeepsTheSheetOpen() {
		View content = show();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();

		// No package by this name is installed in this test.
		tap(content.findViewWithTag("com.instagram.android"));

		// The sheet stays showing, nothing is started, and the not-installed string is the latest
		// toast.
		assertTrue(popup.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.app_not_install), ShadowToast.getTextOfLatestToast());
	}
}
