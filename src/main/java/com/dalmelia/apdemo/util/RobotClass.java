/*
 * Groups robot models from RobotEnum into families and sub-families held in fixed EnumSets, and
 * answers questions about a model by testing membership in those sets. Integer codes are first
 * turned into RobotEnum values by RobotEnum.getRobotType. A model can then be collapsed to a
 * representative model (getMainRobotByValue, or the coarser getMainRobotByValue2), mapped to its
 * whole family set, or compared with another code under per-family compatibility rules in
 * matchRobotType. All methods read the same static sets, so editing one set changes the results of
 * several methods at once.
 */
package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;

import java.util.EnumSet;

/**
 * Each model constant is listed in exactly one of the family sets N, DJ_X, C, M, H, F, S, AF, U
 * and Q, so the order of the family checks below does not change any result. The numbered M sets
 * and the BRAIN_B and BRAIN_D sets are subsets that select the rule used inside a family.
 */
public class RobotClass {
    public static final EnumSet<RobotEnum> N_CLASS = EnumSet.of(RobotEnum.N);
    public static final EnumSet<RobotEnum> DJ_X_CLASS = EnumSet.of(RobotEnum.DJ_X);
    /**
     * The K-prefixed models (KU201, K2_T, K02_V2, K02_KR) belong to the C family, so every C
     * family check here also applies to them.
     */
    public static final EnumSet<RobotEnum> C_CLASS = EnumSet.of(RobotEnum.C, RobotEnum.C1_1, RobotEnum.C1_2, RobotEnum.C2_1, RobotEnum.C2_2,
            RobotEnum.C0, RobotEnum.C1, RobotEnum.C2, RobotEnum.C3, RobotEnum.C4, RobotEnum.C5, RobotEnum.C6, RobotEnum.C7,
            RobotEnum.C8, RobotEnum.C9, RobotEnum.KU201, RobotEnum.K2_T, RobotEnum.K02_V2, RobotEnum.K02_KR);
    /**
     * SO901 is part of the M family, but getMainRobotByValue gives it its own result.
     */
    public static final EnumSet<RobotEnum> M_CLASS = EnumSet.of(RobotEnum.M, RobotEnum.M0, RobotEnum.M0_2X, RobotEnum.M1, RobotEnum.M1_1, RobotEnum.M2_1, RobotEnum.M2, RobotEnum.M3, RobotEnum.M3S, RobotEnum.M4,
            RobotEnum.M4S, RobotEnum.M5, RobotEnum.M6, RobotEnum.M7, RobotEnum.M8, RobotEnum.M9, RobotEnum.SO901);
    public static final EnumSet<RobotEnum> M_CLASS_1 = EnumSet.of(RobotEnum.M1, RobotEnum.M2);
    public static final EnumSet<RobotEnum> M_CLASS_2 = EnumSet.of(RobotEnum.M3, RobotEnum.M4, RobotEnum.M3S, RobotEnum.M4S, RobotEnum.M5, RobotEnum.M6);
    public static final EnumSet<RobotEnum> M_CLASS_3 = EnumSet.of(RobotEnum.M7, RobotEnum.M8, RobotEnum.M9);
    /**
     * Brain-D M models are returned unchanged by getMainRobotByValue and must match exactly in
     * matchRobotType.
     */
    public static final EnumSet<RobotEnum> M_CLASS_BRAIN_D = EnumSet.of(RobotEnum.M0, RobotEnum.M0_2X, RobotEnum.M1_1, RobotEnum.M2_1);
    public static final EnumSet<RobotEnum> S_CLASS_BRAIN_D = EnumSet.of(RobotEnum.S0, RobotEnum.S1, RobotEnum.S2);
    public static final EnumSet<RobotEnum> H_CLASS_BRAIN_D = EnumSet.of(RobotEnum.H0, RobotEnum.H1, RobotEnum.H2);
    public static final EnumSet<RobotEnum> Q_CLASS_BRAIN_D = EnumSet.of(RobotEnum.Q0 );
    public static final EnumSet<RobotEnum> H_CLASS = EnumSet.of(RobotEnum.H, RobotEnum.H0, RobotEnum.H1, RobotEnum.H2, RobotEnum.H3, RobotEnum.H4, RobotEnum.H5,
            RobotEnum.H6, RobotEnum.H7, RobotEnum.H8, RobotEnum.H9);
    /**
     * Equals H_CLASS without H0, H1 and H2. A user setting of H accepts exactly these models.
     */
    public static final EnumSet<RobotEnum> H_CLASS_BRAIN_B = EnumSet.of(RobotEnum.H, RobotEnum.H3, RobotEnum.H4, RobotEnum.H5, RobotEnum.H6,RobotEnum.H7, RobotEnum.H8, RobotEnum.H9);
    public static final EnumSet<RobotEnum> F_CLASS = EnumSet.of(RobotEnum.F, RobotEnum.F0, RobotEnum.F1, RobotEnum.F2, RobotEnum.F3, RobotEnum.F4, RobotEnum.F5,
            RobotEnum.F6, RobotEnum.F7, RobotEnum.F8, RobotEnum.F9);
    public static final EnumSet<RobotEnum> S_CLASS = EnumSet.of(RobotEnum.S, RobotEnum.S0, RobotEnum.S1, RobotEnum.S2, RobotEnum.S3, RobotEnum.S4, RobotEnum.S5,
            RobotEnum.S6, RobotEnum.S7, RobotEnum.S8, RobotEnum.S9);
    /**
     * Equals S_CLASS without S0, S1 and S2. A user setting of S accepts exactly these models.
     */
    public static final EnumSet<RobotEnum> S_CLASS_BRAIN_B = EnumSet.of(RobotEnum.S, RobotEnum.S3, RobotEnum.S4, RobotEnum.S5,
            RobotEnum.S6, RobotEnum.S7, RobotEnum.S8, RobotEnum.S9);
    public static final EnumSet<RobotEnum> AF_CLASS = EnumSet.of(RobotEnum.AF, RobotEnum.AF0, RobotEnum.AF1, RobotEnum.AF2, RobotEnum.AF3, RobotEnum.AF4, RobotEnum.AF5,
            RobotEnum.AF6, RobotEnum.AF7, RobotEnum.AF8, RobotEnum.AF9);
    /**
     * Holds only C-family models. C1_1, C2_1 and C9 are caught by earlier branches in
     * matchRobotType, so this set's rule only applies to C3 through C8.
     */
    public static final EnumSet<RobotEnum> BRAIN_B_CLASS = EnumSet.of(RobotEnum.C1_1, RobotEnum.C2_1, RobotEnum.C3, RobotEnum.C4, RobotEnum.C5, RobotEnum.C6,
            RobotEnum.C7, RobotEnum.C8, RobotEnum.C9);
    public static final EnumSet<RobotEnum> U_CLASS = EnumSet.of(RobotEnum.U, RobotEnum.U5);
    public static final EnumSet<RobotEnum> Q_CLASS = EnumSet.of(RobotEnum.Q, RobotEnum.Q0);
    public static final EnumSet<RobotEnum> C_CLASS_BRAIN_D = EnumSet.of(RobotEnum.C0, RobotEnum.C1_2, RobotEnum.C2_2, RobotEnum.K2_T, RobotEnum.K02_V2, RobotEnum.K02_KR);
    /**
     * Equals H_CLASS_BRAIN_D plus Q0. Only isCOMMBranDRobot reads it.
     */
    public static final EnumSet<RobotEnum> BRAIN_D_COMMON = EnumSet.of(RobotEnum.H0, RobotEnum.H1, RobotEnum.H2, RobotEnum.Q0);


    /**
     * Maps a model to the value it is reported as. Most families collapse to their base model, but
     * some brain-D models stay distinct: for example C1_2 becomes C0, H2 becomes H1, M1_1 stays
     * M1_1, and M3 becomes M. A null input fails every contains check and is returned as null.
     */
    public static RobotEnum getMainRobotByValue(RobotEnum value) {
        if (N_CLASS.contains(value)) {
            return RobotEnum.N;
        } else if (DJ_X_CLASS.contains(value)) {
            return RobotEnum.DJ_X;
        } else if (C_CLASS.contains(value)) {
            if (C_CLASS_BRAIN_D.contains(value)) {
                // K2_T, K02_V2 and K02_KR keep their own identity, while C0, C1_2 and C2_2 all
                // collapse to C0.
                if (RobotEnum.K2_T.equals(value)) {
                    return RobotEnum.K2_T;
                } else if (RobotEnum.K02_V2.equals(value)) {
                    return RobotEnum.K02_V2;
                } else if (RobotEnum.K02_KR.equals(value)) {
                    return RobotEnum.K02_KR;
                } else {
                    return RobotEnum.C0;
                }
            } else {
                return RobotEnum.C;
            }
        } else if (M_CLASS.contains(value)) {
            if (M_CLASS_BRAIN_D.contains(value)) {
                // M0, M0_2X, M1_1 and M2_1 are returned unchanged.
                return value;
            } else {
                if (RobotEnum.SO901.equals(value)) {
                    return RobotEnum.SO901;
                } else {
                    return RobotEnum.M;
                }
            }
        } else if (H_CLASS.contains(value)) {
            if (H_CLASS_BRAIN_D.contains(value)) {
                if (RobotEnum.H0.equals(value)) {
                    return RobotEnum.H0;
                } else {
                    // Only H1 and H2 reach this line, and both are reported as H1.
                    return RobotEnum.H1;
                }
            } else {
                return RobotEnum.H;
            }
        } else if (F_CLASS.contains(value)) {
            return RobotEnum.F;
        } else if (S_CLASS.contains(value)) {
            if (S_CLASS_BRAIN_D.contains(value)) {
                // S0, S1 and S2 are returned unchanged, while S and S3 through S9 become S.
                return value;
            } else {
                return RobotEnum.S;
            }
        } else if (AF_CLASS.contains(value)) {
            return RobotEnum.AF;
        } else if (U_CLASS.contains(value)) {
            return RobotEnum.U;
        } else if(Q_CLASS.contains(value)){
            // Both Q and Q0 become Q, even though Q0 is also in the brain-D sets.
            return RobotEnum.Q;
        }else {
            // Models outside every family, and null, are returned as given.
            return value;
        }
    }

    /**
     * Coarser form of getMainRobotByValue that collapses each family to its base model, brain-D
     * models included: C1_2 becomes C and H2 becomes H. There is no Q branch, so Q and Q0 fall
     * through and are returned unchanged.
     */
    public static RobotEnum getMainRobotByValue2(RobotEnum value) {
        if (N_CLASS.contains(value)) {
            return RobotEnum.N;
        } else if (DJ_X_CLASS.contains(value)) {
            return RobotEnum.DJ_X;
        } else if (C_CLASS.contains(value)) {
            return RobotEnum.C;
        } else if (M_CLASS.contains(value)) {
            return RobotEnum.M;
        } else if (H_CLASS.contains(value)) {
            return RobotEnum.H;
        } else if (F_CLASS.contains(value)) {
            return RobotEnum.F;
        } else if (S_CLASS.contains(value)) {
            return RobotEnum.S;
        } else if (AF_CLASS.contains(value)) {
            return RobotEnum.AF;
        } else if (U_CLASS.contains(value)) {
            return RobotEnum.U;
        } else {
            return value;
        }
    }

    /**
     * Returns the shared static set itself, so any change a caller makes to it alters every method
     * here. Q and Q0 are not checked, so they give null, as do a null type and any model outside
     * the listed families.
     */
    public static EnumSet<RobotEnum> getRobotClassByValue(int value) {
        RobotEnum resultType = RobotEnum.getRobotType(value);
        if (N_CLASS.contains(resultType)) {
            return N_CLASS;
        } else if (DJ_X_CLASS.contains(resultType)) {
            return DJ_X_CLASS;
        } else if (C_CLASS.contains(resultType)) {
            return C_CLASS;
        } else if (M_CLASS.contains(resultType)) {
            return M_CLASS;
        } else if (H_CLASS.contains(resultType)) {
            return H_CLASS;
        } else if (F_CLASS.contains(resultType)) {
            return F_CLASS;
        } else if (S_CLASS.contains(resultType)) {
            return S_CLASS;
        } else if (AF_CLASS.contains(resultType)) {
            return AF_CLASS;
        } else if (U_CLASS.contains(resultType)) {
            return U_CLASS;
        }
        return null;
    }

    /**
     * 转换成发送需要的机器人类型
     */
    public static RobotEnum getSendRobotType(int value) {
        // Example: a code that resolves to C2_2 is sent as C0, and one that resolves to M4S is
        // sent as M.
        RobotEnum resultType = RobotEnum.getRobotType(value);
        return getMainRobotByValue(resultType);
    }

    /**
     * 根据扫描机器人类型判断机器人类型是否相同
     */
    public static boolean matchRobotByScanQRCode(int value) {
        // A null set means the code has no family here, and the method returns false.
        EnumSet<RobotEnum> enumSet = getRobotClassByValue(value);
        if (enumSet != null) {
            RobotEnum connType = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getType());
            // Any model in the same family counts as a match. A code for M3 matches a scanned
            // SO901, because both are in M_CLASS.
            if (enumSet.contains(connType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户设置的机器人类型 是否与 已经连接的机器人类型相同
     */
    public static boolean matchRobotType(int connType, int userSetRobot) {
        // If either code does not resolve to a RobotEnum, the null check skips every rule and the
        // method returns false.
        RobotEnum connEnum = RobotEnum.getRobotType(connType);
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        if (null != connEnum && null != userEnum) {
            LogMgr.d(">>>> 开始匹配机器人: 用户设置机器人：  " + userEnum.getValue() + " 已连接机器人：" + connEnum.getValue());
            // A user setting of N accepts any connected model.
            if (RobotEnum.N.equals(userEnum)) {
                return true;
            }
            if (C_CLASS.contains(userEnum)) {
                if (RobotEnum.C1_1.equals(userEnum) || RobotEnum.C2_1.equals(userEnum)) {
                    // C1_1 and C2_1 accept only a connection reporting C, so a connection
                    // reporting C1_1 itself returns false.
                    return RobotEnum.C.equals(connEnum);
                } else if (RobotEnum.C0.equals(userEnum) || RobotEnum.C1_2.equals(userEnum) || RobotEnum.C2_2.equals(userEnum)) {
                    // C0, C1_2 and C2_2 form one group, and any of them accepts any other.
                    return RobotEnum.C0.equals(connEnum)|| RobotEnum.C1_2.equals(connEnum)|| RobotEnum.C2_2.equals(connEnum);
                } else if (RobotEnum.C1.equals(userEnum) || RobotEnum.C2.equals(userEnum)) {
                    // C1 accepts C1 or C. C2 accepts C1, C2 or C.
                    return RobotEnum.C1.equals(connEnum) || userEnum.equals(connEnum) || RobotEnum.C.equals(connEnum);
                } else if (RobotEnum.C9.equals(userEnum) || RobotEnum.KU201.equals(userEnum)) {
                    return userEnum.equals(connEnum);
                }else if (BRAIN_B_CLASS.contains(userEnum)) {
                    return RobotEnum.C.equals(connEnum) || userEnum.equals(connEnum);
                } else {
                    // C, K2_T, K02_V2 and K02_KR need an exact match.
                    return userEnum.equals(connEnum);
                }

            } else if (M_CLASS.contains(userEnum)) {
                if (M_CLASS_1.contains(userEnum)) {
                    return userEnum.equals(connEnum);
                } else if (M_CLASS_2.contains(userEnum)) {
                    // M3 and M3S accept each other, as do M4 and M4S. M5 also accepts M, and M6
                    // needs an exact match.
                    if (RobotEnum.M3.equals(userEnum) || RobotEnum.M3S.equals(userEnum)) {
                        return RobotEnum.M3.equals(connEnum) || RobotEnum.M3S.equals(connEnum);
                    } else if (RobotEnum.M4.equals(userEnum) || RobotEnum.M4S.equals(userEnum)) {
                        return RobotEnum.M4.equals(connEnum) || RobotEnum.M4S.equals(connEnum);
                    } else if (RobotEnum.M5.equals(userEnum)) {
                        return RobotEnum.M.equals(connEnum) || userEnum.equals(connEnum);
                    } else {
                        return userEnum.equals(connEnum);
                    }
                } else if (M_CLASS_3.contains(userEnum)) {
                    return userEnum.equals(connEnum);
                } else if(M_CLASS_BRAIN_D.contains(userEnum)){
                    return userEnum.equals(connEnum);
                }
                else {
                    // Only M and SO901 reach this line, and they accept any M-family connection.
                    // For example, user M with connected SO901 returns true.
                    return M_CLASS.contains(connEnum);
                }
            } else if (H_CLASS.contains(userEnum)) {
                // H0 stands alone. H1 and H2 accept each other, as do H3 and H4. H5 and H6 also
                // accept H.
                if (RobotEnum.H0.equals(userEnum)) {
                    return RobotEnum.H0.equals(connEnum);
                } else if (RobotEnum.H1.equals(userEnum) || RobotEnum.H2.equals(userEnum)) {
                    return RobotEnum.H1.equals(connEnum) || RobotEnum.H2.equals(connEnum);
                } else if (RobotEnum.H3.equals(userEnum) || RobotEnum.H4.equals(userEnum)) {
                    return RobotEnum.H3.equals(connEnum) || RobotEnum.H4.equals(connEnum);
                } else if (RobotEnum.H5.equals(userEnum) || RobotEnum.H6.equals(userEnum)) {
                    return RobotEnum.H5.equals(connEnum) || RobotEnum.H6.equals(connEnum) || RobotEnum.H.equals(connEnum);
                } else if (userEnum.equals(RobotEnum.H)) {
                    // A user setting of H accepts H and H3 through H9, but not H0, H1 or H2.
                    return H_CLASS_BRAIN_B.contains(connEnum);
                } else {
                    // H7, H8 and H9 accept an exact match or H.
                    return userEnum.equals(connEnum) || connEnum.equals(RobotEnum.H);
                }
            } else if (F_CLASS.contains(userEnum)) {
                // Any F model accepts itself or the base F. A user setting of F therefore matches
                // only F.
                return userEnum.equals(connEnum) || connEnum.equals(RobotEnum.F);
            }else if(S_CLASS.contains(userEnum)){
                if(S_CLASS_BRAIN_D.contains(userEnum)){
                    // S0, S1 and S2 accept each other.
                    return S_CLASS_BRAIN_D.contains(connEnum);
                } else if(userEnum.equals(RobotEnum.S)){
                    return S_CLASS_BRAIN_B.contains(connEnum);
                }else{
                    // S3 through S9 accept an exact match or the base S.
                    return userEnum.equals(connEnum) || connEnum.equals(RobotEnum.S);
                }
            }else if(AF_CLASS.contains(userEnum)){
                return userEnum.equals(connEnum) || connEnum.equals(RobotEnum.AF);
            }else if(DJ_X_CLASS.contains(userEnum)){
                return userEnum.equals(connEnum);
            }else if(U_CLASS.contains(userEnum)){
                return userEnum.equals(connEnum);
            }else{
                // Q, Q0 and models outside every family need an exact match.
                return userEnum.equals(connEnum);
            }
        }
        return false;
    }

    /**
     * True for C0, C1_2, C2_2, K2_T, K02_V2, K02_KR, M0, M0_2X, M1_1, M2_1, S0 through S2, H0
     * through H2, and Q0.
     */
    public static boolean isBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return C_CLASS_BRAIN_D.contains(userEnum) || M_CLASS_BRAIN_D.contains(userEnum) || S_CLASS_BRAIN_D.contains(userEnum) || H_CLASS_BRAIN_D.contains(userEnum)
                || Q_CLASS_BRAIN_D.contains(userEnum);
    }
    public  static boolean isCBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return C_CLASS_BRAIN_D.contains(userEnum);
    }
    public  static boolean isMBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return M_CLASS_BRAIN_D.contains(userEnum);
    }

    public  static boolean isSBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return S_CLASS_BRAIN_D.contains(userEnum);
    }
    /**
     * True only for H0, H1, H2 and Q0.
     */
    public static boolean isCOMMBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return BRAIN_D_COMMON.contains(userEnum);
    }
    public static boolean isHBranDRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return H_CLASS_BRAIN_D.contains(userEnum);
    }
    /**
     * Tests the whole C family, so brain-D C models such as C0 and K2_T also return true.
     */
    public static boolean isBranCRobot(int userSetRobot){
        RobotEnum userEnum = RobotEnum.getRobotType(userSetRobot);
        return C_CLASS.contains(userEnum);
    }

    public static boolean isFRobot(int connType){
        RobotEnum connEnum = RobotEnum.getRobotType(connType);
        return F_CLASS.contains(connEnum);
    }
    public static boolean isMRobot(int connType){
        RobotEnum connEnum = RobotEnum.getRobotType(connType);
        return M_CLASS.contains(connEnum);
    }


}
