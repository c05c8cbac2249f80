/*
 * Event that carries a task lifecycle type (completed, canceled, progress or whole queue finished)
 * and, optionally, the task it concerns. The one-argument constructor leaves the task null.
 */
package com.zenvolio.games.g2048.tools.tasks;

import com.zenvolio.games.g2048.tools.events.Event;

public class TaskEvent extends Event {

	public static final String COMPLETED = "completed";
	public static final String CANCELED = "canceled";
	public static final String ON_PROGRESS = "onProgress";
    public static final String ALL_TASKS_COMPLETED = "queueCompleted";

	Task task;

	public Task getTask() {
		return task;
	}
	
	public TaskEvent(String type, Task task) {
		super(type);
		this.task = task;
	}

	public TaskEvent(String type) {
		super(type);
	}
}
