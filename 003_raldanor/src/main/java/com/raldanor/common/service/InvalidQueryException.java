package com.raldanor.common.service;

/**
 * A spooler query cannot be parsed.
 */
public class InvalidQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidQueryException(String message) {
        super(message);
    }
}
