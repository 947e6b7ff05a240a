/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls, sent over HTTP by ApiClient.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.GetSessionConnectionDataResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The connection data call of the DCV Session Manager API.
 */
public class GetSessionConnectionDataApi {

    private final ApiClient apiClient;

    public GetSessionConnectionDataApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public GetSessionConnectionDataResponse getSessionConnectionData(String sessionId, String user)
            throws ApiException {
        String path = "/sessionConnectionData/" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8) + "/"
                + URLEncoder.encode(user, StandardCharsets.UTF_8);
        return apiClient.invokeAPI("GET", path, null, GetSessionConnectionDataResponse.class);
    }
}
