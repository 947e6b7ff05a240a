/*
 * Each request first resets the logging context and replaces the thread's context with a fresh one
 * holding the request, the response and the session's user, then hands off to the subclass's
 * doService. The finally block removes that context again, so the thread carries none of it into
 * what it serves next. Subclasses name, once at init, the exception types that isLoggable should
 * skip, and use error to write a minimal HTML page with status 500. getDocumentFromRequest parses
 * an SDF file through the located DocParser and records its path on the request.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the servlets that serve XML documents: every request gets a new context (with the
 * session's user) and goes to {@link #doService}; errors become an error page.
 */
public abstract class XmlServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(XmlServlet.class);

    /**
     * Filled once by the addIgnorableErrors hook during init and only read afterwards; it holds
     * simple class names, so two exceptions with the same simple name in different packages count
     * alike.
     */
    private final Set<String> ignorableErrors = new HashSet<String>();

    @Override
    public void init() throws ServletException {
        // A subclass that overrides init without calling super leaves this set empty, and then
        // every throwable counts as loggable.
        addIgnorableErrors(ignorableErrors);
    }

    /**
     * Adds the simple names of the exceptions that are not logged as errors.
     */
    protected void addIgnorableErrors(Set<String> errors) {
    }

    protected boolean isLoggable(Throwable t) {
        // Example: with "RaldaNorProcessException" added, that exception gives false and any other
        // type gives true; t must not be null.
        return !ignorableErrors.contains(t.getClass().getSimpleName());
    }

    protected static Log getLog() {
        return LOG;
    }

    protected <T> T locate(Class<T> type) {
        return Utils.locate(type);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // removeContext comes before getContext so that this request starts from a new context,
        // not from one left on the thread earlier.
        LoggingContext.reset();
        ContextUtils.removeContext();
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(response);
        // Anonymous requests get a user with an empty name rather than null, per
        // ServerUtils.getUserFrom.
        ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request));
        try {
            doService(request, response);
        } finally {
            // Runs even when doService throws, so request, response and user never stay attached
            // to the thread.
            ContextUtils.removeContext();
        }
    }

    protected abstract void doService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    protected void error(HttpServletRequest request, HttpServletResponse response, String message) {
        error(request, response, message, null);
    }

    /**
     * Writes the error page, unless the response is already committed.
     */
    protected void error(HttpServletRequest request, HttpServletResponse response, String message, Throwable t) {
        // Once committed, headers and part of the body have gone out, and reset would throw
        // IllegalStateException.
        if (response.isCommitted()) {
            return;
        }
        // Drops any buffered body and headers, including a content type that doService set, before
        // the page is written.
        response.reset();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        try {
            // Both texts are HTML-encoded; a throwable with a null message shows as "null" through
            // String.valueOf.
            response.getWriter().append("<html><head><title>Error</title></head><body><h1>")
                    .append(Encode.forHtml(message)).append("</h1>")
                    .append(t == null ? "" : "<p>" + Encode.forHtml(String.valueOf(t.getMessage())) + "</p>")
                    .append("</body></html>").flush();
        } catch (IOException | IllegalStateException e) {
            // IllegalStateException is also caught here, for a response whose output stream was
            // already taken in place of its writer.
            LOG.warn("Unable to write the error page", e);
        }
    }

    /**
     * @return a new DOM of the SDF file; its path becomes the request attribute {@code ef.current.dom.path}
     */
    protected Document getDocumentFromRequest(HttpServletRequest request, String file)
            throws DocumentCreateException, SAXException, IOException {
        File sdf = new File(file);
        // isFile is false both for a missing path and for a directory, and both give this
        // exception.
        if (!sdf.isFile()) {
            throw new DocumentCreateException("No document (" + file + ")");
        }
        // Set before parsing, so the attribute is present even when the parse then fails.
        request.setAttribute("ef.current.dom.path", sdf.getPath());
        // The file's URI is passed as the input's system id, not as an open stream.
        return locate(DocParser.class).parse(new InputSource(sdf.toURI().toString()));
    }

    /**
     * Subclasses may override this to supply another transformer.
     */
    protected DocTransformer createDocTransformer() {
        return new DocTransformer();
    }
}
