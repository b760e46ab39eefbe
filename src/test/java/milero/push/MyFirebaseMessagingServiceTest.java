/*
 * Feeds the messaging service hand-built messages and reads the notification it posts with id 0. A
 * message with a notification payload is shown with its title and body. Its tap opens the launcher
 * screen with CLEAR_TOP. When the data also carries a marketurl, the tap instead opens a chooser
 * wrapping a view intent for that URL, aimed at the package that resolves it. A data-only message
 * posts nothing, even with a marketurl.
 */
package milero.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import milero.activity.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	/** A message as FCM hands it to the service: a notification payload and data entries. */
	private static RemoteMessage message(boolean withNotification, String marketUrl) {
		// Keys under gcm.n. make up the notification payload, with gcm.n.e set to mark that one is
		// present; other entries such as marketurl are data.
		Bundle bundle = new Bundle();
		bundle.putString("from", "sender");
		if (withNotification) {
			bundle.putString("gcm.n.e", "1");
			bundle.putString("gcm.n.title", "New filters");
			bundle.putString("gcm.n.body", "Ten new filters in the mall");
		}
		if (marketUrl != null) {
			bundle.putString("marketurl", marketUrl);
		}
		return new RemoteMessage(bundle);
	}

	private static Notification receive(RemoteMessage message) {
		// onMessageReceived is called directly on a created service, as the messaging library
		// would deliver a message.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing was posted under id 0, which the data-only test relies on.
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void aMessageIsNotifiedAndItsTapOpensTheApp() {
		Notification notification = receive(message(true, null));

		ShadowNotification shown = shadowOf(notification);
		assertEquals("New filters", shown.getContentTitle());
		assertEquals("Ten new filters in the mall", shown.getContentText());
		// getSavedIntent gives the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void withAMarketUrlTheTapOpensTheMarket() {
		String url = "market://details?id=com.example.partnerapp";
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		// One activity of com.example.market resolves the view intent for this URL, so the service
		// can aim the target at that package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), market);

		Notification notification = receive(message(true, url));

		Intent chooser = shadowOf(notification.contentIntent).getSavedIntent();
		// The chooser carries the view intent in EXTRA_INTENT.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(url, target.getDataString());
		assertEquals("com.example.market", target.getPackage());
	}

	@Test
	public void aDataOnlyMessageShowsNothing() {
		assertNull(receive(message(false, "market://details?id=com.example.partnerapp")));
	}
}
