package com.network.request;

import android.content.Context;

import com.a.a.m;

/**
 * Creates the app's HTTP request queue at start-up; callers reach it through m.a().
 */
public class RequestManager {

	public static void init(Context context) {
		m.a(context);
	}
}
