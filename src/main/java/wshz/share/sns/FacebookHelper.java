/*
 * Connects the framework to Facebook through the user-agent OAuth flow, in which the redirect
 * bundle carries the access token itself, so no code exchange is needed. getOauthUrl clears every
 * WebView cookie and builds the mobile dialog URL. handleOauthResult stores and commits the token
 * and expiry, then calls the Graph "me" endpoint through invokeOpenApi to fetch the user name and
 * commits again. invokeOpenApi adds access_token and format=json to the caller's parameters. It
 * sends them as a GET query string, or as a POST entity from HttpHelper.prepareEntity.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class FacebookHelper extends ShareHelper implements SnsProtocol
{
    private final String LOG_TAG = "=====> SNS-SDK-->Facebook <=====";

    /**
     * getOauthUrl appends "oauth" and the encoded query to this base.
     */
    private final String URL_SERVER = "https://m.facebook.com/dialog/";

    /**
     * API names are appended right after the trailing slash; getUserName's "me" addresses the
     * current user.
     */
    private static String URL_GRAPH_SERVER = "https://graph.facebook.com/";

    public FacebookHelper(Context context, String appKey, String appSecret, String redirectUrl)
    {
        super(context);
        // The id 1004 given to OAuthHelper is the same value getShareId returns.
        this.oAuthHelper = new OAuthHelper(1004, appKey, appSecret, redirectUrl, false, context);
    }

    @Override
    public String getShareLogKey()
    {
        return oAuthHelper.getRedirectUrl();
    }

    @Override
    public String getOauthUrl()
    {
        String api = "oauth";

        // 清除Cookie
        CookieSyncManager.createInstance(mContext);
        android.webkit.CookieManager cookieManager = CookieManager.getInstance();
        // Removes all cookies in the app's WebView store, not just Facebook's, so the dialog opens
        // without any earlier login session.
        cookieManager.removeAllCookie();

        ShareParameters params = new ShareParameters();
        params.add("display", "touch");
        params.add("redirect_uri", oAuthHelper.getRedirectUrl());
        // "user_agent" selects the flow whose redirect returns access_token and expires_in, which
        // handleOauthResult reads.
        params.add("type", "user_agent");
        params.add("client_id",oAuthHelper.getAppKey());
        params.add("scope", "friends_likes,read_stream,publish_stream,user_likes");

        StringBuffer UrlBuffer = new StringBuffer(URL_SERVER).append(api).append("?").append(
                HttpHelper.encode(params));
        return UrlBuffer.toString();
    }

    @Override
    public boolean handleOauthResult(Bundle values)
    {
        if (values != null)
        {
            String oauthToken = values.getString("access_token");
            if (oauthToken != null)
            {
                oAuthHelper.setAccessToken(oauthToken);
                // This parse runs outside any try. A missing or non-numeric expires_in throws to
                // the caller after the token was set but before it is committed.
                oAuthHelper.setTokenExpiredTime(Long.parseLong(values.getString("expires_in")));
                // The token is committed before the name lookup. If that lookup fails, the name is
                // stored as "" and true is still returned.
                oAuthHelper.commitOAuthInfo();

                // getUserName passes whatever listener and task the fields hold from earlier
                // calls, possibly null.
                oAuthHelper.setUserName(getUserName());
                oAuthHelper.commitOAuthInfo();

                return true;
            }
        }
        return false;
    }

    @Override
    public int getShareId()
    {
        return 1004;
    }

    @Override
    public String getShareName()
    {
        return "facebook";
    }

    @Override
    public String invokeOpenApi(String api, String method, ShareParameters params,
            ShareTaskListener listener, ShareTask task)
    {
        shareTaskListener = listener;
        shareTask = task;

        String result = null;

        if (super.checkOAuth()==false)
        {
            return null;
        }

        StringBuffer url = new StringBuffer(URL_GRAPH_SERVER).append(api);

        // These entries are added to the caller's own params object, outside the try. Null params
        // therefore throw to the caller, and the object keeps the added entries afterwards.
        params.add("access_token", oAuthHelper.getAccessToken());
        params.add("format", "json");

        HttpClient client = HttpHelper.createHttpClient(mContext, url.toString());

        HttpUriRequest request = null;

       
        if (method.equalsIgnoreCase("GET"))
        {
            // GET sends the token and every other parameter in the query string.
            url.append("?").append(HttpHelper.encode(params));

            // Only the POST branch also stores its request in the inherited httpRequest field.
            request = new HttpGet(url.toString());    
        }
        else if (method.equalsIgnoreCase("POST"))
        {
            request = httpRequest = new HttpPost(url.toString());

            ((HttpPost) request).setEntity(HttpHelper.prepareEntity(params, shareTaskListener, shareTask));    
        }

        try
        {
            HttpResponse response = client.execute(request);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // The body is read before the status check so an error response can be logged in full
            // below.
            result = EntityUtils.toString(response.getEntity());

            Log.i(LOG_TAG, "status line-->" + statusLine);

            if (statusCode == HttpStatus.SC_OK)
            {
                Log.i(LOG_TAG, "Invoke Open Api Successfully. Response-->" + result);
                return result;
            }

            Log.e(LOG_TAG, "Invoke Open Api Unsuccessfully. Response-->" + result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        // Reached after a non-200 status or a caught exception; the method then returns null.
        Log.e(LOG_TAG, "Invoke Open Api Unsuccessfully.");

        return null;
    }

    @Override
    public void removeTokenInfo()
    {
        oAuthHelper.removeOAuthInfo();
    }

    private String getUserName()
    {
        // With fields=name, the JSON returned for "me" carries the "name" key that is read below.
        String api = "me";

        ShareParameters params = new ShareParameters();
        params.add("fields", "name");

        String jsonResult = invokeOpenApi(api, "GET", params,shareTaskListener,shareTask);
        if (jsonResult != null)
        {
            return JsonUtil.parseStringFromOneLevelJson(jsonResult, "name");
        }

        return "";
    }
}
