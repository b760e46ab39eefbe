/*
 * Keeps one SnsShareBase per network key for the whole process. getProviderByName returns the
 * cached provider or builds one through createProvider, which pairs each network's share class
 * with its helper and a redirect address ending in the key. getProviderById first maps the id to
 * its key through ShareUtils.
 */
package milero.share.sns;

import android.content.Context;

import java.util.HashMap;

import wshz.share.sns.DoubanHelper;
import wshz.share.sns.FacebookHelper;
import wshz.share.sns.InstagramHelper;
import wshz.share.sns.SinaHelper;
import wshz.share.sns.SohuHelper;
import wshz.share.sns.TencentHelper;
import wshz.share.sns.TumblrHelper;
import wshz.share.sns.TwitterHelper;

/**
 * Hands out one provider per network for the whole process, so an upload can be cancelled
 * through the same helper that runs it and a sign-in is seen by every screen.
 */
public class SnsFactory {

	/**
	 * Where each network sends the browser back after sign-in; the OAuth page watches for it.
	 */
	private static final String REDIRECT_URL = "http://oauth.example/callback/";

	/**
	 * Keyed by network key; all access goes through the synchronized getProviderByName.
	 */
	private static final HashMap<String, SnsShareBase> providers = new HashMap<String, SnsShareBase>();

	public static synchronized SnsShareBase getProviderByName(Context context, String name) {
		SnsShareBase provider = providers.get(name);
		if (provider == null) {
			// Providers are built with the application context, so a cached provider never keeps
			// an activity alive.
			provider = createProvider(context.getApplicationContext(), name);
			// A null result is not cached, so an unknown key is tried again on every call and
			// keeps returning null.
			if (provider != null) {
				providers.put(name, provider);
			}
		}
		return provider;
	}

	public static SnsShareBase getProviderById(Context context, int id) {
		// An unknown id maps to a null key, so this returns null.
		return getProviderByName(context, ShareUtils.getSnsName(id));
	}

	private static SnsShareBase createProvider(Context c, String name) {
		if (name == null) {
			return null;
		}
		// Each network gets its own redirect address: the shared base followed by the key, such as
		// "sina".
		String redirect = REDIRECT_URL + name;
		if (name.equals("sina")) {
			return new SinaShare(c, new SinaHelper(c, "YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", redirect));
		} else if (name.equals("tencent")) {
			return new TencentShare(c, new TencentHelper(c, "YOUR_TENCENT_APP_KEY", "YOUR_TENCENT_APP_SECRET", redirect));
		} else if (name.equals("twitter")) {
			return new TwitterShare(c, new TwitterHelper(c, "YOUR_TWITTER_APP_KEY", "YOUR_TWITTER_APP_SECRET", redirect));
		} else if (name.equals("facebook")) {
			return new FacebookShare(c, new FacebookHelper(c, "YOUR_FACEBOOK_APP_ID", "YOUR_FACEBOOK_APP_SECRET", redirect));
		} else if (name.equals("tumblr")) {
			return new TumblrShare(c, new TumblrHelper(c, "YOUR_TUMBLR_APP_KEY", "YOUR_TUMBLR_APP_SECRET", redirect));
		} else if (name.equals("sohu")) {
			return new SohuShare(c, new SohuHelper(c, "YOUR_SOHU_APP_KEY", "YOUR_SOHU_APP_SECRET", redirect));
		} else if (name.equals("douban")) {
			return new DoubanShare(c, new DoubanHelper(c, "YOUR_DOUBAN_APP_KEY", "YOUR_DOUBAN_APP_SECRET", redirect));
		} else if (name.equals("instagram")) {
			return new InstagramShare(c, new InstagramHelper(c, "YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", redirect));
		}
		// Keys not listed above have no provider.
		return null;
	}
}
