/*
 * Posts a photo with a caption to the account's Tumblr blog as a "photo" post through the base
 * class's upload. Of the networks here, only this one sends the picture path in a field named
 * data.
 */
package milero.share.sns;

import android.content.Context;

import wshz.share.ShareParameters;
import wshz.share.sns.TumblrHelper;
import wshz.share.utils.ShareTask;

/**
 * Tumblr: photo posts on the account's blog (the helper puts in the blog name).
 */
public class TumblrShare extends SnsShareBase {

	public TumblrShare(Context context, TumblrHelper helper) {
		super(context, helper, 10 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		// USER_NAME stands literally in this path; nothing in this class replaces it.
		return "https://api.tumblr.com/v2/blog/USER_NAME.tumblr.com/post";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("type", "photo");
		params.add("caption", text);
		params.add("data", path);
		return params;
	}
}
