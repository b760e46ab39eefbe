/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): reads the feedback server's JSON
 * answers. A list answer is {"messages":[{"id":n,"type":t,"content":"...","time":ms}, ...]}; a send
 * answer is {"id":n,"time":ms}.
 */
package com.baidu.android.feedback.prefs;

import com.baidu.android.feedback.message.ChatMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser {

	/**
	 * The messages of a list answer, or null when the answer can't be read. Replies come unread.
	 */
	public static List parseMessages(String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONArray array = new JSONObject(response).getJSONArray("messages");
			List messages = new ArrayList();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				ChatMessage message = new ChatMessage();
				message.setMessageId(item.getLong("id"));
				message.setType(item.getInt("type"));
				message.setContent(item.getString("content"));
				message.setTime(item.getLong("time"));
				message.setRead(message.getType() == 1);
				messages.add(message);
			}
			return messages;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Puts the id and time of a send answer into the message; false when the answer can't be
	 * read.
	 */
	public static boolean parseSendResult(String response, ChatMessage message) {
		if (response == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(response);
			message.setMessageId(json.getLong("id"));
			message.setTime(json.optLong("time", message.getTime()));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
