package milero.share.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.camera.anim.PrefsUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;

/**
 * Signs a network in as the end of its sign-in page would: the network's helper gets the values
 * its redirect carries (from the stand-in server's page where it serves one, and makes its own
 * token requests to it), then the flag that the share screens set after a sign-in is set.
 */
public final class SignIn {

	private SignIn() {
	}

	public static SnsShareBase as(String network) {
		SnsShareBase sns = SnsFactory.getProviderByName(RuntimeEnvironment.getApplication(), network);
		ShareHelper helper = sns.getHelper();
		assertTrue(helper.handleOauthResult(redirect(helper)));
		PrefsUtil.putBoolean(network, true);
		return sns;
	}

	/** Opens a sign-in page as the browser would and returns where it redirects once allowed. */
	public static String allow(String page) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			return connection.getHeaderField("Location");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The values the network's redirect carries after the user allowed the app. */
	private static Bundle redirect(ShareHelper helper) {
		Bundle values = new Bundle();
		String network = helper.getShareName();
		if (network.equals("tencent") || network.equals("facebook")) {
			// The stand-in server plays their sign-in page.
			return HttpHelper.parseUrl(allow(helper.getOauthUrl()));
		} else if (network.equals("twitter")) {
			// OAuth 1: the page was opened with a request token.
			helper.getOauthUrl();
			values.putString("oauth_verifier", "verifier");
		} else {
			values.putString("code", "code-" + network);
		}
		return values;
	}
}
