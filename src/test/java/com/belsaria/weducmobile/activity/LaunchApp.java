package com.belsaria.weducmobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: launches it as a phone's launcher does, with Robolectric as the host
 * (mvn test -Dtest=LaunchApp). Chrome is another app on the phone; its Custom Tabs service is a
 * plain Binder registered for this run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /** Registers chrome as Chrome's Custom Tabs service for this run. */
    public static void registerChrome(IBinder chrome) {
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.chrome", "CustomTabsService"), chrome);
    }

    /** Builds the activity that the launcher's intent names, with extras added to that intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launcherActivity(Bundle extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch.putExtras(extras));
    }

    /** Launches the app through create, start and resume, with a plain Binder as Chrome's service. */
    public static ActivityController<Activity> started(Bundle extras) throws Exception {
        registerChrome(new Binder());
        return launcherActivity(extras).setup();
    }

    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = started(new Bundle());
        System.out.println("requested orientation: " + controller.get().getRequestedOrientation());
        controller.pause().stop();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("weduc")) {
            System.out.println("weduc: " + item.msg);
        }
    }
}
