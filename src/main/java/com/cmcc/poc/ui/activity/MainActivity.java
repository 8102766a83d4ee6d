/*
 * Hosts the main screen: a drawer layout holding a message panel and a side drawer, both wired to
 * the PTT service once it binds. onCreate inflates the views and starts the service connection. On
 * Android M and later it also asks the user to exempt the app from battery optimization. The
 * connector callback then registers for EventBus events, fills the drawer's user info, binds the
 * message panel to the service and sets the application's restart, entry and logout flags.
 * Name-change events refresh the drawer, update events are passed to UpdateDetection, and
 * onDestroy unbinds the panel, disconnects and unregisters.
 */
package com.cmcc.poc.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import com.cmcc.poc.R;
import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.app.UpdateDetection;
import com.cmcc.poc.event.UpdateEvent;
import com.cmcc.poc.ui.widget.MainDrawerLayout;
import com.cmcc.poc.ui.widget.MainMessageLayout;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

/**
 * 主界面
 * 
 */
public class MainActivity extends BaseActivity {

	/**
	 * Intent extra key; when the launching intent sets it to true, an update check runs once the
	 * service has connected.
	 */
	public static final String UPDATE_CHECK_FLAG = "updateCheckFlag";

	private DrawerLayout drawerLayout;
	private MainMessageLayout layoutMessage;
	private MainDrawerLayout layoutDrawer;

	/**
	 * Read in onCreate but only used in onServiceConnected, so the update check waits until the
	 * service is available.
	 */
	private boolean updateCheckFlag = false;

	private PttService pttService;
	private PttServiceConnector pttServiceConnector = new PttServiceConnector() {

		@Override
		public void onServiceConnected() {
			logger.v("onServiceConnected");
			pttService = pttServiceConnector.getPttService();

			pttService.getReconnectManager().isStart = true;
			PttSystemConfigSp.instance().setBooleanConfig(
					PttSystemConfigSp.SysCfgKey.SYSTEM_AUTO_LOGIN, true);

			// Registering here rather than in onCreate means the XdmEvent handler, which
			// dereferences pttService, cannot run before pttService has been assigned.
			EventBus.getDefault().register(MainActivity.this);

			layoutDrawer.setUserInfo(pttService.getXdmManager().getUserName(),
					PttLoginSp.instance().getUserId());
			layoutMessage.bindService(pttService);
			// 允许登录重启service
			PocApplication.isAllowRestart = true;
			PocApplication.isEntry = true;
			PocApplication.isLogout = false;

			if (updateCheckFlag)
				UpdateDetection.instance().checkUpdateInfo(true);

			// 需要加上检查权限，MainActivity必须要有存储权限
			checkStoragePermission();
		}

		@Override
		public void onServiceDisconnected() {

		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		updateCheckFlag = getIntent().getBooleanExtra(UPDATE_CHECK_FLAG, false);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		layoutMessage = (MainMessageLayout) findViewById(R.id.layout_message);
		layoutDrawer = (MainDrawerLayout) findViewById(R.id.layout_drawer);

		layoutMessage.initView();
		layoutDrawer.initView();
		layoutDrawer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.v("layoutDrawer onClick");
			}
		});

		// Because this always returns true, every touch on the drawer panel is consumed here and
		// never passes through to views beneath it.
		layoutDrawer.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 拦截DrawerLayout的触摸事件
				return true;
			}
		});

		// Binding is asynchronous, so all setup that needs the service waits for
		// onServiceConnected.
		pttServiceConnector.connect(this);

		checkStoragePermission();
		try
		{
			// The battery-optimization exemption request needs API 23 or later. The try block
			// keeps a failed startActivity, such as ActivityNotFoundException on a device without
			// that settings screen, from crashing onCreate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:com.cmcc.poc"));
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		logger.v("onDestory");
		super.onDestroy();
		layoutMessage.unBindService();
		pttServiceConnector.disconnect(this);

		// The isRegistered guard is needed because registration only happens if the service
		// actually connected before the activity was destroyed.
		if (EventBus.getDefault().isRegistered(MainActivity.this))
			EventBus.getDefault().unregister(MainActivity.this);
	}

	@Override
	public void onBackPressed() {
		logger.v("onBackPressed");
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open start drawer, then offers the event to the message layout.
		// Only if neither handles it does the user go to the home screen, which leaves this
		// activity running instead of finishing it.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (!layoutMessage.onBackPressed()) {
				/**
				 * 退出APP改为返回手机主页面
				 */
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		}
	}

	/**
	 *
	 * This method will be called when an UpdateEvent is posted
	 *
	 */
	public void onEventMainThread(final UpdateEvent event) {
		logger.v("onEventMainThread event " + event);
		// Update events are ignored unless UpdateDetection reports that a check has been started.
		if (UpdateDetection.instance().isStartCheck())
			UpdateDetection.instance().handleUpdateEvent(this, event);
	}

	/**
	 *
	 * This method will be called when an XdmEvent is posted
	 *
	 */
	public void onEventMainThread(final XdmEvent event) {

		// Only the two name-change cases refresh the drawer; any other XdmEvent is ignored.
		switch (event) {
		case XDM_CHANGE_NAME_SUCCESS:
		case XDM_CHANGE_NAME_SYNC:
			layoutDrawer.setUserInfo(pttService.getXdmManager()
					.getUserName(), PttLoginSp.instance().getUserId());
			break;

		default:
			break;
		}

	}

	/**
	 * 窗口页面的回调处理
	 * 
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Results other than RESULT_OK, such as a cancellation, are dropped entirely, so neither
		// the message layout nor the superclass sees them.
		if (RESULT_OK == resultCode) {
			layoutMessage.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
