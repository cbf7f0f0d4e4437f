/*
 * A small stand-in for the hosting server's channel framework: the framework object, here only
 * the owner of the default thread pool that channels use for their work.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.runtime.ThreadPool;

public class ChannelFramework {

    private final ThreadPool defaultPool = new ThreadPool("ChannelFramework.default");

    ChannelFramework() {
    }

    public ThreadPool getDefaultThreadPool() {
        return defaultPool;
    }
}
