/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls, sent over HTTP by ApiClient.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;

/**
 * The server call of the DCV Session Manager API.
 */
public class ServersApi {

    private final ApiClient apiClient;

    public ServersApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DescribeServersResponse describeServers(DescribeServersRequestData body) throws ApiException {
        return apiClient.invokeAPI("POST", "/describeServers", body, DescribeServersResponse.class);
    }
}
