/*
 * A fluent holder for the result of a connect call. Its setters return this so that the session,
 * token and user can be set in one chain, and its getters return the last value set, or null when
 * it was never set.
 */
package com.quaronia.dcvsm.client.model;

/**
 * What a user needs to connect to a session: the session and its connection token.
 */
public class SessionConnectionData {

    private Session session;
    private String connectionToken;
    private String userId;

    public SessionConnectionData session(Session session) {
        this.session = session;
        return this;
    }

    public SessionConnectionData connectionToken(String connectionToken) {
        this.connectionToken = connectionToken;
        return this;
    }

    public SessionConnectionData userId(String userId) {
        this.userId = userId;
        return this;
    }

    public Session session() {
        return session;
    }

    public String connectionToken() {
        return connectionToken;
    }

    public String userId() {
        return userId;
    }
}
