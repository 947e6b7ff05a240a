/*
 * Matches the User-Agent header against a fixed list of tokens; the first match gives the
 * lower-cased name.
 */
package com.raldanor.server.browser;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the browser from the request's User-Agent.
 */
public final class DetectBrowser {

    /**
     * Order matters: Edge's agent string also contains "Chrome" and "Safari", so the narrower
     * tokens come first.
     */
    private static final String[] NAMES = { "Edg", "Firefox", "Chrome", "Safari", "curl" };

    private DetectBrowser() {
    }

    public static BrowserInfo parse(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        String name = "unknown";
        for (String n : NAMES) {
            if (userAgent != null && userAgent.contains(n)) {
                name = n.toLowerCase();
                break;
            }
        }
        // A missing header yields an empty agent and the name "unknown".
        return new BrowserInfo(userAgent == null ? "" : userAgent, name);
    }
}
