// Stand-in server: the scheduler. Sync tasks run on the main thread when it ticks; async tasks on a thread pool.
package com.example.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>((a, b) -> a.nextTick != b.nextTick
            ? Long.compare(a.nextTick, b.nextTick) : Integer.compare(a.id, b.id));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The thread that created the scheduler counts as main until setMainThread changes it; tick()
     * runs due tasks on whichever thread calls it, with no check.
     */
    private volatile Thread mainThread = Thread.currentThread();
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = nextId.getAndIncrement();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;
        ScheduledFuture<?> future;

        Task(Plugin plugin, Runnable runnable, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", t);
            }
        }
    }

    public void setMainThread(Thread thread) { mainThread = thread; }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    public synchronized long getCurrentTick() { return currentTick; }

    /** Advances the clock one tick and runs every sync task that is due, on the calling (main) thread. */
    public void tick() {
        List<Task> run = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!due.isEmpty() && due.peek().nextTick <= currentTick) run.add(due.poll());
        }
        for (Task task : run) {
            if (!tasks.containsKey(task.id)) continue;
            task.run();
            synchronized (this) {
                if (task.period > 0 && tasks.containsKey(task.id)) {
                    task.nextTick = currentTick + task.period;
                    due.add(task);
                } else {
                    tasks.remove(task.id);
                }
            }
        }
    }

    private synchronized Task sync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period <= 0 ? 0 : period);
        task.nextTick = currentTick + Math.max(1, delay);
        tasks.put(task.id, task);
        due.add(task);
        return task;
    }

    private Task async(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        tasks.put(task.id, task);
        // Async delays and periods are wall-clock time at 50 ms per tick, and these tasks run
        // whether or not tick() is called; a Bukkit server counts them in server ticks. For
        // example, delay 20 waits 1000 ms.
        long delayMs = Math.max(0, delay) * 50;
        task.future = period > 0
                ? async.scheduleAtFixedRate(task::run, delayMs, period * 50, TimeUnit.MILLISECONDS)
                : async.schedule(() -> {
                    tasks.remove(task.id);
                    task.run();
                }, delayMs, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, task, 0, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task == null) return;
        due.remove(task);
        if (task.future != null) task.future.cancel(false);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.plugin == plugin) cancelTask(task.id);
        }
    }

    public void shutdown() { async.shutdownNow(); }
}
