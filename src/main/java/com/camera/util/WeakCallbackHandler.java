package com.camera.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that forwards messages to a Callback held
 * only through a WeakReference, so the handler does not
 * keep the callback alive.
 */
public class WeakCallbackHandler extends Handler {
	private WeakReference callbackRef = null;

	/**
	 * Without a looper argument the handler binds to the calling thread's looper.
	 */
	public WeakCallbackHandler(Callback cb) {
		callbackRef = new WeakReference(cb);
	}

	public WeakCallbackHandler(Looper looper, Callback cb) {
		super(looper);
		callbackRef = new WeakReference(cb);
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages arriving after the callback has been collected are dropped.
		Callback cb = (Callback)callbackRef.get();
		if(cb != null)
			cb.handleMessage(msg);
	}

}
