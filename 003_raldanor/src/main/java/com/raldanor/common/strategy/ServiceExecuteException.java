package com.raldanor.common.strategy;

/**
 * A service or spooler operation failed.
 */
public class ServiceExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
