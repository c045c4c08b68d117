/*
 * Launches the app's launcher activity under Robolectric and checks WeducActivity's static queries
 * and side effects. These cover screen orientation, active state, Chrome Custom Tabs warmup and
 * browsing, the hand-off of notification data, dark mode and accessibility. It also checks
 * SafeAreaMargins' inset conversion. Most tests go through LaunchApp.started, which registers a
 * plain Binder as Chrome's service and runs the activity through create, start and resume. Static
 * methods are then called with no activity argument, so they depend on the activity that was
 * launched last. Changes to the Robolectric qualifiers only take effect for activities launched
 * after them.
 */
package com.belsaria.weducmobile.activity;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeducActivityTest {
    /**
     * Reads pairs as key, value, key, value. An odd count throws at pairs[i + 1], and no arguments
     * give an empty bundle.
     */
    static Bundle extras(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    @Test
    public void launchSetsOrientationWarmsUpChromeAndCancelsNotifications() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posted before launch, so the count of zero afterwards shows that the launch cancels the
        // app's existing notifications.
        notifications.notify(1, new Notification());
        List<Integer> chromeCalls = new ArrayList<>();
        // The binder records each transaction code and reports success, so the list shows exactly
        // which Custom Tabs calls the launch made.
        LaunchApp.registerChrome(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                chromeCalls.add(code);
                return true;
            }
        });

        ActivityController<Activity> phone = LaunchApp.launcherActivity(new Bundle()).setup();

        assertEquals(SCREEN_ORIENTATION_PORTRAIT, phone.get().getRequestedOrientation());
        assertTrue(WeducActivity.activityIsActive());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(List.of(IBinder.FIRST_CALL_TRANSACTION + 1), chromeCalls); // ICustomTabsService.warmup
        phone.pause().stop();
        assertFalse(WeducActivity.activityIsActive());

        // Only the second launch sees the large-screen qualifier. That launch asks for sensor
        // orientation where the phone-sized one was held to portrait.
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(SCREEN_ORIENTATION_SENSOR, LaunchApp.started(new Bundle()).get().getRequestedOrientation());
    }

    /**
     * Each read of getRemoteMessageData empties it, and keys with empty values are dropped. For
     * example, itemId "" is missing from the first map.
     */
    @Test
    public void notificationDataIsHandedOnOnceFromStartAndFromNewIntents() throws Exception {
        ActivityController<Activity> controller = LaunchApp.started(extras("source", "news", "entityId", "7", "itemId", ""));

        assertEquals(Map.of("source", "news", "entityId", "7"), WeducActivity.getRemoteMessageData());
        assertEquals(Map.of(), WeducActivity.getRemoteMessageData());

        controller.newIntent(new Intent().putExtras(extras("itemId", "3", "targetId", "9")));
        assertEquals(Map.of("itemId", "3", "targetId", "9"), WeducActivity.getRemoteMessageData());
        assertEquals(Map.of(), WeducActivity.getRemoteMessageData());
        // A plain restart delivers nothing new, so a read afterwards shows that the data is not
        // handed on again.
        controller.pause().stop().restart().resume();
        assertEquals(Map.of(), WeducActivity.getRemoteMessageData());

        // A tap on a stopped activity: the new intent comes before onRestart and onStart.
        controller.pause().stop().newIntent(new Intent().putExtras(extras("itemId", "4")));
        controller.restart().resume();
        assertEquals(Map.of("itemId", "4"), WeducActivity.getRemoteMessageData());
    }

    @Test
    public void browseUrlOpensACustomTabWithTheAppAsReferrer() throws Exception {
        // browseUrl is static and opens the tab from the running activity, so that activity
        // records the started VIEW intent.
        Activity activity = LaunchApp.started(new Bundle()).get();

        WeducActivity.browseUrl("https://example.org/page");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/page"), view.getData());
        assertTrue(view.hasExtra("android.support.customtabs.extra.SESSION"));
        // The referrer uses the application id com.belsaria.weducrha, not the Java package name.
        assertEquals(Uri.parse("android-app://com.belsaria.weducrha"), view.getParcelableExtra(Intent.EXTRA_REFERRER, Uri.class));
    }

    @Test
    public void darkModeFollowsTheNightQualifier() throws Exception {
        LaunchApp.started(new Bundle());
        assertFalse(WeducActivity.darkModeIsActive());

        RuntimeEnvironment.setQualifiers("+night");
        // A fresh launch after adding the night qualifier is needed, because the first activity
        // keeps the configuration it was created with.
        LaunchApp.started(new Bundle());
        assertTrue(WeducActivity.darkModeIsActive());
    }

    /**
     * Turning on accessibility alone is not enough; touch exploration must also be on before the
     * query answers true.
     */
    @Test
    public void accessibilityNeedsTouchExplorationToo() throws Exception {
        Activity activity = LaunchApp.started(new Bundle()).get();
        AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);

        shadowOf(manager).setEnabled(true);
        assertFalse(WeducActivity.accessibilityIsActive());

        shadowOf(manager).setTouchExplorationEnabled(true);
        assertTrue(WeducActivity.accessibilityIsActive());
    }

    @Test
    public void safeAreaInsetsAreTheSystemBarsInDp() throws Exception {
        // With Robolectric's default no-bar system UI, every inset is zero.
        assertEquals(Map.of("top", "0.0", "bottom", "0.0", "left", "0.0", "right", "0.0"),
                SafeAreaMargins.getSafeAreaInsets(LaunchApp.started(new Bundle()).get()));

        // SystemUi and its nested types are not public, so they are reached by reflection with
        // setAccessible.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Object ui = call(systemUi, null, "systemUiForDefaultDisplay");
        Class<?> statusBehavior = Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior");
        Class<?> navigationBehavior = Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior");
        Method setBehavior = systemUi.getDeclaredMethod("setBehavior", statusBehavior, navigationBehavior);
        setBehavior.setAccessible(true);
        setBehavior.invoke(ui, constant(systemUi, "STANDARD_STATUS_BAR"), constant(systemUi, "THREE_BUTTON_NAVIGATION"));
        try {
            RuntimeEnvironment.setQualifiers("xxhdpi");
            Map insets = SafeAreaMargins.getSafeAreaInsets(LaunchApp.started(new Bundle()).get());

            Class<?> systemBar = Class.forName("org.robolectric.shadows.SystemUi$SystemBar");
            int statusBar = (int) call(systemBar, call(systemUi, ui, "getStatusBar"), "getSize");
            int navigationBar = (int) call(systemBar, call(systemUi, ui, "getNavigationBar"), "getSize");
            assertTrue(statusBar > 0 && navigationBar > 0);
            // xxhdpi means a density of 3, so insets are pixels divided by 3. For example, a 75 px
            // status bar gives "25.0".
            assertEquals(Float.toString(statusBar / 3f), insets.get("top"));
            assertEquals(Float.toString(navigationBar / 3f), insets.get("bottom"));
            assertEquals("0.0", insets.get("left"));
        } finally {
            // Puts back the bar-less behaviour that the first assertion relied on, even when an
            // assertion fails.
            setBehavior.invoke(ui, constant(systemUi, "NO_STATUS_BAR"), constant(systemUi, "NO_NAVIGATION_BAR"));
        }
    }

    /**
     * Reads a static field, possibly a private one. Passing null as the target works only because
     * the field is static.
     */
    private static Object constant(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Calls a method with no arguments. A null target works only when that method is static.
     */
    private static Object call(Class<?> type, Object target, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
