package com.quaronia.dcvsm.client;

/**
 * The configuration of the client of one DCV Session Manager cluster.
 *
 * @param Endpoint  the URL of the Session Manager API
 * @param AuthUrl   the URL of its OAuth token service
 * @param ClientId  the client id of the portal
 * @param ClientPwd the client secret of the portal
 * @param useTLS    false to accept any certificate and host name
 */
public record SMClientConfig(String Endpoint, String AuthUrl, String ClientId, String ClientPwd, boolean useTLS) {
}
