/*
 * Connects the framework to Instagram's OAuth2 authorization-code flow and its API. getOauthUrl
 * builds the authorization address. handleOauthResult trades the returned code by posting a form
 * to the token endpoint. It keeps only the access token and the username taken from the nested
 * "user" object; no refresh token or expiry is stored. invokeOpenApi sends GET or POST requests,
 * choosing a multipart body when an "image" parameter is present and a UTF-8 form body otherwise.
 * It adds no token or auth header of its own, so only what the caller puts in api or params is
 * sent.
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

public class InstagramHelper extends ShareHelper implements SnsProtocol
{
    public static final String LOG_TAG = "=====> SNS-SDK-->InstagramHelper <=====";

    /**
     * getOauthUrl appends "?" and the encoded parameters to this base.
     */
    private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.instagram.com/oauth/authorize/";

    /**
     * Scopes are joined with "+" into one "scope" parameter. With only "basic" the value is just
     * "basic"; adding "comments" would give "basic+comments".
     */
    private String[] permissions = new String[] { "basic"};

    public InstagramHelper(Context context, String appKey, String appSecret, String redirectUrl)
    {
        super(context);
        // The id 1014 given to OAuthHelper is the same value getShareId returns.
        this.oAuthHelper = new OAuthHelper(1014, appKey, appSecret, redirectUrl, false, context);
    }

    @Override
    public String getOauthUrl()
    {
        ShareParameters params = new ShareParameters();

        if (permissions.length > 0)
        {
            String scope_val = TextUtils.join("+", permissions);
            params.add("scope", scope_val);
        }

        // Only creates the cookie sync singleton; existing cookies are not cleared.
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
        if (values == null)
        {
            return false;
        }

        // A null bundle or a missing code returns false without any network call.
        String code = values.getString("code");
        if (code == null)
        {
            return false;
        }
        // Unlike the authorization URL, this endpoint gets no query string; every parameter goes
        // in the POST body below.
        StringBuffer URI_OAUTH2_ACCESS_URL = new StringBuffer("https://api.instagram.com/oauth/access_token");

        HttpClient client = HttpHelper.createHttpClient(mContext,URI_OAUTH2_ACCESS_URL.toString());
        HttpPost post = new HttpPost(URI_OAUTH2_ACCESS_URL.toString());
        try
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("client_id", oAuthHelper.getAppKey()));
            params.add(new BasicNameValuePair("client_secret", oAuthHelper.getAppSecret()));
            params.add(new BasicNameValuePair("redirect_uri", oAuthHelper.getRedirectUrl()));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            params.add(new BasicNameValuePair("code", code));
            // This constructor uses the library's default form charset, not the UTF-8 that
            // prepareEntity passes explicitly.
            post.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 is treated as success. Other statuses return false without reading the
            // body.
            if (statusCode == HttpStatus.SC_OK)
            {
                String responseEntity = EntityUtils.toString(response.getEntity());
                if (responseEntity != null)
                {
                    Bundle json = JsonUtil.parseBundleFromOneLevelJson(responseEntity);

                    oAuthHelper.setAccessToken(json.getString("access_token"));
                    // The "user" value is itself JSON and is parsed a second time. A missing user
                    // or username ends in the catch, and false is returned before the commit.
                    Bundle user = JsonUtil.parseBundleFromOneLevelJson(json.getString("user"));
                    oAuthHelper.setUserName(user.getString("username"));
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
            // The client is shut down on every path, including the early return true.
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    @Override
    public String invokeOpenApi(String api, String method, ShareParameters params,
            ShareTaskListener listener, ShareTask task)
    {
        // Stored before the OAuth check so later calls see the latest listener and task.
        shareTaskListener = listener;
        shareTask = task;
        if (super.checkOAuth() == false)
            return null;

        String result = null;

        HttpClient client = HttpHelper.createHttpClient(mContext, api);

        HttpUriRequest request = null;

        // Methods other than GET and POST leave request null. execute then fails inside the try,
        // and the call returns null.
        if (method.equalsIgnoreCase("GET"))
        {
            StringBuffer uriBuffer = null;
            // With null params the URL ends in a bare "?".
            if (params == null)
                uriBuffer = new StringBuffer(api).append("?");
            else
                uriBuffer = new StringBuffer(api).append("?").append(
                        HttpHelper.encode(params));

            // Unlike the Douban helper, no Authorization header is set here.
            request = httpRequest = new HttpGet(uriBuffer.toString());
        }
        else if (method.equalsIgnoreCase("POST"))
        {
            request = httpRequest = new HttpPost(api);
            // POST requires non-null params because getValue is called directly. An "image" key
            // chooses the multipart entity.
            if(params.getValue("image") != null)
            {
                ((HttpPost) request).setEntity(prepareEntityImage(params, shareTaskListener,shareTask));
            }else
            {
                ((HttpPost) request).setEntity(prepareEntity(params));
            }
        }
        try
        {
            HttpResponse response = client.execute(request);

            StatusLine statusLine = response.getStatusLine();

            // The body is read for every status, but the failure log below records only the status
            // line.
            result = EntityUtils.toString(response.getEntity());

            int statusCode = statusLine.getStatusCode();

            if (statusCode == HttpStatus.SC_OK)
            {
                Log.i(LOG_TAG, "Invoke open api Successfully. api-->" + api + ", response-->" + result);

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
        // Reached after a non-200 status or an exception; both give null.
        Log.e(LOG_TAG, "Invoke open api Unsuccessfully. api-->" + api);

        return null;

    }

    /**
     * 封装参数
     */
    private HttpEntity prepareEntity(ShareParameters values)
    {
        // Each key becomes one UTF-8 form field. An encoding failure leaves the returned entity
        // null.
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
    public static MultipartEntity prepareEntityImage(ShareParameters values,ShareTaskListener listener,ShareTask task)
    {
        // Because the method is static, the listener and task must be passed in rather than read
        // from fields.
        ShareMultipartEntity ret = null;
        if (values == null)
        {
            return null;
        }
        ret = new ShareMultipartEntity(listener,task);
        try
        {
            ArrayList<String> temp = values.getKeys();
            for (String item : temp)
            {
                String content = values.getValue(item);
                // A value without a path separator becomes text. A value with one becomes a file
                // part if the file exists, else text. For example, an existing "/sdcard/pic.jpg"
                // is sent as a file, while a missing "x/y" is sent as the string itself.
                if (!content.contains(File.separator))
                {
                    ret.addPart(item, new StringBody(content, Charset.forName(HTTP.UTF_8)));
                }
                else
                {
                    File file = new File(content);
                    if (file.exists())
                    {
                        // Every file is labeled image/jpeg regardless of its real format.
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
            // Any failure, such as a null value, ends the loop early and the entity is returned
            // with only the parts already added.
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
        return 1014;
    }

    @Override
    public String getShareName()
    {
        return "instagram";
    }

    private String getUserName()
    {
        return "";
    }

    @Override
    public String getShareLogKey()
    {
        // The log key is the configured redirect URL.
        return oAuthHelper.getRedirectUrl();
    }

}
