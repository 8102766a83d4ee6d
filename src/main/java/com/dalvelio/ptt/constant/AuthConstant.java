/*
 * Holds the fixed HTTP endpoint of the account authentication server.
 */
package com.dalvelio.ptt.constant;

public class AuthConstant {
    /**
     * auth认证服务器
     */
    public static final String AUTH_URL = "http://203.0.113.10/account/auth";
}
