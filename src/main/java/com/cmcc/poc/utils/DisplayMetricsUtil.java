/*
 * Serves screen-size figures from one shared, lazily created instance that holds the application's
 * display metrics.
 */
package com.cmcc.poc.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayMetricsUtil {
    private static DisplayMetricsUtil inst;
    private final DisplayMetrics displayMetrics;

    private DisplayMetricsUtil(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public static DisplayMetricsUtil shareInstance(Context context) {
        if (inst == null) {
            inst = new DisplayMetricsUtil(context.getApplicationContext());
        }
        return inst;
    }

    public int dip2px(float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
        // which gives 5 pixels.
        return (int) (dip * displayMetrics.density + 0.5f);
    }

    public int getScreenWidth() {
        return displayMetrics.widthPixels;
    }
}
