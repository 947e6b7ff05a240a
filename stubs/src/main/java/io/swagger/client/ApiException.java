/*
 * Stand-in for io.swagger.client.ApiException of the generated DCV Session Manager API client,
 * which no registry serves: only the members that 002_dcvsm calls.
 */
package io.swagger.client;

/**
 * A failed call of the DCV Session Manager API: the HTTP code (0 when there is none) and its reason phrase.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public ApiException(String message) {
        this(0, message);
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
