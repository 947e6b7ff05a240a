package com.raldanor.acl;

/**
 * Thrown by {@link AuthorizationChecks} when the user lacks the right to an operation.
 */
public class UnauthorizedOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedOperationException(String message) {
        super(message);
    }
}
