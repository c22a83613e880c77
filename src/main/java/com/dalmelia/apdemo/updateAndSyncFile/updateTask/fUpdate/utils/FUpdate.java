/*
 * Empty class with no fields or methods.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fUpdate.utils;

public class FUpdate {
}
