package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

/**
 * A DCV Session Manager session, as the portal sees it.
 */
public class Session {

    /**
     * The session types of DCV Session Manager.
     */
    public enum Type {
        VIRTUAL, CONSOLE;

        /**
         * @return true when the text names this type, in any case
         */
        public boolean is(String type) {
            return name().equalsIgnoreCase(type);
        }
    }

    /**
     * The session states of DCV Session Manager.
     */
    public enum Status {
        CREATING, READY, DELETING, DELETED, UNKNOWN;

        /**
         * @return the state as DCV Session Manager writes it
         */
        public String getName() {
            return name();
        }
    }

    private String id;
    private String name;
    private String owner;
    private String type;
    private String state;
    private String subState;
    private String stateReason;
    private long numOfConnections;
    private String storageRoot;
    private String creationTime;
    private String lastDisconnectionTime;
    private Server server;

    /**
     * @return the session of the Session Manager API model
     */
    public static Session from(io.swagger.client.model.Session swaggerSession) {
        Session session = new Session();
        session.id = swaggerSession.getId();
        session.name = swaggerSession.getName();
        session.owner = swaggerSession.getOwner();
        session.type = swaggerSession.getType();
        session.state = swaggerSession.getState();
        session.subState = swaggerSession.getSubstate();
        session.stateReason = swaggerSession.getStateReason();
        session.numOfConnections = swaggerSession.getNumOfConnections() == null ? 0 : swaggerSession.getNumOfConnections();
        session.storageRoot = swaggerSession.getStorageRoot();
        session.creationTime = swaggerSession.getCreationTime();
        session.lastDisconnectionTime = swaggerSession.getLastDisconnectionTime();
        session.server = swaggerSession.getServer() == null ? null : Server.from(swaggerSession.getServer());
        return session;
    }

    /**
     * @return the status of a state, {@code UNKNOWN} (with a warning) when the state is not one of them
     */
    public static Status lookupStatus(String status, Log log) {
        for (Status s : Status.values()) {
            if (s.getName().equalsIgnoreCase(status)) {
                return s;
            }
        }
        log.warn(String.format("Unknown DCV Session Manager session state (%s)", status));
        return Status.UNKNOWN;
    }

    public Session name(String name) {
        this.name = name;
        return this;
    }

    public Session owner(String owner) {
        this.owner = owner;
        return this;
    }

    public Session type(String type) {
        this.type = type;
        return this;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String owner() {
        return owner;
    }

    public String type() {
        return type;
    }

    public String state() {
        return state;
    }

    public String subState() {
        return subState;
    }

    public String stateReason() {
        return stateReason;
    }

    public long numOfConnections() {
        return numOfConnections;
    }

    public String storageRoot() {
        return storageRoot;
    }

    public String creationTime() {
        return creationTime;
    }

    public String lastDisconnectionTime() {
        return lastDisconnectionTime;
    }

    public Server server() {
        return server;
    }

    @Override
    public String toString() {
        return String.format("Session{id=%s, name=%s, owner=%s, type=%s, state=%s}", id, name, owner, type, state);
    }
}
