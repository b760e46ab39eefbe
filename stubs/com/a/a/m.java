/*
 * Stand-in for the obfuscated HTTP request library (com.a.a.*): holds the process's one request
 * queue. a(Context) creates it (the app does so at start-up), a() returns it.
 */
package com.a.a;

import android.content.Context;

public class m {

	private static n queue;

	public static synchronized n a(Context context) {
		if (queue == null) {
			queue = new n(context.getApplicationContext());
		}
		return queue;
	}

	public static synchronized n a() {
		if (queue == null) {
			throw new IllegalStateException("request queue not created");
		}
		return queue;
	}
}
