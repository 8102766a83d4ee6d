/*
 * Holds the fixed host and port of the CWT GPS server.
 */
package com.dalvelio.ptt.constant;

public class CwtGpsConstant {

    public static final String CWTGPS_SERVER_IP = "203.0.113.11";
    public static final int CWTGPS_SERVER_PORT = 3002;

}
