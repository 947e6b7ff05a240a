package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rights of a user: the administrators are the users of EF_ADMIN; a service may be run by the users
 * that its enclosing {@code ef:apply-acl} rules allow; a spooler may be read by its owner and the
 * administrators. The {@code check*} methods throw {@link UnauthorizedOperationException} when the right
 * is missing.
 */
public final class AuthorizationChecks {

    private AuthorizationChecks() {
    }

    /**
     * @return true when the ACL names the user (the ACLs do not tell the actions apart)
     */
    public static boolean checkAuthorization(String username, String acl, String action) {
        return checkAuthorization(username, acl, action, Utils.locate(AuthorizationManager.class));
    }

    public static boolean checkAuthorization(String username, String acl, String action,
            AuthorizationManager manager) {
        return manager.check(username, acl);
    }

    /**
     * @param operation {@code read} or {@code write}
     */
    public static void checkAdminAuthorization(User user, String operation) throws UnauthorizedOperationException {
        if (!isAdmin(user)) {
            throw new UnauthorizedOperationException("User (" + user + ") is not an administrator: no " + operation
                    + " access");
        }
    }

    public static void checkExecuteAsUserAuthorization(User user) throws UnauthorizedOperationException {
        if (!isAdmin(user)) {
            throw new UnauthorizedOperationException("User (" + user + ") may not run services as another user");
        }
    }

    public static void checkExecuteAuthorizationOnService(User user, ServiceInfo service)
            throws UnauthorizedOperationException {
        AuthorizationManager manager = Utils.locate(AuthorizationManager.class);
        for (Node n = service.getElement().getParentNode(); n instanceof Element; n = n.getParentNode()) {
            Element rule = (Element) n;
            if ("ef:apply-acl".equals(rule.getNodeName())
                    && !manager.allows(rule.getAttribute("select"), rule.getAttribute("priority"), name(user))) {
                throw new UnauthorizedOperationException("User (" + user + ") may not run service ("
                        + service.getUri() + ")");
            }
        }
    }

    public static void checkReadAuthorizationOnSpooler(User user, Spooler spooler)
            throws UnauthorizedOperationException {
        if (!isAdmin(user) && (Utils.isVoid(name(user)) || !name(user).equals(spooler.getOwner()))) {
            throw new UnauthorizedOperationException("User (" + user + ") may not read spooler (" + spooler.getURI()
                    + ")");
        }
    }

    private static boolean isAdmin(User user) {
        String admins = Utils.getProperty("EF_ADMIN");
        return !Utils.isVoid(name(user)) && admins != null
                && Arrays.stream(admins.split(",")).anyMatch(a -> a.trim().equals(user.getUsername()));
    }

    private static String name(User user) {
        return user == null ? null : user.getUsername();
    }
}
