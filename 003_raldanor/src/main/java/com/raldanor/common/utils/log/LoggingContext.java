package com.raldanor.common.utils.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread diagnostic context: the uri, service and sdf of the request being served.
 */
public final class LoggingContext {

    private static final ThreadLocal<LoggingContext> CURRENT = ThreadLocal.withInitial(LoggingContext::new);

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private LoggingContext() {
    }

    public static LoggingContext getCurrentLoggingContext() {
        return CURRENT.get();
    }

    /**
     * Starts an empty context for the request the current thread serves.
     */
    public static void reset() {
        CURRENT.remove();
    }

    public void add(String key, Object value) {
        values.put(key, value);
    }
}
