/*
 * Receives Firebase Cloud Messaging messages and shows each one that carries a notification
 * payload as a system notification. onMessageReceived logs the sender, body and data pairs, then
 * passes the data map and notification to showNotification. That method builds the tap intent from
 * the optional "marketurl" data value and posts with the default notification sound. Every message
 * is posted under id 0, so a new one replaces the last.
 */
package milero.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import milero.activity.LaunchActivity;
import milero.activity.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A data-only message has no title or text to show.
        if (notification == null) {
            return;
        }
        Log.d("MyFirebaseMsgService", "Notification Message Body: " + notification.getBody());

        Map data = remoteMessage.getData();
        Log.d("MyFirebaseMsgService", "remoteMessage==getData=>" +data);

        // The cast lets the raw Map's entries be read as String pairs, which is what getData
        // holds.
        for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) data.entrySet())) {
            Log.d("MyFirebaseMsgService", "key= " + entry.getKey() + " and value= "
                    + entry.getValue());
        }
        showNotification(data, notification);

    }

    private void showNotification(Map data, RemoteMessage.Notification notification) {
        PendingIntent contentIntent = null;

        String url = "";
        // Without a marketurl the url stays empty, which buildMarketIntent turns into an intent
        // for LaunchActivity. Both branches use request code 0 and FLAG_ONE_SHOT, so the pending
        // intent can be sent only once.
        if (data != null && data.containsKey("marketurl")) {
            url = (String) data.get("marketurl");

            contentIntent = PendingIntent
                    .getActivity(this, 0, buildMarketIntent(
                                    this, url),
                            PendingIntent.FLAG_ONE_SHOT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, buildMarketIntent(this, url),
                    PendingIntent.FLAG_ONE_SHOT);
        }


        Uri notificationSount = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_app).setContentTitle(notification.getTitle())
                .setContentText(notification.getBody()).setAutoCancel(true)
                .setSound(notificationSount).setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(0, mBuilder.build());
    }

    // Opens the market url through a chooser, or the launch screen when there is no url
    private Intent buildMarketIntent(Context context, String url) {
        Intent intent = null;
        if (url == null || "".equals(url)) {
            intent = new Intent(this, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            PackageManager packageManager = context.getPackageManager();

            // Lists every activity that handles ACTION_VIEW for this URI; an empty list skips the
            // chooser.
            List<ResolveInfo> resolveInfos = packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfos.size() > 0) {
                List<Intent> targetIntents = new ArrayList<Intent>();

                // One explicit intent per handler package, so the chooser can offer each of them.
                for (ResolveInfo resInfo : resolveInfos) {
                    Intent itnt = new Intent(Intent.ACTION_VIEW);
                    itnt.setData(Uri.parse(url));
                    itnt.setPackage(resInfo.activityInfo.packageName);
                    targetIntents.add(itnt);
                }

                // The first handler becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS, which the chooser shows ahead of its own matches.
                Intent ownIntent = targetIntents.remove(0);
                Intent chooser = Intent.createChooser(ownIntent, context.getString(R.string.app_name));
                if (chooser != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetIntents.toArray(new Parcelable[]{}));
                    // setFlags replaces every flag on the chooser with FLAG_ACTIVITY_NEW_TASK
                    // alone.
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return chooser;
                }
            }
        }

        // Reached for the launch screen, and also when no activity handles the URL; the plain
        // ACTION_VIEW intent, with no package set, is then returned.
        return intent;
    }
}
