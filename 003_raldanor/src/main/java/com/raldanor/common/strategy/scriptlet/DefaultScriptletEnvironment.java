/*
 * Gives scriptlets one facade over the server: logging, a session map held in the cache, the
 * shared environment properties, license and ACL status, service execution as the current or
 * another user, trigger scheduling and lookup, spooler and service-definition queries filtered by
 * read or execute rights, admin session control, configuration loading and ACL checks. Most
 * collaborators (scheduler, spooler repository, session manager, definition store, authorization
 * manager) are fetched through Utils.locate on every call rather than kept in fields. Service
 * results pass through findOutput, which pulls out or builds an ef:output element. The environment
 * Properties object is the one mutable state shared with callers: loadConf and loadPluginConf
 * write into it, and getEnvironment hands it out directly.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.repository.SpoolerDetailsFactory;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.utils.ExpandingProperties;
import com.raldanor.server.utils.PluginConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DefaultScriptletEnvironment implements ScriptletEnvironment {
    /**
     * Qualified tag name that findOutput searches for in element results and creates around
     * fragment results.
     */
    private static final String EF_OUTPUT = "ef:output";

    private final RaldaNorLoggerManager loggerManager;
    /**
     * Returned as-is by getEnvironment and written by loadProperties, so loaded configuration is
     * visible to every holder of this same object.
     */
    private final Properties environemnt;
    private final CacheManager cacheManager;

    /**
     * Performance is located once at construction and Configuration is created once; the getters
     * return these same instances on every call.
     */
    private final Performance performance;
    private final Configuration configuration;

    /**
     * Each of the three arguments must be non-null or an IllegalArgumentException is thrown;
     * Performance must already be locatable when the environment is built.
     */
    DefaultScriptletEnvironment(final RaldaNorLoggerManager loggerManager, final Properties environemnt,
            final CacheManager cacheManager) {
        if (loggerManager == null) {
            throw new IllegalArgumentException("Null logger manager");
        }
        if (environemnt == null) {
            throw new IllegalArgumentException("Null environemnt");
        }
        if (cacheManager == null) {
            throw new IllegalArgumentException("Null cache manager");
        }
        this.loggerManager = loggerManager;
        this.environemnt = environemnt;
        this.cacheManager = cacheManager;
        this.performance = Utils.locate(Performance.class);
        this.configuration = new Configuration();
    }

    @Override
    public Log getLog(final String category) {
        return loggerManager.getLog(category);
    }

    @Override
    public Map<String, Object> getSessionMap() {
        // The map lives in the cache under a fixed key; it is created empty on first access and
        // the same map is returned while the cache keeps that entry.
        final Cache cache = cacheManager.get();
        @SuppressWarnings("unchecked")
        Map<String, Object> sessionMap = (Map<String, Object>) cache.get("ScriptletEnvironment.SessionMap");
        if (sessionMap == null) {
            sessionMap = new HashMap<String, Object>();
            cache.add("ScriptletEnvironment.SessionMap", sessionMap);
        }
        return sessionMap;
    }

    @Override
    public Properties getEnvironment() {
        return environemnt;
    }

    @Override
    public Node getLicenseStatus() {
        // The license status is a whole DOM document; only its root element is handed back.
        return Utils.locate(LicenseManager.class).getStatus().getDocumentElement();
    }

    @Override
    public Node getAclStatus() {
        return getAuthorizationManager().getAclStatus();
    }

    /**
     * Package-private and non-final so it can be overridden; checkAutorization also goes through
     * it, so overriding it changes which manager answers ACL checks.
     */
    AuthorizationManager getAuthorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    @Override
    public Node execute(final String uri, final Map<String, ? extends Object> parameters) {
        // Delegates with a null sdf; what a null sdf selects is left to ServiceCallerFactory.
        return execute(null, uri, parameters);
    }

    @Override
    public Node execute(final String sdf, final String uri, final Map<String, ? extends Object> parameters) {
        final ServiceCaller caller = ServiceCallerFactory.newCaller(sdf, uri);
        final HttpServletResponse origResponse = ContextUtils.getContext().getResponse();
        // The wrapper ignores both setStatus forms, so the nested service cannot change the HTTP
        // status of the outer response; with no response in the context, null is installed
        // instead.
        final HttpServletResponse wrappedResponse = origResponse == null ? null : new HttpServletResponseWrapper(origResponse) {

            @Override
            public void setStatus(int sc) {
            }

            @SuppressWarnings("deprecation")
            public void setStatus(int sc, String sm) {
            }
        };
        // The wrapper must be in the context before the call runs; the finally block puts the
        // original response back even when execution throws.
        ContextUtils.getContext().setResponse(wrappedResponse);
        try {
            // Each parameter value is converted to a string array before the call, and the raw
            // result goes through findOutput.
            return findOutput(caller.execute(Utils.convertValuesToStringArray(parameters)).getResult());
        } finally {
            ContextUtils.getContext().setResponse(origResponse);
        }
    }

    /**
     * A blank username, or a different user without execute-as rights, yields an error node
     * instead of an exception. A user running as themselves skips the authorization check. Unlike
     * execute, the response is not wrapped here, so the called service can set the outer HTTP
     * status.
     */
    @Override
    public Node executeAsUser(String username, String sdf, String uri, Map<String, ? extends Object> parameters) {
        // Check the provided parameters
        if (StringUtils.isBlank(username)) {
            final String msg = "The provided username (" + username + ") is null or empty.";
            getLog().error("Attempt to execute service (" + uri + ") as user (" + username + ")");
            return getErrorNode(msg);
        } else {
            // Check user authorization
            final User currentUser = getCurrentUser();
            // Exact, case-sensitive string comparison: "Admin" and "admin" count as different
            // users and trigger the authorization check.
            if (!currentUser.getUsername().equals(username)) {
                try {
                    // UnauthorizedOperationException is the only failure turned into an error
                    // node; the error is also logged with the cause.
                    checkExecuteAsUserAuthorization(currentUser);
                } catch (UnauthorizedOperationException exc) {
                    final String msg = "User (" + currentUser + ") is not authorized to run services as a different user.";
                    getLog().error("Attempt to execute service (" + uri + ") as user (" + username + ")", exc);
                    return getErrorNode(msg);
                }
            }
        }

        // Run service as 3rd user
        final ServiceCaller caller = createCaller(username, sdf, uri);
        // Runs with the caller built for the target username; the current user in the context is
        // not changed by this method.
        final Node result = caller.execute(Utils.convertValuesToStringArray(parameters)).getResult();

        return findOutput(result);
    }

    /**
     * The error node comes from EFErrorException.toEFError and is returned to the scriptlet in
     * place of service output.
     */
    Node getErrorNode(final String msg) {
        return new EFErrorException("Error on service execution", msg).toEFError();
    }

    /**
     * Seam over the static check so the authorization step can be overridden.
     */
    void checkExecuteAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        AuthorizationChecks.checkExecuteAsUserAuthorization(user);
    }

    /**
     * Seam over ServiceCallerFactory so the caller used for another user can be replaced.
     */
    ServiceCaller createCaller(final String username, final String sdf, final String uri) {
        return ServiceCallerFactory.newCaller(username, sdf, uri);
    }

    /**
     * Null in gives null out. For an element, the first ef:output descendant in document order is
     * returned and put in place of the element in the owner document, so the element must be a
     * direct child of that document. With no ef:output it is returned unchanged. For a fragment, a
     * new ef:output element is appended to the owner document and the fragment's children are
     * moved into it. Any other node type raises IllegalArgumentException.
     */
    static Node findOutput(final Node node) {
        if (node == null) {
            return null;
        }
        Node resultNode;
        final Document document = node.getOwnerDocument();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // getElementsByTagName matches on the qualified name, so only elements written with
            // the ef prefix are found.
            final NodeList children = ((Element) node).getElementsByTagName(EF_OUTPUT);
            if (children.getLength() > 0) {
                resultNode = children.item(0);
                document.replaceChild(resultNode, node);
            } else {
                resultNode = node;
            }
        } else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            resultNode = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OUTPUT);

            // Appending to the document makes the new element a top-level child, so the owner
            // document must not already have a document element.
            document.appendChild(resultNode);

            final NodeList childNodes = node.getChildNodes();
            // The child list is live and each appendChild removes the node from the fragment, so
            // item(0) is always the next child: with 3 children the length goes 3, 2, 1, 0 and the
            // loop ends.
            while (childNodes.getLength() > 0) {
                resultNode.appendChild(childNodes.item(0));
            }
        } else {
            throw new IllegalArgumentException("Invalid node type (" + node.getNodeType()
                    + ") is neither Element nor Fragment.");
        }
        return resultNode;
    }

    @Override
    public TriggerDetails schedule(final String uri, final Map<String, ? extends Object> parameters, final Trigger trigger) {
        // Same as the four-argument form with a null sdf.
        return schedule(null, uri, parameters, trigger);
    }

    @Override
    public TriggerDetails schedule(final String sdf, final String uri, final Map<String, ? extends Object> parameters,
            final Trigger trigger) {
        final ServiceScheduler scheduler = scheduler();
        try {
            // The trigger is registered for the user in the current context. Any exception is
            // logged and turned into a null result, so callers must check for null.
            return scheduler.schedule(sdf, uri, Utils.convertValuesToStringArray(parameters), ContextUtils.getContext()
                    .getUser(), trigger);
        } catch (final Exception e) {
            getLog().error(
                    "Unable to schedule service uri (" + uri + "), sdf (" + sdf + "), trigger (" + trigger.toString() + ")",
                    e);
            return null;
        }
    }

    @Override
    public TriggerDetails getTrigger(final String id, final String group) {
        try {
            // Looks up a non-system trigger; an authorization failure is logged and yields null.
            return scheduler().getTrigger(id, group, false);
        } catch (UnauthorizedOperationException e) {
            getLog().error("Cannot retrieve the requested trigger (" + group + "." + id + ")", e);
            return null;
        }
    }

    @Override
    public TriggerDetails getTrigger(final String id, final String group, final boolean isSystem) {
        try {
            // Like the two-argument form, but the caller chooses whether to look among system
            // triggers.
            return scheduler().getTrigger(id, group, isSystem);
        } catch (UnauthorizedOperationException e) {
            getLog().error("Cannot retrieve the requested system trigger (" + group + "." + id + ")", e);
            return null;
        }
    }

    @Override
    public List<TriggerDetails> getTriggers() {
        // Only triggers of the current context user, both types, as a read-only view.
        return Collections.unmodifiableList(scheduler().getTriggers(ContextUtils.getContext().getUser(),
                ServiceScheduler.TriggerTypeFilter.BOTH));
    }

    @Override
    public List<TriggerDetails> getAllTriggers() {
        // Triggers of both types with no user filter, as a read-only view.
        return Collections.unmodifiableList(scheduler().getTriggers(ServiceScheduler.TriggerTypeFilter.BOTH));
    }

    /**
     * Located on every call and not cached, so a replaced scheduler is picked up the next time.
     */
    private static ServiceScheduler scheduler() {
        return Utils.locate(ServiceScheduler.class);
    }

    private static SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    private static RaldaNorSessionManager sessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }

    private Log getLog() {
        // The category is the runtime class, so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }

    User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    @Override
    public SpoolerDetails getSpooler(String uri) {
        // Null when the repository has no spooler for the URI or the current user lacks read
        // rights; the authorization case is also logged at error level.
        SpoolerDetails sd = null;
        Spooler spooler = spoolerRepository().getSpooler(uri);
        if (spooler != null) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(getCurrentUser(), spooler);
                sd = SpoolerDetailsFactory.newSpoolerDetails(spooler);
            } catch (UnauthorizedOperationException e) {
                getLog().error("Cannot retrieve the requested spooler (" + uri + ")", e);
            }
        }
        return sd;
    }

    @Override
    public List<SpoolerDetails> getSpoolers() {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();
        User currentUser = getCurrentUser();
        // The user is passed to the repository and no further read check is made here; hidden
        // spoolers are dropped from the result.
        List<Spooler> spoolers = spoolerRepository().getSpoolers(currentUser);
        for (Spooler spooler : spoolers) {
            if (!spooler.isHidden()) {
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<SpoolerDetails> getAllSpoolers() {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();
        User currentUser = getCurrentUser();
        Set<Spooler> spoolers = spoolerRepository().getAllSpoolers();
        for (Spooler spooler : spoolers) {
            try {
                // Hidden spoolers are skipped before any check. Spoolers the user cannot read are
                // left out silently, with only a debug log.
                if (!spooler.isHidden()) {
                    AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                    result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
                }
            } catch (UnauthorizedOperationException e) {
                getLog().debug(
                        "User (" + currentUser + ") is not authorized to read spooler (" + spooler.getURI() + ")");
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<SpoolerDetails> queryAllSpoolers(String query) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();
        User currentUser = getCurrentUser();
        // Unlike getAllSpoolers, hidden spoolers are not filtered out; each match still needs read
        // rights. An InvalidQueryException from the repository propagates.
        List<Spooler> spoolers = spoolerRepository().querySpoolers(query);
        for (Spooler spooler : spoolers) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            } catch (UnauthorizedOperationException e) {
                getLog().debug(
                        "User (" + currentUser + ") is not authorized to read spooler (" + spooler.getURI() + ")");
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<SpoolerDetails> queryAllSpoolers(String query, String type) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();
        User currentUser = getCurrentUser();
        // Same filtering as the one-argument query, with the type also passed to the repository.
        List<Spooler> spoolers = spoolerRepository().querySpoolers(query, type);
        for (Spooler spooler : spoolers) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            } catch (UnauthorizedOperationException e) {
                getLog().debug(
                        "User (" + currentUser + ") is not authorized to read spooler (" + spooler.getURI() + ")");
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<SpoolerDetails> querySpoolers(String query) throws InvalidQueryException {
        return querySpoolersImpl(query, null);
    }

    @Override
    public List<SpoolerDetails> querySpoolers(String query, String type) throws InvalidQueryException {
        return querySpoolersImpl(query, type);
    }

    private List<SpoolerDetails> querySpoolersImpl(String query, String type) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        // A null type picks the repository overload without a type. The current user is passed
        // along, and no read check or hidden filter is applied here.
        final List<Spooler> spoolers = (type != null) ? spoolerRepository().querySpoolers(getCurrentUser(), query, type)
                : spoolerRepository().querySpoolers(getCurrentUser(), query);
        for (Spooler spooler : spoolers) {
            result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    public ServiceDetails getService(String sdf, String uri) {
        // Null when the definition store has no service for this sdf and URI.
        final ServiceInfo serviceInfo = Utils.locate(ServiceDefinitionStore.class).getService(sdf, uri);
        final ServiceDetails result;
        if (serviceInfo == null) {
            result = null;
        } else {
            result = new ServiceDetails(serviceInfo);
        }
        return result;
    }

    @Override
    public List<ServiceDetails> getServices(String sdf) {
        final List<ServiceInfo> servicesInfoList = Utils.locate(ServiceDefinitionStore.class).getServices(sdf);
        final List<ServiceDetails> servicesDetailsList = new ArrayList<ServiceDetails>();
        // Null entries are skipped, and services the current user may not execute are left out
        // with a debug log. The result is a read-only list that may be empty.
        if (!servicesInfoList.isEmpty()) {
            for (final ServiceInfo serviceInfo : servicesInfoList) {
                if (serviceInfo != null) {
                    final User user = getCurrentUser();
                    try {
                        AuthorizationChecks.checkExecuteAuthorizationOnService(user, serviceInfo);
                        servicesDetailsList.add(new ServiceDetails(serviceInfo));
                    } catch (UnauthorizedOperationException e) {
                        getLog().debug(
                                String.format("User (%s) not authorized to execute service (%s)", user.getUsername(),
                                        serviceInfo.getServiceId()));
                    }
                }
            }
        }
        return Collections.unmodifiableList(servicesDetailsList);
    }

    @Override
    public boolean checkSDF(final String sdf) {
        // True only if parsing succeeds; an SdfParsingException becomes false, other exceptions
        // propagate, and the parsed result is discarded.
        boolean res = true;
        try {
            Utils.locate(ServiceDefinitionStore.class).parseSDF(sdf);
        } catch (SdfParsingException spe) {
            getLog().debug("Failed to load SDF (" + sdf + ")", spe);
            res = false;
        }
        return res;
    }

    @Override
    public ResponseProperties getResponseProperties() {
        return ContextUtils.getContext().getResponseProperties();
    }

    @Override
    public SessionDetailsList getSessions() {
        // Starts empty, so an unauthorized caller gets an empty list, not null.
        SessionDetailsList sessions = new SessionDetailsList();
        try {
            AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "read");
            sessions = sessionManager().getSessionList();
        } catch (UnauthorizedOperationException exc) {
            getLog().debug("User (" + getCurrentUser() + ") is not authorized to access to EF sessions.");
        }
        return sessions;
    }

    @Override
    public boolean invalidateSession(String sessionId) {
        boolean result;
        try {
            // Needs admin write rights. False is returned when the caller is unauthorized and when
            // the session manager itself returns false.
            AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "write");
            result = sessionManager().invalidate(sessionId);
        } catch (UnauthorizedOperationException exc) {
            getLog().debug("User (" + getCurrentUser() + ") is not authorized to invalidate EF sessions.");
            result = false;
        }
        return result;
    }

    @Override
    public Performance getPerformance() {
        return performance;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void loadConf(final File confFile, final LoadMode mode) throws FileNotFoundException, IOException {
        // A null file is rejected with IllegalArgumentException; a missing or unreadable file
        // throws before the environment is touched.
        if (confFile == null) {
            throw new IllegalArgumentException("Invalid null configuration file passed.");
        }
        final Properties newProps = new Properties();
        // Try-with-resources closes the stream even when Properties.load fails.
        try (FileInputStream in = new FileInputStream(confFile)) {
            newProps.load(in);
        }
        loadProperties(newProps, mode);
    }

    /**
     * Works on a copy of the environment plus the new entries, so new values can be evaluated
     * against both. Only names that pass validation and the mode filter are written back. Entries
     * already in the environment are not rewritten. Example: environment {a=1}, new {a=2, b=3}. In
     * overwrite mode, a becomes 2 and b is added; in any other mode only b=3 is added.
     */
    private void loadProperties(final Properties newProps, final LoadMode mode) {
        // We may have some "embedded variables" both in new properties and
        // current environment, so we must also evaluate them before adding new
        // ones into the current enviroment
        final ExpandingProperties allProps = new ExpandingProperties();
        allProps.putAll(getEnvironment());
        final List<String> newPropNames = new ArrayList<String>();
        for (final String propName : newProps.stringPropertyNames()) {
            // Here we must check that the property is a valid name for
            // Expanding Properties before loading it in the expanding Map
            if (Utils.isValidPropertyName(propName)) {
                // Check mode: overwrite or keep existent properties with
                // same name
                if (mode == LoadMode.OVERWRITE || !getEnvironment().containsKey(propName)) {
                    allProps.setProperty(propName, newProps.getProperty(propName));
                    newPropNames.add(propName);
                }
            }
        }

        // Now add evaluated new properties to environmemnt
        for (final String propName : newPropNames) {
            // Values are read back from allProps rather than newProps, so the evaluated form is
            // stored in the environment.
            getEnvironment().setProperty(propName, allProps.getProperty(propName));
        }
    }

    @Override
    public void loadPluginConf(String pluginName, LoadMode mode) {
        // Plugin properties go through the same validation, mode filter and evaluation as a loaded
        // file.
        loadProperties(new PluginConf(pluginName).getProperties(), mode);
    }

    @Override
    public boolean checkAuthorization(final String username, final String acl, final AclAction action) {
        // Blank names and a null action are rejected with IllegalArgumentException before any ACL
        // lookup.
        if (Utils.isVoid(username) || Utils.isVoid(acl) || action == null) {
            throw new IllegalArgumentException("Invalid null or empty argument");
        }
        // We will omit further type check on username and acl, further methods
        // should perform those checks
        boolean result;
        switch (action) {
        case all:
            // "all" needs read, write and execute, checked in that order and stopping at the first
            // denial: with read granted and write denied, execute is never checked and the result
            // is false.
            result = checkAutorization(username, acl, AclAction.read);
            if (result) {
                result &= checkAutorization(username, acl, AclAction.write);
            }
            if (result) {
                result &= checkAutorization(username, acl, AclAction.execute);
            }
            break;
        case read:
        case write:
        case execute:
            result = checkAutorization(username, acl, action);
            break;
        default:
            // Any other action value is treated as denied.
            result = false;
            break;
        }
        return result;
    }

    private boolean checkAutorization(final String username, final String acl, final AclAction action) {
        // The action is passed as its string form, together with the authorization manager from
        // the overridable getter.
        return AuthorizationChecks.checkAuthorization(username, acl, action.toString(), getAuthorizationManager());
    }

    @Override
    public Token createToken(final Properties env) {
        // Builds a new Token from the given properties on every call; nothing is cached.
        return new Token(env);
    }
}
