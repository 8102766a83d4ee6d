package com.dalvelio.ptt.utils;

import android.util.Log;

/**
 * Per-class logger over android.util.Log, tagged with the class's simple name. A message with
 * arguments is a String.format pattern; one without is logged as it is.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	private static String format(String msg, Object... args) {
		return args == null || args.length == 0 ? msg : String.format(msg, args);
	}

	public void v(String msg, Object... args) {
		Log.v(tag, format(msg, args));
	}

	public void d(String msg, Object... args) {
		Log.d(tag, format(msg, args));
	}

	public void i(String msg, Object... args) {
		Log.i(tag, format(msg, args));
	}

	public void w(String msg, Object... args) {
		Log.w(tag, format(msg, args));
	}

	public void e(String msg, Object... args) {
		Log.e(tag, format(msg, args));
	}
}
