/*
 * Runs tasks one at a time, and each finished task chooses the next one by index. start() launches
 * the task at index 0. The completion event must be a TaskTreeEvent whose index picks among the
 * tasks still held. An empty list, or an index out of range, ends the run with an
 * all-tasks-completed event.
 */
package com.zenvolio.games.g2048.tools.tasks;

import android.util.Log;

import com.zenvolio.games.g2048.tools.events.EventDispatcher;

import java.util.ArrayList;

public class TasksTree extends Task implements EventDispatcher.EventListener<TaskTreeEvent> {

    private static final String TAG = TasksTree.class.getSimpleName();

    private ArrayList<Task> tasks = new ArrayList<Task>();

    public TasksTree(Task mainAction) {
        tasks.add(mainAction);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    @Override
    public void start() {
        nextTask(0);
    }

    @Override
    public void stop() {

    }

    private void nextTask(final int taskId) {
        if (tasks.isEmpty()) {
            Log.d(TAG, "job finished");
            this.dispatchEvent(new TaskEvent(TaskEvent.ALL_TASKS_COMPLETED));
        } else {
            // Removal shifts the later tasks down. With [A,B,C], starting A leaves [B,C], where
            // index 1 means C.
            Task task = tasks.remove(taskId);
            Log.d(TAG, "start task " + task.getClass().getSimpleName());
            task.addEventListener(TaskEvent.COMPLETED, this);
            task.start();
        }
    }

    @Override
    public void onEvent(TaskTreeEvent event) {
        Task completedTask = (Task) event.getTarget();
        Log.d(TAG, "task completed" + completedTask.getClass().getSimpleName());
        completedTask.removeEventListener(TaskEvent.COMPLETED, this);

        int nextTaskId = event.getNextTask();
        // The index must fall within the tasks left after the last removal.
        if(nextTaskId >= 0 && nextTaskId <= tasks.size() - 1) {
            nextTask(event.getNextTask());
        }else {
            Log.e(TAG, "task with id=" + nextTaskId + "not found!");
            Log.d(TAG, "job finished");
            this.dispatchEvent(new TaskEvent(TaskEvent.ALL_TASKS_COMPLETED));
        }
    }
}
