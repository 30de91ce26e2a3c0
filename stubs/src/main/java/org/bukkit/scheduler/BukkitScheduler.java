// Stand-in for the Paper server (stubs/): sync tasks run on the main thread's ticks, async ones on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 or less runs the task once. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Paper repeats a period of 0 every tick; only a negative period runs once there.
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task is not kept in tasks, so cancelTasks misses it, unlike Paper.
        BukkitTask scheduled = new BukkitTask(plugin, task, 0, 0);
        Thread thread = new Thread(() -> {
            if (!scheduled.isCancelled()) task.run();
        }, "Async task");
        thread.setDaemon(true);
        thread.start();
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Host: advances one tick and runs the sync tasks due, on the calling (main) thread. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.dueTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (task.period > 0) task.dueTick += task.period; else task.cancel();
        }
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }
}
