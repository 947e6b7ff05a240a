package com.raldanor.common.strategy.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.raldanor.TestPortal;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment.LoadMode;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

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

    private static final File PLUGIN = new File("003_raldanor/src/test/resources/plugins/scripttest").getAbsoluteFile();

    private static final String SDF = new File(PLUGIN, "lib/xml/com.raldanor.scripttest.xml").getPath();

    private static final String AGENT = "//com.raldanor.scripttest/";

    private static File pluginConf;

    @BeforeAll
    static void start() throws Exception {
        TestPortal.start();
        pluginConf = new File(Utils.getEfConfRoot(), "plugins/scripttest");
        FileUtils.write(new File(pluginConf, "scripttest.efconf"), "X=conf\nY=${EF_USER}-y\n", StandardCharsets.UTF_8);
    }

    @AfterAll
    static void removeConf() {
        FileUtils.deleteQuietly(pluginConf);
    }

    @BeforeEach
    void signIn() {
        signIn("alice");
    }

    @AfterEach
    void signOut() {
        ContextUtils.removeContext();
    }

    private static void signIn(String username) {
        ContextUtils.getContext().setUser(new User(username, null, null));
        ContextUtils.getContext().setResponse(mock(HttpServletResponse.class));
    }

    /**
     * Runs a service of the test SDF as the context user; its scriptlet runs the job.
     */
    private static Element run(String service, Map<String, String[]> parameters, TestScriptlet.Job job) {
        TestScriptlet.job = job;
        return (Element) ServiceCallerFactory.newCaller(SDF, AGENT + service).execute(parameters).getResult();
    }

    private static String text(Node node, String tag) {
        Node found = ((Element) node).getElementsByTagName(tag).item(0);
        return found == null ? null : found.getTextContent();
    }

    private static Element element(String name, String text) {
        Element e = XMLUtils.createDocument().createElement(name);
        e.setTextContent(text);
        return e;
    }

    @Test
    void scriptletReadsItsParametersAndConfiguration() {
        Properties[] seen = new Properties[3];
        Element result = run("job", Map.of("X", new String[] { "req" }), env -> {
            seen[0] = (Properties) env.getEnvironment().clone();
            env.loadConf(new File(PLUGIN, "job.conf"), LoadMode.NONE);
            seen[1] = (Properties) env.getEnvironment().clone();
            env.loadPluginConf("scripttest", LoadMode.OVERWRITE);
            seen[2] = env.getEnvironment();
            return element("done", env.getEnvironment().getProperty("W"));
        });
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
            throw new EFErrorException("Job failed", "Bad input");
        });
        assertEquals("Job failed", text(result, "ef:title"));
        assertEquals("Bad input", text(result, "ef:message"));
        assertNull(text(result, "ef:output"));
    }

    @Test
    void scriptletRunsOtherServices() {
        Node[] out = new Node[3];
        run("job", Map.of(), env -> {
            out[0] = env.execute(SDF, AGENT + "echo", Map.of("who", "Bob"));
            out[1] = env.execute("//com.raldanor.system/list.spoolers.data", Map.of());
            out[2] = env.executeAsUser("alice", SDF, AGENT + "echo", Map.of());
            return null;
        });
        assertEquals("ef:output", out[0].getNodeName());
        assertEquals("Hello Bob from alice", text(out[0], "greeting"));
        assertEquals(1, ((Element) out[1]).getElementsByTagName("ef:list-spoolers").getLength());
        assertEquals("Hello World from alice", text(out[2], "greeting"));
    }

    @Test
    void spoolers() {
        String hidden = text(run("hidden", Map.of(), null), "ef:output").trim();
        List<String> found = new ArrayList<String>();
        String[] uri = new String[1];
        Element result = run("spool", Map.of(), env -> {
            uri[0] = env.getEnvironment().getProperty("EF_SPOOLER_URI");
            SpoolerDetails spooler = env.getSpooler(uri[0]);
            spooler.setMetadata("K", uri[0]);
            spooler.setMetadata(Map.of("L", "w"));
            found.add(env.getSpooler(uri[0]).getMetadata("K") + env.getSpooler(uri[0]).getMetadata("L"));
            found.add(uris(env.getSpoolers()));
            found.add(uris(env.getAllSpoolers()));
            found.add(uris(env.querySpoolers("metadata.K = '" + uri[0] + "' and metadata.L = 'w'", "test")));
            found.add(uris(env.querySpoolers("metadata.K = '" + uri[0] + "'", "other")));
            found.add(uris(env.queryAllSpoolers("metadata.K = '" + uri[0] + "'")));
            assertThrows(InvalidQueryException.class, () -> env.querySpoolers("metadata.K = v1"));
            return null;
        });
        assertNull(text(result, "ef:error"), () -> text(result, "ef:message"));
        assertEquals(uri[0] + "w", found.get(0));
        assertTrue(found.get(1).contains(uri[0]) && !found.get(1).contains(hidden));
        assertTrue(found.get(2).contains(uri[0]) && !found.get(2).contains(hidden));
        assertEquals(uri[0], found.get(3));
        assertEquals("", found.get(4));
        assertEquals(uri[0], found.get(5));
    }

    private static String uris(List<SpoolerDetails> spoolers) {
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
        Element list = (Element) ServiceCallerFactory.newCaller(CentralAuthority.SYSTEM_SDF,
                "//com.raldanor.system/list.spoolers.data").execute(Map.of()).getResult();
        Element spooler = null;
        for (Node n = list.getElementsByTagName("ef:list-spoolers").item(0).getFirstChild(); n != null; n = n
                .getNextSibling()) {
            assertFalse(hidden.equals(((Element) n).getAttribute("uri")));
            spooler = uri[0].equals(((Element) n).getAttribute("uri")) ? (Element) n : spooler;
        }
        assertEquals("Test spooler", spooler.getAttribute("name"));
        assertEquals("test", spooler.getAttribute("type"));
        assertEquals("alice", spooler.getAttribute("owner"));
        assertTrue(Long.parseLong(spooler.getAttribute("expiry")) > System.currentTimeMillis());

        Map<String, String[]> destroy = Map.of("_spooler", new String[] { uri[0] });
        Node deleted = ServiceCallerFactory.newCaller(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/destroy.spooler")
                .execute(destroy).getResult();
        assertNull(text(deleted, "ef:error"));
        assertNull(Utils.locate(SpoolerRepository.class).getSpooler(uri[0]));
        Node again = ServiceCallerFactory.newCaller(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/destroy.spooler")
                .execute(destroy).getResult();
        assertEquals("Spooler error", text(again, "ef:title"));
    }

    @Test
    void services() {
        Object[] seen = new Object[4];
        run("job", Map.of(), env -> {
            seen[0] = env.getService(SDF, AGENT + "echo").getUri();
            seen[1] = env.getService(SDF, AGENT + "none");
            seen[2] = env.getServices(SDF).stream().map(ServiceDetails::getUri).collect(Collectors.joining(" "));
            seen[3] = env.checkSDF(SDF) && !env.checkSDF(new File(PLUGIN, "job.conf").getPath());
            return null;
        });
        assertEquals(AGENT + "echo", seen[0]);
        assertNull(seen[1]);
        assertEquals(AGENT + "job " + AGENT + "spool " + AGENT + "hidden " + AGENT + "stamp " + AGENT + "echo",
                seen[2]);
        assertEquals(true, seen[3]);
    }

    @Test
    void scheduledServiceRunsAsItsUser() throws Exception {
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        User alice = new User("alice", null, null);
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
        assertTrue(later.getNextRun().getTime() > System.currentTimeMillis() + 3500000);
        assertTrue(((List<?>) seen[3]).contains(later) && ((List<?>) seen[4]).contains(later));
        assertNull(seen[5]);
        for (int i = 0; i < 100 && repository.querySpoolers(alice, "owner = 'alice'", "stamp").size() == stamps; i++) {
            Thread.sleep(100);
        }
        assertEquals(stamps + 1, repository.querySpoolers(alice, "owner = 'alice'", "stamp").size());
    }

    @Test
    void aclStatus() {
        Node[] seen = new Node[1];
        run("job", Map.of(), env -> {
            seen[0] = env.getAclStatus();
            return null;
        });
        assertEquals("ef:acl-list", seen[0].getNodeName());
    }
}
