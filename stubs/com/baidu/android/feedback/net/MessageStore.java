/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): talks to the feedback server, over
 * HTTP on a host of its own (SERVER; the start command and the tests point that host at the local
 * stand-in server). Each request carries the app's key and this install's user id:
 *   GET  SERVER/list?appkey=&user=&start=&limit=&backward=   -> {"messages":[...]}  (ResponseParser)
 *   POST SERVER/send?appkey=&user=&content=                   -> {"id":n,"time":ms}
 *   POST SERVER/delete?appkey=&user=&id=
 * Requests run on a worker thread; answers come back on the main thread, code 0 with the body on
 * HTTP success, 1 when the server can't be reached or fails.
 */
package com.baidu.android.feedback.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.android.feedback.db.LocalMessageDao;
import com.baidu.android.feedback.prefs.FeedbackPrefs;
import com.baidu.android.feedback.prefs.TimeFormatter;
import com.camera.anim.HttpUtils;

import java.util.UUID;

public class MessageStore {
	public static final String SERVER = "http://feedback.sdk.example/feedback/";

	private static MessageStore instance;
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Told the answer of the latest request as well as that request's own callback; null for none.
	 */
	private ResponseCallback callback;

	private MessageStore(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized MessageStore getInstance(Context context) {
		if (instance == null) {
			instance = new MessageStore(context);
		}
		return instance;
	}

	public void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}

	public void fetchMessages(int start, boolean backward, int limit, ResponseCallback cb) {
		Bundle params = baseParams();
		params.putString("start", String.valueOf(start));
		params.putString("limit", String.valueOf(limit));
		params.putString("backward", String.valueOf(backward));
		request("list", "GET", params, cb);
	}

	public void sendMessage(String content, ResponseCallback cb) {
		Bundle params = baseParams();
		params.putString("content", content);
		request("send", "POST", params, cb);
	}

	/**
	 * Deletes the message on the server and, once the server agrees, from the local store.
	 */
	public void deleteMessage(final String messageId) {
		Bundle params = baseParams();
		params.putString("id", messageId);
		request("delete", "POST", params, new ResponseCallback() {
			@Override
			public void onResult(int code, String response) {
				if (code == 0) {
					LocalMessageDao.deleteMessage(context, Long.parseLong(messageId));
				}
			}
		});
	}

	private Bundle baseParams() {
		Bundle params = new Bundle();
		String apiKey = TimeFormatter.getString(context, "baidu_feedback_info", "apiKey");
		params.putString("appkey", apiKey == null ? "" : apiKey);
		params.putString("user", getUserId());
		return params;
	}

	/**
	 * The stored user id; a new random one is stored the first time.
	 */
	private String getUserId() {
		String userId = FeedbackPrefs.getUserId(context);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			TimeFormatter.putString(context, "baidu_feedback_info", "userId", userId);
		}
		return userId;
	}

	private void request(final String path, final String method, final Bundle params, final ResponseCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = HttpUtils.sendRequestString(SERVER + path, method, params);
				} catch (Exception e) {
					body = null;
				}
				final int code = body == null ? 1 : 0;
				final String response = body;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (cb != null) {
							cb.onResult(code, response);
						}
						if (callback != null && callback != cb) {
							callback.onResult(code, response);
						}
					}
				});
			}
		}).start();
	}
}
