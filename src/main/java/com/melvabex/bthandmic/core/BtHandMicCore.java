/*
 * Connects an Android app to a Bluetooth hand microphone over an RFCOMM socket and carries
 * push-to-talk state, names, sleep and volume settings, key presses and microphone audio between
 * the two. Public calls, broadcasts, phone-state changes and timer ticks become messages for one
 * looper thread (CoreThread with CoreHandler). That thread drives two state machines, one for the
 * serial link and one for SCO audio, and writes framed packets to the socket. A ReadThread
 * connects the socket, checks the handshake, then splits incoming bytes into command packets,
 * posted back as key or volume messages, and audio frames, stored raw in BtAudioRecord and decoded
 * from A-law when read. createCore must run before startCore, and startCore blocks until the
 * looper thread has built its handler.
 */
package com.melvabex.bthandmic.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melvabex.bthandmic.BtHandMicAudioRecord;
import com.melvabex.bthandmic.BtHandMicManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * State here is touched by several threads: callers, the broadcast receiver, the Timer thread, the
 * looper thread and the ReadThread. isConnected, isV200, handMicVersion and outputStream are
 * written by the ReadThread and read elsewhere, and stopSppConnect is the only synchronized
 * method.
 */
public class BtHandMicCore {
    private static Logger logger = Logger.getLogger(BtHandMicCore.class);

    /**
     * Platform action strings matched by the broadcast receiver; each volume broadcast makes the
     * receiver recompute the tone grade from the music stream.
     */
    public static final String ACTION_NEW_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";
    public static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
    public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Bundle keys under which message arguments travel from the posting helpers to CoreHandler.
     */
    public static final String EXTRA_INTERVAL = "com.melvabex.bthandmic.EXTRA_INTERVAL";
    public static final String EXTRA_VOLUME = "com.melvabex.bthandmic.EXTRA_VOLUME";
    public static final String EXTRA_NAME = "com.melvabex.bthandmic.EXTRA_NAME";
    public static final String EXTRA_NAME_TYPE = "com.melvabex.bthandmic.EXTRA_NAME_TYPE";
    public static final String EXTRA_PTT_CMD = "com.melvabex.bthandmic.EXTRA_PTT_CMD";
    public static final String EXTRA_KEY_EVENT = "com.melvabex.bthandmic.EXTRA_KEY_EVENT";
    public static final String EXTRA_AUDIO_STATE = "com.melvabex.bthandmic.EXTRA_AUDIO_STATE";
    public static final String EXTRA_HANDMIC_VER = "com.melvabex.bthandmic.EXTRA_HANDMIC_VER";

    /**
     * Message codes for CoreHandler: low codes come from public calls and the timer, 0x10x codes
     * carry broadcast state under the platform's own extra keys, 0x20x codes come from the
     * ReadThread and profile broadcasts, and 0x30x codes carry hand-mic key and volume events.
     */
    public static final int MSG_START_CORE = 0x01;
    public static final int MSG_STOP_CORE = 0x02;

    public static final int MSG_SET_NAME = 0x03;
    public static final int MSG_BURST_TALK = 0x04;
    public static final int MSG_BURST_LISTEN = 0x05;
    public static final int MSG_BURST_IDLE = 0x06;
    public static final int MSG_PTT_CMD = 0x07;
    public static final int MSG_SET_SCREEN_SLEEP_INTERVAL = 0x08;
    public static final int MSG_SET_NORMAL_SLEEP_INTERVAL = 0x09;
    public static final int MSG_SET_DEPTH_SLEEP_INTERVAL = 0x0A;
    public static final int MSG_SET_TONE_VOLUME = 0x0B;
    public static final int MSG_TIMER = 0x0C;
    public static final int MSG_SYNC_SYSTEM_TIME = 0x0D;
    public static final int MSG_SET_VOLUME = 0x0E;
    public static final int MSG_BLUETOOTH_SCAN = 0x0F;
    /**
     * BluetoothAdapter.EXTRA_STATE
     * */
    public static final int MSG_BT_STATE_CHANGED = 0x100;
    /**
     * BluetoothAdapter.EXTRA_CONNECTION_STATE
     * */
    public static final int MSG_BT_CONNECTION_STATE_CHANGED = 0x101;
    /**
     * AudioManager.EXTRA_SCO_AUDIO_STATE
     */
    public static final int MSG_SCO_AUDIO_STATE_UPDATED = 0x102;
    /**
     * AudioManager.EXTRA_SCO_AUDIO_STATE
     */
    public static final int MSG_SCO_AUDIO_STATE_CHANGED = 0x103;
    /**
     * BluetoothProfile.EXTRA_STATE
     * BluetoothHeadset profile
     */
    public static final int MSG_HEADSET_AUDIO_STATE_CHANGED = 0x104;
    public static final int MSG_PROFILE_CONNECTED = 0x202;
    public static final int MSG_PROFILE_DISCONNECTED = 0x203;

    public static final int MSG_SPP_CONNECTED = 0x200;
    public static final int MSG_SPP_SOCKET_EXCEPTION = 0x201;

    public static final int MSG_KEY_EVENT = 0x300;
    public static final int MSG_KEY_RELEASE = 0x301;
    public static final int MSG_VOLUME_EVENT = 0x302;

    /**
     * Main and sub command bytes placed right after the length field of outgoing packets: INFO
     * carries names and time, CONFIGURATION carries sleep, tone, volume and language, STATE
     * carries PTT state and commands, and INIT goes out once after the handshake.
     */
    static final byte SPP_PHONE_INIT_MAIN_CMD = (byte) 0xfe;
    static final byte SPP_PHONE_INFO_MAIN_CMD = (byte) 0xd0;
    static final byte SPP_PHONE_INFO_SUB_TIME = (byte) 0xd5;
    static final byte SPP_PHONE_INFO_SUB_OWNER_NAME = (byte) 0xd1;
    static final byte SPP_PHONE_INFO_SUB_PEER_NAME = (byte) 0xd2;
    static final byte SPP_PHONE_INFO_SUB_INCOMMING_NAME = (byte) 0xd4;
    static final byte SPP_PHONE_INFO_SUB_GROUP_NAME = (byte) 0xd3;
    static final byte SPP_PHONE_CONFIGURATION_CMD = (byte) 0xa0;
    static final byte SPP_PHONE_CONFIG_SUB_SCREEN_SLEEP = (byte) 0xa1;
    static final byte SPP_PHONE_CONFIG_SUB_NORMAL_SLEEP = (byte) 0xa2;
    static final byte SPP_PHONE_CONFIG_SUB_DEEP_SLEEP = (byte) 0xa3;
    static final byte SPP_PHONE_CONFIG_SUB_VOICE_GAIN = (byte) 0xa4;
    static final byte SPP_PHONE_CONFIG_SUB_VOLUMN = (byte) 0xa6;
    static final byte SPP_PHONE_CONFIG_SUB_LANGUAGE = (byte) 0xa5;
    static final byte SPP_PHONE_STATE_MAIN_CMD = (byte) 0xe0;
    static final byte SPP_PHONE_STATE_SUB_CURSTATE = (byte) 0xe2;
    static final byte SPP_PHONE_STATE_SUB_POCCMD = (byte) 0xe1;

    /**
     * First data byte of a POC command packet; incomingCall and finishIncomingCall both send
     * POC_CMD_REQUEST, with cmd 0 or 1.
     */
    public final static byte POC_CMD_REQUEST = 1;
    public final static byte POC_CMD_INCOMING = 2;

    /**
     * Single data byte of the current-state packet: burstListen leads to 1, burstTalk to 2 and
     * burstIdle to 3.
     */
    public final static byte POC_STATE_IN_CONNECTED = 1;
    public final static byte POC_STATE_OUT_CONNECTED = 2;
    public final static byte POC_STATE_DISCONNECTED = 3;

    private Context context = null;
    private AudioManager audioManager = null;
    private TelephonyManager telephonyManager = null;
    /**
     * Set by startCore and cleared by stopCore; it is only reported through isStart().
     */
    private boolean isStart = false;
    private BtHandMicManager.OnEventListener onEventListener = null;
    private boolean autoConnect = true;
    private BtHandMicDeviceHelper btHandMicDeviceHelper = null;
    private CoreThread mainThread = null;
    private CoreHandler mainHander = null;
    /**
     * Runs every handler on the CoreThread looper, one message at a time, so the state-machine
     * events and socket writes made from these handlers never overlap each other.
     */
    class CoreHandler extends Handler{
        public CoreHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.v("handleMessage " + msg.what);
            switch (msg.what){
                case MSG_START_CORE:onStartCore(msg);break;
                case MSG_STOP_CORE:onStopCore(msg);break;
                case MSG_SET_NAME:onSetName(msg);break;
                case MSG_BURST_TALK:onBurstTalk(msg);break;
                case MSG_BURST_LISTEN:onBurstListen(msg);break;
                case MSG_BURST_IDLE:onBurstIdle(msg);break;
                case MSG_PTT_CMD:onPttCmd(msg);break;
                case MSG_SET_SCREEN_SLEEP_INTERVAL:onSetScreenSleepInterval(msg);break;
                case MSG_SET_NORMAL_SLEEP_INTERVAL:onSetNormalSleepInterval(msg);break;
                case MSG_SET_DEPTH_SLEEP_INTERVAL:onSetDepthSleepInterval(msg);break;
                case MSG_SPP_SOCKET_EXCEPTION:onSppSocketException(msg);break;
                case MSG_SET_TONE_VOLUME:onSetToneVolume(msg);break;
                case MSG_TIMER:onTimer(msg);break;
                case MSG_SYNC_SYSTEM_TIME:onSyncSystemTime();break;
                case MSG_SET_VOLUME:onSetVolume(msg);break;
                case MSG_BLUETOOTH_SCAN:onBluetoothScan(msg);break;
                case MSG_BT_STATE_CHANGED:onBtStateChanged(msg);break;
                case MSG_BT_CONNECTION_STATE_CHANGED:onBtConnectionStateChanged(msg);break;
                case MSG_SCO_AUDIO_STATE_UPDATED:onScoAudioStateUpdated(msg);break;
                case MSG_SCO_AUDIO_STATE_CHANGED:onScoAudioStateChanged(msg);break;
                case MSG_HEADSET_AUDIO_STATE_CHANGED:onHeadsetAudioStateChanged(msg);break;
                case MSG_SPP_CONNECTED:onSppConnected(msg);break;
                case MSG_PROFILE_CONNECTED:onProfileConnected(msg);break;
                case MSG_PROFILE_DISCONNECTED:onProfileDisconnected(msg);break;
                case MSG_KEY_EVENT:onKeyEvent(msg);break;
                case MSG_KEY_RELEASE:onKeyRelease(msg);break;
                case MSG_VOLUME_EVENT:onVolumeEvent(msg);break;
                default:logger.w("invalid msg");break;
            }
        }

        private void onStartCore(Message msg){
            logger.v("onStartCore");
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.HANDMIC_START);
        }

        private void onStopCore(Message msg){
            logger.v("onStopCore");
            // Each disconnect-like path in this class tells the SCO machine SPP_DISCONNECTED
            // before giving the SPP machine its own event.
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.HANDMIC_STOP);
        }

        private void onSetName(Message msg){
            Bundle bundle = msg.getData();
            String name = bundle.getString(EXTRA_NAME);
            byte nameType = bundle.getByte(EXTRA_NAME_TYPE);
            logger.v("onSetName type " + nameType + " name " + name);
            // sendName picks the encoding from isV200, and nameType becomes the sub command under
            // INFO, for example SPP_PHONE_INFO_SUB_PEER_NAME when the message came from
            // burstListen.
            sendName(name, nameType);
        }

        private void onBurstTalk(Message msg){
            logger.v("onBurstTalk");
            // The owner name follows this state packet because burstTalk posts its name message
            // after this one.
            sendPocCurState(POC_STATE_OUT_CONNECTED);
        }

        private void onBurstListen(Message msg){
            logger.v("onBurstListen");
            sendPocCurState(POC_STATE_IN_CONNECTED);
        }

        private void onBurstIdle(Message msg){
            logger.v("onBurstIdle");
            // PTT_RELEASE reaches the SCO machine only when sendData returns true, and it returns
            // false only when a write throws. With no output stream sendPacketData just logs, so
            // the release is still raised.
            if(sendPocCurState(POC_STATE_DISCONNECTED)){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.PTT_RELEASE);
            }
        }

        private void onPttCmd(Message msg){
            byte cmd = msg.getData().getByte(EXTRA_PTT_CMD);
            logger.v("onPttCmd cmd " + cmd);
            // Sends the data bytes {POC_CMD_REQUEST, cmd}; incomingCall posts cmd 0 and
            // finishIncomingCall posts cmd 1.
            sendPocCmd(POC_CMD_REQUEST, cmd);
        }

        private void onSetScreenSleepInterval(Message msg){
            int interval = msg.getData().getInt(EXTRA_INTERVAL);
            logger.v("onSetScreenSleepInterval " + interval);
            // The public setters clamp intervals to at most 7200 seconds, so the short cast keeps
            // the value; sendSleepInterval then writes it big-endian.
            sendSleepInterval(SPP_PHONE_CONFIG_SUB_SCREEN_SLEEP, (short)interval);
        }

        private void onSetNormalSleepInterval(Message msg){
            int interval = msg.getData().getInt(EXTRA_INTERVAL);
            logger.v("onSetNormalSleepInterval " + interval);
            sendSleepInterval(SPP_PHONE_CONFIG_SUB_NORMAL_SLEEP, (short)interval);
        }

        private void onSetDepthSleepInterval(Message msg){
            int interval = msg.getData().getInt(EXTRA_INTERVAL);
            logger.v("onSetDepthSleepInterval " + interval);
            sendSleepInterval(SPP_PHONE_CONFIG_SUB_DEEP_SLEEP, (short)interval);
        }

        private void onSetToneVolume(Message msg){
            int volume = msg.getData().getInt(EXTRA_VOLUME);
            byte[] data = new byte[1];
            // Clamps to 0..8 before the byte goes out, e.g. 12 becomes 8 and -1 becomes 0;
            // setToneVolume itself only produces grades 0..5.
            if(volume > 8){
                data[0] = 8;
            }else if(volume < 0){
                data[0] = 0;
            }else {
                data[0] = (byte)volume;
            }
            logger.v("onSetVolume " + data[0]);
            sendData(SPP_PHONE_CONFIGURATION_CMD, SPP_PHONE_CONFIG_SUB_VOICE_GAIN, data, 1);
        }

        private void onSetVolume(Message msg){
            int volume = msg.getData().getInt(EXTRA_VOLUME);
            byte[] data = new byte[1];
            // Same clamp as the tone volume but sent under the VOLUMN sub command. Grades from the
            // volume up/down handlers stay within 0..8, because the step is the maximum divided by
            // 8 and rounded up.
            if(volume > 8){
                data[0] = 8;
            }else if(volume < 0){
                data[0] = 0;
            }else {
                data[0] = (byte)volume;
            }
            logger.v("onSetVolume " + data[0]);
            sendData(SPP_PHONE_CONFIGURATION_CMD, SPP_PHONE_CONFIG_SUB_VOLUMN, data, 1);
        }

        /**
         * Posted by the ReadThread on connect failure, read error, a rejected handshake or a full
         * receive buffer, and by the send path on write errors; both machines are then told the
         * link broke.
         */
        private void onSppSocketException(Message msg){
            logger.w("onReadThreadException");
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_EXCEPTION);
        }

        private void onTimer(Message msg){
            logger.v("onTimer");
            // Arrives every 30 seconds from checkTimer, starting 2 seconds after startCore.
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.TIMER);
        }

        private void onSyncSystemTime(){
            logger.v("onSyncSystemTime");
            // Runs when checkTimer finds the five-minute sync time has passed; a
            // MSG_BLUETOOTH_SCAN is queued right behind it.
            sendSystemTime();
        }

        private void onBluetoothScan(Message msg){
            logger.v("onBluetoothScan");
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_SCAN);
        }

        private void onBtStateChanged(Message msg){
            // The -1 default and the transitional turning-on and turning-off states match neither
            // branch and are ignored; the receiver posts this message 2 seconds after the
            // broadcast.
            int state = msg.getData().getInt(BluetoothAdapter.EXTRA_STATE, -1);
            logger.v("onBtStateChanged state " + state);
            if(state == BluetoothAdapter.STATE_OFF){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
                btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_OFF);
            }else if(state == BluetoothAdapter.STATE_ON){
                btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_ON);
            }

        }

        private void onBtConnectionStateChanged(Message msg){
            int state = msg.getData().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
            logger.v("onBtConnectionStateChanged state " + state);
            if(state == BluetoothAdapter.STATE_CONNECTED){
                // A CONNECTED broadcast is posted twice, after 2 and after 10 seconds, so this
                // check runs twice and BT_CONNECTED is raised each time the helper then reports
                // the device connected. A DISCONNECTED broadcast counts only if the helper also
                // reports the device gone.
                if(getBtHandMicDeviceHelper().isDeviceConnected()){
                    btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_CONNECTED);
                }
            }else if(state == BluetoothAdapter.STATE_DISCONNECTED){
                if(!getBtHandMicDeviceHelper().isDeviceConnected()){
                    btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
                    btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_DISCONNECTED);
                }
            }
        }

        /**
         * Same mapping as onScoAudioStateChanged: both SCO actions feed the same three events, and
         * any other state, including the -1 default, is dropped.
         */
        private void onScoAudioStateUpdated(Message msg){
            int state = msg.getData().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            logger.v("onScoAudioStateUpdated state " + state);
            if(state == AudioManager.SCO_AUDIO_STATE_CONNECTING){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_CONNECTING);
            }else if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_CONNECTED);
            }else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_DISCONNECTED);
            }
        }

        private void onScoAudioStateChanged(Message msg){
            int state = msg.getData().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            logger.v("onScoAudioStateChanged state " + state);
            if(state == AudioManager.SCO_AUDIO_STATE_CONNECTING){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_CONNECTING);
            }else if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_CONNECTED);
            }else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SCO_DISCONNECTED);
            }
        }

        private void onHeadsetAudioStateChanged(Message msg){
            int state = msg.getData().getInt(BluetoothProfile.EXTRA_STATE, -1);
            // When headset audio connects after a call has cleared isAllowHandsetSwitch, with the
            // hand mic connected and handset mode off, SCO routing is turned off once. Setting the
            // flag true afterwards stops later audio connections from doing it again until the
            // next ringing, off-hook or outgoing call clears it.
            logger.v("onHeadsetAudioStateChanged state " + state + " phonestate " + telephonyManager.getCallState());
            if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED){
                if(!isAllowHandsetSwitch && isDeviceConnected() && !isHandset){
                    audioManager.setBluetoothScoOn(false);
                }
                isAllowHandsetSwitch = true;
            }
        }

        /**
         * Worked cases: locale zh_CN gives "zh" and 0, zh_TW gives "zh-rTW" and 1, en_US gives
         * "en" and 2; any locale with country TW yields 1 whatever its language.
         */
        private byte getLangType(){
            byte langType = 0;
            Resources resources = context.getResources();
            Locale locale = resources.getConfiguration().locale;
            // Taiwan's traditional Chinese in the resource qualifier's form
            String language = "TW".equals(locale.getCountry()) ? "zh-rTW" : locale.getLanguage();
            if(language.endsWith("zh")){
                langType = 0;
            }else if(language.endsWith("rTW")){
                langType = 1;
            }else{
                langType = 2;
            }
            return langType;
        }

        private void onSppConnected(Message msg){
            logger.v("onSppConnected");
            // setToneVolume only posts MSG_SET_TONE_VOLUME, so the tone packet is written after
            // this handler returns, behind the init, time and language packets sent directly
            // below.
            setToneVolume();
            // The init command carries no data, so sendPacketData takes its zero-size path and
            // writes a single packet.
            sendData(SPP_PHONE_INIT_MAIN_CMD, (byte)0, null, 0);
            sendSystemTime();
            // The language packet goes only to devices whose handshake word lacked the old brand
            // string.
            if(isV200()){
                sendLangType(getLangType());
            }
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_CONNECTED);
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.SPP_CONNECTED);
        }

        private void onProfileConnected(Message msg){
            logger.v("onProfileConnected");
            // A profile connection counts as BT_ON for the SPP machine; the receiver delays it by
            // 2 seconds.
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_ON);
        }

        private void onProfileDisconnected(Message msg){
            logger.v("onProfileDisconnected");
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.BT_DISCONNECTED);
        }

        // key events: 1 PTT pressed, 2 PTT released, 8 volume up, 9 volume down
        private void onKeyEvent(Message msg){
            // While no listener is set, key events are dropped entirely, including the SCO events
            // for PTT.
            if(onEventListener != null){
                int keyEvent = msg.getData().getInt(EXTRA_KEY_EVENT, 0);
                logger.v("onKeyEvent " + keyEvent);
                if(keyEvent == 1){
                    btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.PTT_PRESSED);
                    // Every press reaches the SCO machine. The listener hears it here only in
                    // quick-press mode or on a V200; in this class its only other source of event
                    // 1 is onPttRequest.
                    if(isPressedQuick() || isV200()){
                        onEventListener.onKeyEvent(keyEvent);
                    }
                }else if(keyEvent == 2){
                    // The release is posted again as MSG_KEY_RELEASE, so it is handled after the
                    // messages already queued.
                    BtHandMicCore.this.sendMessage(MSG_KEY_RELEASE);
                }else if(keyEvent == 8){
                    setPhoneVolumeUp();
                }else if(keyEvent == 9){
                    setPhoneVolumeDown();
                }else{
                    // Other codes from processPacketData (3 to 7 and 10) go straight to the
                    // listener.
                    onEventListener.onKeyEvent(keyEvent);
                }
            }
        }

        private void onKeyRelease(Message msg){
            logger.v("onKeyRelease");
            // The listener is told of the release before the SCO machine gets PTT_RELEASE.
            onEventListener.onKeyEvent(2);
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.PTT_RELEASE);
        }

        private void onVolumeEvent(Message msg){
            logger.v("onVolumeEvent");
            int volume = msg.getData().getInt(EXTRA_VOLUME);
            // The volume is the hand mic's first data byte, sign-extended to int by
            // processPacketData.
            setPhoneVolume(volume);
        }
    }

    /**
     * Owns the core looper: run prepares it, publishes mainHander for the posting helpers and
     * startCore, and loops until destroyCore quits the looper.
     */
    class CoreThread extends Thread{
        public CoreThread(String threadName){
            super(threadName);
        }

        @Override
        public void run() {
            super.run();
            logger.v("CoreThread run");
            Looper.prepare();
            mainHander = new CoreHandler(Looper.myLooper());
            Looper.loop();
            logger.v("CoreThread exit");
        }
    }

    /**
     * Periodic driver created by startCore and cancelled by stopCore; startCore's null check keeps
     * it to one instance.
     */
    private Timer checkTimer = null;
    /**
     * Wall-clock milliseconds after which checkTimer posts a time sync and a Bluetooth scan;
     * written by startCore and by the Timer thread.
     */
    private long nextSyncTime = 0;
    /**
     * The state machines, the helper and the managers are built before the receiver and phone
     * listener are registered, because those callbacks use them. Anything posted before CoreThread
     * has created mainHander is dropped by the posting helpers.
     */
    public void createCore(Context context){
        logger.v("createCore");
        this.context = context;
        BtHandMicConfigSp.init(context);

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        btHandMicSppFsm = new BtHandMicSppFsm(this);
        btHandMicScoFsm = new BtHandMicScoFsm(this);
        btHandMicDeviceHelper = new BtHandMicDeviceHelper(context);
        btHandMicDeviceHelper.init();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        intentFilter.addAction("com.melvabex.bthandmic.action.PROFILE_CONNECTED");
        intentFilter.addAction("com.melvabex.bthandmic.action.PROFILE_DISCONNECTED");
        intentFilter.addAction(ACTION_VOLUME_CHANGED);
        intentFilter.addAction(ACTION_PHONE_STATE);
        intentFilter.addAction(ACTION_NEW_OUTGOING_CALL);
        // The priority only affects ordering when these actions arrive as ordered broadcasts.
        intentFilter.setPriority(Integer.MAX_VALUE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        context.registerReceiver(broadcastReceiver, intentFilter);

        mainThread = new CoreThread(CoreThread.class.getName());
        mainThread.start();
    }

    /**
     * The context check makes a second call do nothing. stopCore runs first, so the timer and
     * socket are gone before the receiver, listener, helper and looper are torn down.
     */
    public void destroyCore(){
        logger.v("destroyCore");
        if(context != null){
            stopCore();

            context.unregisterReceiver(broadcastReceiver);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            context = null;

            btHandMicDeviceHelper.shutdown();

            if(mainHander != null){
                mainHander.getLooper().quit();
                mainHander = null;
            }
            mainThread.interrupt();
            mainThread = null;
        }
    }

    /**
     * Returns at once if createCore never ran. Otherwise it polls every 100 ms until the looper
     * thread has built mainHander, so MSG_START_CORE is not dropped.
     */
    public void startCore(BtHandMicManager.OnEventListener eventListener, boolean autoConnect){
        logger.v("startCore autoConnect " + autoConnect);
        if(mainThread == null){
            logger.w("startCore mainThread not create");
            return;
        }
        while(mainHander == null){
            try{
                Thread.sleep(100);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        isStart = true;
        onEventListener = eventListener;
        this.autoConnect = autoConnect;
        // Timing example: started at t=0, the first sync is due at 300 s. Ticks run at 2 s, 32 s
        // and so on, and the tick at 302 s posts MSG_SYNC_SYSTEM_TIME and MSG_BLUETOOTH_SCAN and
        // moves the due time to 602 s. Every tick also posts MSG_TIMER.
        nextSyncTime = System.currentTimeMillis() + 5*60*1000;
        if(checkTimer == null){
            checkTimer = new Timer();
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logger.v("checkTimer");
                    if(System.currentTimeMillis() > nextSyncTime){
                        nextSyncTime = System.currentTimeMillis() + 5*60*1000;
                        sendMessage(MSG_SYNC_SYSTEM_TIME);
                        sendMessage(MSG_BLUETOOTH_SCAN);
                    }
                    sendMessage(MSG_TIMER);
                }
            }, 2000, 30000);
        }
        sendMessage(MSG_START_CORE);
    }

    /**
     * The socket is closed on the caller's thread before MSG_STOP_CORE is queued, so the handler's
     * state-machine events find the link already down.
     */
    public void stopCore(){
        logger.v("stopCore");
        isStart = false;
        if(checkTimer != null){
            checkTimer.cancel();
            checkTimer = null;
        }
        stopSppConnect();
        sendMessage(MSG_STOP_CORE);
    }

    public boolean isStart(){
        logger.v("isStart");
        return isStart;
    }

    /**
     * The state message is queued before the name, so the device gets OUT_CONNECTED and then the
     * owner name.
     */
    public void burstTalk(String talker){
        logger.v("burstTalk talker" + talker);
        sendMessage(MSG_BURST_TALK);
        sendNameMessage(SPP_PHONE_INFO_SUB_OWNER_NAME, talker);
    }

    public void burstListen(String talker){
        logger.v("burstListen talker" + talker);
        sendMessage(MSG_BURST_LISTEN);
        sendNameMessage(SPP_PHONE_INFO_SUB_PEER_NAME, talker);
    }

    public void burstIdle(){
        logger.v("burstIdle");
        sendMessage(MSG_BURST_IDLE);
    }

    /**
     * The incoming name is queued before the POC command carrying cmd 0.
     */
    public void incomingCall(String name){
        logger.v("incomingCall " + name);
        sendNameMessage(SPP_PHONE_INFO_SUB_INCOMMING_NAME, name);
        sendPttCmdMessage((byte)0);
    }

    public void finishIncomingCall(){
        logger.v("finishIncomingCall");
        sendPttCmdMessage((byte)1);
    }

    public void chatAttach(String chatName){
        logger.v("chatAttach " + chatName);
        sendNameMessage(SPP_PHONE_INFO_SUB_GROUP_NAME, chatName);
    }

    public void setScreenSleepInterval(int intervalSecondTime){
        logger.v("setScreenSleepInterval " + intervalSecondTime);
        // Clamped to 10..1800 seconds, e.g. 5 becomes 10 and 3600 becomes 1800; the next two
        // setters clamp to 60..3600 and 600..7200.
        if(intervalSecondTime > 30*60){
            intervalSecondTime = 30*60;
        }else if(intervalSecondTime < 10){
            intervalSecondTime = 10;
        }
        sendMessage(MSG_SET_SCREEN_SLEEP_INTERVAL, EXTRA_INTERVAL, intervalSecondTime);
    }

    public void setNormalSleepTime(int intervalSecondTime){
        logger.v("setNormalSleepTime " + intervalSecondTime);
        if(intervalSecondTime > 60*60){
            intervalSecondTime = 60*60;
        }else if(intervalSecondTime < 60){
            intervalSecondTime = 60;
        }
        sendMessage(MSG_SET_NORMAL_SLEEP_INTERVAL, EXTRA_INTERVAL, intervalSecondTime);
    }

    public void setDepthSleepTime(int intervalSecondTime){
        logger.v("setDepthSleepTime " + intervalSecondTime);
        if(intervalSecondTime > 2*60*60){
            intervalSecondTime = 2*60*60;
        }else if(intervalSecondTime < 10*60){
            intervalSecondTime = 10*60;
        }
        sendMessage(MSG_SET_DEPTH_SLEEP_INTERVAL, EXTRA_INTERVAL, intervalSecondTime);
    }

    public void setToneMute(boolean isMute){
        logger.w("setToneMute " + isMute);
        // The flag also forces grade 0 in the later recalculations that volume broadcasts trigger;
        // unmuting recomputes the grade from the music stream.
        isToneMute = isMute;
        if(isMute){
            setToneVolume(0);
        }else{
            setToneVolume();
        }
    }

    /**
     * Mode and source are kept in BtHandMicConfigSp; the source is read when BtAudioRecord.create
     * builds an AudioRecord.
     */
    public void setAudioMode(int mode){
        logger.v("setAudioMode " + mode);
        BtHandMicConfigSp.setAudioMode(mode);
    }

    public int getAudioMode(){
        return BtHandMicConfigSp.getAudioMode();
    }

    public void setAudioSource(int audioSource){
        logger.v("setAudioSource " + audioSource);
        BtHandMicConfigSp.setAudioSource(audioSource);
    }

    public int getAudioSource(){
        return BtHandMicConfigSp.getAudioSource();
    }

    /**
     * Quick-press mode decides whether a PTT press reaches the listener directly in onKeyEvent or
     * through onPttRequest.
     */
    public void setPressedQuick(boolean isPressedQuick){
        logger.v("setPressedQuick " + isPressedQuick);
        BtHandMicConfigSp.setPressedQuick(isPressedQuick);
    }

    public boolean isPressedQuick(){
        return BtHandMicConfigSp.isPressedQuick();
    }

    /**
     * Holds the handshake word minus its first three characters once a branded handshake arrives,
     * and "invalid" before that and after the ReadThread ends.
     */
    public String getVersion(){
        logger.v("getVersion " + handMicVersion);
        return handMicVersion;
    }

    /**
     * Read by the headset-audio handler and the outgoing-call receiver, which turn SCO off only
     * while this is false.
     */
    public void setHandset(boolean isHandsetOn){
        logger.v("setHandset " + isHandsetOn);
        isHandset = isHandsetOn;
    }

    private void setToneVolume(int volumeGrade){
        logger.w("setToneVolume " + volumeGrade);
        sendMessage(MSG_SET_TONE_VOLUME, EXTRA_VOLUME, volumeGrade);
    }

    private boolean isToneMute = false;
    /**
     * Maps the music volume to a grade 0..5. With maxVolume 15: 0 gives 0, 1..5 give 1, 6..7 give
     * 2, 8..9 give 3, 10..11 give 4 and 12..15 give 5. Muting forces 0.
     */
    private void setToneVolume(){
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(curVolume == 0 || isToneMute){
            setToneVolume(0);
        }else if(curVolume <= maxVolume / 3){
            setToneVolume(1);
        }else if(curVolume <= maxVolume / 2){
            setToneVolume(2);
        }else if(curVolume <= maxVolume * 3 / 5){
            setToneVolume(3);
        }else if(curVolume <= maxVolume * 3 / 4){
            setToneVolume(4);
        }else if(curVolume <= maxVolume){
            setToneVolume(5);
        }
    }

    private void setBtMicVolume(int volumeGrade){
        logger.w("setBtMicVolume " + volumeGrade);
        sendMessage(MSG_SET_VOLUME, EXTRA_VOLUME, volumeGrade);
    }

    /**
     * Converts the music volume to 0..8 in steps of the maximum divided by 8, rounded up, and
     * rounds the result up too. With maxVolume 15 the step is 2, so volume 7 gives (7+1)/2 = 4.
     */
    private void setBtMicVolume(){
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int stepNums = (maxVolume + 7) / 8;
        int volume = ((curVolume + stepNums - 1) / stepNums);

        setBtMicVolume(volume);
    }

    private void setPhoneVolume(int volume){
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int stepNums = (maxVolume + 7) / 8;
        // Example with maxVolume 15 and step 2: volume 3 gives index 6. Volume 8 gives 16, which
        // is clamped to 15 and takes the raise branch from 14; values outside 0..7 take that
        // branch too.
        int volumeIndex = volume * stepNums;
        if(volumeIndex > maxVolume){
            volumeIndex = maxVolume;
        }
        logger.w("setPhoneVolume volume: " + volume + " index: " + volumeIndex + " maxVolume: " + maxVolume);
        // set one index off without UI, then step onto the index with UI
        if(volume >= 0 && 8 > volume){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex + 1, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }else{
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex - 1, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void setPhoneVolumeUp(){
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int stepNums = (maxVolume + 7) / 8;
        // Example with maxVolume 15, step 2 and current 7: the target is 9, so the stream is set
        // to 8 silently and raised to 9, and the hand mic gets grade (9+1)/2 = 5. At 14 the target
        // clamps to 15 and the grade is 8.
        int volumeIndex = (curVolume + stepNums);
        if(volumeIndex > maxVolume){
            volumeIndex = maxVolume;
        }
        // set one index short without UI, then raise one step with UI
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex - 1, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

        setBtMicVolume((volumeIndex + stepNums - 1) / stepNums);
    }

    private void setPhoneVolumeDown(){
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int stepNums = (maxVolume + 7) / 8;
        // Example with maxVolume 15, step 2 and current 7: the target is 5, so the stream is set
        // to 6 and lowered to 5, giving grade (5+1)/2 = 3. At 1 the target clamps to 0 and the
        // grade is 0.
        int volumeIndex = (curVolume - stepNums);
        if(volumeIndex < 0){
            volumeIndex = 0;
        }
        // set one index above without UI, then lower one step with UI
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex + 1, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

        setBtMicVolume((volumeIndex + stepNums - 1) / stepNums);
    }

    public BtAudioRecord getAudioRecord(){
        return btAudioRecord;
    }

    public boolean isV200(){return isV200;}

    /**
     * Serves microphone samples in one of two modes. When create builds a platform AudioRecord (8
     * kHz, mono, 16-bit), reads pass through to it; otherwise reads drain the A-law bytes the
     * ReadThread pushed with writePcmaData. The buffer is linear, not circular: positions return
     * to 0 only when reading has caught up, or on create and release.
     */
    public class BtAudioRecord implements BtHandMicAudioRecord{
        /**
         * Holds 960,000 bytes; each audio frame adds 124, so about 7,741 frames fit before writes
         * are dropped if nothing reads.
         */
        byte[] audioBuffer = new byte[480 * 1000 * 2];
        int writePos = 0;
        int readPos = 0;
        boolean isRecording = false;
        AudioRecord audioRecord = null;
        final private int minRecordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        private BtAudioRecord(){}

        public void writePcmaData(byte[] pcma, int offset, int len){
            // all that was written has been read: start the buffer over
            if(readPos == writePos){
                writePos = 0;
                readPos = 0;
            }
            // A chunk that would pass the end is dropped whole and the positions stay as they
            // were, e.g. writePos 959,950 with len 124.
            if(writePos + len > audioBuffer.length){
                logger.w("BtAudioRecord writePcmaData overflow");
            }else{
                System.arraycopy(pcma, offset, audioBuffer, writePos, len);
                writePos = writePos + len;
                logger.v("BtAudioRecord writePcmaData writePos " + writePos + " readPos " + readPos);
            }
        }

        @Override
        public void create() throws IllegalArgumentException {
            writePos = 0;
            readPos = 0;
            isRecording = false;
            // On a V200 with SCO already up no AudioRecord is made, so reads come from the frame
            // buffer. Otherwise any leftover AudioRecord is released first, which also closes SCO
            // audio.
            if(!isV200() || !btHandMicScoFsm.isScoOn()){
                synchronized (btAndioRecordLock){
                    if(audioRecord != null){
                        release();
                        logger.w("BtAudioRecord create audioRecord not release");
                    }
                    logger.v("BtAudioRecord create AudioRecord");
                    try{
                        // If the constructor throws IllegalStateException, audioRecord is left
                        // null before the exception is rethrown.
                        audioRecord = new AudioRecord(getAudioSource(),
                                8000,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minRecordBufferSize);
                    }catch (IllegalStateException e){
                        audioRecord = null;
                        throw  e;
                    }
                }
            }else{
                logger.v("BtAudioRecord create headset new version");
            }
        }

        @Override
        public void release() {
            logger.v("BtAudioRecord release");
            try{
                synchronized (btAndioRecordLock){
                    writePos = 0;
                    readPos = 0;
                    isRecording = false;
                    // SCO audio is closed only when an AudioRecord existed, so a buffer-mode
                    // release leaves SCO as it is.
                    if(audioRecord != null){
                        audioRecord.release();
                        audioRecord = null;
                        logger.v("BtAudioRecord release closeScoAudio");
                        getBtHandMicDeviceHelper().closeScoAudio();
                    }
                }
            }catch (Exception e){
                logger.w(e.getMessage());
                audioRecord = null;
            }
        }

        @Override
        public void startRecording() throws IllegalStateException {
            try{
                synchronized (btAndioRecordLock){
                    // The flag is set even without an AudioRecord, and it is what lets buffer-mode
                    // reads proceed.
                    isRecording = true;

                    if(audioRecord != null){
                        audioRecord.startRecording();
                    }
                }
            }catch (IllegalStateException e){
                logger.w(e.getMessage());
                audioRecord.release();
                audioRecord = null;
                throw  e;
            }
        }

        @Override
        public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
            int resultSize = sizeInShorts;

            // Buffer mode blocks until sizeInShorts samples are filled, sleeping 10 ms whenever
            // the buffer is drained; each A-law byte becomes one 16-bit sample.
            if (audioRecord == null) {
                boolean isPcm = false;
                for (int i = 0; i < resultSize; ) {
                    if (isRecording) {
                        if (readPos < writePos) {
                            if (!isPcm) {
                                audioData[offsetInShorts + i] = (short) G711.alaw2linear(audioBuffer[readPos]);
                                readPos = readPos + 1;
                                i = i + 1;
                            } else {
                                audioData[offsetInShorts + i] = (short) (((audioBuffer[readPos + 1]) << 8) | (audioBuffer[readPos] &0xff));
                                readPos = readPos + 2;
                                i = i + 1;
                            }
                        } else {
                            try {
                                logger.v("BtAudioRecord read wait");
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                logger.w(e.getMessage());
                            }
                        }
                    } else {
                        logger.v("BtAudioRecord read record has stop");
                        // isRecording drops to false when release runs, for example from
                        // onScoDisconnect or stopSppConnect, and a waiting read then ends with -3.
                        return -3;
                    }
                }
            }else{
                // With an AudioRecord the platform read's result is returned, whether a count or a
                // negative error code.
                if(isRecording){
                    resultSize = audioRecord.read(audioData, offsetInShorts, sizeInShorts);
                }
            }
            return resultSize;
        }

        @Override
        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
            // In buffer mode each A-law byte becomes two output bytes, low byte first, so a
            // 320-byte request consumes 160 buffered bytes.
            if(audioRecord != null){
                if(isRecording){
                    sizeInBytes = audioRecord.read(audioData, offsetInBytes, sizeInBytes);
                }
            }else{
                if(isRecording){
                    boolean isPcm = false;
                    for (int i = 0; i < sizeInBytes;) {
                        if (isRecording) {
                            if (readPos < writePos) {
                                if (!isPcm) {
                                    short value = (short) G711.alaw2linear(audioBuffer[readPos]);
                                    audioData[offsetInBytes + i] = (byte) (value & 0xFF);
                                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                                    readPos = readPos + 1;
                                    i = i + 2;
                                } else {
                                    audioData[offsetInBytes + i] = audioBuffer[readPos];
                                    audioData[offsetInBytes + i + 1] = audioBuffer[readPos + 1];
                                    readPos = readPos + 2;
                                    i = i + 2;
                                }
                            } else {
                                try {
                                    logger.v("BtAudioRecord read wait");
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    logger.w(e.getMessage());
                                }
                            }
                        } else {
                            logger.v("BtAudioRecord read record has stop");
                            return -3;
                        }
                    }
                }else{
                    // Buffer mode before startRecording returns -3 at once.
                    logger.v("BtAudioRecord read record has stop");
                    sizeInBytes = -3;
                }
            }
            return sizeInBytes;
        }

        @Override
        public void openScoAudio() {
            getBtHandMicDeviceHelper().openScoAudio();
        }

        @Override
        public void closeScoAudio() {
            getBtHandMicDeviceHelper().closeScoAudio();
        }
    }

    /**
     * True once a branded handshake has arrived, or when the device helper reports the device
     * connected.
     */
    private boolean isDeviceConnected() {
        return isConnected || btHandMicDeviceHelper.isDeviceConnected();
    }


    public BtHandMicDeviceHelper getBtHandMicDeviceHelper(){
        return btHandMicDeviceHelper;
    }

    /**
     * Each posting helper drops its message silently while mainHander is null, that is, before
     * CoreThread runs or after destroyCore.
     */
    private void sendMessage(int type, String key, int value){
        try{
            if(mainHander != null){
                Bundle bundle = new Bundle();
                bundle.putInt(key, value);
                Message msg = mainHander.obtainMessage();
                msg.what = type;
                msg.setData(bundle);
                mainHander.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendMessage(int type){
        try{
            if(mainHander != null) {
                Message msg = mainHander.obtainMessage();
                msg.what = type;
                mainHander.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The receiver uses the delayed variants for Bluetooth state, connection and profile
     * broadcasts.
     */
    private void sendMessageDelay(int type, String key, int value, long millseconds){
        try{
            if(mainHander != null){
                Bundle bundle = new Bundle();
                bundle.putInt(key, value);
                Message msg = mainHander.obtainMessage();
                msg.what = type;
                msg.setData(bundle);
                mainHander.sendMessageDelayed(msg, millseconds);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendMessageDelay(int type, long millseconds){
        try{
            if(mainHander != null) {
                Message msg = mainHander.obtainMessage();
                msg.what = type;
                mainHander.sendMessageDelayed(msg, millseconds);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendNameMessage(byte nameType, String name){
        try{
            if(mainHander != null) {
                Bundle bundle = new Bundle();
                bundle.putByte(EXTRA_NAME_TYPE, nameType);
                bundle.putString(EXTRA_NAME, name);
                Message msg = mainHander.obtainMessage();
                msg.what = MSG_SET_NAME;
                msg.setData(bundle);
                mainHander.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendPttCmdMessage(byte cmd){
        try{
            if(mainHander != null) {
                Bundle bundle = new Bundle();
                bundle.putByte(EXTRA_PTT_CMD, cmd);
                Message msg = mainHander.obtainMessage();
                msg.what = MSG_PTT_CMD;
                msg.setData(bundle);
                mainHander.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * isV200 starts true, is set by the handshake and becomes false when the ReadThread ends;
     * isConnected follows the same handshake; isHandset starts true.
     */
    private boolean isV200 = true;
    private boolean isConnected = false;
    private boolean isHandset = true;
    /**
     * Cleared by ringing, off-hook and outgoing-call events, and set again once headset audio
     * connects.
     */
    private boolean isAllowHandsetSwitch = false;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord.
     */
    private static final UUID SppUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream outputStream = null;
    /**
     * The single recorder handed out by getAudioRecord and filled by the ReadThread's audio
     * frames.
     */
    private BtAudioRecord btAudioRecord = new BtAudioRecord();
    /**
     * Guards audioRecord while it is created, released or started.
     */
    private Object btAndioRecordLock = new Object();
    private ReadThread readThread = null;

    private BtHandMicSppFsm btHandMicSppFsm = null;
    private BtHandMicScoFsm btHandMicScoFsm = null;
    private String handMicVersion = "invalid";

    /**
     * Reports a PTT press (1) to the listener only outside quick-press mode; onKeyEvent reports it
     * directly in quick-press mode or on a V200.
     */
    public void onPttRequest(){
        if(onEventListener != null && !isPressedQuick()){
            logger.v("onPttRequest");
            onEventListener.onKeyEvent(1);
        }
    }

    public void onSppConnect(){
        if(onEventListener != null){
            logger.v("onSppConnect");
            onEventListener.onSppState(true);
        }
    }

    public void onSppDisconnect(){
        if(onEventListener != null){
            logger.v("onSppDisconnect");
            onEventListener.onSppState(false);
        }
    }

    public void onScoConnect(){
        logger.v("onScoConnect");
        if(onEventListener != null){
            onEventListener.onScoState(true);
        }
    }

    /**
     * Releasing the recorder first ends any read blocked on the frame buffer with -3 before the
     * listener hears that SCO is down.
     */
    public void onScoDisconnect(){
        logger.v("onScoDisconnect");
        try{
            getAudioRecord().release();
        }catch (Exception e){
            logger.w(e.getMessage());
        }
        if(onEventListener != null) {
            onEventListener.onScoState(false);
        }
    }

    /**
     * Any previous connection is torn down first. The socket is only created here, and the
     * ReadThread connects it; a missing device or a creation failure reports SPP_DISCONNECTED to
     * both machines.
     */
    public void startSppConnect(){
        logger.v("startSppProcess");
        BluetoothDevice device = btHandMicDeviceHelper.getHeadsetDevice();
        if(device != null) {
            try{
                stopSppConnect();

                logger.v("startSppProcess createRfcommSocketToServiceRecord");
                bluetoothSocket = device.createRfcommSocketToServiceRecord(SppUUID);
                readThread = new ReadThread(ReadThread.class.getName());
                readThread.start();
            }catch (IOException e){
                logger.w(e.getMessage());
                stopSppConnect();
                btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
                btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.SPP_DISCONNECTED);
            }
        }else{
            logger.w("startSppProcess invalid headset device");
            bluetoothSocket = null;
            readThread = null;
            btHandMicScoFsm.onEvent(BtHandMicScoFsm.ScoEvent.SPP_DISCONNECTED);
            btHandMicSppFsm.onEvent(BtHandMicSppFsm.SppEvent.SPP_DISCONNECTED);
        }
    }

    /**
     * stopThread interrupts the reader before closing its stream, so the IOException this causes
     * is not posted as MSG_SPP_SOCKET_EXCEPTION. Closing the socket also breaks a pending connect;
     * the retry sleep then throws and ends the thread.
     */
    public synchronized void stopSppConnect(){
        logger.v("stopSppConnect");
        try{
            getAudioRecord().release();
        }catch (Exception e){
            logger.w(e.getMessage());
        }
        if(readThread != null){
            readThread.stopThread();
            readThread = null;
        }

        if(outputStream != null) {
            try {
                logger.v("stopSppConnect close outputStream");
                outputStream.close();
            } catch (IOException e) {
                logger.w(e.getMessage());
            }
        }
        outputStream = null;

        if(bluetoothSocket != null) {
            try{
                logger.v("stopSppConnect close bluetooth socket");
                bluetoothSocket.close();
            }catch (IOException e) {
                logger.w(e.getMessage());
            }
            bluetoothSocket = null;
        }
    }

    /**
     * Receive states: INIT waits for the handshake, DATA hunts for a packet head or an audio
     * marker, and AUDIO and CMD each consume one frame or packet and return to DATA.
     */
    private class ReadThread extends Thread{
        final static int RECV_STATE_READ_INIT = 0;
        final static int RECV_STATE_READ_DATA = 1;
        final static int RECV_STATE_READ_AUDIO = 2;
        final static int RECV_STATE_READ_CMD = 3;

        final static byte KEYMSG_POC_PRESS = (byte)0xe0;
        final static byte KEYMSG_POC_RELEASE = (byte)0xe1;
        final static byte KEYMSG_KEY_ANCHOR = (byte)0xe9;
        final static byte KEYMSG_KEY_NEXT = (byte)0xe8;
        final static byte KEYMSG_KEY_PREV = (byte)0xe7;
        final static byte KEYMSG_KEY_ACCEPT = (byte)0xe5;
        final static byte KEYMSG_KEY_REJECT = (byte)0xe6;
        final static byte KEYMSG_KEY_SOS = (byte)0xe2;
        final static byte KEYMSG_KEY_VOL_UP = (byte)0xe3;
        final static byte KEYMSG_KEY_VOL_DOWN = (byte)0xe4;

        final static int AUDIO_PACKET_LEN = 128;

        final static byte SPP_MAIN_CMD_KEY_TYPE = (byte) 0xc0;
        final static byte SPP_MAIN_CMD_POC_TYPE = (byte) 0xb0;
        final static byte SPP_SUB_CMD_POC_KEY = (byte) 0xb1;
        final static byte SPP_SUB_CMD_KEY_SHORT = (byte) 0xc1;
        final static byte SPP_SUB_CMD_KEY_DOUBLE = (byte) 0xc3;
        final static byte SPP_SUB_CMD_KEY_LONG = (byte) 0xc2;
        final static byte SPP_POC_POC_SUB_VOLUMN = (byte) 0xb2;

        final static int THREAD_TYPE = 1;
        /**
         * A handshake must contain HANDMIC_BRAND; if it also contains HANDMIC_OLD_BRAND, the
         * device is marked as not V200.
         */
        final static String HANDMIC_BRAND = "VL-V";
        final static String HANDMIC_OLD_BRAND = "VL-V100";

        /**
         * The receive state and the packet being assembled persist across reads, so parsing
         * continues where the last read stopped.
         */
        private int mRecvState = RECV_STATE_READ_INIT;
        private PacketData mPacketData;
        private volatile InputStream inputStream = null;
        ReadThread(String name){
            super(name);
        }

        void stopThread(){
            try{
                this.interrupt();
                if(inputStream != null){
                    inputStream.close();
                    inputStream = null;
                }
            }catch (IOException e){
                logger.w(e.getMessage());
            }
        }

        @Override
        public void run() {
            // Makes up to five connect attempts, two seconds apart, and posts
            // MSG_SPP_SOCKET_EXCEPTION after the fifth failure. The outer loop runs only once,
            // because the break after the read loop always leaves it.
            try{
                int retry = 5;
                while(retry > 0) {
                    boolean connectSucc = false;
                    while (!connectSucc) {
                        try {
                            logger.v("connect bt socket!");
                            bluetoothSocket.connect();
                            inputStream = bluetoothSocket.getInputStream();
                            outputStream = bluetoothSocket.getOutputStream();
                            connectSucc = true;
                            logger.v("socket connect succ");
                        } catch (IOException e) {
                            logger.w(e.getMessage());
                            sleep(2000);
                            --retry;
                            if(retry <= 0){
                                sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                                return;
                            }
                            continue;
                        }
                        break;
                    }

                    // Bytes not yet parsed stay at the front of buf, and the next read appends
                    // after them at pos.
                    byte[] buf = new byte[1024];
                    int pos = 0;

                    logger.v("Read Thread is running");
                    while (!isInterrupted()) {
                        try {
                            // If 1024 unparsed bytes fill buf, the link is treated as broken.
                            if (pos < buf.length) {
                                int readSize = inputStream.read(buf, pos, buf.length - pos);
                                if (readSize > 0) {
                                    int dataLen = readSize + pos;
                                    int curPos = receivedDataProcessing(buf, dataLen);
                                    // Example: dataLen 300 and curPos 250 move the last 50 bytes
                                    // to the front, and the next read starts at pos 50.
                                    if (curPos < dataLen) {
                                        int i = curPos;
                                        int j = 0;
                                        while (i < dataLen) {
                                            buf[j] = buf[i];
                                            ++i;
                                            ++j;
                                        }
                                        pos = dataLen - curPos;
                                        logger.v("ReadThread run " + System.currentTimeMillis() + " readSize " + readSize + " curPos " + curPos + " pos " + pos);
                                    } else {
                                        pos = 0;
                                    }
                                }
                            }else{
                                logger.w("ReadThread run error pos " + pos);
                                sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                                break;
                            }
                        } catch (IOException e) {
                            logger.v(e.getMessage());
                            // An IOException after stopThread's interrupt is a deliberate stop and
                            // is not reported.
                            if(!isInterrupted()){
                                sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                            }
                            break;
                        }
                    }
                    break;
                }
            }catch (Exception e){
                // This also catches the InterruptedException the retry sleep throws when
                // stopThread interrupts during connect attempts.
                logger.v("ReadThread interrupted!");
            }
            // Whatever ended the thread, the handshake results are reset, so the next connection
            // must identify itself again.
            handMicVersion = "invalid";
            isConnected = false;
            isV200 = false;
        }

        /**
         * buf holds the unescaped bytes between head and tail: length (2), main, sub, ID, data
         * index (2), data, checksum (2). Example: one data byte gives length 8 and recvSize 10, so
         * recvSize - 2 matches, and recvSize - 9 = 1 data byte is copied from index 7.
         */
        private boolean constructPacketData(byte[] buf, PacketData packetData, int recvSize){
            if(packetData == null){
                logger.v("ReadThread packet data is null");
            }else {
                int packet_size = (buf[1] & 0xff) << 8;
                packet_size += (buf[0] & 0xff);

                if ((recvSize - 2) != packet_size) {
                    logger.v("recv size is not equal to packet size");
                } else {
                    short checkSum = 0;
                    // The sum over everything before the checksum wraps as a 16-bit short, the
                    // same way the sender's short sum does, so the two compare equal.
                    for (int i = 0; i < recvSize - 2; ++i) {
                        checkSum += (((short) buf[i]) & 0xff);
                    }

                    short software_checksum_h = (short) buf[recvSize - 1];
                    software_checksum_h = (short) (software_checksum_h & 0xff);
                    short software_checksum_l = (short) buf[recvSize - 2];
                    software_checksum_l = (short) (software_checksum_l & 0xFF);
                    short software_checksum = (short) ((software_checksum_h << 8) + software_checksum_l);

                    if (software_checksum != checkSum) {
                        logger.v("ReadThread checksum is not valid");
                    } else {
                        packetData.mMainCmd = buf[2];
                        packetData.mSubCmd = buf[3];
                        packetData.mPacketId = buf[4];

                        int offset = 0;
                        // ID 0 or 0x80 marks a first packet: its data index is the total size and
                        // allocates mData. Later packets use the index as their write offset.
                        if(packetData.mPacketId == 0 || packetData.mPacketId == (byte)0x80){
                            packetData.mDataSize = (buf[6] & 0xff) << 8;
                            packetData.mDataSize += (buf[5] & 0xff);
                            packetData.mData = new byte[packetData.mDataSize];
                        }else{
                            offset = (buf[6] & 0xff) << 8;
                            offset += (buf[5] & 0xff);
                        }

                        // Rejects a later packet that arrives without a first one, and data that
                        // would overrun the allocated total.
                        if (packetData.mData == null || offset + recvSize - 9 > packetData.mData.length) {
                            logger.v("ReadThread packet data out of range");
                            return false;
                        }

                        // a packet's data goes in at its offset in the whole
                        for (int i = 0; i < recvSize - 9; ++i) {
                            packetData.mData[offset + i] = buf[i + 7];
                        }

                        return true;
                    }
                }
            }
            return false;
        }

        private int receivedDataProcessing(byte[] buf, int dataSize) {
            int curPos = 0;
            for(; curPos < dataSize;){
                // Each processor returns the next unread position. If the position comes back
                // unchanged, or the state stays DATA, the rest must wait for more bytes, and the
                // caller keeps them.
                switch (mRecvState){
                    case RECV_STATE_READ_INIT:
                        curPos = initProcessor(buf, dataSize, curPos);
                        break;
                    case RECV_STATE_READ_DATA:
                        curPos = dataProcessor(buf, dataSize, curPos);
                        if(mRecvState == RECV_STATE_READ_DATA){
                            logger.v("ReadThread receivedDataProcessing RECV_STATE_READ_DATA divided curPos "  + curPos);
                            return curPos;
                        }
                        break;
                    case RECV_STATE_READ_AUDIO:
                        int newPos = audioProcessor(buf, dataSize, curPos);
                        if(newPos == curPos){
                            logger.v("ReadThread receivedDataProcessing data divided curPos "  + curPos);
                            return curPos;
                        }
                        curPos = newPos;
                        break;
                    case RECV_STATE_READ_CMD:
                        newPos = cmdProcessor(buf, dataSize, curPos);
                        if(newPos == curPos){
                            logger.v("ReadThread receivedDataProcessing data divided curPos "  + curPos);
                            return curPos;
                        }
                        curPos = newPos;
                        break;
                }
            }
            return curPos;
        }

        // the handshake is "@@" followed by a 12 byte brand and version word
        private int initProcessor(byte[] buf, int dataSize, int bufPos){
            // Reads the two '@' and the 12-byte word at fixed offsets. A branded match consumes
            // all 14 bytes and moves to DATA; any mismatch posts MSG_SPP_SOCKET_EXCEPTION.
            if(buf[bufPos] == '@' && buf[bufPos + 1] == '@'){
                String initStr = new String(buf, bufPos + 2, 12);
                logger.v("ReadThread initProcessor initial word: " + initStr);
                if(initStr.contains(HANDMIC_BRAND)) {
                    isConnected = true;
                    if(initStr.contains(HANDMIC_OLD_BRAND)) {
                        isV200 = false;
                    }else{
                        isV200 = true;
                    }
                    // Keeps the word from its fourth character on, as the version reported by
                    // getVersion.
                    handMicVersion = initStr.substring(3);
                    sendMessage(MSG_SPP_CONNECTED);
                    mRecvState = RECV_STATE_READ_DATA;
                    return bufPos + 14;
                }
                sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                logger.v("ReadThread initProcessor error initStr " + initStr);
            }
            sendMessage(MSG_SPP_SOCKET_EXCEPTION);
            logger.v("ReadThread initProcessor error state " + mRecvState);
            // drop the rest of the buffer so the same bytes are not parsed again
            return dataSize;
        }

        private int dataProcessor(byte[] buf, int dataSize, int bufPos){
            for(int i = bufPos; i < dataSize; i++) {
                // Returns the marker's index without consuming it, so the packet or frame
                // processor starts at its first byte. "@AD@" is recognised only when all four
                // bytes are present; otherwise the bytes are kept for the next read.
                if(buf[i] == PacketData.PACKET_HEAD_FLAG){
                    mRecvState = RECV_STATE_READ_CMD;
                    return i;
                }else if(buf[i] == '@' && i + 3 < dataSize && buf[i + 1] == 'A' && buf[i + 2] == 'D' && buf[i + 3] == '@'){
                    mRecvState = RECV_STATE_READ_AUDIO;
                    return i;
                }
            }
            return bufPos;
        }

        private int audioProcessor(byte[] buf, int dataSize, int bufPos){
            // Waits until the whole 128-byte frame is in the buffer, then stores the 124 bytes
            // after the marker.
            if(bufPos + AUDIO_PACKET_LEN > dataSize){
                logger.v("ReadThread audioProcessor data divided pos " + bufPos);
                return bufPos;
            }else{
                btAudioRecord.writePcmaData(buf, bufPos +4, AUDIO_PACKET_LEN - 4);
                mRecvState = RECV_STATE_READ_DATA;
                return bufPos + AUDIO_PACKET_LEN;
            }
        }

        private int cmdProcessor(byte[] buf, int dataSize, int bufPos){
            // Unescaping restarts from the head on each call, so a packet split across reads is
            // rebuilt from scratch once its tail arrives; the head byte itself is not copied.
            byte[] cmdData = new byte[256];
            int cmdPos = 0;
            int curPos = bufPos;
            for(curPos = bufPos; curPos < dataSize && cmdPos < cmdData.length; ++curPos){
                switch (buf[curPos]){
                    case PacketData.PACKET_HEAD_FLAG:
                        // a packet after the first adds to the transmission's data
                        if(mPacketData == null){
                            mPacketData = new PacketData();
                        }
                        logger.v("ReadThread cmdProcessor meet with head");
                        break;
                    case PacketData.PACKET_TAIL_FLAG:
                        logger.v("ReadThread cmdProcessor meet with end");
                        // constructPacketData gets the unescaped bytes between head and tail and
                        // their count; on failure the packet is skipped and parsing moves on past
                        // the tail.
                        if(constructPacketData(cmdData, mPacketData, cmdPos)){
                            logger.v("ReadThread cmdProcessor cur pack data is belong to :" + mPacketData.mPacketId);
                            // Only the packet with the last-packet bit hands the assembled data
                            // on; earlier packets only fill mPacketData.
                            if((mPacketData.mPacketId & 0x80) != 0){
                                logger.v("ReadThread cmdProcessor it come to end of packet transmission");
                                processPacketData(mPacketData);
                                mPacketData = null;
                            }
                        }else{
                            logger.w("ReadThread cmdProcessor constructPacketData false");
                        }
                        ++curPos;
                        logger.w("ReadThread cmdProcessor PACKET_TAIL_FLAG curPos " + curPos);
                        mRecvState = RECV_STATE_READ_DATA;
                        return curPos;
                    case PacketData.PACKET_TRAN_FLAG:
                        if(curPos + 1 >= dataSize){
                            logger.v("ReadThread cmdProcessor data divided pos " + bufPos);
                            return bufPos;
                        }
                        logger.v("ReadThread cmdProcessor meet with tran flag: " + buf[curPos + 1]);
                        // An escaped byte is the next byte minus 8, e.g. 0x08 0x0E gives 0x06. If
                        // the escape is the last byte read, the whole packet waits for more data.
                        cmdData[cmdPos++] = (byte)(buf[++curPos] - 8);
                        break;
                    default:
                        cmdData[cmdPos++] = buf[curPos];
                        break;
                }
            }
            logger.v("ReadThread cmdProcessor data divided pos " + bufPos);
            return bufPos;
        }

        /**
         * Only the first data byte is used. POC key packets give 1 for press and 2 for release,
         * and a POC volume packet posts the byte as a volume. Key packets map to 3 previous, 4
         * next, 5 accept, 6 reject, 7 SOS and 10 anchor, besides the volume keys; anything else is
         * logged and dropped.
         */
        void processPacketData(PacketData packetData){
            int keyEvent = 0;
            if(packetData.mData == null || packetData.mData.length == 0){
                logger.v("ReadThread processPacketData empty data");
                return;
            }
            byte data = packetData.mData[0];
            switch (packetData.mMainCmd){
                case SPP_MAIN_CMD_POC_TYPE:
                    logger.v("ReadThread SPP_MAIN_CMD_POC_TYPE");
                    if(packetData.mSubCmd == SPP_SUB_CMD_POC_KEY){
                        if(data == KEYMSG_POC_PRESS){
                            logger.v("ReadThread KEYMSG_POC_PRESS");
                            keyEvent = 1;
                        }else if(data == KEYMSG_POC_RELEASE){
                            logger.v("ReadThread KEYMSG_POC_RELEASE");
                            keyEvent = 2;
                        }
                    }else if(packetData.mSubCmd == SPP_POC_POC_SUB_VOLUMN){
                        logger.v("ReadThread SPP_POC_POC_SUB_VOLUMN");
                        sendMessage(MSG_VOLUME_EVENT, EXTRA_VOLUME, data);
                    }
                    break;
                case SPP_MAIN_CMD_KEY_TYPE:
                    logger.v("ReadThread SPP_MAIN_CMD_KEY_TYPE");
                    switch (data){
                        case KEYMSG_KEY_SOS:
                            logger.v("ReadThread KEYMSG_KEY_SOS");
                            keyEvent = 7;
                            break;
                        case KEYMSG_KEY_VOL_UP:
                            logger.v("ReadThread KEYMSG_KEY_VOL_UP");
                            keyEvent = 8;
                            break;
                        case KEYMSG_KEY_VOL_DOWN:
                            logger.v("ReadThread KEYMSG_KEY_VOL_DOWN");
                            keyEvent = 9;
                            break;
                        case KEYMSG_KEY_ACCEPT:
                            logger.v("ReadThread KEYMSG_KEY_ACCEPT");
                            keyEvent = 5;
                            break;
                        case KEYMSG_KEY_REJECT:
                            logger.v("ReadThread KEYMSG_KEY_REJECT");
                            keyEvent = 6;
                            break;
                        case KEYMSG_KEY_PREV:
                            logger.v("ReadThread KEYMSG_KEY_PREV");
                            keyEvent = 3;
                            break;
                        case KEYMSG_KEY_NEXT:
                            logger.v("ReadThread KEYMSG_KEY_NEXT");
                            keyEvent = 4;
                            break;
                        case KEYMSG_KEY_ANCHOR:
                            logger.v("ReadThread KEY_EVENT_ANCHOR");
                            keyEvent = 10;
                            break;
                    }
                    break;
            }

            if(keyEvent == 0){
                logger.v("ReadThread KEY_EVENT_UNKNOWN");
            }else{
                sendMessage(MSG_KEY_EVENT, EXTRA_KEY_EVENT, keyEvent);
            }
        }
    }

    /**
     * Packet layout on air:
     * Head: 1 byte, 0x06.
     * Length: 2 bytes, little endian, 7 plus the data size of this packet.
     * Main Cmd: 1 byte.
     * Sub Cmd: 1 byte.
     * ID: 1 byte. ID[7] is set on the last packet of a transmission, ID[0-6] is the packet number starting at 0.
     * Data Index: 2 bytes, little endian. The total data size in the first packet, otherwise the offset
     *      of this packet's data in the whole data.
     * Data: at most 50 bytes per packet.
     * Checksum: 2 bytes, little endian, the sum of Length, Main Cmd, Sub Cmd, ID, Data Index and Data.
     * Tail: 1 byte, 0x07.
     * Bytes 0x06, 0x07 and 0x08 between head and tail are sent as 0x08 followed by the byte plus 8.
     * */
    class PacketData{
        final static byte PACKET_HEAD_FLAG = 0x06;
        final static byte PACKET_TAIL_FLAG = 0x07;
        final static byte PACKET_TRAN_FLAG = 0x08;
        byte mMainCmd;
        byte mSubCmd;
        byte[] mData;
        int mDataSize;
        byte mPacketId;
        /**
         * Sender-side cursors: mPreSendDataOffset is where the chunk being built starts and
         * mSendDataOffset is where the next one will start; received packets leave both at 0.
         */
        int mPreSendDataOffset;
        int mSendDataOffset;

        final static int MAX_SPP_PACKET_SIZE = 1024;
        /**
         * At most 50 data bytes go in one packet, so even with every byte escaped a packet stays
         * far below the 1024-byte buffers.
         */
        final static int MAX_SPP_SEND_ONESIZE = 50;

        PacketData(byte mainCmd, byte subCmd, byte[] data, int dataSize){
            mMainCmd = mainCmd;
            mSubCmd = subCmd;
            mDataSize = dataSize;
            // With null data, mData stays null; a zero-size command reads no data byte, so nothing
            // touches it.
            if(data != null) {
                mData = Arrays.copyOf(data, dataSize);
            }
            mPacketId = 0;
            mPreSendDataOffset = 0;
            mSendDataOffset = 0;
        }

        PacketData(){
            mMainCmd = 0;
            mSubCmd = 0;
            mData = null;
            mDataSize = 0;
            mPacketId = 0;
            mPreSendDataOffset = 0;
            mSendDataOffset = 0;
        }
    }

    /**
     * Returns false only when a write threw, after MSG_SPP_SOCKET_EXCEPTION is posted; with no
     * connected stream the packet is dropped and true is returned.
     */
    public boolean sendData(byte mainCmd, byte subCmd, byte[] data, int dataSize){
        boolean isAddPacketRet = false;
        logger.v("send data with Main: " + mainCmd +" Sub: " + subCmd + " datasize: " + dataSize);
        PacketData packetData = new PacketData(mainCmd, subCmd, data, dataSize);
        logger.v("packet data is produced");
        try{
            sendPacketData(packetData);
            isAddPacketRet = true;
        }catch (IOException e){
            logger.v("put packet data into queue fail, cause: " + e.getMessage());
            sendMessage(MSG_SPP_SOCKET_EXCEPTION);
            isAddPacketRet = false;
        }
        return isAddPacketRet;
    }

    void sendPacketData(PacketData sentData) throws IOException {
        // Example: 120 data bytes go out as three packets of 50, 50 and 20 bytes, with IDs 0, 1
        // and 0x82 and data index 120, 50 and 100. A zero-size command is one packet with ID 0x80
        // and index 0.
        byte[] buf = new byte[1024];
        if(outputStream == null){
            logger.w("btmic not connect");
        }else {
            if (sentData.mDataSize == 0) {
                int sendingSize = constructSendingData(sentData, buf, 0);
                try {
                    outputStream.write(buf, 0, sendingSize);
                }catch (IOException e){
                    logger.w(e.getMessage());
                    sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                    throw e;
                }
            } else {
                while (sentData.mSendDataOffset < sentData.mDataSize) {
                    Arrays.fill(buf, (byte)0);
                    int curProcessSize;
                    int dataLen;
                    if ((sentData.mSendDataOffset + PacketData.MAX_SPP_SEND_ONESIZE) > sentData.mDataSize) {
                        dataLen = sentData.mDataSize - sentData.mSendDataOffset;
                    } else {
                        dataLen = PacketData.MAX_SPP_SEND_ONESIZE;
                    }
                    sentData.mPreSendDataOffset = sentData.mSendDataOffset;
                    sentData.mSendDataOffset += dataLen ;

                    curProcessSize = constructSendingData(sentData, buf, dataLen);

                    try {
                        outputStream.write(buf, 0, curProcessSize);
                    }catch (IOException e){
                        logger.w(e.getMessage());
                        sendMessage(MSG_SPP_SOCKET_EXCEPTION);
                        throw e;
                    }
                }
            }
        }
    }

    private int constructSendingData(PacketData sentData, byte[] sendingBuf, int sentSize){
        byte[] temp = new byte[1024];
        short checksum = 0;
        int j = 0;
        // The length is 7 plus the chunk size, little endian; a one-byte chunk gives 8.
        temp[j++] = (byte)((sentSize + 7) & 0xff);
        temp[j++] = (byte)(((sentSize + 7) & 0xff00) >> 8) ;
        temp[j++] = sentData.mMainCmd;
        temp[j++] = sentData.mSubCmd;
        // The offset has already moved past this chunk, so the last chunk is the one that carries
        // the 0x80 bit.
        if(sentData.mSendDataOffset < sentData.mDataSize){
            temp[j++] = sentData.mPacketId;
        }else{
            temp[j++] = (byte)(sentData.mPacketId | 0x80);
        }
        ++sentData.mPacketId;
        // Offset 0 means the first chunk, which sends the total size instead of an offset.
        if(sentData.mPreSendDataOffset != 0){
            temp[j++] = (byte)(sentData.mPreSendDataOffset & 0xff);
            temp[j++] = (byte)(((sentData.mPreSendDataOffset & 0xff00) >> 8));
        }else{
            temp[j++] = (byte)(sentData.mDataSize & 0xff);
            temp[j++] = (byte)(((sentData.mDataSize & 0xff00) >> 8));
        }

        for(int i = 0; i < j; ++i){
            checksum += (((short)temp[i]) & 0xff);
        }

        for(int i = 0; i < sentSize; ++i){
            temp[j++] = sentData.mData[sentData.mPreSendDataOffset + i];
            checksum += (((short)sentData.mData[sentData.mPreSendDataOffset + i]) & 0xff);
        }
        // Checksum, low byte first, over everything from the length field to the data.
        temp[j++] = (byte)(checksum & 0xff);
        temp[j++] = (byte)((checksum & 0xff00) >> 8);

        // Writes the head, then each byte, with head, tail or escape values replaced by 0x08 and
        // the byte plus 8, then the tail. Example: a length byte of 0x08 goes out as 0x08 0x10.
        int eraseSpaceBuf = 1;
        sendingBuf[0] = PacketData.PACKET_HEAD_FLAG;
        for(int i = 0; i < j; ++i){
            switch(temp[i]){
                case PacketData.PACKET_HEAD_FLAG:
                case PacketData.PACKET_TAIL_FLAG:
                case PacketData.PACKET_TRAN_FLAG:
                    sendingBuf[eraseSpaceBuf++] = PacketData.PACKET_TRAN_FLAG;
                    sendingBuf[eraseSpaceBuf++] = (byte)(temp[i] + 8);
                    break;
                default:
                    sendingBuf[eraseSpaceBuf++] = temp[i];
                    break;
            }
        }

        sendingBuf[eraseSpaceBuf++] = PacketData.PACKET_TAIL_FLAG;

        return eraseSpaceBuf;
    }

    private boolean sendPocCmd(byte state, byte cmd){
        byte[] data = new byte[2];
        data[0] = state;
        data[1] = cmd;
        return sendData(SPP_PHONE_STATE_MAIN_CMD, SPP_PHONE_STATE_SUB_POCCMD, data, 2);
    }

    private boolean sendPocCurState(byte state){
        byte[] data = new byte[1];
        data[0] = state;
        return sendData(SPP_PHONE_STATE_MAIN_CMD, SPP_PHONE_STATE_SUB_CURSTATE, data, 1);
    }
    /**
     * V200 names use the "UNICODE" charset and others GB2312; the bytes go out under INFO with
     * type as the sub command, split into 50-byte packets when longer.
     */
    private boolean sendName(String name, byte type){
        boolean isRet = false;
        byte[] data = null;
        int len = 0;
        try {
            if(isV200()) {
                data = name.getBytes("UNICODE");
            }else{
                data = name.getBytes("gb2312");
            }
            len = data.length;
            isRet = sendData(SPP_PHONE_INFO_MAIN_CMD, type, data, len);
        }catch (UnsupportedEncodingException e){
            logger.w(e.getMessage());
        }
        return isRet;
    }

    /**
     * Two bytes, big-endian, e.g. 600 seconds becomes 0x02 0x58.
     */
    private boolean sendSleepInterval(byte subcmd, short interval){
        byte[] data = new byte[2];
        data[0] = (byte)((interval & 0xff00) >> 8);
        data[0] &= 0xff;
        data[1] = (byte)(interval & 0xff);

        logger.v("sendSleepInterval: " + interval + " byte1: "+ data[0] + " byte2: "+  data[1]);

        return sendData(SPP_PHONE_CONFIGURATION_CMD, subcmd, data, 2);
    }

    /**
     * Sends the hour (0..23), minute and second of the local calendar as three bytes, e.g.
     * 14:05:09 as 14, 5, 9.
     */
    private boolean sendSystemTime(){
        byte[] cmd = new byte[4];

        Calendar calendar = Calendar.getInstance();
        cmd[0] = (byte)(calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
        cmd[1] = (byte)(calendar.get(Calendar.MINUTE) & 0xff);
        cmd[2] = (byte)(calendar.get(Calendar.SECOND) & 0xff);

        return sendData(SPP_PHONE_INFO_MAIN_CMD, SPP_PHONE_INFO_SUB_TIME, cmd, 3);
    }

    /**
     * getLangType yields only 0, 1 or 2, and that value is sent as the language byte.
     */
    public boolean sendLangType(byte langType){
        logger.v("sendLangType " + langType);
        byte[] data = new byte[1];
        if(langType > 2){
            data[0] = 1;
        }else {
            data[0] = langType;
            return sendData(SPP_PHONE_CONFIGURATION_CMD, SPP_PHONE_CONFIG_SUB_LANGUAGE, data, 1);
        }
        return false;
    }

    /**
     * Ringing and off-hook clear isAllowHandsetSwitch; idle leaves it as it is.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            logger.v("PhoneStateListener state " + state);
            super.onCallStateChanged(state, incomingNumber);
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    isAllowHandsetSwitch=false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isAllowHandsetSwitch=false;
                    break;
            }
        }
    };

    /**
     * Bluetooth state, connection and profile broadcasts are posted 2 seconds late, and a
     * CONNECTED change also at 10 seconds. SCO and headset audio states go through at once, and a
     * volume change recomputes the tone grade. An outgoing call with the hand mic connected and
     * handset mode off turns SCO off and clears isAllowHandsetSwitch.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logger.v("onReceive " + intent.getAction());
                    if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        sendMessageDelay(MSG_BT_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, state, 2000);
                    } else if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                        if(state == BluetoothAdapter.STATE_CONNECTED){
                            sendMessageDelay(MSG_BT_CONNECTION_STATE_CHANGED, BluetoothAdapter.EXTRA_CONNECTION_STATE, state, 10000);
                        }
                        sendMessageDelay(MSG_BT_CONNECTION_STATE_CHANGED, BluetoothAdapter.EXTRA_CONNECTION_STATE, state, 2000);
                    } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        sendMessage(MSG_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, state);
                    } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        sendMessage(MSG_SCO_AUDIO_STATE_CHANGED, AudioManager.EXTRA_SCO_AUDIO_STATE, state);
                    } else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        sendMessage(MSG_HEADSET_AUDIO_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, state);
                    } else if (intent.getAction().equals("com.melvabex.bthandmic.action.PROFILE_CONNECTED")) {
                        sendMessageDelay(MSG_PROFILE_CONNECTED, 2000);
                    } else if (intent.getAction().equals("com.melvabex.bthandmic.action.PROFILE_DISCONNECTED")) {
                        sendMessageDelay(MSG_PROFILE_DISCONNECTED, 2000);
                    } else if (intent.getAction().equals(ACTION_VOLUME_CHANGED)) {
                        setToneVolume();
                    } else if (intent.getAction().equals(ACTION_PHONE_STATE)) {
                        logger.v("onReceive ACTION_PHONE_STATE phone state " + telephonyManager.getCallState());
                    }else if (intent.getAction().equals(ACTION_NEW_OUTGOING_CALL)){
                        logger.v("onReceive ACTION_NEW_OUTGOING_CALL");
                        if(isDeviceConnected() && !isHandset){
                            audioManager.setBluetoothScoOn(false);
                            isAllowHandsetSwitch = false;
                        }
                    }
                }
            };

}
