/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

public class UpdateSessionPermissionsSuccessfulResponse {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
