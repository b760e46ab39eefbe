/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * Sending a message to WeChat.
 */
public class g {

	/**
	 * The request: b is the message, c the scene (0 chat, 1 timeline).
	 */
	public static class a_2 extends com.tencent.mm.sdk.openapi.a_2 {

		public WXMediaMessage b;
		public int c;

		@Override
		String command() {
			return "send_message";
		}

		@Override
		public void a(Bundle bundle) {
			super.a(bundle);
			bundle.putInt("wx_scene", c);
			if (b != null) {
				b.write(bundle);
			}
		}
	}
}
