/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

/**
 * A session that a request could not handle, and why.
 */
public class UnsuccessfulResponse {

    private String sessionId;

    private String failureReason;

    public String getSessionId() {
        return sessionId;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
