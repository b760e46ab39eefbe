/*
 * Turns the server's reply to a paged message fetch into one onMessages call. On success the
 * parsed messages are saved locally and the page is read back from the local store, so the
 * listener gets stored rows rather than the parsed list. On failure the local rows are sent with
 * code 4.
 */
package com.baidu.android.feedback.message;

import com.baidu.android.feedback.MessageListener;
import com.baidu.android.feedback.db.LocalMessageDao;
import com.baidu.android.feedback.net.ResponseCallback;
import com.baidu.android.feedback.prefs.ResponseParser;

import java.util.List;

class MessageFetchCallback implements ResponseCallback {
    final MessageManager manager;
    final int start;
    final int limit;
    final boolean backward;
    final MessageListener listener;

    MessageFetchCallback(MessageManager messageManager, int start, int limit, boolean backward, MessageListener messageListener) {
        manager = messageManager;
        this.start = start;
        this.limit = limit;
        this.backward = backward;
        listener = messageListener;
    }

    @Override
    public void onResult(int code, String response) {
        boolean hasMore = true;
        boolean cachedHasMore = false;
        // Code 0 is success; a reply that parses to null or to nothing ends with a null page and
        // no more.
        if (code == 0) {
            List parsed = ResponseParser.parseMessages(response);
            if (parsed == null || parsed.size() <= 0) {
                listener.onMessages(0, null, false);
                return;
            }
            manager.saveMessages(parsed);
            // Reads limit + 1 rows, and the extra row only signals that more follow; with limit
            // 20, 21 rows lose index 20 and hasMore stays true, while 20 or fewer give hasMore
            // false.
            List stored = LocalMessageDao.queryMessages(manager.context, start, limit + 1, backward);
            if (stored == null || stored.size() <= 0 || stored.size() <= limit) {
                hasMore = false;
            } else {
                stored.remove(limit);
            }
            listener.onMessages(0, stored, hasMore);
            return;
        }
        List cached = LocalMessageDao.queryMessages(manager.context, start, limit + 1, backward);
        if (cached != null && cached.size() > limit) {
            cached.remove(limit);
            cachedHasMore = true;
        }
        listener.onMessages(4, cached, cachedHasMore);
    }
}
