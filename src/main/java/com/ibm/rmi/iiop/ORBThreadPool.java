/*
 * The ORB's worker pool: received requests run here when the ORB's work-queue setting is on, so
 * a connection's reader thread goes back to reading (and a servant may call back over the same
 * connection). Threads are daemons, made as needed and kept a minute when idle.
 */
package com.ibm.rmi.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESOURCES;

public class ORBThreadPool {

    private final ExecutorService pool;

    public ORBThreadPool(final String name) {
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + " " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the work on a pool thread. */
    public void startWorkerThread(Runnable work) {
        try {
            pool.execute(work);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            throw new NO_RESOURCES("ORB worker pool is shut down", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public void shutdown() {
        pool.shutdown();
    }
}
