package com.zenvolio.games.g2048.tools.tasks;

import android.util.Log;

import com.zenvolio.games.g2048.tools.events.Event;
import com.zenvolio.games.g2048.tools.events.EventDispatcher;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs queued tasks with a limit on how many run at once, and starts the next one when a task
 * completes.
 */
public final class TasksQueue extends Task implements
		EventDispatcher.EventListener {
	private static final String TAG = TasksQueue.class.getSimpleName();

	/**
	 * Holds one less than the concurrency cap, because execute() compares with <=. For example,
	 * TasksQueue(3) stores 2, and up to 3 tasks run.
	 */
	private int maxRunningTasks = 0;
	private ArrayList<Task> tasks = new ArrayList<Task>();
	private ArrayList<Task> runningTasks = new ArrayList<Task>();

	public TasksQueue() {
		maxRunningTasks = 1;
	}

	public TasksQueue(int maxRunningTasks) {

		// Any argument of 1 or less gives 0, which means one task at a time.
		this.maxRunningTasks = maxRunningTasks - 1;
		if (this.maxRunningTasks < 0)
			this.maxRunningTasks = 0;
	}


	/**
	 * Fills free slots in FIFO order. It also fires ALL_TASKS_COMPLETED when nothing is queued or
	 * running, including on a queue that never had tasks.
	 */
	protected void execute() {
		while (runningTasks.size() <= maxRunningTasks && tasks.size() > 0) {

			Task task = tasks.remove(0);
			runningTasks.add(task);
			runTask(task);
		}

		if (tasks.size() == 0 && runningTasks.size() == 0) {
			Log.d(TAG , "job finished");
			this.dispatchEvent(new TaskEvent(TaskEvent.ALL_TASKS_COMPLETED));
		}
	}

	private void runTask(Task task) {
		// Tasks already marked running are not started or subscribed a second time.
		if (!task.isRunning()) {
			Log.d(TAG, "task " + task.getClass().getSimpleName()
					+ "is not running");
			activateTask(task);
			task.start();
		}
	}

	/**
	 * Restarts only tasks not marked running, and only if the queue itself is running. It walks a
	 * copy, so a task that completes as it starts can leave the list.
	 */
	private void resume() {
		if (isRunning()) {
			for (Task task : getRunningTasks()) {
				runTask(task);
			}
		}		
	}

	protected void activateTask(Task task) {
		task.addEventListener(TaskEvent.COMPLETED, this);
		task.addEventListener(TaskEvent.CANCELED, this);
		task.setIsRunning(true);
		Log.d(TAG, "task " + task.getClass().getSimpleName() + "activated");
	}

	protected void deactivateTask(Task task) {
		task.removeEventListener(TaskEvent.COMPLETED, this);
		task.removeEventListener(TaskEvent.CANCELED, this);
		task.setIsRunning(false);
		Log.d(TAG, "task " + task.getClass().getSimpleName() + "deactivated");
	}

	/**
	 * The running flag is set before resume(), so tasks that stop() left in runningTasks start
	 * again; on a first start there are none.
	 */
	@Override
	public void start() {
		this.setIsRunning(true);
		resume();
		execute();

	}

	@Override
	public void stop() {
		// Running tasks stay in runningTasks, so a later start() can resume them.
		for (Task task : runningTasks) {
			deactivateTask(task);
			task.stop();
		}
			
		this.setIsRunning(false);
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	/**
	 * A queued task leaves the queue; only tasks in runningTasks are unsubscribed. With stop set,
	 * stop() is called even on a task that was never running.
	 */
	public void removeTask(Task task, boolean stop) {
		tasks.remove(task);
		if (runningTasks.contains(task)) {
			runningTasks.remove(task);
			deactivateTask(task);
		}
		
		if (stop) {
			Log.d(TAG, "task " + task.getClass().getSimpleName() + " was stopped");
			task.stop();
		}
	}

	public void onEvent(Event event) {
		Task task = (Task) event.getTarget();
		String type = event.getType();
		// The removal must happen before execute() so the freed slot can take the next queued
		// task.
		if (type.equals(TaskEvent.COMPLETED)) {
			removeTask(task,true);
			this.dispatchEvent(event);
			execute();
			Log.d(TAG, "task " + task.getClass().getSimpleName() + " completed");
		} else if (type.equals(TaskEvent.CANCELED)) {
			removeTask(task,false);
			this.dispatchEvent(event);
			execute();
			Log.d(TAG, "task " + task.getClass().getSimpleName() + " canceled");
		}
	}

	/**
	 * Returns a copy, so callers cannot change the queue's own list.
	 */
	public LinkedList<Task> getRunningTasks() {
		return new LinkedList<Task>(runningTasks);
	}
}
