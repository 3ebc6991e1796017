package com.torritor.sy.sdk.core.utils;

import com.torritor.auto.service.Auto;

import java.lang.reflect.Method;

/**
 * Thin wrappers over Auto.methodInvoke. invokeThrow passes the method's own exception through.
 * invoke prints any failure, including a wrong argument count or an access error, and returns
 * null. A void method also yields null.
 */
public class Reflect {

    /**
     * Any throwable is printed and null returned.
     */
    public static Object invoke(Method method, Object[] args, Object target) {
        try {
            return invokeThrow(method, args, target);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The method's own exception is rethrown as itself, not wrapped.
     */
    public static Object invokeThrow(Method method, Object[] args, Object target) throws Throwable {
        return Auto.methodInvoke(target, method, args);
    }
}
