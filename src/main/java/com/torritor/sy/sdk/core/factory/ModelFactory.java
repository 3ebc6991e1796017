package com.torritor.sy.sdk.core.factory;

/**
 * Marker of the model interfaces that SDKInvocationHandler dispatches to.
 */
public interface ModelFactory {
}
