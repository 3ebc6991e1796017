/*
 * Holds one global market plugin. install replaces any earlier plugin, and install(null) clears
 * the slot. isReadSystemParamsIntercept checks isLive before reading the config, so it returns
 * false when no plugin is installed. config() and singleInstance() need a prior install: config()
 * dereferences the stored market.
 */
package com.torritor.sy.sdk.core.plugin;

/**
 * Base of an app-market plugin; none is installed by default.
 */
public abstract class AppMarket {
    /**
     * Null until install; shared by the whole process.
     */
    private static AppMarket market;

    private final Config config;

    protected AppMarket(Config config) {
        this.config = config;
    }

    public static void install(AppMarket appMarket) {
        market = appMarket;
    }

    public static boolean isLive() {
        return market != null;
    }

    public static AppMarket singleInstance() {
        return market;
    }

    public static Config config() {
        return market.config;
    }

    /**
     * 渠道禁止读取系统参数（IMEI、Android ID、MAC）
     */
    public static boolean isReadSystemParamsIntercept() {
        return isLive() && config().isReadSystemParamsIntercept();
    }

    /**
     * The channel that a third-party platform gives.
     */
    public abstract String channelIntercept();

    /**
     * Flags fixed when the plugin is constructed; there are no setters.
     */
    public static class Config {
        private final boolean thirdPlatform;
        private final boolean readSystemParamsIntercept;

        public Config(boolean thirdPlatform, boolean readSystemParamsIntercept) {
            this.thirdPlatform = thirdPlatform;
            this.readSystemParamsIntercept = readSystemParamsIntercept;
        }

        public boolean isThirdPlatform() {
            return thirdPlatform;
        }

        public boolean isReadSystemParamsIntercept() {
            return readSystemParamsIntercept;
        }
    }
}
