/*
 * Checks each SMClient call against a SessionManagerStandIn server that is started once for the
 * class. The ScriptletEnvironment is mocked to give the cluster "c1" properties: session-manager
 * endpoint, token endpoint and credentials. Each test builds its client through SMClientFactory,
 * which reads those properties. Call results are wrappers whose getValue or getError hold the
 * outcome. The server is shared, so tests that change its page size or token lifetime restore them
 * in finally.
 */
package com.quaronia.dcvsm.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.quaronia.dcvsm.client.impl.DefaultSMAuthTokenClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.standin.SessionManagerStandIn;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.LogFactory;

import io.swagger.client.ApiException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each call of the client that the plug-in configuration gives, against the DCV Session Manager stand-in.
 */
class SMClientTest {

    /**
     * Shared by all tests; created once in start and stopped in stop.
     */
    private static SessionManagerStandIn standIn;
    private static ScriptletEnvironment raldanor;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; getPort gives the real one.
        standIn = new SessionManagerStandIn(0, "portal", "secret");
        url = "http://127.0.0.1:" + standIn.getPort();
        Properties conf = new Properties();
        // The key names carry the cluster id c1, which client() asks the factory for.
        conf.setProperty("DCVSM_CLUSTER_c1_SM_ENDPOINT", url);
        conf.setProperty("DCVSM_CLUSTER_c1_AUTH_ENDPOINT", url + "/oauth2/token");
        conf.setProperty("DCVSM_CLUSTER_c1_AUTH_ID", "portal");
        conf.setProperty("DCVSM_CLUSTER_c1_AUTH_PASSWORD", "secret");
        raldanor = mock(ScriptletEnvironment.class);
        when(raldanor.getEnvironment()).thenReturn(conf);
        when(raldanor.getLog(anyString())).thenReturn(LogFactory.getLog("dcvsm"));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    private static SMClient client() {
        // get fails if the factory has no client for c1.
        return new SMClientFactory(raldanor).getClient("c1").get();
    }

    @Test
    void eachCallReachesTheSessionManager(@TempDir Path dir) throws Exception {
        SMClient client = client();
        // The session must come back READY from the create call itself.
        Session session = client.createSession(new Session().name("desk").owner("alice").type("virtual"), null, null,
                null, null, null, "/home/alice", true, null, null).getValue().get();
        assertEquals("READY", session.state());
        // An unknown type fails, and the server's failure reason appears in the message.
        assertTrue(client.createSession(new Session().name("desk").owner("alice").type("weird"), null, null, null,
                null, null, null, null, null, null).getError().get().getMessage().contains("Session desk: failure reason"));

        assertTrue(client.listSessions().getValue().get().containsKey(session.id()));
        assertEquals("desk", client.getSessionInfo(session.id()).getValue().get().get(session.id()).name());

        // Another user cannot connect until the permissions file grants access.
        assertFalse(client.connectSession(session.id(), "bob").isSuccess());
        String permissions = "[permissions]\nbob allow builtin\n";
        // The permissions text is sent base64-encoded, and the call returns the session id.
        assertEquals(session.id(), client.updateSessionPermissions(session.id(), "alice",
                Base64.getEncoder().encodeToString(permissions.getBytes(StandardCharsets.UTF_8))).getValue().get());
        assertNotNull(client.connectSession(session.id(), "bob").getValue().get().connectionToken());

        Screenshot screenshot = client.getSessionScreenshot(session.id()).getValue().get();
        // write puts screenshot.png into dir; ImageIO.read returning non-null proves the file is a
        // readable image.
        screenshot.write(dir, LogFactory.getLog("dcvsm"));
        assertNotNull(ImageIO.read(new File(dir.toFile(), "screenshot.png")));

        Server server = client.describeServers(null).getValue().get().get(0);
        assertEquals("localhost", server.hostname());
        assertEquals(Server.ServerStateEnum.AVAILABLE, server.state());
        assertNotNull(server.tags().get("dcv:os-family"));

        // Only the owner may close; the other user gets the failure reason.
        assertTrue(client.closeSession(session.id(), "bob").getError().get().getMessage().contains("failure reason"));
        assertEquals(session.id(), client.closeSession(session.id(), "alice").getValue().get());
        // A closed session leaves an empty info map, not an error.
        assertTrue(client.getSessionInfo(session.id()).getValue().get().isEmpty());
        assertEquals("2021.0", client.getProtocolVersion());
    }

    @Test
    void listSessionsReadsEveryPage() {
        List<String> ids = new ArrayList<String>();
        // Other tests' sessions may also exist, hence containsAll below.
        for (int i = 0; i < 5; i++) {
            ids.add(standIn.createSession("page" + i, "alice", "VIRTUAL").get("Id").getAsString());
        }
        // A page size of 2 splits the five sessions over at least three pages, so every page must
        // be followed.
        standIn.setPageSize(2);
        try {
            assertTrue(client().listSessions().getValue().get().keySet().containsAll(ids));
        } finally {
            standIn.setPageSize(100);
        }
    }

    @Test
    void anExpiredTokenIsRenewed() throws Exception {
        // A one-second token lifetime, with a sleep of 1100 ms, lets the first token expire before
        // the second call.
        standIn.setTokenLifetime(1);
        try {
            SMClient client = client();
            assertTrue(client.listSessions().isSuccess());
            Thread.sleep(1100);
            assertTrue(client.listSessions().isSuccess());
        } finally {
            standIn.setTokenLifetime(3600);
        }
    }

    @Test
    void aClientWithoutATokenIsExpiredAndARefusedClientSecretFailsTheTokenCall() {
        // A client id with a wrong password, so the token endpoint refuses it.
        SMClientConfig config = new SMClientConfig(url, url + "/oauth2/token", "portal", "wrong", true);
        DefaultSMAuthTokenClient tokens = new DefaultSMAuthTokenClient(raldanor, config);
        // A client that has not fetched a token yet counts as expired.
        assertTrue(tokens.hasTokenExpired());
        ApiException e = assertThrows(ApiException.class, () -> tokens.getToken());
        assertEquals("SMClient.renewToken: Failed to retrieve new token", e.getMessage());
    }
}
