package com.dalvelio.ptt.pttservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.jni.CwtGpsServer;
import com.dalvelio.ptt.pttservice.jni.PocHttpServer;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.manager.ReconnectManager;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import org.robolectric.Robolectric;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for PttService: creates it, runs the start command the app asked for, and hands its binder to the bind;
 * and destroys each activity it brought up once it has finished.
 */
public class ServiceHost {
    private static ServiceHost current;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The HTTP stand-in, on the port every request is sent through. */
    public final PocHttpServer http = PocHttpServer.start(Integer.getInteger("http.proxyPort"));
    /** The GPS stand-in, at the address the cwtgps.server settings name. */
    public final CwtGpsServer gps = CwtGpsServer.start(Integer.getInteger("cwtgps.server.port"));
    public ServiceController<PttService> controller;
    public PttService service;
    private int startId = 0;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final List<ServiceConnection> binds = new ArrayList<ServiceConnection>();

    public ServiceHost() {
        current = this;
    }

    public PttService start(PttServiceConnector connector) {
        create();
        connector.connect(app);
        startCommands();
        return service;
    }

    /** Starts the service for a screen that only holds it, then logs in and refreshes the directory. */
    public void startLoggedIn(String account, String password) {
        PttManager.instance().setBurstAttachCallId("");
        start(new PttServiceConnector() {
            @Override
            public void onServiceConnected() {
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        loginAndSync(account, password);
    }

    /** Creates PttService and answers every bind to it, as the host does; the stand-ins start afresh. */
    public PttService create() {
        AppXSdkJni.instance().restart();
        http.restart();
        // install-time grants, and BLUETOOTH_CONNECT, which Android 12+ grants an app targeting 30 or lower
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WAKE_LOCK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // alarms go off as the main looper's clock passes them
        ShadowAlarmManager.setAutoSchedule(true);
        microphone(true);
        controller = Robolectric.buildService(PttService.class);
        service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PttService.class), service.onBind(null));
        return service;
    }

    /** Runs the service's start command for each start the app has asked for; a bind, which Robolectric lists as a start too, only binds. */
    public void startCommands() {
        List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
        int newBinds = 0;
        for (ServiceConnection connection : bound) {
            if (!binds.remove(connection)) {
                newBinds++;
            }
        }
        binds.clear();
        binds.addAll(bound);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (newBinds > 0) {
                newBinds--;
            } else {
                controller.withIntent(started).startCommand(0, ++startId);
            }
        }
        idle();
    }

    /** The device's microphone: 20 ms of a tone every 20 ms, or, not paced, as fast as it is read. */
    public static void microphone(final boolean paced) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (paced) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i + 1] = (byte) (i % 64);
                }
                return sizeInBytes;
            }
        });
    }

    /** Brings up the activity as the host does: created, bound to the service, its start command run. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(cls, intent).create();
        startCommands();
        activities.add(activity.start().postCreate(null).resume().visible());
        return activity.get();
    }

    /** Brings up the next activity of that class the app has started, skipping other starts; null when there is none. */
    public <T extends Activity> T next(Class<T> cls) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName())) {
                return launch(cls, started);
            }
        }
        return null;
    }

    /** Logs in the way LoginActivity does: saves the account, lets the reconnect check register. */
    public void login(String account, String password) {
        PttLoginSp.instance().setUserInfo(account, password);
        ReconnectManager.instance().isStart = true;
        ReconnectManager.instance().onReconnectCheck();
        idle();
    }

    /** Logs in, then refreshes the directory on PTT_REGIST_SUCCESS as LoginActivity does, and waits for the attach call. */
    public void loginAndSync(String account, String password) {
        login(account, password);
        service.getXdmManager().refreshDirectory();
        idle();
    }

    /** Destroys the activities it brought up, then the service. */
    public void stop() {
        for (ActivityController<?> activity : activities) {
            activity.destroy();
        }
        activities.clear();
        controller.destroy();
        idle();
    }

    /** Whether the group's call is established. */
    public static boolean attached(String groupId) {
        PttCallEntity call = PttManager.instance().getActiveCall(groupId);
        return call != null && call.getStatus() == PttConstant.ESTABLISH;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Runs the main looper until it is idle, the stand-ins' answers and their results included; then destroys the finished activities. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<ActivityController<?>> it = current.activities.iterator(); it.hasNext(); ) {
            ActivityController<?> activity = it.next();
            if (activity.get().isFinishing()) {
                it.remove();
                activity.destroy();
            }
        }
    }
}
