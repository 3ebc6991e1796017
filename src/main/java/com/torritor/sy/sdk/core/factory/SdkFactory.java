package com.torritor.sy.sdk.core.factory;

import com.torritor.sy.sdk.core.listener.ActivityInit;

/**
 * The caller's SDK implementation, handed to SDKInvocationHandler.Builder.
 */
public interface SdkFactory extends ActivityInit, ActivityLifecycle {
}
