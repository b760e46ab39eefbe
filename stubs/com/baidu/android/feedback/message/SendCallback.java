/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): finishes a send. When the server took
 * the message, it gets the server's id and time, is stored locally and reported with code 0;
 * otherwise the error code is reported and nothing is stored.
 */
package com.baidu.android.feedback.message;

import com.baidu.android.feedback.MessageListener;
import com.baidu.android.feedback.db.LocalMessageDao;
import com.baidu.android.feedback.net.ResponseCallback;
import com.baidu.android.feedback.prefs.ResponseParser;

class SendCallback implements ResponseCallback {
	private final MessageManager manager;
	private final ChatMessage message;
	private final MessageListener listener;

	SendCallback(MessageManager manager, ChatMessage message, MessageListener listener) {
		this.manager = manager;
		this.message = message;
		this.listener = listener;
	}

	@Override
	public void onResult(int code, String response) {
		if (code == 0 && ResponseParser.parseSendResult(response, message)) {
			message.setLocalId(LocalMessageDao.insertMessage(manager.context, message));
			if (listener != null) {
				listener.onMessageSent(0, message);
			}
			return;
		}
		if (listener != null) {
			listener.onMessageSent(code == 0 ? 4 : code, message);
		}
	}
}
