/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls, sent over HTTP by ApiClient.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotsResponse;

import java.util.List;

/**
 * The session calls of the DCV Session Manager API.
 */
public class SessionsApi {

    private final ApiClient apiClient;

    public SessionsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Only the plain blocking call exists. The generated API also offers WithHttpInfo and Async
     * variants of each call, and none of them are present here.
     */
    public DescribeSessionsResponse describeSessions(DescribeSessionsRequestData body) throws ApiException {
        return apiClient.invokeAPI("POST", "/describeSessions", body, DescribeSessionsResponse.class);
    }

    public CreateSessionsResponse createSessions(List<CreateSessionRequestData> body) throws ApiException {
        return apiClient.invokeAPI("POST", "/createSessions", body, CreateSessionsResponse.class);
    }

    public DeleteSessionsResponse deleteSessions(List<DeleteSessionRequestData> body) throws ApiException {
        return apiClient.invokeAPI("POST", "/deleteSessions", body, DeleteSessionsResponse.class);
    }

    public GetSessionScreenshotsResponse getSessionScreenshots(List<GetSessionScreenshotRequestData> body)
            throws ApiException {
        return apiClient.invokeAPI("POST", "/getSessionScreenshots", body, GetSessionScreenshotsResponse.class);
    }
}
