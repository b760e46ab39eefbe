/*
 * Runs the OAuth 1.0a sign-in against Twitter and sends signed API requests, putting every OAuth
 * value in an Authorization header. getRequestParams builds the common oauth_ set. getOauthUrl
 * POSTs for a request token, stores it with its secret, and returns an authenticate URL.
 * handleOauthResult exchanges the verifier for an access token, signs with the stored secret, and
 * takes the screen name from the same response. invokeOpenApi signs GETs with their query
 * parameters included, but sends other methods as multipart POSTs whose body fields stay out of
 * the signature.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.CommonUtil;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.ShareLogPrinter;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * Twitter 扩展实现类
 * 
 * 
 */
public class TwitterHelper extends ShareHelper implements SnsProtocol {

	private final String URL_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private final String URL_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	private final String LOG_TAG = "=====> SNS-SDK-->Twitter <=====";
	/**
	 * Filled by a successful getOauthUrl and needed by handleOauthResult on the same instance.
	 * Otherwise they stay null.
	 */
	private String request_token;
	private String request_token_secret;

	public TwitterHelper(Context context, String app_key, String app_secret,
			String callback) {
		super(context);
		// Registers this network with OAuth id 1003, the same value getShareId returns.
		oAuthHelper = new OAuthHelper(1003, app_key,
				app_secret, callback, false,
				context);
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}

	@Override
	public String getOauthUrl() {
		String result = null;
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears the WebView cookie store, so the authenticate page does not reuse an earlier
		// login.
		cookieManager.removeAllCookie();

		ShareParameters params = getRequestParams(oAuthHelper.getAppKey(),
				null, oAuthHelper.getRedirectUrl());

		String oauth_signture_base;
		StringBuffer tmp = new StringBuffer("POST").append("&").append(
				HttpHelper.url_encode(URL_REQUEST_TOKEN)).append("&").append(
				HttpHelper.url_encode(HttpHelper.encode(params)));
		oauth_signture_base = tmp.toString();
		Log
				.i(LOG_TAG, "signture based string when get RequestToken-->"
						+ oauth_signture_base);
		// Signed with the app secret alone, because no token secret exists at this stage.
		String signature = HttpHelper.generateSignture(oauth_signture_base,
				oAuthHelper.getAppSecret(), null);
		String header = HttpHelper.generateHttpAuthHeader(params, signature);
		HttpClient httpClient = HttpHelper.createHttpClient(mContext,
				URL_REQUEST_TOKEN);
		HttpPost post = new HttpPost(URL_REQUEST_TOKEN);
		post.setHeader("Authorization", header);
		try {
			HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() == 200) {
				Bundle bundle = CommonUtil.decodeUrlParams(EntityUtils
						.toString(resp.getEntity()));
				Log.i(LOG_TAG, "Get RequsetToken Successfully");

				request_token = bundle.getString("oauth_token");
				request_token_secret = bundle
						.getString("oauth_token_secret");

				// Uses the same oauth_token value that was stored in request_token.
				result = new StringBuffer(
						"https://api.twitter.com/oauth/authenticate").append(
						"?").append("oauth_token=").append(
						bundle.get("oauth_token")).toString();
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
		Log.e(LOG_TAG, "Get RequestToken Unsuccessfully.");
		return result;

	}

	/**
	 * Keys are added in alphabetical order. The callback is present only for the request-token
	 * step and the token only for the access-token step; a null argument omits that key.
	 */
	private ShareParameters getRequestParams(String app_key,
			String access_token, String callback) {
		ShareParameters params = new ShareParameters();
		if (callback != null)
			params.add("oauth_callback", callback);
		params.add("oauth_consumer_key", app_key);
		params.add("oauth_nonce", String.valueOf(CommonUtil
				.generateNonce(32)));
		params.add("oauth_signature_method", "HMAC-SHA1");
		// Whole seconds: 1700000000123 ms gives 1700000000.
		params.add("oauth_timestamp", String.valueOf(System
				.currentTimeMillis() / 1000));
		if (access_token != null)
			params.add("oauth_token", access_token);
		params.add("oauth_version", "1.0");
		return params;
	}

	@Override
	public boolean handleOauthResult(Bundle bundle) {
		if (bundle != null) {
			String verifier = bundle.getString("oauth_verifier");
			ShareParameters params = getRequestParams(oAuthHelper.getAppKey(),
					request_token, null);
			params.add("oauth_verifier", verifier);

			String oauth_signture_base;
			StringBuffer tmp = new StringBuffer("POST").append("&").append(
					HttpHelper.url_encode(URL_ACCESS_TOKEN)).append("&")
					.append(
							HttpHelper.url_encode(HttpHelper.encode(params)));
			oauth_signture_base = tmp.toString();
			Log.i(LOG_TAG, "signture based string when get AccessToken-->"
					+ params);
			// Keyed with the app secret and the request-token secret. The request must come from
			// the same instance that ran getOauthUrl.
			String signature = HttpHelper.generateSignture(
					oauth_signture_base, oAuthHelper.getAppSecret(),
					request_token_secret);
			String header = HttpHelper.generateHttpAuthHeader(params, signature);
			HttpClient httpClient = HttpHelper.createHttpClient(mContext,
					URL_ACCESS_TOKEN);
			HttpPost post = new HttpPost(URL_ACCESS_TOKEN);
			post.setHeader("Authorization", header);
			try {
				HttpResponse resp = httpClient.execute(post);
				if (resp.getStatusLine().getStatusCode() == 200) {
					Bundle resp_bundle = CommonUtil.decodeUrlParams(EntityUtils
							.toString(resp.getEntity()));
					Log.i(LOG_TAG, "Get AccessToken Successfully");
					String access_token = resp_bundle
							.getString("oauth_token");
					// A 200 response without oauth_token falls through to the failure log and
					// returns false.
					if (access_token != null) {
						oAuthHelper.setAccessToken(access_token);
						oAuthHelper.setAccessTokenSecret(resp_bundle
								.getString("oauth_token_secret"));

						// The access-token response carries screen_name, so no separate user
						// lookup is needed.
						String userName = resp_bundle.getString("screen_name");
						oAuthHelper.setUserName(userName);
						oAuthHelper.commitOAuthInfo();
						return true;
					}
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
		}
		// Also reached when the bundle is null, an exception occurs, or the status is not 200.
		Log.e(LOG_TAG, "Get AccessToken Unsuccessfully");
		return false;
	}

	@Override
	public int getShareId() {
		return 1003;
	}

	@Override
	public String getShareName() {
		return "twitter";
	}

	@Override
	public String invokeOpenApi(String url, String method,
			ShareParameters params, ShareTaskListener listener, ShareTask task) {
		String result = null;
		shareTaskListener = listener;
		shareTask = task;
		
		if (!super.checkOAuth()) {
			return null;
		}
		
		StringBuffer tmp = new StringBuffer();
		tmp.append(url);
		ShareParameters oauth_header_params = new ShareParameters();
		oauth_header_params.add("oauth_consumer_key", oAuthHelper
				.getAppKey());
		oauth_header_params.add("oauth_nonce", String.valueOf(CommonUtil
				.generateNonce(32)));
		oauth_header_params.add("oauth_signature_method", "HMAC-SHA1");
		oauth_header_params.add("oauth_timestamp", String.valueOf(System
				.currentTimeMillis() / 1000));
		oauth_header_params.add("oauth_token", oAuthHelper
				.getAccessToken());
		oauth_header_params.add("oauth_version", "1.0");
		// include_entities is signed, so its value must match the query string added below: false
		// for GET, true for any other method (sent as POST).
		oauth_header_params.add("include_entities", method
				.equalsIgnoreCase("GET") ? "false" : "true");

		HttpUriRequest request = null;

		if (method.equalsIgnoreCase("GET")) {
			// For GET, the caller's parameters join the signed list because they travel in the
			// query string. media[] is dropped, since a file path is not a query value to sign.
			oauth_header_params.addAll(params);
			if (oauth_header_params.getValue("media[]") != null)
				oauth_header_params.remove("media[]");
			tmp = new StringBuffer("GET").append("&").append(
					HttpHelper.url_encode(tmp.toString())).append("&")
					.append(
							HttpHelper.url_encode(HttpHelper
									.encode(oauth_header_params)));
			String signature = HttpHelper.generateSignture(tmp.toString(),
					oAuthHelper.getAppSecret(), oAuthHelper
							.getAccessTokenSecret());

			// The URL actually requested is the base URL, '?', the encoded caller parameters and
			// &include_entities=false. The signed base string, by contrast, used the bare URL.
			tmp = new StringBuffer();
			tmp.append(url).append("?");
			tmp.append(HttpHelper.encode(params)).append("&").append(
					"include_entities=false");

			// The Authorization header is built from the combined list, so it carries the caller's
			// parameters as well as the oauth_ values.
			String header = HttpHelper.generateHttpAuthHeader(
					oauth_header_params, signature);
			request = new HttpGet(tmp.toString());
			request.setHeader("Authorization", header);

		} else {
			// Fields in a multipart body are not part of the OAuth 1.0 signature base. Only the
			// oauth_ values and include_entities are signed.
			tmp = new StringBuffer("POST").append("&").append(
					HttpHelper.url_encode(tmp.toString())).append("&").append(
					HttpHelper.url_encode(HttpHelper.encode(oauth_header_params)));
			String signature = HttpHelper.generateSignture(tmp.toString(),
					oAuthHelper.getAppSecret(), oAuthHelper
							.getAccessTokenSecret());

			tmp = new StringBuffer();
			tmp.append(url).append("?");
			tmp.append("include_entities=true");

			request = new HttpPost(tmp.toString());
			MultipartEntity multi_entity = new MultipartEntity();

			try {
				ArrayList<String> keys = params.getKeys();
				for (String key : keys) {
					// media[] holds a file path and is uploaded as a file. status is sent as UTF-8
					// text. Other fields use StringBody's single-argument default charset.
					if (key.equals("media[]")) {
						multi_entity.addPart(key, new FileBody(new File(params
								.getValue(key))));
					} else if (key.equals("status")) {
						multi_entity.addPart(key, new StringBody(
								params.getValue(key), Charset
										.forName("UTF-8")));
					} else {
						multi_entity
								.addPart(key, new StringBody(params
										.getValue(key)));
					}
				}
			} catch (Exception e) {
				// A failure while adding parts is only printed, and the POST is still sent.
				e.printStackTrace();
			}
			((HttpPost) request).setEntity(multi_entity);
			// Kept in the inherited httpRequest field before the call runs.
			httpRequest = (HttpPost) request;
			String header = HttpHelper.generateHttpAuthHeader(
					oauth_header_params, signature);
			request.setHeader("Authorization", header);
		}

		// At this point tmp holds the final request URL with its query string, in both branches.
		HttpClient httpClient = HttpHelper.createHttpClient(mContext, tmp
				.toString());
		try {
			HttpResponse resp = httpClient.execute(request);
			StatusLine status_line = resp.getStatusLine();
			result = EntityUtils.toString(resp.getEntity());
			ShareLogPrinter.i(LOG_TAG, "status line-->" + status_line);
			ShareLogPrinter.i(LOG_TAG, "url --> " + tmp.toString());
			ShareLogPrinter.i(LOG_TAG, "Result-->" + result);
			// Only 200 counts as success here. Any other status returns null after logging the
			// body.
			if (status_line.getStatusCode() == 200) {
				ShareLogPrinter.i(LOG_TAG, "Successfully!");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		ShareLogPrinter.e(LOG_TAG, "Unsuccessfully!");
		return null;
	}

	/**
	 * Sorts the keys and joins them as key=value pairs separated by '&', without escaping. For
	 * example, {b=2, a=1} becomes "a=1&b=2". The loop runs params.size() times, indexing into the
	 * sorted key list.
	 */
	public static String encode(ShareParameters params) {
		ArrayList<String> keys = params.getKeys();
		Collections.sort(keys);
		StringBuilder buf = new StringBuilder();
		int count = params.size();
		String key;
		for (int i = 0; i < count; ++i) {
			key = keys.get(i);

			if (i == 0)
				buf.append(key).append("=").append(params.getValue(key));
			else
				buf.append("&").append(key).append("=").append(
						params.getValue(key));
		}

		return buf.toString();
	}

	@Override
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}
}
