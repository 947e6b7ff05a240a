/*
 * Wraps each commons-logging logger in a dynamic proxy that implements the server's Log interface,
 * so callers get the server's type while every call reaches the commons-logging delegate.
 */
package com.raldanor.common.utils.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Creates the loggers of the server, by name or by class.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        final org.apache.commons.logging.Log delegate = org.apache.commons.logging.LogFactory.getLog(name);
        return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (proxy, method, args) -> {
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the logger's own exception rather than the reflective wrapper,
                        // so callers see what the delegate threw.
                        throw e.getCause();
                    }
                });
    }
}
