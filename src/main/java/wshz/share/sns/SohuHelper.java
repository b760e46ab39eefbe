/*
 * Runs a three-legged OAuth 1.0 flow for this service and signs every later API call. getOauthUrl
 * first makes a signed GET for a request token and keeps the token and its secret in fields, then
 * returns the authorize URL. handleOauthResult reads the verifier from the redirect and signs with
 * that request-token secret to get an access token and secret, which go into oAuthHelper. Both
 * getOauthUrl and handleOauthResult must run on the same instance, in that order. invokeOpenApi
 * signs each request with the app secret and the stored access-token secret. It sends a GET with a
 * query string, or a POST as a multipart body that can include a picture file.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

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
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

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
 * <b>http uri</b>
 * <ul>
 * <li>URL_REQUEST_TOKEN: http://api.t.sohu.com/oauth/request_token</li>
 * <li>URL_AUTHORIZE: http://api.t.sohu.com/oauth/authorize</li>
 * <li>URL_ACCESS_TOKEN:http://api.t.sohu.com/oauth/access_token</li>
 * </ul>
 */
public class SohuHelper extends ShareHelper implements SnsProtocol {

    /**
     * Tag shared by every log line in this class.
     */
    private final String LOG_TAG = "=====> SNS-SDK-->Sohu <=====";

    /** The temporary user identification for getting an authorization code. */
    private String mRequestToken;

    /** The secret belonging to the request token. */
    private String mRequestTokenSecret;

    private final String URL_REQUEST_TOKEN = "http://api.t.sohu.com/oauth/request_token";

    private final String URL_AUTHORIZE = "http://api.t.sohu.com/oauth/authorize";

    private final String URL_ACCESS_TOKEN = "http://api.t.sohu.com/oauth/access_token";


    /**
     * The id 1011 and the false flag go to OAuthHelper as they are, and getShareId returns the
     * same 1011.
     */
    public SohuHelper(Context context, String appKey, String appSecret, String redirectUrl) {
        super(context);
        oAuthHelper = new OAuthHelper(1011, appKey, appSecret, redirectUrl, false, context);
    }

    @Override
    public String getShareLogKey() {
        return oAuthHelper.getRedirectUrl();
    }

    @Override
    public String getOauthUrl() {
        // Stays null unless a request token comes back, so a failed request-token step makes this
        // method return null.
        String authorization = null;

        ShareParameters urlParams = new ShareParameters();
        // Starts from the basic parameter set from CommonUtil.getBasicParams and adds the consumer
        // key; all of it is signed and then sent.
        urlParams.addAll(CommonUtil.getBasicParams());
        urlParams.add("oauth_consumer_key", oAuthHelper.getAppKey());

        // The signature base string is "GET&", then the encoded endpoint, then "&", then the
        // encoded form of the already-encoded parameter string. The key uses the encoded app
        // secret with null as the token-secret part, because no token exists yet.
        String signature = HttpHelper.generateSignture(new StringBuffer(
                "GET&").append(HttpHelper.url_encode(URL_REQUEST_TOKEN))
                .append("&").append(HttpHelper.url_encode(HttpHelper.encode(urlParams))).toString(),
                HttpHelper.url_encode(oAuthHelper.getAppSecret()), null);

        StringBuffer urlBuilder = new StringBuffer(URL_REQUEST_TOKEN).append("?").append(
                HttpHelper.encode(urlParams));
        // The signature is appended after the signed parameters, so it is not part of its own base
        // string; it is URL-encoded because it goes into the query.
        urlBuilder.append("&oauth_signature=").append(HttpHelper.url_encode(signature));

        HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuilder.toString());
        HttpGet httpGet = new HttpGet(urlBuilder.toString());
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            String responseStr = EntityUtils.toString(response.getEntity());

            Log.i(LOG_TAG, "StatusLine while get Request Token-->" + statusLine.toString());
            // The HTTP status is not checked at this step; the form-encoded body is decoded, and a
            // missing oauth_token leaves authorization null.
            if (responseStr != null) {
                Bundle result = CommonUtil.decodeUrlParams(responseStr);
                mRequestToken = result.getString("oauth_token");

                if (mRequestToken != null) {
                    // Get the temporary user identification of the authorization request.
                    mRequestTokenSecret = result.getString("oauth_token_secret");

                    // Assemble the complete OAuth authorization url.
                    authorization = new StringBuffer(URL_AUTHORIZE).append("?oauth_token=").append(
                            mRequestToken).append("&clientType=phone").append("&oauth_callback=")
                            .append(HttpHelper.url_encode(oAuthHelper.getRedirectUrl())).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return authorization;
    }

    @Override
    public boolean handleOauthResult(Bundle bundle) {
        // Returns false if the bundle is null, if it has no oauth_verifier, if the status is not
        // 200, if oauth_token is missing, or if an exception is thrown.
        if (bundle != null) {
            String oauth_verifier = bundle.getString("oauth_verifier");
            // When user authorize the App, the server will return a temporary credential to the
            // callback page.
            // Use this credential to apply for an access_token instead of user's password.
            if (oauth_verifier != null) {
                ShareParameters urlParams = new ShareParameters();
                urlParams.addAll(CommonUtil.getBasicParams());

                urlParams.add("oauth_consumer_key", oAuthHelper.getAppKey());
                // mRequestToken was set by getOauthUrl on this instance; if a different instance
                // calls this method, the field is still null.
                urlParams.add("oauth_token", mRequestToken);
                urlParams.add("oauth_verifier", oauth_verifier);

                // Uses the same base-string layout as the request-token step, but the key's second
                // part is now the encoded request-token secret.
                String signature = HttpHelper.generateSignture(new StringBuffer(
                        "GET&").append(HttpHelper.url_encode(URL_ACCESS_TOKEN)).append("&").append(
                        HttpHelper.url_encode(HttpHelper.encode(urlParams))).toString(),
                        HttpHelper.url_encode(oAuthHelper.getAppSecret()),
                        HttpHelper.url_encode(mRequestTokenSecret));

                StringBuffer urlBuilder = new StringBuffer(URL_ACCESS_TOKEN).append("?").append(
                        HttpHelper.encode(urlParams));
                urlBuilder.append("&oauth_signature=").append(HttpHelper.url_encode(signature));

                HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuilder.toString());
                HttpGet httpGet = new HttpGet(urlBuilder.toString());

                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    String responseStr = EntityUtils.toString(response.getEntity());

                    Log.i(LOG_TAG, "StatusLine while get Access Token-->" + statusLine);

                    if (statusLine.getStatusCode() == 200) {
                        // The access-token reply is form-encoded key=value pairs rather than JSON,
                        // so it is decoded with decodeUrlParams.
                        bundle = CommonUtil.decodeUrlParams(responseStr);

                        String accessToken = bundle.getString("oauth_token");
                        if (accessToken != null) {
                            oAuthHelper.setAccessToken(accessToken);
                            oAuthHelper.setAccessTokenSecret(bundle.getString("oauth_token_secret"));
                            // Commits before getUserName so that invokeOpenApi signs the profile
                            // request with the new token and secret, then commits again once the
                            // user name is set.
                            oAuthHelper.commitOAuthInfo();
                            String userName = getUserName();
                            oAuthHelper.setUserName(userName);
                            oAuthHelper.commitOAuthInfo();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        return false;
    }

    /**
     * Signs the request with the OAuth parameters and sends it as a GET request or as a
     * multipart POST request.
     */
    @Override
    public String invokeOpenApi(String url, String method, ShareParameters parameters,
                                 ShareTaskListener listener, ShareTask task) {
        super.shareTaskListener = listener;
        super.shareTask = task;
        // When the superclass reports no usable authorization, the method returns null without
        // sending any request.
        if (!super.checkOAuth()) {
            return null;
        }

        // OAuth fields are collected in their own object so that they can be merged with the
        // caller's parameters for signing.
        ShareParameters oauthParameters = new ShareParameters();
        oauthParameters.addAll(CommonUtil.getBasicParams());
        oauthParameters.add("oauth_consumer_key", oAuthHelper.getAppKey());
        oauthParameters.add("oauth_token", oAuthHelper.getAccessToken());

        StringBuffer urlBuilder = new StringBuffer(url);
        HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuilder.toString());
        HttpUriRequest request;
        if (method.equalsIgnoreCase("GET")) {
            // For GET, the caller's parameters are signed together with the OAuth fields, and the
            // whole set goes into the query.
            oauthParameters.addAll(parameters);
            String signature = HttpHelper.generateSignture(new StringBuffer(method.toUpperCase())
                    .append("&").append(HttpHelper.url_encode(url)).append("&").append(
                            HttpHelper.url_encode(HttpHelper.encode(oauthParameters))).toString(),
                    HttpHelper.url_encode(oAuthHelper.getAppSecret()), HttpHelper
                            .url_encode(oAuthHelper.getAccessTokenSecret()));

            urlBuilder.append("?").append(HttpHelper.encode(oauthParameters)).append(
                    "&oauth_signature=").append(HttpHelper.url_encode(signature));
            request = new HttpGet(urlBuilder.toString());
        } else if (method.equalsIgnoreCase("POST")) {
            oauthParameters.addAll(parameters);


            // The value of "pic" is a file path; it is taken out of the signed set because it is
            // sent as a file part, not as a signed string.
            boolean sendPic = parameters.getValue("pic") != null;

            if (sendPic) {
                oauthParameters.remove("pic");
            }

            // Key parts are the encoded app secret and the encoded access-token secret from
            // oAuthHelper.
            String signature = HttpHelper.generateSignture(new StringBuffer(method.toUpperCase())
                    .append("&").append(HttpHelper.url_encode(url)).append("&").append(
                            HttpHelper.url_encode(HttpHelper.encode(oauthParameters))).toString(),
                    HttpHelper.url_encode(oAuthHelper.getAppSecret()), HttpHelper
                            .url_encode(oAuthHelper.getAccessTokenSecret()));

            // The caller's parameters object receives the OAuth fields and the signature in place,
            // and from it the multipart body is built.
            parameters.addAll(oauthParameters);
            parameters.add("oauth_signature", signature);

            HttpPost post = new HttpPost(urlBuilder.toString());

            ShareMultipartEntity entity = new ShareMultipartEntity(listener, task);
            // Each key becomes one multipart part: "pic" becomes a FileBody read from its path,
            // and every other key becomes a UTF-8 StringBody holding the URL-encoded value.
            for (String key : (ArrayList<String>) parameters.getKeys()) {
                if (key.equals("pic")) {
                    entity.addPart(key, new FileBody(new File(parameters.getValue(key))));
                } else {
                    try {
                        entity.addPart(key, new StringBody(HttpHelper.url_encode(parameters
                                .getValue(key)), Charset.forName("UTF-8")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    oauthParameters
                            .add(key, HttpHelper.url_encode(parameters.getValue(key)));
                }

            }

            // ShareMultipartEntity is given the listener and task.
            post.setEntity(entity);

            // Only POST requests are kept in the superclass httpRequest field.
            httpRequest = post;
            request = post;
        } else {
            request = null;
        }

        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            String responseStr = EntityUtils.toString(response.getEntity());

            Log.i(LOG_TAG, "StatusLine when invoke api-->" + url + ", statusLine-->"
                    + statusLine.toString());
            Log.i(LOG_TAG, "Response when invoke api-->" + url + ", response-->" + responseStr);

            // Only HTTP 200 returns the body; any other status or exception leads to null.
            if (statusLine.getStatusCode() == 200) {
                Log.i(LOG_TAG, "Invoke open api Successfully-->" + responseStr);
                return responseStr;
            }
            Log.e(LOG_TAG, "Invoke open api unsuccessfully-->" + responseStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        Log.e(LOG_TAG, "Invoke open api unsuccessfully-->");
        return null;
    }

    
    @Override
    public int getShareId() {
        return 1011;
    }

    @Override
    public String getShareName() {
        return "sohu";
    }

    @Override
    public void removeTokenInfo() {
             oAuthHelper.removeOAuthInfo();
    }
    
    /**
     * Fetches the current user's profile with no extra parameters, so invokeOpenApi adds only the
     * signed OAuth fields. Returns the empty string if the call fails.
     */
    private String   getUserName()
    {
	    ShareParameters params=new ShareParameters();
	    String result= invokeOpenApi("http://api.t.sohu.com/users/show.json", "GET",params,shareTaskListener, shareTask);
	    if(result!=null)
	    {
	    	return JsonUtil.parseStringFromOneLevelJson(result, "screen_name");
	    }else
	    {
	    	return "";
	    }
    }
    
}
