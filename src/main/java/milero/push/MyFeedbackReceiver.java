/*
 * Turns a message handed to the feedback receiver into a status-bar notification: it logs the
 * text, shows it with the app icon and a ticker string, and makes a tap open the feedback
 * library's FeedbackActivity and dismiss the notification. The app_name string id serves as both
 * request code and notification id, so a newer message replaces the one still shown.
 */
package milero.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.feedback.BDFeedbackReceiver;
import com.baidu.android.feedback.ui.FeedbackActivity;

import milero.activity.R;

public class MyFeedbackReceiver extends BDFeedbackReceiver {

	@Override
	public void a(Context context, String fbMsg) {
		Log.d("feedback", "fbMsg===>" + fbMsg);
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 获取PendingIntent
		String ticker=context.getString(R.string.text_nofity_hint);
		
		PendingIntent pendingIntent=PendingIntent.getActivity(context, R.string.app_name, new Intent(context,FeedbackActivity.class), 0);
		//创建Notification
		Notification notification=new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon_app)
				.setTicker(ticker)
				.setContentText(fbMsg)
				.setContentIntent(pendingIntent)
				.build();
		notification.flags=notification.flags|Notification.FLAG_AUTO_CANCEL;
		manager.notify(R.string.app_name, notification);
	        
	    }

}
