/*
 * Keeps a push-to-talk session connected by reacting to connectivity changes, screen-on, its own
 * alarm broadcasts, event bus events and phone call state, and by running one check that starts
 * PttManager and XdmManager and moves registration, POC settings, presence and calls toward the
 * wanted state. A network change leads to PttNetworkEvent ABLE or DISABLE; the handler for it
 * stops both managers and, for ABLE, runs the check again after one second. doOnStart must run
 * before the receivers, alarms or event handlers are used, since it creates telephonyManager and
 * wakeLock; reset undoes its registrations. Reconnecting only happens while isStart is true.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.AlarmEvent;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.PttNetworkEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.Logger;
import com.dalvelio.ptt.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

public class ReconnectManager extends BaseManager {

    /**
     * Eager singleton returned by instance(); doOnStart and reset register and unregister inst,
     * not this, on the event bus.
     */
    private static ReconnectManager inst = new ReconnectManager();
    private Logger logger = Logger.getLogger(ReconnectManager.class);
    private TelephonyManager telephonyManager;
    private final String ACTION_NETWORK_CHECK = "com.dalvelio.ptt.pttservice.action.networkcheck";
    private final String ACTION_REGIST_CHECK = "com.dalvelio.ptt.pttservice.action.registcheck";
    /**
     * Last local IP seen while the network was up; empty means none known, so the next usable
     * address counts as a change.
     */
    private String localIp = "";
    /**
     * Created in doOnStart; each acquire(2000) is timed, so the lock releases itself after two
     * seconds without an explicit release.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Delay in milliseconds for the registration check alarm; scheduleRegistCheck sets it to 30000
     * before each use.
     */
    private int registCheckInterval = 20000;

    /**
     * Set true in doOnStart only when auto-login is on and both a stored account and password
     * exist; while false, onReconnectCheck does nothing.
     */
    public boolean isStart = false;
    /**
     * Wall-clock milliseconds of the last regist() request, used by onPttRegistCheck for its
     * 15-second timeout.
     */
    public long lastRegistTime = 0;

    public static ReconnectManager instance() {
        return inst;
    }

    public ReconnectManager() {
        super();
        logger.v("creating ReconnectManager");
    }

    @Override
    public void doOnStart() {
        // The guard keeps a second start from registering the same subscriber twice, which the
        // event bus rejects.
        if (!EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().register(inst);
        }
        boolean isAutoLogin = PttSystemConfigSp.instance().getBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_AUTO_LOGIN);
        String lastAccount = PttLoginSp.instance().getLastAccount();
        String lastPassword = PttLoginSp.instance().getLastPassword();
        if (!TextUtils.isEmpty(lastAccount) && !TextUtils.isEmpty(lastPassword)) {
            if (isAutoLogin) {
                isStart = true;
            }
        }
        // 注册各种事件
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ACTION_NETWORK_CHECK);
        intentFilter.addAction(ACTION_REGIST_CHECK);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        ctx.registerReceiver(imReceiver, intentFilter);
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        PowerManager pMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, long enough for a check
        // started from an alarm or event.
        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "teamtalk_heartBeat_wakelock");
    }

    @Override
    public void reset() {
        logger.v("reset begin");
        // All three steps share one try, so a failure in any step skips the ones after it and is
        // only logged.
        try {
            EventBus.getDefault().unregister(inst);
            ctx.unregisterReceiver(imReceiver);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            logger.d("reconnect#reset stop");
        } catch (Exception e) {
            logger.e("reconnect#reset error:%s", e.getCause());
        }
    }

    private BroadcastReceiver imReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.v("onReceive action:%s", new Object[]{action});
            onAction(action, intent);
        }
    };

    /**
     * Raises DISABLE when no network is available, clearing localIp; otherwise raises ABLE when
     * the current IP is non-empty and either differs from localIp or PttManager is not started.
     */
    private void onNetworkChanged() {
        boolean isAccessable = NetworkUtil.isNetWorkAvalible(ctx);
        if (!isAccessable) {
            localIp = "";
            logger.w("reconnect#handleMessage#网络依旧不可用");
            triggerEvent(PttNetworkEvent.DISABLE);
        } else {
            String curIp = NetworkUtil.getLocalIpAddress(ctx);
            logger.v("handleMessage localIp " + localIp + " curIp: " + curIp);
            // Example: localIp equals curIp and PttManager is started, so nothing is raised; the
            // same IP with PttManager stopped raises ABLE, and an empty curIp never does.
            if (!"".equals(curIp) && (!curIp.equals(localIp) || !PttManager.instance().isStart())) {
                logger.v("onAction#ip address change");
                localIp = curIp;
                logger.v("handleMessage localIp changed " + localIp);
                triggerEvent(PttNetworkEvent.ABLE);
            }
        }
    }

    /**
     * Routes each received action: a connectivity change is checked now and again two seconds
     * later, while the alarm's own network check runs once without scheduling another.
     */
    public void onAction(String action, Intent intent) {
        logger.d("reconnect#onAction action:%s", action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            logger.d("reconnect#onAction#网络状态发生变化!!");
            onNetworkChanged();
            // The follow-up check catches an address that was not yet assigned when the
            // connectivity broadcast arrived.
            scheduleNetworkCheck();
        } else if (action.equals(ACTION_NETWORK_CHECK)) {
            onNetworkChanged();
        } else if (action.equals(ACTION_REGIST_CHECK)) {
            // 注册成功并且通话设置状态不为0时才检查联通性，否则重新触发网络可用事件
            if (PttConstant.REGISTED == PttManager.instance().getRegistStatus() &&
                    PttManager.instance().getPocSettingsStatus() != PttConstant.POCSETTINGS_CLOSED) {
                onReconnectCheck();
            } else {
                logger.v("reconnect#onAction#ACTION_REGIST_CHECK");
                // Raising ABLE here leads its handler to stop both managers and retry the whole
                // connect sequence a second later.
                triggerEvent(PttNetworkEvent.ABLE);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            onReconnectCheck();
        }
    }

    /**
     * 网络监测使用alarm的精度能保证在已经进入DOZING状态下也能正常唤醒
     */
    private void scheduleNetworkCheck() {
        logger.d("reconnect#scheduleNetworkCheck");
        Intent intent = new Intent(ACTION_NETWORK_CHECK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any pending network check before a new
        // one is set, so bursts of connectivity broadcasts leave a single pending check; its
        // action differs from the registration check's, so the two never replace each other.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pi == null) {
            logger.e("reconnect#pi is null");
        } else {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // API 23 and up may fire during Doze; 19 to 22 need setExact because plain set became
            // inexact there; older set is already exact.
            if (Build.VERSION.SDK_INT >= 23) {
                // Elapsed realtime counts from boot including sleep, so wall-clock changes do not
                // move the alarm.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pi);
            } else if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pi);
            }

        }
    }

    /**
     * 注册检测使用alarm的精度能保证在已经进入DOZING状态下也能正常唤醒
     */
    private void scheduleRegistCheck() {
        logger.d("reconnect#scheduleRegistCheck");
        Intent intent = new Intent(ACTION_REGIST_CHECK);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pi == null) {
            logger.e("reconnect#pi is null");
        } else {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Thirty seconds after each regist() request, ACTION_REGIST_CHECK looks at the outcome
            // and either continues the checks or raises ABLE to start over.
            registCheckInterval = 30000;
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + registCheckInterval, pi);
            } else if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + registCheckInterval, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + registCheckInterval, pi);
            }
        }
    }

    /**
     * Heartbeat alarms hold the wake lock for two seconds so the reconnect check can run while the
     * device would otherwise sleep.
     */
    public void onEventMainThread(final AlarmEvent event) {
        switch (event) {
            case ALARM_HEARTBEAT: {
                logger.v("ALARM_HEARTBEAT");
                wakeLock.acquire(2000);
                onReconnectCheck();
                break;
            }
            default:
                break;
        }
    }

    /**
     * ABLE restarts the session from scratch: both managers are stopped, then after one second
     * onReconnectCheck starts them again through onPttCheck if isStart is true.
     */
    public void onEventMainThread(final PttNetworkEvent event) {
        logger.d("reconnect#onEventMainThread#PttNetworkEvent " + event);
        switch (event) {
            case ABLE:
                PttManager.instance().stop();
                XdmManager.instance().stop();
                wakeLock.acquire(2000);
                // The Handler binds to the calling thread's looper, which for onEventMainThread is
                // the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        logger.d("reconnect#onEventMainThread#PttNetworkEvent run");
                        onReconnectCheck();
                    }
                }, 1000);
                break;
            // DISABLE only stops the managers; reconnection waits for a later ABLE, alarm,
            // screen-on or event.
            case DISABLE:
                PttManager.instance().stop();
                XdmManager.instance().stop();
                break;
        }
    }

    /**
     * Opening POC settings or a change of attach call id both rerun the full check so calls are
     * brought in line.
     */
    public void onEventMainThread(PttEvent event) {
        switch (event) {
            case PTT_POCSETTING_OPEN:
                onReconnectCheck();
                break;
            case PTT_ATTACH_CALLID_CHANGE:
                onReconnectCheck();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(XdmEvent event) {
        switch (event) {
            case XDM_REFRESH_OK:
                onReconnectCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Single entry point for every trigger; it does nothing without a network, and nothing unless
     * isStart is true.
     */
    public void onReconnectCheck() {
        logger.v("onReconnectCheck isStart " + isStart);
        if (!NetworkUtil.isNetWorkAvalible(ctx)) {
            logger.v("onReconnectCheck Network invalid");
        } else if (isStart) {
            onPttCheck();
        }
    }

    /**
     * Starts whichever of the two managers is not running, then runs the checks in a fixed order.
     */
    private void onPttCheck() {
        logger.v("onPttCheck is PttManager Start " + PttManager.instance().isStart() + " XdmManager Start " + XdmManager.instance().isStart());
        if (!PttManager.instance().isStart()) {
            PttManager.instance().start();
        }
        if (!XdmManager.instance().isStart()) {
            XdmManager.instance().start();
        }
        // Managers must be running before any step. Every following step except the call checks
        // returns early unless registration status is REGISTED, so one pass may only register, and later
        // passes finish the rest.
        onPttRegistCheck();
        onPttPocSettingsCheck();
        onPttPresenceCheck();
        onPttPresenceSubCheck();
        onPttCallCheck();
        onPttCallSubCheck();
    }

    /**
     * Sends regist() when not REGISTED, except while REGISTING for less than 15 seconds. Example:
     * REGISTING with a request 10 seconds ago is skipped; at 20 seconds it registers again. Each
     * request schedules the 30-second registration check.
     */
    private void onPttRegistCheck() {
        if (PttConstant.REGISTED != PttManager.instance().getRegistStatus()) {
            logger.v("onPttRegistCheck regist");
            // 注册中且未超时则不重复注册
            if (PttConstant.REGISTING == PttManager.instance().getRegistStatus() &&
                    System.currentTimeMillis() - lastRegistTime < 15 * 1000) {
                logger.v("onPttRegistCheck registing and not timeout");
            } else {
                // The timestamp is taken before regist() so the 15-second window counts from the
                // request.
                lastRegistTime = System.currentTimeMillis();
                PttManager.instance().regist();
                scheduleRegistCheck();
            }
        }
    }

    /**
     * Only the CLOSED status triggers a request to open; any other status is left as it is.
     */
    private void onPttPocSettingsCheck() {
        if (PttConstant.REGISTED != PttManager.instance().getRegistStatus()) {
            logger.v("onPttPocSettingsCheck not regist");
        } else if (PttManager.instance().getPocSettingsStatus() == PttConstant.POCSETTINGS_CLOSED) {
            logger.v("onPttPocSettingsCheck pocSettings");
            PttManager.instance().pocSettings(PttConstant.POCSETTINGS_OPEN);
        }
    }

    private void onPttPresenceCheck() {
        if (PttConstant.REGISTED != PttManager.instance().getRegistStatus()) {
            logger.v("onPttPresenceCheck not regist");
        } else {
            // The wanted presence comes from the stored config and is sent only when it differs
            // from the current status, so repeated passes do not resend it.
            int presence = PttSystemConfigSp.instance().getIntConfig(PttSystemConfigSp.SysCfgKey.PTT_PRESENCE);
            if (PttManager.instance().getPresenceStatus() != presence) {
                logger.v("onPttPocSettingsCheck presence");
                PttManager.instance().presence(presence);
            }
        }
    }

    private void onPttPresenceSubCheck() {
        if (PttConstant.REGISTED != PttManager.instance().getRegistStatus()) {
            logger.v("onPttPresenceSubCheck not regist");
        } else if (PttConstant.SUBING != PttManager.instance().getPresenceSubStatus() &&
                PttConstant.SUBED != PttManager.instance().getPresenceSubStatus()) {
            logger.v("onPttPocSettingsCheck subPresence");
        }
    }

    private void onPttCallCheck() {
        // Runs only when POC settings status is POCSETTINGS_OPEN, not when registration status is
        // REGISTED.
        if (PttConstant.POCSETTINGS_OPEN != PttManager.instance().getPocSettingsStatus()) {
            logger.v("onPttCallCheck not regist");
        } else {
            List<PttCallEntity> callEntityList = PttManager.instance().getCallList();
            if (callEntityList.size() > 0) {

                // burst call如果不在当前attach call group，则cancel
                String callId = PttManager.instance().getBurstAttachCallId();
                Iterator<PttCallEntity> iter = callEntityList.iterator();
                while (iter.hasNext()) {
                    PttCallEntity callEntity = iter.next();
                    // Only CALL_CHAT calls are handled. The call matching the burst attach call id is
                    // created if it has no active call. It is cancelled and recreated if its
                    // active call has not reached ESTABLISH within 15 * 1000 of creation. Active
                    // calls for any other id are cancelled.
                    if (PttConstant.CALL_CHAT == callEntity.getCallType()) {
                        if (callId.equals(callEntity.getCallId())) {

                            PttCallEntity activeCallEntity = PttManager.instance().getActiveCall(callEntity.getCallId());
                            if (activeCallEntity == null) {
                                PttManager.instance().makeCall(callEntity.getCallType(), callEntity.getCallId(), null);
                            } else if (activeCallEntity.getStatus() != PttConstant.ESTABLISH
                                    && DateUtil.getTime() - activeCallEntity.getCreated() > 15 * 1000) {
                                // The cancel uses the session id of the entry in the call list,
                                // not of the active call returned above.
                                PttManager.instance().cancelCall(callEntity.getSessionId());
                                PttManager.instance().makeCall(callEntity.getCallType(), callEntity.getCallId(), null);
                                logger.w("onPttCallCheck recall timeout call %s", callEntity.getCallId());
                            }

                        } else {
                            PttCallEntity activeCallEntity = PttManager.instance().getActiveCall(callEntity.getCallId());
                            if (activeCallEntity != null) {
                                // Active calls of other CALL_CHAT groups are cancelled, so only
                                // the burst attach group stays active.
                                PttManager.instance().cancelCall(callEntity.getSessionId());
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Unlike the other checks, this one runs whatever the registration or POC settings status is.
     */
    private void onPttCallSubCheck() {
        List<PttCallEntity> callEntityList = PttManager.instance().getCallList();
        if (callEntityList.size() > 0) {
            Iterator<PttCallEntity> iter = callEntityList.iterator();
            while (iter.hasNext()) {
                PttCallEntity callEntity = iter.next();
                // ESTABLISH calls whose sub status is neither SUBING nor SUBED are subscribed again on
                // every pass until it reaches one of them.
                if (PttConstant.ESTABLISH == callEntity.getStatus() &&
                        PttConstant.SUBING != callEntity.getSubStatus() &&
                        PttConstant.SUBED != callEntity.getSubStatus()) {
                    logger.v("onCallCheck makeCall " + callEntity.getCallId());
                    PttManager.instance().subCall(callEntity.getSessionId());
                }
            }
        }

    }

    /**
     * 判断电话的挂断事件
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // A return to CALL_STATE_IDLE, as after a phone call ends, asks PttManager to open POC
        // settings again; other states are ignored.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            logger.v("PhoneStateListener state " + state);
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //挂断电话
                    PttManager.instance().pocSettings(PttConstant.POCSETTINGS_OPEN);
                    break;
                default:
                    break;
            }
        }
    };
}
