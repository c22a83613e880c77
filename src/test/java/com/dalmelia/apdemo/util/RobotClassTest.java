/*
 * Checks RobotClass.matchRobotType on pairs of RobotEnum values, with the connected robot's type
 * first and the user's setting second.
 */
package com.dalmelia.apdemo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.enums.RobotEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The type check that a robot's answer passes before the link comes up. */
@RunWith(RobolectricTestRunner.class)
public class RobotClassTest {

    /**
     * Passes each enum's getValue() result rather than the enum itself, so the raw values are what
     * get compared.
     */
    private static boolean match(RobotEnum connected, RobotEnum userSet) {
        return RobotClass.matchRobotType(connected.getValue(), userSet.getValue());
    }

    /**
     * A C2 setting accepts C2, C1 and C, but not C0. A C1 setting accepts C1 but refuses C2, so
     * the rule does not work both ways.
     */
    @Test
    public void aC1OrC2SettingTakesItsOwnTypeAC1OrAC() {
        assertTrue(match(RobotEnum.C2, RobotEnum.C2));
        assertTrue(match(RobotEnum.C1, RobotEnum.C2));
        assertTrue(match(RobotEnum.C, RobotEnum.C2));
        assertTrue(match(RobotEnum.C1, RobotEnum.C1));
        assertFalse(match(RobotEnum.C2, RobotEnum.C1));
        assertFalse(match(RobotEnum.C0, RobotEnum.C2));
    }
}
