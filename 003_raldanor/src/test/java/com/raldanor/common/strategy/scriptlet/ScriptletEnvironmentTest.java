/*
 * Runs services of a test SDF inside the started test portal, each through ServiceCallerFactory as
 * the user set on the thread's context. The service's scriptlet runs whatever job the test put
 * into the static TestScriptlet.job, so each lambda receives the scriptlet environment and the
 * element it returns comes back as the result. The job is shared static state, overwritten by
 * every run, and the context user is set to alice before each test and removed after it, with
 * signIn and runAs switching it in between. The tests cover parameters and configuration, errors,
 * nested calls, spoolers, service lookup, scheduling, sessions, authorizations and the session
 * map.
 */
package com.raldanor.common.strategy.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.raldanor.TestPortal;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment.AclAction;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment.LoadMode;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.File;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The scriptlet API as scriptlets get it: a test scriptlet of a test SDF run by the engine in the started portal.
 */
class ScriptletEnvironmentTest {

    /**
     * A relative path resolved against the working directory, so the tests must run from the
     * folder that holds 003_raldanor.
     */
    private static final File PLUGIN = new File("003_raldanor/src/test/resources/plugins/scripttest").getAbsoluteFile();

    private static final String SDF = new File(PLUGIN, "lib/xml/com.raldanor.scripttest.xml").getPath();

    private static final String AGENT = "//com.raldanor.scripttest/";

    /**
     * Set by start to the plug-in's folder under the EF configuration root and removed after all
     * tests.
     */
    private static File pluginConf;

    @BeforeAll
    static void start() throws Exception {
        TestPortal.start();
        pluginConf = new File(Utils.getEfConfRoot(), "plugins/scripttest");
        // The configuration is written before any test runs; the assertions show Y already
        // expanded with the context user, alice-y, in the environment the scriptlet first sees.
        FileUtils.write(new File(pluginConf, "scripttest.efconf"), "X=conf\nY=${EF_USER}-y\n", StandardCharsets.UTF_8);
    }

    @AfterAll
    static void removeConf() {
        FileUtils.deleteQuietly(pluginConf);
        // File.delete removes the plugins folder only when it is empty, so configuration of other
        // plug-ins stays.
        pluginConf.getParentFile().delete();
    }

    @BeforeEach
    void signIn() {
        signIn("alice");
    }

    @AfterEach
    void signOut() {
        // Removing the context keeps the next test from inheriting a user, response or request set
        // here.
        ContextUtils.removeContext();
    }

    private static void signIn(String username) {
        // A user with only a name; the response is mocked, since nothing here reads it.
        ContextUtils.getContext().setUser(new User(username, null, null));
        ContextUtils.getContext().setResponse(mock(HttpServletResponse.class));
    }

    /**
     * Runs a service of the test SDF as the context user; its scriptlet runs the job.
     */
    private static Element run(String service, Map<String, String[]> parameters, TestScriptlet.Job job) {
        // The job must be set before execute, and a nested run overwrites it, which the tests use
        // to give an inner service its own job.
        TestScriptlet.job = job;
        return (Element) ServiceCallerFactory.newCaller(SDF, AGENT + service).execute(parameters).getResult();
    }

    private static String text(Node node, String tag) {
        // Takes the first descendant of that tag; null lets callers assert that an element is
        // absent.
        Node found = ((Element) node).getElementsByTagName(tag).item(0);
        return found == null ? null : found.getTextContent();
    }

    private static Element element(String name, String text) {
        // Each element gets a fresh document of its own.
        Element e = XMLUtils.createDocument().createElement(name);
        e.setTextContent(text);
        return e;
    }

    @Test
    void scriptletReadsItsParametersAndConfiguration() {
        // Snapshots are cloned so that the later loads do not change what was seen; the last one
        // needs no clone.
        Properties[] seen = new Properties[3];
        Element result = run("job", Map.of("X", new String[] { "req" }), env -> {
            seen[0] = (Properties) env.getEnvironment().clone();
            // With NONE, X keeps the request's value while W is added, so existing keys are not
            // replaced.
            env.loadConf(new File(PLUGIN, "job.conf"), LoadMode.NONE);
            seen[1] = (Properties) env.getEnvironment().clone();
            // With OVERWRITE, the plug-in's X=conf replaces the request's X.
            env.loadPluginConf("scripttest", LoadMode.OVERWRITE);
            seen[2] = env.getEnvironment();
            return element("done", env.getEnvironment().getProperty("W"));
        });
        // The element the job returns is found in the result.
        assertEquals("World-w", text(result, "done"));
        assertEquals("World", seen[0].getProperty("who"));
        assertEquals("req", seen[0].getProperty("X"));
        assertEquals("alice-y", seen[0].getProperty("Y"));
        assertEquals("alice", seen[0].getProperty("EF_USER"));
        assertEquals("req", seen[1].getProperty("X"));
        assertEquals("World-w", seen[1].getProperty("W"));
        assertEquals("conf", seen[2].getProperty("X"));
    }

    @Test
    void efErrorExceptionIsTheResult() {
        Element result = run("job", Map.of(), env -> {
            // The exception's title and message become the result's ef:title and ef:message, with
            // no ef:output.
            throw new EFErrorException("Job failed", "Bad input");
        });
        assertEquals("Job failed", text(result, "ef:title"));
        assertEquals("Bad input", text(result, "ef:message"));
        assertNull(text(result, "ef:output"));
    }

    @Test
    void scriptletRunsOtherServices() {
        Node[] out = new Node[4];
        // Reports the user it runs as and whether the spooler it got is among that user's
        // spoolers.
        TestScriptlet.Job inner = env -> element("inner", env.getEnvironment().getProperty("EF_USER") + " "
                + uris(env.getSpoolers()).contains(env.getEnvironment().getProperty("EF_SPOOLER_URI")));
        run("job", Map.of(), env -> {
            out[0] = env.execute(SDF, AGENT + "echo", Map.of("who", "Bob"));
            out[1] = env.execute("//com.raldanor.system/list.spoolers.data", Map.of());
            // Running as oneself succeeds, while alice running as bob gets an error result instead
            // of an exception.
            out[2] = env.executeAsUser("alice", SDF, AGENT + "echo", Map.of());
            out[3] = env.executeAsUser("bob", SDF, AGENT + "echo", Map.of());
            return null;
        });
        assertEquals("ef:output", out[0].getNodeName());
        assertEquals("Hello Bob from alice", text(out[0], "greeting"));
        assertEquals(1, ((Element) out[1]).getElementsByTagName("ef:list-spoolers").getLength());
        assertEquals("Hello World from alice", text(out[2], "greeting"));
        assertEquals("Error on service execution", text(out[3], "ef:title"));

        // An administrator may run as another user: the nested spool service runs as bob and lists
        // its own spooler, giving bob true.
        signIn("efadmin");
        run("job", Map.of(), env -> {
            // Replaced while the outer job runs, so the nested spool service runs inner.
            TestScriptlet.job = inner;
            out[0] = env.executeAsUser("bob", SDF, AGENT + "spool", Map.of());
            return null;
        });
        assertEquals("bob true", text(out[0], "inner"));
    }

    @Test
    void spoolers() {
        // The trimmed output of the hidden service, compared below with the URIs the listings
        // give.
        String hidden = text(run("hidden", Map.of(), null), "ef:output").trim();
        List<String> found = new ArrayList<String>();
        String[] uri = new String[1];
        Element result = run("spool", Map.of(), env -> {
            uri[0] = env.getEnvironment().getProperty("EF_SPOOLER_URI");
            SpoolerDetails spooler = env.getSpooler(uri[0]);
            spooler.setMetadata("K", uri[0]);
            spooler.setMetadata(Map.of("L", "w"));
            // Both spoolers are fetched anew, so the two values must come from what the two writes
            // stored.
            found.add(env.getSpooler(uri[0]).getMetadata("K") + env.getSpooler(uri[0]).getMetadata("L"));
            found.add(uris(env.getSpoolers()));
            found.add(uris(env.getAllSpoolers()));
            // Both conditions and the type test hold for this spooler only; with type other the
            // list is empty, and queryAllSpoolers finds it without a type.
            found.add(uris(env.querySpoolers("metadata.K = '" + uri[0] + "' and metadata.L = 'w'", "test")));
            found.add(uris(env.querySpoolers("metadata.K = '" + uri[0] + "'", "other")));
            found.add(uris(env.queryAllSpoolers("metadata.K = '" + uri[0] + "'")));
            // The value is not quoted, so the query is refused.
            assertThrows(InvalidQueryException.class, () -> env.querySpoolers("metadata.K = v1"));
            return null;
        });
        // The message supplier shows ef:message when the run failed.
        assertNull(text(result, "ef:error"), () -> text(result, "ef:message"));
        assertEquals(uri[0] + "w", found.get(0));
        assertTrue(found.get(1).contains(uri[0]) && !found.get(1).contains(hidden));
        assertTrue(found.get(2).contains(uri[0]) && !found.get(2).contains(hidden));
        assertEquals(uri[0], found.get(3));
        assertEquals("", found.get(4));
        assertEquals(uri[0], found.get(5));

        // another user's spooler: readable by the administrators only
        String bobs = spoolerOf("bob");
        // Written through the repository, outside any scriptlet, so the query below has a value to
        // match on bob's spooler.
        Utils.locate(SpoolerRepository.class).getSpooler(bobs).setMetadata("K", bobs);
        List<Object> seen = new ArrayList<Object>();
        TestScriptlet.Job job = env -> {
            seen.add(env.getSpooler(bobs) != null);
            seen.add(uris(env.queryAllSpoolers("metadata.K = '" + bobs + "'")));
            return null;
        };
        runAs("alice", "job", job);
        runAs("efadmin", "job", job);
        // alice neither gets bob's spooler nor finds it by query; efadmin gets both.
        assertEquals(List.of(false, "", true, bobs), seen);
    }

    private static Element runAs(String user, String service, TestScriptlet.Job job) {
        signIn(user);
        return run(service, Map.of(), job);
    }

    /**
     * @return the URI of a new spooler of the user
     */
    private static String spoolerOf(String user) {
        // runAs leaves the context signed in as that user, so callers sign in again afterwards.
        return text(runAs(user, "spool", env -> element("uri", env.getEnvironment().getProperty("EF_SPOOLER_URI"))),
                "uri");
    }

    private static String uris(List<SpoolerDetails> spoolers) {
        // Joined by spaces; an empty list gives an empty string.
        return spoolers.stream().map(SpoolerDetails::getUri).collect(Collectors.joining(" "));
    }

    @Test
    void systemServicesListAndDestroySpoolers() {
        String hidden = text(run("hidden", Map.of(), null), "ef:output").trim();
        String[] uri = new String[1];
        run("spool", Map.of(), env -> {
            uri[0] = env.getEnvironment().getProperty("EF_SPOOLER_URI");
            return null;
        });
        Element list = system("list.spoolers.data", Map.of());
        Element spooler = null;
        // Walks the children of ef:list-spoolers: none may be the hidden spooler, and the one made
        // above is kept.
        for (Node n = list.getElementsByTagName("ef:list-spoolers").item(0).getFirstChild(); n != null; n = n
                .getNextSibling()) {
            assertFalse(hidden.equals(((Element) n).getAttribute("uri")));
            spooler = uri[0].equals(((Element) n).getAttribute("uri")) ? (Element) n : spooler;
        }
        assertEquals("Test spooler", spooler.getAttribute("name"));
        assertEquals("test", spooler.getAttribute("type"));
        assertEquals("alice", spooler.getAttribute("owner"));
        // The listed expiry lies in the future.
        assertTrue(Long.parseLong(spooler.getAttribute("expiry")) > System.currentTimeMillis());

        Map<String, String[]> destroy = Map.of("_spooler", new String[] { uri[0] });
        Node deleted = system("destroy.spooler", destroy);
        assertNull(text(deleted, "ef:error"));
        // After destroy.spooler the repository finds nothing, and destroying it again gives a
        // Spooler error.
        assertNull(Utils.locate(SpoolerRepository.class).getSpooler(uri[0]));
        Node again = system("destroy.spooler", destroy);
        assertEquals("Spooler error", text(again, "ef:title"));

        String bobs = spoolerOf("bob");
        signIn("alice");
        // alice may not destroy bob's spooler: the call is refused and the spooler remains.
        Node refused = system("destroy.spooler", Map.of("_spooler", new String[] { bobs }));
        assertEquals("Spooler error", text(refused, "ef:title"));
        assertTrue(Utils.locate(SpoolerRepository.class).getSpooler(bobs) != null);
    }

    /**
     * Runs a system service as the REST API does.
     */
    private static Element system(String service, Map<String, String[]> parameters) {
        // System services come from CentralAuthority.SYSTEM_SDF with the //com.raldanor.system/
        // prefix.
        return (Element) ServiceCallerFactory.newCaller(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/" + service)
                .execute(parameters).getResult();
    }

    @Test
    void services() {
        List<Object> seen = new ArrayList<Object>();
        TestScriptlet.Job job = env -> {
            seen.add(env.getService(SDF, AGENT + "echo").getUri());
            // An unknown service yields null, not an exception.
            seen.add(env.getService(SDF, AGENT + "none"));
            seen.add(env.getServices(SDF).stream().map(ServiceDetails::getUri).collect(Collectors.joining(" ")));
            // checkSDF accepts the SDF and refuses the plain configuration file.
            seen.add(env.checkSDF(SDF) && !env.checkSDF(new File(PLUGIN, "job.conf").getPath()));
            return null;
        };
        runAs("alice", "job", job);
        runAs("efadmin", "job", job);
        String all = AGENT + "job " + AGENT + "spool " + AGENT + "hidden " + AGENT + "stamp " + AGENT + "echo";
        // Both users see the same five services, efadmin also the admin service; each run adds
        // four entries.
        assertEquals(Arrays.asList(AGENT + "echo", null, all, true, AGENT + "echo", null, all + " " + AGENT + "admin",
                true), seen);
    }

    @Test
    void scheduledServiceRunsAsItsUser() throws Exception {
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        User alice = new User("alice", null, null);
        // Counted before the run, so a new stamp spooler of alice can be told apart from earlier
        // ones.
        int stamps = repository.querySpoolers(alice, "owner = 'alice'", "stamp").size();
        Object[] seen = new Object[6];
        run("job", Map.of(), env -> {
            seen[0] = env.schedule(SDF, AGENT + "stamp", Map.of(), new Trigger(new Date()));
            TriggerDetails later = env.schedule(SDF, AGENT + "echo", Map.of(),
                    new Trigger(new Date(System.currentTimeMillis() + 3600000), 60000));
            seen[1] = later;
            seen[2] = env.getTrigger(later.getId(), later.getGroup());
            seen[3] = env.getTriggers();
            seen[4] = env.getAllTriggers();
            seen[5] = env.schedule(SDF, AGENT + "none", Map.of(), new Trigger(new Date()));
            return null;
        });
        TriggerDetails later = (TriggerDetails) seen[1];
        assertEquals(later, seen[2]);
        assertEquals("alice", later.getUser());
        assertEquals(AGENT + "echo", later.getUri());
        // The next run is checked at 3500000 ms ahead, which leaves slack below the hour set in
        // the trigger.
        assertTrue(later.getNextRun().getTime() > System.currentTimeMillis() + 3500000);
        assertTrue(((List<?>) seen[3]).contains(later) && ((List<?>) seen[4]).contains(later));
        // Scheduling an unknown service returns null.
        assertNull(seen[5]);
        TestScriptlet.Job read = env -> element("found", String.valueOf(env.getTrigger(later.getId(),
                later.getGroup()) != null));
        // bob cannot read alice's trigger; efadmin can.
        assertEquals("false", text(runAs("bob", "job", read), "found"));
        assertEquals("true", text(runAs("efadmin", "job", read), "found"));
        // Polls at most 100 times every 100 ms, about ten seconds, until the scheduled stamp
        // service has made its spooler.
        for (int i = 0; i < 100 && repository.querySpoolers(alice, "owner = 'alice'", "stamp").size() == stamps; i++) {
            Thread.sleep(100);
        }
        assertEquals(stamps + 1, repository.querySpoolers(alice, "owner = 'alice'", "stamp").size());
    }

    @Test
    void scheduledScriptletRunsAnotherService() throws Exception {
        // A unique name, so the query can only match the spooler of this test's run.
        String who = "Sam" + System.nanoTime();
        TestScriptlet.Job scheduled = env -> {
            Node out = env.execute(SDF, AGENT + "echo", Map.of("who", who));
            // Stores the greeting of the nested echo in the metadata of the spooler the scheduled
            // service got.
            env.getSpooler(env.getEnvironment().getProperty("EF_SPOOLER_URI")).setMetadata("OUT", text(out, "greeting"));
            return null;
        };
        run("job", Map.of(), env -> {
            // Set before scheduling, so the scheduled spool service runs this job when the trigger
            // fires.
            TestScriptlet.job = scheduled;
            env.schedule(SDF, AGENT + "spool", Map.of(), new Trigger(new Date()));
            return null;
        });
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        // from alice shows the scheduled run and its nested call ran as the user who scheduled it.
        String query = "metadata.OUT = 'Hello " + who + " from alice'";
        User alice = new User("alice", null, null);
        for (int i = 0; i < 100 && repository.querySpoolers(alice, query, "test").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, repository.querySpoolers(alice, query, "test").size());
    }

    @Test
    void sessionsForAdministrators() throws Exception {
        // A real HTTP session signed in as efuser, so the manager lists it.
        HttpClient client = TestPortal.signedIn("efuser", "user4ef");
        String cookie = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().get(0).getValue();
        List<Object> seen = new ArrayList<Object>();
        TestScriptlet.Job job = env -> {
            String id = null;
            for (SessionDetails session : env.getSessions()) {
                id = cookie.startsWith(session.getId()) ? session.getId() : id;
            }
            seen.add(id != null);
            // Without a listed match, the cookie value up to its first dot is used as the id, so
            // invalidation is still attempted.
            seen.add(env.invalidateSession(id == null ? cookie.replaceFirst("\\..*", "") : id));
            return null;
        };
        runAs("alice", "job", job);
        runAs("efadmin", "job", job);
        runAs("efadmin", "job", job);
        // alice neither sees nor ends the session; the first efadmin run finds and ends it; the
        // second finds nothing left to end.
        assertEquals(List.of(false, false, true, true, false, false), seen);
    }

    @Test
    void authorizationsAndStatus() {
        List<Object> seen = new ArrayList<Object>();
        run("job", Map.of(), env -> {
            // The expected list holds four pairs, one per AclAction value: efadmin allowed, alice
            // refused.
            for (AclAction action : AclAction.values()) {
                seen.add(env.checkAuthorization("efadmin", "admin-only", action));
                seen.add(env.checkAuthorization("alice", "admin-only", action));
            }
            // An empty resource name is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> env.checkAuthorization("alice", "", AclAction.read));
            seen.add(env.getAclStatus().getNodeName());
            seen.add(((Element) env.getLicenseStatus()).getElementsByTagName("ef:license-list").getLength());
            return null;
        });
        assertEquals(List.of(true, false, true, false, true, false, true, false, "ef:acl-list", 1), seen);
    }

    @Test
    void sessionMapLastsTheSession() {
        // Each request has a session of its own; the first is used twice and the second once.
        HttpServletRequest[] requests = { request(), request() };
        List<Object> seen = new ArrayList<Object>();
        for (HttpServletRequest request : new HttpServletRequest[] { requests[0], requests[0], requests[1] }) {
            ContextUtils.getContext().setRequest(request);
            run("job", Map.of(), env -> {
                // The size is taken before put, so the first run stores 0 and gets null, the
                // second finds k and gets back 0, and the third, in a new session, gets null
                // again.
                seen.add(env.getSessionMap().put("k", env.getSessionMap().size()));
                return null;
            });
        }
        assertEquals(Arrays.asList(null, 0, null), seen);
    }

    /**
     * @return a request of a session of its own
     */
    private static HttpServletRequest request() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        HttpSession session = mock(HttpSession.class);
        // Backs the mocked session's attributes with a plain map, so what one run sets the next
        // run on the same request reads.
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session)
                .setAttribute(anyString(), any());
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        // Scheme, host and context path give the request a portal URL.
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getContextPath()).thenReturn("/ef");
        return request;
    }
}
