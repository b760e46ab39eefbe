/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): one message of the conversation.
 * Type 1 is written by the user, type 2 is a reply.
 */
package com.baidu.android.feedback.message;

public class ChatMessage {
	private long localId = -1;
	private long messageId = -1;
	private int type;
	private String content;
	private long time;
	private boolean read;

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	/**
	 * The server's id, or -1 while the server has not given one.
	 */
	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
