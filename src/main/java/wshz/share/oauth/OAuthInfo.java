/*
 * Holds one account's authorization record and converts it to and from a JSON string whose keys
 * match the field names. The defaults are empty strings, false and the largest expiry, so a record
 * that was never authorized has no token and never counts as expired.
 */
package wshz.share.oauth;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthInfo {

	int shareId = 0;//分享类型的Id
	String userName = "";//登录用户的用户名
	String appKey = "";
	String appSecret = "";
	String redirectUrl = "";
	boolean canRefreshToken = false;//是否可以在授权到期后自动刷新
	String accessToken = "";//	access token
	String accessTokenSecret = "";

	String openId = "";
	String refreshToken = "";
	/**
	 * Seconds since the epoch; Long.MAX_VALUE means no expiry.
	 */
	long tokenExpiredTime = Long.MAX_VALUE;

	/**
	 * Used only by readFromJsonString, which fills the fields from JSON.
	 */
	private OAuthInfo() {

	}

	public OAuthInfo(int shareId, String appKey, String appSecret,
			String redirectUrl, boolean canRefreshToken) {
		super();
		this.shareId = shareId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUrl = redirectUrl;
		this.canRefreshToken = canRefreshToken;
	}

	public String writeToJsonString() {

		JSONObject json = new JSONObject();
		try {
			json.put("shareId", shareId);
			json.put("userName", userName);
			// Null strings are written as empty strings, so these fields never read back as null.
			json.put("appKey", (appKey == null) ? "" : appKey);
			json.put("appSecret", (appSecret == null) ? "" : appSecret);
			json.put("redirectUrl", (redirectUrl == null) ? "" : redirectUrl);
			json.put("canRefreshToken", canRefreshToken);
			json.put("accessToken", accessToken == null ? "" : accessToken);
			json.put("accessTokenSecret", (accessTokenSecret == null) ? ""
					: accessTokenSecret);
			json.put("openId", (openId == null) ? "" : openId);
			json.put("refreshToken", (refreshToken == null) ? "" : refreshToken);
			json.put("tokenExpiredTime", tokenExpiredTime);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Keys missing from the JSON keep the defaults, so partial strings still load. Any parse or
	 * type error makes the result null rather than a half-filled record, and OAuthHelper then
	 * treats it as having no saved record.
	 */
	public static OAuthInfo readFromJsonString(String jsonString) {

		OAuthInfo info = new OAuthInfo();
		try {
			JSONObject json = new JSONObject(jsonString);

			if (json.has("shareId")) {
				info.shareId = json.getInt("shareId");
			}
			if (json.has("userName")) {
				info.userName = json.getString("userName");
			}
			if (json.has("appKey")) {
				info.appKey = json.getString("appKey");
			}
			if (json.has("appSecret")) {
				info.appSecret = json.getString("appSecret");
			}
			if (json.has("redirectUrl")) {
				info.redirectUrl = json.getString("redirectUrl");
			}
			if (json.has("canRefreshToken")) {
				info.canRefreshToken = json.getBoolean("canRefreshToken");
			}
			if (json.has("accessToken")) {
				info.accessToken = json.getString("accessToken");
			}
			if (json.has("accessTokenSecret")) {
				info.accessTokenSecret = json.getString("accessTokenSecret");
			}
			if (json.has("openId")) {
				info.openId = json.getString("openId");
			}
			if (json.has("refreshToken")) {
				info.refreshToken = json.getString("refreshToken");
			}
			if (json.has("tokenExpiredTime")) {
				info.tokenExpiredTime = json.getLong("tokenExpiredTime");
			}

		} catch (Exception e) {
			info = null;
			e.printStackTrace();
		}

		return info;
	}

}
