/*
 * Serves each HTTP request by loading the XML service definition document (SDF) mapped to the
 * request path, running it through the RaldaNor engine, and writing the result back through a
 * document transformer. doService has two paths. A query string starting with "efws" gets a small
 * XML document naming the web service end point. Any other request goes through createDocument,
 * then callRaldaNor, then user binding, target node selection, ACL filtering, and finally a
 * redirect or a transform with optional timing output. A per-request ExecutionInfo carries the
 * agent id, URI, output mode, content type and encoding between these steps. Options of type "rfb"
 * are enriched by a nested service call.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.io.NoFlushOutputStream;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ActionInfo.OutputMode;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This method is a simple glue between the web client (on the basis of
 * the URI) and the core XML-based process engine (calling the RaldaNor
 * class).
 */
public class RaldaNorServlet extends XmlServlet {

    private static final long serialVersionUID = 2010L;

    /**
     * The Content-Disposition HTTP header is a way to set the filename of the
     * downloaded document - even if it is a dynamic content. This is also
     * important because it allows the browser to automatically recognize the
     * mime-type of the downloaded file as this would not be possible using the
     * usual HTTP protocol parameters.
     */
    private static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Request parameter for service information.
     */
    private static final String SERVICE = "_service";

    /**
     * Request parameter for uri information.
     */
    private static final String URI = "_uri";
  
    /**
     * Request parameter for Web Service like requests.
     */
    private static final String WS_QUERY_REQUEST = "efws";

    static {
        // Assigning COMMENT here, above its declaration, is legal because a static initializer may
        // assign a later-declared static final field by simple name, though it may not read it.
        // The field is assigned exactly once.
        StringBuilder buildComment = new StringBuilder();

        // The five %d placeholders are filled in order: total, doc, ef, acl and xsl milliseconds.
        // For example "<!-- This page was served in 120 [doc 10, ef 80, acl 5, xsl 24]
        // milliseconds by ... -->" is appended after the page body.
        buildComment.append("\n<!-- This page was served in %d");
        buildComment.append(" [doc %d, ef %d, acl %d, xsl %d]");
        buildComment.append(" milliseconds by Example Server ");
        buildComment.append(Version.VERSION);
        buildComment.append(" -->");
        COMMENT = buildComment.toString();
    }

    private static final String COMMENT;

    /**
     * The same name is read both as a request attribute and as a request parameter;
     * shouldWriteTimingComment gives the attribute precedence.
     */
    private static final String EF_TIMING = "EF_TIMING";

    /**
     * Property key supplying the default for the timing comment when neither the EF_TIMING
     * attribute nor the parameter decides it.
     */
    private static final String WRITE_TIMING = "ef.write.timing.comment";

    /**
     * SDF and URI of the service that expandServiceVroot calls once per rfb option to obtain its
     * vroot id and spooler.
     */
    private static final String RFB_CREATE_VROOT_SDF =
            "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";

    private static final String RFB_CREATE_VROOT_URI = "//com.raldanor.fm/rfb.vroot";

    public void init() throws ServletException {
        super.init();
    }

    /**
     * Freeze the servlet. Actually do nothing but override() the corresponding
     * method of the superclass.
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * The engine is looked up through locate on every call rather than kept in a field.
     */
    private RaldaNor getRaldaNor() {
        return locate(RaldaNor.class);
    }

    /**
     * Return a short description of the servlet. We use the release of
     * the Portal here
     * 
     * @return Short description for the servlet
     */
    public String getServletInfo() {
        // Builds the servlet description from the Version release and year constants.
        return new StringBuilder().append("RaldaNor ").append(Version.RELEASE).append(
                ", (1998-").append(Version.YEAR).append(") Example Corp").toString();
    }

    @Override
    protected void addIgnorableErrors(Set<String> errors) {
        // Registers the simple name of RaldaNorProcessException in the given set of ignorable
        // error names. That is the exception createDocument throws for a missing, unreadable or
        // invalid document.
        errors.add(RaldaNorProcessException.class.getSimpleName());
    }

    protected void doService(HttpServletRequest request,
                             HttpServletResponse response) throws ServletException, IOException {

        // Web service discovery requests skip document processing, cookies and timing entirely.
        if (isWebService(request)) {

            writeEFWS(request, response);

        } else {

            // add EF auth and/or proxy auth cookies
            addRaldaNorAppletCookies(request, response);

            // A fresh holder per request, so no execution state is shared between concurrent
            // requests; its output mode starts as NORMAL.
            ExecutionInfo execInfo = new ExecutionInfo();

            // Returns 0 when timing is off. The timestamps are only turned into durations if
            // shouldWriteTimingComment is true again after the transform.
            long time = startTiming(request);

            try {

                Document document = createDocument(request);

                // Timestamps are taken unconditionally. Worked example: time 1000, docTime 1010,
                // efTime 1090, aclTime 1095, transformTime 1096, endTime 1120 gives total 120, doc
                // 10, ef 80, acl 5, xsl 24. The 1 ms between aclTime and transformTime appears in
                // no bucket.
                long docTime = System.currentTimeMillis();

                Node nodeResult = callRaldaNor(request, response, document, execInfo);

                long efTime = System.currentTimeMillis();

                // The user is bound after callRaldaNor because only then is execInfo.agentID
                // known.
                bindUserToCurrentContext(request, execInfo);

                // select the node to write back to client based on the
                // output mode and applies the Access Control Model
                Node targetNode = getTargetNode(document, nodeResult, execInfo);
                // The ACL is applied to the owner document of the target node, so in REST mode the
                // whole document is filtered, not just the returned child.
                applyACL(request, targetNode, execInfo);

                long aclTime = System.currentTimeMillis();

                // resultType and encoding are filled by updateExecInfo, which callRaldaNor calls
                // only for requests carrying the _uri parameter.
                response.setContentType(execInfo.resultType);
                response.setCharacterEncoding(execInfo.encoding);

                // A non-empty ef:redirect in NORMAL mode replaces the body. On that path no status
                // is set, nothing is transformed and no timing comment is written.
                String redirectURI = getRedirectURI(execInfo.outputMode, targetNode);

                if (!Utils.isVoid(redirectURI)) {

                    response.sendRedirect(redirectURI);

                } else {

                    // The status code depends on the output mode and the content of the target
                    // node.
                    response.setStatus(OutputUtils.defineResponseStatusCode(execInfo.outputMode,
                                                                            targetNode));

                    // we use this stream to know if a flush occurs
                    NoFlushOutputStream noFlushStream;
                    // The transformer output and the timing comment both go through this wrapper,
                    // and doFlush is called once after both have been written.
                    noFlushStream = new NoFlushOutputStream(response.getOutputStream());

                    long transformTime = System.currentTimeMillis();

                    // In REST mode this call also stores an EF_TIMING request attribute derived
                    // from the final content type, which the later shouldWriteTimingComment check
                    // reads.
                    transformNode(request, response, targetNode, execInfo, noFlushStream);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("content type (" + response.getContentType()
                                + "), character encoding(" + response.getCharacterEncoding() + ")");
                    }

                    // set correct content disposition header
                    // Content-Disposition is used for setting the
                    // filename and consequently the mime-type of a download
                    // Content-Disposition can only be sent for REST nodes
                    if (execInfo.outputMode == ActionInfo.OutputMode.REST
                            && execInfo.contentMode != null) {

                        // The header value is the content mode's enum name, extended with a quoted
                        // filename when one is known. With a contentName of report.pdf it becomes
                        // the mode name followed by "; filename=\"report.pdf\"".
                        String value = execInfo.contentMode.name();

                        if (!Utils.isVoid(execInfo.contentName)) {
                            value += ("; filename=\"" + execInfo.contentName
                                    + "\"");
                        }

                        response.setHeader(CONTENT_DISPOSITION, value);
                    }

                    // Checked again rather than reusing startTiming's result, because
                    // transformNode may have set EF_TIMING to "false" for non-markup output.
                    if (shouldWriteTimingComment(request)) {

                        long endTime = System.currentTimeMillis();

                        String comment = String.format(COMMENT,
                                                       endTime - time,
                                                       docTime - time,
                                                       efTime - docTime,
                                                       aclTime - efTime,
                                                       endTime - transformTime);

                        // The comment is encoded with the response's character encoding so it
                        // matches the bytes the transformer produced.
                        noFlushStream.write(comment.getBytes(response.getCharacterEncoding()));
                    }

                    noFlushStream.doFlush();
                }

            } catch (Throwable e) {

                // Every failure, including Errors, ends here. It is logged only when isLoggable
                // allows it and is always reported to the client through error.
                if (isLoggable(e)) {
                    getLog().error("handling request", e);
                }
                error(request, response, "An error occurred handling request", e);
            }
        }
    }

    /**
     * 
     * retrieves the redirect URI
     * 
     * @param outputMode the output mode of the current output node
     * @param targetNode the current ouput node
     * 
     * @return the redirect URI
     * 
     */
    private String getRedirectURI(OutputMode outputMode, Node targetNode) {

        // Returns null unless the mode is NORMAL and the document holds an ef:redirect element.
        String result = null;

        if (outputMode == OutputMode.NORMAL) {

            Document document;

            // The target node is the Document itself in NORMAL mode, but another node may be
            // passed, so the owner document is searched.
            if (targetNode instanceof Document) {
                document = (Document) targetNode;
            } else {
                document = targetNode.getOwnerDocument();
            }

            // getElementsByTagName matches the qualified name literally, so the element must use
            // the "ef" prefix. Only the first match is used, with its text trimmed.
            NodeList redirectList = document.getElementsByTagName("ef:redirect");

            if (redirectList.getLength() > 0) {
                result = redirectList.item(0).getTextContent().trim();
            }
        }

        return result;
    }

    /**
     * Decides in order of precedence. An EF_TIMING attribute that is set but not true forces
     * false. Otherwise a non-empty EF_TIMING parameter decides. Otherwise the WRITE_TIMING
     * property decides. Examples: attribute "false" with parameter "true" gives false; no
     * attribute and parameter "true" gives true; neither present falls back to the property.
     */
    private static boolean shouldWriteTimingComment(HttpServletRequest request) {

        if (!Utils.isVoid((String) request.getAttribute(EF_TIMING))
                && !Utils.isTrue((String) request.getAttribute(EF_TIMING))) {

            return false;

        } else if (!Utils.isVoid(request.getParameter(EF_TIMING))) {

            return Utils.isTrue(request.getParameter(EF_TIMING));

        } else {

            return Utils.isTrue(Utils.getProperty(WRITE_TIMING));
        }
    }

    /**
     * Requests without _uri are always treated as NORMAL, whatever execInfo.outputMode holds.
     */
    static Node getTargetNode(Document sdfDocument, Node nodeResult, ExecutionInfo execInfo) {

        Node targetNode;
        OutputMode outputMode = OutputMode.NORMAL;

        if (execInfo.isUri) {
            outputMode = execInfo.outputMode;
        }
        switch (outputMode) {

        // NORMAL returns the whole SDF document with a copy of the engine result appended under
        // its root element.
        case NORMAL:
            // append the result to the ef:agent
            addNode(sdfDocument, nodeResult);
            targetNode = sdfDocument;
            break;

        // REST returns only the result child node chosen by OutputUtils, without merging it into
        // the SDF.
        case REST:
            targetNode = OutputUtils.getResultChildNode(nodeResult);
            break;

        // Any other mode returns the SDF document without appending the result.
        default:
            targetNode = sdfDocument;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Target node (" + targetNode.getNodeName() + ")");
        }

        return targetNode;
    }

    /**
     * Builds a parameter map for the document transformer and writes the output to the given
     * stream. REST output uses multiTransform with the content node as input and output properties
     * taken from the action. Every other mode uses an XSL transform parameterised with browser
     * details.
     */
    private void transformNode(HttpServletRequest request,
                               // FIXME remove response, it should not be used here
                               HttpServletResponse response, Node node, ExecutionInfo execInfo,
                               OutputStream outputStream) throws Exception {

        if (getLog().isDebugEnabled()) {
            getLog().debug("Transforming node: output mode " + execInfo.outputMode.name());
        }

        // Both request and response are passed through the map so the transformer can read them.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("transformer.request", request);
        params.put("transformer.response", response);

        // REST uses the content node as the input and passes the file from the request as the
        // DOMSource system id, so relative references resolve against the SDF location.
        if (execInfo.outputMode == OutputMode.REST) {

            Node contentNode = OutputUtils.getOutputContentNode(node);

            // the original XML to transform is the interesting part
            params.put("transformer.doc.in", new DOMSource(contentNode, ServerUtils
                    .getFileFromRequest(request)));

            // the output XML is the full node, we want to pass the @method
            // to the transformer
            Properties preferredProperties = new Properties();

            // The serialization method is derived from the action's output type. A media type
            // guessed from the file name, for example from report.csv, is added only when both the
            // name and the guess are non-empty.
            preferredProperties.setProperty("method",
                                            XMLUtils.findMethod(execInfo.resultType));

            if (!Utils.isVoid(execInfo.contentName)) {

                // FIXME switch to a real mime utils
                String mediaType = RaldaNorURLConnection
                        .guessContentTypeFromName(execInfo.contentName);

                if (!Utils.isVoid(mediaType)) {
                    preferredProperties.setProperty("media-type", mediaType);
                }
            }

            params.put("transformer.preferred.out.props", preferredProperties);

            // The full node is passed here while the content node travels in params, so the
            // transformer can read output settings from the surrounding node.
            createDocTransformer().multiTransform(node,
                                                  params,
                                                  new StreamResult(outputStream));

            // final decision on writing EF_TIMING must be based
            // on the content-type that we finally output
            // make as it was a parameterized request
            request.setAttribute(EF_TIMING, isXmlContent(response.getContentType()));

        } else {

            // We will create a XSL Transformer. From the Factory
            // we get from client's browser all interesting info per request
            BrowserInfo info = DetectBrowser.parse(request);

            Properties p = new Properties();
            info.writeTo(p);

            // FIXME use a constant
            p.setProperty("ef.filter.csrf.tokenCheck", Utils.getEfFilterCsrfTokenCheck());

            params.put("transformer.xsl.parameters", p);

            createDocTransformer().transform(node, params, new StreamResult(outputStream));
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("document transformed");
        }
    }

    /**
     * returns "true" if the contentType is an XML content. "false" otherwise.
     * 
     * @param contentType
     * @return true or false
     */
    private static String isXmlContent(final String contentType) {

        boolean isXmlContent;

        // FIXME use some services to guess if the contentype is an Xml
        // content
        if (contentType.contains("text/xml")
                || contentType.contains("text/html")
                || contentType.contains("application/xhtml+xml")) {
            isXmlContent = true;
        } else {
            isXmlContent = false;
        }

        return String.valueOf(isXmlContent);
    }

    /**
     * Leaves an already bound user untouched and otherwise resolves the user from the request and
     * the agent id.
     */
    private static void bindUserToCurrentContext(HttpServletRequest request,
                                                 ExecutionInfo execInfo) {
        if (ContextUtils.getContext().getUser() == null) {

            ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request,
                                                                      execInfo.agentID));
        }
    }

    /**
     * Resolves the username again from the request and agent id and stores it in execInfo. The ACL
     * is applied to the whole owner document, scoped by the calling plugin path from the context.
     */
    private void applyACL(HttpServletRequest request, Node node,
                          ExecutionInfo execInfo) {

        execInfo.username = ServerUtils.getUserFrom(request, execInfo.agentID).getUsername();

        if (getLog().isDebugEnabled()) {
            getLog().debug("applying ACL to Document for username ("
                    + execInfo.username + ")");
        }

        AuthorizationManager manager = locate(AuthorizationManager.class);
        Document document;

        if (node instanceof Document) {
            document = (Document) node;
        } else {
            document = node.getOwnerDocument();
        }

        manager.applyACL(document,
                         execInfo.username,
                         ContextUtils.getContext().getCallingPluginPath());
    }

    /**
     * 
     * @param request
     * @param response
     * @param document
     * @param execInfo
     * @return Node coming from the execution of the service
     * @throws Exception
     */
    @Traced
    private Node callRaldaNor(HttpServletRequest request,
                                HttpServletResponse response, Document document, ExecutionInfo execInfo)
                        throws Exception {

        Node node;

        NodeList list = document.getElementsByTagName("ef:agent");
        int length = list.getLength();

        if (length == 1) {

            Element agent = (Element) list.item(0);

            execInfo.agentID = agent.getAttribute("id");

            String service = request.getParameter(SERVICE);
            boolean isService = !Utils.isVoid(service);

            String uri = request.getParameter(URI);
            // isUri is stored in execInfo because getTargetNode, doService and the code below
            // branch on it.
            execInfo.isUri = !Utils.isVoid(uri);

            if (getLog().isDebugEnabled()) {
                getLog().debug("agent (" + execInfo.agentID
                        + "), service (" + service + "), uri (" + uri + ")");
            }

            if (!isService && !execInfo.isUri) {

                // With neither parameter the engine runs with a null URI and the last argument
                // false.
                node = getRaldaNor().process(null, request, response, false);

            } else {

                // serviceID is derived from the _service value and may be void when only _uri is
                // given.
                String serviceID = Utils.uriToService(service);

                fillLoggingContext(execInfo.isUri, uri, isService, serviceID);

                // Service embed and vroot expansion before the call happen only for pure service
                // requests. If _uri is present too, this is skipped even though realUri is built
                // from the service.
                if (!execInfo.isUri && !Utils.isVoid(serviceID)) {

                    EmbedExpander.expandServiceEmbeds(agent, serviceID,
                                                      (String) request
                                                      .getAttribute("ef.current.dom.path"));

                    getLog().debug("embedded nodes expanded");

                    // We need to expand vRoot attribute in the option elements
                    // that are of type "rfb"
                    expandServiceVroot(agent, serviceID);
                    
                    getLog().debug("vroot attribute expanded");
                }

                // When both parameters are present _service wins for realUri, while isUri stays
                // true. For example _service=x together with _uri=y calls the engine with the URI
                // built from agent id and x.
                execInfo.realUri = isService ? Utils.serviceToUri(execInfo.agentID,
                                                                  service)
                        : uri;

                if (getLog().isDebugEnabled()) {
                    getLog().debug("calling RaldaNor with (" + execInfo.realUri + ")");
                }

                // These attributes must be set before process so the engine sees them for this
                // call.
                addRequestAttributes(request);

                // The last argument is true exactly when no _service was given, that is for pure
                // URI requests.
                node = getRaldaNor().process(execInfo.realUri,
                                               request,
                                               response,
                                               !isService);

                if ((node != null) && execInfo.isUri) {

                    ActionInfo actionInfo = OutputUtils.getAction(request,
                                                                  execInfo.realUri,
                                                                  node);

                    // For non-REST output the services named by ef:service-update elements in the
                    // result get the same embed and vroot expansion that pure service requests get
                    // before the call.
                    if (ServerUtils.getTargetOutputMode(request, actionInfo) != OutputMode.REST) {
                        getLog().debug("calling post-service-update");

                        // We need to expand the embeds and the vRoot attribute
                        // in the option elements that are of type "rfb"
                        // in the post-service-update services
                        NodeList serviceUpdates = node.getOwnerDocument()
                                .getElementsByTagName("ef:service-update");
                        // The length is read once before the loop, so the number of iterations is
                        // fixed even though the list is live and expansion edits the agent.
                        int serviceUpdateCount = serviceUpdates.getLength();
                        for (int i = 0; i < serviceUpdateCount; i++) {
                            Element serviceUpdateElement = (Element) serviceUpdates.item(i);
                            String serviceUpdateID = serviceUpdateElement.getAttribute("id");
                            getLog().debug("serviceID (" + serviceUpdateID + ")");
                            EmbedExpander.expandServiceEmbeds(agent, serviceUpdateID);
                            expandServiceVroot(agent, serviceUpdateID);
                        }
                        getLog().debug("called post-service-update");
                    }
                }
            }

            // Variable embeds are expanded on every path, after the engine has run.
            EmbedExpander.expandVariableEmbeds(agent, request);

            // Only URI requests get content type, encoding, content name and output mode from the
            // action. Other requests keep the ExecutionInfo defaults.
            if (execInfo.isUri) {

                ActionInfo actionInfo = OutputUtils.getAction(request,
                                                              execInfo.realUri,
                                                              node);

                updateExecInfo(request, execInfo, actionInfo);
            }

            // Service providers are expanded for every request except URI requests whose output
            // mode is REST, since REST output does not return the SDF document.
            if (!execInfo.isUri || (execInfo.outputMode != OutputMode.REST)) {
                ServiceProviderExpander.expandServiceProviders(agent);
            }

        } else {

            // error writes the client response and the exception then propagates to doService,
            // whose catch logs it and calls error as well.
            if (length > 1) {
                error(request, response,
                      "Your SDF contains more than one ef:agent root tag");
                throw new IllegalStateException(
                                                "Your SDF contains more than one ef:agent root tag");
            } else {
                error(request, response,
                      "Your SDF doesn't contain root ef:agent tag");
                throw new IllegalStateException(
                                                "Your SDF doesn't contain root ef:agent tag");
            }
        }

        return node;
    }

    /**
     * Fills the output settings from the action, with defaults when actionInfo is null: text/html,
     * no content mode, no content name and the default charset. A content name from the response
     * properties overrides the one defined in the SDF.
     */
    private static void updateExecInfo(HttpServletRequest request,
                                       ExecutionInfo execInfo, ActionInfo actionInfo) {

        ResponseProperties respProps = ContextUtils.getContext()
                .getResponseProperties();

        execInfo.resultType = (actionInfo != null) ? actionInfo.outputType()
                : "text/html";
        execInfo.contentMode = (actionInfo != null) ? actionInfo.contentMode()
                : null;
        // content name is used to override the name defined inside the SDF
        execInfo.contentName = respProps.getContentName();

        // if the name isn't present in the ResponseHeader we take
        // care only of the one in the SDF
        if (execInfo.contentName == null) {
            execInfo.contentName = (actionInfo != null) ? actionInfo
                    .contentName() : null;
        }

        execInfo.encoding = (actionInfo != null) ? actionInfo.encoding()
                : Utils.getDefaultCharset().name();

        // The output mode is resolved from the request and the action, so the request can
        // influence it in addition to the SDF.
        execInfo.outputMode = ServerUtils.getTargetOutputMode(request, actionInfo);
    }

    /**
     * Mutable per-request state, created in doService and filled step by step by callRaldaNor,
     * updateExecInfo and applyACL. Fields left unset stay null, and outputMode stays NORMAL.
     */
    static class ExecutionInfo {

        private String realUri;

        boolean isUri;

        private String username;

        private String agentID;

        OutputMode outputMode = OutputMode.NORMAL;

        private String resultType;

        private ActionInfo.ContentMode contentMode;

        private String contentName;

        private String encoding;
    }

    /**
     * The node is cloned into sdfDocument because the engine result may belong to another
     * document. A null result leaves the document unchanged.
     */
    private static void addNode(Document sdfDocument, Node node) {

        if (node != null) {

            Element efAgent = sdfDocument.getDocumentElement();

            efAgent.appendChild(XMLUtils.cloneNode(node, sdfDocument));
        }
    }

    /**
     * add.profile is set to true and add.metadata to false before the engine call that reads them.
     */
    private static void addRequestAttributes(HttpServletRequest request) {

        request.setAttribute("add.profile", Boolean.TRUE);
        // exclude written data from the object
        request.setAttribute("add.metadata", Boolean.FALSE);
    }

    /**
     * For each option of type "rfb" inside the matching service, calls the vroot service and
     * copies the returned ef:vroot id and spooler onto the option as vroot-id and vroot-spooler.
     * It does nothing when the service id is not found. Options without an ef:vroot in the result
     * are only logged and keep their attributes.
     */
    private static void expandServiceVroot(Element agent, String serviceId) {

        Element service = findService(agent, serviceId);
        if (service == null) {
            return;
        }

        // find all the options of this service
        NodeList options = service.getElementsByTagName("ef:option");
        int length = options.getLength();

        for (int i = 0; i < length; i++) {

            Element optionElement = (Element) options.item(i);

            // find if the option has attribute 'type' with value 'rfb'
            if (isRfb(optionElement)) {

                // option id attribute
                String optionId = optionElement.getAttribute("id");
                // vrootUri attribute
                String vrootUri = optionElement.getAttribute("vroot");
                // plugin attribute
                String plugin = optionElement.getAttribute("plugin");
                // target attribute
                String target = optionElement.getAttribute("target");

                getLog().debug("found option id (" + optionId
                        + ") needs translation for vrootUri ("
                        + vrootUri + ")");

                getLog().debug("calling RaldaNor service sdf ("
                        + RFB_CREATE_VROOT_SDF + "), uri ("
                        + RFB_CREATE_VROOT_URI + "), with vrootUri ("
                        + vrootUri + "), plugin (" + plugin
                        + "), target (" + target + ")");

                // call the vroot service passing to it the vrootUri,
                // the plugin and the target
                Map<String, String[]> parameters = new HashMap<String, String[]>();
                // DOM getAttribute returns "" for an absent attribute, so only attributes with
                // content are sent. _actionid=submit is always added.
                if (!Utils.isVoid(vrootUri)) {
                    parameters.put("vrootUri", new String[]{vrootUri});
                }
                if (!Utils.isVoid(plugin)) {
                    parameters.put("plugin", new String[]{plugin});
                }
                if (!Utils.isVoid(target)) {
                    parameters.put("target", new String[]{target});
                }

                parameters.put("_actionid", new String[]{"submit"});

                // One nested service call runs per rfb option, so a service with three such
                // options makes three calls.
                ServiceCaller caller = ServiceCallerFactory.newCaller(RFB_CREATE_VROOT_SDF,
                                                                      RFB_CREATE_VROOT_URI)
                        .execute(parameters);

                Node result = caller.getResult();

                if (getLog().isDebugEnabled()) {
                    try {
                        getLog().debug("service sdf (" + RFB_CREATE_VROOT_SDF
                                + "), uri (" + RFB_CREATE_VROOT_URI + "), with vrootUri ("
                                + vrootUri + "), plugin (" + plugin + ")," + " target (" + target
                                + ") returned: (" + XMLUtils.nodeToString(result) + ")");
                    } catch (IOException | TransformerException e) {
                        getLog().warn("unable to print output from service sdf ("
                                + RFB_CREATE_VROOT_SDF + "), uri (" + RFB_CREATE_VROOT_URI
                                + "), with vrootUri (" + vrootUri + "), plugin (" + plugin
                                + ")," + " target (" + target + ")", e);
                    }
                }

                // get the vroot element
                Element vrootElement = XMLUtils.getFirstElementByTagName(result,
                                                                         "ef:vroot");
                if (vrootElement == null) {
                    getLog().warn("no vroot returned by service sdf ("
                            + RFB_CREATE_VROOT_SDF + "), uri ("
                            + RFB_CREATE_VROOT_URI + "), for vrootUri ("
                            + vrootUri + "), plugin (" + plugin
                            + ")," + " target (" + target + ") on option id ("
                            + optionId + ")");
                } else {

                    // get the id and the spooler of the vroot
                    String vrootId = vrootElement.getAttribute("id");
                    // A missing id or spooler attribute on ef:vroot yields "", and that empty
                    // value is still written to the option.
                    String vrootSpooler = vrootElement.getAttribute("spooler");

                    getLog().debug("adding attributes vroot-id (" + vrootId
                            + ") and vroot-spooler (" + vrootSpooler
                            + ") on option id (" + optionId + ")");

                    optionElement.setAttribute("vroot-id", vrootId);
                    optionElement.setAttribute("vroot-spooler", vrootSpooler);
                }
            }
        }
    }

    /**
     * Case-sensitive exact match, so "RFB" does not count.
     */
    private static boolean isRfb(Element optionElement) {

        return "rfb".equals(optionElement.getAttribute("type"));
    }

    /**
     * Returns the first ef:service element at any depth whose id equals the given value, or null.
     * A null service id never matches because equals(null) is false.
     */
    private static Element findService(Element agent, String service) {

        Element result = null;

        NodeList services = agent.getElementsByTagName("ef:service");
        int length = services.getLength();

        for (int i = 0; i < length; i++) {

            Element serviceElement = (Element) services.item(i);

            if (serviceElement.getAttribute("id").equals(service)) {
                result = serviceElement;
                break;
            }
        }

        return result;
    }

    /**
     * The "uri" key holds the _uri value for URI requests and the service id otherwise. For
     * example _service=x with no _uri logs both uri and service as the id derived from x.
     */
    private static void fillLoggingContext(boolean isUri, String uri,
                                           boolean isService, String service) {

        if (isUri) {
            LoggingContext.getCurrentLoggingContext().add("uri",
                                                          uri);
        } else {
            LoggingContext.getCurrentLoggingContext().add("uri",
                                                          service);
        }

        if (isService) {
            LoggingContext.getCurrentLoggingContext().add("service",
                                                          service);
        }
    }

    /**
     * Resolves the SDF file for the request and parses it, throwing RaldaNorProcessException when
     * no file is mapped. Parse, read and creation failures are logged with their cause and
     * rethrown as RaldaNorProcessException with a generic message, without the cause attached.
     */
    private Document createDocument(HttpServletRequest request) {

        String file = ServerUtils.getFileFromRequest(request, false);

        if (Utils.isVoid(file)) {
            throw new RaldaNorProcessException("No filename found for URI '"
                    + request.getRequestURI() + "'");
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("found document '" + file + "'");
        }

        try {

            // normalize merges adjacent text nodes so later text lookups such as the ef:redirect
            // content see one node.
            Document document = getDocumentFromRequest(request, file);

            // FIXME normalize without DOM extensions removes empty text
            // nodes anyway.
            document.normalize();

            addDocumentPathToLoggingContext(request);

            return document;

        } catch (DocumentCreateException dce) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Couldn't create Document", dce);
            }

            throw new RaldaNorProcessException(
                                                 "Could not load Document from specified resource");

        } catch (SAXException sax) {

            if (getLog().isErrorEnabled()) {
                getLog().error("Document isn't valid", sax);
            }

            throw new RaldaNorProcessException(
                                                 "Specified resource is not a valid XML");

        } catch (IOException ioe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Document gave I/O error", ioe);
            }

            throw new RaldaNorProcessException(
                                                 "Specified resource gave an I/O error during XML parsing");
        }
    }

    /**
     * Adds the value of the ef.current.dom.path request attribute, which callRaldaNor also passes
     * to embed expansion, under the "sdf" key.
     */
    private static void addDocumentPathToLoggingContext(HttpServletRequest request) {

        LoggingContext.getCurrentLoggingContext()
                .add("sdf",
                     request.getAttribute("ef.current.dom.path"));
    }

    /**
     * Returns the current time only when timing is on and 0 otherwise.
     */
    private static long startTiming(HttpServletRequest request) {

        long time = 0;

        if (shouldWriteTimingComment(request)) {
            time = System.currentTimeMillis();
        }

        return time;
    }

    /**
     * Copies the Authorization and Proxy-Authorization header values, when present, into
     * browser-session cookies (max age -1) with path "/" and the HttpOnly flag, marked secure when
     * the request is secure. The values are URL-encoded because header values contain spaces and
     * "=" characters; "Basic abc=" becomes "Basic+abc%3D".
     */
    private static void addRaldaNorAppletCookies(HttpServletRequest request,
                                                   HttpServletResponse response) throws UnsupportedEncodingException {

        String authorization = request.getHeader("Authorization");

        if (!Utils.isVoid(authorization)) {

            Cookie c;
            c = new Cookie("EF_AUTH_COOKIE", URLEncoder.encode(authorization,
                                                               "UTF-8"));
            c.setMaxAge(-1);
            c.setPath("/");
            c.setHttpOnly(true);
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }

        authorization = request.getHeader("Proxy-Authorization");

        if (!Utils.isVoid(authorization)) {

            Cookie c;
            c = new Cookie("EF_PROXY_COOKIE",
                           URLEncoder.encode(authorization, "UTF-8"));
            c.setMaxAge(-1);
            c.setPath("/");
            c.setHttpOnly(true);
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }
    }

    /**
     * A prefix test, so "efws" and "efws&x=1" both match, as does any query string beginning with
     * those letters.
     */
    private static boolean isWebService(HttpServletRequest request) {

        String queryString = request.getQueryString();

        return !Utils.isVoid(queryString) && queryString.startsWith(WS_QUERY_REQUEST);
    }

    /**
     * Answers with a fixed XML document whose ef:end-point holds the root context URL followed by
     * /efws/RaldaNorWSService, escaped for XML content.
     */
    private static void writeEFWS(HttpServletRequest request, HttpServletResponse response)
                    throws IOException {

        String url = request.getRequestURL().toString();

        if (getLog().isDebugEnabled()) {
            getLog().debug("EFWS request - Request URL (" + url + ")");
        }

        StringBuffer urlSB = new StringBuffer();

        try {
            // If the URL is malformed the error is only logged and the empty buffer is kept, so
            // the end point becomes just the relative path.
            urlSB = ServerUtils.getRootContextUrl(request);
        } catch (MalformedURLException mue) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Error in the request URL", mue);
            }
        }

        urlSB.append("/efws/RaldaNorWSService");

        if (getLog().isDebugEnabled()) {
            getLog().debug("EFWS request - End point URL (" + urlSB + ")");
        }

        response.setContentType("text/xml");
        response.setStatus(HttpServletResponse.SC_OK);

        response.getWriter().println(
                                     "<ef:ws xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" >");
        response.getWriter().println("<ef:end-point>" + Encode.forXmlContent(urlSB.toString()) + "</ef:end-point>");
        response.getWriter().println("</ef:ws>");

        // The writer is flushed explicitly because this path bypasses the NoFlushOutputStream and
        // timing logic used for documents.
        response.getWriter().flush();
    }

}
