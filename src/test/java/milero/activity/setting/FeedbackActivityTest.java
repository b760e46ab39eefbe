/*
 * Checks the feedback screen's send path. A valid address and a suggestion produce an
 * ACTION_SENDTO mail intent that carries the merged log file as its stream and removes the source
 * log. An invalid address shows a toast and starts nothing, and a form with nothing to send leaves
 * the send button disabled. Robolectric only records started intents, so no mail app runs.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;

import java.io.File;
import java.io.FileWriter;

import milero.activity.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	/**
	 * Creates, starts and resumes a fresh screen, so that each test opens its own.
	 */
	private static FeedbackActivity open() {
		return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
	}

	@Test
	public void theMailGoesToSupportWithTheLogsMergedIntoOneFile() throws Exception {
		// The log is written before sending so that the merge has content to find.
		FileWriter log = new FileWriter(new File(MediaFiles.getLogDir(), "camera.log"));
		log.write("preview started\n");
		log.close();
		FeedbackActivity feedback = open();

		((EditText) feedback.findViewById(R.id.feedback_email_et)).setText("someone@mail.example");
		((EditText) feedback.findViewById(R.id.feedback_suggestion_et)).setText("More frames please");
		feedback.findViewById(R.id.send_butn).performClick();

		// Robolectric records the intent instead of launching it, and getNextStartedActivity hands
		// it out once.
		Intent mail = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		// The subject embeds the typed address between # marks.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("#someone@mail.example#"));
		assertEquals("More frames please", mail.getStringExtra(Intent.EXTRA_TEXT));
		File merged = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(FileUtils.readFileText(merged).contains("preview started"));
		// The source log no longer exists after sending, so its content now lives only in the
		// merged file.
		assertFalse(new File(MediaFiles.getLogDir(), "camera.log").exists());
	}

	@Test
	public void aBadAddressIsRefusedAndNothingToSendDisablesSending() {
		FeedbackActivity feedback = open();

		((EditText) feedback.findViewById(R.id.feedback_email_et)).setText("someone");
		feedback.findViewById(R.id.send_butn).performClick();
		// An address without a domain fails validation, starts no intent and shows the email_error
		// toast.
		assertNull(shadowOf(feedback).getNextStartedActivity());
		assertEquals(feedback.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.feedback_email_et)).setText("");
		// With the address cleared and the attach-log box clicked, the form has nothing to send,
		// so the button must be disabled.
		feedback.findViewById(R.id.attach_log_checkbox).performClick();
		assertFalse(feedback.findViewById(R.id.send_butn).isEnabled());
	}
}
