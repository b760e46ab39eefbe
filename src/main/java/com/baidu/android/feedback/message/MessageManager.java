/*
 * Serves paged chat messages, sends new ones and keeps a local copy of what the server returns. A
 * page whose start is above zero is answered from the local store when it holds enough rows.
 * Otherwise the request goes to MessageStore with a MessageFetchCallback, which later calls
 * saveMessages and re-reads the store. Sends go through MessageStore with a SendCallback that
 * carries the prepared ChatMessage.
 */
package com.baidu.android.feedback.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.feedback.MessageListener;
import com.baidu.android.feedback.db.LocalMessageDao;
import com.baidu.android.feedback.net.MessageStore;

import java.util.Iterator;
import java.util.List;

public class MessageManager {
    private static MessageManager instance;
    Context context;
    private MessageStore store;

    public MessageManager(Context context) {
        this.context = context;
        store = MessageStore.getInstance(context);
    }

    /**
     * The first caller's context is kept for the life of the shared instance, and later contexts
     * are ignored; the constructor stays public, so separate instances can also exist.
     */
    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public void clearListener() {
        store.setCallback(null);
    }

    public void fetchMessages(int start, int limit, boolean backward, MessageListener messageListener) {
        Log.d("MessageManager", "Fetch message, start=" + start + " limit=" + limit + " backward=" + backward);
        // Start 0 always goes to the server. A later page is served locally when the store returns
        // at least limit rows; with limit 10, 10 rows give hasMore false and 11 give 10 rows with
        // hasMore true.
        if (start > 0) {
            List cached = LocalMessageDao.queryMessages(context, start, limit + 1, backward);
            if (cached != null && cached.size() >= limit) {
                Log.d("MessageManager", "cache is enough");
                // one extra row was requested to tell whether more messages follow
                boolean hasMore = cached.size() > limit;
                if (hasMore) {
                    cached.remove(limit);
                }
                messageListener.onMessages(0, cached, hasMore);
                return;
            }
        }
        store.fetchMessages(start, backward, limit + 1, new MessageFetchCallback(this, start, limit, backward, messageListener));
    }

    public void deleteMessage(String str) {
        store.deleteMessage(str);
    }

    public void sendMessage(String str, MessageListener messageListener) {
        if (!TextUtils.isEmpty(str)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(1);
            // Content longer than 300 characters is cut to its first 300, and the shortened text
            // is what gets sent; type 1 is the kind MessageAdapter draws with its right-side
            // layout.
            if (str.length() > 300) {
                str = str.substring(0, 300);
            }
            chatMessage.setContent(str);
            chatMessage.setRead(true);
            chatMessage.setTime(System.currentTimeMillis());
            store.sendMessage(str, new SendCallback(this, chatMessage, messageListener));
        }
    }

    protected void saveMessages(List list) {
        ChatMessage updated;
        Iterator it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                ChatMessage message = (ChatMessage) it.next();
                // Upsert by message ID: a stored row with the same ID is updated in place, and
                // anything else is inserted as a new row.
                ChatMessage existing = LocalMessageDao.findByMessageId(context, message.getMessageId());
                if (existing == null || existing.getMessageId() != message.getMessageId()) {
                    updated = null;
                } else {
                    LocalMessageDao.updateMessage(context, existing.getLocalId(), message);
                    updated = existing;
                }
                if (updated == null) {
                    LocalMessageDao.insertMessage(context, message);
                }
            } else {
                return;
            }
        }
    }
}
