/*
 * Posts a photo with its text to Sohu Weibo: the base class runs the upload, and this class
 * supplies only the endpoint and the form fields status and pic.
 */
package milero.share.sns;

import android.content.Context;

import wshz.share.ShareParameters;
import wshz.share.sns.SohuHelper;
import wshz.share.utils.ShareTask;

/**
 * Sohu Weibo: photo posts.
 */
public class SohuShare extends SnsShareBase {

	public SohuShare(Context context, SohuHelper helper) {
		super(context, helper, 5 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "http://api.t.sohu.com/statuses/upload.json";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("status", text);
		params.add("pic", path);
		return params;
	}
}
