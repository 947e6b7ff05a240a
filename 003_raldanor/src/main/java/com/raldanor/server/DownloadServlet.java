/*
 * Handles each GET with checks in a fixed order: a signed-in user, a known spooler and a non-empty
 * file name, read permission on the spooler, then a regular file at the resolved path. The first
 * check that fails ends the request with 401, 404, 403 or 404. If all pass, the type, length and
 * attachment headers are set and the file's bytes are copied into the response.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams the file {@code _file} of the spooler {@code _spooler} (the download links of services,
 * {@code <EF_DOWNLOAD_URL>/<file>?_spooler=..&_file=..}) to the signed-in user, if the user may read
 * that spooler. The user is the one the REST filter signed in with a bearer token, or the portal
 * session's.
 */
public class DownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(DownloadServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        User user = ServerUtils.getUserFrom(request);
        String uri = request.getParameter("_spooler");
        String name = request.getParameter("_file");
        // This runs before the spooler lookup, so a request without a user gets 401 whatever
        // parameters it carries.
        if (Utils.isVoid(user.getUsername())) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not signed in");
            return;
        }
        Spooler spooler = Utils.locate(SpoolerRepository.class).getSpooler(uri);
        // A missing or empty _file gets the same 404 as an unknown spooler.
        if (spooler == null || Utils.isVoid(name)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No spooler (" + uri + ")");
            return;
        }
        try {
            // A denial is logged with the user and spooler and answered with 403. The exception's
            // message goes only to the log.
            AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
        } catch (UnauthorizedOperationException e) {
            LOG.warn("User (" + user + ") may not read spooler (" + uri + "): " + e.getMessage());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Spooler (" + uri + ") not readable");
            return;
        }
        // A null from resolve is treated like a missing file. A directory or any other non-regular
        // path also gets 404.
        Path file = spooler.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No file (" + name + ") in spooler (" + uri + ")");
            return;
        }
        // The container maps the file extension to a type. Unknown extensions fall back to
        // application/octet-stream.
        String type = getServletContext().getMimeType(file.getFileName().toString());
        response.setContentType(type == null ? "application/octet-stream" : type);
        response.setContentLengthLong(Files.size(file));
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + file.getFileName().toString().replace("\"", "") + "\"");
        // All headers are set above because the copy writes the body.
        Files.copy(file, response.getOutputStream());
    }
}
