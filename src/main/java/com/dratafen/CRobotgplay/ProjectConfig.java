/*
 * Holds compile-time constants: package names of related apps, the project id, port numbers for
 * video, line data and app traffic, and a log level. The send and receive ports share the value
 * 9999.
 */
package com.dratafen.CRobotgplay;

public class ProjectConfig {

    public static final String CHART_APP_PACKNAME = "org.qtproject.example.abilixchartforkrypton";
    public static final String PROJECT_APP_ID = "204";
    public static final String SCRATCH_APP_PACKNAME = "air.com.dratafen.DalmeliaScratchV2TC";

    public static final String VIRTUAL_APP_PACKNAME = "com.example.demotest";
    public static final int RECV_VIDEO_PORT = 40004;
    public static final int RECV_LineDATA_PORT = 8686;
    //APP和机器人
    public static final int  SEND_DATA_PORT = 9999;
    //用于接收APP传过来的数据
    public static final int APP_RECEIVE_PORT = 9999;

    public static final int ANDROID_LOG_LEVEL = 5;


}
