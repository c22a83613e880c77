/*
 * Converts between IPv4 and MAC forms used in network setup: the phone's Wi-Fi address from
 * WifiManager, raw reply bytes to an InetAddress, and a colon-separated BSSID to bytes. Failures
 * are logged, with null returned for IP lookups.
 */
package com.dalmelia.apdemo.braind.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil
{
	
	/**
     * 获取wifi本机地址
     * @return
     */
    public static InetAddress getLocalInetAddress(Context mContext)
    {
        // -1 marks that no address was read; a null return follows.
        int ip = -1;
        try
        {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                ip = wifiManager.getConnectionInfo().getIpAddress();
            } else
            {
                // If the service is unavailable, it is fetched up to three more times, 50 ms
                // apart, stopping at the first non-null result.
                for (int i = 3; i > 0; i--)
                {
                    Thread.sleep(50);
                    wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null)
                    {
                        ip = wifiManager.getConnectionInfo().getIpAddress();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (ip == -1) return null;
        InetAddress ipAddress = null;
        try
        {
            ipAddress = InetAddress.getByName(__formatString(ip));
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return ipAddress;
    }
    private static String __formatString(int value)
    {
        String strValue = "";
        byte[] ary = __intToByteArray(value);
        // 由低位字节到高位字节
        for (int i = ary.length - 1; i >= 0; i--)
        {
            strValue += (ary[i] & 0xFF);
            if (i > 0)
            {
                strValue += ".";
            }
        }
        return strValue;
    }

    /**
     * Byte 0 receives the highest 8 bits (shift 24) and byte 3 the lowest (shift 0).
     */
    private static byte[] __intToByteArray(int value)
    {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++)
        {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }
    
    /**
     * 将读到的ip转成InetAddress
     * @param data
     * @param offset
     * @param length
     * @return
     */
    public static InetAddress parseInetAddr(byte[] data, int offset, int length)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; ++i)
        {
            builder.append(Integer.toString(data[offset + i] & 0xff));
            if (i != length - 1)
            {
                builder.append('.');
            }
        }
        InetAddress ip = null;
        try
        {
            ip = InetAddress.getByName(builder.toString());
        } 
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return ip;
    }
    
    /**
     * 将MAC地址转成byte数组 
     * @param bssid
     * @return
     */
    public static byte[] parseBssid2bytes(String bssid)
    {
        // "aa:bb:cc:dd:ee:ff" yields six bytes; a non-hex segment throws NumberFormatException,
        // and values above 127 wrap to negative bytes.
        String[] bssidSplits = bssid.split(":");
        byte[] result = new byte[bssidSplits.length];
        for (int i = 0; i < bssidSplits.length; i++)
        {
            result[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
        }
        return result;
    }

}
