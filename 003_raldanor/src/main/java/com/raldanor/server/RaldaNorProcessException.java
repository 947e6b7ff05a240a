package com.raldanor.server;

/**
 * An error of the request itself (no SDF, not XML, unknown service), shown on the
 * error page without being logged as a server error.
 */
public class RaldaNorProcessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RaldaNorProcessException(String message) {
        super(message);
    }
}
