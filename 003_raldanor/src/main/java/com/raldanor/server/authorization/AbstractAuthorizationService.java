/*
 * Runs the server side of an external login process: it builds the login form, passes request and
 * user data to the process as environment variables, captures what the process prints, and turns
 * that output into an authorization result. toNode parses a configured or default login file into
 * an ef:login element and records the ids of its ef:option elements. init later copies the request
 * parameters with those ids into the environment, so it only picks them up after toNode has run.
 * update reads stdout and stderr into the inherited buffers, and isAuthorized reads those buffers
 * once, parsing the ef:auth XML and applying any user mapping. Error messages gather in errorPairs
 * until toNode or emptyLoginWithError writes them into a login document as an ef:error-group.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.timing.Traced;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements a base for the authorization services. This base implementation
 * takes care of the login form and of parsing the XML result of the
 * authorization process.
 *
 * <ul>
 * <li>
 * <code> authorization.mainframe.bin=/opt/mainframe/bin/ </code></li>
 * </ul>
 */
public abstract class AbstractAuthorizationService extends BaseService implements AuthorizationService
{
    /**
     * Result codes passed to setCode; isAuthorized compares exitCode() against SUCCESS, so any
     * other value counts as a failure.
     */
    protected static final int SUCCESS = 0;
    protected static final int FAILURE = 1;

    protected static final String EF_LOGIN = "ef:login";
    protected static final String LOGIN_TITLE = "title";

    /**
     * Pieces of the per-service property keys; with name "pam" they form authorization.pam.bin,
     * authorization.pam.login and authorization.pam.runAsUser.
     */
    private static final String AUTHORIZATION = "authorization.";
    private static final String BIN = ".bin";
    private static final String LOGIN = ".login";
    private static final String RUN_AS_USER = ".runAsUser";

    private static final String USER_MAPPING_TAG = "ef:user-mapping";
    /**
     * Standard output is parsed as XML only when it begins with exactly this prefix; leading
     * whitespace or any other text sends it down the non-XML branch of isAuthorized.
     */
    private static final String XML_START = "<?xml";

    private static final String EF_AUTH = "ef:auth";
    private static final String EF_RESULT = "ef:result";
    private static final String EF_GRANT_AUTHENTICATION = "ef:grant";
    private static final String EF_DENY_AUTHENTICATION = "ef:deny";
    private static final String EF_ERROR = "ef:error";
    private static final String EF_MESSAGE = "ef:message";

    private static final String YES = "YES";
    private static final String NO = "NO";

    /**
     * Service name; it forms the property keys in getClassProperty and the default login file
     * paths in createLoginFile.
     */
    private final String name;

    /**
     * Holds the path of the default login file for this service
     */
    private String loginFile;

    /**
     * Pending error messages, drained into the login document by addErrors, which clears the list
     * so each message is rendered once.
     */
    private final List<ErrorPair> errorPairs;

    /**
     * Set on the first isAuthorized call so the output buffers are interpreted only once; later
     * calls only read the recorded code.
     */
    private boolean isProcessed;

    /**
     * XML parsed from the process's standard output; it stays null until isAuthorized finds XML
     * output.
     */
    private Document document;
    /**
     * Option ids read from the login form by parseOptionIDs and used by init to pick request
     * parameters; each reparse appends to it.
     */
    private final List<String> optionIDs;
    /**
     * Cached root of the parsed login form; it is reset to null when parsing yields an empty root
     * or when toNode(false) is called.
     */
    private Node loginNode;

    /**
     * Constructor.
     * 
     * @param name
     *            service name
     */
    public AbstractAuthorizationService(String name)
    {
        this.name = name;
        this.errorPairs = new ArrayList<ErrorPair>();
        this.optionIDs = new ArrayList<String>();
        // The service starts out failed, so a service that never reaches a successful parse does
        // not report success.
        setCode(FAILURE);
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
    }

    /**
     * ${authorization.xxx.login}
     */
    private void createLoginFile()
    {
        // Lookup order: the authorization.<name>.login property, then a per-plugin file, then a
        // file under the shared etc directory, otherwise null, which makes createLoginReader use
        // createDefaultLogin.
        this.loginFile = Utils.expand(getClassProperty(LOGIN));
        if (!Utils.isVoid(this.loginFile)) {
            // A configured path is converted to the platform separator but not checked for
            // existence; a missing file only shows up when FileReader fails.
            this.loginFile = this.loginFile.replace('/', File.separatorChar);
        } else {
            // For the name "pam" this tries ${EF_ROOT}/plugins/pam/etc/pam.login first and then
            // ${EF_ROOT}/etc/pam.login.
            String loginF = Utils.expand("${EF_ROOT}/plugins/" + name() + "/etc/" + name() + ".login");
            if (!hasCorrectPermssions(loginF)) {
                loginF = Utils.expand("${EF_ROOT}/etc/" + name() + ".login");
                if (!hasCorrectPermssions(loginF)) {
                    // Neither default exists as a regular file, so the login file stays unset.
                    this.loginFile = null;
                } else {
                    this.loginFile = loginF;
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Property (" + AUTHORIZATION + name() + LOGIN + ") not set. Using default login file (" + this.loginFile + ")");
                    }
                }
            } else {
                this.loginFile = loginF;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Property (" + AUTHORIZATION + name() + LOGIN + ") not set. Using default login file (" + this.loginFile + ")");
                }
            }
        }
    }

    private boolean hasCorrectPermssions(final String loginFile)
    {
        // Returns true only when the path is non-void and names an existing regular file; a
        // directory or a missing path logs a warning and gives false.
        boolean hasCorrectPermssions = false;
        if (!Utils.isVoid(loginFile)) {
            File file = new File(loginFile);
            if (file.exists()) {
                if (file.isFile()) {
                    hasCorrectPermssions = true;
                } else {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn("login file (" + file.getAbsolutePath() + ") is a directory");
                    }
                }
            } else {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("login file (" + file.getAbsolutePath() + ") doesn't exist");
                }
            }
        }
        return hasCorrectPermssions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#name()
     */
    @Override
    public String name()
    {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#init(java.lang.String,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void init(String URI, HttpServletRequest request)
    {
        // Exports the installation roots to the process environment before any per-request values.
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());

        // getSession(false) does not create a session, so EF_SESSION is only set when the client
        // already has one.
        if (request.getSession(false) != null) {
            setEnv("EF_SESSION", request.getSession(false).getId());
        }

        // The remote address is exported under both names; no host name lookup is done.
        String remoteAddr = request.getRemoteAddr();
        setEnv("REMOTE_HOST", remoteAddr);
        setEnv("REMOTE_ADDR", remoteAddr);

        // Only parameters whose ids parseOptionIDs accepted are exported, trimmed; if toNode has
        // not run yet, optionIDs is empty and none are passed.
        for (String optionID : this.optionIDs) {
            String value = request.getParameter(optionID);
            if (value != null) {
                setEnv(optionID, value.trim());
            }
        }
        setEnv("EF_STREAM_SCRIPTS", "false");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#getDocument()
     */
    @Override
    public Document getDocument()
    {
        return document;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#isAuthorized()
     */
    @Override
    public final boolean isAuthorized()
    {
        // On later calls the earlier outcome is returned without looking at the buffers again.
        if (isProcessed) {
            return exitCode() == SUCCESS;
        }
        // The flag is set before any checks, so each return path below leaves a final code that
        // later calls reuse.
        isProcessed = true;

        /*
         * Check if the STDERR has any content which should indicate a failure of the password
         * verification
         */
        if (isThereApplicationStderr()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Error content:" + stderrBuffer);
            }
            addErrorMessage("The authentication process failed, the username or password is wrong.", this + ".isAuthorized");
            setCode(FAILURE);
            return false;
        }

        /*
         * Without any STDOUT the result depends only on the exit code
         */
        if (!isThereStdout()) {
            // With no output to interpret, the process's own exit status decides the result.
            return (exitCode() == SUCCESS);
        }

        // Non-XML output is reported as an error message word for word, but the exit code still
        // decides the result, so a zero exit with plain text output still authorizes.
        if (!stdoutBuffer.toString().startsWith(XML_START)) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Input is not XML, it does not start with (" + XML_START + ")");
            }
            addErrorMessage(stdoutBuffer.toString(), this + ".isAuthorized");
            return (exitCode() == SUCCESS);
        }

        try {
            DocParser parser = getParser();
            // The parsed document is kept in the field so getDocument can return it after
            // authorization.
            document = parser.parse(new InputSource(new StringReader(stdoutBuffer.toString())));

            NodeList list = document.getElementsByTagName(EF_AUTH);
            if (list == null || list.getLength() == 0) {
                setCode(FAILURE);
                addErrorMessage("No authentication XML response from the process", this + ".update");
                return (exitCode() == SUCCESS);
            }

            // Only the first ef:auth element is examined; any later ones are ignored.
            Element authNode = (Element) list.item(0);

            // The result element must grant before the user mapping is looked at; a refusal keeps
            // the mapping from changing the user.
            boolean success = parseEfAuthResult(authNode);
            if (!success) {
                setCode(FAILURE);
                {
                    // Each ef:error under ef:auth adds its first ef:message text, or an empty
                    // message if it has none.
                    addErrorsFromList(authNode.getElementsByTagName(EF_ERROR));
                }
                return success;
            }

            // With a grant in place, the user mapping decides the final code: no mapping or a
            // valid one succeeds, while root or an invalid name fails.
            success = parseEfAuthUserMapping(authNode);

            setCode(success ? SUCCESS : FAILURE);
        } catch (IOException | SAXException ioe) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("During login result parsing --- ", ioe);
                getLog().warn("input is (" + stdoutBuffer.toString() + ")");
            }
            addErrorMessage(ioe.getMessage(), this + ".isAuthorized");
            setCode(FAILURE);
        }
        return (exitCode() == SUCCESS);
    }

    boolean parseEfAuthResult(Element authNode)
    {
        // Grants only if the first ef:result holds an ef:grant element or the text YES, and
        // neither an ef:deny element nor the text NO; both words match in any case and with
        // whitespace trimmed.
        NodeList list = authNode.getElementsByTagName(EF_RESULT);
        if (list.getLength() == 0) {
            /*
             * The <ef:result> node is mandatory
             */
            getLog().error("No <ef:result> node.");
            return false;
        }

        Node efResultNode = list.item(0);
        if (!efResultNode.hasChildNodes()) {
            getLog().error("Empty <ef:result> node");
            return false;
        }

        Element elementResult = (Element) efResultNode;
        boolean isGrant = false;
        boolean isDeny = false;
        boolean isYes = false;
        boolean isNo = false;
        list = elementResult.getElementsByTagName(EF_GRANT_AUTHENTICATION);
        if (list.getLength() > 0) {
            /*
             * There is the explicit grant node, authentication has succeeded
             */
            isGrant = true;
        }

        list = elementResult.getElementsByTagName(EF_DENY_AUTHENTICATION);
        if (list.getLength() > 0) {
            /*
             * There is the explicit deny node, authentication has failed
             */
            isDeny = true;
        }
        // Only the first child's value is read; when that child is an element, as in
        // <ef:result><ef:grant/></ef:result>, DOM returns null and only the grant and deny
        // elements count.
        String efResultNodeValue = efResultNode.getFirstChild().getNodeValue();
        if (efResultNodeValue != null) {
            isYes = efResultNodeValue.trim().equalsIgnoreCase(YES);
            if (!isYes) {
                isNo = efResultNodeValue.trim().equalsIgnoreCase(NO);
            }
        }
        // Examples: " yes " gives true; <ef:grant/><ef:deny/> gives false after the contradiction
        // log; text such as "maybe" with no grant gives false with no log.
        if (!isDeny && !isNo && (isGrant || isYes)) {
            return true;
        }
        if ((isDeny || isNo) && (isGrant || isYes)) {
            getLog().error("Contradictory authentication result, it grants and denies");
        }
        return false;
    }

    boolean parseEfAuthUserMapping(Element authNode)
    {
        // Only the first ef:user-mapping element is used, and its name attribute becomes the
        // effective user name.
        NodeList nlist = authNode.getElementsByTagName(USER_MAPPING_TAG);

        Element userMapping = null;
        String effectiveUID = "";
        if (nlist.getLength() == 0) {
            /*
             * User mapping is optional, without it we are going to use the user
             * typed in the Login screen
             */
            return true;
        }
        userMapping = (Element) nlist.item(0);
        if (userMapping == null) {
            /*
             * User mapping is optional, without it we are going to use the user
             * typed in the Login screen
             */
            return true;
        }

        // DOM returns an empty string for an absent name attribute; that fails the check below and
        // is logged as an invalid username.
        effectiveUID = userMapping.getAttribute("name");
        if (!Utils.isVoid(effectiveUID) && isAllowed(effectiveUID)) {
            // The mapping may not produce root, even though the process granted access.
            if (effectiveUID.equals("root")) {
                getLog().error("User mapping to user (root) is NOT allowed");
                addErrorMessage("User mapping - User root is NOT allowed to authenticate into RaldaNor", this + ".update");
                return false;
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("User mapping to (" + effectiveUID + ")");
            }
            // Example: a user who typed "jdoe" mapped to "svc_jdoe" keeps "jdoe" as login name
            // while username becomes "svc_jdoe"; with no user yet, a new User gets a placeholder
            // password, which setUser exports as _password.
            if (getUser() == null) {
                // in-place login
                setUser(new User(effectiveUID, "xxxxxx", ""));
            } else {
                // user preauthenticated
                String loginName = getUser().getUsername();
                getUser().setUsername(effectiveUID);
                this.getLog().debug("loginName (" + loginName + "), effectiveUID (" + effectiveUID + ")");
                getUser().setLoginName(loginName);
            }
            return true;
        } else {
            getLog().error("User mapping specified an invalid username: (" + effectiveUID + ")");
            return false;
        }
    }

    private void addErrorsFromList(NodeList list)
    {
        // Each error element gives one message, so the order of the errors is kept in errorPairs.
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element node = (Element) list.item(i);
            Node messageNode = node.getElementsByTagName(EF_MESSAGE).item(0);
            addErrorMessage(messageNode == null ? "" : messageNode.getTextContent(), this + ".update");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#isLocal()
     */
    @Override
    public boolean isLocal()
    {
        // Local when bin() yields no directory; unless a subclass overrides createDefaultBin, an
        // unset bin property makes bin() return null.
        return Utils.isVoid(bin());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#execute()
     */
    @Override
    public AuthorizationService execute()
    {
        // Nothing runs here; the service is returned as it is.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#userRunningAuthorization()
     */
    @Override
    public String userRunningAuthorization()
    {
        // Example with EF_ADMIN "ops,admin2": an unset property gives "ops", "*" gives the current
        // EF_USER, or "ops" when EF_USER is void, and any other value such as "auth" is returned
        // unchanged.
        String user = getClassProperty(RUN_AS_USER);
        if (Utils.isVoid(user) || (user.equals("*") && Utils.isVoid(getProperty("EF_USER")))) {
            // take the first RaldaNor administrator
            StringTokenizer ef_admins = new StringTokenizer(Utils.getProperty("EF_ADMIN"), ",");
            user = ef_admins.nextToken();
        } else if (user.equals("*")) {
            // run as the current user
            user = getProperty("EF_USER");
        }
        // otherwise run as the configured user
        return user;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.BaseService#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key)
    {
        // The COMMAND key is answered by createCommandScript, an empty string here, instead of the
        // inherited property lookup.
        if (key.equals("COMMAND"))
            return createCommandScript();
        else
            return super.getProperty(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.BaseService#isReuseable()
     */
    @Override
    public final boolean isReuseable()
    {
        // Not reusable: each instance holds one request's state in isProcessed, document,
        // loginNode, the user and the output buffers.
        return false;
    }

    /**
     * Given a property it returns a ${authorization.xxxxx} named property
     * 
     * @param key
     * @return
     */
    protected String getClassProperty(String key)
    {
        // With name "pam" and key ".bin" this reads the property authorization.pam.bin.
        return Utils.getProperty(AUTHORIZATION + this.name + key);
    }

    /**
     * Gets ${authorization.xxx.bin}
     * 
     * @return
     */
    protected String bin()
    {
        // Example: "/opt/mainframe/bin" becomes "/opt/mainframe/bin/" on Unix and
        // "\opt\mainframe\bin\" on Windows; a trailing separator is added only when it is missing.
        String bin = Utils.expand(getClassProperty(BIN));
        if (!Utils.isVoid(bin)) {
            bin = bin.replace('/', File.separatorChar);
            if (!bin.endsWith(File.separator))
                bin += File.separator;
        } else {
            bin = createDefaultBin();
            if (getLog().isDebugEnabled()) {
                getLog().debug("Property (" + AUTHORIZATION + name() + BIN + ") not set. Using default binary directory (" + bin + ")");
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("bin is (" + bin + ")");
        }
        return bin;
    }

    protected String createDefaultBin()
    {
        // No default binary directory here, so bin() returns null when the property is unset.
        return null;
    }

    /**
     * Gets the agent form of the authorization service URI
     * 
     * @return
     */
    protected String uriToAgent()
    {
        return Utils.uriToAgent(this.URI());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.BaseService#setUser(com.raldanor.common.User)
     */
    @Override
    protected void setUser(User user)
    {
        // The password and domain are exported to the process environment as _password and
        // _domain.
        super.setUser(user);
        if (user != null) {
            setEnv("_password", user.getPassword());
            setEnv("_domain", user.getDomain());
        } else {
            /*
             * In an authentication service a missing user is an error
             */
            setError(true);
            addErrorMessage("Unable to determine the EF_USER", this + ".setUser");
        }
    }

    protected String createCommandScript()
    {
        // Subclasses may return a command; the empty default is what getProperty("COMMAND")
        // returns.
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.AuthorizationService#toNode()
     */
    @Override
    public Node toNode()
    {
        // The parsed form is built once and cached; pending error messages are written into it and
        // then cleared.
        if (this.loginNode == null) {
            DocParser parser = this.getParser();
            try {
                Document document = parser.parse(new InputSource(createLoginReader()));
                if (!this.errorPairs.isEmpty()) {
                    addErrors(document, this.errorPairs);
                }

                // Option ids must be collected here for init to export the matching request
                // parameters.
                parseOptionIDs(document);

                this.loginNode = document.getDocumentElement();
                // A root with no children is treated like a missing file; the cache is cleared
                // first so the next call tries to parse again.
                if (!this.loginNode.hasChildNodes()) {
                    this.loginNode = null;
                    throw new FileNotFoundException("Authority login file not found or is empty");
                }
            } catch (Exception exception) {
                if (getLog().isErrorEnabled()) {
                    this.getLog().error("parsing login file --- ", exception);
                }
                setError(true);
                return emptyLoginWithError(exception);
            }
        }
        return this.loginNode;
    }

    protected Node toNode(boolean cacheNode)
    {
        // With cacheNode false the node is still returned, but the next toNode call rereads and
        // reparses the login file.
        Node loginN = toNode();
        if (!cacheNode) {
            this.loginNode = null;
        }
        return loginN;
    }

    protected Node emptyLoginWithError(Exception exception)
    {
        DocParser parser = getParser();
        Document document = parser.newDocument();
        // Builds a bare ef:login element titled "Login" that holds only the error group, so the
        // client still gets a form element.
        Element efLoginElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LOGIN);
        efLoginElem.setAttribute(LOGIN_TITLE, "Login");
        document.appendChild(efLoginElem);
        // The exception's message is added last, so it is rendered after any messages already
        // pending.
        addErrorMessage(exception.getMessage(), "");
        addErrors(document, this.errorPairs);
        return document.getDocumentElement();
    }

    protected Reader createLoginReader()
    {
        // -------------------------------------
        // create the login file
        // -------------------------------------
        createLoginFile();

        // The caller gets the open FileReader and must close it; any other failure falls back to
        // the default login text.
        FileReader fileReader = null;
        try {
            // A configured path that cannot be opened throws FileNotFoundException, which is
            // caught below and also falls back to the default login.
            if (!Utils.isVoid(this.loginFile)) {
                fileReader = new FileReader(this.loginFile);
                return fileReader;
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("login file is undefined, going to use default credentials");
            }
        } catch (FileNotFoundException fnfe) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("couldn't load login file <" + this.loginFile + ">", fnfe);
            }
        }

        // Used when there is no login file or it cannot be opened; the subclass's text must parse
        // as a login document.
        String defaultLogin = createDefaultLogin();
        if (getLog().isDebugEnabled()) {
            this.getLog().debug("default login (" + defaultLogin + ")");
        }
        return new StringReader(defaultLogin);
    }

    /**
     * Supplies the login form XML used when no login file is available.
     */
    protected abstract String createDefaultLogin();

    private void parseOptionIDs(Document document)
    {
        final String OPTION_TAG = "ef:option";
        final String ID = "id";
        //
        // lookup the parameter id
        //
        NodeList nloption = document.getElementsByTagName(OPTION_TAG);

        Node currentN = null;
        Node parentN = null;
        Element optionE = null;
        int length = nloption.getLength();
        for (int i = 0; i < length; i++) {
            currentN = nloption.item(i);
            parentN = currentN.getParentNode();
            // Skips ef:option elements nested inside another ef:option, so only top-level options
            // add ids.
            if (!parentN.getNodeName().trim().equals(OPTION_TAG) && currentN.getNodeType() == Node.ELEMENT_NODE) {
                optionE = (Element) currentN;
                if (allowedOption(optionE.getAttribute(ID))) {
                    this.optionIDs.add(optionE.getAttribute(ID));
                }
            }
        }
    }

    protected boolean allowedOption(String optionID)
    {
        // Rejects void ids, ids starting with EF_, and exactly HOME or PATH, so request parameters
        // cannot be exported under those names; "PATHX" is still accepted.
        return !Utils.isVoid(optionID) && !optionID.startsWith("EF_") && !optionID.equals("HOME") &&
                !optionID.equals("PATH");
    }

    private void addErrors(Document document, List<ErrorPair> pairs)
    {
        // add errors block
        Element errorGroup = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error-group");

        // Each message becomes an ef:error with type "auth", the service URI, a fixed title and
        // the message text; the cmd part of a pair is not rendered.
        for (ErrorPair ep : pairs) {
            // <ef:error>
            Element serviceError = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
            serviceError.setAttribute("type", "auth");
            serviceError.setAttribute("service", this.URI());

            Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(document.createTextNode("Authentication Error"));
            serviceError.appendChild(child);

            child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(ep.msg));
            serviceError.appendChild(child);

            errorGroup.appendChild(serviceError);
        }
        // Clearing the list means a message appears in only one document.
        pairs.clear();
        document.getDocumentElement().appendChild(errorGroup);
    }

    protected void addErrorMessage(String message, String command)
    {
        // The message is stored until addErrors writes it; command names where it was raised, in
        // the form this + ".method".
        this.errorPairs.add(new ErrorPair(message, command));
    }

    protected boolean isAllowed(String word)
    {
        if (!Utils.isVoid(word)) {
            // Only the first character is checked: "alice" and "9user" pass, "_svc" and "-x" fail.
            char c = word.charAt(0);
            return Character.isLetterOrDigit(c);
        }

        return false;
    }

    /**
     * Subclasses implement this to write user input text to the process on STDIN.
     * 
     * @param process
     *            process to communicate with
     * @throws IOException
     *             on communication failure
     */
    protected void writeUserData(Process process)
            throws IOException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.BaseService#update(java.lang.Process)
     */
    @SuppressWarnings("boxing")
    @Override
    public void update(Process process)
    {
        /*
         * update standard output, while standard error is read aside on a thread of its own, so that neither pipe fills
         */
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> {
            // The stderr stream is read in full on a separate thread and returned as one string
            // for the join below.
            try {
                return IOUtils.toString(new InputStreamReader(process.getErrorStream()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, reader -> new Thread(reader, "ef-auth-stderr").start());
        try {
            // Input for the process goes to stdin before stdout is read; the default writes
            // nothing.
            writeUserData(process);
            // LimitedReader caps how much stdout is read, and it throws LimitExceededException
            // once the limit is passed.
            LimitedReader limitedReader = new LimitedReader(new InputStreamReader(process.getInputStream(),
                    Utils.getPlatformCharset()));
            try (
                    BufferedReader std = new RaldaNorFilterReader(limitedReader, getUniqueID())
            ) {
                // A new buffer is made on each call, so stdoutBuffer holds only this run's
                // filtered output.
                drainTo(std, (stdoutBuffer = new StringBuilder()));
            }
            // Waits only after stdout has been drained; the exit code itself is logged by waitFor.
            waitFor(process);

        } catch (IOException ioe) {
            // Exceeding the output limit gets its own message, while other read failures pass
            // their exception message through.
            if (ioe instanceof LimitExceededException) {
                if (getLog().isInfoEnabled()) {
                    getLog().info("was authenticating (" + getUser().getUsername() + ") on service (" + this.URI() + ")", ioe);
                }
                addErrorMessage("Byte limit exceeded during execution", this + ".update");
            } else {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("caught exception while updating from STDOUT", ioe);
                }
                addErrorMessage(ioe.getMessage(), this + ".update");
            }
        } catch (InterruptedException ie) {
            if (getLog().isErrorEnabled()) {
                getLog().error("interrupted while updating from STDOUT", ie);
            }
            addErrorMessage(ie.getMessage(), this + ".update");
        }

        /*
         * update standard error preceding profiling data, and actual application error content
         */
        try {
            // join waits for the stderr thread and rethrows its failures as CompletionException,
            // which is caught below.
            if (process.getErrorStream() != null) {
                try (
                        RaldaNorFilterReader errorStream = new RaldaNorFilterReader(new StringReader(stderr.join()), getProperty("unique_id"),
                                true)
                ) {
                    // grab any "preceding" profiling data
                    drainTo(errorStream, (profileStderrBuffer = new StringBuilder()));

                    // grab any application error
                    errorStream.setReadPreceding(false);
                    // The order matters: the first drain takes the preceding profiling data, and
                    // after setReadPreceding(false) the rest counts as application errors, which
                    // isAuthorized treats as a failed login.
                    drainTo(errorStream, (stderrBuffer = new StringBuilder()));
                }
            }
        } catch (IOException | CompletionException e) {
            if (getLog().isErrorEnabled()) {
                getLog().error("reading process", e);
            }
            addErrorMessage(e.getMessage(), this + ".update");
        }
        // Destroyed only after both streams are read and the process has been waited for, unless
        // an earlier exception skipped the wait.
        process.destroy();
        dumpStreamBuffers();
    }

    private void dumpStreamBuffers()
    {
        if (getLog().isDebugEnabled()) {
            getLog().debug("stdoutBuffer (" + stdoutBuffer + ")");
            getLog().debug("profileStderrBuffer (" + profileStderrBuffer + ")");
            getLog().debug("stderrBuffer (" + stderrBuffer + ")");
        }
    }

    @Traced
    private void waitFor(Process process)
            throws InterruptedException
    {
        // Blocks until the process ends; the returned code is only logged here.
        int code = process.waitFor();
        if (getLog().isDebugEnabled()) {
                getLog().debug("exit code (" + code + ")");
        }
    }

    /**
     * Holds a message with the method it came from; it is Serializable, so its fields must be
     * serializable too, and both are Strings.
     */
    private static class ErrorPair implements Serializable
    {
        private static final long serialVersionUID = 7780998291004141350L;
        private final String msg;
        private final String cmd;

        ErrorPair(String msg, String cmd)
        {
            this.msg = msg;
            this.cmd = cmd;
        }

    }
}
