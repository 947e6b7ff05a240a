package com.quaronia.dcvsm.delegate.iaml;

/**
 * An IaML adapter could not give the sessions asked for.
 */
public class IaMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public IaMLException(String message) {
        super(message);
    }
}
