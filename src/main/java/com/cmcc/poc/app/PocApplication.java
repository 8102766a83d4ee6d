package com.cmcc.poc.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the process-wide state the screens share, and the set-up no screen owns.
 */
public class PocApplication extends Application {
	// 允许登录重启service
	public static boolean isAllowRestart = false;
	// the main screen has been reached: the login screen goes straight to it
	public static boolean isEntry = false;
	// the user logged out: the login screen does not log in by itself
	public static boolean isLogout = false;

	@Override
	public void onCreate() {
		super.onCreate();
		UpdateDetection.instance().init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
