package com.raldanor.common.io;

import java.io.IOException;

/**
 * Signals that a {@link LimitedReader} has read more than its limit.
 */
public class LimitExceededException extends IOException {

    private static final long serialVersionUID = 1L;

    public LimitExceededException(String message) {
        super(message);
    }
}
