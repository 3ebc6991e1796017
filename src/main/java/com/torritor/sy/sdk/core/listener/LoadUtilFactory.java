/*
 * For objects that receive the shared UtilFactory through a setter.
 */
package com.torritor.sy.sdk.core.listener;

import com.torritor.sy.sdk.core.factory.UtilFactory;

public interface LoadUtilFactory {
    void setUtilFactory(UtilFactory utilFactory);
}
