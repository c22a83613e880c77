package com.dalmelia.apdemo.updateAndSyncFile.enums;

/**
 * Task types. Task.equals compares only this type, so same-type tasks count as duplicates.
 */
public enum TaskEnum {
    //App 升级
    APP_UPDATE,
    //F12升级
    F12_UPDATE,
    //stm32升级
    STM32,
    //stm8升级
    STM8,

    LOCAL_FILE_SYNC,
    SERVER_FILE_SYNC

}
