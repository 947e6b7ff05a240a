package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;

public final class AuthorizationChecks {

    private AuthorizationChecks() {
    }

    public static boolean checkAuthorization(String username, String acl, String action) {
        return checkAuthorization(username, acl, action, null);
    }

    public static boolean checkAuthorization(String username, String acl, String action,
            AuthorizationManager manager) {
        throw new UnsupportedOperationException();
    }

    public static void checkAdminAuthorization(User user, String operation) throws UnauthorizedOperationException {
        throw new UnsupportedOperationException();
    }

    public static void checkExecuteAsUserAuthorization(User user) throws UnauthorizedOperationException {
        throw new UnsupportedOperationException();
    }

    public static void checkExecuteAuthorizationOnService(User user, ServiceInfo service)
            throws UnauthorizedOperationException {
    }

    public static void checkReadAuthorizationOnSpooler(User user, Spooler spooler)
            throws UnauthorizedOperationException {
    }
}
