/*
 * Tracks whether one share target's stored authorization can be used, and reads and writes that
 * authorization as JSON in a preference entry keyed by the share id as a string. The constructor
 * loads the entry, falls back to a fresh record, and computes the state once; setters change only
 * the record in memory until commitOAuthInfo writes it out. After construction the state changes
 * only in commitOAuthInfo, which marks it OK, and removeOAuthInfo, which marks it unavailable;
 * expiry is not checked again.
 */
package wshz.share.oauth;

import android.content.Context;

import wshz.share.utils.PreferencesHelper;

/**
 * OAuthHelper用于验证授权信息的有效性,并提供授权信息的存取。
 * 
 */
public class OAuthHelper {

	public final static int STATE_UNAVAILABLE = -1;//一些授权信息不存在或者授权过期且不能刷新
	public final static int STATE_NEED_REFRESH = 0;//授权过期但可以重新请求授权
	public final static int STATE_OK = 1;//授权有效

	private int shareId;
	private OAuthInfo oauthInfo;
	private PreferencesHelper mPreferencesHelper;
	private int oauthState = OAuthHelper.STATE_UNAVAILABLE;


	public OAuthHelper(int shareId, String appKey, String appSecret,
			String redirectUrl, boolean canRefreshToken, Context context) {

		mPreferencesHelper = PreferencesHelper.getPreferencesHelperSington(context);

		this.shareId = shareId;
		String infoString = mPreferencesHelper.getString(String.valueOf(shareId), null);
		if (infoString != null) {
			oauthInfo = OAuthInfo.readFromJsonString(infoString);
		}

		// Reached when no entry was saved or the saved JSON could not be parsed.
		if (oauthInfo == null) {
			oauthInfo = new OAuthInfo(shareId, appKey, appSecret, redirectUrl,
				canRefreshToken);
		}

		//开发者可能更改过appKey ，所以需要重新生成对象，并重新请求认证
		if (!oauthInfo.appKey.equalsIgnoreCase(appKey)) {//重新生成对象
			oauthInfo = new OAuthInfo(shareId, appKey, appSecret, redirectUrl,
					canRefreshToken);
		}

		init();
	}

	/**
	 * Expiry is in seconds since the epoch. Example: a token expiring at 1,000 with the clock at
	 * 1,001 s gives STATE_NEED_REFRESH if it can be refreshed and STATE_UNAVAILABLE if not; a null
	 * or empty token is unavailable whatever the time.
	 */
	private void init() {

		if (oauthInfo.accessToken == null || oauthInfo.accessToken.equals("")) {
			oauthState = STATE_UNAVAILABLE;
		} else {
			if (oauthInfo.tokenExpiredTime < (System.currentTimeMillis() / 1000)) {// 过期
				if (oauthInfo.canRefreshToken) {
					oauthState = STATE_NEED_REFRESH;
				} else {
					oauthState = STATE_UNAVAILABLE;
				}
			} else {// 授权有效
				oauthState = STATE_OK;
			}
		}
	}

	public String getAppKey() {
		return oauthInfo.appKey;
	}

	public String getAppSecret() {
		return oauthInfo.appSecret;
	}

	public String getRedirectUrl() {
		return oauthInfo.redirectUrl;
	}

	public void setAccessToken(String accessToken) {
		oauthInfo.accessToken = accessToken;
	}

	public String getAccessToken() {
		return oauthInfo.accessToken;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		oauthInfo.accessTokenSecret = accessTokenSecret;
	}

	public String getAccessTokenSecret() {
		return oauthInfo.accessTokenSecret;
	}

	public void setOpenId(String openId) {
		oauthInfo.openId = openId;
	}

	public String getOpenId() {
		return oauthInfo.openId;
	}

	public void setUserName(String userName) {
		oauthInfo.userName = userName;
	}

	public String getUserName() {
		return oauthInfo.userName;
	}

	public void setRefreshToken(String refreshToken) {
		oauthInfo.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return oauthInfo.refreshToken;
	}
	
	/**
	 * expiresIn is a lifetime in seconds, and 0 means no expiry; with the clock at 1,000,000 s and
	 * expiresIn 3600, the stored time is 1,003,600.
	 */
	public void setTokenExpiredTime(long expiresIn) {
		long expiredTime;
		if (expiresIn == 0) {
			expiredTime = Long.MAX_VALUE;
		} else {
			expiredTime = System.currentTimeMillis() / 1000 + expiresIn;
		}
		oauthInfo.tokenExpiredTime = expiredTime;
	}

	public long getTokenExpiredTime() {
		return oauthInfo.tokenExpiredTime;
	}

	public int getOauthState() {
		return oauthState;
	}

	public void commitOAuthInfo() {
		String info = oauthInfo.writeToJsonString();
		mPreferencesHelper.saveString(String.valueOf(shareId), info);
		oauthState = STATE_OK;
	}

	public void removeOAuthInfo() {
		mPreferencesHelper.remove(String.valueOf(shareId));
		oauthState = STATE_UNAVAILABLE;
	}


}
