/*
 * Feeds Firebase messages, built from key/value bundles, to a fresh WeducListenerService and
 * inspects what it leaves behind. It checks the notifications it posts, the "Weduc" channel and
 * its sound, the activity intent behind a tap, and the BADGE_COUNT_UPDATE broadcasts sent to
 * launchers. Whether a notification appears depends on WeducActivity's active state. Tests
 * therefore launch and then stop the app first, or leave it running on purpose to show that
 * nothing is posted.
 */
package com.belsaria.weducmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.belsaria.weducrha.R;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WeducListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Builds and creates a new service for every message and calls onMessageReceived directly, so
     * no state carries over between messages through the service instance.
     */
    private static void receive(String... pairs) {
        Robolectric.buildService(WeducListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(WeducActivityTest.extras(pairs)));
    }

    /**
     * Keeps only the badge broadcasts among everything the app has sent, in the order they were
     * sent.
     */
    private List<Intent> badgeBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void messageWhileStoppedPostsANotificationWhoseTapHandsItsDataToTheApp() throws Exception {
        LaunchApp.started(new Bundle()).pause().stop();

        receive("title", "Homework", "body", "Due Monday", "source", "news", "entityId", "7", "badge", "3");
        // Both messages are still posted after a one-second clock step, so the second does not
        // replace the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        receive("title", "Trip", "body", "Friday", "source", "news", "entityId", "8");

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        Notification notification = posted.stream()
                .filter(n -> "Homework".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("Weduc", notification.getChannelId());
        assertEquals(Uri.parse("android.resource://com.belsaria.weducrha/" + R.raw.alert),
                notifications.getNotificationChannel("Weduc").getSound());
        assertEquals("Homework", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Due Monday", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WeducActivity.class.getName(), tap.getComponent().getClassName());
        LaunchApp.registerChrome(new Binder());
        // Launching from the saved tap intent hands on only source and entityId. Title, body and
        // badge do not reach getRemoteMessageData.
        Robolectric.buildActivity(WeducActivity.class, tap).setup();
        assertEquals(Map.of("source", "news", "entityId", "7"), WeducActivity.getRemoteMessageData());
    }

    @Test
    public void badgeCountGoesToTheLauncher() {
        // The receiver is registered for the badge action before any message arrives, so the
        // broadcast has a launcher to reach.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // A negative badge sends nothing, while "3" sends exactly one broadcast that carries the
        // count and the application id.
        receive("badge", "-1");
        assertTrue(badgeBroadcasts().isEmpty());

        receive("badge", "3");
        List<Intent> sent = badgeBroadcasts();
        assertEquals(1, sent.size());
        assertEquals(3, sent.get(0).getIntExtra("badge_count", -1));
        assertEquals("com.belsaria.weducrha", sent.get(0).getStringExtra("badge_count_package_name"));
    }

    @Test
    public void noNotificationWhileActiveOrWithoutSourceOrTitle() throws Exception {
        // While the activity is active, even a complete message posts no notification.
        ActivityController<Activity> activity = LaunchApp.started(new Bundle());
        receive("title", "Homework", "body", "Due Monday", "source", "news");
        assertEquals(0, shadowOf(notifications).size());

        activity.pause().stop();
        // Once stopped, a missing source, an empty title or an empty message each still post
        // nothing.
        receive("title", "Homework", "body", "Due Monday");
        receive("title", "", "body", "Due Monday", "source", "news");
        receive();
        assertEquals(0, shadowOf(notifications).size());
    }
}
