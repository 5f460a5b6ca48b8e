// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit.scheduler;

/** A scheduled task: runs when its wait has counted down, then every period ticks (0: once). */
public class BukkitTask {

    final Runnable runnable;
    final long period;
    long wait;
    volatile boolean cancelled;

    BukkitTask(Runnable runnable, long delay, long period) {
        this.runnable = runnable;
        this.wait = Math.max(1L, delay);
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
