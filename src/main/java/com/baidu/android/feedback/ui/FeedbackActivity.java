/*
 * Shows the feedback chat: a message list, an input box, and send and back buttons. onCreate binds
 * the views, then initData builds the adapter over the shared messages list and asks for the
 * latest page, then warns if no network is up. Answers from the SDK reach FeedbackListener, which
 * posts them to ActivityHandler. Only the handler changes messages and notifies the adapter, so
 * list updates run on the thread that built the activity.
 */
package com.baidu.android.feedback.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.android.feedback.FeedbackApi;
import com.baidu.android.feedback.MessageListener;
import com.baidu.android.feedback.message.ChatMessage;
import com.baidu.android.feedback.prefs.FeedbackPrefs;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity implements View.OnClickListener {
    protected ListView listView;
    EditText inputEdit;
    MessageAdapter adapter;
    private ImageView backButton;
    private Button sendButton;
    private FeedbackApi feedbackApi;
    List messages = new ArrayList();
    Handler handler = new ActivityHandler(this);
    private MessageListener listener = new FeedbackListener(this);

    /**
     * Looks up a resource ID by name and type in this app's package; getIdentifier gives 0 when no
     * such resource exists.
     */
    final int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void sendHintMessage() {
        String displayName;
        // The hint goes through the handler as what 0, so it is appended like any single message;
        // it fills the hint string with the stored user name, or with the default name string when
        // none is set.
        Message obtainMessage = handler.obtainMessage(0);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(2);
        String userName = FeedbackPrefs.getUserName(getApplicationContext());
        String string = getString(getResourceId("bd_fb_hint_text_default_name", "string"));
        if (!TextUtils.isEmpty(userName)) {
            displayName = userName;
        } else {
            displayName = string;
        }
        chatMessage.setContent(getString(getResourceId("bd_fb_hint_text", "string"), displayName));
        chatMessage.setRead(true);
        chatMessage.setTime(System.currentTimeMillis());
        obtainMessage.obj = chatMessage;
        obtainMessage.sendToTarget();
    }

    private void checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // When there is no active network, or it is not available, only a short toast is shown
            // and the screen still opens.
            boolean available = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
            if (!available) {
                Toast.makeText(getApplicationContext(), getResourceId("bd_fb_net_fail_toast", "string"), 0).show();
            }
        }
    }

    private void sendInputText() {
        String text = inputEdit.getText().toString();
        // Empty input is ignored, and the input is cleared only when the send succeeds, in handler
        // case 2.
        if (!TextUtils.isEmpty(text)) {
            feedbackApi.sendMessage(text, listener);
        }
    }

    public void initViews() {
        listView = (ListView) findViewById(getResourceId("bd_fb_listview", "id"));
        // Mode 2 always scrolls the list to its last row when items are added, keeping the newest
        // message in view.
        listView.setTranscriptMode(2);
        sendButton = (Button) findViewById(getResourceId("bd_fb_btn_send", "id"));
        sendButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(getResourceId("bd_fb_btn_back", "id"));
        backButton.setClickable(true);
        backButton.setOnClickListener(this);
        inputEdit = (EditText) findViewById(getResourceId("bd_fb_et_sendmessage", "id"));
    }

    public void initData() {
        feedbackApi = FeedbackApi.getInstance(getApplicationContext());
        if (feedbackApi != null) {
            // Asks for up to 50 messages starting at 0; the answer arrives later through the
            // listener and the handler.
            feedbackApi.fetchMessages(0, 50, true, listener);
        }
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount() - 1);
        // The hint is shown only when the list has no rows and the SDK reports no history.
        if (listView.getCount() == 0 && !feedbackApi.hasHistory()) {
            sendHintMessage();
        }
    }

    public void onClick(View view) {
        if (view.getId() == getResourceId("bd_fb_btn_send", "id")) {
            sendInputText();
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
        } else if (view.getId() == getResourceId("bd_fb_btn_back", "id")) {
            finish();
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Removing the title bar must come before setContentView. Soft input mode 3 keeps the
        // keyboard hidden when the screen opens. initViews must run before initData, which uses
        // listView.
        requestWindowFeature(1);
        setContentView(getResourceId("baidu_fb_main_layout", "layout"));
        getWindow().setSoftInputMode(3);
        initViews();
        initData();
        checkNetwork();
    }

    /**
     * Shows what the chat is told: what 0 adds one message (obj ChatMessage), 1 puts a fetched
     * page (obj List) before the messages shown, 2 adds a sent message and clears the input, 3
     * tells that a message could not be sent.
     */
    static class ActivityHandler extends Handler {
        private final FeedbackActivity activity;

        ActivityHandler(FeedbackActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activity.messages.add(msg.obj);
                    break;
                case 1:
                    activity.messages.addAll(0, (List) msg.obj);
                    break;
                case 2:
                    activity.messages.add(msg.obj);
                    activity.inputEdit.setText("");
                    break;
                case 3:
                    Toast.makeText(activity.getApplicationContext(), activity.getResourceId("bd_fb_net_fail_toast", "string"), Toast.LENGTH_SHORT).show();
                    return;
                default:
                    return;
            }
            // The adapter reads this same list, so it must be notified after each change; case 3
            // returns early because nothing changed.
            if (activity.adapter != null) {
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the SDK's answers to the handler.
     */
    static class FeedbackListener implements MessageListener {
        private final FeedbackActivity activity;

        FeedbackListener(FeedbackActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMessages(int code, List list, boolean hasMore) {
            // Code and hasMore are ignored. Any non-empty page is shown, including cached rows
            // sent with an error code, and an empty or null page changes nothing.
            if (list != null && !list.isEmpty()) {
                activity.handler.obtainMessage(1, list).sendToTarget();
            }
        }

        @Override
        public void onMessageSent(int code, ChatMessage message) {
            // Success appends the sent message and clears the input; any other code only shows the
            // network failure toast.
            activity.handler.obtainMessage(code == 0 ? 2 : 3, message).sendToTarget();
        }
    }
}
