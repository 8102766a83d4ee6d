/*
 * Collects the fixed values for the PTT client: server address, ports and session parameters, then
 * small integer codes for registration, subscription, presence, message sync, call, burst and
 * floor states. Many groups reuse 0, 1 and 2, so a value means something only together with its
 * group.
 */
package com.dalvelio.ptt.constant;

public class PttConstant {

    public static final int PTT_KEEPALIVE = 1;//打开PTT保活功能
    public static final int PTT_KEEPALIVE_INTERVAL = 10000; //PTT保活功能 发送时间间隔

    /**
     * Direction flags; RECV is 1 and SEND is 0.
     */
    public static final int RECV = 1;
    public static final int SEND = 0;

    /**
     * Server and local ports share one value; the session settings below are kept as strings,
     * unlike the numeric ports.
     */
    public static final String PTT_SERVER_IP = "203.0.113.13";
    public static final int PTT_SERVER_PORT = 6060;
    public static final int PTT_LOCAL_PORT = 6060;
    public static final String PTT_DOMAIN = "poc.example";
    public static final String PTT_CAP = "/services";
    public static final String PTT_UA = "PoC UA/OMA1.0";
    public static final String PTT_PAYLOAD = "106";
    public static final String PTT_MODESET = "1";
    public static final String PTT_PTIME = "200";
    public static final String PTT_SESSION_EXPIRE = "3600";

    //以下是用于注册、加组、订阅、在线状态、消息同步成功与失败的状态
    public static final int NOTJOIN = 0;
    /**
     * Group membership: 0 not joined, 1 joined.
     */
    public static final int JOINED = 1;

    /**
     * Registration lifecycle in order: none, registering, registered, unregistering.
     */
    public static final int NOTREGIST = 0;
    public static final int REGISTING = 1;
    public static final int REGISTED = 2;
    public static final int UNREGISTING = 3;

    /**
     * Subscription lifecycle, parallel to the registration codes, with the same numbers.
     */
    public static final int NOTSUB = 0;
    public static final int SUBING = 1;
    public static final int SUBED = 2;
    public static final int UNSUBING = 3;

    public static final int CALLER = 0;
    public static final int CALLEE = 1;

    public static final int MEMBER_OUTCALL = 0;
    public static final int MEMBER_INCALL = 1;

    public static final int CONTACT_OFFLINE = 0;
    public static final int CONTACT_ONLINE = 1;

    public static final int POCSETTINGS_CLOSED = 0;
    public static final int POCSETTINGS_OPEN = 1;

    public static final int PRESENCE_OFFLINE = 0;
    public static final int PRESENCE_ONLINE = 1;

    /**
     * Message codes 0 to 7 in one sequence, covering sync progress, read state, prompts and an
     * unknown kind.
     */
    public static final int MSG_INIT = 0;
    public static final int MSG_SYNCING = 1;
    public static final int MSG_SYNC_FAIL = 2;
    public static final int MSG_SYNC_SUCCESS = 3;
    public static final int MSG_NOT_READ = 4;
    public static final int MSG_READ = 5;
    public static final int PROMPT = 6;
    public static final int UNKOWN = 7;

    public static final int INIT_FAILURE = 0;
    public static final int INIT_SUCCESS = 1;
    public static final int SHUTDOWN = 2;

    // 消息内容
    public static final int PTT = 0;
    /**
     * Content codes are not declared in numeric order; ATTACH shares 1 with TEXT and DETACH shares
     * 0 with PTT, so the number alone cannot tell them apart.
     */
    public static final int TEXT = 1;
    public static final int FILE = 3;
    public static final int IMAGE = 2;
    public static final int VIDEO = 5;
    public static final int AUDIO = 4;
    public static final int ATTACH = 1;
    public static final int DETACH = 0;

    // PTT按钮编码
    public static final int PTT_BUTTON_CODE = 251;
    /**
     * Key codes that are treated as PTT buttons.
     */
    public static final int PTT_BUTTON_CODE_RT = 269;
    public static final int PTT_TL_BUTTON_CODE = 266;

    public static final int LOCKED = 1;
    public static final int UNLOCK = 0;

    /**
     * Floor display states 0 to 3.
     */
    public static final int IDLE = 0;
    public static final int TALKING = 1;
    public static final int LISTENING = 2;
    public static final int RINGING = 3;

    //burst结束原因
    public static final int BURST_OCCUPY = 48;
    /**
     * Burst end reasons run consecutively from 48 to 54.
     */
    public static final int BURST_RETRY_FREQUENT = 49;
    public static final int BURST_LISTEN_ONLY = 50;
    public static final int BURST_ONLY_ONE = 51;
    public static final int BURST_TOO_LONG = 52;
    public static final int BURST_PREEMPTED = 53;
    public static final int BURST_TALK_NOTALLOW = 54;

    //关闭，关闭中，呼叫中，建立时
    public static final int CLOSED = 0;
    public static final int CLOSING = 1;
    public static final int CALLING = 2;
    /**
     * ESTABLISH is 4; no code in this group has the value 3.
     */
    public static final int ESTABLISH = 4;

    public static final String CALLID = "callId";

    //call type
    public static final int CALL_CHAT = 0;//普通组聊
    public static final int CALL_PREARRANGED = 1;//普通组会议
    public static final int CALL_ADHOC = 2;//多方通话
    public static final int CALL_1_1 = 3;//1对1通话

    //burst weight
    public static final int HIGH_PRIORITY = 1;
    /**
     * Burst weight, higher value meaning higher priority.
     */
    public static final int LOW_PRIORITY = 0;

    /**
     * User-facing strings for call and burst status and for message previews.
     */
    public static final String DISPLAY_NOCALL = "通话未连接";
    public static final String DISPLAY_CALL_1_1 = "1对1临时对讲";
    public static final String DISPLAY_CALL_ADHOC = "多人临时对讲";
    public static final String DISPLAY_CALL_PREARRANGE = "未知群组";
    public static final String DISPLAY_BURST_IDLE = "空闲";
    public static final String DISPLAY_BURST_TALK = "您正在讲话";
    public static final String DISPLAY_BURST_LISTEN = "正在讲话";
    public static final String DISPLAY_MSG_AUDIO = "[语音]";
    public static final String DISPLAY_MSG_IMG = "[图片]";
    public static final String DISPLAY_MSG_VIDEO = "[视频]";

}
