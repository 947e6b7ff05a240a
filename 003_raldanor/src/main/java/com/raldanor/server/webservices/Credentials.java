package com.raldanor.server.webservices;

/**
 * A credential a web-service client signs in with: a name (such as {@code _token}) and its value.
 */
public class Credentials {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
