package wshz.share.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import wshz.share.ShareParameters;

public class CommonUtil {

	private static final String NONCE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Reads "a=1&b=x%20y" into a Bundle of decoded strings. A pair without '=' gets an empty value;
	 * null or empty input gives an empty Bundle.
	 */
	public static Bundle decodeUrlParams(String params) {
		Bundle bundle = new Bundle();
		if (params == null || params.length() == 0) {
			return bundle;
		}
		for (String pair : params.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			bundle.putString(urlDecode(key), urlDecode(value));
		}
		return bundle;
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			// A stray '%' is kept as it stands.
			return s;
		}
	}

	/**
	 * The OAuth 1.0 parameters every signed request carries: nonce, signature method, timestamp
	 * (seconds) and version.
	 */
	public static ShareParameters getBasicParams() {
		ShareParameters params = new ShareParameters();
		params.add("oauth_nonce", generateNonce(32));
		params.add("oauth_signature_method", "HMAC-SHA1");
		params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.add("oauth_version", "1.0");
		return params;
	}

	/**
	 * A random string of letters and digits of the given length.
	 */
	public static String generateNonce(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * The MD5 of the UTF-8 bytes as 32 lower-case hex digits, or null for null input.
	 */
	public static String getMd5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
