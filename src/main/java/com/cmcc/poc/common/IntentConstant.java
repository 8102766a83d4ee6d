/*
 * Holds a shared intent extra key and the runtime-permission request codes; each code is distinct,
 * so BaseActivity can tell in its result callback which request was answered.
 */
package com.cmcc.poc.common;

public class IntentConstant {

    public static final String KEY_SESSIONID = "SessionId";


    public static final int PERMISSION_REQUEST_RECORDER = 0x7001;
    public static final int PERMISSION_REQUEST_CAMERA = 0x7002;
    public static final int PERMISSION_REQUEST_STORAGE = 0x7003;
    public static final int PERMISSION_REQUEST_CALL = 0x7004;
    public static final int PERMISSION_REQUEST_LOCATION = 0x7005;
    public static final int PERMISSION_REQUEST_PHONE = 0x7006;

}
