/*
 * Connects the sharing framework to Douban's OAuth2 authorization-code flow and its open API.
 * getOauthUrl builds the address of the authorization page. The "code" from its redirect goes to
 * handleOauthResult, which trades it at the token endpoint and stores the access token, refresh
 * token, expiry and user name through the OAuthHelper built in the constructor. invokeOpenApi then
 * sends GET or POST requests with that token as a Bearer header. It picks a multipart body when an
 * "image" parameter is present and a form body otherwise. The listener and task passed to
 * invokeOpenApi stay in inherited fields, which prepareEntityImage and getUserName later read.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import wshz.share.utils.ShareMultipartEntity;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class DoubanHelper extends ShareHelper implements SnsProtocol
{
    public static final String LOG_TAG = "=====> SNS-SDK-->DoubanHelper <=====";

    /**
     * getOauthUrl appends "?" and the encoded parameters to this base.
     */
    private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://www.douban.com/service/auth2/auth";

    /**
     * These scopes are joined with commas into the single "scope" parameter. If the array is
     * emptied, no scope parameter is sent at all.
     */
    private String[] permissions = new String[] { "shuo_basic_r", "shuo_basic_w",
            "douban_basic_common" };

    public DoubanHelper(Context context, String appKey, String appSecret, String redirectUrl)
    {
        super(context);
        // The id 1013 given to OAuthHelper is the same value getShareId returns.
        this.oAuthHelper = new OAuthHelper(1013, appKey, appSecret, redirectUrl, false, context);
    }

    @Override
    public String getOauthUrl()
    {
        ShareParameters params = new ShareParameters();

        if (permissions.length > 0)
        {
            // With the three scopes above this yields
            // "shuo_basic_r,shuo_basic_w,douban_basic_common".
            String scope_val = TextUtils.join(",", permissions);
            params.add("scope", scope_val);
        }

        // Only creates the cookie sync singleton; existing WebView cookies are not removed here.
        CookieSyncManager.createInstance(mContext);

        params.add("client_id", oAuthHelper.getAppKey());
        params.add("response_type", "code");
        params.add("redirect_uri", oAuthHelper.getRedirectUrl());

        StringBuffer uriBuffer = new StringBuffer(URL_OAUTH2_ACCESS_AUTHORIZE).append("?").append(
                HttpHelper.encode(params));

        return uriBuffer.toString();
    }

    @Override
    public boolean handleOauthResult(Bundle values)
    {
        // Both a missing bundle and a missing code return false before any network call is made.
        if (values == null)
        {
            return false;
        }

        String code = values.getString("code");
        if (code == null)
        {
            return false;
        }

        ShareParameters params = new ShareParameters();

        params.add("client_id", oAuthHelper.getAppKey());
        params.add("client_secret", oAuthHelper.getAppSecret());
        params.add("redirect_uri", oAuthHelper.getRedirectUrl());
        params.add("grant_type", "authorization_code");
        params.add("code", code);

        // Every token-request parameter, client_secret included, is carried in the query string of
        // the POST URL.
        StringBuffer URI_OAUTH2_ACCESS_URL = new StringBuffer("https://www.douban.com/service/auth2/token")
                .append("?").append(HttpHelper.encode(params));

        // A new client is made for each exchange and shut down in the finally block on every path.
        HttpClient client = HttpHelper.createHttpClient(mContext,
                URI_OAUTH2_ACCESS_URL.toString());
        HttpPost post = new HttpPost(URI_OAUTH2_ACCESS_URL.toString());
        try
        {
            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // The POST body is an empty form entity; the server sees the parameters only through
            // the URL.
            post.setEntity(new UrlEncodedFormEntity(postParams));

            HttpResponse response = client.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success. Any other status falls through to return false without
            // reading the body.
            if (statusCode == HttpStatus.SC_OK)
            {
                String responseEntity = EntityUtils.toString(response.getEntity());
                if (responseEntity != null)
                {
                    // The response is read as one-level JSON with the keys access_token,
                    // refresh_token, expires_in and douban_user_name.
                    Bundle json = JsonUtil.parseBundleFromOneLevelJson(responseEntity);

                    oAuthHelper.setAccessToken(json.getString("access_token"));
                    oAuthHelper.setRefreshToken(json.getString("refresh_token"));
                    // A missing or non-numeric expires_in makes parseLong throw. The catch below
                    // then returns false before commitOAuthInfo runs, even though the two tokens
                    // were already set.
                    oAuthHelper.setTokenExpiredTime(Long.parseLong(json
                            .getString("expires_in")));
                    oAuthHelper.setUserName(json.getString("douban_user_name"));

                    // Committed only after all four values are set, so a failure earlier in this
                    // block skips it.
                    oAuthHelper.commitOAuthInfo();

                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    @Override
    public String invokeOpenApi(String api, String method, ShareParameters params,
            ShareTaskListener listener, ShareTask task)
    {
        // The fields are set before the OAuth check, so later prepareEntityImage or getUserName
        // calls use the latest listener and task even if this call stops early.
        shareTaskListener = listener;
        shareTask = task;
        // When the check fails, null is returned before any client is created.
        if (super.checkOAuth() == false)
            return null;

        String result = null;

        HttpClient client = HttpHelper.createHttpClient(mContext, api);

        HttpUriRequest request = null;

        // Any method other than GET or POST leaves request null. client.execute then fails inside
        // the try, and the call returns null.
        if (method.equalsIgnoreCase("GET"))
        {
            StringBuffer uriBuffer = null;
            // With null params the URL still ends in a bare "?". getUserName's call, for example,
            // asks for "…/user/~me?".
            if (params == null)
                uriBuffer = new StringBuffer(api).append("?");
            else
                uriBuffer = new StringBuffer(api).append("?").append(
                        HttpHelper.encode(params));

            // The request is also kept in the inherited httpRequest field.
            request = httpRequest = new HttpGet(uriBuffer.toString());
            // The token goes in the header as "Bearer <token>", never as a query parameter.
            request.addHeader("Authorization", "Bearer " + oAuthHelper.getAccessToken());
        }
        else if (method.equalsIgnoreCase("POST"))
        {
            request = httpRequest = new HttpPost(api);
            // A POST needs non-null params, since getValue is called on them directly. An "image"
            // key switches to the multipart entity.
            if(params.getValue("image") != null)
            {
                ((HttpPost) request).setEntity(prepareEntityImage(params, task));
            }else
            {
                ((HttpPost) request).setEntity(prepareEntity(params));
            }
            request.addHeader("Authorization", "Bearer " + oAuthHelper.getAccessToken());
        }
        try
        {
            HttpResponse response = client.execute(request);

            StatusLine statusLine = response.getStatusLine();

            // The body is read for every status but returned only for 200; on other statuses only
            // the status line is logged.
            result = EntityUtils.toString(response.getEntity());

            int statusCode = statusLine.getStatusCode();

            if (statusCode == HttpStatus.SC_OK)
            {
                Log.i(LOG_TAG, "Invoke open api Successfully. api-->" + api + ", response-->"
                        + result);

                return result;
            }

            Log.e(LOG_TAG, "Invoke open api Unsuccessfully. api-->" + api + ", StatusLine-->"
                    + statusLine.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        // Reached after a non-200 status or an exception. Both give null, so callers cannot tell
        // them apart.
        Log.e(LOG_TAG, "Invoke open api Unsuccessfully. api-->" + api);

        return null;

    }

    /**
     * 封装参数
     */
    private HttpEntity prepareEntity(ShareParameters values)
    {
        // Each key becomes one form field in the order getKeys returns. If UTF-8 is unsupported,
        // the catch leaves the entity null.
        ArrayList<String> keys = values.getKeys();
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        for (String key : keys)
        {
            paras.add(new BasicNameValuePair(key, values.getValue(key)));
        }
        UrlEncodedFormEntity entity = null;
        try
        {
            entity = new UrlEncodedFormEntity(paras, HTTP.UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return entity;
    }
    
    
    /**
     * 封装带图片的参数
     */
    public MultipartEntity prepareEntityImage(ShareParameters values,ShareTask task)
    {
        ShareMultipartEntity ret = null;
        // Null values give a null entity, so the POST is sent without a body.
        if (values == null)
        {
            return null;
        }
        // Progress goes to the listener stored in the field, while the task comes from the
        // parameter.
        ret = new ShareMultipartEntity(shareTaskListener,task);
        try
        {
            ArrayList<String> temp = values.getKeys();
            for (String item : temp)
            {
                String content = values.getValue(item);
                // A value with no path separator is a text part. A value containing one is sent as
                // a file if that path exists, otherwise as text. So "hello" becomes text, an
                // existing "/sdcard/a.png" becomes a file part, and a missing "a/b" becomes text.
                if (!content.contains(File.separator))
                {
                    ret.addPart(item, new StringBody(content, Charset.forName(HTTP.UTF_8)));
                }
                else
                {
                    File file = new File(content);
                    if (file.exists())
                    {
                        // The content type is always image/jpeg, whatever the file really holds.
                        FileBody bin = new FileBody(new File(content), "image/jpeg");
                        ret.addPart(item, bin);
                    }
                    else
                    {
                        ret.addPart(item, new StringBody(content, Charset.forName(HTTP.UTF_8)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failing part, such as a null value that throws at contains, stops the loop. The
            // entity is still returned with the parts added so far.
            e.printStackTrace();
        }
        
        return ret;
    }


    @Override
    public void removeTokenInfo()
    {
        oAuthHelper.removeOAuthInfo();
    }

    @Override
    public int getShareId()
    {
        // Must stay equal to the id passed to OAuthHelper in the constructor.
        return 1013;
    }

    @Override
    public String getShareName()
    {
        return "douban";
    }

    /**
     * Sends a GET to the current-user endpoint with no parameters, reusing the stored listener and
     * task. Returns the "name" field, or "" when the call returns null.
     */
    private String getUserName()
    {
        String url = "https://api.douban.com/v2/user/~me";
        String jsonResult = invokeOpenApi(url, "GET", null,shareTaskListener,shareTask);

        if (jsonResult != null)
        {
            return JsonUtil.parseStringFromOneLevelJson(jsonResult, "name");
        }
        return "";
    }

    @Override
    public String getShareLogKey()
    {
        // The log key is the configured redirect URL.
        return oAuthHelper.getRedirectUrl();
    }

}
