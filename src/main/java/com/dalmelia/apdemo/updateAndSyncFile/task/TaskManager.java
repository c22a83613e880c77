/*
 * Runs update tasks one at a time from a FIFO queue through a lazily created singleton. addTask
 * attaches a shared listener and rejects a task whose type is already current or queued.
 * startDoTask polls the head, marks it as current and starts it. When a task's owner calls
 * endTask, the listener clears the current task, records it as done and starts the next queued
 * task. The exception is when an app update ends while the keep-alive link is down; then the whole
 * queue is cleared.
 */
package com.dalmelia.apdemo.updateAndSyncFile.task;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.util.LogMgr;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class TaskManager {
    String Tag = "TaskManager";
    private static TaskManager instance;
    //队列任务
    private Queue<Task> taskQueue;
    //已完成的task
    private Set<Task> doneTasks;
    //当前任务
    private Task mCurrentTask;

    /**
     * Each queued task gets this same listener, so the logic for moving to the next task lives
     * only here.
     */
    private TaskListener mTaskListener = new TaskListener() {

        @Override
        public void onEnd(Task task) {
            LogMgr.d(Tag + "--》onEnd-->" + task.getTaskType().name());
            // The current task is cleared before the next task is polled, so getFirstTaskToDo can
            // set the new one.
            setUpCurrentTask(null);
            addDoneTask(task);
            if (task == null) {
                return;
            }
            if (task.getTaskType() == TaskEnum.APP_UPDATE) {
                // After an app update, the remaining tasks run only if the keep-alive connection
                // is still up.
                if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                    getFirstTaskToDo();
                } else {
                    //贯通连接断开则停掉后面的升级
                    clearTask();
                }
            } else if (task.getTaskType() == TaskEnum.LOCAL_FILE_SYNC) {
                getFirstTaskToDo();
            } else if (task.getTaskType() == TaskEnum.STM32) {
                getFirstTaskToDo();
            } else if (task.getTaskType() == TaskEnum.STM8) {
                getFirstTaskToDo();
            } else if (task.getTaskType() == TaskEnum.SERVER_FILE_SYNC) {
                getFirstTaskToDo();
            }
        }
    };

    private TaskManager() {
        taskQueue = new LinkedList<>();
        doneTasks = new HashSet<>();
    }

    public Queue<Task> getTaskQueue() {
        return taskQueue;
    }

    /**
     * The instance is created on the first call and reused on every later call.
     */
    public static TaskManager getTaskManager() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * 判断taskType是否表示已存在的队列中
     *
     * @param task
     * @return
     */
    public boolean isTaskExist(Task task) {
        // Tasks are matched by type against the current task and the queue. The done set is not
        // checked, so a type that already finished can be queued again.
        if (task.equals(getCurrentTask())) {
            return true;
        }
        for (Task task_item : taskQueue) {
            if (task_item.equals(task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否已经实行过的task
     *
     * @param task
     * @return
     */
    private boolean isTaskDone(Task task) {
        // Matches by task type against every task recorded as finished since the last clear.
        for (Task task_item : doneTasks) {
            if (task_item.equals(task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除任务队列中的任务
     *
     * @param te
     * @return
     */
    public boolean removeTask(TaskEnum te) {
        if (taskQueue != null) {
            // Removes the first queued task of type te, unless the running task has that same
            // type. It returns right after the removal, so the loop does not continue over the
            // modified queue.
            for (Task task : taskQueue) {
                if (task.getTaskType() == te) {
                    if (mCurrentTask == null || mCurrentTask.getTaskType() != te) {
                        taskQueue.remove(task);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addTask(Task task) {
        // A task whose type is already current or queued is silently dropped, and it never
        // receives the listener.
        if (taskQueue != null && !isTaskExist(task)) {
            task.addTaskListener(mTaskListener);
            taskQueue.offer(task);
        }

    }

    /**
     * 是否开始执行队列中的任务
     */
    public void startDoTask() {
        {
            // Only one task runs at a time. A call while a task is current has no effect.
            if (getCurrentTask() != null) {
                return;
            }
            getFirstTaskToDo();
        }
    }

    private void getFirstTaskToDo() {
        if (taskQueue != null && !taskQueue.isEmpty()) {
            Task tmpTask;
            tmpTask = taskQueue.poll();
            // The task is marked as current before startTask, so an endTask called from inside
            // startTask still finds it.
            setUpCurrentTask(tmpTask);
            tmpTask.startTask();
            LogMgr.d(Tag + "--》start-->" + tmpTask.getTaskType().name());
        }
    }

    public void addTask(List<Task> tasks) {

        // A null or empty list adds nothing. Otherwise each task goes through the single-task
        // addTask and its duplicate check.
        if (taskQueue != null && tasks != null && tasks.size() > 0) {
            for (Task task : tasks) {
                addTask(task);
            }
        }

    }

    public void clearTask() {

        if (taskQueue != null) {
            // Empties the queue and the done set and clears the current task. Nothing is called on
            // a task that is still running.
            taskQueue.clear();
            setUpCurrentTask(null);
            clearDoneTask();
        }

    }

    public void clearDoneTask() {
        if (doneTasks != null) {
            doneTasks.clear();
        }
    }

    public synchronized Task getCurrentTask() {
        return mCurrentTask;
    }

    /**
     * 结束当前任务
     */
    public synchronized boolean endTask() {
        if (mCurrentTask != null) {
            // Hands off to the shared listener, which records the task and starts the next one.
            // The method returns false when no task is current.
            mCurrentTask.getTaskListener().onEnd(mCurrentTask);
            return true;
        }
        return false;
    }

    private synchronized boolean hasRunningTask() {
        return mCurrentTask == null;

    }

    private synchronized void setUpCurrentTask(Task task) {
        mCurrentTask = task;

    }

    private void addDoneTask(Task task) {
        doneTasks.add(task);
    }

}
