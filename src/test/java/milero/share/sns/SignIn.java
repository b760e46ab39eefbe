package milero.share.sns;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.camera.anim.PrefsUtil;

import org.robolectric.RuntimeEnvironment;

import wshz.share.ShareHelper;

/**
 * Signs a network in as the end of its sign-in page would: the network's helper gets the values
 * its redirect carries (and makes its own token requests to the stand-in server), then the flag
 * that the share screens set after a sign-in is set.
 */
public final class SignIn {

	private SignIn() {
	}

	public static SnsShareBase as(String network) {
		SnsShareBase sns = SnsFactory.getProviderByName(RuntimeEnvironment.getApplication(), network);
		ShareHelper helper = sns.getHelper();
		assertTrue(helper.handleOauthResult(redirect(helper)));
		if (network.equals("tencent")) {
			// Its redirect carries the token itself: the stand-in server's own comes by a refresh.
			assertTrue(helper.refreshToken());
		}
		PrefsUtil.putBoolean(network, true);
		return sns;
	}

	/** The values the network's redirect carries after the user allowed the app. */
	public static Bundle redirect(ShareHelper helper) {
		Bundle values = new Bundle();
		String network = helper.getShareName();
		if (network.equals("tencent")) {
			values.putString("access_token", "tencent-token");
			values.putString("openid", "camerafan");
			values.putString("refresh_token", "tencent-refresh");
			values.putString("expires_in", "604800");
			values.putString("name", "camerafan");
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
