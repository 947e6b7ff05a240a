/*
 * Exercises the portal servlet end to end over HTTP through TestPortal, signed in as ordinary or
 * admin users. A request to an SDF path shows the page; adding _service shows a service form, and
 * adding _uri with the options as parameters runs the service. The efws parameter returns the
 * web-service description, and EF_TIMING appends a timing comment. Two tests publish a temporary
 * service file into the data root's published folder, which the running portal then serves. They
 * delete it in a finally block so later tests do not see it.
 */
package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.TestPortal;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The portal servlet as web.xml joins it: SDF pages, service runs, REST output, the web-service document.
 */
class RaldaNorServletTest {

    /**
     * The SDF path that every request in these tests is built from.
     */
    private static final String DEMO = "/demo/demo.xml";

    @Test
    void pageServiceFormAndRun() throws Exception {
        HttpClient client = TestPortal.signedIn("efuser", "user4ef");
        String page = TestPortal.get(client, DEMO).body();
        // The page links to the hello.file service through a _service query.
        assertTrue(page.contains("<title>EF Portal demo</title>") && page.contains("?_service=hello.file"), page);

        String form = TestPortal.get(client, DEMO + "?_service=hello").body();
        assertTrue(form.contains("value=\"//com.efportal.demo/hello\"") && form.contains("value=\"World\""), form);

        // Options travel as ordinary query parameters: who=Ann replaces the default World, and the
        // output names the signed-in user.
        String run = TestPortal.get(client, DEMO + "?_uri=//com.efportal.demo/hello&who=Ann").body();
        assertTrue(run.contains("Hello Ann, from efuser"), run);
        // Without EF_TIMING, no timing comment is appended.
        assertFalse(run.contains("This page was served in"), run);
    }

    @Test
    void errorsGiveTheErrorPage() throws Exception {
        HttpClient client = TestPortal.signedIn("efuser", "user4ef");
        // An unknown service and a missing SDF both answer 500 with the message in the error page;
        // the last check ensures no stack frames from the portal's packages appear in it.
        HttpResponse<String> unknown = TestPortal.get(client, DEMO + "?_uri=//com.efportal.demo/nothing");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("Unknown service (//com.efportal.demo/nothing)"), unknown.body());
        HttpResponse<String> missing = TestPortal.get(client, "/demo/missing.xml");
        assertEquals(500, missing.statusCode());
        assertTrue(missing.body().contains("Could not load Document"), missing.body());
        assertFalse(missing.body().contains("at com.raldanor"), missing.body());
    }

    @Test
    void restOutputWebServiceAndTiming() throws Exception {
        HttpClient client = TestPortal.signedIn("efuser", "user4ef");
        // A service whose result is a file is sent as an attachment with the file's name and type;
        // even with EF_TIMING the body is exactly the file's text.
        HttpResponse<String> file = TestPortal.get(client,
                DEMO + "?_uri=//com.efportal.demo/hello.file&who=Bob&EF_TIMING=true");
        assertEquals("Hello Bob\n", file.body());
        assertEquals("attachment; filename=\"hello.txt\"", file.headers().firstValue("Content-Disposition").get());
        assertTrue(file.headers().firstValue("Content-Type").get().startsWith("text/plain"));

        // The end-point is built from the portal's own base URL.
        String ws = TestPortal.get(client, DEMO + "?efws").body();
        assertTrue(ws.contains("<ef:end-point>" + TestPortal.start() + "/efws/RaldaNorWSService</ef:end-point>"), ws);

        String timed = TestPortal.get(client, DEMO + "?EF_TIMING=true").body();
        // (?s) lets .* cross lines, and the comment must end the body and give the total plus the
        // per-stage milliseconds.
        assertTrue(timed.matches("(?s).*<!-- This page was served in \\d+ \\[doc \\d+, ef \\d+, acl \\d+, xsl \\d+\\]"
                + " milliseconds by Example Server .* -->$"), timed);
    }

    @Test
    void aServiceItsAclHidesFromTheUserIsNotRun() throws Exception {
        // The service sits inside an ACL block selecting admin-only, and its action echoes EF_USER
        // so the output shows who ran it.
        File published = new File(Utils.getEfDataRoot(), "plugins/applications/services/published/acltest.xml");
        FileUtils.write(published, "<ef:apply-acl xmlns:ef=\"" + XMLUtils.EF_NS + "\" select=\"admin-only\">"
                + "<ef:service id=\"adminonly\"><ef:action>echo \"ran as $EF_USER\"</ef:action></ef:service>"
                + "</ef:apply-acl>", StandardCharsets.UTF_8);
        try {
            String run = "/applications/applications.xml?_uri=//com.raldanor.applications/adminonly";
            HttpResponse<String> refused = TestPortal.get(TestPortal.signedIn("efuser", "user4ef"), run);
            // The refusal is a 500 error page, and the action's output is absent, so the command
            // never ran.
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("may not run service") && !refused.body().contains("ran as"),
                    refused.body());
            String ran = TestPortal.get(TestPortal.signedIn("efadmin", "admin4ef"), run).body();
            assertTrue(ran.contains("ran as efadmin"), ran);
        } finally {
            published.delete();
        }
    }

    @Test
    void parametersNamedLikeTheShellsVariablesStayOutOfTheRunsEnvironment() throws Exception {
        // The action prints the basename of the who parameter followed by the shell's PATH.
        File published = new File(Utils.getEfDataRoot(), "plugins/applications/services/published/pathtest.xml");
        FileUtils.write(published, "<ef:service xmlns:ef=\"" + XMLUtils.EF_NS + "\" id=\"pathtest\">"
                + "<ef:action>echo \"$(basename /$who) $PATH\"</ef:action></ef:service>", StandardCharsets.UTF_8);
        try {
            String run = TestPortal.get(TestPortal.signedIn("efuser", "user4ef"), "/applications/applications.xml"
                    + "?_uri=//com.raldanor.applications/pathtest&who=Ann&PATH=/nowhere").body();
            // who reaches the shell, but a PATH parameter does not replace the run's PATH, so
            // /nowhere never appears in the output.
            assertTrue(run.contains("Ann /") && !run.contains("/nowhere"), run);
        } finally {
            published.delete();
        }
    }
}
