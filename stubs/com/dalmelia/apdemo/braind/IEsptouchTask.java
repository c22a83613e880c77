// Stand-in for the ESP-Touch client library's task type (not served); see EsptouchTask for the wire format.
package com.dalmelia.apdemo.braind;

import java.util.List;

/**
 * One ESP-Touch provisioning round: hands the access point's SSID, BSSID and password to the
 * devices listening for them and collects their answers.
 */
public interface IEsptouchTask {

    /**
     * Blocks until expectTaskResultCount devices have answered, the round times out or it is
     * cancelled. The list is never empty: without an answer it holds one result whose isSuc() is
     * false (and isCancelled() true when cancelled). A socket failure is thrown as a
     * RuntimeException.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    /** Stops a running round from another thread; executeForResults then returns. */
    void cancel();
}
