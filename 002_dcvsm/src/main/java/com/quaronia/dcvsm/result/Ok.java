/*
 * The successful branch of OperationResult: getError is always empty. A null value makes getValue
 * empty even though isSuccess stays true.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * A successful operation and its value.
 */
public class Ok<T, E> implements OperationResult<T, E> {

    private final T value;

    public Ok(T value) {
        this.value = value;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }

    @Override
    public Optional<E> getError() {
        return Optional.empty();
    }
}
