/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

public class UpdateSessionPermissionsResponse {

    private List<UpdateSessionPermissionsSuccessfulResponse> successfulList;

    private List<UnsuccessfulResponse> unsuccessfulList;

    public List<UpdateSessionPermissionsSuccessfulResponse> getSuccessfulList() {
        return successfulList;
    }

    public List<UnsuccessfulResponse> getUnsuccessfulList() {
        return unsuccessfulList;
    }
}
