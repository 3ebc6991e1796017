/*
 * Callbacks the game implements, reached through SyGlobalUtils.event(). showSplash hands over a
 * Runnable for the game to run when its splash ends.
 */
package com.torritor.sy.sdk.core.fun;

import android.app.Activity;

import com.torritor.sy.sdk.core.entity.RoleMessage;

/**
 * Events the game answers; registered with SDKInvocationHandler.Builder.registerEvent.
 */
public interface SyEventCallback {
    void showSplash(Activity activity, Runnable done);

    void activeForPermCheck(Activity activity);

    RoleMessage getRoleMessage();
}
