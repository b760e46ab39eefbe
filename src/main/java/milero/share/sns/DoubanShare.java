/*
 * Douban's provider: posts text with a photo, and follow and friends stay unsupported.
 */
package milero.share.sns;

import android.content.Context;

import wshz.share.ShareParameters;
import wshz.share.sns.DoubanHelper;
import wshz.share.utils.ShareTask;

/**
 * Douban: broadcasts with a photo.
 */
public class DoubanShare extends SnsShareBase {

	public DoubanShare(Context context, DoubanHelper helper) {
		// A 3 MB limit on Wi-Fi; getMaxSize lowers it to 1 MB elsewhere.
		super(context, helper, 3 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "https://api.douban.com/shuo/v2/statuses/";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("text", text);
		// Passes the local file path under "image".
		params.add("image", path);
		return params;
	}
}
