package com.raldanor.server.webservices;

import com.raldanor.common.User;

/**
 * A web-service session: its id and the user it was opened for.
 */
public class Session {

    private final String id;

    private final User user;

    Session(String id, User user) {
        this.id = id;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    User getUser() {
        return user;
    }
}
