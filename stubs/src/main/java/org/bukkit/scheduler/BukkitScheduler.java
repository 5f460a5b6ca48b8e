// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on server ticks; a task added during a tick, or from another thread, runs from the next one on. */
public class BukkitScheduler {

    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1L, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, delay, Math.max(0L, period));
        added.add(scheduled);
        return scheduled;
    }

    /** Called by the server once a tick. */
    public void tick() {
        for (BukkitTask task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && --task.wait <= 0) {
                task.runnable.run();
                task.wait = task.period;
            }
            if (task.cancelled || task.wait <= 0) {
                tasks.remove(task);
            }
        }
    }
}
