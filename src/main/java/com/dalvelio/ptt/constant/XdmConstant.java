/*
 * Holds the XDM server and assist-server addresses, polling and heartbeat timing, group type codes
 * and init states. The init codes match PttConstant's 0, 1, 2.
 */
package com.dalvelio.ptt.constant;

public class XdmConstant {

   //xdm需要用到的常数
    public static final String XDM_DOMAIN = "poc.example";
    public static final String GROUP_SYNC_READY = "groupSyncReady";

    //服务器相关
    public static final String XDM_SERVICE_IP = "203.0.113.14";
    public static final int XDM_SERVICE_PORT = 19998;
    public static final int XDM_HTTP_INTERVAL = 60000;
    public static final int XDM_ASSIST_SERVER_PORT = 8090;
    public static final String XDM_ASSIST_SERVICE_IP = "203.0.113.14";
    /**
     * Heartbeat interval is twice XDM_HTTP_INTERVAL; retried up to 3 times.
     */
    public static final int XDM_ASSIST_HEARTBEAT_INTERVAL = 120000;
    public static final int XDM_ASSIST_HEARTBEAT_RETRY_TIMES = 3;

    // 群组类型参数，普通群组或者业务群组
    public static final int GROUP_CHAT = 0;
    public static final int GROUP_PREARRANGED = 1;

    public static final int INIT_FAILURE = 0;
    public static final int INIT_SUCCESS = 1;
    public static final int SHUTDOWN = 2;
}
