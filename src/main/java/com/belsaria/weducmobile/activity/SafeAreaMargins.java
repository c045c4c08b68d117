/*
 * Measures how far the window's system insets reach into each edge, in density-independent units,
 * and returns the four values as strings under "top", "bottom", "left" and "right". The Context
 * must be an Activity, because its decor view supplies the root insets. When those insets are
 * unavailable, such as before the view is attached, all four values stay "0.0". The API level
 * selects which inset source is used.
 */
package com.belsaria.weducmobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import java.util.HashMap;
import java.util.Map;

public class SafeAreaMargins {
    public static Map getSafeAreaInsets(Context context) {
        float top = 0f;
        float bottom = 0f;
        float left = 0f;
        float right = 0f;
        float density = 1;

        Activity activity = (Activity) context;
        Resources resources = activity.getApplicationContext().getResources();
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if(windowInsets != null) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Dividing pixels by density gives dp: 126 px at density 3.0 becomes 42.0.
            density = metrics.density;

            // From API 30, one getInsets call returns, per edge, the union of system bars, display
            // cutout and navigation bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets allInsets = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() |
                                WindowInsetsCompat.Type.displayCutout() |
                                WindowInsets.Type.navigationBars()
                );
                left = allInsets.left / density;
                right = allInsets.right / density;
                top = allInsets.top / density;
                bottom = allInsets.bottom / density;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                float cutoutLeft = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
                float cutoutRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;
                float cutoutTop = (cutout != null) ? cutout.getSafeInsetTop() : 0;
                float cutoutBottom = (cutout != null) ? cutout.getSafeInsetBottom() : 0;

                Insets insets = windowInsets.getSystemWindowInsets();

                left = Math.max(cutoutLeft, insets.left) / density;
                right = Math.max(cutoutRight, insets.right) / density;
                top = Math.max(cutoutTop, insets.top) / density;
                bottom = Math.max(cutoutBottom, insets.bottom) / density;
            } else {
                left = windowInsets.getSystemWindowInsetLeft() / density;
                right = windowInsets.getSystemWindowInsetRight() / density;
                top = windowInsets.getSystemWindowInsetTop() / density;
                bottom = windowInsets.getSystemWindowInsetBottom() / density;
            }
        }

        Map<String, String> marginsMap = new HashMap<>();
        // Float.toString writes values such as "24.0", so callers receive strings rather than
        // numbers.
        marginsMap.put("top", Float.toString(top));
        marginsMap.put("bottom", Float.toString(bottom));
        marginsMap.put("left", Float.toString(left));
        marginsMap.put("right", Float.toString(right));

        return marginsMap;
    }
}
