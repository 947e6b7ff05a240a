/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

/**
 * A DCV session; the times are ISO-8601 text.
 */
public class Session {

    private String id;

    private String name;

    private String owner;

    private Server server;

    private String type;

    private String state;

    private String substate;

    private String stateReason;

    private String creationTime;

    private String lastDisconnectionTime;

    private Long numOfConnections;

    private String storageRoot;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public Server getServer() {
        return server;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public String getSubstate() {
        return substate;
    }

    public String getStateReason() {
        return stateReason;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getLastDisconnectionTime() {
        return lastDisconnectionTime;
    }

    public Long getNumOfConnections() {
        return numOfConnections;
    }

    public String getStorageRoot() {
        return storageRoot;
    }
}
