package com.raldanor.common.context;

/**
 * Access to the context of the request the current thread serves.
 */
public final class ContextUtils {

    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private ContextUtils() {
    }

    public static Context getContext() {
        return CONTEXT.get();
    }

    /**
     * Drops the context of the current thread, so that the next request starts with a new one.
     */
    public static void removeContext() {
        CONTEXT.remove();
    }
}
