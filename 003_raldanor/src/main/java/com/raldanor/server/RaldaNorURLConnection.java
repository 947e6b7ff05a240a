package com.raldanor.server;

import java.net.URL;
import java.net.URLConnection;

/**
 * Connection for the server's own resources; used for its MIME type guess.
 */
public abstract class RaldaNorURLConnection extends URLConnection {

    protected RaldaNorURLConnection(URL url) {
        super(url);
    }
}
