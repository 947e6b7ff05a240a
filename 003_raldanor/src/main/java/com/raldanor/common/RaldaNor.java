/*
 * Signs a web request in with the authority named on the root element of its service definition
 * document, puts the signed-in user in the thread's context, then runs one action of a service and
 * wraps what it produced in a new ef:result document. process applies the sign-in and execute
 * checks before handing over to run, while execute looks the service up and runs it as the user it
 * is given. run swaps the context user for the run's user and restores the caller's afterwards,
 * picks a working folder (a reused or new spooler, or a temporary folder it deletes), builds the
 * run's environment, then runs either the first ef:scriptlet class or the action's text as a shell
 * script. Exceptions thrown inside run's try block become an ef:error child instead of escaping.
 */
package com.raldanor.common;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.RaldaNorProcessException;
import com.raldanor.server.utils.ExpandingProperties;
import com.raldanor.server.utils.PluginConf;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The engine: signs the request in with the agent's authority, then runs the action of a service
 * (chosen by {@code _actionid}; from a request, only when its {@code ef:apply-acl} rules let the user
 * run it): a shell script run by {@code /bin/sh} in the spooler folder with the run's environment, or
 * the Java class of an {@code ef:scriptlet}. A run's result is {@code ef:result} holding
 * {@code ef:output} (the output, XML when it parses) or {@code ef:error}.
 */
public class RaldaNor {

    private static final Log LOG = LogFactory.getLog(RaldaNor.class);

    /**
     * Matches an SDF path that holds a folder named plugins with at least one more folder after
     * it, using either slash; group 1 is the folder right after plugins, so
     * "/ef/plugins/grid/a.xml" gives "grid", and the greedy start picks the last plugins folder
     * when there are several.
     */
    private static final Pattern PLUGIN = Pattern.compile(".*[/\\\\]plugins[/\\\\]([^/\\\\]+)[/\\\\].*");

    /** Names of the loader's and the shell's variables, which request parameters do not set. */
    private static final Pattern SHELL_VARIABLE = Pattern.compile(
            "LD_.*|DYLD_.*|PATH|CDPATH|IFS|ENV|BASH_ENV|BASH_FUNC_.*|SHELLOPTS|BASHOPTS|PS4");

    /**
     * @param uri     the service to present or run, or {@code null} for the page itself
     * @param execute true to run the service's action
     * @return the result of the run, the login form, or {@code null}
     */
    public Node process(String uri, HttpServletRequest request, HttpServletResponse response, boolean execute)
            throws Exception {
        // The SDF path is read from a request attribute, and its document's authority attribute
        // decides sign-in; when that attribute is empty, no authentication happens at all.
        String sdf = (String) request.getAttribute("ef.current.dom.path");
        ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        String authority = store.load(sdf).getDocumentElement().getAttribute("authority");
        if (!Utils.isVoid(authority)) {
            AuthenticationManager authentication = Utils.locate(AuthenticationManager.class);
            // Only a session not yet signed in for this very authority tries to sign in; when the
            // attempt does not authorize, its node is returned at once and no service is looked up
            // or run.
            if (!authentication.isAuthenticated(request, authority)) {
                AuthorizationService auth = authentication.authenticate(uri, request, response, authority);
                if (!auth.isAuthorized()) {
                    return auth.toNode();
                }
            }
        }
        // The user goes into the thread's context before the early return, so it is set for
        // presenting the page as well as for running a service.
        User user = ServerUtils.getUserFrom(request);
        ContextUtils.getContext().setUser(user);
        if (!execute || uri == null) {
            return null;
        }
        ServiceInfo service = store.getService(sdf, uri);
        if (service == null) {
            throw new RaldaNorProcessException("Unknown service (" + uri + ")");
        }
        // Execute rights are checked here, before any spooler or folder is made; execute() does
        // not apply this check.
        AuthorizationChecks.checkExecuteAuthorizationOnService(user, service);
        // The chosen action is kept on the request under the ActionInfo class name; run looks the
        // action up again from the same _actionid parameter.
        Element action = service.getAction(request.getParameter("_actionid"));
        if (action != null) {
            request.setAttribute(ActionInfo.class.getName(), new ActionInfo(action));
        }
        return run(service, request.getParameterMap(), user);
    }

    /**
     * Runs a service as a user.
     *
     * @param sdf the SDF path, or {@code null} to find it from the URI's agent
     * @return the {@code ef:result} element, document element of its own document
     */
    public Element execute(String sdf, String uri, Map<String, String[]> parameters, User user) {
        // The javadoc allows a null sdf, in which case the store finds it from the URI; an unknown
        // service yields an ef:result holding an ef:error rather than an exception.
        ServiceInfo service = Utils.locate(ServiceDefinitionStore.class).getService(sdf, uri);
        return service == null ? error(new EFErrorException("Unknown service", "No service (" + uri + ")"))
                : run(service, parameters, user);
    }

    private Element run(ServiceInfo service, Map<String, String[]> parameters, User user) {
        Element result = newResult();
        Document document = result.getOwnerDocument();
        File temporary = null;
        // The caller's user is saved so that the finally block puts it back; while the scriptlet
        // runs and the environment is built, the context user is the run's user.
        User caller = ContextUtils.getContext().getUser();
        ContextUtils.getContext().setUser(user);
        try {
            // The user check sits inside the try so that a missing user is reported as an ef:error
            // inside the result.
            if (user == null || Utils.isVoid(user.getUsername())) {
                throw new EFErrorException("Service execution failed", "No signed-in user to run service ("
                        + service.getUri() + ")");
            }
            Element action = service.getAction(first(parameters, "_actionid"));
            if (action == null) {
                throw new EFErrorException("Service execution failed", "No action in service (" + service.getUri()
                        + ")");
            }
            Spooler spooler = spooler(service, parameters, user);
            File directory;
            // Without a spooler, the run gets a fresh folder prefixed "run" under the data root's
            // tmp folder; only this folder is deleted in finally, while a spooler's folder is kept
            // for later runs.
            if (spooler == null) {
                File tmp = new File(Utils.getEfDataRoot(), "tmp");
                tmp.mkdirs();
                directory = temporary = Files.createTempDirectory(tmp.toPath(), "run").toFile();
            } else {
                directory = spooler.getWorkingDirectory();
            }
            Properties environment = environment(service, action, parameters, user, spooler, directory);
            // The lookup is by qualified name, so only elements written with the ef prefix count,
            // and only the first one runs, by the class named in its class attribute.
            NodeList scriptlets = action.getElementsByTagName("ef:scriptlet");
            Element output;
            if (scriptlets.getLength() > 0) {
                output = document.createElementNS(XMLUtils.EF_NS, "ef:output");
                Node node = ScriptletStrategy.run(((Element) scriptlets.item(0)).getAttribute("class"), environment);
                if (node != null) {
                    // A Document cannot be imported into another document, so a returned Document
                    // is replaced by its document element before the deep import.
                    output.appendChild(document.importNode(node instanceof Document ? ((Document) node).getDocumentElement() : node, true));
                }
            } else {
                // The whole text content of the action, including the text of any child elements,
                // becomes the script.
                output = (Element) document.importNode(shell(action.getTextContent(), environment, directory), true);
            }
            result.appendChild(output);
        } catch (EFErrorException e) {
            result.appendChild(document.importNode(e.toEFError(), true));
        } catch (Exception e) {
            LOG.error("Service (" + service.getUri() + ") failed", e);
            result.appendChild(document.importNode(
                    new EFErrorException("Service execution failed", String.valueOf(e)).toEFError(), true));
        } finally {
            ContextUtils.getContext().setUser(caller);
            // FileUtils.deleteQuietly does nothing when temporary is null, which is the case when
            // the run used a spooler.
            FileUtils.deleteQuietly(temporary);
        }
        return result;
    }

    private static Element error(EFErrorException e) {
        Element result = newResult();
        result.appendChild(result.getOwnerDocument().importNode(e.toEFError(), true));
        return result;
    }

    /**
     * @return an empty {@code ef:result}, document element of a new document
     */
    private static Element newResult() {
        Document document = Utils.locate(DocParser.class).newDocument();
        return (Element) document.appendChild(document.createElementNS(XMLUtils.EF_NS, "ef:result"));
    }

    /**
     * Returns null both when the parameter is absent and when it has no values; extra values are
     * ignored.
     */
    private static String first(Map<String, String[]> parameters, String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * @return the spooler named by EF_REUSE_SPOOLER (its TTL reset unless EF_RESET_SPOOLER_TTL is false), a
     *         new spooler when the service defines one, else {@code null}
     */
    private static Spooler spooler(ServiceInfo service, Map<String, String[]> parameters, User user)
            throws EFErrorException {
        // With no EF_REUSE_SPOOLER value, each run creates a new spooler when the service defines
        // one; with a value, that spooler must exist and the user must have read rights on it, and
        // both failures become EFErrorException so run reports them as ef:error.
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        String reuse = first(parameters, "EF_REUSE_SPOOLER");
        if (Utils.isVoid(reuse)) {
            return service.getSpooler() == null ? null : repository.create(service.getSpooler(), user);
        }
        Spooler spooler = repository.getSpooler(reuse);
        if (spooler == null) {
            throw new EFErrorException("Spooler error", "No spooler (" + reuse + ")");
        }
        try {
            AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
        } catch (UnauthorizedOperationException e) {
            throw new EFErrorException("Spooler error", e.getMessage());
        }
        // The TTL is extended unless the parameter equals "false" in any case, so a missing
        // parameter also extends it; the TTL comes from the service's spooler ttl attribute, or
        // from null when the service defines no spooler.
        if (!"false".equalsIgnoreCase(first(parameters, "EF_RESET_SPOOLER_TTL"))) {
            spooler.extendTTL(SpoolerRepository.ttl(service.getSpooler() == null ? null
                    : service.getSpooler().getAttribute("ttl")));
        }
        return spooler;
    }

    /**
     * The service's {@code ef:metadata} (expanded) is also set on the spooler the service runs in.
     *
     * @return the plug-in configuration, the service's {@code ef:metadata} and the action's {@code @load-conf}
     *         (expanded), the option defaults, the request parameters (but for the loader's and the shell's
     *         variables), then the EF values
     */
    private static Properties environment(ServiceInfo service, Element action, Map<String, String[]> parameters,
            User user, Spooler spooler, File directory) throws IOException {
        // The EF values go into conf first and are put again at the end of the environment, so
        // they win over everything else; a request parameter named EF_USER, for example, is
        // replaced by the signed-in user's name.
        Properties ef = new Properties();
        ef.setProperty("EF_ROOT", Utils.getEfRoot());
        ef.setProperty("EF_CONF_ROOT", Utils.getEfConfRoot());
        ef.setProperty("EF_DATA_ROOT", Utils.getEfDataRoot());
        ef.setProperty("EF_ROOT_CONTEXT", Utils.getRootContext());
        // EF_SPOOLER is the working directory even when it is the temporary folder that is deleted
        // after the run.
        ef.setProperty("EF_SPOOLER", directory.getPath());
        if (spooler != null) {
            ef.setProperty("EF_SPOOLER_URI", spooler.getURI());
        }
        if (user != null && user.getUsername() != null) {
            ef.setProperty("EF_USER", user.getUsername());
        }
        // The request comes from the thread's context, so a run without one gets no
        // EF_DOWNLOAD_URL.
        HttpServletRequest request = ContextUtils.getContext().getRequest();
        if (request != null) {
            ef.setProperty("EF_DOWNLOAD_URL", ServerUtils.getRootContextUrl(request) + "/download");
        }
        ExpandingProperties conf = new ExpandingProperties();
        conf.putAll(ef);
        Matcher plugin = PLUGIN.matcher(service.getSdf());
        if (plugin.matches()) {
            conf.putAll(new PluginConf(plugin.group(1)).getProperties());
        }
        NodeList metadata = service.getElement().getElementsByTagName("ef:metadata");
        Map<String, String> spoolerMetadata = new HashMap<String, String>();
        for (int i = 0; i < metadata.getLength(); i++) {
            String attribute = ((Element) metadata.item(i)).getAttribute("attribute");
            conf.setProperty(attribute, metadata.item(i).getTextContent());
            // The spooler gets the value read back from conf, which may differ from the element's
            // raw text; a later ef:metadata with the same attribute replaces an earlier one.
            spoolerMetadata.put(attribute, conf.getProperty(attribute));
        }
        if (spooler != null && !spoolerMetadata.isEmpty()) {
            spooler.setMetadata(spoolerMetadata);
        }
        if (!Utils.isVoid(action.getAttribute("load-conf"))) {
            // A load-conf file that cannot be opened throws, which run reports as an ef:error; the
            // keys loaded from it replace those of the plug-in and metadata with the same names.
            try (InputStream in = new FileInputStream(Utils.expand(action.getAttribute("load-conf")))) {
                conf.load(in);
            }
        }
        Properties environment = new Properties();
        for (String name : conf.stringPropertyNames()) {
            environment.setProperty(name, conf.getProperty(name));
        }
        Map<String, String> defaults = new HashMap<String, String>();
        NodeList options = service.getElement().getElementsByTagName("ef:option");
        for (int i = 0; i < options.getLength(); i++) {
            Element option = (Element) options.item(i);
            // Only options with an id and no child elements give a default, their text trimmed;
            // these defaults replace conf values of the same name, and request parameters replace
            // the defaults.
            if (!Utils.isVoid(option.getAttribute("id")) && option.getElementsByTagName("*").getLength() == 0) {
                defaults.put(option.getAttribute("id"), option.getTextContent().trim());
            }
        }
        environment.putAll(defaults);
        parameters.forEach((name, values) -> {
            if (!SHELL_VARIABLE.matcher(name).matches()) {
                // A parameter with several values is joined with newlines, so a=["1","2"] gives
                // "1\n2"; the filter applies only to request parameters, not to conf or defaults.
                environment.setProperty(name, String.join("\n", values));
            }
        });
        environment.putAll(ef);
        return environment;
    }

    /**
     * @return the {@code ef:output} of the script's standard output: its XML when it parses, else its text
     */
    private static Element shell(String script, Properties environment, File directory)
            throws IOException, InterruptedException, EFErrorException {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", script).directory(directory);
        // These values are added on top of the environment the server process hands down to the
        // script.
        environment.forEach((name, value) -> builder.environment().put((String) name, (String) value));
        Process process = builder.start();
        // Closing standard input makes a script that reads its input see end of file at once
        // instead of waiting.
        process.getOutputStream().close();
        // Standard error is read on another thread while standard output is read here, so that
        // neither pipe fills up and blocks the script.
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> {
            try {
                return IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return e.toString();
            }
        });
        String stdout = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int code = process.waitFor();
        String errors = stderr.join().trim();
        // A non-zero exit fails the run with the standard error text, or "Exit code 3" when that
        // text is empty; with exit code zero, standard error is only logged as a warning.
        if (code != 0) {
            throw new EFErrorException("Service execution failed", errors.isEmpty() ? "Exit code " + code : errors);
        }
        if (!errors.isEmpty()) {
            LOG.warn("Service script wrote on its standard error: " + errors);
        }
        DocParser parser = Utils.locate(DocParser.class);
        try {
            // The output is wrapped in ef:output with the ef namespace declared, after removing a
            // leading XML declaration that would be illegal inside the wrapper, so "<?xml
            // version="1.0"?><a/>" becomes the ef:output element holding a.
            return parser.parse(new InputSource(new StringReader("<ef:output xmlns:ef=\"" + XMLUtils.EF_NS + "\">"
                    + stdout.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</ef:output>"))).getDocumentElement();
        } catch (SAXException e) {
            // When the wrapped output does not parse, it is kept whole as the text of a new
            // ef:output.
            Document document = parser.newDocument();
            Element output = document.createElementNS(XMLUtils.EF_NS, "ef:output");
            output.setTextContent(stdout);
            return output;
        }
    }
}
