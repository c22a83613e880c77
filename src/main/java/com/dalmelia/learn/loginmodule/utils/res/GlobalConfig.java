/*
 * Holds numeric app-type codes and a writable package-name string that ResUtil reads as a class
 * name during reflective resource lookup.
 */
package com.dalmelia.learn.loginmodule.utils.res;

public class GlobalConfig {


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
    /**
     * These codes skip from 9 to 12.
     */
    public static final int APP_TYPE_S = 12;
    public static final int APP_TYPE_SKILL_CREATOR = 13;

    /**
     * ResUtil passes this value unchanged to Class.forName, so it must be a fully qualified class
     * name whose public nested classes are the resource types.
     */
    public static String APP_PACKAGE_NAME = "";
}
