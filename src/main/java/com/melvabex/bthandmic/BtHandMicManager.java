/*
 * Holds no state of its own. Each static call passes its arguments to the one BtHandMicCore
 * created when the class loads and returns that core's result unchanged.
 */
package com.melvabex.bthandmic;

import android.content.Context;

import com.melvabex.bthandmic.core.BtHandMicCore;

/**
 * Static entry to the Bluetooth hand-mic: each call goes to the one BtHandMicCore of the process.
 */
public class BtHandMicManager {

    /**
     * Implemented by the caller and handed in through startCore.
     */
    public interface OnEventListener {
        /**
         * true when the SCO audio link is connected, false when it has dropped.
         */
        void onScoState(boolean isConnected);

        /**
         * true when the SPP link is connected, false when it has dropped.
         */
        void onSppState(boolean isConnected);

        // 1 PTT pressed, 2 PTT released
        void onKeyEvent(int keyEvent);
    }

    /**
     * Shared by every caller in the process; this class adds no synchronization around it.
     */
    private static BtHandMicCore btHandMicCore = new BtHandMicCore();

    public static void createCore(Context context) {
        btHandMicCore.createCore(context);
    }

    public static void destroyCore() {
        btHandMicCore.destroyCore();
    }

    public static void startCore(OnEventListener eventListener, boolean autoConnect) {
        btHandMicCore.startCore(eventListener, autoConnect);
    }

    public static void stopCore() {
        btHandMicCore.stopCore();
    }

    public static boolean isStart() {
        return btHandMicCore.isStart();
    }

    public static void burstTalk(String talker) {
        btHandMicCore.burstTalk(talker);
    }

    public static void burstListen(String talker) {
        btHandMicCore.burstListen(talker);
    }

    public static void burstIdle() {
        btHandMicCore.burstIdle();
    }

    public static void chatAttach(String chatName) {
        btHandMicCore.chatAttach(chatName);
    }

    public static void setToneMute(boolean isMute) {
        btHandMicCore.setToneMute(isMute);
    }

    public static int getAudioSource() {
        return btHandMicCore.getAudioSource();
    }

    public static void setPressedQuick(boolean isPressedQuick) {
        btHandMicCore.setPressedQuick(isPressedQuick);
    }

    public static boolean isPressedQuick() {
        return btHandMicCore.isPressedQuick();
    }

    /**
     * Passes on the core's voice source, the AudioRecord-like interface in BtHandMicAudioRecord.
     */
    public static BtHandMicAudioRecord getAudioRecord() {
        return btHandMicCore.getAudioRecord();
    }
}
