package com.raldanor.common.service;

/**
 * An SDF cannot be read or parsed.
 */
public class SdfParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SdfParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
