/*
 * Main Qt-hosted activity that also acts as a static bridge: its static methods read state that
 * the instance stores in static fields during its lifecycle. onStart marks the activity live,
 * keeps itself as m_context, binds a custom tabs service, moves the launching intent's extras into
 * m_bundle and cancels shown notifications. onStop unbinds that service and clears the live flag.
 * onNewIntent performs the same extras hand-off for intents delivered to a running instance.
 * Static helpers that use m_context rely on onStart having run at least once.
 */
package com.belsaria.weducmobile.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.view.WindowCompat;

import java.util.HashMap;
import java.util.Map;

import org.qtproject.qt.android.bindings.QtActivity;

public class WeducActivity extends QtActivity
{
    /**
     * Written by onStart and onStop; WeducListenerService reads it to decide whether to post a
     * notification.
     */
    private static boolean m_activityIsLive = false;
    /**
     * Holds the last started instance and is not cleared in onStop.
     */
    private static Context m_context = null;
    /**
     * Extras from the latest launching intent, held until getRemoteMessageData reads and clears
     * them.
     */
    private static Bundle m_bundle = null;
    private CustomTabsClient m_customTabsClient = null;
    private CustomTabsServiceConnection m_customTabsConnection = null;

    public void handleOrientationConfiguration(Context context)
    {
        if (!isTablet(context))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public boolean isTablet(Context context)
    {
        // Size classes are ordered small 1, normal 2, large 3, xlarge 4, so this matches large and
        // xlarge screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw behind the system bars through API 34; SafeAreaMargins reports how
        // much they overlap.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
    }

    @Override
    protected void onStart()
    {
        Log.d("weduc", "Activity start");
        handleOrientationConfiguration(WeducActivity.this);
        super.onStart();
        m_activityIsLive = true;
        m_context = this;

        chromeTabsInit();

        // Emptying the intent's extras after taking them keeps a later onStart with the same
        // intent, such as a return from the background, from delivering the payload again.
        m_bundle = getIntent().getExtras();
        getIntent().replaceExtras(new Bundle());
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's shown notifications once the user is in the app.
        nManager.cancelAll();
    }

    @Override
    protected void onStop()
    {
        Log.d("weduc", "Activity stop");
        super.onStop();
        // onStart binds again.
        unbindService(m_customTabsConnection);

        m_activityIsLive = false;
    }

    public static boolean activityIsActive()
    {
        return m_activityIsLive;
    }

    public static boolean darkModeIsActive()
    {
        // The mask isolates the night bits, so this is true only for NIGHT_YES and false for
        // NIGHT_NO or undefined.
        return (m_context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Keeps the connection in m_customTabsConnection so onStop can unbind it, and warms the
     * browser up once the service connects.
     */
    private void chromeTabsInit()
    {
        String packageName = "com.android.chrome";

        CustomTabsClient.bindCustomTabsService(this, packageName, m_customTabsConnection = new CustomTabsServiceConnection()
        {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient)
            {
                m_customTabsClient = customTabsClient;
                m_customTabsClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
            }
        });
    }

    public static void browseUrl(String url)
    {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + m_context.getPackageName()));
        customTabsIntent.launchUrl(m_context, Uri.parse(url));
    }

    /**
     * Copies the four routing keys that WeducListenerService puts on its notification intent,
     * skipping null or empty values. It then clears m_bundle, so a second call returns an empty
     * map until a new intent arrives.
     */
    public static Map getRemoteMessageData()
    {
        Map map = new HashMap();

        if (m_bundle != null)
        {
            String source = m_bundle.getString("source");

            if (source != null && source.length() > 0)
            {
                map.put("source", source);
            }

            String entityId = m_bundle.getString("entityId");

            if (entityId != null && entityId.length() > 0)
            {
                map.put("entityId", entityId);
            }

            String itemId = m_bundle.getString("itemId");

            if (itemId != null && itemId.length() > 0)
            {
                map.put("itemId", itemId);
            }

            String targetId = m_bundle.getString("targetId");

            if (targetId != null && targetId.length() > 0)
            {
                map.put("targetId", targetId);
            }

            m_bundle = null;
        }

        return map;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Same handling as onStart, for a notification tap that reaches the activity. While it is
        // stopped, onStart follows and reads the extras again from the new intent.
        setIntent(intent);
        m_bundle = intent.getExtras();
        // m_bundle already holds the extras; clearing them on the live intent keeps a later
        // onStart from reading them twice.
        if (m_activityIsLive)
        {
            getIntent().replaceExtras(new Bundle());
        }
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
        super.onNewIntent(intent);
    }

    public static boolean accessibilityIsActive()
    {
        AccessibilityManager manager = (AccessibilityManager) m_context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Requires touch exploration as well, so an enabled accessibility service without it
        // returns false.
        return manager.isEnabled() && manager.isTouchExplorationEnabled();
    }
}
