/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): told the results of FeedbackApi's
 * fetches and sends.
 */
package com.baidu.android.feedback;

import com.baidu.android.feedback.message.ChatMessage;

import java.util.List;

public interface MessageListener {

	/**
	 * A page of the conversation. code 0: fresh from the server; 4: the server could not be
	 * reached and the page comes from the local store (may be null or empty).
	 */
	void onMessages(int code, List messages, boolean hasMore);

	/**
	 * A sent message: code 0 when the server took it (it is then stored locally), else the error.
	 */
	void onMessageSent(int code, ChatMessage message);
}
