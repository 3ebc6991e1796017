/*
 * Receives the OAID string once it is known, as through BaseMessageFactory.syncOAID.
 */
package com.torritor.sy.sdk.core.listener;

public interface RequestOAIDCallback {
    void invoke(String oaid);
}
