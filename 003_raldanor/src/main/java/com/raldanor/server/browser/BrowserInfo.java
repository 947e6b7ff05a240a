package com.raldanor.server.browser;

import java.util.Properties;

/**
 * What the server knows of the requesting browser, handed to the XSL as parameters.
 */
public class BrowserInfo {

    private final String userAgent;

    private final String name;

    BrowserInfo(String userAgent, String name) {
        this.userAgent = userAgent;
        this.name = name;
    }

    public void writeTo(Properties p) {
        p.setProperty("browser.user-agent", userAgent);
        p.setProperty("browser.name", name);
    }
}
