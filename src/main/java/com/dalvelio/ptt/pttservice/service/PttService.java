/*
 * Runs as a foreground Android service that hosts the push-to-talk stack for as long as it lives.
 * onCreate registers with the event bus, holds a partial wake lock, registers receivers for
 * hardware PTT keys, the headset media button and package installs, goes foreground, initialises
 * the AppX SDK and opens a ZmCmdLink to a Bluetooth hand microphone. onStartCommand then starts
 * preferences, database and the singleton managers once, and tells the SDK to run. SystemEvent
 * posts handled on the main thread drive exit, kickout and turn-off, and onDestroy resets the
 * managers and releases what onCreate took. When the microphone's SPP link comes up, a background
 * thread reports its address and device id to a server and closes the link unless the reply status
 * is 0.
 */
package com.dalvelio.ptt.pttservice.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.protobuf.ByteString;
import com.itsmartreach.libzm.ZmCmdLink;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.CwtGpsManager;
import com.dalvelio.ptt.pttservice.manager.HeartBeatManager;
import com.dalvelio.ptt.pttservice.manager.MediaUploadManager;
import com.dalvelio.ptt.pttservice.manager.PttAudioManager;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.manager.ReconnectManager;
import com.dalvelio.ptt.pttservice.manager.XdmManager;
import com.dalvelio.ptt.pttservice.receiver.AppReceiver;
import com.dalvelio.ptt.pttservice.receiver.MediaButtonReceiver;
import com.dalvelio.ptt.pttservice.receiver.PttKeyReceiver;
import com.dalvelio.ptt.service.R;
import com.dalvelio.ptt.utils.Logger;
import com.melvabex.bthandmic.BtHandMicManager;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PttService extends Service {
	/**
	 * Null while no link is open; startZM builds one only when null and stopZM destroys and nulls
	 * it, so the pair can be repeated.
	 */
	private ZmCmdLink zmCmdLink;
	private Logger logger = Logger.getLogger(PttService.class);
	/**
	 * Guards onStartCommand, which runs on every startService call and on sticky restarts; nothing
	 * in this class sets it back to false.
	 */
	private boolean isStart = false;
	private PttServiceBinder binder = new PttServiceBinder();
	private PowerManager.WakeLock wakeLock;

	/**
	 * Process-wide singletons taken at field initialisation; this service only starts and resets
	 * them, and the getters below hand out these same instances to bound clients.
	 */
	private CwtGpsManager cwtGpsMgr = CwtGpsManager.instance();
	private PttManager pttMgr = PttManager.instance();
	private XdmManager xdmMgr = XdmManager.instance();
	private ReconnectManager reconnectMgr = ReconnectManager.instance();
	private HeartBeatManager heartBeatMgr = HeartBeatManager.instance();
	private PttAudioManager audioManager = PttAudioManager.instance();
	private MediaUploadManager mediaUploadManager = MediaUploadManager.instance();
	private PttLoginSp pttLoginSp = PttLoginSp.instance();
	private PttSystemConfigSp pttSystemConfigSp = PttSystemConfigSp.instance();
	private PttDBInterface pttDbInterface = PttDBInterface.instance();

	private  PttKeyReceiver pttKeyReceiver = null;
	private  MediaButtonReceiver mediaButtonReceiver = null;

	private  AppReceiver appReceiver = null;
	// the media button registration, undone on destroy
	private  PendingIntent touchIntent1 = null;

	@Override
	public IBinder onBind(Intent intent) {
		logger.v("onBind");

		return binder;
	}

	@Override
	public void onCreate() {
		logger.v("onCreate");
		super.onCreate();

		if(!EventBus.getDefault().isRegistered(this)) {
			// The isRegistered check avoids the exception EventBus throws on a second registration
			// of the same subscriber; priority 10 places this subscriber ahead of lower-priority
			// ones for the same event.
			EventBus.getDefault().register(this, 10);
		}

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is held from here
		// until the release at the end of onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
				PowerManager.ON_AFTER_RELEASE, "com.cmcc.poc.service.wakelock");
		wakeLock.acquire();

		// register ptt key receiver
		pttKeyReceiver = new PttKeyReceiver();
		IntentFilter filter = new IntentFilter();
		// Down and up actions under several naming schemes are all routed to the one
		// PttKeyReceiver.
		filter.addAction("com.agold.ppt.ACTION_DOWN");
		filter.addAction("com.agold.ppt.ACTION_UP");
		filter.addAction("com.dalvelio.ptt.ACTION_DOWN");
		filter.addAction("com.dalvelio.ptt.ACTION_UP");
		filter.addAction("android.intent.action.PTT.down");
		filter.addAction("android.intent.action.PTT.up");
		filter.addAction("android.intent.ACTION_PTT_KEY");
		filter.addAction("android.intent.ACTION_PTT_KEY_RELEASE");

		filter.addAction("com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION");

		registerReceiver(pttKeyReceiver, filter);
		mediaButtonReceiver = new MediaButtonReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.dalvelio.ptt.ACTION_HEADSETHOOK");
		registerReceiver(mediaButtonReceiver, filter1);
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		Intent launchIntent1 = new Intent("com.dalvelio.ptt.ACTION_HEADSETHOOK");
		// Headset button presses are turned into this ACTION_HEADSETHOOK broadcast, which filter1
		// above delivers to mediaButtonReceiver.
		touchIntent1 = PendingIntent.getBroadcast(this, 0, launchIntent1, 0);
		audioManager.registerMediaButtonEventReceiver(touchIntent1);

		// register app receiver
		appReceiver = new AppReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match no ACTION_PACKAGE_ADDED intent.
		filter2.addDataScheme("package");
		registerReceiver(appReceiver, filter2);

		// service foreground: a notification needs an id other than 0 and an icon, and from
		// Android 8 a channel
		Notification.Builder notification = new Notification.Builder(this).setSmallIcon(R.drawable.main_icon_ptt_idle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("ptt", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			// Creating the channel again on a later onCreate is harmless, since an existing
			// channel id is updated rather than duplicated.
			notification.setChannelId("ptt");
		}
		startForeground(1, notification.build());

		//init related interface
		appXInit();	

		startZM();
	}

	@Override
	public void onDestroy() {
		logger.v("onDestroy");
		// Teardown roughly mirrors start-up: managers first, then the bus, receivers, database,
		// SDK, foreground state, Bluetooth core and ZM link, with the wake lock released last so
		// the CPU stays awake throughout.
		cwtGpsMgr.reset();
		pttMgr.reset();
		xdmMgr.reset();
		reconnectMgr.reset();
		heartBeatMgr.reset();
		audioManager.reset();
		mediaUploadManager.reset();
		EventBus.getDefault().removeAllStickyEvents();
		EventBus.getDefault().unregister(this);

		unregisterReceiver(pttKeyReceiver);
		unregisterReceiver(mediaButtonReceiver);
		unregisterReceiver(appReceiver);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(touchIntent1);
		pttDbInterface.close();
		appXShutdown();
		stopForeground(true);

		BtHandMicManager.destroyCore();
		stopZM();

		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.v("onStartCommand isStart " + isStart + " startId " + startId);
		if(!isStart) {
			Context context = this.getApplicationContext(); 
			// Preferences must be initialised before initDbHelp below, because the database is
			// opened for the user id read from pttLoginSp.
			pttLoginSp.init(context);
			pttSystemConfigSp.init(context);

			BtHandMicManager.createCore(context);

			PttDBInterface.instance().initDbHelp(context, pttLoginSp.getUserId());
			cwtGpsMgr.onStartManager(context);		
			pttMgr.onStartManager(context);
			xdmMgr.onStartManager(context);
			reconnectMgr.onStartManager(context);
			heartBeatMgr.onStartManager(context);
			audioManager.onStartManager(context);
			mediaUploadManager.onStartManager(context);

			// Follows appXInit, sent earlier from onCreate, so the SDK receives init before run;
			// onDestroy sends the shutdown message.
			appXRun();
			isStart = true;
		}

		// START_STICKY makes the system recreate the service after a kill and call this again with
		// a null intent, which is harmless because the intent is never read.
		return START_STICKY;
	}

	public void triggerEvent(Object event) {
		// Posts to the default bus, whose subscribers include this service's own
		// onEventMainThread.
		EventBus.getDefault().post(event);
	}

	// This method will be called when a SystemEvent is triggered
	public void onEventMainThread(SystemEvent event) {
		logger.v("onEventMainThread event " + event);
		switch (event) {
		// PTTSERVICE_HAS_EXIT is posted before stopSelf, while this service is still registered;
		// onDestroy runs afterwards.
		case EXIT:
			BtHandMicManager.stopCore();
			PttDBInterface.instance().clearCall();
			triggerEvent(SystemEvent.PTTSERVICE_HAS_EXIT);
			stopSelf();
			break;
		case PTT_KICKOUT:
			// Both this case and PTT_TURNOFF clear ReconnectManager.isStart before
			// pttMgr.unRegist(); they differ only in which stored credentials are blanked, user
			// info here and last account info there.
			ReconnectManager.instance().isStart = false;
			PttLoginSp.instance().setUserInfo("", "");
			pttMgr.unRegist();
			break;
		case PTT_TURNOFF:
			ReconnectManager.instance().isStart = false;
			PttLoginSp.instance().setLastAccountInfo("", "");
			pttMgr.unRegist();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		logger.v("onTaskRemoved");
		// Removing the app's task stops the service, which leads on to onDestroy.
		stopSelf();
	}

	public class PttServiceBinder extends Binder {
		/**
		 * Hands the live service object to clients binding in the same process, giving them access
		 * to its manager getters.
		 */
		public PttService getService() {
			return PttService.this;
		}
	}

	public CwtGpsManager getCwtGpsManager() {
		return cwtGpsMgr;
	}

	public PttManager getPttManager() {
		return pttMgr;
	}

	public XdmManager getXdmManager() {
		return xdmMgr;
	}

	public ReconnectManager getReconnectManager() {
		return reconnectMgr;
	}

	public PttAudioManager getAudioManager() {
		return audioManager;
	}

	public MediaUploadManager getMediaUploadManager() {
		return mediaUploadManager;
	}

	public PttLoginSp getPttLoginSp() {
		return pttLoginSp;
	}

	public PttSystemConfigSp getPttSystemConfigSp() {
		return pttSystemConfigSp;
	}

	/**
	 * Builds a protobuf init message carrying the app's files directory and trace settings,
	 * serialises it and pushes it to the SDK through JNI.
	 */
	private void appXInit() {
		Context context = this.getApplicationContext();

		AppXSdkAccess.AppMsgInInit.Builder appMsgInBuider = AppXSdkAccess.AppMsgInInit.newBuilder();
		logger.v("appXInit");
		appMsgInBuider.setAppPackagePath(ByteString.copyFromUtf8(context.getFilesDir().getAbsolutePath()));
		appMsgInBuider.setTraceSwitch(1);
		appMsgInBuider.setTraceLevel(0);
		AppXSdkAccess.AppMsgInInit appXInit = appMsgInBuider.build();
		AppXSdkJni.instance().pushMsg(AppXSdkAccess.ServiceType.SERVICE_APP, 0, appXInit.toByteArray());
	}

	private void appXRun() {
		logger.v("appXRun");
		AppXSdkJni.instance().pushMsg(AppXSdkAccess.ServiceType.SERVICE_APP, 3);
	}

	private void appXShutdown() {
		logger.v("appXShutdown");
		AppXSdkJni.instance().pushMsg(AppXSdkAccess.ServiceType.SERVICE_APP, 1);
	}

	private void startZM()
	{
		if(null == zmCmdLink)
		{
			// Battery changes are ignored. A PTT press only opens SCO audio; the down event is
			// posted later, when onScoStateChanged(true) posts SCO_CONNECT then
			// BLUETOOTH_BUTTON_DOWN, while a release posts PTT_BUTTON_UP at once.
			ZmCmdLink.ZmEventListener zmEvent= new ZmCmdLink.ZmEventListener() {
				@Override
				public void onBatteryLevelChanged(int i) {

				}
				
				@Override
				public void onUserEvent(ZmCmdLink.ZmUserEvent event) {
					switch (event) {
						case zmEventPttPressed:
							BtHandMicManager.getAudioRecord().openScoAudio();
							break;

						case zmEventPttReleased:
							triggerEvent(PttEvent.PTT_BUTTON_UP);
							break;

						default:
							break;
					}
				}

				@Override
				public void onScoStateChanged(boolean isConnected) {
					logger.v("onScoStateChanged " + isConnected);
					if(isConnected)
					{
						triggerEvent(PttEvent.PTT_BLUETOOTH_SCO_CONNECT);
						triggerEvent(PttEvent.PTT_BLUETOOTH_BUTTON_DOWN);
					}
					else
					{
						triggerEvent(PttEvent.PTT_BLUETOOTH_SCO_DISCONNECT);
					}
				}

				@Override
				public void onSppStateChanged(boolean connected) {
					// Passes the SPP state to the burst manager; on connect it starts the
					// hand-device check and calls setPressedQuick(false).
					PttManager.instance().pttBurstManager.setBluetoothSppConnect(connected);
					if(connected) {
						checkHandDevices();
						BtHandMicManager.setPressedQuick(false);
					}
				}
			};

			zmCmdLink = new ZmCmdLink(this, zmEvent,true);
		}
	}

	private void stopZM()
	{
		if(null != zmCmdLink)
		{
			// Nulling after destroy lets a later startZM build a fresh link.
			zmCmdLink.destroy();
			zmCmdLink = null;
		}
	}

	/**
	 * Sends the form body "address=A&imei=I" by POST; for address 00:11:22:33:44:55 and imei 123
	 * the body is "address=00:11:22:33:44:55&imei=123". Status 0 in the reply sets
	 * isHandDevicesAllow, and any other status closes the ZM link.
	 */
	private class CheckHandThread extends Thread
	{
		private String address = "";
		private String imei = "";
		public CheckHandThread(String address,String imei)
		{
			this.address = address;
			this.imei = imei;
		}
		public void run() {
			try {
				URL url = new URL("https://hand.example:8443/hand");

				HttpURLConnection conn = null;
				if (url.getProtocol().toLowerCase().equals("https"))
				{
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					conn = https;
				}
				else
				{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST"); // 设置请求方法
				conn.setRequestProperty("connection", "Close"); // 设置连接关闭
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setRequestProperty("Accept", "*/*");
				// Both connect and read time out after 30 seconds, raising an exception that the
				// catch below absorbs.
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());

				StringBuilder sb = new StringBuilder();
				sb.append("address=");
				sb.append(address);
				sb.append("&imei=");
				sb.append(imei);
				logger.d("checkHandThread url:" +url.toString() +" sb:" +sb);
				out.write(sb.toString().getBytes());
				out.flush();
				out.close();

				// Reply lines are joined without separators before being parsed as one JSON object
				// with an integer status field.
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer sbResult = new StringBuffer();
				String str = "";
				while ((str = in.readLine()) != null)
				{
					sbResult.append(str);
				}
				JSONObject rsp = new JSONObject(sbResult.toString());
				int status = rsp.getInt("status");
				// a non-zero status means the hand device is not allowed
				if(status!=0)
				{
					stopZM();
				}
				else
				{
					isHandDevicesAllow = true;
				}
			} catch (Exception e) {
				// Network, JSON or missing-status failures reach only here: the link stays open
				// and isHandDevicesAllow stays false, so the next SPP connect checks again.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Becomes true once the server returns status 0; from then on checkHandDevices does nothing
	 * for this service's lifetime.
	 */
	private boolean isHandDevicesAllow = false;
	/**
	 * Returns the address of the first bonded device, in the set's iteration order, whose name
	 * contains the fixed text. It returns an empty string when the adapter is off, nothing is
	 * bonded or no name matches, and that empty address is still sent.
	 */
	private String getHandDeviceAddress()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled())
			return "";

		Set<BluetoothDevice> listDevs = adapter.getBondedDevices();
		if(listDevs==null||listDevs.size()==0)
		{
			return "";
		}

		Iterator<BluetoothDevice> it = listDevs.iterator();
		while(it.hasNext())
		{
			BluetoothDevice dev = it.next();
			if(dev.getName().contains("\u667a\u54aa"))
			{
				return dev.getAddress();
			}
		}

		return "";
	}
	private void checkHandDevices()
	{
		if(!isHandDevicesAllow)
		{
			try {
				// Reading the device id and starting the thread are both inside the try, so any
				// failure here is swallowed and no check runs on this connect.
				CheckHandThread checkHandThread = new CheckHandThread(getHandDeviceAddress(),((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
				checkHandThread.start();
			} catch (Exception e) {
			}
		}
	}
}
