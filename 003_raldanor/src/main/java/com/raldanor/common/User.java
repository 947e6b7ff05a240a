/*
 * Holds one signed-in user. The constructor sets the system username to the login name, and
 * setUsername can later change it while the login name stays as it is. The password and domain are
 * fixed once the object is built.
 */
package com.raldanor.common;

/**
 * An authenticated user: the name typed at login, the system user it maps to,
 * its password and domain.
 */
public class User {

    private String loginName;

    private String username;

    private final String password;

    private final String domain;

    public User(String loginName, String password, String domain) {
        this.loginName = loginName;
        // Until setUsername is called, both names are the same.
        this.username = loginName;
        this.password = password;
        this.domain = domain;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return username;
    }
}
