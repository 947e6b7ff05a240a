package com.raldanor.server;

/**
 * Overrides of the response that a service sets for the request being served.
 */
public class ResponseProperties {

    private String contentName;

    /**
     * @return the download file name that replaces the one the SDF names, or {@code null}
     */
    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }
}
