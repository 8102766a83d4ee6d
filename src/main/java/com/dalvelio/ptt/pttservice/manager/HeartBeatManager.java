/*
 * Keeps a heartbeat going for as long as the manager runs, by re-arming a one-shot wakeup alarm
 * each time it fires. createHeartbeatTimer registers imReceiver for a private action and arms the
 * first alarm 20 s out. Each broadcast re-arms the alarm and then raises
 * AlarmEvent.ALARM_HEARTBEAT. reset cancels the pending alarm and unregisters the receiver, using
 * the same PendingIntent kept in a field.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.dalvelio.ptt.pttservice.event.AlarmEvent;
import com.dalvelio.ptt.utils.Logger;

public class HeartBeatManager extends BaseManager {
    private static HeartBeatManager inst = new HeartBeatManager();
    private Logger logger = Logger.getLogger(HeartBeatManager.class);
    /**
     * Milliseconds, since scheduleHeartbeat adds it to SystemClock.elapsedRealtime(); 20000 arms
     * an alarm 20 s ahead.
     */
    private final int HEARTBEAT_INTERVAL = 20000;
    private final String ACTION_SENDING_HEARTBEAT = "com.dalvelio.ptt.pttservice.manager.heartbeatmanager";
    /**
     * Created on the first scheduleHeartbeat and kept afterwards, so re-arming and cancelling all
     * target the same broadcast.
     */
    private PendingIntent pendingIntent;

    public static HeartBeatManager instance() {
        return inst;
    }

    public HeartBeatManager() {
        logger.v("creating HeartBeatManager");
    }

    @Override
    public void doOnStart() {
        createHeartbeatTimer();
    }

    @Override
    public void reset() {
        logger.v("reset begin");
        try {
            cancelHeartbeatTimer();
            logger.v("reset stop");
        } catch (Exception e) {
            logger.e("reset error:%s", e.getCause());
        }
    }

    public void createHeartbeatTimer() {
        logger.v("onLocalNetOk");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SENDING_HEARTBEAT);

        logger.v("register actions");
        // The receiver is registered before the first alarm is armed, so the first broadcast
        // always has a listener to continue the chain.
        ctx.registerReceiver(imReceiver, intentFilter);
        scheduleHeartbeat(HEARTBEAT_INTERVAL);
    }

    private BroadcastReceiver imReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.v("im#receive action:%s", action);
            // Re-arms before raising the event, so the next alarm is already set whatever the
            // event handling does.
            scheduleHeartbeat(HEARTBEAT_INTERVAL);
            triggerEvent(AlarmEvent.ALARM_HEARTBEAT);

        }
    };

    private void cancelHeartbeatTimer() {
        logger.w("cancelHeartbeatTimer");
        // pendingIntent is still null only if no alarm was ever scheduled, and then both the
        // cancel and the unregister are skipped.
        if (pendingIntent == null) {
            logger.w("pi is null");
        } else {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            ctx.unregisterReceiver(imReceiver);
        }
    }


    private void scheduleHeartbeat(int seconds) {
        logger.v("scheduleHeartbeat every %d seconds", seconds);
        if (null == pendingIntent) {
            logger.w("fill in pendingintent");
            Intent intent = new Intent(ACTION_SENDING_HEARTBEAT);
            // Request code 0 with no flags; the alarm calls below and the cancel all use this one
            // PendingIntent.
            pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        }

        if (pendingIntent == null) {
            logger.w("scheduleHeartbeat#pi is null");
        } else {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The alarm call depends on the API level: plain set below KitKat, setExact from
            // KitKat, and setAndAllowWhileIdle from M so the alarm can fire in idle mode; all use
            // elapsed-realtime wakeup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds, pendingIntent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds, pendingIntent);
            }
        }
    }


}
