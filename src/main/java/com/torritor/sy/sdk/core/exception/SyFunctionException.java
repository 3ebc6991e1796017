/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.torritor.sy.sdk.core.exception;

/**
 * Thrown by an SdkFactory method that the SDK does not support.
 */
public class SyFunctionException extends RuntimeException {
    public SyFunctionException(String message) {
        super(message);
    }
}
