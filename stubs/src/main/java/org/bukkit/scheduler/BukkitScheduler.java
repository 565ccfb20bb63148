// Stand-in for the Paper API (not the real Paper code): runs tasks on the server tick, or on
// another thread for async tasks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** A delay below one tick still waits for the next tick. */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + 1L, 0L);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Async tasks never enter the task list, so cancelTasks does not cancel them in this stub,
     * unlike Bukkit, which cancels a plugin's async tasks too.
     */
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0L, 0L);
        Thread thread = new Thread(() -> {
            if (!scheduled.isCancelled()) task.run();
        }, plugin.getName() + " async task");
        thread.start();
        return scheduled;
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs every task that is due this tick, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = new ArrayList<>();
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) due.add(task);
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancel();
            }
            try {
                task.task.run();
            } catch (RuntimeException ex) {
                System.err.println("Task of " + task.owner.getName() + " failed:");
                ex.printStackTrace();
            }
        }
    }
}
