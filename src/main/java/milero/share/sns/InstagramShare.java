package milero.share.sns;

import android.content.Context;

import wshz.share.ShareParameters;
import wshz.share.sns.InstagramHelper;
import wshz.share.utils.ShareTask;

/**
 * Instagram: photo posts with a caption.
 */
public class InstagramShare extends SnsShareBase {

	public InstagramShare(Context context, InstagramHelper helper) {
		super(context, helper, 4 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "https://api.instagram.com/v1/media/upload";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("caption", text);
		params.add("image", path);
		// The helper sends the parameters as given, without the token.
		params.add("access_token", helper.getAccessToken());
		return params;
	}
}
