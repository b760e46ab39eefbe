/*
 * Runs the OAuth 2.0 authorization-code login for this service, then calls its open API with the
 * stored token. getOauthUrl builds the page that the login web view opens. handleOauthResult takes
 * the code from the redirect bundle and posts it to the token endpoint through invokeOpenApi. It
 * stores the token and expiry in oAuthHelper, then makes a second invokeOpenApi call through
 * getUserName to fetch the screen name. invokeOpenApi saves the listener and task on superclass
 * fields, and getUserName reads them back, so the token exchange has to run before getUserName.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * <b>APIs used</b>
 * <ul>
 * <li>URL_AUTHORIZE: https://open.weibo.cn/oauth2/authorize</li>
 * <li>URL_ACCESS_TOKEN: https://api.weibo.com/oauth2/access_token</li>
 * </ul>
 */
public class SinaHelper extends ShareHelper implements SnsProtocol{

    /**
     * API uri about Sina to get the authorization code to get access_token in the native web page.
     */
    private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://open.weibo.cn/oauth2/authorize";

    /**
     * API uri about Sina to get an access_token by the return code in the native web page after
     * successful authorization.
     */
    private final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";

    /**
     * Stays empty unless entries are written into it, and while empty getOauthUrl sends no scope
     * parameter.
     */
    private String[] permissions = {};
    public static final String LOG_TAG = "=====> SNS-SDK-->Sina <=====";
 

    /**
     * The id 1000 and the false flag go to OAuthHelper as they are, and getShareId returns the
     * same 1000.
     */
    public SinaHelper(Context context, String appKey, String appSecret, String redirectUrl) {
        super(context);
        oAuthHelper = new OAuthHelper(1000, appKey, appSecret, redirectUrl, false, context);
    }

    @Override
    public String getOauthUrl() {
        ShareParameters urlParams = new ShareParameters();
        if (permissions.length > 0) {

            // Sina Open API authorization request parameter scope: multiple permissions are
            // joined together, separated by commas.
            urlParams.add("scope", TextUtils.join(",", permissions));
        }

        // Creates the platform cookie sync singleton before the authorization page loads; later
        // calls to CookieSyncManager.getInstance need this instance to exist.
        CookieSyncManager.createInstance(mContext);

        // Add basic authorization code parameters.
        urlParams.add("client_id", oAuthHelper.getAppKey());
        // Asks for an authorization code rather than a token in the redirect, which is why
        // handleOauthResult has to exchange the code in a second request.
        urlParams.add("response_type", "code");
        urlParams.add("redirect_uri", oAuthHelper.getRedirectUrl());
        urlParams.add("display", "mobile");

        // Assemble the complete OAuth authorization resource.
        return new StringBuffer(URL_OAUTH2_ACCESS_AUTHORIZE).append("?").append(
                HttpHelper.encode(urlParams)).toString();
    }

    /**
     * <ul>
     * Use code from returned message to apply access_token.
     * <li>URL_oAuth2: https://api.weibo.com/oauth2/access_token</li>
     * <li>Http Method: Post</li>
     * </ul>
     * 
     * <p>
     * <b>Request parameters including: </b><br/>
     * <ul>
     * <li>client_id: App Key of the app</li>
     * <li>client_secret: App Secret of the app</li>
     * <li>grant_type: Using "authorization_code"</li>
     * <li>code: The code parameter returned and required by user.</li>
     * <li>redirect_uri: Authorized page</li>
     * </ul>
     * </p>
     */
    @Override
    public boolean handleOauthResult(Bundle bundle) {
        // Returns false when the bundle is null, when it has no code, or when the token reply has
        // no access_token.
        if (bundle != null) {
            String code = bundle.getString("code"); // Read the authorization code.
            if (code != null) {
                ShareParameters params = new ShareParameters();
                params.add("client_id", oAuthHelper.getAppKey());
                params.add("grant_type", "authorization_code");
                params.add("client_secret", oAuthHelper.getAppSecret());
                params.add("code", code);
                params.add("redirect_uri", oAuthHelper.getRedirectUrl());

                // The exchange goes through invokeOpenApi and only gets a body back on HTTP 200.
                // The JSON reply is flattened one level into a new bundle, which replaces the
                // redirect bundle from here on.
                bundle = JsonUtil.parseBundleFromOneLevelJson(invokeOpenApi(URL_OAUTH2_ACCESS_TOKEN, "POST", params,
                        shareTaskListener, shareTask));

                String access_token = bundle.getString("access_token");
                if (bundle.getString("access_token") != null) {
                    oAuthHelper.setAccessToken(access_token);
                    // expires_in must be a numeric string; if it is missing or not a number,
                    // Long.parseLong throws NumberFormatException, and this method does not catch
                    // it.
                    oAuthHelper.setTokenExpiredTime(Long
                            .parseLong(bundle
                                    .getString("expires_in")));
                    // Commits once so the token is saved before getUserName makes its request,
                    // then commits again after the user name is set.
                    oAuthHelper.commitOAuthInfo();
                    
                    // If the profile lookup fails, getUserName returns the uid itself, so the
                    // stored user name becomes the uid.
                    String userName = getUserName( bundle.getString("uid"));
                    oAuthHelper.setUserName(userName);
                    oAuthHelper.commitOAuthInfo();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String invokeOpenApi(String url, String method, ShareParameters urlParams,
            ShareTaskListener listener, ShareTask task) {
        // Saves the listener and task on superclass fields so that nested calls such as
        // getUserName report to the same listener.
        super.shareTaskListener = listener;
        super.shareTask = task;
        
        StringBuffer urlBuilder;
        if (URL_OAUTH2_ACCESS_TOKEN.equals(url)) {
            urlBuilder = new StringBuffer(url);
        } else {
            urlBuilder = new StringBuffer(url);
        }

        // Whenever the stored token is not the empty string, it is added to the caller's urlParams
        // object in place, and this applies to every call.
        if (!"".equals(oAuthHelper.getAccessToken())) {
            urlParams.add("access_token", oAuthHelper.getAccessToken());
        }

        HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuilder.toString());
        HttpUriRequest request;
        // GET puts the encoded parameters in the query string; POST sends them in the body
        // instead.
        if (method.equalsIgnoreCase("GET")) {
            urlBuilder.append("?").append(HttpHelper.encode(urlParams));
            request = new HttpGet(urlBuilder.toString());
        } else if (method.equalsIgnoreCase("POST")) {
            HttpPost post = new HttpPost(urlBuilder.toString());

            // Requests to a URL containing "upload.json" get their body from
            // HttpHelper.prepareEntity, which is passed the listener and task. Every other POST
            // uses the local URL-encoded form.
            if (url.contains("upload.json")) {
                post.setEntity(HttpHelper.prepareEntity(urlParams,listener,task));
            } else {
                post.setEntity(prepareEntity(urlParams));
                
            }
            // Only POST requests are kept in the superclass httpRequest field; GET requests are
            // not stored there.
            httpRequest = post;
            request = post;
        } else {
            request = null;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();
            // The body is read before the status is checked so that it can be logged whatever the
            // outcome.
            String response = EntityUtils.toString(httpResponse.getEntity());

            Log.i(LOG_TAG, "StatusLine when invoke api-->" + statusLine.toString());
            if (!URL_OAUTH2_ACCESS_TOKEN.equals(url)) {
                // The token response carries the access token, so it is not logged.
                Log.i(LOG_TAG, "The result-->" + response);
            }

            // Only HTTP 200 returns the body; any other status, or any exception, falls through to
            // the final return of null.
            if (statusLine.getStatusCode() == 200) {
                Log.i(LOG_TAG, "Successfully! The api-->" + url);
                return response;
            }
            Log.e(LOG_TAG, "Fail! The api-->" + url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each call creates its own client, so its connection manager is shut down on every
            // path, including after a success.
            httpClient.getConnectionManager().shutdown();
        }

        Log.e(LOG_TAG, "Fail! The api-->" + url);
        return null;
    }

    /**
     * Builds a UTF-8 form-encoded body from every key in urlParams, in getKeys order. It returns
     * null only if UTF-8 is reported as unsupported.
     */
    private HttpEntity prepareEntity(ShareParameters urlParams) {
        HttpEntity entity = null;

        // setup POST data
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (String key : (ArrayList<String>) urlParams.getKeys()) {

            nvps.add(new BasicNameValuePair(key, urlParams.getValue(key)));
        }
        try {
            entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        return entity;
    }

    @Override
    public String getShareLogKey() {
         // Uses the redirect URL as the log key.
         return oAuthHelper.getRedirectUrl();
    }

    @Override
    public int getShareId() {
        return 1000;
    }

    @Override
    public String getShareName() {
        return "sina";
    }

    @Override
    public void removeTokenInfo() {
        oAuthHelper.removeOAuthInfo();
    }
    
    
    /**
     * Fetches the profile for uid with GET and returns its screen_name; if the call returns null,
     * the uid comes back unchanged.
     */
    private String getUserName(String uid) {
        
        ShareParameters params = new ShareParameters();
        params.add("uid", uid);
        String resultUser = invokeOpenApi("https://api.weibo.com/2/users/show.json","GET", params, shareTaskListener, shareTask);
        if (resultUser != null) {
            uid = JsonUtil.parseStringFromOneLevelJson(resultUser, "screen_name");
        }
        return uid;
    }
}
