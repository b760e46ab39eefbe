/*
 * Runs the OAuth 1.0a sign-in against Tumblr and sends signed multipart POST requests to its API.
 * getOauthUrl fetches a request token with a signed GET whose parameters sit in the query string,
 * keeps the token and its secret in fields, and returns the authorize URL. handleOauthResult must
 * be called later on the same instance, because it signs the access-token exchange with that
 * stored secret; it then saves the access token through oAuthHelper and looks up the blog name.
 * getUserName and invokeOpenApi call each other, which ends because the user-info URL holds no
 * USER_NAME placeholder.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.CommonUtil;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareMultipartEntity;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * Tumblr 扩展实现类
 * 
 */
public class TumblrHelper extends ShareHelper implements SnsProtocol {

	private final String URL_REQUEST_TOKEN = "https://www.tumblr.com/oauth/request_token";
	private final String URL_AUTHORIZE = "https://www.tumblr.com/oauth/authorize";
	private final String URL_ACCESS_TOKEN = "https://www.tumblr.com/oauth/access_token";
	/**
	 * Set by a successful getOauthUrl and read by handleOauthResult; both stay null if the
	 * request-token call failed or was never made.
	 */
	private String request_token;
	private String request_token_secret;
	public static final String LOG_TAG = "=====> SNS-SDK-->Tumblr <=====";

	public TumblrHelper(Context context, String app_key, String app_secret,
			String callback) {
		super(context);
		// The same 1008 that getShareId returns identifies this network to the OAuth store.
		oAuthHelper = new OAuthHelper(1008, app_key,
				app_secret, callback, false, context);
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}

	@Override
	public String getOauthUrl() {
		String result = null;
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears the WebView cookie store, so the authorize page opened from the returned URL
		// starts without an earlier login session.
		cookieManager.removeAllCookie();

		ShareParameters params = new ShareParameters();
		params.addAll(CommonUtil.getBasicParams());
		params.add("oauth_consumer_key", oAuthHelper.getAppKey());
		params.add("oauth_callback", oAuthHelper.getRedirectUrl());
		// Seconds, not milliseconds: 1700000000123 ms divided by 1000 gives 1700000000.
		params.add("oauth_timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));

		// The signature base string is the method, the encoded URL and the encoded parameter list
		// joined by '&'. It is built before oauth_signature is added, so the signature never signs
		// itself.
		StringBuffer tmp = new StringBuffer("GET").append("&").append(
				HttpHelper.url_encode(URL_REQUEST_TOKEN)).append("&").append(
				HttpHelper.url_encode(HttpHelper.encode(params)));
		// No token secret exists yet, so only the app secret keys this signature.
		String signature = HttpHelper.generateSignture(tmp.toString(),
				oAuthHelper.getAppSecret(), null);

		tmp = new StringBuffer(URL_REQUEST_TOKEN).append("?").append(
				HttpHelper.encode(params));
		tmp.append("&oauth_signature=").append(
				HttpHelper.url_encode(signature));

		HttpClient httpClient = HttpHelper.createHttpClient(mContext, tmp
				.toString());
		HttpGet get = new HttpGet(tmp.toString());
		try {
			HttpResponse resp = httpClient.execute(get);
			if (resp.getStatusLine().getStatusCode() == 200) {
				Bundle bundle = CommonUtil.decodeUrlParams(EntityUtils
						.toString(resp.getEntity()));
				Log.i(LOG_TAG, "Get RequsetToken Successfully");

				request_token = bundle.getString("oauth_token");
				request_token_secret = bundle
						.getString("oauth_token_secret");

				// The token goes into the URL unescaped, exactly as the server returned it.
				result = new StringBuffer(URL_AUTHORIZE).append("?").append(
						"oauth_token=").append(request_token)
						.toString();
				return result;
			} else {
				Log.e(LOG_TAG, "Get RequestToken Unsuccessfully. "
						+ "status line: " + resp.getStatusLine() + "Response: "
						+ EntityUtils.toString(resp.getEntity()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached after a non-200 status or any exception, in which case result is still null.
		Log.e(LOG_TAG, "Get RequestToken Unsuccessfully.");
		return result;
	}

	@Override
	public boolean handleOauthResult(Bundle bundle) {
		if (bundle != null) {
			String verifier = bundle.getString("oauth_verifier");

			ShareParameters params = new ShareParameters();
			params.addAll(CommonUtil.getBasicParams());
			params.add("oauth_consumer_key", oAuthHelper.getAppKey());
			params.add("oauth_timestamp",
					String.valueOf(System.currentTimeMillis() / 1000));
			params.add("oauth_token", request_token);
			params.add("oauth_verifier", verifier);

			StringBuffer tmp = new StringBuffer("GET").append("&").append(
					HttpHelper.url_encode(URL_ACCESS_TOKEN)).append("&")
					.append(
							HttpHelper.url_encode(HttpHelper.encode(params)));
			// Now keyed with both the app secret and the request-token secret from getOauthUrl. A
			// mismatched or null secret gives a signature the server rejects.
			String signature = HttpHelper.generateSignture(tmp.toString(),
					oAuthHelper.getAppSecret(), request_token_secret);

			tmp = new StringBuffer(URL_ACCESS_TOKEN).append("?").append(
					HttpHelper.encode(params));
			tmp.append("&oauth_signature=").append(
					HttpHelper.url_encode(signature));

			HttpClient httpClient = HttpHelper.createHttpClient(mContext, tmp
					.toString());
			HttpGet get = new HttpGet(tmp.toString());
			try {
				HttpResponse resp = httpClient.execute(get);
				if (resp.getStatusLine().getStatusCode() == 200) {
					Bundle resultBundle = CommonUtil.decodeUrlParams(EntityUtils
							.toString(resp.getEntity()));
					Log
							.i(LOG_TAG, "Get AccessToken Successfully");
					// The access token is stored before getUserName because invokeOpenApi signs
					// with oAuthHelper.getAccessToken(). The first commit saves the tokens even if
					// the name lookup fails.
					oAuthHelper.setAccessToken(resultBundle
							.getString("oauth_token"));
					oAuthHelper.setAccessTokenSecret(resultBundle
							.getString("oauth_token_secret"));
					oAuthHelper.commitOAuthInfo();
					oAuthHelper.setUserName(getUserName());
					// Commits again to save the name. If the lookup failed, the name set here is
					// null.
					oAuthHelper.commitOAuthInfo();
					return true;
				} else {
					Log.e(LOG_TAG, "Get AccessToken Unsuccessfully. "
							+ "status line: " + resp.getStatusLine()
							+ "Response: "
							+ EntityUtils.toString(resp.getEntity()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			Log.e(LOG_TAG, "Get AccessToken Unsuccessfully.");
		}
		return false;
	}

	@Override
	public String invokeOpenApi(String url, String method,
			ShareParameters params, ShareTaskListener listener, ShareTask task) {
		String result = null;
		shareTaskListener = listener;
		shareTask = task;

		// Returns null when the inherited OAuth check fails, before any network work.
		if (!super.checkOAuth()) {
			return result;
		}

		StringBuffer tmp = null;
		// A USER_NAME placeholder in the URL is replaced by the stored blog name, fetched on
		// demand if absent. With no name available the call gives up and returns null.
		if (url.contains("USER_NAME")) {
			String username = oAuthHelper.getUserName();
			if (username == null)
				username = getUserName();
			if (username == null || username.equalsIgnoreCase("")) {
				return null;
			}

			url = url.replace("USER_NAME", username);
		}

		ShareParameters oauth_params = new ShareParameters();

		oauth_params.addAll(CommonUtil.getBasicParams());
		oauth_params.add("oauth_consumer_key", oAuthHelper.getAppKey());
		oauth_params.add("oauth_timestamp", String
				.valueOf(System.currentTimeMillis() / 1000));
		oauth_params.add("oauth_token", oAuthHelper.getAccessToken());

		ShareMultipartEntity multi_entity = new ShareMultipartEntity(listener,
				task);
		ArrayList<String> keys = params.getKeys();
		String key;
		try {
			for (int i = 0, size = keys.size(); i < size; i++) {
				key = keys.get(i);
				// "data" holds a file path and is uploaded as a file; other parameters are also signed
				if ("data".equals(key))
					multi_entity.addPart(key, new FileBody(new File(params
							.getValue(key))));
				else {
					// Plain fields are added to the signed list as well as to the body, so they
					// enter the signature base string. The file part is left out of the signature.
					oauth_params.add(key, params.getValue(key));
					multi_entity.addPart(key, new StringBody(
							params.getValue(key), Charset
									.forName("UTF-8")));
				}
			}
		} catch (Exception e) {
			// A failure while building parts is only printed, and the request is still sent with
			// whatever parts were added.
			e.printStackTrace();
		}

		tmp = new StringBuffer("POST").append("&").append(
				HttpHelper.url_encode(url)).append("&").append(
				HttpHelper.url_encode(HttpHelper.encode(oauth_params)));
		String signature = HttpHelper.generateSignture(tmp.toString(),
				oAuthHelper.getAppSecret(), oAuthHelper.getAccessTokenSecret());

		// The header is built from the same list that was signed, which now includes the form
		// fields.
		String header = HttpHelper.generateHttpAuthHeader(oauth_params,
				signature);
		HttpClient httpClient = HttpHelper.createHttpClient(mContext, url);
		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", header);
		try {
			post.setEntity(multi_entity);
			httpRequest = post;
			HttpResponse resp = httpClient.execute(post);
			StatusLine statusLine = resp.getStatusLine();
			result = EntityUtils.toString(resp.getEntity());
			Log.i(LOG_TAG, "Status Line-->" + statusLine);
			Log.i(LOG_TAG, "response-->" + result);
			// Both 200 and 201 count as success. Any other status, or an exception, makes the
			// method return null.
			if (statusLine.getStatusCode() == 201
					|| statusLine.getStatusCode() == 200) {
				Log.i(LOG_TAG, "Invoke openapi successfully. response-->"
						+ result);
				return result;
			}
			Log.e(LOG_TAG, "Invoke openapi successfully. response-->"
					+ result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		Log.e(LOG_TAG, "Invoke openapi successfully.");
		return null;
	}

	@Override
	public int getShareId() {
		return 1008;
	}

	@Override
	public String getShareName() {
		return "tumblr";
	}

	@Override
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}

	private String getUserName() {
		String userUrl = "https://api.tumblr.com/v2/user/info";
		// Passes the current listener and task back into invokeOpenApi, which stores them again.
		String result = invokeOpenApi(userUrl, "POST", new ShareParameters(),
				shareTaskListener, shareTask);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// getString(0) turns the first blog into its JSON text, which is then parsed for
				// its name field. An empty blogs array or a missing key throws, and the method
				// returns null.
				String blog = json.getJSONObject("response").getJSONObject(
						"user").getJSONArray("blogs").getString(0);
				String userName = JsonUtil.parseStringFromOneLevelJson(blog,
						"name");
				if (userName != null) {
					oAuthHelper.setUserName(userName);
					oAuthHelper.commitOAuthInfo();
					return userName;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
