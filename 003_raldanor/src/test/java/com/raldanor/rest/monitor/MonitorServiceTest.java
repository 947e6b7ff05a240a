/*
 * Calls the monitor resource directly on the test thread after BehindFilter.as has set the current
 * user, so the administrator check sees that user with no HTTP filter in between. A session from
 * TestPortal.signedIn gives a user to list and log out, and a hand-built licence list exercises
 * the mapping that the unlicensed portal cannot produce.
 */
package com.raldanor.rest.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.TestPortal;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.BehindFilter;
import com.raldanor.rest.RestError;

import java.io.StringReader;
import java.net.http.HttpClient;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The monitor resources behind the filter: administrators only.
 */
class MonitorServiceTest {

    private final MonitorService monitor = new MonitorService();

    @Test
    void adminListsAndLogsOutSignedInUsers() throws Exception {
        // The signed-in session must exist before the listing, which reports it with its authority
        // and a positive creation time.
        HttpClient client = TestPortal.signedIn("efuser", "user4ef");

        BehindFilter.as("efadmin");
        @SuppressWarnings("unchecked")
        List<Session> sessions = (List<Session>) monitor.users().getEntity();
        Session session = sessions.stream().filter(s -> s.getUser().equals("efuser")).findFirst().get();
        assertEquals("system", session.getAuthority());
        assertTrue(session.getCreated() > 0);

        // After the logout the same client gets the sign-in form again, and a second logout of
        // that user, now without a session, answers 400.
        assertEquals(200, monitor.logout("efuser").getStatus());
        assertTrue(TestPortal.get(client, "/demo/demo.xml").body().contains("name=\"_password\""));
        assertEquals(400, monitor.logout("efuser").getStatus());
    }

    @Test
    void adminReadsTheLicencesAndTheirHolders() throws Exception {
        BehindFilter.as("efadmin");
        Response licenses = monitor.licenses();
        assertEquals(200, licenses.getStatus());
        // The entity holds one entry per ef:license element of the licence manager's status, so
        // the counts also match when there are none.
        assertEquals(Utils.locate(LicenseManager.class).getStatus().getElementsByTagName("ef:license").getLength(),
                ((List<?>) licenses.getEntity()).size());

        // the status a held licence gives (no licence can pass here)
        Element list = Utils.locate(DocParser.class).parse(new InputSource(new StringReader(
                "<ef:license-list xmlns:ef='" + XMLUtils.EF_NS + "'><ef:license id='L1' component='webservices' "
                + "units='25'><ef:owner name='efuser' login='efuser' type='user' units='1' server='s'/>"
                + "</ef:license></ef:license-list>"))).getDocumentElement();
        // The owner's units attribute comes back through getUsedTokens.
        License held = License.asList(list).get(0);
        assertEquals("webservices 25", held.getComponent() + " " + held.getUnits());
        assertEquals("efuser 1", held.getOwners().get(0).getLogin() + " " + held.getOwners().get(0).getUsedTokens());
    }

    @Test
    void othersAreRefused() throws Exception {
        BehindFilter.as("efuser");
        // Each monitor call, the logout aimed at the administrator included, gives 401 for a
        // non-administrator, and the error entity names the resource.
        for (Response refused : List.of(monitor.users(), monitor.logout("efadmin"), monitor.licenses())) {
            assertEquals(401, refused.getStatus());
        }
        assertEquals("licenses", ((RestError) monitor.licenses().getEntity()).getService());
    }
}
