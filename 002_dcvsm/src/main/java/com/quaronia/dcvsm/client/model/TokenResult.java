package com.quaronia.dcvsm.client.model;

/**
 * The answer of an OAuth token service, as JSON names it.
 */
public class TokenResult {

    public String access_token;

    /** the lifetime of the token, in seconds */
    public int expires_in;
}
