/*
 * Static getters and one setter for feedback settings, all kept under the preference name
 * baidu_feedback_info and read or written through TimeFormatter's getString and putString.
 */
package com.baidu.android.feedback.prefs;

import android.content.Context;

public class FeedbackPrefs {

    public static String getUserName(Context context) {
        return TimeFormatter.getString(context, "baidu_feedback_info", "userName");
    }

    /**
     * Returns whatever putString reports as the outcome of the write.
     */
    public static boolean setApiKey(Context context, String apiKey) {
        boolean saved = TimeFormatter.putString(context, "baidu_feedback_info", "apiKey", apiKey);
        return saved;
    }

    public static String getUserContact(Context context) {
        return TimeFormatter.getString(context, "baidu_feedback_info", "userContact");
    }

    public static String getUserId(Context context) {
        return TimeFormatter.getString(context, "baidu_feedback_info", "userId");
    }

    public static String getChannelId(Context context) {
        return TimeFormatter.getString(context, "baidu_feedback_info", "channelId");
    }

}
