/*
 * A small stand-in for the hosting server's runtime: the named thread pools of the server. A
 * plain JVM has none configured, so every lookup finds nothing.
 */
package com.ibm.wsspi.runtime;

public class ThreadPoolRepository {

    /**
     * @return the pool of that name, or null if none is configured
     */
    public ThreadPool getThreadPool(String name) {
        return null;
    }
}
