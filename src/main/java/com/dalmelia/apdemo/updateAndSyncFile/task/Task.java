/*
 * Abstract base for queued update work. Subclasses implement startTask, and TaskManager attaches
 * its listener through the package-private addTaskListener. Tasks compare equal when their task
 * types match, so the manager treats two tasks of one type as duplicates.
 */
package com.dalmelia.apdemo.updateAndSyncFile.task;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;

public abstract class Task {

    public Task() {
    }

    private TaskListener mListener;
    private TaskEnum mTaskType;

    abstract public void startTask();

    void addTaskListener(TaskListener listener) {
        this.mListener = listener;
    }

    public TaskListener getTaskListener() {
        return mListener;
    }

    public void setTaskType(TaskEnum taskType) {
        mTaskType = taskType;
    }

    public TaskEnum getTaskType() {
        return mTaskType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Task) {
            Task pkgBean = (Task) obj;
            if (pkgBean.getTaskType() == this.mTaskType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: tasks with no type all hash to 0 and compare equal to each other.
        return mTaskType == null ? 0 : mTaskType.hashCode();
    }

}
