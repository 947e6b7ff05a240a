package com.quaronia.dcvsm.client;

import io.swagger.client.ApiException;

/**
 * Source of the bearer tokens of a DCV Session Manager.
 */
public interface AuthTokenClient {

    /**
     * @return true when the last token should be renewed
     */
    boolean hasTokenExpired();

    /**
     * @return a new token
     */
    String getToken() throws ApiException;
}
