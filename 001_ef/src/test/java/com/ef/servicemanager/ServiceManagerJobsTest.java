/*
 * Drives the service-manager jobs of the "applications" and "vdi" plug-ins through the engine's
 * execute call, then checks both the XML results and the files written under the data root. A
 * static set-up runs once before all tests: it starts the test portal, clears the plugins data
 * folder and fills the context with a mocked request, a mocked response and the user. The tests
 * chain run calls, so that one job's output (a service id, a spooler link, a JSON text) becomes
 * the next job's parameters. create copies the editor's get-then-save steps and leaves the "ed1"
 * editor lock held, so later steps either unlock first or expect a refusal. All tests share one
 * catalog on disk, so each works on its own service ids, and the lock race uses a temporary
 * catalog directory.
 */
package com.ef.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ef.efservice.AbstractEFService.FrontEndPlugin;
import com.ef.efservice.CatalogEFService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldanor.TestPortal;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The Service Manager jobs, run through the SDF services of the applications and vdi plug-ins as the engine runs them.
 */
class ServiceManagerJobsTest {

    /**
     * The one user for the context and for every execute call; lock refusals quote its user name.
     */
    private static final User ALICE = new User("alice", null, null);

    @BeforeAll
    static void start() throws Exception {
        // Starts the portal once for the whole class; every run call after this relies on RaldaNor
        // being locatable.
        TestPortal.start();
        // Empties the plugin data so catalogs start bare; the first import into vdi counts on that
        // catalog being empty to report 2 imported services.
        FileUtils.deleteDirectory(new File(Utils.getEfDataRoot(), "plugins"));
        // Without a servlet container, the request is mocked; the download redirect asserted in
        // exportImportAndPublish begins with the URL that these scheme, host, port and
        // context-path values form.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(8080);
        when(request.getContextPath()).thenReturn("/ef");
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(mock(HttpServletResponse.class));
        // The context is set once here and is not reset between tests, so every test runs with
        // this request, response and user.
        ContextUtils.getContext().setUser(ALICE);
    }

    /** Runs a service of a plug-in's SDF with name/value parameters; returns the XML of its ef:result. */
    static String run(String plugin, String service, String... parameters) throws Exception {
        // A LinkedHashMap keeps the pairs in the order given, and a repeated name replaces the
        // earlier value in place; parameters must come as name/value pairs, since an odd count
        // throws at i + 1.
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (int i = 0; i < parameters.length; i += 2) {
            // Each value goes in a one-element array, the servlet-style parameter map shape.
            map.put(parameters[i], new String[] { parameters[i + 1] });
        }
        // The SDF path and URI are built from the plug-in name: plug-in "vdi" with service
        // "get.session.os" gives ${EF_ROOT}/plugins/vdi/WEBAPP/vdi.xml and
        // //com.raldanor.vdi/get.session.os; the placeholder is passed unexpanded.
        Element result = Utils.locate(RaldaNor.class).execute("${EF_ROOT}/plugins/" + plugin + "/WEBAPP/" + plugin
                + ".xml", "//com.raldanor." + plugin + "/" + service, map, ALICE);
        // The result is serialized so that tests can check it with contains and regular
        // expressions.
        return XMLUtils.nodeToString(result);
    }

    /** @return the text of the first item of that name in a GetService result */
    static String item(String result, String name) {
        // The non-greedy match with DOTALL captures multi-line item text, such as scripts or JSON,
        // up to the first closing item tag.
        Matcher m = Pattern.compile("<item name=\"" + name + "\">(.*?)</item>", Pattern.DOTALL).matcher(result);
        // Reverses the XML escaping, with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<"; a
        // missing item gives "" instead of failing.
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&") : "";
    }

    /**
     * Returns group 1 of the first match and fails the test, with the whole result as message,
     * when nothing matches.
     */
    static String first(String result, String regex) {
        Matcher m = Pattern.compile(regex).matcher(result);
        assertTrue(m.find(), result);
        return m.group(1);
    }

    /** Creates a service from the template, as the editor does: what GetService gives, saved with SaveService. */
    static String create(String plugin, String template, String name, String... more) throws Exception {
        // Fetches the template's editor fields: service JSON, action script, job script and conf.
        String t = run(plugin, "get.service", "templateId", template);
        // Saving with editor id ed1 takes the lock for that editor, which stays held after create
        // returns.
        String[] parameters = { "templateId", template, "serviceName", name, "editorId", "ed1",
                "serviceJson", item(t, "service-json"), "actionScript", item(t, "action-script"),
                "jobScript", item(t, "job-script"), "conf", item(t, "conf") };
        // Extra pairs go after the defaults; in run's map a later pair with the same name
        // overrides the default, which is how a caller swaps in its own serviceJson.
        String[] all = new String[parameters.length + more.length];
        System.arraycopy(parameters, 0, all, 0, parameters.length);
        System.arraycopy(more, 0, all, parameters.length, more.length);
        String saved = run(plugin, "save.service", all);
        // The new id comes from the ef:service id attribute of the save result: "batch_" or
        // "interactive_" followed by lowercase hex.
        return first(saved, "<ef:service[^>]* id=\"((batch|interactive)_[0-9a-f]+)\"");
    }

    @Test
    void catalogJobs() throws Exception {
        String id = create("applications", "batch_default", "Hello");
        String catalog = Utils.getEfDataRoot() + "/plugins/applications/services/catalog/" + id;
        // The saved action script must be written with the executable bit.
        assertTrue(new File(catalog, "bin/action-script.sh").canExecute());
        String xml = FileUtils.readFileToString(new File(catalog, "WEBAPP/service.xml"), StandardCharsets.UTF_8);
        // The generated service XML must load its conf from this service's own catalog folder.
        assertTrue(xml.contains("load-conf=\"${EF_DATA_ROOT}/plugins/applications/services/catalog/" + id
                + "/conf/service.efconf\""), xml);
        assertTrue(xml.contains("<ef:metadata attribute=\"SM_EF_VERSION\">"), xml);

        // the editor still holds the lock: another editor may neither save nor see it unlocked
        assertTrue(run("applications", "is.service.locked", "serviceId", id, "editorId", "ed2").contains(">true<"));
        String json = item(run("applications", "get.service", "serviceId", id), "service-json");
        // A save from the other editor is refused with the lock owner's name.
        assertTrue(run("applications", "save.service", "serviceId", id, "editorId", "ed2", "serviceJson", json)
                .contains("Unable to save, it is locked by alice"));
        // The lock holder can save; the name is changed both inside the JSON and in serviceName.
        String updated = run("applications", "save.service", "serviceId", id, "editorId", "ed1", "serviceJson",
                json.replace("\"Hello\"", "\"Hello again\""), "serviceName", "Hello again", "jobScript", "echo updated");
        assertTrue(updated.contains("<ef:name>Hello again</ef:name>"), updated);
        String got = run("applications", "get.service", "serviceId", id);
        assertEquals("echo updated", item(got, "job-script"));
        assertEquals("Hello again", item(got, "service-name"));
        assertEquals("Hello again", first(run("applications", "get.service.name", "serviceId", id),
                "<ef:output><ef:result>([^<]*)</ef:result>"));
        // The service XML comes back escaped inside the result, hence the &lt; in the check.
        assertTrue(run("applications", "get.service.xml", "serviceId", id).contains("&lt;ef:name&gt;Hello again"));
        assertTrue(run("applications", "get.service.status", "serviceId", id, "verify", "true").contains(
                ">UNPUBLISHED<"));

        // Duplicating is refused while ed1 still holds the lock.
        assertTrue(run("applications", "duplicate.service", "serviceId", id, "newServiceName", "Copy")
                .contains("Unable to duplicate service"));
        assertTrue(run("applications", "unlock.service", "serviceId", id, "editorId", "ed1").contains(
                "unlocked correctly"));
        // Once unlocked, a query with no editor id reports the service unlocked.
        assertTrue(run("applications", "is.service.locked", "serviceId", id).contains(">false<"));
        // The catalog listing before duplication lets the copy's folder be found as the one new
        // name.
        List<String> before = Arrays.asList(new File(catalog).getParentFile().list());
        assertTrue(run("applications", "duplicate.service", "serviceId", id, "newServiceName", "Copy").contains(
                "<ef:success>"));

        // Index 0 expects exactly one new folder; if there is none, it throws.
        String copy = new File(catalog).getParentFile().list((d, n) -> !before.contains(n))[0];
        // Several ids are passed in one parameter, separated by newlines.
        String deleted = run("applications", "delete.service", "serviceIds", id + "\n" + copy);
        // The order of the ids in the message is not fixed, so the regex accepts either order;
        // parentheses in the message are escaped.
        assertTrue(deleted.matches("(?s).*Service\\(s\\) \\((" + id + "," + copy + "|" + copy + "," + id
                + ")\\) deleted correctly.*"), deleted);
        assertFalse(new File(catalog).exists());
        assertTrue(run("applications", "get.service.status", "serviceId", id).contains("Unable to retrieve status"));
        // a required parameter left empty
        assertTrue(run("applications", "get.service.name", "serviceId", "").contains(
                "Parameter (serviceId) cannot be empty."));
    }

    @Test
    void exportImportAndPublish() throws Exception {
        // An embeddable service with a file action for *.txt files; once published, it shows up as
        // a file action in vdi.
        String embedded = create("applications", "batch_default", "Viewer", "fileActionEnabled", "true",
                "fileActionLabel", "View it", "fileActionServiceExecution", "output", "fileActionOptionId", "file",
                "fileActionFileFilter", "*.txt");
        String t = run("applications", "get.service", "templateId", "batch_default");
        // Puts a dynamic-list option that points at the embedded service's ".published" URI first
        // in the options array; it only works if the template JSON holds exactly "\"options\": [",
        // otherwise nothing is inserted.
        String json = item(t, "service-json").replaceFirst("\"options\": \\[", "\"options\": [{\"type\": "
                + "\"dynamic-list\", \"id\": \"file\", \"label\": \"File\", \"embedded-service\": \"" + embedded
                + ".published\"},");
        // The serviceJson pair overrides the template JSON that create fills in by default.
        String main = create("applications", "batch_default", "Main", "serviceJson", json);
        // Releases the ed1 locks that create left on both services.
        run("applications", "unlock.service", "serviceId", main, "editorId", "ed1");
        run("applications", "unlock.service", "serviceId", embedded, "editorId", "ed1");

        // Only main is exported, yet the import below reports 2 services, so the embedded service
        // it refers to is packed as well.
        String exported = run("applications", "export.service", "serviceIds", main);
        String link = first(exported, "<ef:redirect>(.*)</ef:redirect>").replace("&amp;", "&");
        Matcher m = Pattern.compile("http://localhost:8080/ef/download/(ef-services\\.Main\\.[0-9T-]+\\.zip)"
                + "\\?_spooler=spooler%3A%2F%2F(tmp\\w+)&_file=\\1&_efdm=local").matcher(link);
        assertTrue(m.matches(), link);
        String zip = m.group(1);
        // Rebuilds the unencoded spooler URI that import.service takes.
        String spooler = "spooler://" + m.group(2);
        assertTrue(new File(Utils.getEfDataRoot() + "/spoolers/" + m.group(2), zip).isFile());

        // imported into the empty catalog of the vdi plug-in, from the export spooler
        String imported = run("vdi", "import.service", "EF_REUSE_SPOOLER", spooler, "archive", zip);
        assertTrue(imported.contains("2 imported service(s), 0 skipped service(s), 0 error service(s), "
                + "1 published embed service(s)"), imported);
        File from = new File(Utils.getEfDataRoot(), "plugins/applications/services/catalog/" + main);
        File to = new File(Utils.getEfDataRoot(), "plugins/vdi/services/catalog/" + main);
        // The action script is copied byte for byte and keeps its executable bit.
        assertEquals(FileUtils.readFileToString(new File(from, "bin/action-script.sh"), StandardCharsets.UTF_8),
                FileUtils.readFileToString(new File(to, "bin/action-script.sh"), StandardCharsets.UTF_8));
        assertTrue(new File(to, "bin/action-script.sh").canExecute());
        // On import, load-conf is rewritten to the vdi catalog.
        assertTrue(FileUtils.readFileToString(new File(to, "WEBAPP/service.xml"), StandardCharsets.UTF_8)
                .contains("load-conf=\"${EF_DATA_ROOT}/plugins/vdi/services/catalog/" + main), "load-conf");
        // The embedded service comes into vdi already published, as the "1 published embed" count
        // said.
        assertTrue(run("vdi", "get.service.status", "serviceId", embedded).contains(">PUBLISHED<"));
        // Importing again skips both services, because their ids are already in the catalog.
        assertTrue(run("vdi", "import.service", "EF_REUSE_SPOOLER", spooler, "archive", zip).contains(
                "0 imported service(s), 2 skipped service(s)"));
        // An archive name that climbs out of the spooler with "../" is rejected.
        assertTrue(run("vdi", "import.service", "EF_REUSE_SPOOLER", spooler, "archive", "../" + zip).contains(
                "Invalid EF service archive file"));

        // the published embed is a service of vdi.xml: a file action for *.txt files
        String actions = run("vdi", "list.file.actions", "widgetId", "fm1", "fullpath", "/home/alice/a.txt");
        assertTrue(actions.contains("id=\"open." + embedded + "\""), actions);
        assertTrue(actions.contains("uri=\"//com.raldanor.vdi/" + embedded + ".published\""), actions);
        assertFalse(run("vdi", "list.file.actions", "widgetId", "fm1", "fullpath", "/home/alice/a.png")
                .contains("open." + embedded));

        // The folder name "My tools/2" is created as "My tools_2".
        assertTrue(run("vdi", "create.published.folder", "publishedFolder", "My tools/2").contains(
                "<ef:output><ef:result>My tools_2</ef:result>"));
        String folders = run("vdi", "list.published.folders");
        // The published root has services, namely the embed published by the import; the new
        // folder has none.
        assertTrue(folders.contains("has-services=\"true\" name=\"published\""), folders);
        assertTrue(folders.contains("has-services=\"false\" name=\"My tools/2\" path=\""), folders);
        // Deletion takes the underscored name that creation returned.
        assertTrue(run("vdi", "delete.published.folder", "publishedFolder", "My tools_2").contains(
                "Folder (My tools_2) deleted correctly."));
        // ".." as a folder name gives an error.
        assertTrue(run("vdi", "delete.published.folder", "publishedFolder", "..").contains("<ef:error>"));

        assertTrue(run("vdi", "unpublish.service", "serviceIds", embedded).contains("unpublished correctly"));
        assertTrue(run("vdi", "get.service.status", "serviceId", embedded).contains(">UNPUBLISHED<"));
        // After unpublishing, no file action of any kind is offered, even for a .txt path.
        assertFalse(run("vdi", "list.file.actions", "widgetId", "fm1", "fullpath", "/a.txt").contains("open."));
    }

    @Test
    void importKeepsEntriesMissingFromTheDescriptor() throws Exception {
        String id = create("applications", "batch_default", "Extra");
        run("applications", "unlock.service", "serviceId", id, "editorId", "ed1");
        // The link is still XML-escaped here, so the pattern below matches "&amp;".
        String link = first(run("applications", "export.service", "serviceIds", id), "<ef:redirect>(.*)</ef:redirect>");
        // Group 1 is the spooler folder and group 2 the archive name.
        Matcher m = Pattern.compile("spooler%3A%2F%2F(tmp\\w+)&amp;_file=([^&]+)&").matcher(link);
        assertTrue(m.find(), link);
        File dir = new File(Utils.getEfDataRoot() + "/spoolers/" + m.group(1));
        // the archive with a file added by a zip tool, so not in its descriptor
        try (ZipFile in = new ZipFile(new File(dir, m.group(2)));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "extra.zip")))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                // Only the entry name is copied, so the output stream works out sizes and
                // checksums itself.
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            // A file under the service's folder that the archive descriptor does not list; the
            // import must still restore it.
            out.putNextEntry(new ZipEntry(id + "/notes.txt"));
            out.write("notes".getBytes(StandardCharsets.UTF_8));
        }
        String imported = run("vdi", "import.service", "EF_REUSE_SPOOLER", "spooler://" + m.group(1), "archive",
                "extra.zip");
        // No skip is reported, because the vdi catalog lacks this id even after earlier imports.
        assertTrue(imported.contains("1 imported service(s)"), imported);
        File to = new File(Utils.getEfDataRoot(), "plugins/vdi/services/catalog/" + id);
        assertEquals("notes", read(new File(to, "notes.txt")));
        assertTrue(new File(to, "bin/action-script.sh").canExecute());
    }

    @Test
    void nestedPublishedFolders() throws Exception {
        // Three nested levels under vdi's published folder.
        File deep = new File(Utils.getEfDataRoot(), "plugins/vdi/services/published/Tools/Linux/Editors");
        // mkdirs returns true only if it created the folders, so leftovers from an earlier run
        // fail here.
        assertTrue(deep.mkdirs());
        String folders = run("vdi", "list.published.folders");
        // Both the middle and the deepest folder appear with their absolute paths.
        assertTrue(folders.contains("path=\"" + deep.getParent() + "\""), folders);
        assertTrue(folders.contains("path=\"" + deep + "\""), folders);
        // Removes "Tools" and everything under it, so other listings of published folders are not
        // affected.
        FileUtils.deleteDirectory(deep.getParentFile().getParentFile());
    }

    @Test
    void oneOfTwoEditorsGetsTheLock() throws Exception {
        // CatalogEFService is driven directly, with a mocked environment that gives a temporary
        // batch catalog and the user name.
        Properties conf = new Properties();
        conf.setProperty("SM_CATALOG_BATCH", Files.createTempDirectory("catalog").toString());
        conf.setProperty("EF_USER", "alice");
        ScriptletEnvironment env = mock(ScriptletEnvironment.class);
        when(env.getEnvironment()).thenReturn(conf);
        when(env.getLog(anyString())).thenReturn(mock(Log.class));
        // A fixed service folder that is rebuilt in each round.
        File root = new File(conf.getProperty("SM_CATALOG_BATCH"), "batch_0123456789abcdef0123456789abcdee");
        // Twenty rounds give the race many chances to show.
        for (int i = 0; i < 20; i++) {
            assertTrue(root.mkdirs());
            // The two-party barrier releases both tasks together, so their lock calls overlap.
            CyclicBarrier together = new CyclicBarrier(2);
            List<CompletableFuture<Boolean>> locks = new ArrayList<>();
            for (String editorId : new String[] { "edA", "edB" }) {
                // Tasks run on the common pool, and checked exceptions are wrapped because a
                // Supplier cannot throw them.
                locks.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        together.await();
                        // Each task builds its own CatalogEFService for the same folder and a
                        // different editor id.
                        return new CatalogEFService(root.getName(), FrontEndPlugin.APPLICATIONS, env).lock(editorId);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
            // join rethrows a failed task's exception; exactly one of the two lock calls may
            // return true.
            assertEquals(1, locks.stream().filter(CompletableFuture::join).count());
            // Deleting the folder drops the lock state so that the next round starts fresh.
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    void sessionEditorLists() throws Exception {
        // Both operating systems are listed, linux first.
        assertTrue(run("vdi", "get.session.os").contains("<ef:session-os id=\"linux\">Linux</ef:session-os>"
                + "<ef:session-os id=\"windows\">Windows</ef:session-os>"));
        assertTrue(run("vdi", "get.session.modes", "os", "windows").matches(
                "(?s).*<ef:session-modes><ef:session-mode id=\"console\">Console</ef:session-mode></ef:session-modes>.*"));
        // With the dcvsm grid, linux lists dcv2sm and leaves out dcv2.
        String remotes = run("vdi", "get.session.remotes", "os", "linux", "grid", "dcvsm");
        assertTrue(remotes.contains("id=\"dcv2sm\"") && !remotes.contains("id=\"dcv2\""), remotes);
        // Clusters are filtered by OS: lsf1, whose config lists both systems, and dcvsm1 appear
        // for windows, while slurm1 does not.
        String clusters = run("vdi", "get.session.clusters", "os", "windows");
        assertTrue(clusters.contains("<ef:session-cluster config=\"linux,windows\" id=\"lsf1\" type=\"lsf\">"
                + "LSF cluster</ef:session-cluster>"), clusters);
        assertTrue(clusters.contains("id=\"dcvsm1\" type=\"dcvsm\">DCV Session Manager<"), clusters);
        assertFalse(clusters.contains("slurm1"), clusters);
        String managers = run("vdi", "get.session.desktop.managers");
        assertTrue(managers.contains("<ef:session-desktop-manager class=\"gnome\" id=\"gnome\" "
                + "xstartup=\"/usr/bin/gnome-session\">GNOME</ef:session-desktop-manager>"), managers);
        // A desktop manager may have an empty xstartup.
        assertTrue(managers.contains("id=\"userdefault\" xstartup=\"\">User default<"), managers);
    }

    @Test
    void jsonXmlRoundTrip() throws Exception {
        // A fixed id whose files are written by hand, bypassing create, so no editor lock is held.
        String id = "batch_0123456789abcdef0123456789abcdef";
        File service = new File(Utils.getEfDataRoot(), "plugins/applications/services/catalog/" + id);
        FileUtils.writeStringToFile(new File(service, "bin/action-script.sh"), "#!/bin/sh\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(service, "conf/service.efconf"), "", StandardCharsets.UTF_8);
        // Covers an mfu option with a file filter, plain and nested info, a group holding a typed
        // and an untyped option, an option with its own class, and an apply-acl that wraps an
        // embed.
        String options = "<ef:option id=\"files\" label=\"Files\" type=\"mfu\">"
                + "<ef:file-filter filter=\"*.txt\" label=\"Text\"/></ef:option>"
                + "<ef:info id=\"notes\">Some text</ef:info>"
                + "<ef:info id=\"links\"><ef:link>here</ef:link></ef:info>"
                + "<ef:option-group id=\"g\" label=\"Group\"><ef:option id=\"o\" label=\"O\" type=\"text\">v</ef:option>"
                + "<ef:option id=\"q\" label=\"Q\">w</ef:option></ef:option-group>"
                + "<ef:option class=\"wide\" id=\"p\" label=\"P\">x</ef:option>"
                + "<ef:apply-acl priority=\"allow\" select=\"allow-to[admin-only]\">"
                + "<ef:embed uri=\"//com.raldanor.grid/list.clusters.data\"/></ef:apply-acl>";
        FileUtils.writeStringToFile(new File(service, "WEBAPP/service.xml"), "<ef:spooler xmlns:ef=\"" + XMLUtils.EF_NS
                + "\" ttl=\"7d\">"
                + "<ef:service id=\"" + id + "\"><ef:name>Rich</ef:name>" + options
                + "<ef:action id=\"submit\" load-conf=\"x\">run</ef:action></ef:service></ef:spooler>",
                StandardCharsets.UTF_8);

        // The hand-written XML is read back through get.service as editor JSON.
        String json = item(run("applications", "get.service", "serviceId", id), "service-json");
        // Adds "title": null as the first key of the outermost object; the save must accept a null
        // field without error.
        String saved = run("applications", "save.service", "serviceId", id, "serviceJson",
                json.replaceFirst("\\{", "{\"title\": null,"));
        assertFalse(saved.contains("<ef:error>"), saved);
        // Whitespace between tags is removed so the checks do not depend on indentation.
        String xml = read(new File(service, "WEBAPP/service.xml")).replaceAll(">\\s+<", "><");
        // Saving adds the class ef-srv-opt-mfu to the mfu option and selected="false" to its
        // filter.
        assertTrue(xml.contains("<ef:option class=\"ef-srv-opt-mfu\" id=\"files\" label=\"Files\" type=\"mfu\">"
                + "<ef:file-filter filter=\"*.txt\" label=\"Text\" selected=\"false\"/></ef:option>"), xml);
        assertTrue(xml.contains("<ef:info id=\"notes\">Some text</ef:info>"), xml);
        assertTrue(xml.contains("<ef:info id=\"links\"><ef:link>here</ef:link></ef:info>"), xml);
        assertTrue(xml.contains("<ef:option-group id=\"g\" label=\"Group\">"), xml);
        // options without a type, in a group and not
        assertTrue(xml.contains("<ef:option id=\"q\" label=\"Q\">w</ef:option></ef:option-group>"), xml);
        assertTrue(xml.contains("<ef:option class=\"wide\" id=\"p\" label=\"P\">x</ef:option>"), xml);
        assertTrue(xml.contains("<ef:apply-acl priority=\"allow\" select=\"allow-to[admin-only]\""), xml);
        String again = item(run("applications", "get.service", "serviceId", id), "service-json");
        run("applications", "save.service", "serviceId", id, "serviceJson", again);
        // A second save must be stable; the JSON is compared as parsed trees, so layout
        // differences do not count.
        assertEquals(json(again), json(item(run("applications", "get.service", "serviceId", id), "service-json")));
    }

    static JsonElement json(String json) {
        return JsonParser.parseString(json);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
