/*
 * Runs an OAuth 2.0 implicit login for this service, in which the redirect itself carries the
 * token, and then calls its open API. handleOauthResult copies the token, openid, refresh token,
 * expiry and name from the redirect bundle into oAuthHelper without any extra request.
 * invokeOpenApi adds the token and openid to every call, and it counts a call as successful only
 * when the status is 200 and the JSON errcode is 0. refreshToken swaps the stored refresh token
 * for a new access token.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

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
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class TencentHelper  extends ShareHelper implements SnsProtocol {

    private final String LOG_TAG = "=====> SNS-SDK-->Tencent <=====";

    private final String URL_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";

    private final String URL_ACCESS_TOKEN = "https://open.t.qq.com/cgi-bin/oauth2/access_token";
    
    public TencentHelper(Context context, String appKey, String appSecret, String redirectUrl) {
        super(context);
        // The id 1001 goes to OAuthHelper with true as the flag, and getShareId returns the same
        // 1001.
        oAuthHelper = new OAuthHelper(1001, appKey, appSecret, redirectUrl, true, context);
    }


    @Override
    public String getOauthUrl() {
        ShareParameters urlParams = new ShareParameters();
        urlParams.add("client_id", oAuthHelper.getAppKey());
        urlParams.add("redirect_uri", oAuthHelper.getRedirectUrl());
        // Asks for the token in the redirect itself, which is why handleOauthResult makes no
        // exchange request.
        urlParams.add("response_type", "token");
        urlParams.add("wap", "2");

        StringBuffer urlBuilder = new StringBuffer(URL_AUTHORIZE)
                .append("?").append(HttpHelper.encode(urlParams));

        return urlBuilder.toString();
    }

    @Override
    public boolean handleOauthResult(Bundle bundle) {

        // Returns false, and logs the failure, when the bundle is null or has no access_token.
        if (bundle != null) {
            String accessToken = bundle.getString("access_token");
            if (accessToken != null) {
                oAuthHelper.setAccessToken(accessToken);
                oAuthHelper.setOpenId(bundle.getString("openid"));
                oAuthHelper.setRefreshToken(bundle.getString("refresh_token"));
                // expires_in must be numeric; if it is missing or not a number, Long.parseLong
                // throws, and this method does not catch it.
                oAuthHelper.setTokenExpiredTime(Long
                        .parseLong(bundle
                                .getString("expires_in")));
                oAuthHelper.commitOAuthInfo();
                // The user name is taken from the "name" key of the redirect bundle, so no profile
                // call is needed.
                oAuthHelper.setUserName( bundle.getString("name"));
                oAuthHelper.commitOAuthInfo();
                return true;
            }

        }

        Log.e(LOG_TAG, "Get AccessToken Unsuccessfully.");
        return false;
    }

    @Override
    public String invokeOpenApi(String url, String method, ShareParameters urlParams,
                                 ShareTaskListener listener, ShareTask task) {
        String result = null;
        super.shareTaskListener = listener;
        super.shareTask = task;

        // When the superclass reports no usable authorization, no request is sent and null is
        // returned.
        if(super.checkOAuth())
        {
      
            // These five fields are added to the caller's urlParams object in place on every call.
            urlParams.add("format", "json");
            urlParams.add("oauth_consumer_key", oAuthHelper.getAppKey());
            urlParams.add("access_token", oAuthHelper.getAccessToken());
            urlParams.add("oauth_version", "2.a");
            urlParams.add("openid", oAuthHelper.getOpenId());

            StringBuffer urlBuilder = new StringBuffer(url);
            HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuilder.toString());
            HttpUriRequest request;
            if (method.equalsIgnoreCase("GET")) {
                urlBuilder.append("?").append(HttpHelper.encode(urlParams));
                request = new HttpGet(urlBuilder.toString());
            } else if (method.equalsIgnoreCase("POST")) {
                HttpPost post = new HttpPost(urlBuilder.toString());
                request = post;
                // Every POST body comes from HttpHelper.prepareEntity, which is passed the
                // listener and task.
                post.setEntity(HttpHelper.prepareEntity(urlParams,listener,task));
                httpRequest = request;
            } else {
                request = null;
            }

            try {
                HttpResponse httpResponse = httpClient.execute(request);
                StatusLine statusLine = httpResponse.getStatusLine();
                String response = EntityUtils.toString(httpResponse.getEntity());

                Log.i(LOG_TAG, "Invoke open api-->" + url + ", StatusLine-->" + statusLine);
                Log.i(LOG_TAG, "respone-->" + response
                );

                // HTTP 200 alone is not success: the body must also have errcode 0. For example, a
                // 200 reply with a nonzero errcode falls through and returns null.
                if (statusLine.getStatusCode() == 200) {
                    int jsonResult = JsonUtil
                            .parseIntFromOneLevelJson(response, "errcode");

                    if (jsonResult == 0) {
                        return response;
                    }

                }
                Log.e(LOG_TAG, "Invoke open Unsuccessfully!");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            Log.i(LOG_TAG, "Invoke open Unsuccessfully!");

        }
        // result is never assigned, so every path that does not return inside the try ends here
        // with null.
        return result;
    }

    @Override
    public String getShareLogKey() {
         return oAuthHelper.getRedirectUrl();
    }
    @Override
    public int getShareId() {
        return 1001;
    }

    @Override
    public String getShareName() {
        return "tencent";
    }


    @Override
    public void removeTokenInfo() {
    	oAuthHelper.removeOAuthInfo();
    }


    /**
     * Sends client_id, the stored refresh token and grant_type as a POST to the token endpoint. On
     * success it replaces the token, refresh token and expiry, leaving openid and user name
     * unchanged. Returns false if the helper returns null or the reply has no access_token.
     */
    @Override
    public boolean refreshToken() {
        ShareParameters refreshTokenParams = new ShareParameters();

        refreshTokenParams.add("client_id", oAuthHelper.getAppKey());
        refreshTokenParams.add("refresh_token", oAuthHelper.getRefreshToken());
        refreshTokenParams.add("grant_type", "refresh_token");

        Bundle result = HttpHelper.getAccessTokenWithRefreshToken(mContext, URL_ACCESS_TOKEN, refreshTokenParams, "POST");
        if (result != null) {
            String access_token = result.getString("access_token");
            if (access_token != null) {
                oAuthHelper.setAccessToken(access_token);
                oAuthHelper.setRefreshToken(result.getString("refresh_token"));
                // A missing or non-numeric expires_in makes Long.parseLong throw before anything
                // is committed, although the new token and refresh token have already been set in
                // memory.
                oAuthHelper.setTokenExpiredTime(Long
                        .parseLong(result
                                .getString("expires_in")));
                oAuthHelper.commitOAuthInfo();
                return true;
            }
        }
        return false;
    }
}
