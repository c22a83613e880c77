/*
 * Maps a connected robot's type to the app type and format codes that
 * DalmeliaConnector.sendFile2BrainD takes along with a file. Both methods test the same cases in
 * the same order, so the two codes always come out as the pair listed in the table.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;

public class SendFileUtils {
    // app_type, format:
    // 14, 5   m0, m0-2x
    // 18, 9   m1.1
    // 19, 10  m2.1
    // 15, 6   s0
    // 20, 11  s1
    // 21, 12  s2
    // 22, 15  H系列
    // 10, 3   C系列及其他

    public static int getAppType(int robotType) {
        // The C-brand test runs first, so any type it accepts gets 10 even if it also equals one
        // of the enum values below.
        if (RobotClass.isCBranDRobot(robotType)) {
            return 10;
        } else if (robotType == RobotEnum.M0.getValue() || robotType == RobotEnum.M0_2X.getValue()) {
            return 14;
        } else if (robotType == RobotEnum.M1_1.getValue()) {
            return 18;
        } else if (robotType == RobotEnum.M2_1.getValue()) {
            return 19;
        } else if (robotType == RobotEnum.S0.getValue()) {
            return 15;
        } else if (robotType == RobotEnum.S1.getValue()) {
            return 20;
        } else if (robotType == RobotEnum.S2.getValue()) {
            return 21;
        } else if (RobotClass.isHBranDRobot(robotType)) {
            return 22;
        } else {
            // Unmatched types fall back to 10, the same value as the C-brand branch.
            return 10;
        }
    }

    /**
     * A change to any case here must be mirrored in getAppType. For example, S1 yields 11 here and
     * 20 there.
     */
    public static int getFormat(int robotType) {
        if (RobotClass.isCBranDRobot(robotType)) {
            return 3;
        } else if (robotType == RobotEnum.M0.getValue() || robotType == RobotEnum.M0_2X.getValue()) {
            return 5;
        } else if (robotType == RobotEnum.M1_1.getValue()) {
            return 9;
        } else if (robotType == RobotEnum.M2_1.getValue()) {
            return 10;
        } else if (robotType == RobotEnum.S0.getValue()) {
            return 6;
        } else if (robotType == RobotEnum.S1.getValue()) {
            return 11;
        } else if (robotType == RobotEnum.S2.getValue()) {
            return 12;
        } else if (RobotClass.isHBranDRobot(robotType)) {
            return 15;
        } else {
            // Unmatched types fall back to 3, which pairs with the fallback app type 10.
            return 3;
        }
    }
}
