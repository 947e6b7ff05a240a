package com.raldanor.common.authorization;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.authorization.DefaultAuthorizationService;
import com.raldanor.server.utils.ServerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The front door of sign-in: a session is authenticated for an authority when that authority signed its
 * user in (session attributes {@link ServerUtils#GRANTED_AUTHORITY} and {@link ServerUtils#USER}).
 */
public class AuthenticationManager {

    private static final Log LOG = LogFactory.getLog(AuthenticationManager.class);

    public boolean isAuthenticated(HttpServletRequest request, String authority) {
        HttpSession session = request.getSession(false);
        return session != null && authority.equals(session.getAttribute(ServerUtils.GRANTED_AUTHORITY))
                && session.getAttribute(ServerUtils.USER) != null;
    }

    /**
     * Runs the authority with the credentials of the request, if it holds any, and binds the user to
     * the session, under a new session id, when the authority grants it.
     *
     * @return the run: whether it authorized, and its login form
     */
    public AuthorizationService authenticate(String uri, HttpServletRequest request, HttpServletResponse response,
            String authority) {
        DefaultAuthorizationService service = new DefaultAuthorizationService(authority);
        service.init(uri, request);
        if (service.hasCredentials() && service.execute().isAuthorized()) {
            HttpSession session = request.getSession();
            request.changeSessionId();
            session.setAttribute(ServerUtils.AUTHORITY, authority);
            session.setAttribute(ServerUtils.GRANTED_AUTHORITY, authority);
            session.setAttribute(ServerUtils.USER, service.getUser());
            LOG.info("User (" + service.getUser() + ") signed in with authority (" + authority + ")");
        }
        return service;
    }
}
