/*
 * Declares a native signal method and a Java SendSignal method, both taking a signal name and
 * data.
 */
package com.dalmelia.apdemo.qt;

public class QTJni {
	
    public native static void SendSignal_qt(String signal, String data);
    public static void SendSignal(String signal, String data) {
    }
}
