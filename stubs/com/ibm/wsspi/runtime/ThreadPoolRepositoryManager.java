/*
 * A small stand-in for the hosting server's runtime: access to the JVM's thread pool repository.
 */
package com.ibm.wsspi.runtime;

public final class ThreadPoolRepositoryManager {

    private static final ThreadPoolRepository REPOSITORY = new ThreadPoolRepository();

    private ThreadPoolRepositoryManager() {
    }

    public static ThreadPoolRepository getThreadPoolRepository() {
        return REPOSITORY;
    }
}
