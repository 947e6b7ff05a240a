/*
 * Tests feed AbstractAuthorizationService a shell command as the authority's program and check
 * what isAuthorized, getUser and the rendered node report for each kind of output: an XML answer,
 * plain text, stderr output or a bare exit code. Every case goes through run, which overrides the
 * script of a DefaultAuthorizationService, gives it a mocked request for user ann, and calls init
 * before execute. A DocParser is registered with Utils once before any test runs.
 */
package com.raldanor.server.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * How {@link AbstractAuthorizationService#isAuthorized()} reads what the authority's program answers.
 */
class AbstractAuthorizationServiceTest {

    /**
     * The answer appended after this prefix, in single quotes, fills the %s, so the shell prints
     * it inside an ef:auth root; for example, AUTH + "'<ef:result>YES</ef:result>'" prints that
     * result wrapped in the root.
     */
    private static final String AUTH = "printf '<?xml version=\"1.0\"?>"
            + "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">%s</ef:auth>' ";

    @BeforeAll
    static void parser() {
        Utils.register(DocParser.class, new DocParser());
    }

    /**
     * @return the authority run as user {@code ann} with that command as its program
     */
    private static AbstractAuthorizationService run(String command) {
        // The anonymous subclass swaps the script for the given command, so the test decides
        // exactly what the program prints and how it exits.
        AbstractAuthorizationService service = new DefaultAuthorizationService("test") {
            @Override
            protected String createCommandScript() {
                return command;
            }
        };
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Only _username is stubbed, so every other parameter read from the mock returns null.
        when(request.getParameter("_username")).thenReturn("ann");
        service.init("//test/login", request);
        service.execute();
        return service;
    }

    private static String form(AbstractAuthorizationService service) {
        // Messages meant for the user, such as denial reasons, appear in this text.
        return service.toNode().getTextContent();
    }

    /**
     * A grant needs YES or ef:grant with nothing contradicting it: mixing YES with deny or NO with
     * grant, an unknown word, or no result at all is a denial.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "<ef:result><ef:grant/></ef:result>      | true",
            "<ef:result>YES</ef:result>              | true",
            "<ef:result><ef:deny/></ef:result>       | false",
            "<ef:result>NO</ef:result>               | false",
            "<ef:result>YES<ef:deny/></ef:result>    | false",
            "<ef:result>NO<ef:grant/></ef:result>    | false",
            "<ef:result>MAYBE</ef:result>            | false",
            "<ef:user-mapping name=\"ann\"/>         | false" })
    void answers(String answer, boolean granted) {
        assertEquals(granted, run(AUTH + "'" + answer + "'").isAuthorized(), answer);
    }

    @Test
    void userMappingAndErrors() {
        // The mapping changes the username to bob while the login name stays ann.
        AbstractAuthorizationService mapped = run(AUTH + "'<ef:result>YES</ef:result><ef:user-mapping name=\"bob\"/>'");
        assertTrue(mapped.isAuthorized());
        assertEquals("bob", mapped.getUser().getUsername());
        assertEquals("ann", mapped.getUser().getLoginName());

        // Mapping to root turns a YES into a denial and explains why in the form.
        AbstractAuthorizationService root = run(AUTH + "'<ef:result>YES</ef:result><ef:user-mapping name=\"root\"/>'");
        assertFalse(root.isAuthorized());
        assertTrue(form(root).contains("root is NOT allowed"), form(root));

        AbstractAuthorizationService denied = run(AUTH
                + "'<ef:result><ef:deny/></ef:result><ef:error><ef:message>Account locked</ef:message></ef:error>'");
        assertFalse(denied.isAuthorized());
        assertTrue(form(denied).contains("Account locked"), form(denied));
        // Empty error elements, or one with an empty message, still deny without breaking the
        // read.
        assertFalse(run(AUTH + "'<ef:result>NO</ef:result><ef:error/><ef:error><ef:message/></ef:error>'").isAuthorized());
    }

    @Test
    void stderrOrOtherOutput() {
        // Any stderr output denies even a granting answer and shows only the generic
        // wrong-credentials message.
        AbstractAuthorizationService stderr = run(AUTH + "'<ef:result>YES</ef:result>'; echo oops >&2");
        assertFalse(stderr.isAuthorized());
        assertTrue(form(stderr).contains("the username or password is wrong"), form(stderr));

        // Without an XML answer the exit status decides, and on failure the printed text is shown.
        assertTrue(run("echo welcome").isAuthorized());
        AbstractAuthorizationService text = run("echo go away; exit 1");
        assertFalse(text.isAuthorized());
        assertTrue(form(text).contains("go away"), form(text));

        assertTrue(run("exit 0").isAuthorized());
        assertFalse(run("exit 3").isAuthorized());
        // An unclosed root without the namespace is denied.
        assertFalse(run("printf '<?xml version=\"1.0\"?><ef:auth>'").isAuthorized());
    }

    @Test
    void outputLongerThanAPipeHolds() {
        // About 30000 lines exceed what a pipe buffers, so the timeout fails the test instead of
        // hanging if output is not read while the program runs.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // tr turns every digit into a space, so only whitespace follows the answer, which
            // still grants.
            assertTrue(run(AUTH + "'<ef:result>YES</ef:result>'; seq 30000 | tr 0-9 ' '").isAuthorized());
            AbstractAuthorizationService stderr = run("seq 30000 >&2");
            assertFalse(stderr.isAuthorized());
            assertTrue(form(stderr).contains("the username or password is wrong"), form(stderr));
        });
    }
}
