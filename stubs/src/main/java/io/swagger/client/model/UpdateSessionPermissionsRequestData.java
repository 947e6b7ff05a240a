/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

public class UpdateSessionPermissionsRequestData {

    private String sessionId;

    private String owner;

    private String permissionsFile;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @param permissionsFile the DCV permissions file, base64 encoded
     */
    public void setPermissionsFile(String permissionsFile) {
        this.permissionsFile = permissionsFile;
    }
}
