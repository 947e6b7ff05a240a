package com.raldanor;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the portal for the tests as {@code mvn jetty:run} does: the EF tree with its web.xml, in Jetty.
 */
public final class TestPortal {

    private static String url;

    private TestPortal() {
    }

    /**
     * @return the portal URL, {@code http://127.0.0.1:<port>/ef}
     */
    public static synchronized String start() throws Exception {
        if (url == null) {
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext webapp = new WebAppContext(System.getProperty("EF_ROOT"), "/ef");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ef";
        }
        return url;
    }

    /**
     * @return a client that keeps its session cookie
     */
    public static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * GETs a path of the portal, such as {@code /demo/demo.xml?_uri=...}.
     */
    public static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(start() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POSTs a form to a path of the portal.
     */
    public static HttpResponse<String> post(HttpClient client, String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(start() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return a client signed in to the portal (authority {@code system}) as the user
     */
    public static HttpClient signedIn(String user, String password) throws Exception {
        HttpClient client = client();
        post(client, "/demo/demo.xml", "_username=" + user + "&_password=" + password);
        return client;
    }
}
