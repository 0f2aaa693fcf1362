package com.alvero.jms.engine.core;

import java.lang.reflect.Method;

/**
 * Starts virtual threads where the running Java has them. Thread.startVirtualThread is looked up
 * at run time, so the library builds for Java 17 and still uses virtual threads on 21 and later.
 */
public final class JMSThreadFactory {
    private static final Method _startVirtualThread = findStartVirtualThread();

    private JMSThreadFactory() {
    }

    public static boolean isVirtualThreadsSupported() {
        return _startVirtualThread != null;
    }

    public static Thread startVirtualThread(Runnable task) {
        try {
            return (Thread) _startVirtualThread.invoke(null, task);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("Virtual threads are not supported", e);
        }
    }

    private static Method findStartVirtualThread() {
        try {
            return Thread.class.getMethod("startVirtualThread", Runnable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
