/*
 * Reads connectivity facts: whether the active network is connected, its type, and the device's
 * IPv4 address. The address comes from Wi-Fi first and otherwise from the interface list.
 */
package com.dalvelio.ptt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network both give null; callers turn that into false
        // or -1.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetWorkAvalible(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** The active network's ConnectivityManager type (1 is Wi-Fi), or -1 without one. */
    public static int getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 means there is no active network; any other value is a ConnectivityManager TYPE_
        // constant.
        return info == null ? -1 : info.getType();
    }

    /** The device's IPv4 address on the active network, or "" when it has none. */
    public static String getLocalIpAddress(Context context) {
        if (getNetWorkType(context) == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // 0 means Wi-Fi has no address yet, so the search falls through to the interfaces.
            if (ip != 0) {
                // The int holds the address low byte first: 0x0100A8C0 gives 192.168.0.1. The mask
                // removes the sign bits that >> copies in.
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Returns the first non-loopback IPv4 address in enumeration order; IPv6
                    // addresses are skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
