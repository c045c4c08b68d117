/*
 * Receives push messages through the Firebase messaging C++ listener. A data payload can set the
 * launcher badge and, while WeducActivity is not live, also produces a local notification before
 * the message is handed to the base class. notify sets up a high-importance channel with a custom
 * sound and posts a notification. Tapping it opens WeducActivity with source, entityId, itemId and
 * targetId as extras, which WeducActivity.getRemoteMessageData later reads. A message with an
 * empty data map is neither shown nor passed to the base class.
 */
package com.belsaria.weducmobile.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belsaria.weducrha.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WeducListenerService extends ListenerService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("weduc", "Push notification received.");
        Map data = message.getData();
        boolean hasTitle, hasBody, hasBadge;

        if (data.size() > 0) {
            hasBadge = data.containsKey("badge");
            if (hasBadge) {
                String bcString = (String) data.get("badge");

                // The badge arrives as a decimal string: "3" shows 3 and "0" applies a count of 0,
                // while a negative count leaves the badge unchanged.
                int badgeCount = Integer.parseInt(bcString);

                if (badgeCount >= 0) {
                    ShortcutBadger.applyCount(this,  badgeCount);
                }
            }

            hasTitle = data.containsKey("title");
            hasBody = data.containsKey("body");

            // While the activity is live no notification is posted, but the message still reaches
            // super below.
            if (!WeducActivity.activityIsActive() && hasTitle && hasBody) {
                String title = (String) data.get("title");
                String body = (String) data.get("body");
                // Title and body must be non-empty and a source key must exist; missing entityId,
                // itemId or targetId become null extras.
                if (!title.isEmpty() && !body.isEmpty() && data.containsKey("source")) {
                    String source = (String) data.get("source");
                    String entityId = (String) data.get("entityId");
                    String itemId = (String) data.get("itemId");
                    String targetId = (String) data.get("targetId");

                    notify(title, body, source, entityId, itemId, targetId);
                }
            }

            super.onMessageReceived(message);
        }
    }

    /**
     * The channel id and name are both "Weduc". Recreating an existing channel does not change the
     * sound or importance it already has.
     */
    private void notify(String title, String text, String source, String entityId, String itemId, String targetId) {
        Log.d("weduc", "notify called");
        String channelName = "Weduc";
        // An android.resource Uri names the raw "alert" sound packaged in this app.
        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alert);
        NotificationChannel channel;
        NotificationManager nManager;

        channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Weduc Notifications");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        nManager = getSystemService(NotificationManager.class);
        nManager.createNotificationChannel(channel);

        // NEW_TASK is set because the intent is launched from outside an activity.
        Intent intent = new Intent(this, WeducActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("source", source);
        intent.putExtra("entityId", entityId);
        intent.putExtra("itemId", itemId);
        intent.putExtra("targetId", targetId);

        // A fresh id per call keeps earlier notifications from being replaced, and as the request
        // code it gives each notification its own PendingIntent, so a tap delivers that
        // notification's extras. The millisecond count is cast to int, so ids can wrap or turn
        // negative.
        int notificationId = (int) SystemClock.elapsedRealtime();
        PendingIntent pi = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id ties the notification to the channel created above; priority and sound
        // set here apply where channels are not used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pi)
                .setColor(Color.parseColor("#00b1b0"))
                .setColorized(true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posting under the same time-based id used as the request code keeps each notification
        // and its tap intent paired.
        notificationManager.notify(notificationId, builder.build());
    }
}
