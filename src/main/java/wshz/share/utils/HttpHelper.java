/*
 * Builds, signs and sends HTTP requests for the share code. encode and generateHttpAuthHeader turn
 * a ShareParameters set into a sorted, percent-encoded query string or an OAuth header, and
 * generateSignture makes the HMAC-SHA1 value that goes into that header. createHttpClient and
 * createUrlConnection pick an HTTPS or plain transport from the URI prefix and set timeouts.
 * getAccessTokenWithRefreshToken ties these together: it sends a POST with a prepareEntity body or
 * a GET with encode's query, then parses a 200 body as flat JSON or as URL parameters.
 * prepareEntity sends values that name an existing file as file parts and all other values as
 * UTF-8 text.
 */
package wshz.share.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import android.util.Base64;

public class HttpHelper {

	/**
	 * Keys are sorted so the output order does not depend on insertion order, then joined as
	 * key=value pairs with "&", each side passed through url_encode; for example {b:"x y", a:"1"}
	 * gives "a=1&b=x%20y". The loop runs to oauths.size() and reads keys by index, so getKeys must
	 * return one key per entry.
	 */
	public static String encode(ShareParameters oauths) {
		ArrayList<String> keys = oauths.getKeys();
		Collections.sort(keys);
		StringBuilder result = new StringBuilder();
		String key = null;
		int size = oauths.size();
		for (int i = 0; i < size; i++) {
			key = keys.get(i);
			if (i == 0)
				result.append(url_encode(key)).append("=")
						.append(url_encode(oauths.getValue(key)));
			else {
				result.append("&").append(url_encode(key)).append("=")
						.append(url_encode(oauths.getValue(key)));
			}
		}
		return result.toString();
	}

	/**
	 * Parameters from the query part and from the fragment after "#" go into one Bundle; the
	 * fragment is merged second, so its values replace query values under the same key. A
	 * malformed URL gives an empty Bundle, not null.
	 */
	public static Bundle parseUrl(String url) {
		Bundle params = null;
		try {
			URL u = new URL(url);
			params = CommonUtil.decodeUrlParams(u.getQuery());
			params.putAll(CommonUtil.decodeUrlParams(u.getRef()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			params = new Bundle();
		}
		return params;
	}

	/**
	 * Null becomes "". URLEncoder's form encoding is then adjusted: "+" for a space becomes "%20",
	 * "*" becomes "%2A" and "%7E" goes back to "~". For example "a b*~" becomes "a+b*%7E" after
	 * URLEncoder and "a%20b%2A~" after the replacements.
	 */
	public static String url_encode(String param) {
		String result = null;
		if (param == null)
			return "";
		try {
			result = URLEncoder.encode(param, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~").replace("#", "%23");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only turns the checked exception
			// into an unchecked one.
			throw new RuntimeException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * The scheme check ignores case. Both timeouts are set on the finished client's params, so for
	 * HTTPS they take the place of the 15-second values that createHttpsClient stored in the same
	 * params object.
	 */
	public static HttpClient createHttpClient(Context context, String uri) {
		HttpClient httpClient = null;
		if (uri.toLowerCase().startsWith("https")) {
			httpClient = createHttpsClient(context);
		} else {
			httpClient = new DefaultHttpClient();
		}
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		return httpClient;
	}

	/**
	 * 创建 https 安全 客户端
	 */
	static HttpClient createHttpsClient(Context context) {
		// Any failure while setting up TLS falls back to a plain DefaultHttpClient with library
		// defaults, so callers always get a client.
		DefaultHttpClient httpClient = null;
		try {
			// Loading with a null stream gives an empty store. It only satisfies the parent
			// constructor, because the overridden createSocket methods take their sockets from
			// MySSLSocketFactory's own context.
			KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			localTrustStore.load(null, null);
			SSLSocketFactory socketFactory = new MySSLSocketFactory(localTrustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Both schemes are registered so one client can reach http URLs on port 80 and https
			// URLs on port 443.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", socketFactory, 443));

			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
			// These values are set after params was handed to the connection manager; the same
			// object is later given to the client, so the client still sees them.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);

			httpClient = new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			e.printStackTrace();
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * MySSLSocketFactory 使用自身 SSLContext 创建套接字
	 */
	private static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * SSLContext.getInstance can throw NoSuchAlgorithmException while this field is set up,
		 * which is why the constructor declares it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws
				NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Wraps an already connected socket in TLS for the given host and port; autoClose
			// decides whether closing the TLS socket also closes the one underneath.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket, which the connection code connects later.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * The key is the secret, then "&", then the token, or just the secret and "&" when the token
	 * is null; ("cs","tok") gives "cs&tok". Both the key and the base string are turned into bytes
	 * with the platform default charset.
	 */
	public static String generateSignture(String sigBaseString,
			String secrectString, String oauthToken) {
		Mac mac = null;
		try {
			mac = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("=====> SNS-SDK <=====", "Get Mac Instance Error-->" + e.toString());
		}

		StringBuffer keyBuilder = new StringBuffer();
		keyBuilder.append(secrectString).append("&");
		if (oauthToken != null) {
			keyBuilder.append(oauthToken);
		}

		String key = keyBuilder.toString();
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

		try {
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			Log.e("=====> SNS-SDK <=====", "Mac Init Failed With InvalidKey-->" + e.toString());
		}
		byte[] rawHmac = mac.doFinal(sigBaseString.toString().getBytes());
		// Flag 0 is Base64.DEFAULT, which adds a trailing newline; trim removes it and leaves 28
		// characters for the 20-byte digest.
		return Base64.encodeToString(rawHmac, 0).trim();
	}

	/**
	 * The signature is added to reqeustParams before sorting, so it lands in its sorted place.
	 * Each pair is written as key="encoded value" and joined by ", " after "OAuth "; only values
	 * are encoded, keys are not. For example {oauth_nonce:"n", oauth_signature:"a+b="} gives OAuth
	 * oauth_nonce="n", oauth_signature="a%2Bb%3D".
	 */
	public static String generateHttpAuthHeader(ShareParameters reqeustParams,
			String signature) {
		StringBuffer sbAuthHeader = new StringBuffer();
		sbAuthHeader.append("OAuth ");

		reqeustParams.add("oauth_signature", signature);
		ArrayList<String> keys = reqeustParams.getKeys();
		Collections.sort(keys);
		boolean hasComma = false;

		String key = null;
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			key = it.next();
			if (!hasComma) {
				sbAuthHeader.append(key).append("=").append("\"")
						.append(url_encode(reqeustParams.getValue(key)))
						.append("\"");
				hasComma = true;
			} else {
				sbAuthHeader.append(", ").append(key).append("=").append("\"")
						.append(url_encode(reqeustParams.getValue(key)))
						.append("\"");
			}
		}
		return sbAuthHeader.toString().trim();
	}

	/**
	 * 
	 * @param uri
	 *            请求地址
	 */
	public static HttpURLConnection createUrlConnection(String uri) {
		// Only a lowercase "https" prefix takes the TLS branch. A failure in either branch returns
		// null, which callers must check.
		HttpURLConnection urlConnection = null;

		if (uri.startsWith("https")) {
			urlConnection = getHttpsConnection(uri);
		} else {

			try {
				URL url_ = new URL(uri);
				urlConnection = (HttpURLConnection) url_.openConnection();
			} catch (Exception e) {
				e.printStackTrace();
				urlConnection = null;
			}
		}

		if (urlConnection != null) {
			// 设置通用的请求属性
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// 支持超时
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
		}

		return urlConnection;
	}

	/**
	 * Returns null when the URL is malformed or the TLS context cannot be set up. If
	 * openConnection fails, connection stays null, and the NullPointerException from
	 * setSSLSocketFactory is caught below, so null results in that case too.
	 */
	private static HttpsURLConnection getHttpsConnection(String uri) {
		URL url = null;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");

			// 使用系统默认的证书校验
			ctx.init(null, null, null);

			// The factory comes from a new context with default managers and applies only to this
			// connection.
			connection.setSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			connection = null;
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Returns null when the status is not 200, when any exception occurs, or when method is
	 * neither POST nor GET. In that last case the request is null and execute fails inside the
	 * try. The body is read before the status is checked, so the entity is used up in every case.
	 */
	public static Bundle getAccessTokenWithRefreshToken(Context context,
			String uri, ShareParameters params, String method) {
		HttpClient httpClient = createHttpClient(context, uri);
		String result = null;

		HttpUriRequest request = null;
		if (method.equalsIgnoreCase("POST")) {
			request = new HttpPost(uri);
			((HttpPost) request).setEntity(prepareEntity(params));
		} else if (method.equalsIgnoreCase("GET")) {
			// "?" is always added, so uri must not already contain a query.
			StringBuffer getURI = new StringBuffer(uri).append("?").append(encode(params));
			request = new HttpGet(getURI.toString());
		}

		Bundle bundle = null;
		try {
			HttpResponse res = httpClient.execute(request);
			StatusLine sl = res.getStatusLine();
			result = EntityUtils.toString(res.getEntity());
			if (sl.getStatusCode() == HttpStatus.SC_OK) {

				// A body that starts with "{" is read as flat JSON; a body like
				// "access_token=abc&expires_in=3600" is decoded as URL parameters. An empty JSON
				// object "{}" gives null.
				if (result.startsWith("{")) {
					bundle = JsonUtil.parseBundleFromOneLevelJson(result);
				} else {
					bundle = CommonUtil.decodeUrlParams(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client, and shutdown in finally closes its connections
			// whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		return bundle;
	}

	/**
	 * A value becomes a file part only if it contains the platform path separator and names an
	 * existing file, so "/missing.jpg" is sent as text. Parts follow getKeys order. Any exception,
	 * such as a null value reaching contains, stops the loop, and the entity is returned with only
	 * the parts added before it. The returned entity reports upload progress to the listener.
	 */
	public static MultipartEntity prepareEntity(ShareParameters parameters, ShareHelper.ShareTaskListener listener, ShareTask shareTask) {
		if (parameters == null) {
			return null;
		}
		MultipartEntity entity = new ShareMultipartEntity(listener, shareTask);
		try {
			for (String key : (ArrayList<String>) parameters.getKeys()) {
				String value = parameters.getValue(key);
				if (value.contains(File.separator)) {// 判断是否包含文件路径分隔符
					if (new File(value).exists())
						entity.addPart(key, new FileBody(new File(value)));
					else
						entity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				} else {
					entity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Applies the same file and text rules as the overload above, but builds a plain
	 * MultipartEntity with no progress reporting.
	 */
	public static MultipartEntity prepareEntity(ShareParameters parameters) {
		if (parameters == null) {
			return null;
		}
		MultipartEntity entity = new MultipartEntity();
		try {
			for (String key : (ArrayList<String>) parameters.getKeys()) {
				String value = parameters.getValue(key);
				if (value.contains(File.separator)) {// 判断是否包含文件路径分隔符
					if (new File(value).exists())
						entity.addPart(key, new FileBody(new File(value)));
					else
						entity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				} else {
					entity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}
}
