/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A request; a is its transaction id.
 */
public abstract class a_2 {

	public String a;

	abstract String command();

	public void a(Bundle bundle) {
		bundle.putString("wx_command", command());
		bundle.putString("wx_transaction", a);
	}
}
