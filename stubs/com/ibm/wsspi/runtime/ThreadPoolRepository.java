/*
 * A small stand-in for the hosting server's runtime: the named thread pools of the server. A
 * plain JVM has none configured, so every lookup finds nothing.
 */
package com.ibm.wsspi.runtime;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadPoolRepository {

    private final ConcurrentHashMap<String, ThreadPool> pools = new ConcurrentHashMap<>();

    /**
     * @return the pool of that name, or null if none is configured
     */
    public ThreadPool getThreadPool(String name) {
        return pools.get(name);
    }
}
