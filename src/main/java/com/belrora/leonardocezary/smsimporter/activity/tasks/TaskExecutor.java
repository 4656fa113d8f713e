/*
 * Runs Callable tasks on one process-wide thread pool and relays their progress Messages to a
 * single weakly held listener. submit hands a task to the pool and keeps its Future; awaitAll
 * later blocks on those futures in submission order. InsertSmsTask calls dispatchMessage from its
 * pool thread, so onMessage runs on that thread.
 */
package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private static TaskExecutor INSTANCE = new TaskExecutor();
    private static int cpuCount;
    private final BlockingQueue<Runnable> taskQueue;
    private final ExecutorService executor;
    private WeakReference<MessageListener> listenerRef;
    private List<Future> futures;

    private TaskExecutor() {
        futures = new ArrayList<>();

        taskQueue = new LinkedBlockingQueue<Runnable>();
        cpuCount = Runtime.getRuntime().availableProcessors();

        // Because the LinkedBlockingQueue has no bound, tasks beyond cpuCount wait in the queue
        // instead of growing the pool toward cpuCount * 2, and the one-second keep-alive applies
        // only to threads above the core count.
        executor = new ThreadPoolExecutor(cpuCount,
                cpuCount * 2,
                1,
                KEEP_ALIVE_UNIT,
                taskQueue,
                new BackgroundThreadFactory());
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void dispatchMessage(Message message) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onMessage(message);
    }

    /**
     * Replaces any earlier listener, so only one receives messages; once it is garbage-collected,
     * dispatchMessage drops messages without notice.
     */
    public void setListener(MessageListener handler) {
        this.listenerRef = new WeakReference<>(handler);
    }

    public void submit(Callable task) {
        Future future = executor.submit(task);
        futures.add(future);
    }

    /**
     * Blocks until every future submitted so far is done. The list is never cleared; a failed task
     * is printed and the wait goes on with the rest.
     */
    public void awaitAll() {
        for (Future future: futures) {
            try {
                future.get();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
            catch(ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
}
