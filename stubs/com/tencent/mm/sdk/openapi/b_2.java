/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A response: a is the error code (0 ok), b the error text, c the transaction id it answers.
 */
public class b_2 {

	public int a;
	public String b;
	public String c;

	String command() {
		return "resp";
	}

	public void a(Bundle bundle) {
		bundle.putString("wx_command", command());
		bundle.putInt("wx_err_code", a);
		bundle.putString("wx_err_str", b);
		bundle.putString("wx_transaction", c);
	}

	void read(Bundle bundle) {
		a = bundle.getInt("wx_err_code");
		b = bundle.getString("wx_err_str");
		c = bundle.getString("wx_transaction");
	}
}
