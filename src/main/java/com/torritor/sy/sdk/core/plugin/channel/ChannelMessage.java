/*
 * Global slot for one channel plugin. install replaces any earlier plugin, and install(null)
 * clears it. instance() is null unless isIntercept() is true.
 */
package com.torritor.sy.sdk.core.plugin.channel;

/**
 * A channel plugin; when one is installed it gives the channel id. None is installed by default.
 */
public abstract class ChannelMessage {
    private static ChannelMessage channelMessage;

    public static void install(ChannelMessage message) {
        channelMessage = message;
    }

    public static boolean isIntercept() {
        return channelMessage != null;
    }

    public static ChannelMessage instance() {
        return channelMessage;
    }

    public abstract String channel();
}
