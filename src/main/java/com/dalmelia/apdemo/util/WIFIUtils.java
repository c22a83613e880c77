/*
 * Wi-Fi helpers: they sort a network into one of the four SECURITY_ constants from its scan
 * capabilities, find the security of a named or the connected network in the last scan, build or
 * find a WifiConfiguration for an SSID, and check whether location is on. SSIDs are bare in scan
 * results but quoted in configurations and connection info, so each method adds or strips the
 * quotes.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.List;

/**
 * WIFI工具: security type of a network, the Wi-Fi state, network configurations.
 * Security: 0 unknown/not found, 1 open, 2 WEP, 3 WPA/WPA2.
 */
public class WIFIUtils {
    public static final int SECURITY_UNKNOWN = 0;
    public static final int SECURITY_NONE = 1;
    public static final int SECURITY_WEP = 2;
    public static final int SECURITY_PSK = 3;

    /** Security type from a scan result's capabilities. */
    public static int getSecurity(String capabilities) {
        if (capabilities == null) {
            return SECURITY_UNKNOWN;
        }
        // WEP is tested first. For example, "[WPA2-PSK-CCMP][ESS]" gives 3, while "[ESS]", with
        // none of the tested key types, gives 1.
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        }
        if (capabilities.contains("PSK") || capabilities.contains("WPA") || capabilities.contains("SAE")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    /** Security type of ssid from the last scan results; 0 when the scan did not see it. */
    public static int getSecurity(Context context, String ssid) {
        List<ScanResult> results = wifi(context).getScanResults();
        if (results != null && ssid != null) {
            for (ScanResult r : results) {
                // The first scan result with exactly that case-sensitive SSID decides. A network
                // absent from the last scan yields 0.
                if (ssid.equals(r.SSID)) {
                    return getSecurity(r.capabilities);
                }
            }
        }
        return SECURITY_UNKNOWN;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A connected mobile network gives false; only an active, connected Wi-Fi network gives
        // true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Security type of the connected Wi-Fi. */
    public static int getCurrentSecurity(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return SECURITY_UNKNOWN;
        }
        // getSSID returns the name in quotes while scan results hold it bare, so the quotes are
        // removed before the lookup.
        return getSecurity(context, info.getSSID().replace("\"", ""));
    }

    /** A network configuration for ssid with password and security type. */
    public static WifiConfiguration createWifiInfo(Context context, String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads quoted values as text and unquoted ones as hex, so the name and
        // the keys are quoted here.
        config.SSID = "\"" + ssid + "\"";
        switch (security) {
            case SECURITY_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case SECURITY_PSK:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // SECURITY_NONE, SECURITY_UNKNOWN and any other value give an open network with no
            // key.
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    /** The saved configuration of ssid, or null when there is none. */
    public static WifiConfiguration isExsits(Context context, String ssid) {
        List<WifiConfiguration> configs = wifi(context).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                // Saved SSIDs are quoted, so the quoted form is compared. The first match is
                // returned, and a null list gives null.
                if (("\"" + ssid + "\"").equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Whether location is on (Wi-Fi names need it); when off, opens the location settings. */
    public static boolean isGpsOPen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean on = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // Location counts as on when either the GPS or the network provider is enabled. When it is
        // off, the settings page opens but false is still returned, so callers must check again
        // after the user comes back.
        if (!on) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because context may be something other than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                LogMgr.e("isGpsOPen: " + e);
            }
        }
        return on;
    }

    private static WifiManager wifi(Context context) {
        // The manager is taken from the application context, so it does not keep a passed activity
        // alive.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
