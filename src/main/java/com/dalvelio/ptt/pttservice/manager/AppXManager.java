/*
 * Routes SDK output by service type: onEventMainThread parses each event's bytes as an AppMsgOut
 * and, when its service type equals the one given to setServiceType, hands the message id and
 * payload to the subclass's processMsg. It also keeps a start flag toggled by start and stop, and
 * a map of AppXSession objects keyed by session id, which reset empties.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.content.Context;

import com.dalvelio.ptt.pttservice.event.AppXEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSession;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the managers backed by the AppX SDK. The SDK's output arrives as an AppXEvent on the
 * main thread; the manager whose service type it names handles it in processMsg.
 */
public abstract class AppXManager extends BaseManager {
    /**
     * Null until setServiceType runs; a parsed protobuf enum is never null, so no message reaches
     * processMsg before it is set.
     */
    private AppXSdkAccess.ServiceType serviceType;
    private AppXSdkAccess.AppModuleType appModuleType;
    private AppXSdkAccess.AppServiceType appServiceType;
    private boolean isStart = false;
    /**
     * Keyed by session id, so adding a second session with the same id replaces the first. A plain
     * HashMap, so its calls belong on one thread.
     */
    private Map<Integer, AppXSession> sessionMap = new HashMap<Integer, AppXSession>();

    public AppXManager() {
    }

    public abstract int processMsg(int msgId, ByteString msgData);

    public void onEventMainThread(AppXEvent event) {
        try {
            // Bytes that are not a valid AppMsgOut raise InvalidProtocolBufferException, which is
            // printed and the event dropped.
            AppXSdkAccess.AppMsgOut msg = AppXSdkAccess.AppMsgOut.parseFrom(event.getMsgData());
            if (msg.getServiceType() == serviceType) {
                // The int processMsg returns is ignored here.
                processMsg(msg.getMsgId(), msg.getMsgData());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        clearSession();
    }

    public int start() {
        isStart = true;
        return 0;
    }

    public int stop() {
        isStart = false;
        return 0;
    }

    public boolean isStart() {
        return isStart;
    }

    public Context getContext() {
        return ctx;
    }

    public AppXSdkAccess.ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(AppXSdkAccess.ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setAppModuleType(AppXSdkAccess.AppModuleType appModuleType) {
        this.appModuleType = appModuleType;
    }

    public void setAppServiceType(AppXSdkAccess.AppServiceType appServiceType) {
        this.appServiceType = appServiceType;
    }

    public void addSession(AppXSession session) {
        sessionMap.put(session.getSessionId(), session);
    }

    public void delSession(int sessionId) {
        sessionMap.remove(sessionId);
    }

    public void clearSession() {
        sessionMap.clear();
    }
}
