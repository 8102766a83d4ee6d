package com.dalvelio.ptt.constant;

public class SystemConstant {

    /**
     * signaling模块，包括http,ssip, xdm, ptt, cwtgps等
     */
    public static final int SERVICE_EVENTBUS_PRIORITY = 10;
    /**
     * 消息处理模块，包括log, medialog, poc, chat消息的处理
     */
    public static final int MESSAGE_EVENTBUS_PRIORITY = 100;

    public static final int BURST_EVENTBUS_PRIORITY = 200;
    public static final int BURST_AUDIO_PRIORITY = 300;


    /**
     * common
     */
    public static final String SERVICE_XDM = "xdm";
    public static final String SERVICE_PTT = "ptt";

    /**
     * 是否使用百度定位
     *
     * true表示使用百度地图, false表示使用官方地图
     */
    public static final boolean BAIDU_SWITCH = true;

    /**
     * 是否使用VoIP
     *
     * true表示使用VoIP协议通信, false表示使用MediaTrack协议通信
     */
    public static final boolean VOIP_SWITCH = false;

    /**
     * 听筒模式（声光）的定义
     */
    public static final int LISTEN_MODE_BLACK = 0;
    public static final int LISTEN_MODE_LIGHT = 1;


    /**
     * Audio CODEC, please keep it as same as AMR declare
     */
    public static final int CODEC_AMR_475 = 0;
    public static final int CODEC_AMR_515 = 1;
    public static final int CODEC_AMR_590 = 2;
    public static final int CODEC_AMR_670 = 3;
    public static final int CODEC_AMR_740 = 4;
    public static final int CODEC_AMR_795 = 5;
    public static final int CODEC_AMR_1020 = 6;
    public static final int CODEC_AMR_1220 = 7;
}
