/*
 * Callback that TaskManager.endTask fires when the current task finishes.
 */
package com.dalmelia.apdemo.updateAndSyncFile.task;

public interface TaskListener {
    void onEnd(Task task);
}
