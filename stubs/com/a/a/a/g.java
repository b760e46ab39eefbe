/*
 * Stand-in for the obfuscated HTTP request library (com.a.a.*): a request that sends its
 * parameters as a form (query string for GET) and parses the reply as a JSON object.
 */
package com.a.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.a.a.o;
import com.a.a.t;

public class g {

	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };
	private static final int TIMEOUT = 15000;

	private final int method;
	private final String url;
	private final Map<String, String> params;
	private final o.b_2 listener;
	private final o.a_2 errorListener;

	/**
	 * method: 0 GET, 1 POST, 2 PUT, 3 DELETE.
	 */
	public g(int method, String url, Map<String, String> params, o.b_2 listener,
			o.a_2 errorListener) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	/**
	 * Runs the request on the calling thread and returns what hands its result to a listener.
	 */
	public Runnable perform() {
		try {
			final JSONObject response = new JSONObject(send());
			return new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.a(response);
					}
				}
			};
		} catch (final Exception e) {
			final t error = (e instanceof t) ? (t) e : new t(String.valueOf(e.getMessage()), e);
			return new Runnable() {
				@Override
				public void run() {
					if (errorListener != null) {
						errorListener.a(error);
					}
				}
			};
		}
	}

	private String send() throws IOException, t, JSONException {
		String form = encodeParams();
		String target = url;
		boolean hasBody = method == 1 || method == 2;
		if (!hasBody && form.length() > 0) {
			target = url + (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(METHODS[method]);
			if (hasBody) {
				byte[] body = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new t("HTTP " + code + " from " + url);
			}
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private String encodeParams() throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
