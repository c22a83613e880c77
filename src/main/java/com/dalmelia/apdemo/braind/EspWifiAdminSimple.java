package com.dalmelia.apdemo.braind;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's current Wi-Fi: whether it is connected, and the SSID and BSSID of the access point,
 * read from the Wi-Fi manager on every call.
 */
public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public boolean isConnectWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    /**
     * SSID of the connected access point without the quotes Android adds, or null when there is
     * none or it is hidden from the app ("<unknown ssid>").
     */
    public String getWifiConnectedSsid() {
        WifiInfo wifiInfo = getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /**
     * SSID for the Wi-Fi input field: null while the phone is not connected to Wi-Fi.
     */
    public String getWIFISSID() {
        return isConnectWifi() ? getWifiConnectedSsid() : null;
    }

    /**
     * MAC address of the connected access point ("aa:bb:cc:dd:ee:ff"), or null when not connected.
     */
    public String getWifiConnectedBssid() {
        if (!isConnectWifi()) {
            return null;
        }
        WifiInfo wifiInfo = getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }
}
