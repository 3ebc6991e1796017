/*
 * Immutable init options handed to ActivityInit.init; it holds only whether a splash screen should
 * be shown.
 */
package com.torritor.sy.sdk.core.entity;

public class SyInitConfig {
    private final boolean showSplash;

    public SyInitConfig(boolean showSplash) {
        this.showSplash = showSplash;
    }

    public boolean isShowSplash() {
        return showSplash;
    }
}
