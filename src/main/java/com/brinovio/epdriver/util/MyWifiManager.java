/*
 * Reads the current Wi-Fi connection through the system WifiManager: one method returns its SSID
 * without quotes, the other a signal level from 0 to 3.
 */
package com.brinovio.epdriver.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MyWifiManager {

    private static WifiInfo getConnectionInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /** 当前连接的Wi-Fi名称，去掉系统加的引号；没有连接时为空串 */
    public static String getConnectWifiSsid(Context context) {
        WifiInfo info = getConnectionInfo(context);
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // Every double quote is removed, so home wrapped in quotes becomes home.
        return info.getSSID().replace("\"", "");
    }

    /** 由RSSI得到的信号等级 0..3 */
    public static int calculateSignalLevel(Context context) {
        WifiInfo info = getConnectionInfo(context);
        // With no connection info, -100 dBm is used, which maps to level 0.
        return WifiManager.calculateSignalLevel(info == null ? -100 : info.getRssi(), 4);
    }
}
