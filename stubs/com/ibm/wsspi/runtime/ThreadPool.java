/*
 * A small stand-in for the hosting server's runtime thread pool: runs work on daemon threads of
 * an unbounded cached pool.
 */
package com.ibm.wsspi.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final ExecutorService executor;

    public ThreadPool(final String name) {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * @return 0 when the work was accepted, -1 when it was refused
     */
    public int execute(Runnable work) {
        try {
            executor.execute(work);
            return 0;
        } catch (RejectedExecutionException e) {
            return -1;
        }
    }
}
