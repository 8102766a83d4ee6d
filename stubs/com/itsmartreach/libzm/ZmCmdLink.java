/*
 * Stand-in for the ZM hand-mic library (com.itsmartreach.libzm), a device link that cannot be had
 * here. It never connects, so no event ever reaches the listener it is given.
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

    public ZmCmdLink(Context context, ZmEventListener listener, boolean autoConnect) {
    }

    public void destroy() {
    }
}
