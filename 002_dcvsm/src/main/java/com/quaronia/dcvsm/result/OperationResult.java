package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * The result of an operation: its value when it succeeded, else its error.
 */
public interface OperationResult<T, E> {

    boolean isSuccess();

    Optional<T> getValue();

    Optional<E> getError();
}
