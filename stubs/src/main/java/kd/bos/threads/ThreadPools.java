// Stand-in for the Kingdee Cosmic platform (kd.bos): runs one-off background tasks.
package kd.bos.threads;

public class ThreadPools {

    private ThreadPools() {
    }

    /** Runs the task once on a new daemon thread of the given name. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name == null ? "executeOnce" : name);
        thread.setDaemon(true);
        thread.start();
    }
}
