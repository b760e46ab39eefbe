/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * The API: register the app id, send requests and responses, check WeChat and read its intents.
 */
public interface d {

	boolean a(String appId);

	boolean a(a_2 req);

	boolean a(b_2 resp);

	/** Whether WeChat is installed. */
	boolean a();

	/** The installed WeChat's version, 0 when it is missing. */
	int b();

	boolean a(Intent intent, e handler);
}
