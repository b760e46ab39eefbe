/*
 * Checks that the WeChat entry activity, started with a "get_message" command, passes the request
 * on to the capture screen with its transaction id and then finishes.
 */
package milero.activity.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milero.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void requestFromWeChatOpensTheCameraWithItsExtras() {
		// WeChat asks the app for a picture to send back.
		Intent request = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		request.putExtra("wx_command", "get_message");
		request.putExtra("wx_transaction", "req-17");

		// Only create() runs, so forwarding the request and finishing must both happen during
		// onCreate.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, request).create().get();

		// Reads the activity the entry screen started. If none was started, this is null and the
		// next line throws instead of failing an assertion.
		Intent capture = shadowOf(entry).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals("req-17", capture.getStringExtra("wx_transaction"));
		assertTrue(entry.isFinishing());
	}
}
