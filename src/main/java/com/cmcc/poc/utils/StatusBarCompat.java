package com.cmcc.poc.utils;

import android.app.Activity;
import android.os.Build;

public class StatusBarCompat {

    /** Colours the status bar, where the platform lets an app do it. */
    public static void compat(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
