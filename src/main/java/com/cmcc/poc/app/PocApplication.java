package com.cmcc.poc.app;

import android.app.Application;
import android.content.Intent;

import com.cmcc.poc.ui.activity.LoginActivity;
import com.cmcc.poc.ui.activity.MainActivity;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.receiver.PttKeyEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

/**
 * The application: the process-wide state the screens share, and what must go on while no screen
 * is open: PTT keys from the receivers reach talk, and the server's kick-out or turn-off reopens
 * the login screen.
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
		EventBus.getDefault().register(this);
	}

	public void onEventMainThread(PttKeyEvent event) {
		switch (event) {
			case PTT_KEY_DOWN:
				EventBus.getDefault().post(PttEvent.PTT_BUTTON_DOWN);
				break;
			case PTT_KEY_UP:
				EventBus.getDefault().post(PttEvent.PTT_BUTTON_UP);
				break;
			case PTT_KEY_ENTRY:
				startActivity(new Intent(this, isEntry ? MainActivity.class : LoginActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case BOOT_COMPLETED:
				// the service logs in by itself with the saved account
				startService(new Intent(this, PttService.class));
				break;
			default:
				break;
		}
	}

	public void onEventMainThread(SystemEvent event) {
		String flag = event == SystemEvent.PTT_KICKOUT ? LoginActivity.KICKOUT_FLAG
				: event == SystemEvent.PTT_TURNOFF ? LoginActivity.TURNOFF_FLAG : null;
		if (flag != null) {
			isEntry = false;
			startActivity(new Intent(this, LoginActivity.class).putExtra(flag, true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}
}
