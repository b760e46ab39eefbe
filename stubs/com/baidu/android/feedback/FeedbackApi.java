/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): its entry point. The conversation is
 * kept in a local database (db.LocalMessageDao); messages go to and come from the feedback server
 * through net.MessageStore.
 */
package com.baidu.android.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.feedback.db.LocalMessageDao;
import com.baidu.android.feedback.message.MessageManager;
import com.baidu.android.feedback.prefs.FeedbackPrefs;
import com.baidu.android.feedback.ui.FeedbackActivity;

public class FeedbackApi {

	private static FeedbackApi instance;
	private final Context context;

	private FeedbackApi(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized FeedbackApi getInstance(Context context) {
		if (instance == null) {
			instance = new FeedbackApi(context);
		}
		return instance;
	}

	/**
	 * Registers the app's key, sent with every request.
	 */
	public void setApiKey(String apiKey) {
		FeedbackPrefs.setApiKey(context, apiKey);
	}

	/**
	 * Opens the chat screen.
	 */
	public void startFeedbackActivity(Activity activity) {
		activity.startActivity(new Intent(activity, FeedbackActivity.class));
	}

	/**
	 * Reads limit messages from start: counted from the newest when backward, else from the
	 * oldest; each page in the order they were written.
	 */
	public void fetchMessages(int start, int limit, boolean backward, MessageListener listener) {
		MessageManager.getInstance(context).fetchMessages(start, limit, backward, listener);
	}

	public void sendMessage(String text, MessageListener listener) {
		MessageManager.getInstance(context).sendMessage(text, listener);
	}

	/**
	 * True when the local store holds any message.
	 */
	public boolean hasHistory() {
		return LocalMessageDao.count(context) > 0;
	}
}
