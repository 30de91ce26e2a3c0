// Stand-in for the Paper server (stubs/): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's task, this one has no task id, owner or isSync getter.
 */
public class BukkitTask {

    final Plugin owner;
    final Runnable task;
    final long period;
    long dueTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long dueTick, long period) {
        this.owner = owner;
        this.task = task;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel()         { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
