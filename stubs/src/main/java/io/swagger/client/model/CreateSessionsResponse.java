/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

public class CreateSessionsResponse {

    private List<Session> successfulList;

    private List<Unsuccessful> unsuccessfulList;

    public List<Session> getSuccessfulList() {
        return successfulList;
    }

    public List<Unsuccessful> getUnsuccessfulList() {
        return unsuccessfulList;
    }

    public static class Unsuccessful {

        private CreateSessionRequestData createSessionRequestData;

        private String failureReason;

        public CreateSessionRequestData getCreateSessionRequestData() {
            return createSessionRequestData;
        }

        public String getFailureReason() {
            return failureReason;
        }
    }
}
