/*
 * Network helpers: a background check of whether any network is connected, with the answer posted
 * back to the main thread, plus the Wi-Fi subnet's broadcast address and a call that drops the
 * current Wi-Fi. The check finds its own context through appContext, while the other two take one
 * from the caller.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 网络工具: network check, the Wi-Fi's broadcast address, dropping the Wi-Fi.
 */
public class WIFIUtil {

    /**
     * Checks off the main thread whether the device has a connected network and hands the answer
     * to callback.compareTo on the main thread.
     */
    public static void isNetWorkAvailableOfGet(final Comparable<Boolean> callback) {
        final Context context = appContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false when no context was found, so the callback still gets an answer.
                boolean ok = false;
                if (context != null) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                    ok = info != null && info.isConnected();
                }
                final boolean result = ok;
                // Posting to the main looper makes the callback run on the main thread, whatever
                // thread started the check.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.compareTo(result);
                        }
                    }
                });
            }
        }, "isNetWorkAvailable").start();
    }

    private static Context appContext() {
        Context context = com.dalmelia.apdemo.async.ScanQRAsyncTask.getAsyncTask().mContext;
        if (context == null) {
            try {
                // Fallback: the current Application, reached by reflection. Any failure is logged,
                // and null is returned.
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                LogMgr.e("WIFIUtil appContext: " + e);
            }
        }
        return context;
    }

    /** The broadcast address of the Wi-Fi's subnet as 4 bytes; null without Wi-Fi. */
    public static byte[] getBroadcastAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The low byte is taken first, so quads comes out in address order.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return quads;
    }

    /** Drops the current Wi-Fi connection. */
    public static void disConnect(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.getConnectionInfo() != null) {
            wm.disableNetwork(wm.getConnectionInfo().getNetworkId());
            wm.disconnect();
        }
    }
}
