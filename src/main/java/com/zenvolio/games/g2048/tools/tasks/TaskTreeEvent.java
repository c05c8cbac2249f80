/*
 * Task event that also names, by index, which remaining task a tree should start next.
 */
package com.zenvolio.games.g2048.tools.tasks;

public class TaskTreeEvent extends TaskEvent {

    private int nextTask;

    public TaskTreeEvent(String type, int nextTask) {
        super(type);
        this.nextTask = nextTask;
    }

    public int getNextTask() {
        return nextTask;
    }
}
