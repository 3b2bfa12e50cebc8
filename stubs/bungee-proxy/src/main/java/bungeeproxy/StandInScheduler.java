/*
 * Part of the stand-in for the BungeeCord proxy (a host program, not served): a TaskScheduler that
 * really runs delayed and repeating tasks on a small thread pool. A task that throws is logged and,
 * when repeating, keeps its schedule.
 */
package bungeeproxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class StandInScheduler implements TaskScheduler {

    /**
     * Tasks share two daemon threads here, so at most two run at once, whereas BungeeCord runs
     * each task on its owner plug-in's executor service.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Proxy scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private final class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private volatile ScheduledFuture<?> future;

        Task(Plugin owner, Runnable runnable) {
            this.owner = owner;
            this.runnable = runnable;
        }

        void run() {
            if (!tasks.containsKey(id)) {
                return;
            }
            try {
                runnable.run();
            } catch (RuntimeException exception) {
                owner.getLogger().log(Level.WARNING, "Task " + id + " failed: " + exception);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return runnable;
        }

        @Override
        public void cancel() {
            StandInScheduler.this.cancel(this);
        }
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                cancel(task);
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, TimeUnit unit) {
        Task task = new Task(owner, runnable);
        tasks.put(task.id, task);
        task.future = executor.schedule(() -> {
            task.run();
            tasks.remove(task.id);
        }, delay, unit);
        return task;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
        Task task = new Task(owner, runnable);
        tasks.put(task.id, task);
        task.future = executor.scheduleAtFixedRate(task::run, delay, period, unit);
        return task;
    }

    @Override
    public Unsafe unsafe() {
        // This throws here, whereas BungeeCord's scheduler gives an Unsafe view.
        throw new UnsupportedOperationException("The stand-in proxy has no unsafe scheduler access");
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
