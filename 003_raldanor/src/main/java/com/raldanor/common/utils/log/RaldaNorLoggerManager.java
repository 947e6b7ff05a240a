package com.raldanor.common.utils.log;

/**
 * Creates the per-category loggers handed to scriptlets.
 */
public class RaldaNorLoggerManager {

    public Log getLog(String category) {
        return LogFactory.getLog(category);
    }
}
