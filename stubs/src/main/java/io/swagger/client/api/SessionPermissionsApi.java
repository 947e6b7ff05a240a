/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls, sent over HTTP by ApiClient.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;

import java.util.List;

/**
 * The session permissions call of the DCV Session Manager API.
 */
public class SessionPermissionsApi {

    private final ApiClient apiClient;

    public SessionPermissionsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public UpdateSessionPermissionsResponse updateSessionPermissions(List<UpdateSessionPermissionsRequestData> body)
            throws ApiException {
        return apiClient.invokeAPI("PUT", "/sessionPermissions", body, UpdateSessionPermissionsResponse.class);
    }
}
