/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * WeChat asking this app for content, and the app's answer.
 */
public class c_2 {

	public static class a_2 extends com.tencent.mm.sdk.openapi.a_2 {

		public a_2(Bundle bundle) {
			a = bundle.getString("wx_transaction");
		}

		@Override
		String command() {
			return "get_message";
		}
	}

	/**
	 * The answer: c is the transaction of the request it answers, d the message.
	 */
	public static class b_2 extends com.tencent.mm.sdk.openapi.b_2 {

		public WXMediaMessage d;

		@Override
		String command() {
			return "get_message_resp";
		}

		@Override
		public void a(Bundle bundle) {
			super.a(bundle);
			if (d != null) {
				d.write(bundle);
			}
		}
	}
}
