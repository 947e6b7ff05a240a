package com.raldanor.rest.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.TestPortal;
import com.raldanor.rest.BehindFilter;
import com.raldanor.rest.RestError;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * The monitor resources behind the filter: administrators only.
 */
class MonitorServiceTest {

    private final MonitorService monitor = new MonitorService();

    @Test
    void adminListsAndLogsOutSignedInUsers() throws Exception {
        HttpClient client = TestPortal.client();
        client.send(HttpRequest.newBuilder(URI.create(TestPortal.start() + "/demo/demo.xml"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("_username=efuser&_password=user4ef")).build(),
                HttpResponse.BodyHandlers.ofString());

        BehindFilter.as("efadmin");
        @SuppressWarnings("unchecked")
        List<Session> sessions = (List<Session>) monitor.users().getEntity();
        Session session = sessions.stream().filter(s -> s.getUser().equals("efuser")).findFirst().get();
        assertEquals("system", session.getAuthority());
        assertTrue(session.getCreated() > 0);

        assertEquals(200, monitor.logout("efuser").getStatus());
        assertTrue(TestPortal.get(client, "/demo/demo.xml").body().contains("name=\"_password\""));
        assertEquals(400, monitor.logout("efuser").getStatus());
    }

    @Test
    void othersAreRefused() throws Exception {
        BehindFilter.as("efuser");
        for (Response refused : List.of(monitor.users(), monitor.logout("efadmin"), monitor.licenses())) {
            assertEquals(401, refused.getStatus());
        }
        assertEquals("licenses", ((RestError) monitor.licenses().getEntity()).getService());
    }
}
