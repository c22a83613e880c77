// Stand-in for the ESP-Touch client library's result type (not served); see EsptouchTask for the wire format.
package com.dalmelia.apdemo.braind;

import java.net.InetAddress;

/**
 * One device's answer to an ESP-Touch round, or the outcome of a round that got none.
 */
public interface IEsptouchResult {

    /** true when a device answered: getBssid and getInetAddress then name it. */
    boolean isSuc();

    /** true when the round was cancelled before a device answered. */
    boolean isCancelled();

    /** the device's Wi-Fi MAC address, "aa:bb:cc:dd:ee:ff", or null without an answer. */
    String getBssid();

    /** the address the device got on the access point, or null without an answer. */
    InetAddress getInetAddress();
}
