/*
 * Checks the feedback chat screen under Robolectric by building the activity, typing into its
 * message field, clicking send, and pumping the main looper until the list adapter holds the
 * expected number of items. A second activity built afterwards stands for a later visit, showing
 * what the chat reloads: the sent text, a reply of type 2 that contains it, and a notification
 * that opens the chat again. The empty-message test runs the same steps and expects the count to
 * stay at one on both visits.
 */
package com.baidu.android.feedback.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.android.feedback.message.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	/**
	 * Resolves a view id by its resource name at run time; Resources.getIdentifier returns 0 when
	 * no id has that name.
	 */
	private static int id(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/** The chat as Home's feedback button opens it. */
	private static FeedbackActivity openChat() {
		// setup() drives the activity through create, start and resume, so its views and first
		// list contents exist on return.
		return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
	}

	/**
	 * Takes in the feedback server's answers until the chat shows count messages, or for three
	 * seconds.
	 */
	private static void waitFor(FeedbackActivity chat, int count) throws InterruptedException {
		// Runs at most 300 rounds of a 10 ms sleep, about three seconds. Idling the main looper
		// runs tasks posted from background threads, so server answers reach the adapter. A
		// timeout does not fail here; the assertions after the call do.
		for (int i = 0; i < 300 && chat.listView.getAdapter().getCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns each item's content in adapter order, and expects every item to be a ChatMessage.
	 */
	private static List<String> shown(FeedbackActivity chat) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < chat.listView.getAdapter().getCount(); i++) {
			texts.add(((ChatMessage) chat.listView.getAdapter().getItem(i)).getContent());
		}
		return texts;
	}

	@Test
	public void aSentMessageIsShownAndTheServersReplyComesWithTheNextVisit() throws Exception {
		FeedbackActivity chat = openChat();
		// No history yet: the greeting alone.
		assertEquals(1, chat.listView.getAdapter().getCount());

		EditText input = (EditText) chat.findViewById(id(chat, "bd_fb_et_sendmessage"));
		// Gives the input field focus before the click, as a user typing into it would.
		shadowOf(chat).setCurrentFocus(input);
		input.setText("The timer is too short");
		chat.findViewById(id(chat, "bd_fb_btn_send")).performClick();
		waitFor(chat, 2);
		assertEquals("The timer is too short", shown(chat).get(1));
		// After a send, the field is emptied.
		assertEquals("", input.getText().toString());

		// On the new visit the greeting is no longer at index 0: the list holds only the sent
		// message and the server's reply, which repeats its text.
		FeedbackActivity again = openChat();
		waitFor(again, 2);
		List<String> texts = shown(again);
		assertEquals(2, texts.size());
		assertEquals("The timer is too short", texts.get(0));
		assertTrue(texts.get(1), texts.get(1).contains("The timer is too short"));
		assertEquals(2, ((ChatMessage) again.listView.getAdapter().getItem(1)).getType());
		// The new reply is told to the app, which posts a notification that opens the chat.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id R.string.app_name.
		Notification notification = shadowOf(notifications).getNotification(R.string.app_name);
		assertNotNull(notification);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		FeedbackActivity chat = openChat();

		shadowOf(chat).setCurrentFocus(chat.findViewById(id(chat, "bd_fb_et_sendmessage")));
		chat.findViewById(id(chat, "bd_fb_btn_send")).performClick();
		// The count never reaches 2 here, so this waits the full three seconds, leaving time for a
		// wrongly sent message to appear before the checks.
		waitFor(chat, 2);

		assertEquals(1, chat.listView.getAdapter().getCount());
		FeedbackActivity again = openChat();
		waitFor(again, 2);
		assertEquals(1, again.listView.getAdapter().getCount());
	}
}
