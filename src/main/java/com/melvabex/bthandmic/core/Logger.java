package com.melvabex.bthandmic.core;

import android.util.Log;

/**
 * Per-class logger of the hand-mic core over android.util.Log, tagged with the class's simple name.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void v(String msg) {
        Log.v(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
