/*
 * Holds the HTTP endpoint strings used for file-sync version checks, sync JSON and STM file
 * downloads. All of them are on port 81.
 */
package com.dalmelia.apdemo.updateAndSyncFile.ApiUtils;

public class ApiConstantPath {

    public static String HOST_URL = "admin.vendor.example";

    /**
     * These URLs are built when the class initializes, so a later change to HOST_URL does not
     * change baseUrl or any URL derived from it.
     */
    private static String baseUrl = "http://" + HOST_URL + ":81/";

    public static String stmContrastUrl = baseUrl + "api/v1/stm/file/sync/version";
    public static String stmUpdateUrl = baseUrl + "api/v1/stm/file/sync/json";
    public static String stm8Url = baseUrl + "api/stm";
    public static String stm32Url = baseUrl + "api/stm";
    public static String URL_DOWNLOAD_FILE = "http://" + "file.vendor.example";
    public static String PORT_81 =  ":81";
    public static String STM_DOWN =  "/stmfile/";
    public static  String stmFileDownLoadUrl = URL_DOWNLOAD_FILE+PORT_81+STM_DOWN;
}
