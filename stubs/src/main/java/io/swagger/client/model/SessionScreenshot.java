/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

public class SessionScreenshot {

    private List<Image> images;

    public List<Image> getImages() {
        return images;
    }

    /**
     * One image: its format (jpeg or png) and its data, base64 encoded.
     */
    public static class Image {

        private String format;

        private String data;

        public String getFormat() {
            return format;
        }

        public String getData() {
            return data;
        }
    }
}
