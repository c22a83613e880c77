package com.dalmelia.apdemo.data;

/**
 * Connection state texts the TCP handlers leave for display: showtext is the last event
 * ("连接了", "中断了", "异常了"), showtext0 the history as 1 (connected) and 0 (lost) marks.
 */
public class DataBuffer {
    public static volatile String showtext = "";
    public static volatile String showtext0 = "";
}
