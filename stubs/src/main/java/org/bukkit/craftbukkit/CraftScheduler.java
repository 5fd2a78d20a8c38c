/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run on the main thread in the tick they fall due (a delay of 0 means the next tick),
 * and may be queued from any thread. Async tasks run on worker threads; each tick first waits,
 * up to 5 seconds, for those already submitted, so runs are deterministic.
 */
final class CraftScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1, negative included, repeats every tick here; Bukkit turns 0 into 1
        // but runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1L, period), true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L, false);
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null || !plugin.isEnabled()) {
            // Bukkit throws IllegalArgumentException for a null plug-in and
            // IllegalPluginAccessException for a disabled one; both give IllegalStateException
            // here.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, sync, period, currentTick + Math.max(1L, delay));
        synchronized (tasks) {
            tasks.add(task);
        }
        if (!sync) {
            synchronized (running) {
                // The task goes to a worker at once, while Bukkit starts an async task only from
                // the next tick's heartbeat.
                running.add(workers.submit(() -> {
                    if (!task.cancelled) {
                        task.run();
                    }
                    remove(task);
                }));
            }
        }
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        cancel(task -> task.id == taskId);
    }

    void cancelTasks(Plugin plugin) {
        cancel(task -> task.owner == plugin);
    }

    private void cancel(Predicate<Task> which) {
        synchronized (tasks) {
            for (Task task : tasks) {
                task.cancelled |= which.test(task);
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private void remove(Task task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    void tick() {
        awaitAsync();
        long tick = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.sync && task.due <= tick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0L && !task.cancelled) {
                task.due = tick + task.period;
            } else {
                remove(task);
            }
        }
    }

    /**
     * Waits for the async tasks submitted so far (and those they submit) up to 5 seconds in all;
     * tasks still running then are no longer waited for.
     */
    private void awaitAsync() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                next = running.isEmpty() ? null : running.get(0);
            }
            if (next == null) {
                return;
            }
            try {
                next.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException exception) {
                synchronized (running) {
                    running.clear();
                }
                return;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | CancellationException ignored) {
                // Task.run reports the task's own failure.
            }
        }
    }

    void shutdown() {
        cancel(task -> true);
        awaitAsync();
        workers.shutdownNow();
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long period, long due) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.due = due;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, throwable);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }
}
