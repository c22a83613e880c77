/*
 * Callback with a success path receiving a saved file path and a failure path receiving a message.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

public interface GetJsonFileInterface {
   void onSuccess(String saveFilePath);
   void onFailure(String message);
}
