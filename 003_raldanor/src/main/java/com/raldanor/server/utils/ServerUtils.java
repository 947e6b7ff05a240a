package com.raldanor.server.utils;

import com.raldanor.common.User;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ActionInfo.OutputMode;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request helpers: the SDF a request names, the URL of the portal, the output mode and
 * the signed-in user (session attributes {@value #AUTHORITY} and {@value #USER}).
 */
public final class ServerUtils {

    /** Session attribute: the authority the session signed in with, or that a REST request marks it for. */
    public static final String AUTHORITY = "ServerUtils.authority";

    /** Session attribute: the authority that signed the session's {@link #USER} in. */
    public static final String GRANTED_AUTHORITY = "ServerUtils.grantedAuthority";

    /** Session attribute: the {@link User} the session signed in as. */
    public static final String USER = "ServerUtils.user";

    private ServerUtils() {
    }

    public static String getFileFromRequest(HttpServletRequest request) {
        return getFileFromRequest(request, false);
    }

    /**
     * {@code /<plugin>/<path>} names {@code ${EF_ROOT}/plugins/<plugin>/WEBAPP/<path>}; the plug-in
     * folder becomes the request attribute EF_PLUGIN_PATH.
     *
     * @param mustExist when true, {@code null} is returned for a file that does not exist
     */
    public static String getFileFromRequest(HttpServletRequest request, boolean mustExist) {
        String file = request.getPathTranslated();
        if (file == null) {
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            file = pluginPath(request, path);
        }
        return file == null || (mustExist && !new File(file).isFile()) ? null : file;
    }

    private static String pluginPath(HttpServletRequest request, String path) {
        int slash = path.indexOf('/', 1);
        if (!path.startsWith("/") || slash < 0) {
            return null;
        }
        File plugin = new File(Utils.getEfRoot(), "plugins" + path.substring(0, slash));
        request.setAttribute("EF_PLUGIN_PATH", plugin.getPath());
        return new File(plugin, "WEBAPP" + path.substring(slash)).getPath();
    }

    /**
     * @return the SDF path of a client's reference: a path of the portal ({@code /<context>/<plugin>/<file>.xml}
     *         or {@code /<plugin>/<file>.xml}), or a file path, {@code ${...}} expanded
     */
    public static String retrievePathSDF(HttpServletRequest request, String sdf) {
        if (Utils.isVoid(sdf)) {
            return null;
        }
        String path = Utils.expand(sdf);
        String context = "/" + Utils.getRootContext() + "/";
        if (new File(path).isFile()) {
            return new File(path).getPath();
        }
        return pluginPath(request, path.startsWith(context) ? path.substring(context.length() - 1)
                : (path.startsWith("/") ? path : "/" + path));
    }

    public static StringBuffer getRootContextUrl(HttpServletRequest request) throws MalformedURLException {
        return new StringBuffer(new java.net.URL(request.getScheme(), request.getServerName(),
                request.getServerPort(), request.getContextPath()).toString());
    }

    public static OutputMode getTargetOutputMode(HttpServletRequest request, ActionInfo actionInfo) {
        return actionInfo == null ? OutputMode.NORMAL : actionInfo.outputMode();
    }

    /**
     * @return the user the request's session signed in as, or a user with an empty name
     */
    public static User getUserFrom(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        User user = session == null ? null : (User) session.getAttribute(USER);
        return user == null ? new User("", null, null) : user;
    }

    public static User getUserFrom(HttpServletRequest request, String agentId) {
        return getUserFrom(request);
    }
}
