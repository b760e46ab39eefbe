/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): the local copy of the conversation, an
 * SQLite table. Storing a new unread reply broadcasts it to the app (BDFeedbackReceiver).
 */
package com.baidu.android.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.android.feedback.BDFeedbackReceiver;
import com.baidu.android.feedback.message.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalMessageDao {
	private static final String TABLE = "messages";
	private static final String[] COLUMNS = { "_id", "msg_id", "type", "content", "time", "read" };
	private static Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "baidu_feedback.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, type INTEGER,"
					+ " content TEXT, time INTEGER, read INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static synchronized SQLiteDatabase db(Context context) {
		if (helper == null) {
			helper = new Helper(context.getApplicationContext());
		}
		return helper.getWritableDatabase();
	}

	private static ChatMessage read(Cursor c) {
		ChatMessage m = new ChatMessage();
		m.setLocalId(c.getLong(0));
		m.setMessageId(c.getLong(1));
		m.setType(c.getInt(2));
		m.setContent(c.getString(3));
		m.setTime(c.getLong(4));
		m.setRead(c.getInt(5) != 0);
		return m;
	}

	private static ContentValues values(ChatMessage m) {
		ContentValues v = new ContentValues();
		v.put("msg_id", m.getMessageId());
		v.put("type", m.getType());
		v.put("content", m.getContent());
		v.put("time", m.getTime());
		v.put("read", m.isRead() ? 1 : 0);
		return v;
	}

	/**
	 * limit messages from start, counted from the newest when backward, else from the oldest;
	 * returned oldest first.
	 */
	public static List queryMessages(Context context, int start, int limit, boolean backward) {
		List list = new ArrayList();
		Cursor c = db(context).query(TABLE, COLUMNS, null, null, null, null,
				backward ? "time DESC, _id DESC" : "time ASC, _id ASC", Math.max(0, start) + "," + Math.max(0, limit));
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		if (backward) {
			Collections.reverse(list);
		}
		return list;
	}

	public static ChatMessage findByMessageId(Context context, long messageId) {
		Cursor c = db(context).query(TABLE, COLUMNS, "msg_id = ?", new String[] { String.valueOf(messageId) },
				null, null, null, "1");
		try {
			return c.moveToNext() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	public static void updateMessage(Context context, long localId, ChatMessage message) {
		db(context).update(TABLE, values(message), "_id = ?", new String[] { String.valueOf(localId) });
	}

	/**
	 * Returns the new row's local id.
	 */
	public static long insertMessage(Context context, ChatMessage message) {
		long id = db(context).insert(TABLE, null, values(message));
		if (message.getType() == 2 && !message.isRead()) {
			Intent intent = new Intent(BDFeedbackReceiver.ACTION_MESSAGE);
			intent.setPackage(context.getPackageName());
			intent.putExtra(BDFeedbackReceiver.EXTRA_MESSAGE, message.getContent());
			context.sendBroadcast(intent);
		}
		return id;
	}

	public static void deleteMessage(Context context, long messageId) {
		db(context).delete(TABLE, "msg_id = ?", new String[] { String.valueOf(messageId) });
	}

	public static long count(Context context) {
		return DatabaseUtils.queryNumEntries(db(context), TABLE);
	}
}
