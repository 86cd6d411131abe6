/*
 * Runs tasks on cached thread pools, one per TaskType, created on first use and kept in a static
 * map; execute fires and forgets, while submit returns a Future.
 */
package kd.macc.cad.common.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks on the product's thread pools, one pool per task type.
 */
public class ThreadHelper {
    private static final Map<TaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private static ExecutorService pool(TaskType type) {
        // computeIfAbsent makes racing first calls share one pool per type; its daemon threads,
        // all named after the type in lower case, don't hold the JVM open.
        return POOLS.computeIfAbsent(type, t -> Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, t.name().toLowerCase());
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static void execute(Runnable task, TaskType type) {
        pool(type).execute(task);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return pool(type).submit(task);
    }
}
