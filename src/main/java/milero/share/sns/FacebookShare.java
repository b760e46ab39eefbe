/*
 * Facebook's provider: posts a photo with a message, and follow and friends stay unsupported.
 */
package milero.share.sns;

import android.content.Context;

import wshz.share.ShareParameters;
import wshz.share.sns.FacebookHelper;
import wshz.share.utils.ShareTask;

/**
 * Facebook: photos posted to the account's timeline album.
 */
public class FacebookShare extends SnsShareBase {

	public FacebookShare(Context context, FacebookHelper helper) {
		// A 4 MB limit on Wi-Fi; getMaxSize lowers it to 1 MB elsewhere.
		super(context, helper, 4 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		// Not a full URL; invokeOpenApi receives this relative path as it is.
		return "me/photos";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("message", text);
		params.add("source", path);
		return params;
	}
}
