/*
 * Checks AuthorizationChecks against two fixed users, an administrator and a plain user. The first
 * test covers the admin-only and run-as checks and reading a spooler as its owner or as an
 * administrator. The second parses an inline agent document and checks that a service inside
 * ef:apply-acl follows that ACL, while a service outside it stays open to the plain user.
 */
package com.raldanor.acl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The rights the scriptlet API and the REST resources check (EF_ADMIN is {@code efadmin} in conf/ef.conf).
 */
class AuthorizationChecksTest {

    private static final User ADMIN = new User("efadmin", null, null);

    private static final User USER = new User("efuser", null, null);

    @Test
    void adminsRunAsOthersAndReadEverySpooler() throws Exception {
        AuthorizationChecks.checkAdminAuthorization(ADMIN, "write");
        AuthorizationChecks.checkExecuteAsUserAuthorization(ADMIN);
        assertThrows(UnauthorizedOperationException.class, () -> AuthorizationChecks.checkAdminAuthorization(USER, "read"));
        assertThrows(UnauthorizedOperationException.class, () -> AuthorizationChecks.checkExecuteAsUserAuthorization(USER));

        // Only getOwner is stubbed on the spooler mock; it names the plain user as the owner.
        Spooler spooler = mock(Spooler.class);
        when(spooler.getOwner()).thenReturn("efuser");
        // The owner reads its own spooler, an administrator reads any, and a third user is
        // refused.
        AuthorizationChecks.checkReadAuthorizationOnSpooler(USER, spooler);
        AuthorizationChecks.checkReadAuthorizationOnSpooler(ADMIN, spooler);
        assertThrows(UnauthorizedOperationException.class,
                () -> AuthorizationChecks.checkReadAuthorizationOnSpooler(new User("eve", null, null), spooler));
    }

    @Test
    void servicesFollowTheirEnclosingAclRules() throws Exception {
        // The service checks below run against this newly registered AuthorizationManager.
        Utils.register(AuthorizationManager.class, new AuthorizationManager());
        Document sdf = new DocParser().parse(new InputSource(new StringReader(
                "<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='a'><ef:service id='open'/>"
                        + "<ef:apply-acl select='admin-only'><ef:service id='admin'/></ef:apply-acl></ef:agent>")));
        // Both infos share one file name; in document order item(0) is the open service and
        // item(1) the one wrapped in ef:apply-acl with select admin-only.
        ServiceInfo open = new ServiceInfo("a.xml", (Element) sdf.getElementsByTagName("ef:service").item(0));
        ServiceInfo admin = new ServiceInfo("a.xml", (Element) sdf.getElementsByTagName("ef:service").item(1));
        AuthorizationChecks.checkExecuteAuthorizationOnService(USER, open);
        AuthorizationChecks.checkExecuteAuthorizationOnService(ADMIN, admin);
        assertThrows(UnauthorizedOperationException.class,
                () -> AuthorizationChecks.checkExecuteAuthorizationOnService(USER, admin));
    }
}
