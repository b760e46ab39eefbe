/*
 * Binds the chat list to rows built from layouts looked up by name. Messages of type 1 use the
 * right-side layout and all others the left, and getItemViewType and getViewTypeCount report these
 * two kinds so a recycled row has the layout its message needs. Each row's views are kept in a
 * ViewHolder tag, and a row shows its time only when enough time has passed since the message
 * above it.
 */
package com.baidu.android.feedback.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.android.feedback.message.ChatMessage;
import com.baidu.android.feedback.prefs.TimeFormatter;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private static final String TAG = MessageAdapter.class.getSimpleName();
    private Context context;
    private List messages;
    private LayoutInflater inflater;

    public MessageAdapter(Context context, List list) {
        this.context = context;
        messages = list;
        inflater = LayoutInflater.from(context);
    }

    private int getResourceId(String name, String type) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return resources.getIdentifier(name, type, packageName);
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int i) {
        return messages.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Must agree with the layout choice in getView and stay below getViewTypeCount.
     */
    public int getItemViewType(int i) {
        return ((ChatMessage) messages.get(i)).getType() == 1 ? 1 : 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        ChatMessage chatMessage = (ChatMessage) messages.get(i);
        String content = chatMessage.getContent();
        int type = chatMessage.getType();
        // A new row is inflated only when none can be reused; otherwise the holder comes from the
        // recycled row's tag.
        if (view == null) {
            context.getPackageName();
            if (type == 1) {
                view = inflater.inflate(getResourceId("baidu_fb_chatting_item_msg_text_right", "layout"), null);
            } else {
                view = inflater.inflate(getResourceId("baidu_fb_chatting_item_msg_text_left", "layout"), null);
            }
            viewHolder = new ViewHolder();
            viewHolder.sendTimeView = (TextView) view.findViewById(getResourceId("fb_sendtime", "id"));
            viewHolder.contentView = (TextView) view.findViewById(getResourceId("fb_chatcontent", "id"));
            viewHolder.type = type;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.contentView.setText(content);
        if (i > 0) {
            // hide the time when the previous message is less than five minutes older
            long interval = chatMessage.getTime() - ((ChatMessage) messages.get(i - 1)).getTime();
            // With the previous message at 0 ms and this one at 299000 ms the gap is under 300000,
            // so the time is hidden; at 300000 ms it is shown. The first row always shows its
            // time.
            if (interval < 300000) {
                viewHolder.sendTimeView.setVisibility(View.GONE);
                return view;
            }
        }
        viewHolder.sendTimeView.setText(TimeFormatter.formatTime(chatMessage.getTime()) + "");
        // Visibility is set back to VISIBLE because a recycled row may have had its time hidden.
        viewHolder.sendTimeView.setVisibility(View.VISIBLE);
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    static class ViewHolder {
        TextView sendTimeView;
        TextView contentView;
        int type;
    }
}
