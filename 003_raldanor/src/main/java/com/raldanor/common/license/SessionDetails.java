/*
 * Holds one session's id, user name, authority, creation time and last-access time. All five are
 * set once by the constructor and only read afterwards.
 */
package com.raldanor.common.license;

/**
 * A signed-in HTTP session: its id, user, authority, creation and last access times (epoch milliseconds).
 */
public class SessionDetails {

    private final String id;

    private final String username;

    private final String authority;

    /**
     * Epoch milliseconds, written out as plain decimal digits by SessionDetailsList.
     */
    private final long created;

    private final long lastAccess;

    public SessionDetails(String id, String username, String authority, long created, long lastAccess) {
        this.id = id;
        this.username = username;
        this.authority = authority;
        this.created = created;
        this.lastAccess = lastAccess;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthority() {
        return authority;
    }

    public long getCreated() {
        return created;
    }

    public long getLastAccess() {
        return lastAccess;
    }
}
