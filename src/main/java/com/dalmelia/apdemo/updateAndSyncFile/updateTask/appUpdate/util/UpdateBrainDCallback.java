/*
 * Callback pair that reports a string result on success or an error message on failure.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

public interface UpdateBrainDCallback {

	void onSuccessCallback(String result);

	void onFailCallback(String errorMessage);


}
