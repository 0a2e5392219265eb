/*
 * Wraps a task so that the thread running it first takes the given Android process priority and
 * then runs the task.
 */
package thread.naming;

/**
 * Sets the running thread's priority, then runs the task.
 */
public class ThreadPriorityRunnable implements Runnable {

    private final Runnable runnable;
    private final int priority;

    public ThreadPriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(priority);
        runnable.run();
    }
}
