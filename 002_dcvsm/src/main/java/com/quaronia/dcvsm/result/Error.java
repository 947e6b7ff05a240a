/*
 * The failed branch of OperationResult: isSuccess is always false and getValue is always empty.
 * getError is empty too when the error given is null.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * A failed operation and its error.
 */
public class Error<T, E> implements OperationResult<T, E> {

    private final E error;

    public Error(E error) {
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public Optional<T> getValue() {
        return Optional.empty();
    }

    @Override
    public Optional<E> getError() {
        return Optional.ofNullable(error);
    }
}
