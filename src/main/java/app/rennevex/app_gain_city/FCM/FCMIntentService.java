/*
 * Turns each incoming Firebase data message into one custom-layout notification that opens
 * MainActivity. onMessageReceived takes the text and image values from the payload and passes them
 * to showNotification. That method builds a small RemoteViews layout showing the app name and the
 * message, wraps a launch intent that carries the image URL, and posts the result. On Android O
 * and later it first makes sure the notification channel exists and uses the compat builder bound
 * to that channel; on older versions it uses the platform builder with the default notification
 * sound. The fields are overwritten on every message, so nothing carries over between messages.
 */
package app.rennevex.app_gain_city.FCM;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.view.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * this is the FCM intentservice, if any FCM message received,
 *  this service automatically fires.
 *  In this case we create notification on it.
 */
public class FCMIntentService extends FirebaseMessagingService {

    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Notification.Builder builder;

    /**
     * This method is automatically fires, if we have data payload in our FCM request
     * @param remoteMessage holds data payload with the text and image keys.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the data map gives null for that argument.
        showNotification(remoteMessage.getData().get("text"), remoteMessage.getData().get("image"));
    }

    // func for displaying a notification
    private void showNotification(String message, String imgUrl) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //if build version is O or higher, we need to add a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must run before the compat builder below posts to this channel id; creating a
            // channel that already exists keeps its existing importance, so calling this for every
            // message is harmless.
            ensureChannel(notificationManager);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("loadNotificationURL", imgUrl);
        // With both flags, a MainActivity already at the top of the task is reused and receives
        // this intent, instead of a new instance being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and replaces its extras, so a tap always delivers the most recent image URL.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        remoteViews.setTextViewText(R.id.notif_title, getResources().getString(R.string.app_name));
        remoteViews.setTextViewText(R.id.notif_content, message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Title and text are left empty because the custom content view supplies what is
            // shown.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                            .setSmallIcon(R.drawable.noti_icon_plain)
                            .setContentTitle("")
                            .setContentText("");
            mBuilder.setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setCustomContentView(remoteViews)
                    .setAutoCancel(true);
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The expanded view uses the same layout, so expanding the notification shows the same
            // content.
            notification.bigContentView = remoteViews;
            // The fixed id 1234 makes each new message replace the previous notification instead
            // of adding another one.
            notificationManager.notify(1234, notification);
        }
        else {
            builder = new Notification.Builder(getApplicationContext());
            // Sound is set only on this pre-O path; on O and later it comes from the channel
            // settings.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSmallIcon(R.drawable.noti_icon_plain)
                    .setSound(alarmSound)
                    .setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setContent(remoteViews)
                    .setAutoCancel(true);

            Notification notification = builder.build();

            notification.bigContentView = remoteViews;
            notificationManager.notify(1234, notification);
        }
    }

    // if build version is O or higher, we need to add a notification channel
    @TargetApi(Build.VERSION_CODES.O)
    private void ensureChannel(NotificationManager notificationManager) {
        String defaultChannelId = getString(R.string.default_notification_channel_id);
        String description = "Storefrontdesc";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id also serves as its user-visible name; IMPORTANCE_HIGH lets notifications
        // make sound and appear as heads-up.
        NotificationChannel mChannel = new NotificationChannel(defaultChannelId, defaultChannelId, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(mChannel);
    }
}
