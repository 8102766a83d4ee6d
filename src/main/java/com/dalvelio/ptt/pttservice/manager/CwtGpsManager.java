/*
 * Three paths share socketId: location events on the main thread store fixes, a Timer thread calls
 * report each interval, and socket events on the main thread send the fixes once connected or drop
 * the connection. report, sendFixes and closeSocket are synchronized on the instance, so one
 * finishes before another starts.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.location.Location;

import com.dalvelio.ptt.constant.CwtGpsConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.GpsEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp.SysCfgKey;
import com.dalvelio.ptt.pttservice.event.PttSocketEvent;
import com.dalvelio.ptt.pttservice.network.SocketManager;
import com.dalvelio.ptt.pttservice.support.GpsController;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the device's position to the CWT GPS server while SYSTEM_GPS_SWITCH is on: each fix
 * of GpsController is kept in the database, and every SYSTEM_GPS_INTERVAL seconds the kept fixes
 * are sent on one connection, a text line each ("userId,latitude,longitude,time"), and dropped
 * once sent. The server is CwtGpsConstant's unless the cwtgps.server.ip and cwtgps.server.port
 * settings name another.
 */
public class CwtGpsManager extends BaseManager {
    /**
     * Eager singleton; doOnStart and reset register and unregister this shared instance with
     * EventBus, whichever object they are called on.
     */
    private static CwtGpsManager inst = new CwtGpsManager();
    private Logger logger = Logger.getLogger(CwtGpsManager.class);
    private Timer reportTimer;
    /**
     * 0 means no connection; any other value is the id SocketManager.socket returned.
     */
    private int socketId = 0;

    public static CwtGpsManager instance() {
        return inst;
    }

    public CwtGpsManager() {
        super();
        logger.v("creating CwtGpsManager");
    }

    @Override
    public void doOnStart() {
        // With the switch off, nothing is registered or started, so no fixes are stored or sent.
        if (!PttSystemConfigSp.instance().getBooleanConfig(SysCfgKey.SYSTEM_GPS_SWITCH)) {
            return;
        }
        if (!EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().register(inst);
        }
        GpsController.instance().startGps(ctx);
        // The setting is in seconds and floored at 1, so 0 or a negative gives a 1000 ms period;
        // 30 gives 30000 ms for both the first delay and the period.
        long interval = Math.max(1, PttSystemConfigSp.instance().getIntConfig(SysCfgKey.SYSTEM_GPS_INTERVAL)) * 1000L;
        // Only one timer exists; calling doOnStart again without reset keeps the old period.
        if (reportTimer == null) {
            reportTimer = new Timer();
            reportTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    report();
                }
            }, interval, interval);
        }
    }

    @Override
    public void reset() {
        if (reportTimer != null) {
            reportTimer.cancel();
            reportTimer = null;
        }
        if (EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().unregister(inst);
            // GPS is stopped only if the instance was registered, which doOnStart does only with
            // the switch on.
            GpsController.instance().stopGps();
        }
        closeSocket();
    }

    /** Saves the switch and starts or stops reporting at once. */
    public void changeGpsSwitch(boolean gpsSwitch) {
        PttSystemConfigSp.instance().setBooleanConfig(SysCfgKey.SYSTEM_GPS_SWITCH, gpsSwitch);
        // reset runs first so the old timer is cancelled and the new one picks up the current
        // interval.
        reset();
        doOnStart();
    }

    public void onEventMainThread(Location location) {
        // Only fixes from GpsController.PROVIDER are stored.
        if (!GpsController.PROVIDER.equals(location.getProvider())) {
            return;
        }
        GpsEntity gpsEntity = new GpsEntity();
        gpsEntity.setLatitude(location.getLatitude());
        gpsEntity.setLongitude(location.getLongitude());
        gpsEntity.setCreated(location.getTime());
        PttDBInterface.instance().insertGps(gpsEntity);
        PttLoginSp.instance().setLastLatitude(String.valueOf(location.getLatitude()));
        PttLoginSp.instance().setLastLongitude(String.valueOf(location.getLongitude()));
    }

    /** Sends the fixes that wait, opening the connection to the server first when there is none. */
    private synchronized void report() {
        if (PttDBInterface.instance().getGps().isEmpty()) {
            return;
        }
        // With no connection, this tick only opens one; the fixes go out when SOCKET_CONNECTED
        // arrives.
        if (socketId == 0) {
            socketId = SocketManager.instance().socket(System.getProperty("cwtgps.server.ip", CwtGpsConstant.CWTGPS_SERVER_IP),
                    Integer.getInteger("cwtgps.server.port", CwtGpsConstant.CWTGPS_SERVER_PORT));
            SocketManager.instance().connect(socketId);
        } else {
            sendFixes();
        }
    }

    private synchronized void sendFixes() {
        for (GpsEntity gpsEntity : PttDBInterface.instance().getGps()) {
            String line = PttLoginSp.instance().getUserId() + "," + gpsEntity.getLatitude() + ","
                    + gpsEntity.getLongitude() + "," + gpsEntity.getCreated() + "\n";
            // A fix is deleted only after send returns true, so failed ones stay stored and are
            // retried on a later tick.
            if (SocketManager.instance().send(socketId, line.getBytes())) {
                PttDBInterface.instance().deleteGps(gpsEntity.getId());
            }
        }
    }

    public void onEventMainThread(PttSocketEvent event) {
        if (event.getSocketId() != socketId) {
            return;
        }
        switch (event.getEvent()) {
            case SOCKET_CONNECTED:
                sendFixes();
                break;
            case SOCKET_DISCONNECTED:
            case SOCKET_EXCEPTION:
                // Setting socketId back to 0 makes the next report open a new connection.
                closeSocket();
                break;
            default:
                break;
        }
    }

    private synchronized void closeSocket() {
        if (socketId != 0) {
            SocketManager.instance().close(socketId);
            socketId = 0;
        }
    }
}
