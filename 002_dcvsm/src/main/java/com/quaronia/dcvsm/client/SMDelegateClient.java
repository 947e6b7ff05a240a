/*
 * Holds one ApiClient for a Session Manager endpoint and builds the four Swagger API objects on
 * it. Each getter first goes through authorizedClient, which fetches a bearer token from the
 * AuthTokenClient on first use, or again once that client reports expiry, and sets it on the
 * shared ApiClient. All API objects share that one ApiClient, so a renewal reaches every one of
 * them.
 */
package com.quaronia.dcvsm.client;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;

/**
 * The API objects of one DCV Session Manager, authorized with a bearer token that is renewed when it expires.
 */
public class SMDelegateClient {

    /** the Session Manager API version that the client speaks */
    private static final String PROTOCOL_VERSION = "2021.0";

    private final SMClientConfig config;

    private final AuthTokenClient authTokenClient;

    private final ApiClient apiClient;

    /**
     * Null until the first authorized call, and only written inside the synchronized
     * authorizedClient.
     */
    private String token;

    public SMDelegateClient(SMClientConfig config, AuthTokenClient authTokenClient) {
        this.config = config;
        this.authTokenClient = authTokenClient;
        this.apiClient = new ApiClient().setBasePath(config.Endpoint()).setVerifyingSsl(config.useTLS());
    }

    public String getEndpoint() {
        return config.Endpoint();
    }

    public String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public SessionsApi getSessionApi() throws ApiException {
        return new SessionsApi(authorizedClient());
    }

    public GetSessionConnectionDataApi getConnectionApi() throws ApiException {
        return new GetSessionConnectionDataApi(authorizedClient());
    }

    public SessionPermissionsApi getSessionPermissionApi() throws ApiException {
        return new SessionPermissionsApi(authorizedClient());
    }

    public ServersApi getServersApi() throws ApiException {
        return new ServersApi(authorizedClient());
    }

    /**
     * Synchronized so that two threads that both see an expired token do not race on getToken and
     * setAccessToken. If getToken throws, the ApiException leaves the getter and the old token
     * stays in place.
     */
    private synchronized ApiClient authorizedClient() throws ApiException {
        if (token == null || authTokenClient.hasTokenExpired()) {
            token = authTokenClient.getToken();
            apiClient.setAccessToken(token);
        }
        return apiClient;
    }
}
