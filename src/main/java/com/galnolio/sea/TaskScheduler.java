/*
 * Keeps registered Runnables in a list and runs all of them, in the order they were registered,
 * each time trigger is called.
 */
package com.galnolio.sea;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tasks that the app registered (the SDK's upload work, which the app owns) whenever a
 * response asks for them.
 */
public class TaskScheduler {

    private static final TaskScheduler INSTANCE = new TaskScheduler();

    /**
     * CopyOnWriteArrayList lets schedule add tasks while trigger is looping without
     * ConcurrentModificationException; a task added during a run is not seen by that run.
     */
    private final List<Runnable> tasks = new CopyOnWriteArrayList<>();

    private TaskScheduler() {
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs each registered task at once, on the caller's thread.
     */
    public void trigger() {
        for (Runnable task : tasks) {
            // An exception from one task leaves the loop, so the tasks after it do not run.
            task.run();
        }
    }
}
