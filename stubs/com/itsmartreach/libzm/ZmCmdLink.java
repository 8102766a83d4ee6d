/*
 * Stand-in for the ZM hand-mic library (com.itsmartreach.libzm), a device link that cannot be had
 * here. It keeps the listener it is given and never connects, so no event ever reaches it.
 */
package com.itsmartreach.libzm;

import android.content.Context;

public class ZmCmdLink {

    public enum ZmUserEvent {
        zmEventPttPressed,
        zmEventPttReleased
    }

    public interface ZmEventListener {
        void onBatteryLevelChanged(int level);

        void onUserEvent(ZmUserEvent event);

        void onScoStateChanged(boolean isConnected);

        void onSppStateChanged(boolean connected);
    }

    private ZmEventListener listener;

    public ZmCmdLink(Context context, ZmEventListener listener, boolean autoConnect) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }
}
