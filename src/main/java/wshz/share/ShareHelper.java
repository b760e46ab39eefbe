/*
 * Defines the base for a microblog share target: a subclass supplies the OAuth URL, handles the
 * OAuth result and sends OpenAPI calls through invokeOpenApi, while this class forwards account,
 * token and state queries to the OAuthHelper it holds. Before a call, checkOAuth turns the
 * helper's state into a yes or no, trying refreshToken when the token has expired but can be
 * refreshed. The delegating methods dereference oAuthHelper, which the constructor leaves null, so
 * a subclass has to assign it first.
 */
package wshz.share;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.methods.HttpUriRequest;

import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.ShareTask;

/**
 * shareHelper是一个抽象类，用来描述分享到微型博客的行为以及行为的结果。
 * 
 */
public abstract class ShareHelper {

	public static final String LOG_TAG = "=====> SNS-SDK <=====";

	protected Context mContext;
	protected OAuthHelper oAuthHelper;
	/**
	 * The request in flight, if any; cancelFilePost aborts it and does nothing while it is null.
	 */
	protected HttpUriRequest httpRequest;
	protected ShareTask shareTask;
	protected ShareTaskListener shareTaskListener;

	public ShareHelper(Context context) {
		mContext = context;
	}

	public abstract String getOauthUrl();

	public abstract boolean handleOauthResult(Bundle bundle);

	public abstract int getShareId();

	public abstract String getShareName();
	
	public abstract String getShareLogKey();

	
	public abstract String invokeOpenApi(
			String urlPath, //OpenAPI 的地址路径
			String HttpMethod, //reuqest 属性的方法，GET 或 POST
			ShareParameters shareParameters, //request 的参数
			ShareTaskListener shareTaskListener, //用于回调
			ShareTask shareTask//封装了一个 OpenAPI 请求可能需要的参数
	);

	public boolean refreshToken(){//需要子类自己实现此方法
		return true;
	}
	
	public int getOAuthState() {
		return oAuthHelper.getOauthState();
	}
	
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo() ;
	}

	public void cancelFilePost() {
		if (httpRequest != null) {
			this.httpRequest.abort();
		}
	}
	
	/**
	 * Example: STATE_NEED_REFRESH with the default refreshToken gives true, STATE_UNAVAILABLE
	 * gives false, and STATE_OK or any unknown state gives true.
	 */
	protected boolean checkOAuth() {
		boolean checkOK;
		switch (oAuthHelper.getOauthState()) {

		case OAuthHelper.STATE_NEED_REFRESH:
			if (refreshToken()) {
				checkOK = true;
			} else {
				checkOK = false;
			}
			break;

		case OAuthHelper.STATE_UNAVAILABLE:
			checkOK = false;
			break;

		case OAuthHelper.STATE_OK:
		default:
			checkOK = true;
			break;
		}
		return checkOK;
	}

	public interface ProgressListener {
		public void transferred(long num);
	}

	public interface ShareTaskListener {
		public void onTaskAdded();

		public void onTaskStarted();

		public void onTaskFinished(ShareTask shareTask, boolean isOK);

		public void onAllTaskCleared();

		public void onAllTaskFinised();

		public void onTaskDeleted(ShareTask shareTask);

		public void onProgress(ShareTask shareTask);
	}
	
	public String getAccount(){
		return oAuthHelper.getUserName();
	}

	public String getAccessToken(){
		return oAuthHelper.getAccessToken();
	}

}
