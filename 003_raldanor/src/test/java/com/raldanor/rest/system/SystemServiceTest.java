/*
 * Calls SystemService methods directly in-process, using BehindFilter.as to set the user the
 * filter would have authenticated. That call also returns a request mock whose headers a test can
 * stub. Each resource returns a JAX-RS Response, and entity asserts its status and casts the
 * entity to what the caller expects, RestError for refusals. Uploads create spoolers that later
 * steps list, reuse or delete, so the order of calls inside each test matters. Switching user
 * partway through a test checks that ownership is enforced.
 */
package com.raldanor.rest.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import com.raldanor.rest.BehindFilter;
import com.raldanor.rest.RestError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The system resources behind the filter: services of an SDF, submissions, spoolers and their files.
 */
class SystemServiceTest {

    /**
     * A single service instance; the acting user comes from BehindFilter.as, not from this object.
     */
    private final SystemService system = new SystemService();

    /**
     * Puts the entity into the failure message so a wrong status shows what came back; the cast is
     * unchecked, so a wrong type argument fails only where the value is later used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T entity(Response response, int status) {
        assertEquals(status, response.getStatus(), String.valueOf(response.getEntity()));
        return (T) response.getEntity();
    }

    @Test
    void listsAndDescribesTheServicesOfAnSdf() throws Exception {
        BehindFilter.as("efuser");
        List<ServiceEntry> all = entity(system.services("/ef/demo/demo.xml"), 200);
        assertEquals(List.of("hello", "hello.file"), all.stream().map(ServiceEntry::getId).collect(Collectors.toList()));
        assertEquals("//com.efportal.demo/hello", all.get(0).getUri());

        // the sdf is resolved as by the other two resources
        Service hello = entity(system.getService("/demo/demo.xml", "//com.efportal.demo/hello"), 200);
        // The first option carries its default value, and the first action is submit, which yields
        // text/xml.
        assertEquals("Say hello", hello.getName());
        assertEquals("World", hello.getOptions().get(0).getValue());
        assertEquals("submit", hello.getActions().get(0).getId());
        assertEquals("text/xml", hello.getActions().get(0).getResult());

        // An unknown SDF or service URI gives a 400 with a titled RestError instead of an
        // exception.
        assertEquals("Missing Services", this.<RestError>entity(system.services("/demo/none.xml"), 400).getTitle());
        assertEquals("Missing Service",
                this.<RestError>entity(system.getService("/demo/demo.xml", "//com.efportal.demo/none"), 400).getTitle());
    }

    /**
     * Reads the JSON with Jackson into ServiceRequest, so the tests use the same field names a
     * client sends; only a 200 returns the response, and any other expected status yields null
     * after the check.
     */
    private ServiceSubmissionResponse submit(String json, int status) throws Exception {
        Object entity = entity(system.submitService(new ObjectMapper().readValue(json, ServiceRequest.class)), status);
        return status == 200 ? (ServiceSubmissionResponse) entity : null;
    }

    @Test
    void submitsAServiceWithItsOptionsSpoolerAndAction() throws Exception {
        BehindFilter.as("efuser");
        // Left without its closing brace so each case can append its own fields before closing the
        // object.
        String hello = "{\"sdf\":\"/ef/demo/demo.xml\",\"uri\":\"//com.efportal.demo/hello\","
                + "\"options\":[{\"name\":\"who\",\"values\":[\"Ann\"]}]";
        ServiceSubmissionResponse run = submit(hello + "}", 200);
        assertEquals("Hello Ann, from efuser", run.getOutputText());
        // Passing the first run's spooler URI makes the second run reuse that spooler, so both
        // responses carry the same URI.
        assertEquals(run.getSpoolerURI(),
                submit(hello + ",\"spoolerUri\":\"" + run.getSpoolerURI() + "\",\"action\":\"submit\"}", 200)
                        .getSpoolerURI());

        // An unknown action, a spooler URI not issued to this user, and an unknown service each
        // give 400.
        submit(hello + ",\"action\":\"none\"}", 400);
        submit(hello + ",\"spoolerUri\":\"spooler://tmp0\"}", 400);
        submit("{\"sdf\":\"/ef/demo/demo.xml\",\"uri\":\"//com.efportal.demo/none\"}", 400);
    }

    private static ByteArrayInputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void uploadsFilesIntoANewOrAGivenSpoolerAndListsThem() throws Exception {
        // The mock is kept so its spooler and path headers can steer the second upload.
        HttpServletRequest request = BehindFilter.as("efuser");
        // No spooler header is stubbed yet, so this upload creates a new spooler and reports its
        // URI.
        ServiceSubmissionResponse upload = entity(system.uploadFile("a.txt", content("hello")), 200);
        String uri = upload.getSpoolerURI();

        // These headers send b.txt into the existing spooler under /sub, which is why the root
        // listing shows a sub folder.
        when(request.getHeader("spooler")).thenReturn(uri);
        when(request.getHeader("path")).thenReturn("/sub");
        assertEquals(uri, this.<ServiceSubmissionResponse>entity(system.uploadFile("b.txt", content("b")), 200)
                .getSpoolerURI());
        List<Item> root = entity(system.spoolerFiles(uri, null), 200);
        // The listing is flattened into one string: files show their size in bytes (five for
        // "hello"), folders show none, and a.txt is expected before sub.
        assertEquals("a.txt file 5, sub folder", root.stream().map(i -> i.getName() + " " + i.getType()
                + (i.getType().equals("file") ? " " + i.getSize() : "")).collect(Collectors.joining(", ")));
        List<Item> sub = entity(system.spoolerFiles(uri, "/sub"), 200);
        assertEquals("b.txt", sub.get(0).getName());
        assertEquals(uri, sub.get(0).getSpooler());

        // A name with ../ gives status 500 with a plain string entity, not a RestError.
        String error = entity(system.uploadFile("../c.txt", content("c")), 500);
        assertTrue(error.contains("Invalid file name"), error);
        assertEquals("Spooler error", this.<RestError>entity(system.spoolerFiles("spooler://tmp0", null), 400)
                .getTitle());
        // A path escaping the spooler gives 400, and so does the same spooler listed as another
        // user.
        assertEquals(400, system.spoolerFiles(uri, "/../..").getStatus());
        BehindFilter.as("efother");
        assertEquals(400, system.spoolerFiles(uri, null).getStatus());
    }

    @Test
    void listsAndDeletesTheUsersSpoolers() throws Exception {
        BehindFilter.as("efuser");
        String uri = this.<ServiceSubmissionResponse>entity(system.uploadFile("a.txt", content("a")), 200)
                .getSpoolerURI();
        List<Spooler> spoolers = entity(system.spoolers(), 200);
        // The upload made a fresh spooler, so it is found among the user's spoolers by its URI.
        Spooler mine = spoolers.stream().filter(s -> s.getUri().equals(uri)).findFirst().get();
        assertEquals("efuser", mine.getOwner());
        // The expiry is compared with epoch milliseconds and must lie in the future.
        assertTrue(mine.getExpiry() > System.currentTimeMillis());

        BehindFilter.as("efother");
        // Deletion is refused for another user and succeeds once for the owner; a second delete of
        // the removed spooler gives 400 again.
        assertEquals(400, system.deleteSpooler(uri).getStatus());
        BehindFilter.as("efuser");
        assertEquals(200, system.deleteSpooler(uri).getStatus());
        assertTrue(this.<List<Spooler>>entity(system.spoolers(), 200).stream().noneMatch(s -> s.getUri().equals(uri)));
        assertEquals(400, system.deleteSpooler(uri).getStatus());
    }
}
