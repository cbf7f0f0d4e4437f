/*
 * A small stand-in for the hosting server's channel framework: hands out the one framework
 * instance of this JVM.
 */
package com.ibm.wsspi.channel.framework;

public final class ChannelFrameworkFactory {

    private static final ChannelFramework FRAMEWORK = new ChannelFramework();

    private ChannelFrameworkFactory() {
    }

    public static ChannelFramework getChannelFramework() {
        return FRAMEWORK;
    }
}
