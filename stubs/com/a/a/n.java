/*
 * Stand-in for the obfuscated HTTP request library (com.a.a.*): the request queue. Requests run on
 * a small pool of worker threads; their results are handed to the listeners on the main thread.
 */
package com.a.a;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.a.a.a.g;

public class n {

	private final Handler delivery;
	private final ExecutorService workers;

	n(Context context) {
		delivery = new Handler(context.getMainLooper());
		workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
			private int count;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "request-" + (++count));
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Queues the request and returns it.
	 */
	public g a(final g request) {
		workers.execute(new Runnable() {
			@Override
			public void run() {
				delivery.post(request.perform());
			}
		});
		return request;
	}
}
