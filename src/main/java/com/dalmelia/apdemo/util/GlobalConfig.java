/*
 * Holds process-wide settings as public static fields and has no methods, so nothing here sets a
 * call order. Fixed values cover ports, command byte codes, robot, app and file type numbers, and
 * expected firmware version strings. Mutable fields such as ROBOT_IP, PLATFORM, the connection
 * flags and the heartbeat counters are shared state that other code reads and assigns directly.
 * Several families reuse the same small integers, so a value only has meaning together with the
 * field family it came from.
 */
package com.dalmelia.apdemo.util;

public class GlobalConfig {
    /**
     * Stays null until some code assigns it, so readers must handle null.
     */
    public static String BRAIN_JSON_VERSION;
    public static final String APP_LIB_VERSION = "2.1.2.14";

    /**
     * -1 marks "not yet known"; a real brain version is expected to replace it.
     */
    public static int BRAIN_VERSION = -1;
    /**
     * Version strings use a four-part dotted form "aa.bb.cc.dd", matching the per-board constants
     * further down.
     */
    public static String STM8_VERSION = "00.00.00.00";
    public static String STM32_VERSION = "255.255.255.255";
    public static String APP_VERSION = "";


    /**
     * Robot type codes run 0 to 6, and C0 takes 8, so 7 is not used by any robot type here.
     */
    public static final int ROBOT_TYPE_COM = 0;
    public static final int ROBOT_TYPE_C0 = 8;
    public static final int ROBOT_TYPE_C = 1;
    public static final int ROBOT_TYPE_M = 2;
    public static final int ROBOT_TYPE_H = 3;
    public static final int ROBOT_TYPE_F = 4;
    public static final int ROBOT_TYPE_S = 5;
    public static final int ROBOT_TYPE_AF = 6;
    /**
     * App type codes run 0 to 9, then jump to 12 and 13, so 10 and 11 are unused; they share
     * numbers with the robot types, so the two must not be mixed.
     */
    public static final int APP_TYPE_0 = 0;
    public static final int APP_TYPE_1 = 1;
    public static final int APP_TYPE_2 = 2;
    public static final int APP_TYPE_3 = 3;
    public static final int APP_TYPE_4 = 4;
    public static final int APP_TYPE_5 = 5;
    public static final int APP_TYPE_6 = 6;
    public static final int APP_TYPE_7 = 7;
    public static final int APP_TYPE_8 = 8;
    public static final int APP_TYPE_9 = 9;
    public static final int APP_TYPE_S = 12;
    public static final int APP_TYPE_SKILL_CREATOR = 13;

    public static final String NOTIFACATION_CHANNEL_ID = "com.dalmelia.notifacation";

    /*脑板性质*/
    public static int PLATFORM = 0;//双脑板为1
    /**
     * PLATFORM starts at 0, which equals PLATFORM_NATIVE.
     */
    public static final int PLATFORM_NATIVE = 0;//单脑板
    public static final int PLATFORM_FLASH = 1;//双脑板

    public static String ROBOT_IP = "";
    public static int BRAIN_TYPE;
    public static int APP_TYPE;
    public static String APP_PACKAGE_NAME;

    public static String BROADCAST_IP = "255.255.255.255";
    public static int LOG_LEVEL = 1;
    public static String BRAIN_D_STM32_VERSION = null;
    public static int BRAIN_D_LANGUAGE = -1;//默认配置
    public static final int ROBOT_BRAIN_D_STATUS_IDLE = 0;//脑板状态空闲
    public static boolean IS_BRAIN_D_STOP_CONNECT = false;

    public static boolean IS_OPEN_FILE_SYNC = false;

    public static final int TCP_LONG_LINKS_PORT = 10086;

    /*类型*/
    public static final int SKILL_PLAYER_APP_FLAG = 4;
    /**
     * Together with KNOW_ROBOT_APP_FLAG (0), XICHEN_CONTROL_APP_FLAG (5), TIQIU_APP_FLAG (6) and
     * JIUYUAN_APP_FLAG (7), the app flags cover 0 to 7 with no duplicates.
     */
    public static final int PROGRAM_ROBOT_APP_FLAG = 1;
    public static final int DALMELIA_CHART_APP_FLAG = 2;
    public static final int DALMELIA_SCRATCH_APP_FLAG = 3;

    public static final int UDP_CONTROL_PORT = 9999;
    public static final int UDP_PORT_TYPE_CAMERA = 40004;
    public static final int UDP_BROADCAST_PORT = 7777;

    public static final int FILE_TYPE_apk = 1;
    public static final int FILE_TYPE_zip = 2;
    public static final int FILE_TYPE_bin = 3;

    public static final int MEDIA_FILE_TYPE_AUDIO = 1;
    public static final int MEDIA_FILE_TYPE_VIDEO = 2;
    public static final int MEDIA_FILE_TYPE_IMG = 3;

    /**
     * TCP control 8889, TCP file 8890 and UDP file 8888 are three neighbouring but distinct ports;
     * UDP control uses 9999.
     */
    public static final int TCP_CONTROL_PORT = 8889;
    public static final int TCP_FILE_PORT = 8890;
    public static final int UDP_FILE_PORT = 8888;
    public static final int REVERSE_DATA_PROGRAMME_RUN = 1;
    public static final int REVERSE_DATA_PROGRAMME_STOP = 0;
    /**
     * -1 means no run state has been received yet, which keeps it distinct from RUN (1) and STOP
     * (0).
     */
    public static int PROGRAMME_RUN = -1;
    public static int MOTOR_PROTECTION_STATE = -1;
    public static boolean IS_CARRY_OUT_OFF = false;
    public static boolean IS_CANCEL_CONNECT = false;
    public static boolean IS_RECONNECT = true;
    public static boolean IS_SCREEN_OFF = true;
    /**
     * Maximum count of unanswered UDP exchanges allowed before the link is treated as dead.
     */
    public static final int UDP_NO_RESPONSE_MAX_TIME = 8;
    public static boolean IS_CANCEL_KEEP_LIVE = false;
    public static boolean IS_SET_ROBOT_TYPE = false;

    public static boolean IS_CONNECT_AGAIN = true;
    public static final int UDP_PORT_TYPE_F = 40001;
    /*脑板信息 命令 start*/
    public static final int CMMD_OX00 = 0x00;
    /**
     * Each command constant is named after its own hex value, and all of them fit in one unsigned
     * byte, from 0x00 to 0xFF.
     */
    public static final int CMMD_OX01 = 0x01;
    public static final int CMMD_OX02 = 0x02;
    public static final int CMMD_OX03 = 0x03;
    public static final int CMMD_OX04 = 0x04;
    public static final int CMMD_OX05 = 0x05;
    public static final int CMMD_OX06 = 0x06;
    public static final int CMMD_OX07 = 0x07;
    public static final int CMMD_OX08 = 0x08;
    public static final int CMMD_OX09 = 0x09;
    public static final int CMMD_OX0D = 0x0D;
    public static final int CMMD_OX0F = 0x0F;
    public static final int CMMD_OX10 = 0x10;
    public static final int CMMD_OX11 = 0x11;
    public static final int CMMD_OX12 = 0x12;
    public static final int CMMD_OX17 = 0x17;
    public static final int CMMD_OX20 = 0x20;
    public static final int CMMD_OX21 = 0x21;
    public static final int CMMD_OX22 = 0x22;
    public static final int CMMD_OX40 = 0x40;
    public static final int CMMD_OX50 = 0x50;
    public static final int CMMD_OX51 = 0x51;
    public static final int CMMD_OX52 = 0x52;
    public static final int CMMD_OX54 = 0x54;
    public static final int CMMD_OXA0 = 0xA0;
    public static final int CMMD_OXA1 = 0xA1;
    public static final int CMMD_OXA6 = 0xA6;
    public static final int CMMD_OXF0 = 0xF0;
    public static final int CMMD_OXFF = 0xFF;
    /**
     * The suffix numbers the position in the broadcast reply; the values repeat command codes, for
     * example CMD2_1 is 0xA0, the same as CMMD_OXA0.
     */
    public static final int CMD_BROADCAST_RETURN_CMD1 = 0x00;
    public static final int CMD_BROADCAST_RETURN_CMD2_1 = 0xA0;
    public static final int CMD_BROADCAST_RETURN_CMD3_2 = 0x01;
    public static final int CMD_BROADCAST_RETURN_CMD4_2 = 0xFF;
    public static final int CMD_BROADCAST_RETURN_CMD5_2 = 0x02;
    public static final int CMD_BROADCAST_RETURN_CMD6_2 = 0x04;
    public static final int CMD_BROADCAST_RETURN_CMD7_2 = 0x03;
    public static final int CMD_BROADCAST_RETURN_CMD3_1_5_1 = 0x09;
    public static final int CMD_BROADCAST_RETURN_CMD3_1_5_2 = 0xA3;

    /*文件 命令 start */
    public static final int CMD_FILE_RETURN_CMD1 = 0x01;
    /**
     * File reply codes are 0x01 to 0x07 plus 0xA0; CMD5 breaks the numeric order.
     */
    public static final int CMD_FILE_RETURN_CMD2 = 0x02;
    public static final int CMD_FILE_RETURN_CMD3 = 0x03;
    public static final int CMD_FILE_RETURN_CMD4 = 0x04;
    public static final int CMD_FILE_RETURN_CMD5 = 0xA0;
    public static final int CMD_FILE_RETURN_CMD6 = 0x05;
    public static final int CMD_FILE_RETURN_CMD7 = 0x06;
    public static final int CMD_FILE_RETURN_CMD8 = 0x07;

    /*其余*/
    public static final int GET_IP = 0xC0;
    public static final int[] CLOSE_SOCKET_AFTER_CONNECTED = {2, 3};
    /**
     * Null until some code stores the bytes, so readers must check for null.
     */
    public static byte[] QUADS = null;
    public static final int KNOW_ROBOT_APP_FLAG = 0;
    /**
     * -2 and -1 (PAD_APP_DISCONNECT) are negative, so they can never clash with the 0 to 7 app
     * flags.
     */
    public static final int APP_DEFAULT = -2;

    public static final int PAD_APP_DISCONNECT = -1;
    public static int APP_OPS_STATE = 0;
    public static int BRAIND_HEARDBEAT_INDEX = 0; // 记录当前发送心跳包的次数
    /**
     * Both counters start at 0 and are updated elsewhere as heartbeats are sent.
     */
    public static int BRAIND_HEARDBEAT_REQEST_TIMES = 0;
    public static int DATA_PACKAGE_INDEX = 0;
    public static final int XICHEN_CONTROL_APP_FLAG = 5;

    /*不同板子不同版本*/
    public static final String M0_ROBOT_UDP_STM32_VER = "01.12.01.20";
    /**
     * Expected STM32 firmware versions per board, in the same dotted form as STM32_VERSION.
     */
    public static final String M12_ROBOT_UDP_STM32_VER = "01.76.01.06";
    public static final String S_ROBOT_UDP_STM32_VER = "06.00.00.00";
    public static final String C0_ROBOT_UDP_STM32_VER = "04.08.01.19";

    /**
     * Minimum frame size for the control protocol, 12; file frames allow a shorter minimum of 10.
     */
    public static final int PROTOCOL_MIN_LENGTH = 12;

    public static final int JIUYUAN_APP_FLAG = 7;
    public static final int TIQIU_APP_FLAG = 6;

    public static final int FILE_PROTOCOL_MIN_LENGTH = 10;
    /**
     * Upper bound of 1024 for one TCP packet.
     */
    public static final int TCP_BAG_MAX_SIZE = 1024;
    public static String ROBOT_SN = "";
    public static final int UDP_PORT_TYPE_DISPLAYWINDOW = 8686;
}
