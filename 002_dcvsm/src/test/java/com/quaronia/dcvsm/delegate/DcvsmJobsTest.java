/*
 * Runs the dcvsm plug-in's jobs through the portal engine, against a SessionManagerStandIn server
 * that accepts the cluster1 credentials from the plug-in's own configuration. Set-up starts that
 * server first, publishes its port as a system property and only then starts the portal. Session
 * spoolers are made by the interactive plug-in's create.session job and then tagged with dcvsm
 * metadata for cluster1 and a delegate session id. The jobs under test read that metadata, query
 * the server and write names, hosts and states back into the spoolers, which the tests read again
 * from the repository. SessionInfo lets the scriptlet strategy run one adapter call directly.
 */
package com.quaronia.dcvsm.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.quaronia.dcvsm.delegate.iaml.DCVSMIaMLAdapter;
import com.quaronia.dcvsm.delegate.iaml.IaMLMarshaller;
import com.quaronia.dcvsm.delegate.iaml.classes.ObjectFactory;
import com.quaronia.dcvsm.standin.SessionManagerStandIn;
import com.raldanor.TestPortal;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ScriptletStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.PluginConf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The jobs of the dcvsm plug-in, run by the engine with its configuration, against the DCV Session Manager stand-in.
 */
class DcvsmJobsTest {

    /**
     * The namespace of the delegate-session and status elements in job results.
     */
    private static final String IA = "http://www.raldanor.com/2009/interactive";
    private static final String LIST = "//com.raldanor.dcvsm/list.all.sessions";
    private static final String SCREENSHOT = "//com.raldanor.dcvsm/retrieve.screenshot";
    /**
     * Every execute call and every test's context uses this user.
     */
    private static final User USER = new User("efadmin", null, null);

    private static SessionManagerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // The server is built with the credentials configured for cluster1, so the plug-in's token
        // calls succeed.
        Properties conf = new PluginConf("dcvsm").getProperties();
        standIn = new SessionManagerStandIn(0, conf.getProperty("DCVSM_CLUSTER_cluster1_AUTH_ID"),
                conf.getProperty("DCVSM_CLUSTER_cluster1_AUTH_PASSWORD"));
        // The port is set before TestPortal.start, so it is already present when the portal
        // starts.
        System.setProperty("DCVSM_STANDIN_PORT", String.valueOf(standIn.getPort()));
        TestPortal.start();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @BeforeEach
    void signIn() {
        // Each test starts with this user and a fresh mocked response in the context.
        ContextUtils.getContext().setUser(USER);
        ContextUtils.getContext().setResponse(mock(HttpServletResponse.class));
    }

    private static Element run(String uri, String... parameters) {
        // Parameters come as name/value pairs; execute gets a null SDF path and the URI alone.
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], new String[] { parameters[i + 1] });
        }
        return Utils.locate(RaldaNor.class).execute(null, uri, map, USER);
    }

    /**
     * @return a new session spooler (made by the interactive plug-in) of a DCV Session Manager session of cluster1
     */
    private static Spooler sessionSpooler(String delegateSessionId) {
        // The interactive plug-in's submit action creates a session spooler, whose URI is read
        // from the first ef:spooler element.
        Element created = run("//com.raldanor.interactive/create.session", "_actionid", "submit");
        Spooler spooler = spooler(((Element) created.getElementsByTagName("ef:spooler").item(0)).getAttribute("uri"));
        // This metadata hands the session to the dcvsm delegate on cluster1; the delegate id need
        // not exist on the server.
        spooler.setMetadata("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
        spooler.setMetadata("INTERACTIVE_SESSION_CLUSTER", "cluster1");
        spooler.setMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID", delegateSessionId);
        return spooler;
    }

    private static Spooler spooler(String uri) {
        return Utils.locate(SpoolerRepository.class).getSpooler(uri);
    }

    /**
     * Looks the spooler up again by URI, so reads reflect what the jobs wrote to the repository
     * rather than the object the test holds.
     */
    private static String metadata(Spooler spooler, String key) {
        return spooler(spooler.getURI()).getMetadata(key);
    }

    private static String newSession(String name) {
        return standIn.createSession(name, "alice", "VIRTUAL").get("Id").getAsString();
    }

    @Test
    void listAllSessionsUpdatesRecoversAndLists() throws Exception {
        String kept = newSession("kept");
        String lost = newSession("lost");
        Spooler keptSpooler = sessionSpooler(kept);
        // A spooler whose delegate id the server does not know.
        Spooler goneSpooler = sessionSpooler("gone");

        Element result = run(LIST, "cluster", "cluster1");

        Map<String, String> statuses = new HashMap<String, String>();
        // Maps each delegate session id to the ef attribute of its status element.
        for (int i = 0; i < result.getElementsByTagNameNS(IA, "delegate-session").getLength(); i++) {
            Element session = (Element) result.getElementsByTagNameNS(IA, "delegate-session").item(i);
            statuses.put(session.getAttribute("id"), ((Element) session.getElementsByTagNameNS(IA, "status").item(0)).getAttribute("ef"));
        }
        assertEquals("Running", statuses.get(kept));
        assertEquals("Running", statuses.get(lost));
        // The job writes the server's session name and host back into the matching spooler.
        assertEquals("kept", metadata(keptSpooler, "INTERACTIVE_SESSION_DELEGATE_NAME"));
        assertEquals("localhost", metadata(keptSpooler, "INTERACTIVE_SESSION_EXECUTION_HOST"));
        // A session missing from the server leaves its spooler in the UNKNOWN state.
        assertEquals("UNKNOWN", metadata(goneSpooler, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
        // "lost" had no spooler, so listing created one, named with a "[Recovered]" prefix.
        Spooler recovered = Utils.locate(SpoolerRepository.class)
                .querySpoolers("metadata.INTERACTIVE_SESSION_DELEGATESESSIONID = '" + lost + "'", "session").get(0);
        assertEquals("[Recovered] lost", recovered.getName());
        assertEquals("READY", recovered.getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));

        // An unknown cluster gives an error text, not an exception.
        assertTrue(run(LIST, "cluster", "nope").getTextContent().contains("Cluster (nope) is invalid!"));
    }

    @Test
    void retrieveScreenshotWritesTheImageIntoTheSessionFolder() throws Exception {
        String id = newSession("shot");
        // Listing first makes sure that a spooler exists for the new session.
        run(LIST, "cluster", "cluster1");
        Spooler spooler = Utils.locate(SpoolerRepository.class)
                .querySpoolers("metadata.INTERACTIVE_SESSION_DELEGATESESSIONID = '" + id + "'", "session").get(0);
        Element result = run(SCREENSHOT, "EF_EXPORT_SPOOLER_METADATA", spooler.getURI(), "INTERACTIVE_SESSION_CLUSTER", "cluster1");
        assertEquals(1, result.getElementsByTagName("ef:success").getLength());
        // The image is written as screenshot.png into the spooler's working directory.
        assertNotNull(ImageIO.read(new File(spooler.getWorkingDirectory(), "screenshot.png")));

        Spooler unknown = sessionSpooler("unknown");
        result = run(SCREENSHOT, "EF_EXPORT_SPOOLER_METADATA", unknown.getURI(), "INTERACTIVE_SESSION_CLUSTER", "cluster1");
        // A delegate id that the server lacks gives a message saying it does not exist.
        assertTrue(result.getElementsByTagName("ef:message").item(0).getTextContent().contains("(unknown) does not exist"));

        // With screenshots off, the job fails and marks the spooler so that custom retrieval is
        // not used; finally restores the setting for later tests.
        standIn.setScreenshotsSupported(false);
        try {
            result = run(SCREENSHOT, "EF_EXPORT_SPOOLER_METADATA", spooler.getURI(), "INTERACTIVE_SESSION_CLUSTER", "cluster1");
            assertEquals(1, result.getElementsByTagName("ef:error").getLength());
            assertEquals("false", metadata(spooler, "INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL"));
        } finally {
            standIn.setScreenshotsSupported(true);
        }
    }

    @Test
    void delegateSessionInfoGivesTheSessionAndUpdatesItsSpooler() throws Exception {
        String id = newSession("info");
        Spooler spooler = sessionSpooler(id);
        Properties environment = new Properties();
        environment.setProperty("id", id);

        // The strategy builds SessionInfo with an environment that holds the given properties and
        // runs it.
        Node info = ScriptletStrategy.run(SessionInfo.class.getName(), environment);

        Element session = (Element) ((org.w3c.dom.Document) info).getElementsByTagNameNS(IA, "delegate-session").item(0);
        assertEquals(id, session.getAttribute("id"));
        // The info call also writes the session name into the spooler.
        assertEquals("info", metadata(spooler, "INTERACTIVE_SESSION_DELEGATE_NAME"));
    }

    /**
     * Runs getDelegateSessionInfo on cluster1 for the session of the property {@code id}.
     */
    public static class SessionInfo {
        /**
         * The environment given by the scriptlet strategy; run reads the id property from it.
         */
        private final ScriptletEnvironment raldanor;

        public SessionInfo(ScriptletEnvironment raldanor) {
            this.raldanor = raldanor;
        }

        public Node run() throws Exception {
            // Wraps the one session's info in a delegate-session list and marshals it to a DOM
            // document.
            return IaMLMarshaller.jaxbElementToDocument(new ObjectFactory().createDelegateSessionList(
                    new DCVSMIaMLAdapter(raldanor).getDelegateSessionInfo(raldanor.getEnvironment().getProperty("id"), "cluster1")));
        }
    }
}
