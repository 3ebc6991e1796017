/*
 * Builds dynamic proxies for one interface and calls methods reflectively. methodInvoke unwraps
 * InvocationTargetException, so a proxy handler that uses it rethrows the target's own exception.
 * Otherwise the proxy would turn it into UndeclaredThrowableException.
 */
package com.torritor.auto.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Auto {

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> clazz, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);
    }

    /**
     * Runs the method on target; an exception it throws reaches the caller as itself.
     */
    public static Object methodInvoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
