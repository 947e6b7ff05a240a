/*
 * Drives the running test portal over real HTTP with java.net.http clients and checks how the REST
 * filter answers before any resource runs. The get helper builds each request on
 * TestPortal.start() and adds a Bearer header only when it is given a token. Anonymous clients
 * come from TestPortal.client() and session clients from TestPortal.signedIn. Tokens are minted
 * through the portal's own token page and then replayed without a session. The download cases
 * create spoolers in-process through SpoolerRepository and then fetch their files over HTTP.
 */
package com.raldanor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.TestPortal;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The REST filter over HTTP: the OpenAPI document is public, a call needs a valid token and a licence
 * (none can pass); the classic download streams a spooler's file to the signed-in user.
 */
class RestFilterTest {

    /**
     * Sends a GET and reads the body as a string; a null token means no Authorization header at
     * all, which the public and anonymous cases rely on.
     */
    private static HttpResponse<String> get(HttpClient client, String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestPortal.start() + path));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void openApiIsPublicAndCallsWithoutTokenAreRefused() throws Exception {
        HttpResponse<String> openapi = get(TestPortal.client(), "/rest/openapi.json", null);
        assertEquals(200, openapi.statusCode());
        assertTrue(openapi.body().contains("\"/system/spoolers/upload/{filename}\""));

        // With neither a session nor a header, the filter answers 401 as JSON rather than as an
        // HTML error page, so the Content-Type check tells the two paths apart.
        HttpResponse<String> refused = get(TestPortal.client(), "/rest/system/spoolers", null);
        assertEquals(401, refused.statusCode());
        assertEquals("application/json", refused.headers().firstValue("Content-Type").get());
        assertTrue(refused.body().contains("without a Bearer token"), refused.body());
    }

    @Test
    void aValidTokenMeetsTheLicenceRefusal() throws Exception {
        // Sixty-four lowercase hex digits, the same shape the token pattern below expects, so the
        // refusal comes from the token lookup and not from a format check.
        String made = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        HttpResponse<String> invalid = get(TestPortal.client(), "/rest/monitor/users", made);
        assertEquals(401, invalid.statusCode());
        assertTrue(invalid.body().contains("Token is not valid or expired"), invalid.body());

        // The token is created while signed in as the administrator, and the page is scraped for a
        // 64-digit hex value inside a pre element.
        String page = get(TestPortal.signedIn("efadmin", "admin4ef"), "/eftoken/eftoken.xml?_uri=//com.raldanor.eftoken/create.token",
                null).body();
        Matcher token = Pattern.compile("<pre>([0-9a-f]{64})</pre>").matcher(page);
        assertTrue(token.find(), page);
        // The REST path and the classic download both accept the issued token and then stop later:
        // the body is an Authentication Error without the invalid-token message, so token
        // validation itself passed.
        for (String path : new String[] { "/rest/monitor/users", "/download?_spooler=spooler://tmp0&_file=a" }) {
            HttpResponse<String> unlicensed = get(TestPortal.client(), path, token.group(1));
            assertEquals(401, unlicensed.statusCode(), unlicensed.body());
            assertTrue(unlicensed.body().startsWith("{\"title\":\"Authentication Error\""), unlicensed.body());
            assertFalse(unlicensed.body().contains("Token is not valid"), unlicensed.body());
        }
    }

    @Test
    void aMadeUpTokenIsRefusedInASignedInPortalSession() throws Exception {
        // A signed-in session does not rescue a bad Bearer header, because the header is checked
        // on its own and refused.
        HttpResponse<String> refused = get(TestPortal.signedIn("efuser", "user4ef"), "/rest/system/spoolers", "made-up");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body().contains("Token is not valid or expired"), refused.body());
    }

    @Test
    void classicDownloadStreamsAFileOfASpoolerTheUserMayRead() throws Exception {
        HttpClient efuser = TestPortal.signedIn("efuser", "user4ef");
        String query = "/download/a.txt?_file=a.txt&_spooler=";
        // A 200 with the exact body "content" shows the file written by spoolerWithFile is
        // streamed unchanged under its own name.
        HttpResponse<String> download = get(efuser, query + spoolerWithFile("efuser") + "&_efdm=local", null);
        assertEquals(200, download.statusCode());
        assertEquals("content", download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").get().contains("a.txt"));

        // Each case uses a fresh spooler: another owner's spooler gives 403, a file name climbing
        // out with ../ gives 404, and an anonymous client gives 401.
        assertEquals(403, get(efuser, query + spoolerWithFile("efother"), null).statusCode());
        assertEquals(404, get(efuser, "/download?_file=../a.txt&_spooler=" + spoolerWithFile("efuser"), null)
                .statusCode());
        assertEquals(401, get(TestPortal.client(), query + spoolerWithFile("efuser"), null).statusCode());
    }

    /**
     * Creates a spooler for the given owner through the repository, with null as the first
     * argument, then writes a.txt holding "content" into its working directory and returns the URI
     * encoded for use as a query value.
     */
    private static String spoolerWithFile(String owner) throws Exception {
        Spooler spooler = Utils.locate(SpoolerRepository.class).create(null, new User(owner, null, null));
        Files.writeString(new File(spooler.getWorkingDirectory(), "a.txt").toPath(), "content");
        return URLEncoder.encode(spooler.getURI(), StandardCharsets.UTF_8);
    }
}
