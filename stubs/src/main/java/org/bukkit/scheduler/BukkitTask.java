// Stand-in for the Paper API (not the real Paper code): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
